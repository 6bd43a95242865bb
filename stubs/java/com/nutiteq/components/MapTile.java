// Stand-in for the map library's screen tile; imageData holds the decoded Bitmap (anything else is not drawn).
package com.nutiteq.components;

public class MapTile {
	public final int x;
	public final int y;
	public final int zoom;
	public final String key;
	public volatile Object imageData;

	public MapTile(int x, int y, int zoom, String key) {
		this.x = x;
		this.y = y;
		this.zoom = zoom;
		this.key = key;
	}
}
