// Stand-in for the map library's internal WGS84 point, the projection's input and output.
package com.nutiteq.components;

public class Point {
	private final double lon;
	private final double lat;

	public Point(double lon, double lat) {
		this.lon = lon;
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public double getLat() {
		return lat;
	}

	public WgsPoint toWgsPoint() {
		return new WgsPoint(lon, lat);
	}
}
