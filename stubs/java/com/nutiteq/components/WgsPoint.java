// Stand-in for the map library's WGS84 point (longitude first): called members only.
package com.nutiteq.components;

public class WgsPoint {
	private final double lon;
	private final double lat;

	public WgsPoint(double lon, double lat) {
		this.lon = lon;
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public double getLat() {
		return lat;
	}

	public Point toInternalWgs() {
		return new Point(lon, lat);
	}
}
