/*
 * Checks how UnitUtils and DecimalCoordinateConverter format positions, altitudes and sizes. The
 * preferred coordinate and unit types are static fields in ApplicationGlobals, written directly
 * here, so each assertion sets the field it depends on.
 */
package com.dalsatix.android.gaiagps.maps.util;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.dalsatix.android.gaiagps.util.ApplicationGlobals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitUtilsTest {

	private static String locationIn(int coordinateType, double lat, double lon) {
		ApplicationGlobals.sPreferredCoordinateType = coordinateType;
		Location location = new Location("gps");
		location.setLatitude(lat);
		location.setLongitude(lon);
		return UnitUtils.getLocationMessage(location);
	}

	@Test
	public void eachCoordinateFormat() {
		// Types 0 to 4 give decimal degrees, degrees-minutes-seconds, decimal minutes, UTM and
		// MGRS. For -33.5 the half degree is 30 minutes and the sign becomes S; 151.25 is 151
		// degrees 15 minutes E.
		assertEquals("-33.50000, 151.25000", locationIn(0, -33.5, 151.25));
		assertEquals("33\u00B0 30' 0.00\" S, 151\u00B0 15' 0.00\" E", locationIn(1, -33.5, 151.25));
		assertEquals("33\u00B0 30.0000' S, 151\u00B0 15.0000' E", locationIn(2, -33.5, 151.25));
		assertEquals("56 S 337440.64 6291910.33", locationIn(3, -33.5, 151.25));
		assertEquals("56HLH3744091910", locationIn(4, -33.5, 151.25));
	}

	@Test
	public void secondsRoundingToSixtyCarryIntoTheMinute() {
		// 10.99999999 degrees is 10 deg 59 min 59.99996 s
		assertEquals("11\u00B0 0' 0.00\" W", new DecimalCoordinateConverter(-10.99999999, DecimalCoordinateConverter.TYPE_LONGITUDE).toString());
		// 0.9999999 degrees is 59.999994 minutes, which rounds to 60.0000 at four places and so
		// carries into 12 degrees.
		assertEquals("12\u00B0 0.0000' N", new DecimalCoordinateConverter(11.9999999, DecimalCoordinateConverter.TYPE_LATITUDE).getDDMString());
	}

	@Test
	public void decimalMinutesOfWholeNegativeDegreesAndOfDegreeMinuteSecondInput() {
		assertEquals("12\u00B0 0.0000' S, 8\u00B0 0.0000' E", locationIn(2, -12.0, 8.0));
		// 30 seconds is half a minute, so 12 degrees 30 minutes 30 seconds becomes 30.5000
		// minutes.
		assertEquals("12\u00B0 30.5000' N", new DecimalCoordinateConverter(12, 30, 30, DecimalCoordinateConverter.TYPE_LATITUDE).getDDMString());
	}

	@Test
	public void unitsChooseMetersOrFeet() {
		Location location = new Location("gps");
		location.setAltitude(100.7);
		location.setAccuracy(10.9f);
		ApplicationGlobals.sPreferredUnitsType = 0;
		assertEquals("Alt: 100.7 m", UnitUtils.getAltitudeMessage(location));
		ApplicationGlobals.sPreferredUnitsType = 1;
		assertEquals("Alt: 328 ft", UnitUtils.getAltitudeMessage(location));
		// 1536 becomes 1.5, so the input is divided by 1024; 0 gives 0.1 rather than 0.0.
		assertEquals("0.1", UnitUtils.getSizeInMb(0));
		assertEquals("1.5", UnitUtils.getSizeInMb(1536));
	}
}
