/*
 * Content URIs of the downloads and download-params tables, which the service and the live folder
 * use to address rows.
 */
package com.dalsatix.android.gaiagps.maps.download.util;

import android.net.Uri;

public class MapDownloadConstants {
	/** MapDownloadProvider's paths: download[/#] and download_param/#. */
	public static final Uri CONTENT_URI_DOWNLOAD = Uri.parse("content://gaiagps_downloads/download");
	public static final Uri CONTENT_URI_DOWNLOAD_PARAM = Uri.parse("content://gaiagps_downloads/download_param");
}
