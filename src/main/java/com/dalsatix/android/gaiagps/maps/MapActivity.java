/*
 * Runs the main map screen. It builds a tile-map component with a memory cache, a disk cache and,
 * for a saved map, that map's own directory cache, wraps it in a view, and lays header, footer,
 * zoom, search and download-selection panels over it. Most deferred work goes through
 * ActivityHandler messages on the UI thread: the delayed location setup, animated map moves,
 * preference writes, panel-handle timers, starting a download and the Back-key shutdown loop.
 * Location comes first from a network-provider source, and the GPS source takes over on its first
 * fix; each GPS fix also feeds the footer text and the compass bearing. onResume and onPause pair
 * the wake lock, receivers and location sources, guarded by mInternalForward, and onDestroy drops
 * pending messages before it frees tiles and stops the component.
 */
package com.dalsatix.android.gaiagps.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mgmaps.cache.ScreenCache;
import com.nutiteq.BasicMapComponent;
import com.nutiteq.android.MapView;
import com.nutiteq.cache.Cache;
import com.nutiteq.cache.CachingChain;
import com.nutiteq.components.MapPos;
import com.nutiteq.components.MapTile;
import com.nutiteq.components.Place;
import com.nutiteq.components.Point;
import com.nutiteq.components.WgsPoint;
import com.nutiteq.components.ZoomRange;
import com.nutiteq.controls.AndroidKeysHandler;
import com.nutiteq.core.MappingCore;
import com.nutiteq.fs.AndroidFileSystem;
import com.nutiteq.listeners.DelayedMapListener;
import com.nutiteq.location.LocationMarker;
import com.nutiteq.location.LocationSource;
import com.nutiteq.location.NutiteqLocationMarker;
import com.nutiteq.location.providers.AndroidGPSProvider;
import com.nutiteq.task.TasksRunner;
import com.nutiteq.ui.DefaultZoomIndicator;
import com.nutiteq.ui.ThreadDrivenPanning;
import com.nutiteq.utils.Utils;
import com.dalsatix.android.gaiagps.beta.R;
import com.dalsatix.android.gaiagps.maps.download.IMapDownloadService;
import com.dalsatix.android.gaiagps.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.maps.download.MapDownloadParamInfo;
import com.dalsatix.android.gaiagps.maps.download.MapDownloadService;
import com.dalsatix.android.gaiagps.maps.search.MapSearchSuggestionProvider;
import com.dalsatix.android.gaiagps.maps.search.MapSearchTask;
import com.dalsatix.android.gaiagps.maps.util.CompassUtils;
import com.dalsatix.android.gaiagps.maps.util.CustomMapComponent;
import com.dalsatix.android.gaiagps.maps.util.CustomMemoryCache;
import com.dalsatix.android.gaiagps.maps.util.FastAndroidFileSystemCache;
import com.dalsatix.android.gaiagps.maps.util.MapSourceFactory;
import com.dalsatix.android.gaiagps.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.maps.util.UnitUtils;
import com.dalsatix.android.gaiagps.maps.view.CustomMapView;
import com.dalsatix.android.gaiagps.maps.view.MapOverlayView;
import com.dalsatix.android.gaiagps.maps.view.MapZoomControls;
import com.dalsatix.android.gaiagps.pref.MainPreferenceActivity;
import com.dalsatix.android.gaiagps.util.ApplicationConstants;
import com.dalsatix.android.gaiagps.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.util.ApplicationUtils;
import com.dalsatix.android.gaiagps.util.ExceptionHandler;
import com.dalsatix.android.gaiagps.util.UIUtils;
import com.dalsatix.android.gaiagps.util.VersionManager;
import com.dalsatix.android.gaiagps.util.apachecommon.MethodUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

/**
 * onCreate builds mMapComponent before any lifecycle or handler callback uses it. Most methods
 * below assume it stays non-null until doCleanup clears it in onDestroy.
 */
public class MapActivity extends Activity {
	private static final String URL_HELP = "http://www.app.example/wiki/android_user_manual";
	
	private static final int DIALOG_ABOUT 			 			= 101;
	private static final int DIALOG_CLEARING_CACHE	 			= 102; 
	private static final int DIALOG_MAX_ALLOWED_DOWNLOAD		= 103;
	private static final int DIALOG_DOWNLOAD_ENTER_TITLE 		= 104;
	private static final int DIALOG_NO_INTERNET_CACHE_ONLY		= 105;
	private static final int DIALOG_NO_INTERNET_DOWNLOAD 		= 106;
	private static final int DIALOG_DOWNLOAD_DUPLICATE_TITLE 	= 107;
	private static final int DIALOG_CLOSING_RESOURCES			= 108;
	public static final int DIALOG_SEND_ERROR 	    			= 110;
	public static final int DIALOG_SDCARD_NOT_AVAILABLE  		= 111;

	private static final String KEY_MAP_TITLE = "title";
	private static final String KEY_MAP_NOTES = "notes";
	private static final String KEY_LAT = "lat";
	private static final String KEY_LON = "lon";

	/**
	 * Created in a field initializer while the activity is built on the UI thread, so every
	 * message below runs on that thread and may touch views directly.
	 */
	ActivityHandler mActivityHandler = new ActivityHandler();

	BasicMapComponent mMapComponent;
    /**
     * Current tile source. It is replaced on a preference change, a saved-map switch or a cleared
     * cache, and is read for zoom limits, tile size, per-tile file size and the download limit.
     */
    MapSource mMapSource;
    
	private CustomMemoryCache mMemoryCache;
	private FastAndroidFileSystemCache mFileSystemCache;
    /**
     * Disk cache over one saved map's directory. It is built only when the intent carries a
     * saved-map id whose record exists, and it sits last in the caching chain.
     */
    private FastAndroidFileSystemCache mSavedMapCache;
    private IntentFilter mNetworkStateChangedFilter;
    
    private MapView mMapView;
    private MapOverlayView mMapOverlayView;
    
    private View mDownloadOverlay; 
    /**
     * Set on the first onPrepareOptionsMenu call so the menu is inflated only once.
     */
    private Menu mMenu;
    private View mMessagePanel;
    private ProgressBar mProgressBar;
    private TextView mMessageTextView;

	private View mLocationInfoPanel;
	private TextView mLocationInfoTextView;
	private View mAltitudeInfoPanel;
	private TextView mAltitudeInfoTextView;

    private View mButtonBarPanel;
    private ImageButton mButtonBarHandle;

    private ImageButton mFooterCloseAllHandle;
    private ImageButton mFooterShowAllHandle;
    private MapZoomControls mZoomControls;
    
    private FrameLayout mMapLayoutView;
    private TextView mZoomLabel;
    private TextView mTilesLabel;
    private SeekBar mZoomSeekBar;


	LocationSource mGPSLocationSource;
	LocationSource mActiveLocationSource;
    /**
     * True while trackLocation waits for a first fix with tracking switched on. A pan, through the
     * map listener, or a later trackLocation call with a fix clears it and turns tracking off.
     */
    private boolean mGetMyLocation;
	/**
	 * Latest GPS fix, null until the GPS source first reports. The message panel, footer panels
	 * and handles all branch on whether it is null.
	 */
	private Location mLastKnownLocation;
	private View mSearchPanel;

	private PowerManager.WakeLock mWakeLock;
	private Vibrator mVibrator;
	/**
	 * Code of the source in use. checkPrefChanged compares it with the preferred code to detect
	 * that the preference changed.
	 */
	private int mMapSourceCode;
	
	/**
	 * Set before starting one of this app's screens, the location settings or the log sender.
	 * While it is true, the pause and the resume around that trip leave the location sources
	 * running.
	 */
	private boolean mInternalForward;
	
	/**
	 * Reflection handles to private fields of the mapping library. Each is looked up once and then
	 * kept for the life of the process.
	 */
	private static Field sWorkerField;
	private static Field sScreenCacheField;
    private static Field sTilesField;
	private static Field sImageDataField;

    private MapSearchTask mSearchTask;
    private MapTouchListener mMapTouchListener;

    
    private BitmapDrawable mTrackEnabled;
    private BitmapDrawable mTrackDisabled;
    private Button mTrackLocButton;
	/**
	 * Toggle state of the track button. It changes only while an active location source exists.
	 */
	private boolean mTrackMyLocation;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//   This is the function that gets called when the main activity is launched
		Thread.currentThread().setUncaughtExceptionHandler( 
				new ExceptionHandler.DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
		
		
		// The uncaught-exception handler installed above receives the previous default handler and
		// is set only on this UI thread.
		Log.d("GaiaGPS","MapActivity:onCreate called..");
		ApplicationUtils.printMemoryStats();
		
		// Runs before the views are built, so sProVersion is settled before setupDiskCache picks
		// the disk cache size.
		doBetaVersionCheck();
		
		
		// Also queues the SD-card directory creation, which runs after onCreate returns.
		setActivityParams();
		
		
		// Builds the views, the map component and its caches, and posts the location setup for two
		// seconds later.
		setupViews();
		
		
		// handle search query if the activity is launched 
		// via a search kind of Intent.
		handleSearchQuery(getIntent());
		
		
		// start MapDownloadService after a delay
		// if there are any pending downloads
		startDownloadService();
		
		
        // checking for crash
        checkForCrash();
        
        
    	// Register tracking client
        ApplicationGlobals.registerTrackingClient();
        

        ApplicationUtils.trackPageView("MapActivity:onCreate:"+MapSourceFactory.getMapSourceName(mMapSourceCode));
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		
		// check for preference changes (i.e. MapSource change etc.)
		checkPrefChanged();
		
	
		// make sure Location Provider is functional.
		checkGPSProvider();
		
		
		// register broadcast receivers (i.e. Compass, wake lock and network state)
		registerReceivers();
		
		
		// the location setup that a pause dropped before it ran
		if(mActiveLocationSource == null && !mActivityHandler.hasMessages(
				ActivityHandler.MESSAGE_INIT_LOCATION_SOURCE_N_MAP_LISTENER))
			mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(
					ActivityHandler.MESSAGE_INIT_LOCATION_SOURCE_N_MAP_LISTENER), 2000);
		
