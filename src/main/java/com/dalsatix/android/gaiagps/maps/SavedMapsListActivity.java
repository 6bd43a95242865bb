/*
 * Lists the saved and downloading maps and lets the user resume, pause, restart, delete or open
 * one from a context menu, or delete all of them from the options menu. A content observer on the
 * download and download-param URIs queues a refresh through ActivityHandler 3 seconds later, and
 * the refresh is put off again while a finger is on the list. Delete and delete all first store
 * the chosen ids in mDeleteIds, which a confirm dialog's OK button reads and which survives
 * recreation through the saved instance state. Deletes and restarts run in DeleteMapTask, which
 * removes the maps off the main thread and, for a restart, resets the rows and starts
 * MapDownloadService. Resume, restart and pause also bind to the service once, call
 * updateDownloads, then unbind.
 */
package com.dalsatix.android.gaiagps.maps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.dalsatix.android.gaiagps.beta.R;
import com.dalsatix.android.gaiagps.maps.download.IMapDownloadService;
import com.dalsatix.android.gaiagps.maps.download.MapDownloadParamInfo;
import com.dalsatix.android.gaiagps.maps.download.MapDownloadService;
import com.dalsatix.android.gaiagps.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.maps.listadapter.SavedMapsListAdapter;
import com.dalsatix.android.gaiagps.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.util.ApplicationUtils;
import com.dalsatix.android.gaiagps.util.ExceptionHandler;
import com.dalsatix.android.gaiagps.util.UIUtils;

public class SavedMapsListActivity extends ListActivity {

    /**
     * Registered on both download URIs in onCreate and unregistered in onDestroy.
     */
    private DownloadContentObserver mContentObserver;
    /**
     * Carries the single pending refresh message; onChange checks hasMessages, so at most one
     * refresh is queued at a time.
     */
    private ActivityHandler mActivityHandler;
    /**
     * Set on the first onPrepareOptionsMenu call so the menu resource is inflated only once.
     */
    private Menu mMenu;
    /**
     * Ids picked before a confirm dialog is shown; the OK handler reads this field at click time,
     * so it must be assigned before showDialog.
     */
    private Integer[] mDeleteIds;
    /**
     * True from ACTION_DOWN until UP, CANCEL or OUTSIDE; while true, ActivityHandler postpones the
     * list refresh.
     */
    private boolean mTouchInProgress;

    public static final int DIALOG_SDCARD_NOT_AVAILABLE = 104;
    private static final int DIALOG_DELETE_IN_PROGRESS = 101;
    private static final int DIALOG_CONFIRM_DELETE = 102;
    private static final int DIALOG_CONFIRM_DELETE_ALL = 103;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Wraps the previous default handler so uncaught exceptions on the main thread pass
        // through the app's handler first.
        Thread.currentThread().setUncaughtExceptionHandler(new ExceptionHandler.DefaultExceptionHandler(Thread
                .getDefaultUncaughtExceptionHandler()));

        mActivityHandler = new ActivityHandler();
        mContentObserver = new DownloadContentObserver();
        // a confirm dialog that Android restores after a recreation still needs its ids
        if (savedInstanceState != null)
            mDeleteIds = (Integer[]) savedInstanceState.getSerializable("delete_ids");

        // The true flag also delivers changes to descendant URIs, so an update to one row id
        // triggers the observer.
        getContentResolver().registerContentObserver(MapDownloadConstants.CONTENT_URI_DOWNLOAD, true,
                mContentObserver);
        getContentResolver().registerContentObserver(MapDownloadConstants.CONTENT_URI_DOWNLOAD_PARAM, true,
                mContentObserver);

        ListView list = getListView();
        // updateList and onOptionsItemSelected cast getAdapter() back to SavedMapsListAdapter, so
        // the adapter must stay of this type.
        list.setAdapter(new SavedMapsListAdapter(this));
        list.setVerticalScrollBarEnabled(true);
        list.setItemsCanFocus(true);

