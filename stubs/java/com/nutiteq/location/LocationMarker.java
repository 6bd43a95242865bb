// Stand-in for the map library's location marker: shows the fix and, when tracking, keeps the map on it.
package com.nutiteq.location;

import android.graphics.Canvas;

import com.nutiteq.BasicMapComponent;
import com.nutiteq.components.WgsPoint;

public abstract class LocationMarker {
	private WgsPoint location;
	private boolean tracking;
	private BasicMapComponent component;

	public void setLocation(WgsPoint location) {
		this.location = location;
		updatePosition();
	}

	public WgsPoint getLocation() {
		return location;
	}

	public void setTrackingEnabled(boolean tracking) {
		this.tracking = tracking;
	}

	/** Moves the map to the location when tracking, else just redraws the marker. */
	public void updatePosition() {
		if (component == null) return;
		if (tracking && location != null) component.moveMap(location);
		else component.redraw();
	}

	/** Set by the map component when this marker's source is attached to it (null on removal). */
	public void setMapComponent(BasicMapComponent component) {
		this.component = component;
		updatePosition();
	}

	/** Draws the marker centred on screen point x,y. */
	public abstract void paint(Canvas canvas, int x, int y);
}
