/*
 * Data holder for one zoom level's tile range and progress. The short constructor is for new
 * levels; the long one restores stored rows with ids, per-thread counts and times.
 * MapDownloadService adds the two thread counts together to compute progress.
 */
package com.dalsatix.android.gaiagps.maps.download;

/**
 * One zoom level of a saved map: its inclusive tile rectangle and how far each download thread
 * got. Constructor values follow MapDownloadProvider.sParamReadableColumnsArray.
 */
public class MapDownloadParamInfo {
	public int mId;
	public int mDownloadId;
	public int mStartX;
	public int mStartY;
	public int mEndX;
	public int mEndY;
	public int mZoom;
	/**
	 * Stored as given, not derived from the rectangle; an inclusive x range 3..4 with y 5..7 would
	 * be 2 × 3 = 6 tiles.
	 */
	public int mTotalFileCount;
	/**
	 * Tiles stored by download threads 1 and 2; their sum against mTotalFileCount is this level's
	 * progress.
	 */
	public int mThread1DownloadCount;
	public int mThread2DownloadCount;
	public long mCreatedTime;
	public long mModifiedTime;

	public MapDownloadParamInfo(int startX, int startY, int endX, int endY, int zoom, int totalFileCount) {
		mStartX = startX;
		mStartY = startY;
		mEndX = endX;
		mEndY = endY;
		mZoom = zoom;
		mTotalFileCount = totalFileCount;
	}

	public MapDownloadParamInfo(int id, int downloadId, int startX, int startY, int endX, int endY, int zoom,
			int totalFileCount, int thread1DownloadCount, int thread2DownloadCount, long createdTime, long modifiedTime) {
		this(startX, startY, endX, endY, zoom, totalFileCount);
		mId = id;
		mDownloadId = downloadId;
		mThread1DownloadCount = thread1DownloadCount;
		mThread2DownloadCount = thread2DownloadCount;
		mCreatedTime = createdTime;
		mModifiedTime = modifiedTime;
	}
}
