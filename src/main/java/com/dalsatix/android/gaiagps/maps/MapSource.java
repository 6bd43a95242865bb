package com.dalsatix.android.gaiagps.maps;

import com.nutiteq.maps.GeoMap;
import com.nutiteq.maps.LocalMap;
import com.nutiteq.maps.projections.EPSG3785;
import com.nutiteq.ui.StringCopyright;
import com.dalsatix.android.gaiagps.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.util.ApplicationGlobals;

import java.io.IOException;

public class MapSource extends EPSG3785 implements GeoMap, LocalMap {

	private static final String PARAM_ZPARAM = "ZPARAM";
	private static final String PARAM_XPARAM = "XPARAM";
	private static final String PARAM_YPARAM = "YPARAM";
	private static final String PARAM_CLOUD_MADE_KEY = "CLOUD_MADE_KEY";
	
	private final int mSourceType;
	private final int mMinZoom;
	private final int mMaxZoom;
	private final int mTileFileSize;
	/**
	 * URL template. buildPath replaces every occurrence of the CLOUD_MADE_KEY, ZPARAM, XPARAM and
	 * YPARAM tokens it contains.
	 */
	private final String mBaseURL;
	private final String mName;
	private final int mMaxDownload;

	private final int mTileMatrix;

	public MapSource(int mapType, String mapName, String baseURL,
			int tileMatrix, int minZoom, int maxZoom, int tileFileSize,
			int maxDownload) {
		super(new StringCopyright(mapName), 256, minZoom, maxZoom);
		mSourceType = mapType;
		mName = mapName;
		mBaseURL = baseURL;
		mTileMatrix = tileMatrix;
		mMinZoom = minZoom;
		mMaxZoom = maxZoom;
		mTileFileSize = tileFileSize;
		mMaxDownload = maxDownload;
	}

	@Override
	public String buildPath(int mapX, int mapY, int zoom) {

		// Pixel coordinates become tile indexes by integer division. With a tile size of 256, mapX
		// 1000 gives x = 3.
		int x = mapX / getTileSize();
		int y = mapY / getTileSize();

		String buffer = mBaseURL;
		// The license key is substituted first, then zoom, x and y. String.replace swaps every
		// occurrence, not just the first.
		buffer = buffer.replace(PARAM_CLOUD_MADE_KEY, MapUtils
				.getCloudMadeLicenseKey());
		buffer = buffer.replace(PARAM_ZPARAM, Integer.toString(zoom));
		buffer = buffer.replace(PARAM_XPARAM, Integer.toString(x));
		buffer = buffer.replace(PARAM_YPARAM, Integer.toString(y));

		return buffer;
	}

	public int getSourceType() {
		return mSourceType;
	}

	public String getName() {
		return mName;
	}

	public String getBaseURL() {
		return mBaseURL;
	}

	public int getTileFileSize() {
		return mTileFileSize;
	}

	@Override
	public int getMinZoom() {
		return mMinZoom;
	}

	@Override
	public int getMaxZoom() {
		return mMaxZoom;
	}

	public int getMaxDownload() {
		// Pro builds get the stored limit. Other builds get 0 when the stored limit is 0 and a
		// fixed 200 otherwise, so a stored 1000 yields 200.
		return ApplicationGlobals.sProVersion ? mMaxDownload 
				: 
					(mMaxDownload) == 0 ? 0 : 200;
	}

	public int getTileMatrix() {
		return mTileMatrix;
	}

	/**
	 * Tiles are not stored locally, so no image data is returned.
	 * 
	 * @param mapX
	 * @param mapY
	 * @param zoom
	 * @return always {@code null}.
	 */
	@Override
	public byte[] getTileImageData(int mapX, int mapY, int zoom)
			throws IOException {
		return null;
	}
}
