// Stand-in for the map library's spherical Mercator projection, in pixels of a tileSize * 2^zoom world.
package com.nutiteq.maps.projections;

import com.nutiteq.components.MapPos;
import com.nutiteq.components.Point;
import com.nutiteq.ui.StringCopyright;

/**
 * wgsToMapPos clamps latitude to ±MAX_LAT and rounds to whole pixels; mapPosToWgs inverts it
 * unclamped, so x beyond the world gives longitudes past ±180.
 */
public abstract class EPSG3785 {
	private static final double MAX_LAT = 85.0511287798;

	private final StringCopyright copyright;
	private final int tileSize;
	private final int minZoom;
	private final int maxZoom;

	public EPSG3785(StringCopyright copyright, int tileSize, int minZoom, int maxZoom) {
		this.copyright = copyright;
		this.tileSize = tileSize;
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
	}

	public MapPos wgsToMapPos(Point wgs, int zoom) {
		double world = (double) tileSize * (1L << zoom);
		double lat = Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, wgs.getLat())));
		double x = (wgs.getLon() + 180) / 360 * world;
		double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * world;
		return new MapPos((int) Math.round(x), (int) Math.round(y), zoom);
	}

	public Point mapPosToWgs(MapPos pos) {
		double world = (double) tileSize * (1L << pos.getZoom());
		double lon = pos.getX() / world * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * pos.getY() / world))));
		return new Point(lon, lat);
	}

	public int getTileSize() {
		return tileSize;
	}

	public int getMinZoom() {
		return minZoom;
	}

	public int getMaxZoom() {
		return maxZoom;
	}
}
