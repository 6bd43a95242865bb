/*
 * Checks, under Robolectric, the two entry screens: the splash screen must hand over to the map
 * and close itself, and the tab screen must hold a map tab and a saved-maps tab, each of which
 * launches its activity through an intent.
 */
package com.dalsatix.android.gaiagps.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dalsatix.android.gaiagps.maps.MapActivity;
import com.dalsatix.android.gaiagps.maps.SavedMapsListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

	@Test
	public void splashForwardsToTheMapAndFinishes() {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// getNextStartedActivity returns the intent Robolectric recorded instead of launching it,
		// so only the target class name is compared.
		assertEquals(MapActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void tabScreenHostsMapAndSavedTabs() {
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		// Robolectric's TabHost keeps the tabs it is given
		ShadowTabHost host = shadowOf(tabs.getTabHost());
		assertEquals(MapActivity.class.getName(),
				shadowOf(host.getSpecByTag("Map")).getContentAsIntent().getComponent().getClassName());
		assertEquals(SavedMapsListActivity.class.getName(),
				shadowOf(host.getSpecByTag("Saved maps")).getContentAsIntent().getComponent().getClassName());
		// Only the saved-maps tab is required to carry an icon.
		assertNotNull(shadowOf(host.getSpecByTag("Saved maps")).getIndicatorIcon());
	}
}
