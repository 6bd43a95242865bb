/*
 * Forwards the network check to ApplicationUtils, so download code can call it from its own util
 * package.
 */
package com.dalsatix.android.gaiagps.maps.download.util;

import android.content.Context;

import com.dalsatix.android.gaiagps.util.ApplicationUtils;

public class MapDownloadHelper {
	public static boolean isNetworkAvailable(Context context) {
		return ApplicationUtils.isNetworkAvailable(context);
	}
}
