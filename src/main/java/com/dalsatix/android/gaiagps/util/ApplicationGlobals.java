/*
 * Static holder that init fills from an application context. It registers a listener so
 * loadPreferences parses the stored strings again after any change. Other classes read the public
 * fields directly. Tracking clients are counted so that isTracking tells ApplicationUtils whether
 * to log page views. cleanup unregisters the listener and zeroes the count.
 */
package com.dalsatix.android.gaiagps.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;

/**
 * Process-wide state, loaded from the "GaiaGPS" preferences file by init. The preferred values
 * follow every change to that file, so the settings screen takes effect before the map resumes.
 */
public class ApplicationGlobals {
	/**
	 * All null or 0 until init runs, so callers that run earlier must check for null, as
	 * DefaultExceptionHandler does.
	 */
	public static Context sContext;
	public static SharedPreferences sSharedPreferences;
	public static ContentResolver sContentResolver;
	public static Resources sResources;
	public static LayoutInflater sLayoutFactory;
	public static int sSDKVersion;

	/**
	 * Parsed copies of the stored strings, kept current by sPrefListener.
	 */
	public static boolean sLogV;
	public static int sPreferredMapSource;
	public static int sPreferredUnitsType;
	public static int sPreferredCoordinateType;

	public static boolean sProVersion;
	public static boolean sBetaVersion;
	/**
	 * Raised by MainPreferenceActivity after a cache clear or a reset; this class never lowers
	 * them.
	 */
	public static boolean sCacheCleared;
	public static boolean sAppRestored;

	private static int sTrackingClients;

	// Held here because SharedPreferences keeps its listeners only weakly.
	private static final SharedPreferences.OnSharedPreferenceChangeListener sPrefListener =
		new SharedPreferences.OnSharedPreferenceChangeListener() {
			// Any key change reloads all four values, not only the changed one.
			public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
				loadPreferences();
			}
		};

	public static void init(Context context) {
		sContext = context;
		// The same file name that MainPreferenceActivity sets, so both read and write one file.
		sSharedPreferences = context.getSharedPreferences("GaiaGPS", Context.MODE_PRIVATE);
		sContentResolver = context.getContentResolver();
		sResources = context.getResources();
		sLayoutFactory = LayoutInflater.from(context);
		sSDKVersion = Build.VERSION.SDK_INT;
		// this build's package ends in ".beta"
		sBetaVersion = context.getPackageName().endsWith(".beta");

		// Loads before registering, so the values are set even if no change ever happens.
		loadPreferences();
		sSharedPreferences.registerOnSharedPreferenceChangeListener(sPrefListener);
	}

	/**
	 * Only the listener and the tracking count are reset; the other fields keep their values.
	 */
	public static void cleanup() {
		if (sSharedPreferences != null) {
			sSharedPreferences.unregisterOnSharedPreferenceChangeListener(sPrefListener);
		}
		sTrackingClients = 0;
	}

	/** Values are stored as strings (see GaiaGPSApplication.checkFirstRun), so they are parsed. */
	private static void loadPreferences() {
		SharedPreferences sp = sSharedPreferences;
		sLogV = sp.getBoolean("global.debug", false);
		// The defaults are strings for parseInt, so an unset map source reads as 1 and unset units
		// and coordinate types read as 0; a stored value that is not a number makes parseInt
		// throw.
		sPreferredMapSource = Integer.parseInt(sp.getString("global.map.source", "1"));
		sPreferredUnitsType = Integer.parseInt(sp.getString("global.units.type", "0"));
		sPreferredCoordinateType = Integer.parseInt(sp.getString("global.coordinate.type", "0"));
	}

	/** Page-view tracking has no service here: page views go to the log while a client is registered. */
	public static void registerTrackingClient() {
		sTrackingClients++;
	}

	public static void unRegisterTrackingClient() {
		// An extra unregister leaves the count at 0 instead of going negative.
		if (sTrackingClients > 0) {
			sTrackingClients--;
		}
	}

	/**
	 * Package-private: read by ApplicationUtils.trackPageView.
	 */
	static boolean isTracking() {
		return sTrackingClients > 0;
	}
}
