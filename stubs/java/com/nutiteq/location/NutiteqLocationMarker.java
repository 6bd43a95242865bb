// Stand-in for the map library's icon location marker: draws the fix with a place icon.
package com.nutiteq.location;

import android.graphics.Canvas;

import com.nutiteq.components.PlaceIcon;

public class NutiteqLocationMarker extends LocationMarker {
	private final PlaceIcon icon;
	private final int restartTime;

	public NutiteqLocationMarker(PlaceIcon icon, int restartTime, boolean track) {
		this.icon = icon;
		this.restartTime = restartTime;
		setTrackingEnabled(track);
	}

	@Override
	public void paint(Canvas canvas, int x, int y) {
		icon.paint(canvas, x, y);
	}
}
