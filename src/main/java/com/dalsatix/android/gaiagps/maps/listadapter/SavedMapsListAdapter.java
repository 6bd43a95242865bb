/*
 * List adapter for the saved-maps screen. It loads downloads of resource type 1 on construction
 * and on each updateListFromDatabase call, and builds every row fresh from saved_list_item. A row
 * shows the title, the source icon (with an error mark on failure) and a status line chosen by the
 * download's status. Each row also registers a context menu that lists only the actions allowed
 * for that status.
 */
package com.dalsatix.android.gaiagps.maps.listadapter;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalsatix.android.gaiagps.beta.R;
import com.dalsatix.android.gaiagps.maps.SavedMapDetailsActivity;
import com.dalsatix.android.gaiagps.maps.SavedMapsListActivity;
import com.dalsatix.android.gaiagps.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.maps.download.MapDownloadService;
import com.dalsatix.android.gaiagps.maps.util.MapSourceFactory;
import com.dalsatix.android.gaiagps.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.maps.util.UnitUtils;

/**
 * Saved and downloading maps, newest first. An empty list shows one row saying so, which is why
 * getDownloadCount and getCount differ. A long press offers the actions that fit the download's
 * state: the action's string id is the item's group id and the download id its item id.
 */
public class SavedMapsListAdapter extends BaseAdapter {
	private final SavedMapsListActivity mActivity;
	/**
	 * Never null once updateListFromDatabase has run; an empty array stands for no saved maps.
	 */
	private MapDownloadInfo[] mDownloads;

	public SavedMapsListAdapter(SavedMapsListActivity activity) {
		mActivity = activity;
		updateListFromDatabase();
	}

	public void updateListFromDatabase() {
		// A null result becomes an empty array, so counts and lookups need no null checks.
		mDownloads = MapUtils.getMapDownloadInfoArr("resource_type = ? ", new String[] { Integer.toString(1) }, false);
		if (mDownloads == null) {
			mDownloads = new MapDownloadInfo[0];
		}
	}

	public int getDownloadCount() {
		return mDownloads.length;
	}

	public int getCount() {
		// Never 0, so the placeholder row can show: 0 downloads give 1 row, 3 give 3.
		return Math.max(1, mDownloads.length);
	}

	public Object getItem(int position) {
		// The placeholder row has a null item and id -1.
		return mDownloads.length == 0 ? null : mDownloads[position];
	}

	public long getItemId(int position) {
		return mDownloads.length == 0 ? -1 : mDownloads[position].mId;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so listeners and progress-bar visibility cannot carry over
		// from another download's row.
		View row = LayoutInflater.from(mActivity).inflate(R.layout.saved_list_item, parent, false);
		TextView titleView = (TextView) row.findViewById(R.id.line1);
		TextView statusView = (TextView) row.findViewById(R.id.line2);
		if (mDownloads.length == 0) {
			titleView.setText(R.string.error_no_saved_items);
			statusView.setVisibility(View.GONE);
			return row;
		}

		final MapDownloadInfo info = mDownloads[position];
		titleView.setText(info.mTitle);
		ImageView iconView = (ImageView) row.findViewById(R.id.icon);
		int iconId = MapSourceFactory.getMapSourceResourceId(info.mSourceType);
		// Statuses above 20 are the error codes 21 to 24.
		if (info.mStatus > 20) {
			// a failed download gets the error mark on its source icon
			iconView.setImageBitmap(MapUtils.createOverlayBitmap(iconId, R.drawable.stat_notify_error));
		} else {
			iconView.setImageResource(iconId);
		}

		switch (info.mStatus) {
			case 1:
				statusView.setText(R.string.download_queued);
				break;
			case 2:
				// Computed from the param counts loaded with the list, so the percentage changes
				// only after a reload.
				int percent = MapDownloadService.getPercentDone(info);
				statusView.setText(mActivity.getString(R.string.download_in_progress_prefix) + percent + "%");
				ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.progress_bar);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(percent);
				break;
			case 3:
				statusView.setText(R.string.download_paused);
				break;
			case 11:
				// Per-tile size times tile count, e.g. 1000 tiles × 20,000 = 20,000,000, which
				// UnitUtils converts to megabytes.
				int size = MapSourceFactory.getMapSource(info.mSourceType).getTileFileSize() * info.getTotalFileCount();
				statusView.setText(String.format(mActivity.getString(R.string.map_display_size), info.getTotalFileCount(),
						UnitUtils.getSizeInMb(size)) + ", " + MapUtils.getSavedMapCreatedTime(info.mCreatedTime));
				// Only finished maps open their details; rows in other states get no click
				// listener.
				row.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(mActivity, SavedMapDetailsActivity.class);
						intent.putExtra("id", info.mId);
						mActivity.startActivity(intent);
					}
				});
				break;
			default:
				// setText with an int treats it as a string resource id, so the text of
				// getErrorStringId's resource is shown.
				statusView.setText(MapDownloadService.getErrorStringId(info.mStatus));
				break;
		}

		row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle(info.mTitle);
				// Uses the status captured when the row was bound, not a fresh read.
				int status = info.mStatus;
				if (status == 1 || status == 2) {
					addAction(menu, R.string.download_action_pause, info.mId);
				}
				if (status == 3 || status > 20) {
					addAction(menu, R.string.download_action_resume, info.mId);
					addAction(menu, R.string.download_action_restart, info.mId);
				}
				if (status == 11) {
					addAction(menu, R.string.download_action_open_main_map, info.mId);
				}
				// A running download offers only pause; every other state can also be deleted.
				if (status != 2) {
					addAction(menu, R.string.download_action_delete, info.mId);
				}
			}
		});
		return row;
	}

	private static void addAction(ContextMenu menu, int actionId, int downloadId) {
		// The same string id serves as the group id and as the item's title.
		menu.add(actionId, downloadId, 0, actionId);
	}
}
