/*
 * Shows the details of one saved map. onCreate resolves a download id from the intent extra or the
 * data URI, loads its MapDownloadInfo, fills in title, size, creation time and notes, and wires
 * tab buttons that switch between the thumbnail and the notes. onResume posts the thumbnail load,
 * and onPause writes the notes back through the content resolver and frees the bitmap. Deleting
 * runs from the menu to a confirm dialog to DeleteMapTask, which deletes in the background and
 * finishes. Opening hands the id to MapActivity and also finishes.
 */
package com.dalsatix.android.gaiagps.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dalsatix.android.gaiagps.beta.R;
import com.dalsatix.android.gaiagps.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.maps.util.MapSourceFactory;
import com.dalsatix.android.gaiagps.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.maps.util.UnitUtils;
import com.dalsatix.android.gaiagps.maps.view.ThumbnailImageView;
import com.dalsatix.android.gaiagps.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.util.ApplicationUtils;
import com.dalsatix.android.gaiagps.util.ExceptionHandler;
import com.dalsatix.android.gaiagps.util.UIUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SavedMapDetailsActivity extends Activity {

	private static final int DIALOG_DELETE_IN_PROGRESS = 101;
	private static final int DIALOG_CONFIRM_DELETE = 102;
	private ThumbnailImageView mThumbnailView;
	private Runnable mLoadThumbnail;
	private MapDownloadInfo mMapDownloadInfo;
	private int mId;
	private Menu mMenu;
	
	/**
	 * Holds the ids the confirm dialog deletes. The delete menu item sets it just before showing
	 * the dialog, because the OK listener reads this field rather than taking arguments.
	 */
	private Integer[] mDeleteIds;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Resetting the exception handler to a Wrapper around the default handler.
		Thread.currentThread().setUncaughtExceptionHandler(
				new ExceptionHandler.DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
		
		setContentView(R.layout.saved_map_details);
		
		// The extra takes precedence, and -1 means it is absent. In that case the id is parsed
		// from the last segment of the data URI, but only when the path has more than one segment;
		// otherwise mId stays -1.
		mId = getIntent().getIntExtra("id", -1);
		if(mId == -1) {
			Uri uri = getIntent().getData();
			if(uri.getPathSegments().size() > 1) {
				mId = Integer.parseInt(uri.getLastPathSegment());
			}
		}
		// Everything below depends on this lookup. If it returns null, the views stay unfilled,
		// mThumbnailView stays null and only an error is logged.
		mMapDownloadInfo = MapUtils.getMapDownloadInfo(mId, null, null);
		
		if(mMapDownloadInfo != null) {
			setTitle(getString(R.string.title_saved_map) + " > " + mMapDownloadInfo.mTitle);
			
			TextView titleView = (TextView) findViewById(R.id.title);
			titleView.setText(mMapDownloadInfo.mTitle);
			
			MapSource mapSource = MapSourceFactory.getMapSource(mMapDownloadInfo.mSourceType);
			
			TextView sizeView = (TextView) findViewById(R.id.size);
			// Estimates size as the source's per-tile file size times the tile count. For example,
			// 2000 tiles of 15000 bytes give 30000000 bytes before conversion to MB.
			int tilesSize = mapSource.getTileFileSize() * mMapDownloadInfo.getTotalFileCount();
			sizeView.setText(Html.fromHtml(
					String.format(getString(R.string.map_display_size), 
							mMapDownloadInfo.getTotalFileCount(),
							UnitUtils.getSizeInMb(tilesSize))),
					TextView.BufferType.SPANNABLE);
			
			TextView createdOnView = (TextView) findViewById(R.id.created_on);
			// Formats month/day with 12-hour time and an AM/PM marker, using the default locale.
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd hh:mm a");
			createdOnView.setText(Html.fromHtml(
					String.format(getString(R.string.map_display_created_on), 
					formatter.format(new Date(mMapDownloadInfo.mCreatedTime)))),
					TextView.BufferType.SPANNABLE);
			
			// Thumbnail
			mThumbnailView = (ThumbnailImageView) findViewById(R.id.thumbnail);
			// Declared final so the thumbnail runnable can capture it.
			final  File destinationDir = new File(mMapDownloadInfo.mDestinationPath);
			// onResume posts this, which defers loading until the view is attached, so
			// moveToCenter runs on a view in the hierarchy; each resume loads what a pause freed.
			mLoadThumbnail = new Runnable() {
				@Override
				public void run() {
					Bitmap thumbnailBitmap = MapUtils.loadImage(new File(destinationDir, "thumbnail.png"));
					mThumbnailView.setThumbnailImage(getBaseContext(), thumbnailBitmap);
					mThumbnailView.moveToCenter();
				}
			};
			
			// Declared final so the tab listeners can capture it.
			final LinearLayout thumbnailInfoPanel = (LinearLayout) findViewById(R.id.thumbnail_info_panel);
			
			// Notes
			final EditText notesField = (EditText) findViewById(R.id.notes);
			notesField.setText(mMapDownloadInfo.mDescription);
			
			// Open in main map button
			Button openButton = ((Button) findViewById(R.id.open_btn));
			openButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openInMainMap();
				}
			});
			
			// Tab buttons
			final TabWidget tabWidget = (TabWidget) findViewById(R.id.buttonbar);
			// Tab 0 shows the thumbnail and info panel, and tab 1 shows the notes. Each listener
			// sets all three visibilities, so the two states never mix.
			tabWidget.setCurrentTab(0);
			final TextView mapTab = (TextView) findViewById(R.id.map_tab);
			mapTab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tabWidget.setCurrentTab(0);
					mThumbnailView.setVisibility(View.VISIBLE);
					thumbnailInfoPanel.setVisibility(View.VISIBLE);
					notesField.setVisibility(View.GONE);
				}
			});
			
			final TextView notesTab = (TextView) findViewById(R.id.notes_tab);
			notesTab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tabWidget.setCurrentTab(1);
					notesField.setVisibility(View.VISIBLE);
					mThumbnailView.setVisibility(View.GONE);
					thumbnailInfoPanel.setVisibility(View.GONE);
				}
			});
			
			// Paired with unRegisterTrackingClient in onDestroy.
			ApplicationGlobals.registerTrackingClient();
			ApplicationUtils.trackPageView("SavedMapDetailsActivity" + ":onCreate" + ":" + 
					MapSourceFactory.getMapSourceName(mMapDownloadInfo.mSourceType));
		}
		else {
			Log.e("GaiaGPS", "Unable to load download info.");
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The view is null when onCreate found no download info, so nothing is posted in that
		// case.
		if(mThumbnailView != null)
			mThumbnailView.post(mLoadThumbnail);
	}

	@Override
	protected void onPause() {
		EditText notesField = (EditText) findViewById(R.id.notes);
		String notes = notesField.getText().toString();
		
		ContentValues values  = new ContentValues();
		// Notes are written on every pause whether or not they changed, and an empty field is
		// stored as an empty string.
		values.put("description", 
				TextUtils.isEmpty(notes) ? "" : notes);
		// The modified time is bumped on each pause.
		values.put("modified_time", System.currentTimeMillis());
		
		ContentResolver cr = getContentResolver();
		// Targets the download row whose id is appended to the content URI. No extra selection or
		// arguments are passed.
		cr.update(
				ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, mId), 
				values, null, null);
		
			
		if(mThumbnailView != null) {
			// Frees the thumbnail bitmap while paused. onResume posts the reload.
			mThumbnailView.cleanThumbnailBitmap();
			System.gc();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		ApplicationGlobals.unRegisterTrackingClient();
		
		Log.d("GaiaGPS", "SavedMapDetailsActivity" + ":onDestroy" + " " + "called.." );
		
		super.onDestroy();
	}
	
	/**
	 * Managed dialogs are built once per id and then cached. The confirm dialog is removed after
	 * either button so it is rebuilt next time, while the progress dialog is only dismissed.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
			case DIALOG_DELETE_IN_PROGRESS: {
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.msg_deleting_map));
				pd.setIndeterminate(true);
				// Not cancelable, so the user cannot close it while deletion is still running.
				pd.setCancelable(false);
				dialog = pd;
			}
			break;
			
			case DIALOG_CONFIRM_DELETE:
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_title_confirm_delete)
	    			.setMessage(R.string.msg_confirm_delete)
	    			.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
				            @Override
							public void onClick(DialogInterface dialog, int whichButton) {
				            	// Reads mDeleteIds at click time, after onOptionsItemSelected has
				            	// set it.
				            	SavedMapDetailsActivity.this.performDeleteAction(mDeleteIds);
				                removeDialog(DIALOG_CONFIRM_DELETE);
				            }
	    			})
	    			.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int whichButton) {
							removeDialog(DIALOG_CONFIRM_DELETE);
	    				}
	    			}).create();
				break;
			default:
				dialog = null;
		}
 
		return dialog;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Inflates only on the first prepare. The same menu object is reused later, and inflating
		// again would add duplicate items.
		if(mMenu == null) {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.saved_map_menu, menu);
			mMenu = menu;
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menu_open_main_map:
				openInMainMap();
				break;
			case R.id.menu_delete:
				mDeleteIds = new Integer[] {mId};
				showDialog(DIALOG_CONFIRM_DELETE);
				break;
			default:
				// Returning false lets other handlers process unknown items.
				return false;
		}
		return true;
	}
	
	private void openInMainMap() {
		// The explicit class targets MapActivity, and the action plus the id extra tell it which
		// saved map to show. Finishing means Back does not return to this screen.
		Intent intent = new Intent("dalsatix.intent.action.MAP_DOWNLOAD_VIEW");
		intent.setClass(getBaseContext(), MapActivity.class);
		intent.putExtra("id", mId);
		startActivity(intent);
		finish();
	}
	
	private void performDeleteAction(Integer[] idsToDelete) {
		new DeleteMapTask().execute(idsToDelete);
	}
	
	public class DeleteMapTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_DELETE_IN_PROGRESS);
		}
		
		/**
		 * Runs on the thread that creates the task, which here is the UI thread by way of the OK
		 * click.
		 */
		DeleteMapTask() {
			// Resetting the exception handler to a Wrapper around the default handler.
			Thread.currentThread().setUncaughtExceptionHandler(
					new ExceptionHandler.DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
		}
		
		@Override
		public Void doInBackground(Integer... params) {
			// Runs off the UI thread and deletes the ids one after another in array order.
			for(int id : params) {
				MapUtils.deleteSavedMap(SavedMapDetailsActivity.this, id, true);
			}
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			// Back on the UI thread, this closes the progress dialog, shows a toast and finishes,
			// since the displayed map no longer exists.
			dismissDialog(DIALOG_DELETE_IN_PROGRESS);
			UIUtils.showDefaultToast(getBaseContext(), R.string.toast_map_delete_done, false);
			finish();
		}
		
	}
	
}
