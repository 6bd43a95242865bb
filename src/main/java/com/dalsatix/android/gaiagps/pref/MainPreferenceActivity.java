/*
 * Settings screen backed by the shared "GaiaGPS" preferences. Three keys get special handling:
 * sending logs, and clearing the cache or resetting the app, each after a confirm dialog.
 * Confirming starts ClearCacheTask, which shows a progress dialog, deletes the network cache in
 * the background, and finishes on the UI thread. There it either clears every preference and
 * rebuilds the screen or marks the cache as cleared, setting a flag in ApplicationGlobals for the
 * map screen to read.
 */
package com.dalsatix.android.gaiagps.pref;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.dalsatix.android.gaiagps.GaiaGPSApplication;
import com.dalsatix.android.gaiagps.beta.R;
import com.dalsatix.android.gaiagps.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.util.ExceptionHandler;
import com.dalsatix.android.gaiagps.util.UIUtils;

/**
 * Settings, kept in the "GaiaGPS" preferences file as strings. MapActivity applies them when it
 * resumes.
 */
@SuppressWarnings("deprecation")
public class MainPreferenceActivity extends PreferenceActivity {
	/**
	 * Ids for the activity's managed dialogs; onCreateDialog builds each one the first time
	 * showDialog asks for it.
	 */
	private static final int DIALOG_CONFIRM_CLEAR_CACHE = 101;
	private static final int DIALOG_CONFIRM_RESET_APP = 102;
	private static final int DIALOG_CLEARING_CACHE = 103;
	private static final int DIALOG_RESETTING_APP = 104;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before addPreferencesFromResource, so the preferences are read from and written
		// to the same file ApplicationGlobals loads.
		getPreferenceManager().setSharedPreferencesName("GaiaGPS");
		addPreferencesFromResource(R.xml.main_preferences);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		String key = preference.getKey();
		if ("pref.send.logs".equals(key)) {
			ExceptionHandler.collectAndSendLog(this);
		} else if ("pref.clear.cache".equals(key)) {
			showDialog(DIALOG_CONFIRM_CLEAR_CACHE);
		} else if ("pref.reset.app".equals(key)) {
			showDialog(DIALOG_CONFIRM_RESET_APP);
		} else {
			// Any other key gets the default handling, and that result is returned instead of
			// true.
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_CONFIRM_CLEAR_CACHE:
				// The last argument selects reset mode: false only clears the cache, true also
				// wipes the settings.
				return confirm(id, R.string.dialog_title_confirm_clear_cache, R.string.msg_confirm_clear_cache, false);
			case DIALOG_CONFIRM_RESET_APP:
				return confirm(id, R.string.dialog_title_confirm_reset_app, R.string.msg_confirm_reset_app, true);
			case DIALOG_CLEARING_CACHE:
			case DIALOG_RESETTING_APP:
				ProgressDialog progress = new ProgressDialog(this);
				// The resetting dialog has its own message, and clearing the cache uses the
				// applying-changes text.
				progress.setMessage(getString(id == DIALOG_RESETTING_APP ? R.string.msg_reset_app : R.string.msg_applying_changes));
				progress.setIndeterminate(true);
				// Not cancelable, so the user waits until onPostExecute removes it.
				progress.setCancelable(false);
				return progress;
		}
		return null;
	}

	private Dialog confirm(final int id, int titleId, int messageId, final boolean reset) {
		return new AlertDialog.Builder(this)
				.setTitle(titleId)
				.setMessage(messageId)
				.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// removeDialog, not dismiss, drops the managed dialog, so onCreateDialog
						// builds it again the next time it is shown.
						removeDialog(id);
						new ClearCacheTask(reset).execute();
					}
				})
				.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						removeDialog(id);
					}
				}).create();
	}

	/** Empties the network cache; a reset also brings every preference back to its default. */
	private class ClearCacheTask extends AsyncTask<Void, Void, Void> {
		private final boolean mReset;
		private final int mDialogId;

		ClearCacheTask(boolean reset) {
			mReset = reset;
			// The reset flag also picks which progress dialog is shown and later removed.
			mDialogId = reset ? DIALOG_RESETTING_APP : DIALOG_CLEARING_CACHE;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the progress dialog is up before any
			// deletion starts.
			showDialog(mDialogId);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Only the cache deletion runs off the UI thread; the preference changes wait for
			// onPostExecute.
			MapUtils.deleteNetworkCache(getApplicationContext());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			removeDialog(mDialogId);
			if (mReset) {
				// commit writes the now empty file before checkFirstRun runs, so checkFirstRun
				// finds no stored values.
				ApplicationGlobals.sSharedPreferences.edit().clear().commit();
				GaiaGPSApplication.checkFirstRun(getApplicationContext());
				// show the restored values
				getPreferenceScreen().removeAll();
				addPreferencesFromResource(R.xml.main_preferences);
				// Left in ApplicationGlobals for other screens to read; this class only sets it.
				ApplicationGlobals.sAppRestored = true;
				UIUtils.showDefaultToast(MainPreferenceActivity.this, R.string.toast_reset_app_done, false);
			} else {
				ApplicationGlobals.sCacheCleared = true;
				UIUtils.showDefaultToast(MainPreferenceActivity.this, R.string.toast_clear_cache_done, false);
			}
		}
	}
}