        // using this to track if the user is interacting with list
        // so we don't refresh while they are interacting.
        list.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mTouchInProgress = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_OUTSIDE:
                    mTouchInProgress = false;
                    break;
                }
                // Returning false leaves the event to the list, so scrolling and item clicks still
                // work; the listener only records touch state.
                return false;
            }

        });

        ApplicationGlobals.registerTrackingClient();
        
        ApplicationUtils.trackPageView("SavedMapsListActivity:onCreate");
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.gc();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores null when no delete is pending; onCreate reads the same key back.
        outState.putSerializable("delete_ids", mDeleteIds);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (mContentObserver != null)
            getContentResolver().unregisterContentObserver(mContentObserver);
        
        ApplicationGlobals.unRegisterTrackingClient();
        
        System.gc();

        Log.d("GaiaGPS", "SavedMapsListActivity onDestroy called..");
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_DELETE_IN_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.msg_deleting_map));
            progressDialog.setIndeterminate(true);
            // The user cannot dismiss it; DeleteMapTask.onPostExecute removes it after the work
            // finishes.
            progressDialog.setCancelable(false);
            dialog = progressDialog;
            break;
        case DIALOG_CONFIRM_DELETE: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dialog = builder.setTitle(R.string.dialog_title_confirm_delete).setMessage(R.string.msg_confirm_delete)
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Uses whatever mDeleteIds holds when OK is pressed, which may have
                            // been restored after a recreation.
                            performDeleteAction(mDeleteIds);
                            removeDialog(DIALOG_CONFIRM_DELETE);
                        }
                    }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            removeDialog(DIALOG_CONFIRM_DELETE);
                        }
                    }).create();
            break;
        }
        case DIALOG_CONFIRM_DELETE_ALL: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dialog = builder.setTitle(R.string.dialog_title_confirm_delete_all)
                    .setMessage(R.string.msg_confirm_delete_all)
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            performDeleteAction(mDeleteIds);
                            removeDialog(DIALOG_CONFIRM_DELETE_ALL);
                        }
                    }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            removeDialog(DIALOG_CONFIRM_DELETE_ALL);
                        }
                    }).create();
            break;
        }
        case DIALOG_SDCARD_NOT_AVAILABLE: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dialog = builder.setIcon(R.drawable.ic_dialog_menu_generic).setTitle(R.string.dialog_title_error)
                    .setMessage(R.string.error_sd_not_available)
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            removeDialog(DIALOG_SDCARD_NOT_AVAILABLE);
                        }
                    }).create();
            break;
        }
        default:
            dialog = null;
        }
        return dialog;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id is matched against string resource ids to pick the action, and the item id
        // is used as the download id.
        final int actionId = item.getGroupId();
        final int id = item.getItemId();

        // With no SD card only the error dialog is shown, but control still falls through to the
        // service binding below.
        if (!ApplicationUtils.isSDCardAvailable()) {
            showDialog(DIALOG_SDCARD_NOT_AVAILABLE);
        } else {

            switch (actionId) {
            // Resume and restart break out of the switch, so the service is then told to update
            // its downloads.
            case R.string.download_action_resume:
                performResumeAction(id);
                break;
            case R.string.download_action_delete:
                // A one-element array lets a single delete share the confirm and DeleteMapTask
                // path with delete all.
                mDeleteIds = new Integer[]{id};
                showDialog(DIALOG_CONFIRM_DELETE);
                return true;
            case R.string.download_action_restart:
                performRestartAction(id);
                break;
            case R.string.download_action_open_main_map:
                Intent intent = new Intent("dalsatix.intent.action.MAP_DOWNLOAD_VIEW");
                intent.setClass(getBaseContext(), MapActivity.class);
                intent.putExtra("id", id);
                startActivity(intent);
                // Returns early and closes this list, so the service is neither started nor bound.
                finish();
                return true;

            default:
                break;
            }
        }

        // Only pause is acted on here, since it needs the service itself; every action that
        // reaches this point still ends with updateDownloads and an unbind.
        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                try {
                    IMapDownloadService serviceInterface = IMapDownloadService.Stub.asInterface(service);

                    switch (actionId) {
                    case R.string.download_action_pause:
                        serviceInterface.pauseDownload(id);
                        break;
                    }

                    serviceInterface.updateDownloads();
                    unbindService(this);
                } catch (Exception e) {
                    // Rethrowing unchecked on the main thread sends any service failure to the
                    // uncaught exception handler installed in onCreate.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        // Starting the service before binding keeps it running after this connection unbinds.
        startService(new Intent(getBaseContext(), MapDownloadService.class));
        bindService(new Intent(getBaseContext(), MapDownloadService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Later calls reuse the menu already inflated into the first Menu.
        if (mMenu == null) {
            getMenuInflater().inflate(R.menu.saved_list_menu, menu);
            mMenu = menu;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.menu_delete_all:
            if (!ApplicationUtils.isSDCardAvailable()) {
                showDialog(DIALOG_SDCARD_NOT_AVAILABLE);
            } else {
                // With a count of 0 no dialog is shown, though the item is still reported as
                // handled.
                int count = ((SavedMapsListAdapter) getListView().getAdapter()).getDownloadCount();
                if (count != 0) {
                    // The ids come from the database rather than the adapter, so rows not yet
                    // shown in the list are included too.
                    mDeleteIds = MapUtils.getListFromDatabase(getBaseContext());
                    showDialog(DIALOG_CONFIRM_DELETE_ALL);
                }
            }
            handled = true;
        }
        return handled;
    }

    private void performDeleteAction(Integer[] idsToDelete) {
        // A new task each time, since an AsyncTask instance can be executed only once.
        new DeleteMapTask(R.string.download_action_delete).execute(idsToDelete);
    }

    private void performResumeAction(int id) {
        ContentValues values = new ContentValues();
        // The row update notifies the observer, which refreshes the list about 3 seconds later.
        values.put("status", 1);
        values.put("notification_updated", 0);
        getContentResolver().update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, id),
                values, null, null);
        UIUtils.showDefaultToast(getBaseContext(), R.string.toast_download_queued, false);
    }

    private void performRestartAction(int id) {
        // A restart reuses the delete task; the action flag makes it keep the records and queue
        // the download again afterwards.
        new DeleteMapTask(R.string.download_action_restart).execute(id);
    }

    public class DeleteMapTask extends AsyncTask<Integer, Void, Void> {

        /**
         * Stays -1 with the no-argument constructor, which matches no action and so gives a plain
         * delete.
         */
        private int mAction = -1;
        private Integer[] mIdsToDelete;

        /**
         * Runs on whichever thread constructs the task, not on the background thread that runs
         * doInBackground.
         */
        DeleteMapTask() {
            Thread.currentThread().setUncaughtExceptionHandler(new ExceptionHandler.DefaultExceptionHandler(Thread
                    .getDefaultUncaughtExceptionHandler()));
        };

        DeleteMapTask(int action) {
            mAction = action;
        };

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the progress dialog is visible
            // throughout the deletion.
            showDialog(DIALOG_DELETE_IN_PROGRESS);
        }

        @Override
        public Void doInBackground(Integer... ids) {
            // Kept so that onPostExecute, which gets no ids of its own, can pick the toast and
            // reset the rows.
            mIdsToDelete = ids;
            boolean deleteRecords = true;

            // a restart keeps the download records so the map can be queued again
            if (mAction == R.string.download_action_restart) {
                deleteRecords = false;
            }

            int len = mIdsToDelete.length;
            for (int index = 0; index < len; index++) {
                int id = mIdsToDelete[index];
                // With deleteRecords false the database rows are kept, so the restart step below
                // can update them.
                MapUtils.deleteSavedMap(SavedMapsListActivity.this, id, deleteRecords);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void param) {

            // Two or more ids get the plural toast; a single restart shows the singular delete
            // toast followed by the queued toast.
            if (mIdsToDelete.length > 1) {
                UIUtils.showDefaultToast(getBaseContext(), R.string.toast_maps_delete_done, false);
            } else {
                UIUtils.showDefaultToast(getBaseContext(), R.string.toast_map_delete_done, false);
            }

            // Runs on the main thread after all deletions: each download gets status 1 and its
            // param rows' thread counters set to 0.
            if (mAction == R.string.download_action_restart) {
                int len = mIdsToDelete.length;
                for (int index = 0; index < len; index++) {
                    int id = mIdsToDelete[index];
                    ContentValues values = new ContentValues();
                    values.put("status", 1);
                    values.put("notification_updated", 0);
                    getContentResolver().update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, id),
                            values, null, null);

                    ContentValues paramValues = new ContentValues();
                    paramValues.put("thread_1_downloaded_count", 0);
                    paramValues.put("thread_2_downloaded_count", 0);
                    // the provider updates param rows by their own _id, so each zoom level's row is reset
                    for (MapDownloadParamInfo paramInfo : MapUtils.getMapDownloadParamInfo(id)) {
                        getContentResolver().update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD_PARAM,
                                paramInfo.mId), paramValues, null, null);
                    }
                }
                UIUtils.showDefaultToast(getBaseContext(), R.string.toast_download_queued, false);
                // Starting the service lets it pick up the rows just reset.
                startService(new Intent(getBaseContext(), MapDownloadService.class));
            }
            // Removed last, after any restart updates, so the dialog covers the whole operation.
            removeDialog(DIALOG_DELETE_IN_PROGRESS);
        }
    }

    private class DownloadContentObserver extends ContentObserver {

        public DownloadContentObserver() {
            // The Handler is created on the thread that builds the observer, the main thread in
            // onCreate, so onChange runs there.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            // Coalesces bursts: for example, ten row updates within one second cause a single
            // refresh 3000 ms after the first.
            if (!mActivityHandler.hasMessages(ActivityHandler.MESSAGE_QUEUE_FOR_UPDATE)) {
                mActivityHandler.sendMessageDelayed(
                        mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_QUEUE_FOR_UPDATE),
                        3000L);
            }
        }
    }

    private class ActivityHandler extends Handler {
        private static final int MESSAGE_QUEUE_FOR_UPDATE = 0;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_QUEUE_FOR_UPDATE:
                // While a finger is down, the refresh is re-posted every 3 seconds until the touch
                // ends.
                if (!mTouchInProgress) {
                    if (ApplicationGlobals.sLogV) {
                        Log.v("GaiaGPS", "ContentObserver received notification. updating list.");
                    }
                    updateList();
                } else {
                    sendMessageDelayed(obtainMessage(MESSAGE_QUEUE_FOR_UPDATE), 3000);
                }
                break;
            }
        }
    }

    /**
     * Reloads the adapter's data from the database first, then notifies the list; in the other
     * order the list would redraw the old data.
     */
    private void updateList() {
        ListView listView = getListView();
        ((SavedMapsListAdapter) listView.getAdapter()).updateListFromDatabase();
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }
}
