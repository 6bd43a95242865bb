/*
 * A thread that sends this build's version name to a beta check service and reads one line back.
 * The stored flag is true only for an HTTP 200 reply whose first line is exactly "valid". It
 * writes "global.beta.valid" through ApplicationGlobals, so init must have run before start.
 */
package com.dalsatix.android.gaiagps.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Beta check: asks the app's site whether this beta version is still valid and stores the answer
 * in "global.beta.valid". Anything but a "valid" answer, a failed request included, stores false.
 */
public class VersionManager extends Thread {
	private static final String URL_BETA_CHECK = "http://www.app.example/beta/check?version=";

	private final Context mContext;

	public VersionManager(Context context) {
		mContext = context;
	}

	@Override
	public void run() {
		// Starts false, so a timeout, an error reply or an exception all store false.
		boolean valid = false;
		try {
			// The version name is URL-encoded, so spaces or other symbols in it stay inside the
			// query.
			URL url = new URL(URL_BETA_CHECK + URLEncoder.encode(ApplicationUtils.getVersionName(mContext), "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Ten-second timeouts keep a hung request from holding the thread open.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				// Only the first line counts, and it must match exactly; a null line gives false.
				valid = "valid".equals(reader.readLine());
				reader.close();
			}
			connection.disconnect();
		} catch (Exception e) {
			Log.w("GaiaGPS", "beta check failed: " + e);
		}
		// Runs on this thread after the request, whatever the outcome; it throws if
		// ApplicationGlobals was never initialised.
		ApplicationGlobals.sSharedPreferences.edit().putBoolean("global.beta.valid", valid).commit();
	}
}
