/*
 * Two crash-related tools. DefaultExceptionHandler records a crash flag in preferences and then
 * passes the exception to the handler it wraps. collectAndSendLog shows a progress dialog, reads
 * the device log on a background thread, and on the UI thread either shows a failure toast or
 * builds a mail body and opens a mail chooser.
 */
package com.dalsatix.android.gaiagps.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.dalsatix.android.gaiagps.beta.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ExceptionHandler {

	/**
	 * Marks the crash for the next start (MapActivity offers to send the log), then hands on to the
	 * wrapped handler.
	 */
	public static class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
		/**
		 * May be null; then the exception stops after logging and the flag.
		 */
		private final Thread.UncaughtExceptionHandler mDefaultHandler;

		public DefaultExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
			mDefaultHandler = defaultHandler;
		}

		public void uncaughtException(Thread thread, Throwable ex) {
			Log.e("GaiaGPS", "uncaught exception in " + thread.getName(), ex);
			SharedPreferences sp = ApplicationGlobals.sSharedPreferences;
			// The preferences exist only after ApplicationGlobals.init, so a crash before that
			// records no flag.
			if (sp != null) {
				// commit writes synchronously, so the flag is on disk before the crashing process
				// goes on.
				sp.edit().putBoolean("global.crash.indicator", true).commit();
			}
			if (mDefaultHandler != null) {
				// Passing the exception on lets the platform's own crash handling run afterwards.
				mDefaultHandler.uncaughtException(thread, ex);
			}
		}
	}

	public static void handleFatalException(Throwable e) {
		Log.e("GaiaGPS", "fatal: " + e.getMessage(), e);
	}

	/** Reads the device log in the background and mails it to the developers. */
	public static void collectAndSendLog(final Activity activity) {
		// Created and shown on the caller's thread before the task starts, so this must be called
		// from the UI thread.
		final ProgressDialog progress = new ProgressDialog(activity);
		progress.setMessage(activity.getString(R.string.log_acquiring_log_progress_dialog_message));
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.show();

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				StringBuilder log = new StringBuilder();
				try {
					// With -d, logcat dumps the current log and exits, so the read loop below
					// ends.
					Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d" });
					BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					String line;
					while ((line = reader.readLine()) != null) {
						log.append(line).append('\n');
					}
					reader.close();
				} catch (Exception e) {
					Log.e("GaiaGPS", "failed to read the device log", e);
					// null means failure to onPostExecute.
					return null;
				}
				// An empty log is treated like a failed read.
				return log.length() > 0 ? log.toString() : null;
			}

			@Override
			protected void onPostExecute(String log) {
				progress.dismiss();
				if (log == null) {
					UIUtils.showDefaultToast(activity, R.string.log_failed_to_get_log_message, true);
					return;
				}
				// The format string gets four values in this order: version name, device model, OS
				// release and the log text.
				String body = String.format(activity.getString(R.string.log_device_info_fmt),
						ApplicationUtils.getVersionName(activity), Build.MODEL, Build.VERSION.RELEASE, log);
				ApplicationUtils.sendMail(activity, activity.getString(R.string.pref_title_send_logs),
						ApplicationConstants.DEV_EMAIL_IDS, activity.getString(R.string.mail_logs_subject), body);
			}
		}.execute();
	}
}
