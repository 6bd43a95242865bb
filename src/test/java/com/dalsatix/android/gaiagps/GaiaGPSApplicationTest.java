/*
 * Robolectric tests of the application's first-run setup. They check the strings written to
 * preferences, the integers ApplicationGlobals parses from them, and verbose logging when the
 * debug flag is set at start. They depend on the test application being created, with its
 * first-run work done, before each test.
 */
package com.dalsatix.android.gaiagps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.dalsatix.android.gaiagps.util.ApplicationGlobals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GaiaGPSApplicationTest {

	@Test
	public void firstRunInTheUsWritesFeetAndTheUsSourceAndLoadsThem() {
		// No setup is done here; the values come from the application's own start.
		SharedPreferences sp = ApplicationGlobals.sSharedPreferences;
		// Stored as strings, which loadPreferences parses into the integers checked below.
		assertEquals("1", sp.getString("global.units.type", null));
		assertEquals("0", sp.getString("global.map.source", null));
		assertEquals(1, ApplicationGlobals.sPreferredUnitsType);
		assertEquals(0, ApplicationGlobals.sPreferredMapSource);
		// True because the test build's package name ends in ".beta".
		assertTrue(ApplicationGlobals.sBetaVersion);
	}

	@Test
	@Config(qualifiers = "fr-rFR")
	public void firstRunElsewhereWritesMetersAndTheWorldSource() {
		assertEquals(0, ApplicationGlobals.sPreferredUnitsType);
		assertEquals(1, ApplicationGlobals.sPreferredMapSource);
	}

	@Test
	public void debugPreferenceTurnsOnVerboseLoggingAtStart() {
		// The flag is written first and onCreate is run again, because only the start reads it.
		ApplicationGlobals.sSharedPreferences.edit().putBoolean("global.debug", true).commit();
		((GaiaGPSApplication) RuntimeEnvironment.getApplication()).onCreate();
		assertTrue(ApplicationGlobals.sLogV);
		assertTrue(ShadowLog.getLogsForTag("GaiaGPS").stream().anyMatch(l -> l.msg.equals("starting app in verbose mode")));
	}
}
