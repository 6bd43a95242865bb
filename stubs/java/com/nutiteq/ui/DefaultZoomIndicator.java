// Stand-in for the map library's zoom indicator: only held by the map component.
package com.nutiteq.ui;

public class DefaultZoomIndicator {
	private final int minZoom;
	private final int maxZoom;

	public DefaultZoomIndicator(int minZoom, int maxZoom) {
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
	}
}
