/*
 * Plain data holder that is filled either from the caller's choices (the first constructor, which
 * leaves id, times and status at zero) or from a stored row (the second). Zoom levels live in an
 * array where slot i holds zoom mStartZoom + i. The lookup and total methods skip null slots, so a
 * partly filled array is allowed.
 */
package com.dalsatix.android.gaiagps.maps.download;

/**
 * A saved map (one row of the downloads table) with its zoom levels. Constructor values follow
 * MapDownloadProvider.sDownloadReadableColumnsArray.
 */
public class MapDownloadInfo {
	public int mId;
	public String mTitle;
	public String mDescription;
	public String mDestinationPath;
	public int mResourceType;
	public int mSourceType;
	public double mLatitude;
	public double mLongitude;
	public int mMapZoom;
	public int mStartZoom;
	public int mEndZoom;
	public long mCreatedTime;
	public long mModifiedTime;
	public int mStatus;
	public int mNotificationUpdated;

	/**
	 * Has length mEndZoom - mStartZoom + 1 when created by addToMapParamInfoArr; the setter may
	 * install any array, or null.
	 */
	private MapDownloadParamInfo[] mMapParamInfoArr;

	public MapDownloadInfo(String title, String description, String destinationPath, int resourceType,
			int sourceType, double latitude, double longitude, int mapZoom, int startZoom, int endZoom) {
		mTitle = title;
		mDescription = description;
		mDestinationPath = destinationPath;
		mResourceType = resourceType;
		mSourceType = sourceType;
		mLatitude = latitude;
		mLongitude = longitude;
		mMapZoom = mapZoom;
		mStartZoom = startZoom;
		mEndZoom = endZoom;
	}

	public MapDownloadInfo(int id, String title, String description, String destinationPath, int resourceType,
			int sourceType, double latitude, double longitude, int mapZoom, int startZoom, int endZoom,
			long createdTime, long modifiedTime, int status, int notificationUpdated) {
		this(title, description, destinationPath, resourceType, sourceType, latitude, longitude, mapZoom,
				startZoom, endZoom);
		mId = id;
		mCreatedTime = createdTime;
		mModifiedTime = modifiedTime;
		mStatus = status;
		mNotificationUpdated = notificationUpdated;
	}

	/** Returns null when the zoom level is not part of this map. */
	public MapDownloadParamInfo getParamInfo(int zoom) {
		// Linear scan; if a zoom appears twice, the first match wins.
		if (mMapParamInfoArr != null) {
			for (MapDownloadParamInfo info : mMapParamInfoArr) {
				if (info != null && info.mZoom == zoom) {
					return info;
				}
			}
		}
		return null;
	}

	/** Sum of the tile counts of every zoom level. */
	public int getTotalFileCount() {
		// Returns 0 when no levels are set; for example, levels with 4 and 16 tiles give 20.
		int total = 0;
		if (mMapParamInfoArr != null) {
			for (MapDownloadParamInfo info : mMapParamInfoArr) {
				if (info != null) {
					total += info.mTotalFileCount;
				}
			}
		}
		return total;
	}

	public MapDownloadParamInfo[] getMapParamInfoArr() {
		return mMapParamInfoArr;
	}

	public void setMapParamInfoArr(MapDownloadParamInfo[] mapParamInfoArr) {
		mMapParamInfoArr = mapParamInfoArr;
	}

	/** Index i holds zoom level mStartZoom + i. */
	public void addToMapParamInfoArr(int index, MapDownloadParamInfo info) {
		if (mMapParamInfoArr == null) {
			// Sized lazily on the first add, so mStartZoom and mEndZoom must already be set; zooms
			// 10 to 12 give length 3, and an index outside 0..2 throws
			// ArrayIndexOutOfBoundsException.
			mMapParamInfoArr = new MapDownloadParamInfo[mEndZoom - mStartZoom + 1];
		}
		mMapParamInfoArr[index] = info;
	}
}
