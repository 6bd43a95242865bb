/*
 * Drives real downloads through a bound MapDownloadService and checks what they leave in the
 * provider, the saved-map cache and the notification. setUp binds the service and creates the Edge
 * saved-maps folder. download() queues a one-zoom job, starts it, and polls the provider until the
 * job's mNotificationUpdated reaches 1, returning the row read at that moment.
 */
package com.dalsatix.android.gaiagps.maps.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.dalsatix.android.gaiagps.TestHost;
import com.dalsatix.android.gaiagps.beta.R;
import com.dalsatix.android.gaiagps.maps.util.FastAndroidFileSystemCache;
import com.dalsatix.android.gaiagps.maps.util.MapSourceFactory;
import com.dalsatix.android.gaiagps.maps.util.MapUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The download threads as the service runs them. */
@RunWith(RobolectricTestRunner.class)
public class MapDownloadThreadTest {
	private MapDownloadService mService;
	private String mDir;

	@Before
	public void setUp() throws Exception {
		TestHost.prepare();
		mService = TestHost.bindDownloadService();
		mDir = MapUtils.getSavedMapsDestinationDir("Edge");
		MapUtils.initDir(mDir);
	}

	/** Zoom 1, columns 0..3 of row 0, where the server has only columns 0 and 1. */
	private MapDownloadInfo download(int thread1Count) {
		MapDownloadInfo info = new MapDownloadInfo("Edge", "", mDir, 1, 0, 0, 0, 1, 1, 1);
		MapDownloadParamInfo param = new MapDownloadParamInfo(0, 0, 3, 0, 1, 4);
		// A preset thread 1 count stands for tiles already fetched, so the job resumes past them
		// instead of starting over.
		param.mThread1DownloadCount = thread1Count;
		info.addToMapParamInfoArr(0, param);
		mService.startDownload(info);
		MapDownloadInfo[] end = new MapDownloadInfo[1];
		// The one-element array carries the last row read out of the lambda; index 0 assumes
		// exactly one download is titled Edge.
		TestHost.waitUntil("download end", () -> (end[0] = MapUtils.getMapDownloadInfoArr("title = ?", new String[] { "Edge" }, true)[0]).mNotificationUpdated == 1);
		return end[0];
	}

	private static String key(int x) {
		// Builds the key the way map source 0 does for pixel x*256 at zoom 1, so key(1) names
		// column 1 as the saved cache stores it.
		return MapSourceFactory.getMapSource(0).buildPath(x * 256, 0, 1);
	}

	@Test
	public void storedCountsResumeAndMissingTilesAreSkippedAndCounted() {
		MapDownloadInfo info = download(1);
		assertEquals(11, info.mStatus);
		// Opens the saved-map cache named by the download id, read-only, so the checks cannot add
		// tiles.
		FastAndroidFileSystemCache cache = new FastAndroidFileSystemCache(mService, Integer.toString(info.mId), new File(mDir), 0, true);
		// thread 1 resumes past column 0; thread 2's columns 2 and 3 answer 404 and are skipped
		assertFalse(cache.contains(key(0)));
		assertTrue(cache.contains(key(1)));
		// Column 1 is the only tile thread 1 still fetches, raising its count from the preset 1 to
		// 2.
		assertEquals(2, info.getParamInfo(1).mThread1DownloadCount);
	}

	@Test
	public void missingFolderIsAFileErrorAndSaysSo() {
		// Removing the folder before the job starts makes it end with status 22 and a notification
		// text ending in the file-error string.
		new File(mDir).delete();
		MapDownloadInfo info = download(0);
		assertEquals(22, info.mStatus);
		NotificationManager nm = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getNotification(info.mId).extras.getString("android.text")
				.endsWith(mService.getString(R.string.error_download_file_error)));
	}
}
