/*
 * Drives MainPreferenceActivity through its preferences and checks both the stored strings and the
 * parsed copies in ApplicationGlobals. choose sets a list value directly. click opens a
 * preference's confirmation dialog and presses its positive button. The clear-cache and reset
 * tests poll until those actions set their ApplicationGlobals flags.
 */
package com.dalsatix.android.gaiagps.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.dalsatix.android.gaiagps.TestHost;
import com.dalsatix.android.gaiagps.beta.R;
import com.dalsatix.android.gaiagps.util.ApplicationGlobals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class MainPreferenceActivityTest {
	private MainPreferenceActivity mSettings;

	@Before
	public void setUp() {
		TestHost.prepare();
		mSettings = Robolectric.buildActivity(MainPreferenceActivity.class).setup().get();
	}

	/**
	 * setValue writes the string to the shared preferences, and the ApplicationGlobals fields
	 * checked below follow it.
	 */
	private void choose(String key, String value) {
		((ListPreference) mSettings.findPreference(key)).setValue(value);
	}

	private void click(String key) {
		mSettings.onPreferenceTreeClick(mSettings.getPreferenceScreen(), mSettings.findPreference(key));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void choicesAreStoredAsStringsInTheAppPreferences() {
		choose("global.units.type", "0");
		choose("global.coordinate.type", "4");
		choose("global.map.source", "2");
		((CheckBoxPreference) mSettings.findPreference("global.debug")).setChecked(true);
		// The preference keeps the string "0", while the global holds it parsed as the int 0.
		assertEquals("0", ApplicationGlobals.sSharedPreferences.getString("global.units.type", null));
		assertEquals(0, ApplicationGlobals.sPreferredUnitsType);
		assertEquals(4, ApplicationGlobals.sPreferredCoordinateType);
		assertEquals(2, ApplicationGlobals.sPreferredMapSource);
		assertTrue(ApplicationGlobals.sLogV);
	}

	@Test
	public void clearCacheEmptiesTheTileCache() {
		// The folder is created so there is something to clear; afterwards its parent Cache folder
		// is empty, so tiles itself is removed as well.
		File cache = new File(Environment.getExternalStorageDirectory(), "GaiaGPS/Cache/tiles");
		cache.mkdirs();
		click("pref.clear.cache");
		TestHost.waitUntil("cache cleared", () -> ApplicationGlobals.sCacheCleared);
		assertEquals(0, cache.getParentFile().list().length);
		assertEquals(mSettings.getString(R.string.toast_clear_cache_done), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resetBringsBackTheDefaults() {
		choose("global.units.type", "0");
		choose("global.coordinate.type", "3");
		// Units and coordinate type are changed first so the reset visibly returns them to 1 and
		// 0, and the list preference shows "1" again.
		click("pref.reset.app");
		TestHost.waitUntil("app reset", () -> ApplicationGlobals.sAppRestored);
		assertEquals(1, ApplicationGlobals.sPreferredUnitsType);
		assertEquals(0, ApplicationGlobals.sPreferredCoordinateType);
		assertEquals("1", ((ListPreference) mSettings.findPreference("global.units.type")).getValue());
		// showedToast searches every toast shown, not only the latest one.
		assertTrue(ShadowToast.showedToast(mSettings.getString(R.string.toast_reset_app_done)));
	}
}
