/*
 * Checks two map view helpers. MapOverlayView turns a drag into a selection rectangle.
 * CompassUtils chooses the heading between the orientation sensor and the GPS bearing.
 */
package com.dalsatix.android.gaiagps.maps.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.dalsatix.android.gaiagps.TestHost;
import com.dalsatix.android.gaiagps.maps.util.CompassUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MapViewsTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void dragsSelectANormalisedRectangleInsideTheView() {
		MapOverlayView overlay = new MapOverlayView(mContext, null);
		overlay.layout(0, 0, 320, 480);
		Rect[] selected = new Rect[1];
		overlay.setMapOverlayListener(rect -> selected[0] = rect);
		TestHost.drag(overlay, 200, 300, 100, 150);
		// Dragging up and to the left still gives left below right and top below bottom.
		assertEquals(new Rect(100, 150, 200, 300), selected[0]);
		TestHost.drag(overlay, 300, 400, 400, 600);
		// The drag ends outside the 320 by 480 layout, so the right and bottom edges are held at
		// the view's size.
		assertEquals(new Rect(300, 400, 320, 480), overlay.getSelectedRect());
		overlay.clearView();
		assertEquals(true, overlay.getSelectedRect().isEmpty());
	}

	@Test
	public void headingFollowsTheCompassUnlessGpsReportsABearing() {
		SensorManager sm = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		@SuppressWarnings("deprecation")
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		// Robolectric's SensorManager has no orientation sensor until one is added here for
		// registerReceiver to listen to.
		shadowOf(sm).addSensor(orientation);
		CompassUtils.registerReceiver(mContext, null);
		CompassUtils.updateUserBearing(false, 10);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 45, 0, 0 }).build());
		assertEquals(45, CompassUtils.getHeading(), 0);
		CompassUtils.updateUserBearing(true, 90);
		// With a bearing reported, the heading is 90 even though the sensor last said 45.
		assertEquals(90, CompassUtils.getHeading(), 0);
		CompassUtils.unregisterReceiver();
		CompassUtils.updateUserBearing(false, 10);
		// After unregistering, the heading is the passed value 10 even without a GPS bearing.
		assertEquals(10, CompassUtils.getHeading(), 0);
	}
}