		// Cleared last, so the registerReceivers call above still sees a flag set before leaving
		// for one of this app's screens and skips restarting sources that were never stopped.
		mInternalForward = false;
	}
	
	/**
	 * Unfinished moveMap steps, panel handle changes, the shutdown loop and the delayed location
	 * setup are dropped here; preferences queued with the 50 ms delay in showHidePanel, a queued
	 * download and the other start-up jobs still run, and onResume posts the location setup
	 * again. The last map centre and zoom are saved on every pause, configuration changes
	 * included, so the next onCreate restarts the map at the same view.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		
		// remove any lingering 'Closing Resources..' dialog
		removeDialog(DIALOG_CLOSING_RESOURCES);

		
		// drop the pending handler messages that belong to a shown map on pause..
		for(int what : new int[] {ActivityHandler.MESSAGE_MOVE_MAP, ActivityHandler.MESSAGE_SHOW_HIDE_PANEL_HANDLES,
				ActivityHandler.MESSAGE_HIDE_PANEL_HANDLES, ActivityHandler.MESSAGE_DO_GRACEFUL_FINISH,
				ActivityHandler.MESSAGE_FREE_MAP_COMPONENT_MEMORY, ActivityHandler.MESSAGE_TIMEOUT_CLOSING_RESOURCES,
				ActivityHandler.MESSAGE_INIT_LOCATION_SOURCE_N_MAP_LISTENER})
			mActivityHandler.removeMessages(what);
        
		
		// save map params (the "lat" key holds the longitude and vice versa)
		SharedPreferences.Editor editor = ApplicationGlobals.sSharedPreferences.edit();
		// Example: a centre at lat 40.4, lon -80.0 is stored as global.last.lat = -80.0 and
		// global.last.lon = 40.4, and setupMapComponent reads the keys back the same crossed way.
		WgsPoint point = mMapComponent.getMiddlePoint();
		editor.putFloat("global.last.lat", (float)point.getLon());
		editor.putFloat("global.last.lon", (float)point.getLat());
		editor.putInt("global.last.zoom", mMapComponent.getZoom());
		editor.commit();
		
		
		// unregister receivers.
		unregisterReceivers();
	}
	
	/**
	 * Order matters here. freeMapComponentMemory reads mMapComponent and mMemoryCache, so it runs
	 * before doCleanup, which stops the component and sets it to null.
	 */
	@Override
	public void onDestroy() {
		// nothing pending may run on the torn-down map
		mActivityHandler.removeCallbacksAndMessages(null);
		
        // Free memory after clean&stop
        freeMapComponentMemory();
        
        // cleanup resources like the tracking client, search task, mMapView etc.
    	doCleanup();
        
    	// gc and log for diagnostics.
		System.gc();
		ApplicationUtils.printMemoryStats();
		Log.d("GaiaGPS","onDestroy called..");

        super.onDestroy();
	}


	/**
	 * Runs when an intent reaches this running instance, for example a saved map picked from the
	 * list. The new intent replaces getIntent() first, so getSavedMapId reads the new id.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.setIntent(intent);
		
		handleSearchQuery(intent);
		
		if(isShowingSavedMap()) {
			// get MapDownloadInfo and create a new SavedMapCache
			// in order to set the MapComponent with the correct disk cache
			MapDownloadInfo mapDownloadInfo = 
				MapUtils.getMapDownloadInfo(getSavedMapId(), null, null);
			// a record that is gone is left to checkPrefChanged in the onResume that follows
			if(mapDownloadInfo == null)
				return;
			File destDir = new File(mapDownloadInfo.mDestinationPath); 
			
			// The size limit is the file count times 1024*1024. For 50 files that is 52,428,800.
			mSavedMapCache = new FastAndroidFileSystemCache(getBaseContext(), Integer.toString(mapDownloadInfo.mId), 
						destDir, mapDownloadInfo.getTotalFileCount() * 1024 * 1024, true);
	   		mSavedMapCache.initialize();
	   		
	   		// The saved-map cache comes after the memory and network disk caches. This chain
	   		// replaces the one set during start-up.
	   		CachingChain cachingChain = new CachingChain(new Cache[] {mMemoryCache,mFileSystemCache, mSavedMapCache});
	   		mMapComponent.setNetworkCache(cachingChain);
	   		
	   		// Move to the requested location
	   		mMapComponent.setZoom(mapDownloadInfo.mMapZoom);
		    // The zoom is set before the move. This move is immediate, not the animated private
		    // moveMap.
		    mMapComponent.moveMap(new WgsPoint(mapDownloadInfo.mLongitude, mapDownloadInfo.mLatitude));

		    
		    // While the intent carries a saved-map id with an existing record, checkPrefChanged
		    // takes its saved-map branch first, so the differing code stored below does not switch
		    // the source back.
		    if(mapDownloadInfo.mSourceType != mMapSource.getSourceType()) {
		    	// also repaint the screen because a new MapSource is about to be used to
		    	// set the proper screen background color.
			    mMapSource = MapSourceFactory.getMapSource(mapDownloadInfo.mSourceType);
			    mMapComponent.setMap(mMapSource);
			    mMapComponent.setZoomLevelIndicator(new DefaultZoomIndicator(mMapSource.getMinZoom(), mMapSource.getMaxZoom()));
			    mMapComponent.repaint();
			    mMapSourceCode = mapDownloadInfo.mSourceType;
		    }
		}
	}
	   
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    	// fullscreen in landscape mode.
    	setFullScreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }
	   
	/**
	 * showDialog calls this once per id. The dialog is then reused until removeDialog discards it,
	 * which is why most buttons remove their dialog: the next showing then rebuilds text such as
	 * the current download limit.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_ABOUT:
				ScrollView aboutScroll = (ScrollView) LayoutInflater.from(getBaseContext()).inflate(R.layout.about_dialog, null);
				TextView messageText = (TextView) aboutScroll.findViewById(R.id.message);
				messageText.setText(ApplicationUtils.getAboutText(getBaseContext()));
				
				String title = getString(R.string.dialog_title_about) + " " + getString(R.string.app_name);
				dialog = 
					new AlertDialog.Builder(this)
						.setView(aboutScroll)
						.setIcon(R.drawable.icon)
						.setTitle(title)
						.setPositiveButton(R.string.common_close,
							new DialogInterface.OnClickListener() {
								// The about dialog stays cached after closing because it is
								// dismissed, not removed.
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							}).create();
            	
				break;
	
			case DIALOG_CLEARING_CACHE:
				ProgressDialog clearCacheDialog = new ProgressDialog(this);
				clearCacheDialog.setMessage(getString(R.string.msg_applying_changes));
				clearCacheDialog.setIndeterminate(true);
				clearCacheDialog.setCancelable(false);
				
				dialog = clearCacheDialog;
				break;
				
			case DIALOG_MAX_ALLOWED_DOWNLOAD:
				// The message is formatted with the limit of the source current when the dialog is
				// built. Removing it on OK lets the next showing pick up a changed source.
				String errorMsg = String.format(getString(R.string.error_max_allowed_download), 
						mMapSource.getMaxDownload());
				
				dialog = 
					new AlertDialog.Builder(this)
						.setTitle(R.string.dialog_title_max_download)
						.setMessage(errorMsg)
						.setPositiveButton(R.string.common_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									removeDialog(DIALOG_MAX_ALLOWED_DOWNLOAD);
								}
							}).create();
				break;
							
			case DIALOG_DOWNLOAD_ENTER_TITLE:
				// custom layout with title and notes fields
				LayoutInflater factory = ApplicationGlobals.sLayoutFactory;
				final View layoutView = 
					factory.inflate(R.layout.dialog_map_title, null);
				final EditText titleField = (EditText)layoutView.findViewById(R.id.title);
				final EditText notesField = (EditText)layoutView.findViewById(R.id.notes);
				
				// The suggested title also becomes the stored title when the field is left empty.
				final String hint = MapUtils.getSavedMapTitleHint(getString(R.string.msg_download_map_title_hint));  
				titleField.setHint(hint);
				
				dialog = 
					new AlertDialog.Builder(this)
						.setTitle(R.string.dialog_title_map_title)
						.setView(layoutView)
						.setPositiveButton(R.string.common_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									
									// remove the map download parameters overlay view
									setFullScreen(false);
									setDownloadOverlayVisible(false);
									
									String title = titleField.getText().toString();
									String notes = notesField.getText().toString();
									
									Bundle bundle = new Bundle();
									// Example: an empty title field stores the hint, and empty
									// notes store an empty string.
									bundle.putString(KEY_MAP_TITLE, TextUtils.isEmpty(title)?hint:title);
									bundle.putString(KEY_MAP_NOTES, TextUtils.isEmpty(notes)?"":notes);
									
									// check if this title is duplicate
									if(!MapUtils.isDuplicateMapTitle(getBaseContext(), bundle.getString(KEY_MAP_TITLE))) {
										Message msg = mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_START_DOWNLOAD);
										msg.setData(bundle);
										// The download starts 500 ms later in the handler, which
										// reads the seek bar and the selected rectangle at that
										// moment. The overlay has just been hidden, but its
										// selection stays until the service connection clears it.
										mActivityHandler.sendMessageDelayed(msg, 500);
										
										UIUtils.showDefaultToast(getBaseContext(), R.string.toast_download_queued, true, false);
										
										// remove dialog after everything is settled down
										removeDialog(DIALOG_DOWNLOAD_ENTER_TITLE);
									} 
									else
										showDialog(DIALOG_DOWNLOAD_DUPLICATE_TITLE);
								}
							})
						.setNegativeButton(R.string.common_cancel, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									removeDialog(DIALOG_DOWNLOAD_ENTER_TITLE);
								}
							}).create();
				break;
				
			case DIALOG_NO_INTERNET_CACHE_ONLY:
				errorMsg = String.format(getString(R.string.error_no_internet_only_cache), 
						(ApplicationGlobals.sProVersion)?1000:50);
				
				dialog = 
					new AlertDialog.Builder(this)
						.setTitle(R.string.dialog_title_no_internet)
						.setMessage(errorMsg)
						.setPositiveButton(R.string.common_ok, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									removeDialog(DIALOG_NO_INTERNET_CACHE_ONLY);
								}
							}).create();
				break;
				
			case DIALOG_NO_INTERNET_DOWNLOAD:
				dialog = 
					new AlertDialog.Builder(this)
						.setTitle(R.string.dialog_title_no_internet)
						.setMessage(R.string.error_no_internet_download)
						.setPositiveButton(R.string.common_ok, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									removeDialog(DIALOG_NO_INTERNET_DOWNLOAD);
								}
							}).create();
				break;
				
			case DIALOG_DOWNLOAD_DUPLICATE_TITLE:
				dialog = 
					new AlertDialog.Builder(this)
						.setTitle(R.string.dialog_title_error)
						.setMessage(R.string.error_download_duplicate_title)
						.setPositiveButton(R.string.common_ok, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									removeDialog(DIALOG_DOWNLOAD_DUPLICATE_TITLE);
									// Reopens the title prompt by reusing the cached instance.
									showDialog(DIALOG_DOWNLOAD_ENTER_TITLE);
								}
							}).create();
				break;
				
			// Shown by the Back-key shutdown loop and removed by the timeout message or by
			// onPause. It cannot be cancelled, so it stays up while the loop waits.
			case DIALOG_CLOSING_RESOURCES:
				ProgressDialog closingResDialog = new ProgressDialog(this);
				closingResDialog.setMessage(getString(R.string.msg_closing_resources));
				closingResDialog.setIndeterminate(true);
				closingResDialog.setCancelable(false);
				
				dialog = closingResDialog;
				break;
				
			case DIALOG_SEND_ERROR:
				dialog = 
					new AlertDialog.Builder(this)
						.setIcon(R.drawable.ic_dialog_menu_generic)
						.setTitle(R.string.dialog_title_send_error)
						.setMessage(R.string.error_unexpected)
						.setPositiveButton(R.string.common_send, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Set so that the pause caused by leaving for the log sender
									// keeps the location sources running.
									mInternalForward = true;
									ExceptionHandler.collectAndSendLog(MapActivity.this);
									removeDialog(DIALOG_SEND_ERROR);
								}
							})
						.setNegativeButton(R.string.common_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									removeDialog(DIALOG_SEND_ERROR);
								}
							}).create();
				break;
				
			case DIALOG_SDCARD_NOT_AVAILABLE:
				dialog = 
					new AlertDialog.Builder(this)
						.setIcon(R.drawable.ic_dialog_menu_generic)
						.setTitle(R.string.dialog_title_error)
						.setMessage(R.string.error_sd_not_available)
						.setPositiveButton(R.string.common_ok, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									removeDialog(DIALOG_SDCARD_NOT_AVAILABLE);
								}
							}).create();
				break;
		}
		
		return dialog;
	}
	
	/**
	 * Runs before each menu display. The download item is disabled while the current source's type
	 * is 1, and this is checked every time because the source can change.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(mMenu == null) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.map_menu, menu);
			
			this.mMenu = menu;
		}
		
		MenuItem downloadMenuItem = menu.findItem(R.id.menu_download);
		if(mMapSource.getSourceType() == 1) {
			downloadMenuItem.setEnabled(false);
		}
		else {
			downloadMenuItem.setEnabled(true);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
    		case R.id.menu_search:
    			onSearchRequested();
    			break;

    		case R.id.menu_mylocation:
    			trackLocation();
    			break;

    		
        	case R.id.menu_download:
        		// Download selection needs a network first and then an SD card. Only then is the
        		// overlay shown and the screen cleared of panels.
        		if(ApplicationUtils.isNetworkAvailable(getBaseContext())) {
    				if(ApplicationUtils.isSDCardAvailable()) {
    					setDownloadOverlayVisible(true);
    					setFullScreen(true);
    				}
    				else {
    					showDialog(DIALOG_SDCARD_NOT_AVAILABLE);
    				}
    			}
        		else {
        			showDialog(DIALOG_NO_INTERNET_DOWNLOAD);
        		}
        		break;
        	
        	case R.id.menu_saved_list:
        		Intent savedListIntent = new Intent(getBaseContext(), SavedMapsListActivity.class);
        		mInternalForward = true;
        		startActivity(savedListIntent);
        		break;
        		
    		case R.id.menu_settings:
    			Intent preferencesIntent = new Intent(getBaseContext(), MainPreferenceActivity.class);
        		mInternalForward = true;
        		startActivity(preferencesIntent);
        		break;
        		
    		case R.id.menu_feedback:
                // Send feedback mail
        		ApplicationUtils.sendMail(this, getString(R.string.dialog_title_send_feedback), 
        				ApplicationConstants.DEV_EMAIL_IDS, getString(R.string.mail_feedback_subject), "");

    			break;
    			
    		case R.id.menu_help:
    			Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_HELP));
    			startActivity(webIntent);
    			break;

	    	case R.id.menu_about:
	    		showDialog(DIALOG_ABOUT);
	    		break;
	    		
            default:
            	return false;
        }
        
        return true;
    }
	
	/**
	 * Back with the download overlay open only closes it and clears the selection. Any other Back
	 * stops the tile worker thread by calling quit on it through reflection and starts the
	 * shutdown loop; super.onKeyDown is never called for Back. A reflection failure is rethrown
	 * unchecked.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnVal = false;
		try {
			if(keyCode == KeyEvent.KEYCODE_BACK) {
				if(mDownloadOverlay != null && mDownloadOverlay.getVisibility() == View.VISIBLE) {
					setDownloadOverlayVisible(false);
					mMapOverlayView.clearView();
					returnVal = true;
				}
				else
				{
					TasksRunner tasksRunner = MappingCore.getInstance().getTasksRunner();
					// The field is looked up again on every Back press here, unlike sWorkerField,
					// which the handler caches.
					Field workerField = tasksRunner.getClass().getDeclaredField("worker");
					workerField.setAccessible(true);
					Thread worker = (Thread) workerField.get(tasksRunner); 
					MethodUtils.invokeExactMethod(worker, "quit", null);
					
					mActivityHandler.sendMessage(mActivityHandler.obtainMessage(
							ActivityHandler.MESSAGE_DO_GRACEFUL_FINISH));
				}
			}
			else {
				returnVal = super.onKeyDown(keyCode, event);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return returnVal;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean returnVal = false;
		// The hardware search key opens the search UI on key up.
		if(keyCode == KeyEvent.KEYCODE_SEARCH) {
			returnVal = onSearchRequested();
		} else {
			returnVal = super.onKeyUp(keyCode, event);
		}
		return returnVal;
	}
	
	////////////////////////
	//  MapView  methods  //
	////////////////////////
	public void zoomInToPoint(WgsPoint wgs, int zoomdelta) {
		// The centre jumps to the point at once. zoomIn then steps the levels, refreshes the
		// controls and shows the toast, so a delta of 2 zooms two levels.
		mMapComponent.moveMap(wgs);
		zoomIn(zoomdelta);
	}

	public void zoomOutToPoint(WgsPoint wgs, int zoomdelta) {
		// Same pattern as zoomInToPoint: an immediate jump, then zoomOut steps down by the delta.
		mMapComponent.moveMap(wgs);
		zoomOut(zoomdelta);
	}

	/////////////////////
	// private methods //
	/////////////////////
	private void doBetaVersionCheck() {
		// a beta build counts as pro only while it is marked valid
		if(ApplicationGlobals.sBetaVersion) {
			// A missing flag counts as invalid, so a beta build runs as non-pro until the stored
			// flag becomes true.
			boolean valid = ApplicationGlobals.sSharedPreferences.getBoolean("global.beta.valid", false);
			ApplicationGlobals.sProVersion = valid;
			
			if(!valid) {
				new VersionManager(getBaseContext()).start();
			}
		}
	}

	private void setActivityParams() {
		// Typed keys start a local search.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		
		getWindow().setBackgroundDrawable(null);
		
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		// Posted rather than run inline, so the directory check happens after onCreate returns.
		mActivityHandler.sendMessage(mActivityHandler.obtainMessage(
				ActivityHandler.MESSAGE_INIT_FILE_SYSTEM_DIR));
	}
	
	private void setupViews() {
		// The content must be set before the header, footer and map-layout lookups below.
		setContentView(R.layout.map);
		
		FrameLayout contentView = (FrameLayout)findViewById(android.R.id.content);
		if(contentView != null) {
			contentView.setBackgroundDrawable(null);
			contentView.setForeground(null);
		}
		
		setupHeaderPanel();
		
		setupFooterPanel();

		// The component comes before the view because CustomMapView is built around it.
		setupMapComponent();
	
		setupMapView();
				
		// init location source & map listener after 2 secs.
		mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(
				ActivityHandler.MESSAGE_INIT_LOCATION_SOURCE_N_MAP_LISTENER), 2000);
		
		
		setupZoomControls();
	
			
	}


	private void setupMapComponent() {
		// Map Component
		if(mMapComponent == null) {
			// The component is built only when none exists, and only then are its caches set and
			// mapping started.
			SharedPreferences sharedPreferences = ApplicationGlobals.sSharedPreferences;
			// the "lat" key holds the longitude and the "lon" key the latitude (see onPause)
			float lon = sharedPreferences.getFloat("global.last.lat", -79.99611F);
			float lat = sharedPreferences.getFloat("global.last.lon", 40.440556F);
			int zoom = sharedPreferences.getInt("global.last.zoom", 10);
			
			// If the saved-map record is missing, no component is built in this branch, and the
			// preferred map at the last place is built below instead.
			if(isShowingSavedMap()) {
				MapDownloadInfo mapDownloadInfo = 
					MapUtils.getMapDownloadInfo(getSavedMapId(), null, null);
			
				if(mapDownloadInfo != null) {
					mMapComponent = new CustomMapComponent("YOUR_NUTITEQ_LICENSE_KEY",
						"Example Vendor",
						"Gaia GPS",
						1,
						1,
				        new WgsPoint(mapDownloadInfo.mLongitude, mapDownloadInfo.mLatitude),
				        mapDownloadInfo.mStartZoom);
					
					mMapSource = MapSourceFactory.getMapSource(mapDownloadInfo.mSourceType);
				}
			}
			if(mMapComponent == null) {
				// WgsPoint takes longitude first.
				mMapComponent = new CustomMapComponent("YOUR_NUTITEQ_LICENSE_KEY",
						"Example Vendor",
						"Gaia GPS",
						1,
						1,
						new WgsPoint(lon, lat),
						zoom);
				mMapSource = MapSourceFactory.getPreferredMapSource();
			}
			
			// The zoom indicator range comes from the chosen source. For example, a source with
			// zooms 0 to 17 gives an indicator over 0 to 17.
			mMapComponent.setMap(mMapSource);
			
			mMapComponent.setPanningStrategy(new ThreadDrivenPanning());
			
			mMapComponent.setControlKeysHandler(new AndroidKeysHandler());
			
			mMapComponent.setZoomLevelIndicator(new DefaultZoomIndicator(mMapSource.getMinZoom(), mMapSource.getMaxZoom()));
	
			mMapComponent.setFileSystem(new AndroidFileSystem());
			
			
			// Set default touch click tolerance as excessive..
			mMapComponent.setTouchClickTolerance(10);
			
			
			// sets the cache during map component initialization.
			setupDiskCache();
			
			
			// startMapping on Map Component..
			startMapping();
		}
		
		// Records the preferred code even when a saved map chose its own source type above.
		mMapSourceCode = ApplicationGlobals.sPreferredMapSource;
	}

	private void setupMapView() {
		// Touch Listener
		mMapTouchListener = new MapTouchListener(this);
		
		//   Initialize the android map view with the map component created above
		mMapView = new CustomMapView(getBaseContext(), mMapComponent);
		// MapTouchListener receives the raw touch events. The map listener set later forwards
		// moves and clicks to it as well.
		mMapView.setOnTouchListener(mMapTouchListener);
		mMapView.setClickable(true);
		mMapView.setEnabled(true);
		
		// Layout
		mMapLayoutView = (FrameLayout)findViewById(R.id.map_layout);
		RelativeLayout.LayoutParams mapViewLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		// Index 0 puts the map first among the layout's children, so the other children draw over
		// it.
		mMapLayoutView.addView(mMapView, 0, mapViewLayoutParams);
	}

	private void setupMapListener() {
		// Runs from the delayed location-setup message. The component's current listener is passed
		// into the new DelayedMapListener.
		mMapComponent.setMapListener(
			new DelayedMapListener(mMapComponent.getMapListener()) {
				@Override
				public void mapMoved() {
					// A pan while trackLocation waits for a fix turns tracking off again.
					if(mGetMyLocation && mActiveLocationSource != null) {
						LocationMarker m = mActiveLocationSource.getLocationMarker();
						m.setTrackingEnabled(false);
			
						mGetMyLocation = false;
					}

					mMapTouchListener.mapMoved();
				} 

				@Override
				public void mapClicked(WgsPoint wgs) {
					mMapTouchListener.mapClicked(wgs);
				}
			});
	}

	private void setupDiskCache() {
		boolean isSDCardAvailable = ApplicationUtils.isSDCardAvailable();
		File externalStorage = Environment.getExternalStorageDirectory();
		File cacheDir = null;
		// The app directory and its Cache subdirectory are created when missing. cacheDir stays
		// null only when no external storage directory is returned.
		if(externalStorage != null) {
			File gaiaDir = new File(externalStorage, 
					"GaiaGPS");
			if(!gaiaDir.exists())
				gaiaDir.mkdirs();
			
			cacheDir = new File(gaiaDir, 
					"Cache");
			if(!cacheDir.exists())
				cacheDir.mkdirs();
		}
		
		
		// true when the default memory + filesystem cache chain should be used
		boolean isMapComponentCacheSet = false;
		
		
		// Memory cache
		if(mMemoryCache == null) { 
			// The memory cache size argument is 1048576. The cache is built once and reused by
			// every chain below.
			mMemoryCache = new CustomMemoryCache(1048576);
		}
	 			
		// Filesystem cache
		if(mFileSystemCache == null) {
			// The disk cache limit is 102,400,000 for pro builds and 5,120,000 otherwise. It is
			// fixed when the cache is first created.
			int cacheMaxSize = ApplicationGlobals.sProVersion?102400000:5120000;
	   		mFileSystemCache = new FastAndroidFileSystemCache(getBaseContext(), "network_cache", cacheDir, 
					cacheMaxSize, false);
	   		mFileSystemCache.initialize();
		}


	   	// There are three outcomes. With no SD card, the chain is memory only and a dialog is
	   	// shown. A saved map with a record adds its directory cache. Anything else, including a
	   	// missing record, uses memory plus the disk cache.
	   	if(!isSDCardAvailable) {
			CachingChain cachingChain = new CachingChain(new Cache[] {mMemoryCache});
			mMapComponent.setNetworkCache(cachingChain);
			
			// Tell the user that SD Card is not available
			showDialog(DIALOG_SDCARD_NOT_AVAILABLE);
		}
		else if(isShowingSavedMap()) {
			
			// get MapDownloadInfo and create a new SavedMapCache
			// in order to set the MapComponent with the correct disk cache
			MapDownloadInfo mapDownloadInfo = 
				MapUtils.getMapDownloadInfo(getSavedMapId(), null, null);
				
			if(mapDownloadInfo != null) {
				File destDir = new File(mapDownloadInfo.mDestinationPath); 
			   	// Here the limit is the file count times 100*1024, so 50 files give 5,120,000.
			   	mSavedMapCache = new FastAndroidFileSystemCache(getBaseContext(), Integer.toString(mapDownloadInfo.mId), 
			   			destDir, mapDownloadInfo.getTotalFileCount()*100*1024, true);
			   	mSavedMapCache.initialize();
			   	CachingChain cachingChain = new CachingChain(new Cache[] {mMemoryCache,mFileSystemCache, mSavedMapCache});
			   	mMapComponent.setNetworkCache(cachingChain);
			}
			else {
				isMapComponentCacheSet = true;
			}
		}
		else {
			isMapComponentCacheSet = true;
		}
		
		if(isMapComponentCacheSet) {
		   	CachingChain cachingChain = new CachingChain(new Cache[] {mMemoryCache, mFileSystemCache});
		   	mMapComponent.setNetworkCache(cachingChain);
		}
	}
	
	private void setupZoomControls() {
		mZoomControls = (MapZoomControls)findViewById(R.id.zoom_controls);
		//   Set visibility to GONE at the start!
		mZoomControls.setVisibility(View.GONE);
		
		//   Click listeners for zooming in and out
		mZoomControls.setOnZoomInClickListener(new View.OnClickListener() {
	    	@Override 
	    	public void onClick(View v) {
	    		// Each click zooms one level and then re-checks the enabled states at both ends of
	    		// the zoom range.
	    		zoomIn(1);
	    	}
	    });		
		mZoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
	    	@Override 
	    	public void onClick(View v) {
	    		zoomOut(1);
	    	}
	    });
		
		
		// Getting track me enabled and disabled images
		mTrackEnabled = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.btn_track_enabled));
		mTrackDisabled = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.btn_track_disabled));
		
        // Get our default button
		mTrackLocButton = (Button) findViewById(R.id.btn_mylocation);
        // Getting track me performed, and button updated
		mTrackLocButton.setOnClickListener(new View.OnClickListener() {
            // Does nothing until the delayed location setup has created a source, so early taps do
            // not toggle the state.
            public void onClick(View v) {
            	if (mActiveLocationSource != null) {
            		LocationMarker m = mActiveLocationSource.getLocationMarker();
            		// Turning tracking on with a known location animates the map there. Without a
            		// location it only shows a toast and leaves tracking on.
            		if ( !mTrackMyLocation) {
            			m.setTrackingEnabled(true);
            			m.updatePosition();
            			WgsPoint loc = mActiveLocationSource.getLocation();
            			if ( loc != null) {
            				m.setLocation(loc);
            				moveMap(mActiveLocationSource.getLocation());
            			} else {
            				UIUtils.showDefaultToast(getBaseContext(), R.string.toast_retrieving_current_loc, true);
            			}
                    	// Getting track me enabled and disables images
            			mTrackLocButton.setCompoundDrawablesWithIntrinsicBounds(mTrackEnabled, null, null, null);
            		} else {
            			m.setTrackingEnabled(false);
                    	// Getting track me enabled and disables images
            			mTrackLocButton.setCompoundDrawablesWithIntrinsicBounds(mTrackDisabled, null, null, null);
            		}
            		// Toggle tracking
            		mTrackMyLocation = !mTrackMyLocation;
            	}
            }
        });


	}

	private void setupLocationSource() {
		// Sources are created once. The GPS source starts at once, while the network-provider
		// source is made active first; GPSLocationProvider replaces it on the first GPS fix. Each
		// call gives the active source a new marker and attaches it to the component.
		LocationManager locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

		// Creating GPSLocationSource and CellLocationProvider.
		if(mActiveLocationSource == null) {
			mGPSLocationSource = new GPSLocationProvider(locManager, 1000L);
			mGPSLocationSource.start();
			
			mActiveLocationSource = new CellLocationProvider(locManager, 1000L);
		}
		mActiveLocationSource.setLocationMarker(createLocationMarker());

		mMapComponent.setLocationSource(mActiveLocationSource);
		
	}
	
	private void setupHeaderPanel() {
		// checkGPSProvider and the GPS callbacks reuse this panel, label and spinner for the
		// GPS-disabled and locating messages.
		mMessagePanel = (LinearLayout)findViewById(R.id.message_panel);
		mMessageTextView = (TextView)findViewById(R.id.label_message);
		mProgressBar = (ProgressBar)findViewById(R.id.progress_circular);
		mMessageTextView.setOnClickListener(null);
		
		mButtonBarPanel = findViewById(R.id.button_bar_layout);
		
		// enable button bar only in portrait mode. 
		boolean isEnabled = showHidePanel(mButtonBarPanel, 
					"global.buttonbar.show", true, false, false);
			
		
		// The handle picture follows the stored button-bar state returned above, even in
		// landscape, where the bar itself stays hidden.
		mButtonBarHandle = (ImageButton)findViewById(R.id.btn_bar_handle);
		mButtonBarHandle.setBackgroundResource(isEnabled?R.drawable.btn_handle_up_expanded:R.drawable.btn_handle_up);
		mButtonBarHandle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The toggle is decided by the bar's current visibility, not by the stored
				// preference. Each tap saves the new state.
				if(mButtonBarPanel.getVisibility() == View.VISIBLE) {
					
					
					showHidePanel(mButtonBarPanel, 
							"global.buttonbar.show", false, true, false);
					mButtonBarHandle.setBackgroundResource(R.drawable.btn_handle_up);

				}
				else {
					showHidePanel(mButtonBarPanel, 
							"global.buttonbar.show", true, true, false);
					mButtonBarHandle.setBackgroundResource(R.drawable.btn_handle_up_expanded);
				}
			}
		});
	}
	
	private void setupFooterPanel() {

		mLocationInfoPanel = (FrameLayout)findViewById(R.id.loc_info_panel);
		mLocationInfoTextView = (TextView)findViewById(R.id.loc_message);
		mAltitudeInfoPanel = (FrameLayout)findViewById(R.id.alt_info_panel);
		mAltitudeInfoTextView = (TextView)findViewById(R.id.alt_message);
		
		// footer handles..  
		mFooterCloseAllHandle = (ImageButton)findViewById(R.id.btn_footer_handle);
		mFooterShowAllHandle = (ImageButton)findViewById(R.id.btn_footer_show_all_handle);  
	
		ImageButton locInfoCloseBtn = (ImageButton)findViewById(R.id.btn_loc_close);
		locInfoCloseBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hiding one panel stores its preference. The handles then reappear after 500 ms
				// and hide again after 500 ms plus the zoom-controls timeout.
				showHidePanel(mLocationInfoPanel, 
						"global.locpanel.show", false, true, true);
				mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(
						ActivityHandler.MESSAGE_SHOW_HIDE_PANEL_HANDLES), 500L);
				mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(
						ActivityHandler.MESSAGE_HIDE_PANEL_HANDLES), 500L + 
						ViewConfiguration.getZoomControlsTimeout());
			}
		});
		
		ImageButton altInfoCloseBtn = (ImageButton)findViewById(R.id.btn_alt_close);
		altInfoCloseBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showHidePanel(mAltitudeInfoPanel,
						"global.altpanel.show", false, true, true);
				mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(
						ActivityHandler.MESSAGE_SHOW_HIDE_PANEL_HANDLES), 500L);
				mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(
						ActivityHandler.MESSAGE_HIDE_PANEL_HANDLES), 500L + 
						ViewConfiguration.getZoomControlsTimeout());
 			}
		});
		
		mFooterCloseAllHandle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The footer handles hide or show both info panels together and save both
				// preferences.
				showHideFooterPanels(false, true);
			}
		});

		mFooterShowAllHandle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showHideFooterPanels(true, true);
			}
		});
	}

	private void checkGPSProvider() {
		LocationManager locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		
		// There are three states. With GPS disabled, a tappable message opens the location
		// settings. With GPS on but no fix yet, the spinner and locating text show. With a fix,
		// the panel is hidden.
		if(!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			mProgressBar.setVisibility(View.GONE);
			mMessageTextView.setText(R.string.error_gps_disabled);
			mMessageTextView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A failure to start the settings screen is ignored.
					try {
						mVibrator.vibrate(50);
						Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						// Keeps the location sources running across the trip to the system
						// settings.
						mInternalForward = true;
						startActivity(gpsIntent);
					}
					catch(Exception e) {}
				}
			});
			
			UIUtils.showPanel(getBaseContext(), mMessagePanel, false);
		}
		else if(mLastKnownLocation == null) {
			mProgressBar.setVisibility(View.VISIBLE);
			mMessageTextView.setText(R.string.msg_locating);
			UIUtils.showPanel(getBaseContext(), mMessagePanel, false);
		}
		else {
			UIUtils.hidePanel(getBaseContext(), mMessagePanel, false);
		}
	}

	private void checkPrefChanged() {
		// The branches are exclusive and checked in this order: an app restore, a cleared cache, a
		// saved map whose record is gone, then a changed preferred source.
		if(ApplicationGlobals.sAppRestored) {
			mFileSystemCache.deinitialize();
			// Deinitializing and then initializing reopens the same disk cache object, so the
			// chain already set on the component keeps pointing to it.
			mFileSystemCache.initialize();
			
			mMapSource = MapSourceFactory.getPreferredMapSource();
			mMapSourceCode = ApplicationGlobals.sPreferredMapSource;
			mMapComponent.setMap(mMapSource);
			mMapComponent.repaint();
			
			// A second repaint follows two seconds later.
			mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(
					ActivityHandler.MESSAGE_REPAINT_MAP_COMPONENT), 2000);
			
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				showHidePanel(mButtonBarPanel, "global.buttonbar.show", true, false, false);
				showHideFooterPanels(true, false);
				showHidePanelHandles();
			}
		}
		else if(ApplicationGlobals.sCacheCleared) {
			mFileSystemCache.deinitialize();
			mFileSystemCache.initialize();
			// A fresh source object of the same type is set, so the map keeps its type while
			// drawing against the reopened cache.
			mMapComponent.setMap(MapSourceFactory.getMapSource(mMapSource.getSourceType()));
			mMapComponent.repaint();
		}
		else
		if(isShowingSavedMap()) {
			MapDownloadInfo mapDownloadInfo = 
				MapUtils.getMapDownloadInfo(getSavedMapId(), null, null);
			// The map falls back to the default chain and the preferred source only when the
			// record has been deleted. Otherwise the saved map stays.
			if(mapDownloadInfo == null) {
				CachingChain cacheChain = new CachingChain(new Cache[] {mMemoryCache, mFileSystemCache});
			   	mMapComponent.setNetworkCache(cacheChain);
			   	
			   	setPreferredMapSource();
			}
		}
		else 
		if(mMapSourceCode != ApplicationGlobals.sPreferredMapSource) {
			setPreferredMapSource();
		}
		
		// The footer text is rebuilt from the last fix on every resume.
		if(mLastKnownLocation != null) {
			mLocationInfoTextView.setText(UnitUtils.getLocationMessage(mLastKnownLocation));
			mAltitudeInfoTextView.setText(UnitUtils.getAltitudeMessage(mLastKnownLocation));
		}
		
		// Both flags are cleared on every resume, whichever branch ran.
		ApplicationGlobals.sCacheCleared = false;
		ApplicationGlobals.sAppRestored = false;
	}

	private void setPreferredMapSource() {
		mMapSourceCode = ApplicationGlobals.sPreferredMapSource;
		mMapSource = MapSourceFactory.getPreferredMapSource();
		mMapComponent.setMap(mMapSource);
		mMapComponent.repaint();
	}

	private void startMapping() {
		try {
			mMapComponent.startMapping();
		}
		catch(Exception e) {
			// On a first failure this cleans the view, stops the component and resets the shared
			// tasks runner to null. It then copies whatever runner MappingCore returns into the
			// component's private taskRunner field and tries once more; a second failure is
			// rethrown unchecked.
			try {
				Log.d("GaiaGPS","error starting mapping.. cleaningup first..");
				
				if(mMapView != null) {
					mMapView.clean();
					mMapView = null;
				}
				mMapComponent.stopMapping();
			
				MappingCore.getInstance().setTasksRunner(null);
				
				Field taskRunnerField = BasicMapComponent.class.getDeclaredField("taskRunner");
				taskRunnerField.setAccessible(true);
				taskRunnerField.set(mMapComponent, MappingCore.getInstance().getTasksRunner());
				
				mMapComponent.startMapping();
			}
			catch(Exception ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * One second later the handler starts the download service, but only if downloads are pending.
	 */
	private void startDownloadService() {
		mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(
				ActivityHandler.MESSAGE_START_DOWNLOAD_SERVICE), 1000);
	}

	/**
	 * One second later the handler shows the send-error dialog if the crash flag is set, clearing
	 * the flag first.
	 */
	private void checkForCrash() {
		mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(
				ActivityHandler.MESSAGE_CHECK_FOR_CRASH), 1000);	
	}

	/**
	 * Returns -1 when the intent has no id extra, which means the normal map rather than a saved
	 * one.
	 */
	private int getSavedMapId() {
		return getIntent().getIntExtra("id", -1);
	}
	
	private boolean isShowingSavedMap() {
		return getSavedMapId() != -1;
	}
	
	private void showZoomLevelToast() {
		UIUtils.showDefaultToast(getBaseContext(), String.format(
				getString(R.string.toast_zoom_level), mMapComponent.getZoom()), false);
	}
	
	@SuppressWarnings("unused")
	private void dumpHeapFile() {
        // Writes a heap dump to a relative sdcard path, deleting an earlier dump first. I/O errors
        // are only printed.
        try {
        	File f = new File("sdcard/GaiaGPS/gaia.hprof");
        	if(f != null && f.exists())
        		f.delete();
        	
			Debug.dumpHprofData("sdcard/GaiaGPS/gaia.hprof");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void registerReceivers() {
		/* Register wake lock */
		if(mWakeLock == null) {
			PowerManager powerMan = (PowerManager)getSystemService(Context.POWER_SERVICE);
			mWakeLock = powerMan.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "GaiaGPS");
		}
		// Acquired on each resume and released on each pause, which keeps the screen bright while
		// the map is in front.
		mWakeLock.acquire(); 
				
		/* Register LocationListeners and start GPSLocationSource */
		if(!mInternalForward && mActiveLocationSource != null) {
			// When the network source is active, the GPS source is started too so it can take over
			// on its first fix. Neither is started after an internal forward, because the pause
			// before it did not stop them.
			if(mActiveLocationSource != mGPSLocationSource) 
				mGPSLocationSource.start();
			mActiveLocationSource.start();
		}

		/* Register SensorListener for Compass */
		CompassUtils.registerReceiver(getBaseContext(), mMapView);
		
		/* Register NetworkStateListener */
		if(mNetworkStateChangedFilter == null) {
			mNetworkStateChangedFilter = new IntentFilter();
			mNetworkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		}
		registerReceiver(mNetworkStateIntentReceiver, mNetworkStateChangedFilter);
	}

	private void unregisterReceivers() {
		/* Unregister CompassReceiver */ 
		CompassUtils.unregisterReceiver();
		
		
		// getChangingConfigurations() is 0 unless this pause is part of a configuration change.
		// The sources therefore keep running over a rotation as well as over an internal forward.
		int configChanged = getChangingConfigurations();
		if(configChanged == 0) {
			if(!mInternalForward && mActiveLocationSource != null) {
				mActiveLocationSource.quit();
				if(mActiveLocationSource != mGPSLocationSource)
					mGPSLocationSource.quit();
			}
		}
		
		/* Unregister wake lock */
		if (mWakeLock != null) { 
			mWakeLock.release(); 
		}
		
		unregisterReceiver(mNetworkStateIntentReceiver);
	}
	
	public void zoomIn(int zoomdelta) {
		// A zero or negative delta zooms nothing but still refreshes the controls and shows the
		// toast.
		for(int i=0;i<zoomdelta;++i) {
			mMapComponent.zoomIn();
		}
		setZoomControlsEnabled();
		showZoomLevelToast();
	}
	

	
	public void zoomOut(int zoomdelta) {
		for(int i=0;i<zoomdelta;++i) {
			mMapComponent.zoomOut();
		}
		setZoomControlsEnabled();		
		showZoomLevelToast();
	}
	
	private void handleSearchQuery(Intent intent) {
		String action = intent.getAction();
		
		// ACTION_SEARCH runs a place search. ACTION_VIEW is forwarded as a new VIEW intent with
		// the same data, marked as an internal forward.
		if (Intent.ACTION_SEARCH.equals(action)) {
    		onSearch(intent);
        } 
		else 
		if(Intent.ACTION_VIEW.equals(action)) {
			Uri uri = intent.getData();
			
			Intent onSearchIntent = new Intent(Intent.ACTION_VIEW, uri);
			mInternalForward = true;
        	startActivity(onSearchIntent);
		}
	}
	
	private void onSearch(Intent intent) {
		String query = intent.getStringExtra(SearchManager.QUERY);
		// A query can arrive as the SearchManager extra or as the intent's data string. An empty
		// or missing query does nothing.
		if(query == null) {
			query = intent.getDataString();
		}
		
		Log.d("GaiaGPS", "queryString.. "+query);
		
		if(!TextUtils.isEmpty(query)) {
			// A task that is not yet FINISHED blocks a new search and shows a toast instead.
			if(mSearchTask != null && 
					mSearchTask.getStatus() != AsyncTask.Status.FINISHED) {

				UIUtils.showDefaultToast(this, R.string.error_search_in_progress, false);
			} else {
				setSearchPanelVisible(true);
				// Execute a new search task.
				mSearchTask = (MapSearchTask) new MapSearchTask()
						.execute(query, new MapSearchTask.MapSearchTaskListener() {
							@Override
							public void onSearchTaskCanceled() {
								setSearchPanelVisible(false);
							}

							@Override
							public void onSearchTaskComplete(Place result) {
								showSearchResultOnMap(result);
							}
						});
				
				// Also update the suggestions.
				updateSuggestion(query);
			}
		}		
	}
	
	// Cancels any running search.
	private void onCancelSearch() {
		// Only a RUNNING task is cancelled and dropped. A PENDING task keeps its reference.
		if(mSearchTask != null 
				&& mSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
			mSearchTask.cancel(true);
			mSearchTask = null;
		}
	}
	
	private void updateSuggestion(String query) {
		Cursor cursor = null;
		try {
			String selection = null;
			String[] selectionArgs = null;
			String sortOrder = BaseColumns._ID;
			// The query is appended to the provider URI as a path segment, and rows come back
			// ordered by _ID.
			cursor = getContentResolver().query(
					Uri.withAppendedPath(MapSearchSuggestionProvider.CONTENT_URI, query), 
					null, selection, selectionArgs, sortOrder);
			
			if(cursor == null) {
				if(ApplicationGlobals.sLogV)
					Log.v("GaiaGPS", "cursor is null. stopping service.");
			}
			else {
				// Only the first matching row is used. Its search_count goes up by one and
				// modified_time becomes now, so a count of 3 becomes 4.
				if(cursor.moveToNext()) {
					int idx = cursor.getColumnIndex(BaseColumns._ID);
					int id = cursor.getInt(idx);
					
					idx = cursor.getColumnIndex("search_count");
					int count = cursor.getInt(idx);
					
					ContentValues values = new ContentValues();
					values.put("search_count", ++count);
					values.put("modified_time", System.currentTimeMillis());
					
					getContentResolver().update(
							ContentUris.withAppendedId(MapSearchSuggestionProvider.CONTENT_URI, id), 
							values, null, null);
				}
				else {
					// A new query is inserted with only the suggestion text, and the second path
					// segment of the returned URI is logged.
					ContentValues values = new ContentValues();
					values.put(SearchManager.SUGGEST_COLUMN_TEXT_1, query);
					
					Uri uri = 
						getContentResolver().insert(MapSearchSuggestionProvider.CONTENT_URI, values);
					String qString = uri.getPathSegments().get(1);
					if(ApplicationGlobals.sLogV)
						Log.v("GaiaGPS", "added new suggestion to db "+qString);
				}
			}
		}
		finally {
			// The cursor is closed even when the update or insert throws.
			if(cursor != null)
				cursor.close();
		}
	}
	    
    /**
     * Each call makes a new marker with a new compass icon. It is called on every location setup
     * and when GPS takes over.
     */
    private LocationMarker createLocationMarker() {
    	//   The compass arrow icon shown at the current location
        final CompassUtils.CompassPlaceIcon icon = new CompassUtils.CompassPlaceIcon(Utils.createImage("/res/drawable/compass_arrow.png"),
                getBaseContext());
        return new NutiteqLocationMarker(
                icon, 
            		3000,
                false);
    }

    private void trackLocation() {
		if(mActiveLocationSource != null) {
			LocationMarker m = mActiveLocationSource.getLocationMarker();
			WgsPoint loc = mActiveLocationSource.getLocation();
			// With a fix, the map animates there, and any wait started earlier is ended by turning
			// tracking off. Without a fix, tracking is turned on once and mGetMyLocation is set;
			// it stays on until a call here finds a fix or the map is panned.
			if(loc != null) {
				m.setLocation(loc);
				moveMap(mActiveLocationSource.getLocation());
				m.updatePosition();
				if(mGetMyLocation) {
					m.setTrackingEnabled(false);
					mGetMyLocation = false;
				}
			}
			else {
				UIUtils.showDefaultToast(getBaseContext(), R.string.toast_retrieving_current_loc, true);
				if(!mGetMyLocation) {
					mGetMyLocation = true;
					m.setTrackingEnabled(true);
					m.updatePosition();
				}
			}
		}
    }
    
    private void doCleanup() {
		// Every step runs inside one try block, so an exception silently skips the remaining
		// steps.
		try {
			ApplicationGlobals.unRegisterTrackingClient();
			
	    	onCancelSearch();
	    	
	        if(mMapView != null) {
	        	mMapView.clean();
	        	mMapView = null;
	        }
	        
	        // sources kept running over a configuration change or a forward are let go here
	        if(mActiveLocationSource != null) {
	        	// Both sources are quit whichever one is active. Once GPS has taken over, both
	        	// fields refer to the same object.
	        	mActiveLocationSource.quit();
	        	mGPSLocationSource.quit();
	        }

	        mMapComponent.stopMapping();
	        mMapComponent = null;
		}
		catch(Exception e) {
		}
    }

    
    // Animates the map to the point in 20 steps, 30 ms apart.
    private void moveMap(WgsPoint locWgs) {
    	// Example: from lat 40.00 to 41.00, latDiff is 0.05. The step sent at 30 ms moves to 40.05
    	// and the one at 600 ms to exactly 41.00; the last step uses the target itself, so
    	// rounding cannot leave the map short.
    	final double latFinal = locWgs.getLat();
    	final double lonFinal = locWgs.getLon();
    	WgsPoint mapCenterPoint = mMapComponent.getMiddlePoint();
    	final double latInitial = mapCenterPoint.getLat();
    	final double lonInitial = mapCenterPoint.getLon();
    	
    	final double latDiff = (latFinal - latInitial)/20.0; 
    	final double lonDiff = (lonFinal - lonInitial)/20.0;
        	
    	for(int i=1;i<=20;i++) {
			final Bundle bundle = new Bundle();
			if(i != 20) {
				bundle.putDouble(KEY_LAT, (i*latDiff + latInitial));
				bundle.putDouble(KEY_LON, (i*lonDiff + lonInitial));
			}
			else {
				bundle.putDouble(KEY_LAT, latFinal);
				bundle.putDouble(KEY_LON, lonFinal);
			}
			
			Message msg = mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_MOVE_MAP);
			msg.setData(bundle);
			// Each step is a separate MESSAGE_MOVE_MAP. onPause removes any still queued, which
			// leaves the map partway.
			mActivityHandler.sendMessageDelayed(msg, i*30);
		}
	}

    private boolean showHidePanel(View v, String propertyName, boolean isEnabled, 
    		boolean isPrefChanged, boolean isFromBottom) {
    	// With isPrefChanged, the caller's value is applied: show only in portrait, hide in any
    	// orientation. Without it, the stored preference, true when missing, overrides the
    	// caller's value.
    	if(isPrefChanged) {
    		if(isEnabled) {
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    				UIUtils.showPanel(getBaseContext(), v, isFromBottom);
    			}
    		}
    		else {
    			UIUtils.hidePanel(getBaseContext(), v, isFromBottom);
    		}
    	}
    	else {
	    	// pref value takes priority..
    		boolean pref = ApplicationGlobals.sSharedPreferences.getBoolean(propertyName, true);
	    	isEnabled = pref; 
	    	if(isEnabled) {
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    				UIUtils.showPanel(getBaseContext(), v, isFromBottom);
    			}
			}
			else {
				UIUtils.hidePanel(getBaseContext(), v, isFromBottom);
			}
	    }
		
		// The resulting value is saved 50 ms later through the handler. In landscape an enabled
		// panel stays hidden, yet true is returned and saved.
		Bundle bundle = new Bundle();
		bundle.putBoolean(propertyName, isEnabled);
		Message msg = mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_SAVE_PREF_BOOL);
		msg.setData(bundle);
		mActivityHandler.sendMessageDelayed(msg, 50);
		return isEnabled;
    }
    
    private void showHideFooterPanels(boolean show, boolean isPrefChanged) {
		// Nothing happens before the first GPS fix, because these panels show fix data.
		if(mLastKnownLocation != null) {
			boolean locEnabled = showHidePanel(mLocationInfoPanel, 
					"global.locpanel.show", show, isPrefChanged, true);
			
			boolean altEnabled = showHidePanel(mAltitudeInfoPanel, 
					"global.altpanel.show", show, isPrefChanged, true);
			
			// The handles follow the returned enabled states. Both on shows only close-all, both
			// off shows only show-all, and a mix shows both.
			if(locEnabled && altEnabled) {
				UIUtils.hidePanel(getBaseContext(), mFooterShowAllHandle, true);
				UIUtils.showPanel(getBaseContext(), mFooterCloseAllHandle, true);
			}
			else if(!locEnabled && !altEnabled) {
				UIUtils.hidePanel(getBaseContext(), mFooterCloseAllHandle, true);
				UIUtils.showPanel(getBaseContext(), mFooterShowAllHandle, true);
			}
			else {
				UIUtils.showPanel(getBaseContext(), mFooterShowAllHandle, true);
				UIUtils.showPanel(getBaseContext(), mFooterCloseAllHandle, true);
			}
			
			
			// make sure that the footer handle gets hidden after some amount of delay.
			mActivityHandler.removeMessages(ActivityHandler.MESSAGE_SHOW_HIDE_PANEL_HANDLES);
			// A pending show-handles message is cancelled, and all handles, including the
			// button-bar one, hide after the zoom-controls timeout.
			mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(
					ActivityHandler.MESSAGE_HIDE_PANEL_HANDLES), ViewConfiguration.getZoomControlsTimeout());
		}
	}
    

	private void setDownloadOverlayVisible(boolean visible) {
		
		// The overlay is inflated from its stub on first use, and its listeners are wired only
		// once.
		if(mDownloadOverlay == null) {
			mDownloadOverlay = ((ViewStub)findViewById(R.id.stub_download_map)).inflate();

			mMapOverlayView = (MapOverlayView)findViewById(R.id.overlay_view);
			
			mZoomLabel = (TextView)findViewById(R.id.label_max_zoom);
			mTilesLabel = (TextView)findViewById(R.id.label_tile_count);
			
			mZoomSeekBar = (SeekBar)findViewById(R.id.zoom_seek);
			mZoomSeekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
						mMapLayoutView.invalidate();
					}
					
					public void onStartTrackingTouch(SeekBar seekBar) {
						mMapLayoutView.invalidate();
					}
					
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Seek progress counts from zoom 9, so progress 3 means downloading up to
						// zoom 12. Moving the bar recounts the tiles for the current selection.
						mZoomLabel.setText(String.format(getString(R.string.download_display_max_zoom), 
								(progress+9)));
						
						updateOverlayInfo(mMapOverlayView.getSelectedRect());
						
						mMapLayoutView.invalidate();
					}
				}
			);
			
			final Button cancelButton = (Button)mDownloadOverlay.findViewById(R.id.btn_cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mMapOverlayView.clearView();
					
					setDownloadOverlayVisible(false);
					setFullScreen(false);
				}
			});
			
			final Button saveButton = (Button)mDownloadOverlay.findViewById(R.id.btn_save);
			// Save starts disabled. The overlay listener enables it once a non-empty rectangle is
			// selected.
			saveButton.setEnabled(false);
			
			saveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Rect selectedRect = mMapOverlayView.getSelectedRect();
					if(!selectedRect.isEmpty()) {
						// The tile count is taken again at tap time and compared with the source's
						// limit to choose between the title prompt and the limit notice.
						int tilesCount = updateOverlayInfo(selectedRect);
					
						if(tilesCount <= mMapSource.getMaxDownload()) 
							showDialog(DIALOG_DOWNLOAD_ENTER_TITLE);
						else 
							showDialog(DIALOG_MAX_ALLOWED_DOWNLOAD);
					}
					else {
						saveButton.setEnabled(false);
					}
				}
			});
			
			mMapOverlayView.setMapOverlayListener(new MapOverlayView.MapOverlayListener() {
				public void onRectSelected(Rect selectedRect) {
					updateOverlayInfo(selectedRect);
					saveButton.setEnabled(!selectedRect.isEmpty());
				}
			});
		}
		
		if(visible) {
			int zoom = mMapComponent.getZoom();
			// Example: a source with max zoom 17 at current zoom 12 gives a seek max of 8,
			// progress 3 and a label of 12. At zoom 7 the progress clamps to 0 and the label shows
			// 9.
			mZoomSeekBar.setMax(mMapSource.getMaxZoom() - 9);
			mZoomSeekBar.setProgress((zoom <= 9?
					0:zoom-9));
			
			mZoomLabel.setText(String.format(getString(R.string.download_display_max_zoom), 
					(mZoomSeekBar.getProgress()+9)));
			// The tile count resets to 0 on each opening, but the selection itself is not cleared
			// here.
			mTilesLabel.setText(String.format(getString(R.string.download_display_tiles_no_size), 
					0));
			
			UIUtils.showPanelH(getBaseContext(), mDownloadOverlay, true);
		}
		else {
			UIUtils.hidePanelH(getBaseContext(), mDownloadOverlay, true);
		}
	}

	private void setFullScreen(boolean on) {
		// Turning it on hides every handle and panel around the map, the message panel only in
		// portrait. Turning it off rebuilds them from preferences: the message panel shows while
		// there is no fix, the footer panels after one.
		if(on) {
			hidePanelHandles();
			if(getResources().getConfiguration().orientation 
					== Configuration.ORIENTATION_PORTRAIT) {
				UIUtils.hidePanel(getBaseContext(), mMessagePanel, false);
			}
			
			UIUtils.hidePanel(getBaseContext(), mButtonBarPanel, false);
			
			UIUtils.hidePanel(getBaseContext(), mLocationInfoPanel, true);
			UIUtils.hidePanel(getBaseContext(), mAltitudeInfoPanel, true);
		}
		else {
			showHidePanel(mButtonBarPanel, "global.buttonbar.show", true, false, false);
			if(mLastKnownLocation == null) {
				UIUtils.showPanel(getBaseContext(), mMessagePanel, false);
			}
			else {
				showHideFooterPanels(true, false);
			}
		}
	}
	
	private Rect getTilesOverlayRect(Rect selectedRect, int zoom) {
		int currentMapZoom = mMapComponent.getZoom();
		
		WgsPoint centerWgs = mMapComponent.getMiddlePoint();
		MapPos centerMapPos = mMapSource.wgsToMapPos(centerWgs.toInternalWgs(), currentMapZoom);
		// The screen's top-left map pixel is the centre's map position minus half the view size.
		// Adding the selection's screen offsets gives its map corners at the current zoom.
		int centerMapPosX = centerMapPos.getX() - mMapView.getWidth()/2;
		int centerMapPosY = centerMapPos.getY() - mMapView.getHeight()/2;

		MapPos overlayStartMapPos = 
			new MapPos(centerMapPosX+selectedRect.left, centerMapPosY+selectedRect.top, currentMapZoom);
		MapPos overlayEndMapPos = 
			new MapPos(centerMapPosX+ selectedRect.right, centerMapPosY+selectedRect.bottom, currentMapZoom);
		
		Rect tilesSelectedRect = null;
		
		int tileSize = mMapSource.getTileSize();
		// Example at the current zoom: a centre x of 1000 and a view width of 480 give 760. A
		// selection left edge of 40 is map x 800, which is tile column 800/256 = 3 with 256-pixel
		// tiles; a right edge of 300 gives 1060/256 = 4.
		if(currentMapZoom == zoom) {
			tilesSelectedRect = new Rect();
			tilesSelectedRect.left = overlayStartMapPos.getX()/tileSize;
			tilesSelectedRect.top = overlayStartMapPos.getY()/tileSize;
			tilesSelectedRect.right = overlayEndMapPos.getX()/tileSize;
			tilesSelectedRect.bottom = overlayEndMapPos.getY()/tileSize;
		}
		else {
			// For any other zoom, the corners go through WGS and back at the target zoom before
			// being divided by the tile size, so one selection covers more tiles at higher zooms.
			Point startWgsPoint = mMapSource.mapPosToWgs(overlayStartMapPos);
			Point endWgsPoint = mMapSource.mapPosToWgs(overlayEndMapPos);
			
			MapPos selectedRectStartMapPosTemp = mMapSource.wgsToMapPos(startWgsPoint, zoom);
			MapPos selectedRectEndMapPosTemp = mMapSource.wgsToMapPos(endWgsPoint, zoom);
			
			tilesSelectedRect = new Rect();
			tilesSelectedRect.left = selectedRectStartMapPosTemp.getX()/tileSize;
			tilesSelectedRect.top = selectedRectStartMapPosTemp.getY()/tileSize;
			tilesSelectedRect.right = selectedRectEndMapPosTemp.getX()/tileSize;
			tilesSelectedRect.bottom = selectedRectEndMapPosTemp.getY()/tileSize;
		}
		
		return tilesSelectedRect;
	}
	
	private WgsPoint getOverlayRectMiddlePoint(Rect selectedRect) {
		int currentMapZoom = mMapComponent.getZoom();

		WgsPoint centerWgs = mMapComponent.getMiddlePoint();
		MapPos centerMapPos = mMapSource.wgsToMapPos(centerWgs.toInternalWgs(), currentMapZoom);
		int centerMapPosX = centerMapPos.getX() - mMapView.getWidth()/2;
		int centerMapPosY = centerMapPos.getY() - mMapView.getHeight()/2;

		MapPos overlayMiddleMapPos = 
			new MapPos(centerMapPosX+selectedRect.centerX(), centerMapPosY+selectedRect.centerY(), currentMapZoom);

		// Uses the same screen-to-map offset as getTilesOverlayRect, applied to the selection's
		// centre. The result becomes the saved map's stored position.
		return mMapSource.mapPosToWgs(overlayMiddleMapPos).toWgsPoint();	
	}
	

	private int updateOverlayInfo(Rect selectedRect) {
		// Sums the tile counts for every zoom from 9 up to the seek bar's maximum. For example,
		// progress 2 covers zooms 9, 10 and 11.
		int maxZoom = mZoomSeekBar.getProgress() + 9;
		int tilesCount = 0;
		
		if(!selectedRect.isEmpty()) {
			for(int zoom=9 ; zoom<=maxZoom ; zoom++) {
				Rect tilesSelectedRect = getTilesOverlayRect(selectedRect, zoom);
				int tiles = MapUtils.getTotalTileCount(tilesSelectedRect);
			
				tilesCount += tiles;
			}
			
			// The size text is the tile count times the source's per-tile file size.
			if(mMapSource instanceof MapSource) {
				int totalFileSize = 
					tilesCount * mMapSource.getTileFileSize();
				
				mTilesLabel.setText(String.format(getString(R.string.download_display_tiles), 
						tilesCount, UnitUtils.getSizeInMb(totalFileSize)));
			}
			else {
				mTilesLabel.setText(String.format(getString(R.string.download_display_tiles_no_size), 
						tilesCount));
			}
		}
		else {
			// An empty selection resets both labels and returns 0.
			mZoomLabel.setText(String.format(getString(R.string.download_display_max_zoom), 
					(mZoomSeekBar.getProgress()+9)));
			mTilesLabel.setText(String.format(getString(R.string.download_display_tiles_no_size), 
					tilesCount));
		}
		
		return tilesCount;
	}

	private MapDownloadInfo initDownload(Bundle bundle) throws Exception, RemoteException {
		String title = bundle.getString(KEY_MAP_TITLE);
		String description = bundle.getString(KEY_MAP_NOTES);
		int maxZoom = mZoomSeekBar.getProgress() + 9;
		// The start zoom is one level above the current zoom, capped at the maximum. Zoom 12 with
		// a max of 14 gives 13; zoom 14 with a max of 14 gives 14.
		int startZoom = mMapComponent.getZoom() + 1;
		if(startZoom > maxZoom)
			startZoom = maxZoom;
		
		String dir = MapUtils.getSavedMapsDestinationDir(title);
		// Returns null when no destination directory is available or the selection is empty. The
		// service connection then skips startDownload.
		if(dir != null) {
			Rect selectedRect = mMapOverlayView.getSelectedRect();
			if(!selectedRect.isEmpty()) {
				MapUtils.initDir(dir);
				// The thumbnail is taken from the map view as it looks when this message runs.
				MapUtils.saveMapThumbnail(dir, selectedRect, mMapView);
				
				WgsPoint middlePoint = getOverlayRectMiddlePoint(selectedRect);
					
				MapDownloadInfo mapDownloadInfo = 
					new MapDownloadInfo(title, description, 
							dir, 1,
							mMapSource.getSourceType(), middlePoint.getLat(), middlePoint.getLon(),
							startZoom, 9, 
							maxZoom);
				
				MapDownloadParamInfo mapDownloadParamInfo;
				for(int zoom=9 ; zoom<=maxZoom ; zoom++) {
					Rect tilesSelectedRect = getTilesOverlayRect(selectedRect, zoom);
	
					int tilesCount = MapUtils.getTotalTileCount(tilesSelectedRect);
					
					mapDownloadParamInfo = new MapDownloadParamInfo(tilesSelectedRect.left, tilesSelectedRect.top, 
								tilesSelectedRect.right, tilesSelectedRect.bottom, zoom, tilesCount);
					// Per-zoom parameters are stored at index zoom - 9, so zoom 9 goes in slot 0.
					mapDownloadInfo.addToMapParamInfoArr(zoom - 9, mapDownloadParamInfo);
				}
				
				return mapDownloadInfo;
			}
		}
		else {
			Log.e("GaiaGPS", "external storage not found");
		}
		
		return null;
	}

    void setZoomControlsEnabled() {
    	ZoomRange zoomRange = mMapComponent.getZoomRange();
    	int zoomLevel = mMapComponent.getZoom();
    	// For example, at zoom 17 in a range of 0 to 17, zoom-in is disabled and zoom-out stays
    	// enabled.
    	mZoomControls.setIsZoomInEnabled(zoomRange.getMaxZoom() != zoomLevel);
    	mZoomControls.setIsZoomOutEnabled(zoomRange.getMinZoom() != zoomLevel);
    }
    
	void setZoomControlsVisible(boolean show) {
		if(show) 
			UIUtils.fadeView(mZoomControls, View.VISIBLE, 0, 1);
		else 
			UIUtils.fadeView(mZoomControls, View.GONE, 1, 0);
	}
	
	void hidePanelHandles() {
		UIUtils.hidePanel(getBaseContext(), mButtonBarHandle, false);
		UIUtils.hidePanel(getBaseContext(), mFooterCloseAllHandle, true);
		UIUtils.hidePanel(getBaseContext(), mFooterShowAllHandle, true);
	}
		
	void showHidePanelHandles() {
		// Show panel handles only in portrait mode.
		if(getResources().getConfiguration().orientation 
				== Configuration.ORIENTATION_PORTRAIT) {
			UIUtils.showPanel(getBaseContext(), mButtonBarHandle, false);

			// Unlike showHideFooterPanels, this reads the panels' current visibility instead of
			// their saved preferences.
			if(mLastKnownLocation != null) {
				boolean locVisible = (mLocationInfoPanel.getVisibility() == View.VISIBLE);
				boolean altVisible = (mAltitudeInfoPanel.getVisibility() == View.VISIBLE);
				if(locVisible && altVisible) {
					UIUtils.hidePanel(getBaseContext(), mFooterShowAllHandle, true);
					UIUtils.showPanel(getBaseContext(), mFooterCloseAllHandle, true);
				}
				else if(!locVisible && !altVisible) {
					UIUtils.hidePanel(getBaseContext(), mFooterCloseAllHandle, true);
					UIUtils.showPanel(getBaseContext(), mFooterShowAllHandle, true);
				}
				else {
					UIUtils.showPanel(getBaseContext(), mFooterShowAllHandle, true);  
					UIUtils.showPanel(getBaseContext(), mFooterCloseAllHandle, true);
				}
			}
		} else {
			UIUtils.hidePanel(getBaseContext(), mButtonBarHandle, false);
			UIUtils.hidePanel(getBaseContext(), mFooterCloseAllHandle, true);
			UIUtils.hidePanel(getBaseContext(), mFooterShowAllHandle, true);
		}
	}

	void setTrackingOff() {
		// Resets the track button and the marker but leaves mGetMyLocation unchanged.
		if(mActiveLocationSource != null) {
			LocationMarker m = mActiveLocationSource.getLocationMarker();
			mTrackLocButton.setCompoundDrawablesWithIntrinsicBounds(mTrackDisabled, null, null, null);
			m.setTrackingEnabled(false);
			
			mTrackMyLocation = false;
		}
	}
	
	void setSearchPanelVisible(boolean visible) {
		// Inflated from its stub on first use. Its cancel button cancels a running search.
		if(mSearchPanel == null) {
			mSearchPanel = ((ViewStub)findViewById(R.id.stub_search)).inflate();
			ProgressBar progress = (ProgressBar)mSearchPanel.findViewById(R.id.progress); 
			progress.setIndeterminate(true);
			
            ((TextView) findViewById(R.id.label_import)).setText(R.string.search_progress);
			View cancelButton = mSearchPanel.findViewById(R.id.button_cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onCancelSearch();
				}
			});
		}
		
		if(visible) {
			UIUtils.showPanel(getBaseContext(), mSearchPanel, false);
		}
		else {
			UIUtils.hidePanel(getBaseContext(), mSearchPanel, false);
		}
	}

	void showSearchResultOnMap(Place searchResult) {
		// The search panel hides whether or not a place was found. A found place is added to the
		// map, and the view animates to it.
		UIUtils.hidePanel(getBaseContext(), mSearchPanel, false);
		
		
		if(searchResult != null) {
			UIUtils.showFormattedDefaultToast(getBaseContext(), R.string.success_found, true, 
					searchResult.getLabel().getLabel());

			mMapComponent.addPlace(searchResult);
			moveMap(searchResult.getWgs());
		}
		else {
			UIUtils.showDefaultToast(getBaseContext(), R.string.failure_not_found, true);
		}
	}

	void freeMapComponentMemory() {
		try {
			Runtime runtime = Runtime.getRuntime();
			// Free memory is measured in units of 1000 bytes before and after a GC, and is used
			// only for the log.
			long availableMemoryBefore = runtime.freeMemory()/1000;
			
			ApplicationUtils.printMemoryStats();
			// Clears the memory cache, then reaches into the component's private screen cache by
			// reflection and replaces each tile's image data. Any failure is logged and ignored.
			mMemoryCache.deinitialize();
			
			if(sScreenCacheField == null) {
				sScreenCacheField = BasicMapComponent.class.getDeclaredField("screenCache");
				sScreenCacheField.setAccessible(true);
			}
			
			ScreenCache screenCache = (ScreenCache) sScreenCacheField.get(mMapComponent);
			if(screenCache != null) {
				if(sTilesField == null) {
					sTilesField = ScreenCache.class.getDeclaredField("tiles");
					sTilesField.setAccessible(true);
				}
				
				MapTile[] tiles = (MapTile[]) sTilesField.get(screenCache);
				if(tiles != null && tiles.length > 0) {
					if(sImageDataField == null) {
						sImageDataField = MapTile.class.getDeclaredField("imageData");
						sImageDataField.setAccessible(true);
					}
					
					// replace each tile's image data with an empty array
					for(MapTile tile : tiles) {
						if(tile != null) {
							sImageDataField.set(tile, Array.newInstance(byte.class, 0, 0));
						}
					}
				}
			}
			
			Log.d("GaiaGPS","MapComponent tiles cleared..");
			
			System.gc();
			long availableMemoryAfter = runtime.freeMemory()/1000;
			ApplicationUtils.printMemoryStats();
			Log.d("GaiaGPS","Memory freed["+(availableMemoryAfter - availableMemoryBefore)+"]");
		}
		catch(Exception e) {
			Log.e("GaiaGPS",e.getMessage(), e);
		}
	}
	
	BasicMapComponent getMapComponent() {
		return mMapComponent;
	}
	
	public MapView getMapView() {
		return mMapView;
	}
	
	boolean isTrackMyLocation(){
		return mTrackMyLocation;
	}

	/**
	 * Handles the activity's private message ids on the UI thread. Any exception from a message is
	 * rethrown unchecked.
	 */
	private class ActivityHandler extends Handler {
		private static final int MESSAGE_MOVE_MAP				    = 0;
		private static final int MESSAGE_SAVE_PREF_BOOL   		    = 1;
		private static final int MESSAGE_SAVE_PREF_INT	  		    = 2;
		private static final int MESSAGE_SAVE_PREF_LONG             = 3;
		private static final int MESSAGE_SAVE_PREF_FLOAT  		    = 4;
		private static final int MESSAGE_SAVE_PREF_STRING 		    = 5;
		private static final int MESSAGE_SHOW_HIDE_PANEL_HANDLES    = 6;
		private static final int MESSAGE_HIDE_PANEL_HANDLES 	    = 7;
		private static final int MESSAGE_START_DOWNLOAD		 	    = 8;
		private static final int MESSAGE_START_DOWNLOAD_SERVICE     = 9;
		private static final int MESSAGE_DO_GRACEFUL_FINISH 	   = 10;
		private static final int MESSAGE_CHECK_FOR_CRASH 	       = 11;
		private static final int MESSAGE_TIMEOUT_CLOSING_RESOURCES = 12;
		private static final int MESSAGE_INIT_FILE_SYSTEM_DIR 	   = 13;
		private static final int MESSAGE_INIT_LOCATION_SOURCE_N_MAP_LISTENER = 14;
		private static final int MESSAGE_FREE_MAP_COMPONENT_MEMORY = 15;
		private static final int MESSAGE_REPAINT_MAP_COMPONENT	   = 16;
		

		public void handleMessage(Message msg) {
			try {
				Bundle bundle;
				switch (msg.what) {
							
					case MESSAGE_MOVE_MAP:
						bundle = msg.getData();
						if(bundle != null) {
							double lat = bundle.getDouble(KEY_LAT);
							double lon = bundle.getDouble(KEY_LON);
							// The bundle keys hold plain lat and lon here, and WgsPoint takes the
							// longitude first.
							mMapComponent.moveMap(new WgsPoint(lon, lat));
						}
						break;
						
					case MESSAGE_SAVE_PREF_BOOL:
					case MESSAGE_SAVE_PREF_INT:
					case MESSAGE_SAVE_PREF_LONG:
					case MESSAGE_SAVE_PREF_FLOAT:
					case MESSAGE_SAVE_PREF_STRING:
						bundle = msg.getData();
						if(bundle != null) {
							SharedPreferences.Editor prefEditor = ApplicationGlobals.sSharedPreferences.edit();
							// One message may carry several keys. All are written with the type
							// the message id names and saved in one commit.
							for(String key : bundle.keySet()) {
								switch(msg.what) {
									case MESSAGE_SAVE_PREF_BOOL:
										prefEditor.putBoolean(key, bundle.getBoolean(key));
										break;
									case MESSAGE_SAVE_PREF_INT:
										prefEditor.putInt(key, bundle.getInt(key));
										break;
									case MESSAGE_SAVE_PREF_LONG:
										prefEditor.putLong(key, bundle.getLong(key));
										break;
									case MESSAGE_SAVE_PREF_FLOAT:
										prefEditor.putFloat(key, bundle.getFloat(key));
										break;
									case MESSAGE_SAVE_PREF_STRING:
										prefEditor.putString(key, bundle.getString(key));
										break;
								}
							}
							prefEditor.commit();
						}
						break;
							
					case MESSAGE_SHOW_HIDE_PANEL_HANDLES:
						// Show panel handles only in portrait mode.
						if(getResources().getConfiguration().orientation 
								== Configuration.ORIENTATION_PORTRAIT) { 
							showHidePanelHandles();
						}
						break;
						
					case MESSAGE_HIDE_PANEL_HANDLES:
						hidePanelHandles();
						break;
							
					case MESSAGE_START_DOWNLOAD:
						ApplicationUtils.trackPageView("MapActivity:onDownload:"+
								MapSourceFactory.getMapSourceName(mMapSourceCode));
						
						// initDownload may return null. The service is still started and bound,
						// and the connection then only unbinds and clears the overlay.
						final MapDownloadInfo mapDownloadInfo = initDownload(msg.getData());
						
						ServiceConnection connection = new ServiceConnection() {
							@Override
							public void onServiceConnected(ComponentName name, IBinder service) {
								try { 
									IMapDownloadService svc = IMapDownloadService.Stub.asInterface(service);
									if(mapDownloadInfo != null)
										svc.startDownload(mapDownloadInfo);
									
									// Unbinds right after handing over the job. The startService
									// call below keeps the service running without the binding.
									unbindService(this);
								} catch (Exception e) {
									throw new RuntimeException(e);
								}
								
								mMapOverlayView.clearView();
							}
							@Override
							public void onServiceDisconnected(ComponentName name) { }
						};

						startService(new Intent(getBaseContext(), MapDownloadService.class));
						bindService(new Intent(getBaseContext(), MapDownloadService.class), 
								connection, Context.BIND_AUTO_CREATE);
						break;
							
					case MESSAGE_START_DOWNLOAD_SERVICE:
						// Counts the downloads whose status is one of the three listed codes. The
						// service starts only if there is at least one.
						int pendingDownloadCount = 
							MapUtils.getMapDownloadInfoCount("status IN (?,?,?) ", 
									new String[] {
										Integer.toString(2),
										Integer.toString(1),
										Integer.toString(21)
									}, true);
						if(pendingDownloadCount > 0)
							startService(new Intent(getBaseContext(), MapDownloadService.class));
						
						break;
							
					case MESSAGE_DO_GRACEFUL_FINISH:
						// This is the shutdown loop started by Back. It shows the closing dialog,
						// polls the worker thread every 250 ms while it lives, and arms a single 5
						// s timeout. Once the worker has ended, FREE_MAP_COMPONENT_MEMORY follows
						// 250 ms later. A reflection failure finishes the activity at once.
						try {
							TasksRunner tasksRunner = MappingCore.getInstance().getTasksRunner();
							if(sWorkerField == null) {
								sWorkerField = tasksRunner.getClass().getDeclaredField("worker");
								sWorkerField.setAccessible(true);
							}
							Thread worker = (Thread) sWorkerField.get(tasksRunner); 
						
							showDialog(DIALOG_CLOSING_RESOURCES);
							if(worker.isAlive()) {
								Log.d("GaiaGPS","Worker thread still active.. lets wait it to finish.");
								sendMessageDelayed(obtainMessage(MESSAGE_DO_GRACEFUL_FINISH), 250);
							
								// The hasMessages check keeps repeated polls from pushing the 5 s
								// timeout back.
								if(!hasMessages(MESSAGE_TIMEOUT_CLOSING_RESOURCES))
									sendMessageDelayed(obtainMessage(MESSAGE_TIMEOUT_CLOSING_RESOURCES), 5000);
							}
							else {
								Log.d("GaiaGPS","Worker thread not active..");
								sendMessageDelayed(obtainMessage(MESSAGE_FREE_MAP_COMPONENT_MEMORY), 250);
							}
						}
						catch(Exception e) {
							Log.e("GaiaGPS", e.getMessage(), e);
							finish();
						}
							
						break;
							
					case MESSAGE_FREE_MAP_COMPONENT_MEMORY:
						// Cancels the armed 5 s timeout and sends the timeout message at once, so
						// both ways out end in the same place.
						removeMessages(MESSAGE_TIMEOUT_CLOSING_RESOURCES);
						sendMessage(obtainMessage(MESSAGE_TIMEOUT_CLOSING_RESOURCES));
						break;
							
					case MESSAGE_CHECK_FOR_CRASH:
						if(ApplicationGlobals.sSharedPreferences.getBoolean(
								"global.crash.indicator", false)) {
							// The flag is cleared before the dialog shows, so one crash prompts
							// only once.
							SharedPreferences.Editor editor = ApplicationGlobals.sSharedPreferences.edit();
							editor.putBoolean("global.crash.indicator", false);
							editor.commit();
								
							showDialog(DIALOG_SEND_ERROR);
						}
							
						break;
							
					case MESSAGE_TIMEOUT_CLOSING_RESOURCES:
						// Reached by the timeout or after the worker has ended. It stops the
						// polling, drops the dialog and finishes; onDestroy then frees the tiles.
						removeMessages(MESSAGE_DO_GRACEFUL_FINISH);
						removeDialog(DIALOG_CLOSING_RESOURCES);
						finish();
						break;
							
					case MESSAGE_INIT_FILE_SYSTEM_DIR:
						// Creates the saved-maps directory when the card is present. Errors are
						// only printed.
						if(ApplicationUtils.isSDCardAvailable()) {
							try {
								File gaiaDir = new File(MapUtils.getSDCardDestinationDir());
								if(!gaiaDir.exists()) {
									gaiaDir.mkdirs();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						break;
							
					case MESSAGE_INIT_LOCATION_SOURCE_N_MAP_LISTENER:
						// Posted two seconds after onCreate, and posted again by onResume if a
						// pause dropped it.
						setupLocationSource();
						setupMapListener();
						
						// Either branch starts the GPS source object. When the network source is
						// active, the GPS one is started; otherwise the active source is the GPS
						// object itself.
						if(mActiveLocationSource != null) {
							if(mActiveLocationSource != mGPSLocationSource) 
								mGPSLocationSource.start();
							else
								mActiveLocationSource.start();
						}
						break;
						
					case MESSAGE_REPAINT_MAP_COMPONENT:
						if(mMapComponent != null) {
							mMapComponent.repaint();
						}
						
					default:
						break;
				}
			}
			catch(Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * GPS-backed source that also drives the activity. Each fix updates the compass bearing,
	 * mLastKnownLocation, the message panel and the footer text, and the first fix while the
	 * network source is active makes this source the active one.
	 */
	private class GPSLocationProvider extends AndroidGPSProvider {
		public GPSLocationProvider(LocationManager locMan, long timeout) {
			super(locMan, LocationManager.GPS_PROVIDER, timeout);
		}
		
		@Override
		public void onLocationChanged(Location location) {
			super.onLocationChanged(location);

			// On the first fix there is no previous location, so the fix's own bearing is passed
			// with the flag false. Later fixes use the reported bearing when there is one, and
			// otherwise the bearing from the previous fix to this one.
			if(mLastKnownLocation == null) {
				CompassUtils.updateUserBearing(false, location.getBearing());
			}
			else {
				boolean hasBearing = location.hasBearing();
				float bearingFromLastLocation = MapUtils.calculateBearing(mLastKnownLocation, location);
				CompassUtils.updateUserBearing(hasBearing, (hasBearing?location.getBearing():bearingFromLastLocation));
			}
			
			mLastKnownLocation = location;

			if(mMessagePanel.getVisibility() == View.VISIBLE) {
				mProgressBar.setVisibility(View.GONE);
				UIUtils.hidePanel(getBaseContext(), mMessagePanel, false);
			}
			
			mLocationInfoTextView.setText(UnitUtils.getLocationMessage(location));
			mAltitudeInfoTextView.setText(UnitUtils.getAltitudeMessage(location));
		
			// switch from the network source to GPS on the first GPS fix
			if(mActiveLocationSource != mGPSLocationSource) {
				if(getResources().getConfiguration().orientation 
						== Configuration.ORIENTATION_PORTRAIT) {
					showHideFooterPanels(true, false);
				}
				
				// The component drops the old source before the swap. The old marker is handed to
				// this source, the network source quits, and then this source gets a fresh marker
				// and is attached.
				mMapComponent.removeLocationSource();
				mGPSLocationSource.setLocationMarker(mActiveLocationSource.getLocationMarker());
				mActiveLocationSource.quit();
				
				mActiveLocationSource = mGPSLocationSource;
				mActiveLocationSource.setLocationMarker(createLocationMarker());
				
				mMapComponent.setLocationSource(mActiveLocationSource);
			}
			
			// A fix while the download overlay is open hides again the panels this method may just
			// have shown.
			if(mDownloadOverlay != null && mDownloadOverlay.getVisibility() == View.VISIBLE) {
				setFullScreen(true);
			}
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			super.onProviderDisabled(provider);
			// Enabling or disabling the GPS provider refreshes the message panel through
			// checkGPSProvider.
			checkGPSProvider();
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			super.onProviderEnabled(provider);
			checkGPSProvider();
		}
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			super.onStatusChanged(provider, status, extras);

		    // Out of service or temporarily unavailable shows the locating panel. Available hides it.
		    if(status != LocationProvider.AVAILABLE) {
		    	mProgressBar.setVisibility(View.VISIBLE);
				mMessageTextView.setText(R.string.msg_locating);
				UIUtils.showPanel(getBaseContext(), mMessagePanel, false);		
		    } 
		    else {
				UIUtils.hidePanel(getBaseContext(), mMessagePanel, false);
		    }
		}
	}
	
	/**
	 * Network-provider source used until the first GPS fix. Its bearing is always passed with the
	 * flag false.
	 */
	private class CellLocationProvider extends AndroidGPSProvider {
		public CellLocationProvider(LocationManager locMan, long timeout) {
			super(locMan, LocationManager.NETWORK_PROVIDER, timeout);
		}
		
		@Override
		public void onLocationChanged(Location location) {
			super.onLocationChanged(location);
			CompassUtils.updateUserBearing(false, location.getBearing());
		}
	}
	
	/**
	 * Registered on resume and unregistered on pause, for connectivity changes only.
	 */
	private BroadcastReceiver mNetworkStateIntentReceiver = new BroadcastReceiver() {
		// Limits the no-internet dialog to once per loss of network. It is reset when the network
		// returns.
		private boolean mDialogShowed = false;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				boolean hasNetwork = ApplicationUtils.isNetworkAvailable(context);
				// When the network is back, the map repaints now and again two seconds later.
				if(hasNetwork) {
					// repaint the mapcomponent again when network becomes available.
					mMapComponent.repaint();

					// reset dialog flag
					mDialogShowed = false;
					
					mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(
							ActivityHandler.MESSAGE_REPAINT_MAP_COMPONENT), 2000);
				}
				else {
					if(!mDialogShowed) {
						showDialog(DIALOG_NO_INTERNET_CACHE_ONLY);
						mDialogShowed = true;
					}
				}
			}
		}
	};
}
