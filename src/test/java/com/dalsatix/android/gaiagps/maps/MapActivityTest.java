package com.dalsatix.android.gaiagps.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.dalsatix.android.gaiagps.TestHost;
import com.dalsatix.android.gaiagps.util.ApplicationGlobals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

	@Before
	public void setUp() {
		TestHost.prepare();
	}

	@Test
	public void opensAtLastCentreAndFetchesTiles() {
		ApplicationGlobals.sSharedPreferences.edit().putFloat("global.last.lat", 8.5f)
				.putFloat("global.last.lon", 47.4f).putInt("global.last.zoom", 12).commit();
		MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(12, activity.getMapComponent().getZoom());
		assertEquals(47.4, activity.getMapComponent().getMiddlePoint().getLat(), 0.001);
		File cache = new File(Environment.getExternalStorageDirectory(), "GaiaGPS/Cache");
		TestHost.waitUntil("cached tiles", () -> cache.list() != null && cache.list().length > 0);
		System.out.println("cache: " + java.util.Arrays.toString(cache.list()));
	}
}
