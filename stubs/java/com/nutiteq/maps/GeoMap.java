// Stand-in for the map library's tiled map interface: tile URLs plus the projection the component uses.
package com.nutiteq.maps;

import com.nutiteq.components.MapPos;
import com.nutiteq.components.Point;

public interface GeoMap {
	/** URL of the tile whose top-left map pixel is (pixelX, pixelY). */
	String buildPath(int pixelX, int pixelY, int zoom);

	int getTileSize();

	int getMinZoom();

	int getMaxZoom();

	MapPos wgsToMapPos(Point wgs, int zoom);

	Point mapPosToWgs(MapPos pos);
}
