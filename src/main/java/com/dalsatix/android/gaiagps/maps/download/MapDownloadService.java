/*
 * Background service that runs saved-map downloads. startDownload stores a row through the content
 * resolver, and updateDownloads then starts every eligible row not already in mRunning: two
 * MapDownloadThreads sharing one tile cache, plus a watcher thread. The watcher refreshes the
 * progress notification about once a second. When both threads end, it posts onDownloadEnded to
 * the main thread, which records the final status, shows a result notification and rescans for
 * remaining work.
 */
package com.dalsatix.android.gaiagps.maps.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.dalsatix.android.gaiagps.beta.R;
import com.dalsatix.android.gaiagps.maps.SavedMapsListActivity;
import com.dalsatix.android.gaiagps.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.maps.util.FastAndroidFileSystemCache;
import com.dalsatix.android.gaiagps.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.util.ApplicationUtils;

import java.io.File;
import java.util.HashMap;

/**
 * Runs saved-map downloads, each with two MapDownloadThreads, and reports them in the status bar.
 * Status values: 1 queued, 2 running, 3 paused, 11 done, 21 network, 22 file, 23 server and 24
 * unknown error. All bookkeeping happens on the main thread.
 */
public class MapDownloadService extends Service {
	/**
	 * Maps a download id to its two threads; an entry means the download is running in this
	 * process, and a non-empty map keeps the service alive.
	 */
	private final HashMap<Integer, MapDownloadThread[]> mRunning = new HashMap<Integer, MapDownloadThread[]>();
	/**
	 * Created in a field initializer, so it binds to the looper of the thread that constructs the
	 * service.
	 */
	private final Handler mHandler = new Handler();
	private NotificationManager mNotificationManager;

