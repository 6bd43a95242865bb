/*
 * Adds nothing to BasicMapComponent: the constructor passes the license key, vendor, app name,
 * view size, centre point and zoom straight to the superclass.
 */
package com.dalsatix.android.gaiagps.maps.util;

import com.nutiteq.BasicMapComponent;
import com.nutiteq.components.WgsPoint;

/**
 * The map component MapActivity builds.
 */
public class CustomMapComponent extends BasicMapComponent {

	public CustomMapComponent(String licenseKey, String vendor, String appName, int width, int height,
			WgsPoint middlePoint, int zoom) {
		super(licenseKey, vendor, appName, width, height, middlePoint, zoom);
	}
}
