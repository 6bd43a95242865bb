// Stand-in for the map library's screen cache: holds the tiles that cover the map view.
package com.mgmaps.cache;

import com.nutiteq.components.MapTile;

public class ScreenCache {
	public volatile MapTile[] tiles = new MapTile[0];
}
