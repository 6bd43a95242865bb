/*
 * Static helpers: memory and page-view logging, network and SD card checks, the version name and
 * about text, a mail sender used by the log sender, a file name filter, and a recursive delete.
 */
package com.dalsatix.android.gaiagps.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.dalsatix.android.gaiagps.beta.R;

import java.io.File;

public class ApplicationUtils {

	public static void printMemoryStats() {
		Runtime runtime = Runtime.getRuntime();
		// Dividing by 1000 gives thousands of bytes, so 8,000,000 free bytes show as 8000.
		Log.d("GaiaGPS", "Memory free[" + runtime.freeMemory() / 1000 + "] total["
				+ runtime.totalMemory() / 1000 + "] max[" + runtime.maxMemory() / 1000 + "]");
	}

	public static void trackPageView(String page) {
		// Logs only while at least one client is registered with ApplicationGlobals.
		if (ApplicationGlobals.isTracking()) {
			Log.i("GaiaGPS", "page view: " + page);
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no network, which counts as unavailable.
		return info != null && info.isConnected();
	}

	public static boolean isSDCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Falls back to an empty string when the package lookup fails, so callers always get text.
	 */
	static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getAboutText(Context context) {
		return context.getString(R.string.app_name) + "\n"
				+ context.getString(R.string.common_version) + " " + getVersionName(context) + "\n\n"
				+ context.getString(R.string.copyright) + "\n"
				+ context.getString(R.string.website) + "\n\n"
				+ context.getString(R.string.team);
	}

	/** Opens a mail composer, through a chooser with the given title. */
	public static void sendMail(Context context, String chooserTitle, String[] addresses, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type points the chooser at apps that handle mail.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, addresses);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		Intent chooser = Intent.createChooser(intent, chooserTitle);
		context.startActivity(chooser);
	}

	/** Keeps letters, digits, blanks, '-' and '_'; anything else becomes '_'. */
	public static String cleanFileName(String name) {
		// Trims first, then replaces each other character on its own: " my map/2 " becomes "my
		// map_2".
		return name.trim().replaceAll("[^a-zA-Z0-9 _\\-]", "_");
	}

	/** Deletes a file, or a folder with everything under it. */
	public static boolean deleteFile(File file) {
		// deleteFile and deleteSubFolders call each other to walk the tree. For a plain file,
		// listFiles returns null, so only file.delete runs. The result reports only this top file.
		deleteSubFolders(file);
		return file.delete();
	}

	/** Empties a folder and keeps it. */
	public static void deleteSubFolders(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
	}
}
