/*
 * Test helpers that start the stub tile server, mark the SD card mounted, and bind the real
 * download service through Robolectric. They also save a small map and wait for the download to
 * end, read private superclass fields, send a three-step drag, and drive the main looper until a
 * condition holds or 20 seconds pass.
 */
package com.dalsatix.android.gaiagps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dalsatix.android.gaiagps.maps.download.IMapDownloadService;
import com.dalsatix.android.gaiagps.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.maps.download.MapDownloadParamInfo;
import com.dalsatix.android.gaiagps.maps.download.MapDownloadService;
import com.dalsatix.android.gaiagps.maps.util.MapSourceFactory;
import com.dalsatix.android.gaiagps.maps.util.MapUtils;
import com.nutiteq.components.MapPos;
import com.nutiteq.components.WgsPoint;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

import stubs.TileServer;

/** Does the host's part for tests: SD card mounted, tile server up, main looper driven. */
public final class TestHost {
	private TestHost() {
	}

	public static void prepare() {
		// Port 80 must be free on the test machine, or the tile server cannot start.
		TileServer.start(80);
		// Without this, SD card checks see no storage and saving maps fails.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Creates the download service and hands its binder to every bindService call, as Android would. */
	public static MapDownloadService bindDownloadService() {
		// Built and created once; the same instance backs every later bind.
		MapDownloadService service = Robolectric.buildService(MapDownloadService.class).create().get();
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric passes this binder to every bindService call for MapDownloadService.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MapDownloadService.class),
				service.onBind(null));
		return service;
	}

	/**
	 * Saves the 2x2 tiles at zoom 12 around the point through the download service, as the map's
	 * Download does, and waits until the download ends. Returns the saved map.
	 */
	public static MapDownloadInfo saveMap(MapDownloadService service, String title, double lat, double lon) throws Exception {
		// The point's pixel position on map source 0 at zoom 12.
		MapPos pos = MapSourceFactory.getMapSource(0).wgsToMapPos(new WgsPoint(lon, lat).toInternalWgs(), 12);
		// Dividing by the 256-pixel tile size gives tile indices: x 540000 becomes tile 2109.
		int x = pos.getX() / 256;
		int y = pos.getY() / 256;
		String dir = MapUtils.getSavedMapsDestinationDir(title);
		MapUtils.initDir(dir);
		MapDownloadInfo info = new MapDownloadInfo(title, "notes", dir, 1, 0, lat, lon, 12, 12, 12);
		// Tiles x to x + 1 and y to y + 1 at zoom 12 make the 2x2 block, which is the 4 passed as
		// the last argument.
		info.addToMapParamInfoArr(0, new MapDownloadParamInfo(x, y, x + 1, y + 1, 12, 4));
		IMapDownloadService.Stub.asInterface(service.onBind(null)).startDownload(info);
		MapDownloadInfo[] saved = new MapDownloadInfo[1];
		// Queries the saved map by title on each pass and keeps it in the array, because a lambda
		// cannot assign a local. The wait ends once its mNotificationUpdated is 1.
		waitUntil("saved map", () -> (saved[0] = MapUtils.getMapDownloadInfoArr("title = ?", new String[] { title }, true)[0]).mNotificationUpdated == 1);
		return saved[0];
	}

	/** Reads a private field, as the app itself does with the map library's. */
	public static Object field(Object owner, String name) throws Exception {
		// Looks in the superclass of the owner's runtime class, so it only finds fields declared
		// one level up.
		java.lang.reflect.Field field = owner.getClass().getSuperclass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** A finger drag from (x1, y1) to (x2, y2). */
	public static void drag(View view, float x1, float y1, float x2, float y2) {
		long down = SystemClock.uptimeMillis();
		// All three events share one down time; the move sits at the midpoint, 50 ms after the
		// down, and the up comes 50 ms later.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	/** Runs the main looper until the condition holds; fails after 20 seconds. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// idle runs everything queued on the main looper, such as task results and service
			// callbacks, before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				// The short sleep gives background threads time to work between checks.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
