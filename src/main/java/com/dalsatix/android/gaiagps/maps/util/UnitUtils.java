/*
 * Formats a Location as display text according to global preferences. The coordinate type chooses
 * decimal degrees, DecimalCoordinateConverter's seconds or decimal-minutes form, or one of two
 * UTMMGRSCoordinateConverter methods. The unit type 0 means meters, and any other value means
 * feet. getLocationMessage adds the accuracy to the position and getAltitudeMessage formats the
 * altitude. Unit labels come from string resources through the global context.
 */
package com.dalsatix.android.gaiagps.maps.util;

import android.location.Location;

import com.dalsatix.android.gaiagps.beta.R;
import com.dalsatix.android.gaiagps.util.ApplicationGlobals;

import java.text.DecimalFormat;

public class UnitUtils {

	public static String getLocationMessage(Location location) {
		final StringBuilder buff = new StringBuilder();
		buff.append(getLocationString(location));
		
		if (location.hasAccuracy()) {
			buff.append(" (+/- ");
			// The accuracy is cut to an int before conversion, so 10.9 becomes 10 m, or 32 ft.
			if (ApplicationGlobals.sPreferredUnitsType == 0) {
				buff.append((int)location.getAccuracy());
			} else {
				buff.append(convertToFeet((int)location.getAccuracy()));
			}

			buff.append(" ");
			buff.append(getUnitString());
			buff.append(")");
		}

		return buff.toString();
	}

	public static String getAltitudeMessage(Location location) {
		final StringBuilder buff = new StringBuilder();
		buff.append("Alt: ");
		if (ApplicationGlobals.sPreferredUnitsType == 0) {
			// The meters path prints the raw double, such as "Alt: 123.4", while the feet path
			// truncates first, so 123.4 becomes 123, then 403.
			buff.append(location.getAltitude());
		} else {
			buff.append(convertToFeet((int)location.getAltitude()));
		}
		buff.append(" ");
		buff.append(getUnitString());

		return buff.toString();
	}

	public static String getUnitString() {
		String unit;
		
		if (ApplicationGlobals.sPreferredUnitsType == 0) {
			unit = ApplicationGlobals.sContext.getString(R.string.unit_meter);
		} else {
			unit = ApplicationGlobals.sContext.getString(R.string.unit_feet);
		}
		
		return unit;
	}

	public static String getSizeInMb(int kb) {
		final DecimalFormat formatter = new DecimalFormat("#.#");
		formatter.setMinimumFractionDigits(1);
		formatter.setMaximumFractionDigits(1);
		// Divides by 1000, so 1536 gives "1.5". Anything below 0.1, including zero and negative
		// input, prints as "0.1".
		float inMb = kb / 1000.0f;
		if (inMb < 0.1f) {
			inMb = 0.1f;
		}
		return formatter.format(inMb);
	}

	public static int convertToFeet(int meters) {
		// Truncates toward zero, so 10 gives 32 and -10 gives -32.
		return (int)(meters * 3.28083990);
	}

	private static String getLocationString(Location location) {

		final StringBuilder buff = new StringBuilder();

		// Each case writes latitude, then ", ", then longitude, except the last two, which pass
		// both to one call. An unknown type leaves the position empty.
		switch (ApplicationGlobals.sPreferredCoordinateType) {
			case 0: {
				// Five decimals, so 47.123456 prints as "47.12346".
				final DecimalFormat formatter = new DecimalFormat("#0.00000");
				buff.append(formatter.format(location.getLatitude()));
				buff.append(", ");
				buff.append(formatter.format(location.getLongitude()));
			}
				break;

			case 1: {
				final DecimalCoordinateConverter c = new DecimalCoordinateConverter(location.getLatitude(), DecimalCoordinateConverter.TYPE_LATITUDE);
				buff.append(c.getDMSString());
				buff.append(", ");
				final DecimalCoordinateConverter c1 = new DecimalCoordinateConverter(location.getLongitude(), DecimalCoordinateConverter.TYPE_LONGITUDE);
				buff.append(c1.getDMSString());
			}
				break;

			case 2: {
				final DecimalCoordinateConverter c = new DecimalCoordinateConverter(location.getLatitude(), DecimalCoordinateConverter.TYPE_LATITUDE);
				buff.append(c.getDDMString());
				buff.append(", ");
				final DecimalCoordinateConverter c1 = new DecimalCoordinateConverter(location.getLongitude(), DecimalCoordinateConverter.TYPE_LONGITUDE);
				buff.append(c1.getDDMString());
			}
				break;

			case 3: {
				final UTMMGRSCoordinateConverter c = new UTMMGRSCoordinateConverter();
				buff.append(c.latLon2UTM(location.getLatitude(), location.getLongitude()));
			}
				break;

			case 4: {
				final UTMMGRSCoordinateConverter c = new UTMMGRSCoordinateConverter();
				buff.append(c.latLon2MGRUTM(location.getLatitude(), location.getLongitude()));
			}
				break;
		}

		return buff.toString();
	}
}
