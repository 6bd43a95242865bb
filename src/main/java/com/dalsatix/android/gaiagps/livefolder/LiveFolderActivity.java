/*
 * Answers the launcher's request to create a live folder. For ACTION_CREATE_LIVE_FOLDER it returns
 * an intent carrying the folder's URI, name, icon, list display mode and the base VIEW intent. Any
 * other action gets a cancelled result. The activity finishes at once in both cases, so it never
 * shows UI.
 */
package com.dalsatix.android.gaiagps.livefolder;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.LiveFolders;

import com.dalsatix.android.gaiagps.beta.R;
import com.dalsatix.android.gaiagps.maps.download.util.MapDownloadConstants;

/**
 * Creates the saved-maps live folder. MapDownloadProvider answers CONTENT_URI with the saved maps;
 * a folder item opens content://gaiagps_downloads/download/&lt;id&gt;.
 */
@SuppressWarnings("deprecation")
public class LiveFolderActivity extends Activity {
	/**
	 * Same authority as MapDownloadConstants, under the live_folders/downloads path.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://gaiagps_downloads/live_folders/downloads");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (LiveFolders.ACTION_CREATE_LIVE_FOLDER.equals(getIntent().getAction())) {
			Intent folder = new Intent();
			folder.setData(CONTENT_URI);
			folder.putExtra(LiveFolders.EXTRA_LIVE_FOLDER_NAME, getString(R.string.live_folder_name));
			folder.putExtra(LiveFolders.EXTRA_LIVE_FOLDER_ICON,
					Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));
			folder.putExtra(LiveFolders.EXTRA_LIVE_FOLDER_DISPLAY_MODE, LiveFolders.DISPLAY_MODE_LIST);
			folder.putExtra(LiveFolders.EXTRA_LIVE_FOLDER_BASE_INTENT,
					new Intent(Intent.ACTION_VIEW, MapDownloadConstants.CONTENT_URI_DOWNLOAD));
			setResult(RESULT_OK, folder);
		} else {
			setResult(RESULT_CANCELED);
		}
		// Called in both branches so the result is delivered immediately and the activity leaves
		// no window behind.
		finish();
	}
}
