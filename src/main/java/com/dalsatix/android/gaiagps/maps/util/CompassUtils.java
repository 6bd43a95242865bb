/*
 * Static holder of the heading. The orientation sensor listener and updateUserBearing both store
 * values and ask the registered MapView to redraw, and CompassPlaceIcon reads getHeading while
 * painting. unregisterReceiver drops the listener, the view and the azimuth flag, so getHeading
 * falls back to the GPS bearing.
 */
package com.dalsatix.android.gaiagps.maps.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.nutiteq.android.MapView;
import com.nutiteq.components.PlaceIcon;

/**
 * Heading for the location marker: the orientation sensor's azimuth while it reports, otherwise
 * the bearing taken from GPS fixes. A reliable GPS bearing (reported by the fix) wins.
 */
public class CompassUtils {
	private static SensorManager sSensorManager;
	private static MapView sMapView;
	/**
	 * Degrees taken from values[0] of the orientation sensor event.
	 */
	private static float sAzimuth;
	private static boolean sHasAzimuth;
	private static float sUserBearing;
	private static boolean sUserBearingReliable;

	private static final SensorEventListener sListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			sAzimuth = event.values[0];
			sHasAzimuth = true;
			if (sMapView != null) {
				// postInvalidate may be called from any thread and schedules the redraw on the
				// view's UI thread.
				sMapView.postInvalidate();
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@SuppressWarnings("deprecation")
	public static void registerReceiver(Context context, MapView mapView) {
		sMapView = mapView;
		sSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Without this sensor no listener is registered, so sHasAzimuth stays false and the GPS
		// bearing is used.
		Sensor sensor = sSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		if (sensor != null) {
			sSensorManager.registerListener(sListener, sensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public static void unregisterReceiver() {
		if (sSensorManager != null) {
			sSensorManager.unregisterListener(sListener);
			// Nulled so that a second unregister call does nothing.
			sSensorManager = null;
		}
		sMapView = null;
		sHasAzimuth = false;
	}

	public static void updateUserBearing(boolean reliable, float bearing) {
		sUserBearing = bearing;
		sUserBearingReliable = reliable;
		if (sMapView != null) {
			sMapView.postInvalidate();
		}
	}

	public static float getHeading() {
		// With azimuth 90 and an unreliable bearing of 45, the heading is 90; once the bearing is
		// reliable, it is 45. Without an azimuth the last bearing is used, reliable or not, and it
		// is 0 before any bearing arrives.
		return (sHasAzimuth && !sUserBearingReliable) ? sAzimuth : sUserBearing;
	}

	/** The location marker's icon, drawn turned to the current heading. */
	public static class CompassPlaceIcon extends PlaceIcon {

		public CompassPlaceIcon(Bitmap image, Context context) {
			super(image);
		}

		@Override
		public void paint(Canvas canvas, int x, int y) {
			// Rotates clockwise by the heading in degrees around the icon's anchor (x, y); save
			// and restore keep the rotation away from later drawing.
			canvas.save();
			canvas.rotate(getHeading(), x, y);
			super.paint(canvas, x, y);
			canvas.restore();
		}
	}
}
