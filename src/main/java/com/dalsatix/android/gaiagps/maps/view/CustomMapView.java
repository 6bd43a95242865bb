/*
 * Adds nothing to MapView: the constructor passes the context and the map component to draw
 * straight to the superclass.
 */
package com.dalsatix.android.gaiagps.maps.view;

import android.content.Context;

import com.nutiteq.BasicMapComponent;
import com.nutiteq.android.MapView;

/**
 * The map view MapActivity adds under map_layout.
 */
public class CustomMapView extends MapView {

	public CustomMapView(Context context, BasicMapComponent mapComponent) {
		super(context, mapComponent);
	}
}
