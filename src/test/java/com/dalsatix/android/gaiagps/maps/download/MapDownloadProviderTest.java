/*
 * Exercises the map-download content provider through the application's ContentResolver and reads
 * the results back through MapUtils. The static insert helper writes one flat set of download
 * fields plus zoom-prefixed columns. The provider is expected to store that as one download row
 * and one parameter row per zoom, each parameter row with its own id. MapDownloadReceiverTest
 * reuses insert to queue a download, so a change to its columns affects both classes.
 */
package com.dalsatix.android.gaiagps.maps.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dalsatix.android.gaiagps.livefolder.LiveFolderActivity;
import com.dalsatix.android.gaiagps.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.maps.util.MapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapDownloadProviderTest {
	private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

	/** A download of zooms 9 and 10, as MapDownloadService stores it. */
	static int insert(ContentResolver resolver, String title, String dir) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("description", "");
		values.put("destination_path", dir);
		values.put("resource_type", 1);
		values.put("source_type", 0);
		values.put("lat", 47.0);
		values.put("lon", 8.0);
		values.put("map_zoom", 10);
		values.put("start_zoom", 9);
		values.put("end_zoom", 10);
		// Column names are prefixed by the zoom, giving keys such as 10_start_x and
		// 10_total_file_count; the first test shows the provider turns them into one parameter row
		// per zoom.
		for (int zoom = 9; zoom <= 10; zoom++) {
			// The shift doubles the tile index at each zoom step: zoom 9 gives x 266 and y 179,
			// and zoom 10 gives 532 and 358, which the first test checks. Start equals end, so
			// each zoom covers a single tile, matching its total_file_count of 1.
			values.put(zoom + "_start_x", 266 << (zoom - 9));
			values.put(zoom + "_start_y", 179 << (zoom - 9));
			values.put(zoom + "_end_x", 266 << (zoom - 9));
			values.put(zoom + "_end_y", 179 << (zoom - 9));
			values.put(zoom + "_zoom", zoom);
			values.put(zoom + "_total_file_count", 1);
			values.put(zoom + "_thread_1_downloaded_count", 0);
			values.put(zoom + "_thread_2_downloaded_count", 0);
		}
		// The insert returns a URI ending in the new download id; parseId reads it, and the cast
		// assumes the id fits in an int.
		return (int) ContentUris.parseId(resolver.insert(MapDownloadConstants.CONTENT_URI_DOWNLOAD, values));
	}

	/**
	 * A fresh insert comes back with status 1, the queued state, and its two per-zoom file counts
	 * add up to 2.
	 */
	@Test
	public void insertStoresTheDownloadQueuedWithOneRowPerZoom() {
		int id = insert(mResolver, "Alps", "/sdcard/GaiaGPS/SavedMaps/Alps");
		MapDownloadInfo info = MapUtils.getMapDownloadInfo(id, null, null);
		assertEquals("Alps", info.mTitle);
		assertEquals(1, info.mStatus);
		assertEquals(10, info.mMapZoom);
		assertEquals(2, info.getMapParamInfoArr().length);
		assertEquals(532, info.getParamInfo(10).mStartX);
		assertEquals(358, info.getParamInfo(10).mEndY);
		assertEquals(2, info.getTotalFileCount());
		// A download URI with an id appended is typed as a single item.
		assertEquals("vnd.android.cursor.item/download", mResolver.getType(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, id)));
	}

	/**
	 * Parameter rows are addressed under the param URI by their own mId, not by the download id.
	 * Deleting downloads, by id or by selection, removes their parameter rows while other
	 * downloads keep theirs.
	 */
	@Test
	public void paramRowsAreUpdatedByTheirOwnIdAndDeletedWithTheirDownloads() {
		int id = insert(mResolver, "Alps", "/x");
		int other = insert(mResolver, "Jura", "/y");
		MapDownloadParamInfo zoom10 = MapUtils.getMapDownloadInfo(id, null, null).getParamInfo(10);
		ContentValues values = new ContentValues();
		values.put("thread_1_downloaded_count", 5);
		mResolver.update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD_PARAM, zoom10.mId), values, null, null);
		assertEquals(5, MapUtils.getMapDownloadInfo(id, null, null).getParamInfo(10).mThread1DownloadCount);
		// Zoom 9 still holds 0, so the update by id touched only the zoom 10 row.
		assertEquals(0, MapUtils.getMapDownloadInfo(id, null, null).getParamInfo(9).mThread1DownloadCount);

		mResolver.delete(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, id), null, null);
		assertNull(MapUtils.getMapDownloadInfo(id, null, null));
		assertEquals(0, MapUtils.getMapDownloadParamInfo(id).length);
		assertEquals(2, MapUtils.getMapDownloadParamInfo(other).length);

		int done = insert(mResolver, "Tessin", "/z");
		values.clear();
		// Status 11 is the finished state that the receiver test waits for; the selection delete
		// below removes every download in it.
		values.put("status", 11);
		mResolver.update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, done), values, null, null);
		mResolver.delete(MapDownloadConstants.CONTENT_URI_DOWNLOAD, "status = ?", new String[] { "11" });
		assertNull(MapUtils.getMapDownloadInfo(done, null, null));
		assertEquals(0, MapUtils.getMapDownloadParamInfo(done).length);
		assertEquals(2, MapUtils.getMapDownloadParamInfo(other).length);
	}

	/**
	 * Status 21 on the second download keeps it out of the live folder, so only Jura is listed,
	 * with its title in the name column.
	 */
	@Test
	public void liveFolderListsOnlyDoneQueuedAndRunningMapsByTitle() {
		insert(mResolver, "Jura", "/y");
		int failed = insert(mResolver, "Alps", "/x");
		ContentValues values = new ContentValues();
		values.put("status", 21);
		mResolver.update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, failed), values, null, null);
		Cursor c = mResolver.query(LiveFolderActivity.CONTENT_URI, null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Jura", c.getString(c.getColumnIndex("name")));
		c.close();
	}

	@Test
	public void unknownAddressesAreRefused() {
		Uri unknown = Uri.parse("content://gaiagps_downloads/nothing");
		// An unknown path fails differently per operation: query throws IllegalArgumentException,
		// while delete throws UnsupportedOperationException.
		assertThrows(IllegalArgumentException.class, () -> mResolver.query(unknown, null, null, null, null));
		assertThrows(UnsupportedOperationException.class, () -> mResolver.delete(unknown, null, null));
	}
}
