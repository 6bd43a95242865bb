/*
 * Turns a latitude and longitude into UTM or MGRS text by building an mgrs library point and
 * printing the converted value.
 */
package com.dalsatix.android.gaiagps.maps.util;

import mil.nga.grid.features.Point;
import mil.nga.mgrs.MGRS;
import mil.nga.mgrs.utm.UTM;

/**
 * UTM and MGRS texts for a WGS84 position; the math is handed on to the mgrs library.
 */
public class UTMMGRSCoordinateConverter {

	public String latLon2UTM(double latitude, double longitude) {
		// Point.degrees takes longitude first, so the two arguments are swapped here; keep that
		// order in both methods.
		return UTM.from(Point.degrees(longitude, latitude)).toString();
	}

	public String latLon2MGRUTM(double latitude, double longitude) {
		return MGRS.from(Point.degrees(longitude, latitude)).toString();
	}
}
