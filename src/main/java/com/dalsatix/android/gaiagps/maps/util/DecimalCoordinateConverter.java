package com.dalsatix.android.gaiagps.maps.util;

import java.text.DecimalFormat;

/**
 * Converts between decimal degrees and degree/minute/second. The type only chooses N/S or E/W.
 */
public class DecimalCoordinateConverter {
	public static final int	TYPE_LATITUDE	= 1;
	public static final int	TYPE_LONGITUDE	= 2;

	private int				mType;
	private double			mDecimal;
	private double			mDegree;
	private double			mMinute;
	private double			mMinuteInDecimal;
	private double			mSecond;

	public DecimalCoordinateConverter(double dfDecimalIn, int type) {
		mDecimal = dfDecimalIn;
		mType = type;
		fromDec2DMS();
	}

	public DecimalCoordinateConverter(double dfDegreeIn, double dfMinuteIn, double dfSecondIn, int type) {
		mDegree = dfDegreeIn;
		mMinute = dfMinuteIn;
		mSecond = dfSecondIn;
		mType = type;
		fromDMS2Dec();
	}

	/**
	 * Degrees are truncated toward zero, and the sign then lives only in mDecimal. For example,
	 * -12.5 floors to -13, is raised to -12, and leaves d = 0.5, giving 30' 0"; -12 stays -12.
	 */
	private void fromDec2DMS() {
		mDegree = Math.floor(mDecimal);
		if (mDegree < 0 && mDegree != mDecimal) {
			mDegree += 1;
		}
		final double d = Math.abs(mDecimal - mDegree);
		final double totalSeconds = d * 3600;
		mMinuteInDecimal = d * 60;
		mMinute = Math.floor(totalSeconds / 60);
		mSecond = totalSeconds - (mMinute * 60);
		// A second that shows as 60.00, such as 59.9999 from float error, carries into the minute,
		// so output never shows 60 seconds.
		if (Math.rint(mSecond * 100) == 6000) {
			mMinute += 1;
			mSecond = 0;
		}
		// A minute carry of 60 moves the degree away from zero to match the coordinate's sign,
		// and the decimal minutes start again from 0.
		if (Math.rint(mMinute) == 60) {
			if (mDecimal < 0) {
				mDegree -= 1;
			} else {
				mDegree += 1;
			}

			mMinute = 0;
			mMinuteInDecimal = 0;
		}
	}

	/**
	 * The sign is taken from the degree, and minutes and seconds are treated as non-negative. For
	 * example, -12° 30' 0" gives -12.5.
	 */
	private void fromDMS2Dec() {
		final double min = mMinute / 60;
		final double sec = mSecond / 3600;
		final double dec = min + sec;
		mMinuteInDecimal = dec * 60;
		if (mDegree < 0) {
			mDecimal = mDegree - dec;
		} else {
			mDecimal = mDegree + dec;
		}
	}

	private String getDirectionString() {
		String direction;

		if (mType == TYPE_LATITUDE) {
			direction = (mDecimal >= 0) ? "N" : "S";
		} else {
			direction = (mDecimal >= 0) ? "E" : "W";
		}
		return direction;
	}

	public double getDecimal() {
		return mDecimal;
	}

	public double getDegree() {
		return mDegree;
	}

	public double getMinute() {
		return mMinute;
	}

	public double getSecond() {
		return mSecond;
	}

	public String getDMSString() {

		return toString();
	}

	public String getDDMString() {
		final DecimalFormat formatter = new DecimalFormat("#0.0000");
		final StringBuilder buff = new StringBuilder();
		buff.append((int)Math.abs(mDegree));
		buff.append("\u00B0");
		buff.append(" ");
		// This uses the unrounded fractional minutes, reset only when the degree carries. For
		// example, 0.5 of a degree prints as 30.0000.
		buff.append(formatter.format(mMinuteInDecimal));
		buff.append("'");
		buff.append(" ");
		buff.append(getDirectionString());

		return buff.toString();
	}

	@Override
	public String toString() {
		final DecimalFormat formatter = new DecimalFormat("#0.00");
		final StringBuilder buff = new StringBuilder();
		buff.append((int)Math.abs(mDegree));
		buff.append("\u00B0");
		buff.append(" ");
		buff.append((int)mMinute);
		buff.append("'");
		buff.append(" ");
		buff.append(formatter.format(mSecond));
		buff.append("\"");
		buff.append(" ");
		buff.append(getDirectionString());

		return buff.toString();
	}

}
