// Stand-in for the map library's map pixel position at a zoom level.
package com.nutiteq.components;

public class MapPos {
	private final int x;
	private final int y;
	private final int zoom;

	public MapPos(int x, int y, int zoom) {
		this.x = x;
		this.y = y;
		this.zoom = zoom;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZoom() {
		return zoom;
	}
}
