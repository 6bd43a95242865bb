// Stand-in for the map library's wrapping map listener: forwards to the wrapped listener, if any.
package com.nutiteq.listeners;

import com.nutiteq.components.WgsPoint;

public class DelayedMapListener implements MapListener {
	private final MapListener wrapped;

	public DelayedMapListener(MapListener wrapped) {
		this.wrapped = wrapped;
	}

	public void mapMoved() {
		if (wrapped != null) wrapped.mapMoved();
	}

	public void mapClicked(WgsPoint wgs) {
		if (wrapped != null) wrapped.mapClicked(wgs);
	}
}