	private final IMapDownloadService.Stub mBinder = new IMapDownloadService.Stub() {
		public void startDownload(MapDownloadInfo mapDownloadInfo) {
			MapDownloadService.this.startDownload(mapDownloadInfo);
		}

		public void pauseDownload(int id) {
			MapDownloadService.this.pauseDownload(id);
		}

		public void updateDownloads() {
			MapDownloadService.this.updateDownloads();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		updateDownloads();
		// START_STICKY lets the system recreate the service after its process is killed; the
		// rescan then restarts rows left at status 2.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/** Stores the download with one param row per zoom level; the provider queues it. */
	void startDownload(MapDownloadInfo info) {
		ContentValues values = new ContentValues();
		values.put("title", info.mTitle);
		values.put("description", info.mDescription);
		values.put("destination_path", info.mDestinationPath);
		values.put("resource_type", info.mResourceType);
		values.put("source_type", info.mSourceType);
		values.put("lat", info.mLatitude);
		values.put("lon", info.mLongitude);
		values.put("map_zoom", info.mMapZoom);
		values.put("start_zoom", info.mStartZoom);
		values.put("end_zoom", info.mEndZoom);
		// Flattens each zoom level into keys prefixed with its zoom, e.g. zoom 12 gives 12_start_x
		// and 12_total_file_count. Id, times and status are not sent.
		for (MapDownloadParamInfo param : info.getMapParamInfoArr()) {
			String zoom = Integer.toString(param.mZoom);
			values.put(zoom + "_start_x", param.mStartX);
			values.put(zoom + "_start_y", param.mStartY);
			values.put(zoom + "_end_x", param.mEndX);
			values.put(zoom + "_end_y", param.mEndY);
			values.put(zoom + "_zoom", param.mZoom);
			values.put(zoom + "_total_file_count", param.mTotalFileCount);
			values.put(zoom + "_thread_1_downloaded_count", param.mThread1DownloadCount);
			values.put(zoom + "_thread_2_downloaded_count", param.mThread2DownloadCount);
		}
		// The insert comes before updateDownloads so the new row is in the next scan.
		getContentResolver().insert(MapDownloadConstants.CONTENT_URI_DOWNLOAD, values);
		updateDownloads();
	}

	void pauseDownload(int id) {
		MapDownloadThread[] threads = mRunning.get(id);
		if (threads != null) {
			for (MapDownloadThread thread : threads) {
				// Threads are only flagged, not interrupted or joined. The watcher keeps reporting
				// until they return, and onDownloadEnded reads the first thread's flag.
				thread.mPaused = true;
			}
		}
		updateStatus(id, 3, 0);
	}

	/**
	 * Runs every download that is queued, marked running but not running here, or failed for the
	 * network while the network is up. Stops the service when nothing runs.
	 */
	void updateDownloads() {
		// Status 2 is included so that a row marked running but absent from mRunning, e.g. after a
		// restart, is started again.
		MapDownloadInfo[] infos = MapUtils.getMapDownloadInfoArr("status IN (?,?,?) ",
				new String[] { Integer.toString(1), Integer.toString(2), Integer.toString(21) }, true);
		boolean networkAvailable = ApplicationUtils.isNetworkAvailable(this);
		if (infos != null) {
			for (MapDownloadInfo info : infos) {
				// A network failure (21) is retried only while the network is up; queued and
				// orphaned running rows start regardless.
				if (!mRunning.containsKey(info.mId) && (info.mStatus != 21 || networkAvailable)) {
					runDownload(info);
				}
			}
		}
		if (mRunning.isEmpty()) {
			// Runs after every scan, so the service stops itself once the last download ends and
			// nothing else is waiting.
			stopSelf();
		}
	}

	private void runDownload(final MapDownloadInfo info) {
		if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "starting download " + info.mId);
		// Written before the threads start, so a rescan or the list already sees the row as
		// running.
		updateStatus(info.mId, 2, 0);
		// Cache limit is 100 KiB per tile: 500 tiles give 500 × 100 × 1024 = 51,200,000 bytes. The
		// cache is named by the download id.
		final FastAndroidFileSystemCache cache = new FastAndroidFileSystemCache(this, Integer.toString(info.mId),
				new File(info.mDestinationPath), info.getTotalFileCount() * 100 * 1024, false);
		cache.initialize();
		// Both threads share the info and the cache; the last argument numbers them 1 and 2,
		// matching the per-thread counters.
		final MapDownloadThread[] threads = new MapDownloadThread[] {
				new MapDownloadThread(this, info, cache, 1), new MapDownloadThread(this, info, cache, 2) };
		mRunning.put(info.mId, threads);
		for (MapDownloadThread thread : threads) {
			thread.start();
		}

		// Watches the two threads, showing progress until both end.
		new Thread() {
			@Override
			public void run() {
				try {
					// Waits on thread 1 and then thread 2 with 1 s timeouts, refreshing progress
					// before each wait, so updates come roughly every second while either thread
					// lives.
					for (MapDownloadThread thread : threads) {
						while (thread.isAlive()) {
							showProgress(info);
							thread.join(1000);
						}
					}
				} catch (InterruptedException e) {
					Log.e("GaiaGPS", "download watcher interrupted", e);
				}
				// End handling is posted so that mRunning and the status writes stay on the
				// handler's thread.
				mHandler.post(new Runnable() {
					public void run() {
						onDownloadEnded(info, cache, threads);
					}
				});
			}
		}.start();
	}

	private void onDownloadEnded(MapDownloadInfo info, FastAndroidFileSystemCache cache, MapDownloadThread[] threads) {
		// Removed first so that the closing updateDownloads may start this id again if its row is
		// still eligible.
		mRunning.remove(info.mId);
		mNotificationManager.cancel(info.mId);
		// Reloads the row because the threads may have written a new status; a missing row means
		// the download was deleted.
		MapDownloadInfo current = MapUtils.getMapDownloadInfo(info.mId, null, null);
		// On pause or deletion, only the cache is released: no result notification is shown, and
		// the paused status was already written.
		if (threads[0].mPaused || current == null) {
			cache.deinitialize();
		} else if (current.mStatus == 2) {
			// saveMapThumbnail closes the cache when it is done with it
			MapUtils.saveMapThumbnail(this, current, cache);
			updateStatus(info.mId, 11, 1);
			notify(current, R.drawable.stat_notify_success, getString(R.string.msg_download_complete));
		} else {
			cache.deinitialize();
			// Keeps the error status the threads stored and sets notification_updated to 1.
			updateStatus(info.mId, current.mStatus, 1);
			notify(current, R.drawable.stat_notify_error,
					getString(R.string.msg_download_failed) + " " + getString(getErrorStringId(current.mStatus)));
		}
		updateDownloads();
	}

	/**
	 * Maps 21, 22 and 23 to their messages; any other value, including non-error statuses, gets
	 * the unknown-error text.
	 */
	public static int getErrorStringId(int status) {
		switch (status) {
			case 21:
				return R.string.error_download_network_error;
			case 22:
				return R.string.error_download_file_error;
			case 23:
				return R.string.error_download_server_error;
			default:
				return R.string.error_download_unknown_error;
		}
	}

	/**
	 * Writes the row at CONTENT_URI_DOWNLOAD/id and stamps it with the current time.
	 */
	private void updateStatus(int id, int status, int notificationUpdated) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("notification_updated", notificationUpdated);
		values.put("modified_time", System.currentTimeMillis());
		getContentResolver().update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, id),
				values, null, null);
	}

	/** Share of the tiles both threads have stored, from the download's param rows. */
	public static int getPercentDone(MapDownloadInfo info) {
		// Sums both threads' counts over all levels, then uses integer division clamped to 100:
		// 150 of 400 tiles gives 37. Math.max(1, …) yields 0 rather than dividing by zero when no
		// tiles are known.
		int done = 0;
		MapDownloadParamInfo[] params = info.getMapParamInfoArr();
		if (params != null) {
			for (MapDownloadParamInfo param : params) {
				done += param.mThread1DownloadCount + param.mThread2DownloadCount;
			}
		}
		return Math.min(100, done * 100 / Math.max(1, info.getTotalFileCount()));
	}

	private void showProgress(MapDownloadInfo info) {
		// Runs on the watcher thread and rereads the row to get the counts the threads have
		// stored.
		MapDownloadInfo current = MapUtils.getMapDownloadInfo(info.mId, null, null);
		if (current == null) {
			return;
		}
		int percent = getPercentDone(current);

		RemoteViews views = new RemoteViews(getPackageName(), R.layout.status_bar_ongoing_event_progress_bar);
		views.setTextViewText(R.id.title, info.mTitle);
		views.setProgressBar(R.id.progress_bar, 100, percent, false);
		views.setTextViewText(R.id.progress_text, getString(R.string.download_in_progress_prefix) + percent + "%");
		// The notification is ongoing, so it cannot be swiped away. It is posted under the
		// download id, which the cancel call and the result notification share, so each one
		// replaces the last.
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setContent(views)
				.setOngoing(true)
				.setContentIntent(getListIntent())
				.build();
		mNotificationManager.notify(info.mId, notification);
	}

	private void notify(MapDownloadInfo info, int icon, String text) {
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(icon)
				.setContentTitle(info.mTitle)
				.setContentText(text)
				.setAutoCancel(true)
				.setContentIntent(getListIntent())
				.build();
		// Auto-cancel removes the result notification once it is tapped.
		mNotificationManager.notify(info.mId, notification);
	}

	private PendingIntent getListIntent() {
		// Request code 0 is used everywhere, so all notifications share one PendingIntent that
		// opens the saved-maps list.
		return PendingIntent.getActivity(this, 0, new Intent(this, SavedMapsListActivity.class),
				PendingIntent.FLAG_IMMUTABLE);
	}
}
