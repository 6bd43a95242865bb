/*
 * Starts MapDownloadService after the device finishes booting, or when a connectivity broadcast
 * reports a connected network, provided MapDownloadHelper.isNetworkAvailable also reports a
 * network. Other actions, and any broadcast that arrives while no network is available, do
 * nothing.
 */
package com.dalsatix.android.gaiagps.maps.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dalsatix.android.gaiagps.maps.download.util.MapDownloadHelper;
import com.dalsatix.android.gaiagps.util.ApplicationGlobals;

public class MapDownloadReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	
		// Both actions are ignored unless this check passes first.
		if (MapDownloadHelper.isNetworkAvailable(context)) {
			// kickoff map tile download once boot is complete
			if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
				if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "Receiver onBoot");
				Intent serviceIntent = new Intent(context, MapDownloadService.class);
				context.startService(serviceIntent);
			} else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "Receiver onConnectivity");
				// look to commence download depending upon whether there's an Internet connection
				NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				
				// Besides the helper check, the broadcast's own NetworkInfo must say connected; a
				// missing extra counts as not connected.
				if (info != null && info.isConnected()) {
					if (ApplicationGlobals.sLogV) {
						// These verbose-only logs compare the broadcast's report with a fresh
						// helper check.
						if (MapDownloadHelper.isNetworkAvailable(context)) {
							Log.i("GaiaGPS", "Broadcast: Network Up");
						} else {
							Log.i("GaiaGPS", "Broadcast: Network Up, Actually Down");
						}
					}
	
					Intent serviceIntent = new Intent(context, MapDownloadService.class);
					context.startService(serviceIntent);
				} else {
					if (ApplicationGlobals.sLogV) {
						if (MapDownloadHelper.isNetworkAvailable(context)) {
							Log.i("GaiaGPS", "Broadcast: Network Down, Actually Up");
						} else {
							Log.i("GaiaGPS", "Broadcast: Network Down");
						}
					}
				}
			}
		}
	}
}
