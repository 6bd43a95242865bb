/*
 * Exercises saving a map area for offline use. Each test picks a map source and zoom in
 * preferences and opens the map, chooses Download from the menu and drags a rectangle on the
 * overlay. It then presses save and names the map. waitForEnd polls the download records until the
 * named map's notification has been updated, after which the status, the files on storage and the
 * notification are checked. The download service is bound in setUp, so saves run through it.
 */
package com.dalsatix.android.gaiagps.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalsatix.android.gaiagps.TestHost;
import com.dalsatix.android.gaiagps.beta.R;
import com.dalsatix.android.gaiagps.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.util.ApplicationGlobals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MapDownloadTest {
	private MapActivity mActivity;

	@Before
	public void setUp() {
		TestHost.prepare();
		TestHost.bindDownloadService();
	}

	private void startMap(String mapSource, int zoom) {
		ApplicationGlobals.sSharedPreferences.edit().putString("global.map.source", mapSource)
				.putInt("global.last.zoom", zoom).commit();
		mActivity = Robolectric.buildActivity(MapActivity.class).setup().get();
		idle(3000);
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Menu Download, then a rectangle drawn over the map. */
	private void selectArea() {
		shadowOf(mActivity).clickMenuItem(R.id.menu_download);
		idle(100);
		// The rectangle runs from (100,150) to (180,230), 80 pixels each way; how many tiles it
		// covers depends on the stored zoom.
		TestHost.drag(mActivity.findViewById(R.id.overlay_view), 100, 150, 180, 230);
	}

	/** Save, then the title dialog's OK with the given title. */
	private void save(String title) {
		mActivity.findViewById(R.id.btn_save).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.title)).setText(title);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The idle gives the save time to create its record before the caller queries it.
		idle(1000);
	}

	private MapDownloadInfo waitForEnd(String title) {
		MapDownloadInfo[] info = new MapDownloadInfo[1];
		TestHost.waitUntil("download end", () -> {
			// Matches the exact title and takes the first row; the one-element array carries it
			// out of the lambda.
			info[0] = MapUtils.getMapDownloadInfoArr("title = ?", new String[] { title }, true)[0];
			// The wait ends only once the notification has been updated, which the tests treat as
			// the end of the download.
			return info[0].mNotificationUpdated == 1;
		});
		return info[0];
	}

	private static int countFiles(File dir) {
		int count = 0;
		for (File file : dir.listFiles()) {
			count += file.isDirectory() ? countFiles(file) : 1;
		}
		return count;
	}

	@Test
	public void selectedAreaIsSavedWithEveryTileAndAThumbnail() {
		startMap("0", 12);
		selectArea();
		String tiles = ((TextView) mActivity.findViewById(R.id.label_tile_count)).getText().toString();
		save("Trail");

		MapDownloadInfo info = waitForEnd("Trail");
		assertEquals(11, info.mStatus);
		// The label reads "<count> tiles, <rest>". Rebuilding it from the record's file count plus
		// the part after the comma checks that the two counts agree.
		assertEquals(tiles, info.getTotalFileCount() + " tiles, " + tiles.split(", ")[1]);
		File dir = new File(Environment.getExternalStorageDirectory(), "GaiaGPS/SavedMaps/Trail");
		assertTrue(new File(dir, "thumbnail.png").exists());
		// Every tile is one file, and the thumbnail adds one more.
		assertEquals(info.getTotalFileCount() + 1, countFiles(dir));
		NotificationManager nm = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by record id and must be titled with the map's name.
		assertEquals("Trail", shadowOf(nm).getNotification(info.mId).extras.getString("android.title"));
	}

	@Test
	public void emptyTitleTakesTheHintAndATakenTitleIsRefused() {
		startMap("0", 12);
		selectArea();
		// An empty title is replaced by one that starts with "Map ".
		save("");
		MapDownloadInfo[] all = MapUtils.getMapDownloadInfoArr("resource_type = 1", null, true);
		assertEquals(1, all.length);
		assertTrue(all[0].mTitle.startsWith("Map "));

		selectArea();
		// An upper-cased copy of the taken title is refused too, so titles are compared without
		// regard to case.
		save(all[0].mTitle.toUpperCase());
		assertEquals(mActivity.getString(R.string.error_download_duplicate_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// no download may run on into the next test
		waitForEnd(all[0].mTitle);
	}

	@Test
	public void moreTilesThanTheLiteLimitShowTheLimitDialog() {
		startMap("0", 9);
		selectArea();
		((SeekBar) mActivity.findViewById(R.id.zoom_seek)).setProgress(6);
		// At zoom 9 with the seek bar at 6, the selection exceeds the lite cap of 200. Save
		// therefore stops with the limit message instead of the title dialog.
		mActivity.findViewById(R.id.btn_save).performClick();
		assertEquals(String.format(mActivity.getString(R.string.error_max_allowed_download), 200),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void serverRefusalEndsInServerError() {
		// the road source carries the unissued key, which the tile server refuses
		startMap("3", 12);
		selectArea();
		save("Refused");
		// 23 is the status a refused download must end with.
		assertEquals(23, waitForEnd("Refused").mStatus);
	}
}
