/*
 * Drives the map screen end to end under Robolectric. Each test seeds the shared preferences and
 * builds MapActivity, then advances the main looper past its delayed location setup. It then acts
 * through clicks, menu items, touch events, simulated GPS fixes or broadcasts, and checks the
 * views, the map component and the stored preferences. The controller and activity fields hold the
 * screen under test so that pause, resume and configuration changes can be applied to it.
 * TestHost.prepare runs before every test, and TestHost's drag and waitUntil supply taps and
 * polling for work that finishes later.
 */
package com.dalsatix.android.gaiagps.maps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalsatix.android.gaiagps.TestHost;
import com.dalsatix.android.gaiagps.beta.R;
import com.dalsatix.android.gaiagps.pref.MainPreferenceActivity;
import com.dalsatix.android.gaiagps.util.ApplicationConstants;
import com.dalsatix.android.gaiagps.util.ApplicationGlobals;
import com.nutiteq.components.WgsPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
	/**
	 * Kept next to the activity so that lifecycle steps can be driven after startMap returns;
	 * after a configuration change mActivity must be fetched from it again.
	 */
	private ActivityController<MapActivity> mController;
	private MapActivity mActivity;

	@Before
	public void setUp() {
		TestHost.prepare();
	}

	/** The map screen as the user sees it, past the delayed location setup. */
	private MapActivity startMap(int zoom) {
		// The position is written swapped, with 8.5 under the lat key and 47.4 under the lon key,
		// which is why the first test reads a middle latitude of 47.4. commit writes
		// synchronously, so the values are in place before setup reads them.
		ApplicationGlobals.sSharedPreferences.edit().putFloat("global.last.lat", 8.5f)
				.putFloat("global.last.lon", 47.4f).putInt("global.last.zoom", zoom).commit();
		mController = Robolectric.buildActivity(MapActivity.class).setup();
		mActivity = mController.get();
		// Three simulated seconds get past the delayed location setup; the test for leaving early
		// skips this step on purpose.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return mActivity;
	}

	private void idle(long millis) {
		// idleFor runs every main-looper message that falls due within the span and advances the
		// simulated clock, so posted delays fire in order.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void fix(double lat, double lon) {
		// Altitude 400 m and accuracy 10 m are fixed so the panels show known values: 10 m is 32.8
		// ft, shown as 32, and 400 m is 1312.3 ft, shown as 1312.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(400);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		// Both timestamps are set to now, so the fix is current.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location);
		// A short idle lets the listener's main-looper callbacks update the panels before the
		// caller reads them.
		idle(100);
	}

	private String text(int id) {
		return ((TextView) mActivity.findViewById(id)).getText().toString();
	}

	@Test
	public void opensAtLastCentreFetchesTilesAndSavesCentreOnPause() {
		startMap(12);
		assertEquals(12, mActivity.getMapComponent().getZoom());
		assertEquals(47.4, mActivity.getMapComponent().getMiddlePoint().getLat(), 0.001);
		File cache = new File(Environment.getExternalStorageDirectory(), "GaiaGPS/Cache");
		// Tiles are fetched in the background, so the test polls until the on-disk cache directory
		// has an entry; list() is null while the directory does not exist.
		TestHost.waitUntil("cached tiles", () -> cache.list() != null && cache.list().length > 0);

		mActivity.getMapComponent().moveMap(new WgsPoint(9.0, 46.0));
		// The centre is read only after pause, the step expected to store it.
		mController.pause();
		// the "lat" key holds the longitude
		assertEquals(9.0f, ApplicationGlobals.sSharedPreferences.getFloat("global.last.lat", 0), 0.001f);
		assertEquals(46.0f, ApplicationGlobals.sSharedPreferences.getFloat("global.last.lon", 0), 0.001f);
	}

	@Test
	public void zoomButtonsChangeLevelAndDisableAtTheEnds() {
		startMap(14);
		View zoomIn = mActivity.findViewById(R.id.zoomIn);
		// 14 + 1 = 15, and every zoom step shows a toast with the new level.
		zoomIn.performClick();
		assertEquals(15, mActivity.getMapComponent().getZoom());
		assertEquals(String.format(mActivity.getString(R.string.toast_zoom_level), 15), ShadowToast.getTextOfLatestToast());
		// 15 is the preferred source's maximum
		assertFalse(zoomIn.isEnabled());
		// Zooming out from the top level enables zoom in again.
		mActivity.findViewById(R.id.zoomOut).performClick();
		assertEquals(14, mActivity.getMapComponent().getZoom());
		assertTrue(zoomIn.isEnabled());
	}

	@Test
	public void gpsFixFillsPanelsAndMyLocationCentresTheMap() {
		startMap(12);
		fix(47.0, 8.0);
		// Five decimals per coordinate, with the accuracy in feet.
		assertEquals("47.00000, 8.00000 (+/- 32 ft)", text(R.id.loc_message));
		assertEquals("Alt: 1312 ft", text(R.id.alt_message));
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.loc_info_panel).getVisibility());

		// The menu item recentres on the latest fix; the one-second idle gives that time to run on
		// the main looper.
		shadowOf(mActivity).clickMenuItem(R.id.menu_mylocation);
		idle(1000);
		assertEquals(47.0, mActivity.getMapComponent().getMiddlePoint().getLat(), 0.0001);
		assertEquals(8.0, mActivity.getMapComponent().getMiddlePoint().getLon(), 0.0001);
	}

	@Test
	public void trackButtonFollowsFixesUntilToggledOff() {
		startMap(12);
		fix(47.0, 8.0);
		// The button turns tracking on, and the idle lets that take effect before the next fix.
		mActivity.findViewById(R.id.btn_mylocation).performClick();
		idle(1000);
		fix(47.1, 8.1);
		assertEquals(47.1, mActivity.getMapComponent().getMiddlePoint().getLat(), 0.0001);

		// A second click turns tracking off, so the 47.2 fix leaves the centre at 47.1.
		mActivity.findViewById(R.id.btn_mylocation).performClick();
		fix(47.2, 8.2);
		assertEquals(47.1, mActivity.getMapComponent().getMiddlePoint().getLat(), 0.0001);
	}

	@Test
	public void doubleTapZoomsInTripleTapZoomsOutPinchZoomsIn() {
		startMap(12);
		View map = mActivity.getMapView();
		// Pass one sends two taps and expects zoom 12 to become 13; pass two sends three taps to
		// the same point and expects 13 to drop back to 12.
		for (int taps = 2; taps <= 3; taps++) {
			for (int i = 0; i < taps; i++) {
				// A drag that starts and ends at the same point acts as a tap.
				TestHost.drag(map, 150, 200, 150, 200);
			}
			// The 400 ms idle lets pending tap handling finish before the zoom is read.
			idle(400);
			assertEquals(taps == 2 ? 13 : 12, mActivity.getMapComponent().getZoom());
		}

		// Finger spacing grows from 100 to 150 pixels, which takes the zoom from 13 to 13 + 1? No:
		// after the taps the zoom is 12, and the pinch must raise it to 13.
		pinch(map, 100, 150);
		assertEquals(13, mActivity.getMapComponent().getZoom());
	}

	/** Two fingers moving apart from the given spacing to the larger one. */
	private static void pinch(View view, int from, int to) {
		// All five events share one timestamp; only their order and the pointer positions tell
		// them apart.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_DOWN, 1, from));
		// Shifting 1 into the action's pointer-index bits says the second finger went down; the
		// ACTION_POINTER_UP below does the same for lifting it.
		view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, from));
		view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, 2, to));
		view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, to));
		// The sequence opens and closes with one pointer: down, second down, move, second up, up.
		view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_UP, 1, to));
	}

	private static MotionEvent twoFingers(long time, int action, int count, int spacing) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			// Pointer 0 sits left of x = 160 and pointer 1 right of it, half the spacing to each
			// side: spacing 100 gives 110 and 210, spacing 150 gives 85 and 235. With a count of 1
			// only the left pointer exists.
			coords[i].x = 160 + (i == 0 ? -spacing / 2 : spacing / 2);
			coords[i].y = 200;
		}
		// Meta state, button state, device id, edge flags, source and flags are zero, and both
		// precisions are 1.
		return MotionEvent.obtain(time, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void leavingBeforeTheDelayedSetupKeepsPreferencesAndSetsUpLocationOnReturn() {
		// Built without startMap's idle, so the delayed setup has not run when the handle is
		// clicked and the screen paused.
		mController = Robolectric.buildActivity(MapActivity.class).setup();
		mActivity = mController.get();
		mActivity.findViewById(R.id.btn_bar_handle).performClick();
		mController.pause();
		// Time passes while the screen is paused, and the preference written by the handle must
		// still read false afterwards.
		idle(3000);
		assertFalse(ApplicationGlobals.sSharedPreferences.getBoolean("global.buttonbar.show", true));
		mController.resume();
		// After resume, another three seconds let the location setup run, and the fix shows that
		// it did.
		idle(3000);
		fix(47.0, 8.0);
		assertEquals("47.00000, 8.00000 (+/- 32 ft)", text(R.id.loc_message));
	}

	@Test
	public void recreatedMapLeavesNoLocationListenerOfTheOldScreenRunning() {
		startMap(12);
		// A copy of the current configuration with only the font scale changed makes the
		// controller destroy and rebuild the activity.
		Configuration config = new Configuration(mActivity.getResources().getConfiguration());
		config.fontScale = 1.5f;
		mController.configurationChange(config);
		mActivity = mController.get();
		idle(3000);
		// the old screen's listener would take this fix on its torn-down map
		fix(47.0, 8.0);
		assertEquals("47.00000, 8.00000 (+/- 32 ft)", text(R.id.loc_message));
	}

	@Test
	public void settingsTakeEffectWhenTheMapResumes() {
		startMap(12);
		fix(47.0, 8.0);
		// The settings intent is captured, not launched, and then handed to a separately built
		// preference activity.
		shadowOf(mActivity).clickMenuItem(R.id.menu_settings);
		Intent settings = shadowOf(mActivity).getNextStartedActivity();
		mController.pause();
		MainPreferenceActivity prefs = Robolectric.buildActivity(MainPreferenceActivity.class, settings).setup().get();
		((ListPreference) prefs.findPreference("global.units.type")).setValue("0");
		((ListPreference) prefs.findPreference("global.coordinate.type")).setValue("3");
		((ListPreference) prefs.findPreference("global.map.source")).setValue("2");
		// The values change only while the map is paused, so the resumed screen must reread units,
		// coordinate format and source. The same fix now shows in metres: 10 m accuracy and 400.0
		// m altitude.
		mController.resume();
		assertEquals("32 N 423974.69 5205649.33 (+/- 10 m)", text(R.id.loc_message));
		assertEquals("Alt: 400.0 m", text(R.id.alt_message));
		// mMapSource is read directly to confirm the source chosen in settings reached the map.
		assertEquals(2, mActivity.mMapSource.getSourceType());
	}

	@Test
	public void gpsOffShowsMessageThatOpensLocationSettings() {
		startMap(12);
		LocationManager lm = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		// Turning the provider off is enough to bring up the message; no fix is needed.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle(100);
		assertEquals(mActivity.getString(R.string.error_gps_disabled), text(R.id.label_message));
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.message_panel).getVisibility());
		// The message label itself is clickable and opens the system location settings.
		mActivity.findViewById(R.id.label_message).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(mActivity).getNextStartedActivity().getAction());
	}

	@Test
	public void buttonBarHandleHidesBarAndKeepsItInPreferences() {
		startMap(12);
		// The handle toggles: the first click hides the bar and stores false, and the second shows
		// it and stores true.
		mActivity.findViewById(R.id.btn_bar_handle).performClick();
		idle(100);
		assertEquals(View.GONE, mActivity.findViewById(R.id.button_bar_layout).getVisibility());
		// Each default is the opposite of the expected value, so a missing key fails the check.
		assertFalse(ApplicationGlobals.sSharedPreferences.getBoolean("global.buttonbar.show", true));
		mActivity.findViewById(R.id.btn_bar_handle).performClick();
		idle(100);
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.button_bar_layout).getVisibility());
		assertTrue(ApplicationGlobals.sSharedPreferences.getBoolean("global.buttonbar.show", false));
	}

	@Test
	public void networkLossShowsCacheOnlyDialog() {
		startMap(12);
		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network together with the connectivity broadcast makes the device look
		// offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(100);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(mActivity.getString(R.string.dialog_title_no_internet), shadowOf(dialog).getTitle());
	}

	@Test
	public void helpFeedbackAndAbout() {
		startMap(12);
		shadowOf(mActivity).clickMenuItem(R.id.menu_help);
		assertEquals("http://www.app.example/wiki/android_user_manual",
				shadowOf(mActivity).getNextStartedActivity().getDataString());

		shadowOf(mActivity).clickMenuItem(R.id.menu_feedback);
		// Feedback is started wrapped in a chooser, so the mail intent is read from EXTRA_INTENT.
		Intent mail = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(ApplicationConstants.DEV_EMAIL_IDS, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		shadowOf(mActivity).clickMenuItem(R.id.menu_about);
		TextView about = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message);
		assertTrue(about.getText().toString().contains("1.0 beta"));
	}

	@Test
	public void crashIsOfferedAsALogMailOnTheNextStart() {
		startMap(12);
		// Calling the current thread's uncaught-exception handler directly simulates a crash
		// without throwing, so the test keeps running.
		Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
				new IllegalStateException("boom"));
		assertTrue(ApplicationGlobals.sSharedPreferences.getBoolean("global.crash.indicator", false));

		// The second startMap is the next start. It shows the send-error dialog and clears the
		// flag at once, before any answer is given.
		startMap(12);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mActivity.getString(R.string.dialog_title_send_error), shadowOf(dialog).getTitle());
		assertFalse(ApplicationGlobals.sSharedPreferences.getBoolean("global.crash.indicator", true));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The one-element array lets the polling lambda store the intent, because captured locals
		// must be effectively final.
		Intent[] chooser = new Intent[1];
		TestHost.waitUntil("log mail", () -> (chooser[0] = shadowOf(mActivity).getNextStartedActivity()) != null);
		Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		// The mailed log must contain the activity's onCreate log line.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("MapActivity:onCreate called"));
	}

	@Test
	public void betaIsNotValidatedSoTheAppRunsLite() {
		startMap(12);
		// The answer arrives later; the key's presence, not its value, ends the wait.
		TestHost.waitUntil("beta answer", () -> ApplicationGlobals.sSharedPreferences.contains("global.beta.valid"));
		assertFalse(ApplicationGlobals.sSharedPreferences.getBoolean("global.beta.valid", true));
		assertFalse(ApplicationGlobals.sProVersion);
		// Without validation, the source keeps the lite download cap of 200.
		assertEquals(200, mActivity.mMapSource.getMaxDownload());
	}

	@Test
	public void backQuitsTheMapWorkerAndFinishes() {
		startMap(12);
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Finishing depends on the map worker quitting, so each poll idles the main looper to
		// deliver whatever is posted back.
		TestHost.waitUntil("finish", () -> {
			idle(300);
			return mActivity.isFinishing();
		});
	}
}
