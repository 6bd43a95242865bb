/*
 * Runs at each process start: it sets VM heap tuning, writes locale-based default preferences on
 * first launch, then initializes ApplicationGlobals and, when its sLogV flag is set after init,
 * sends Nutiteq SDK logging to the Android log. Termination hands teardown to
 * ApplicationGlobals.cleanup.
 */
package com.dalsatix.android.gaiagps;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.nutiteq.log.AndroidLogger;
import com.dalsatix.android.gaiagps.util.ApplicationGlobals;

import dalvik.system.VMRuntime;

import java.util.Locale;

public class GaiaGPSApplication extends Application {

    private static final float TARGET_HEAP_UTILIZATION = 0.7f;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("GaiaGPS", "starting app");

        // heap utilization at 70% and a minimum heap size of 4MB
        VMRuntime vmr = VMRuntime.getRuntime();
        vmr.setTargetHeapUtilization(TARGET_HEAP_UTILIZATION);
        vmr.setMinimumHeapSize(4 * 1024 * 1024);

        checkFirstRun(getBaseContext());

        ApplicationGlobals.init(getBaseContext());

        /* if in debug/verbose mode, setup Nutiteq SDK to dump to the appropriate log */
        if (ApplicationGlobals.sLogV) {
            Log.v("GaiaGPS", "starting app in verbose mode");
            com.nutiteq.log.Log.setLogger(new AndroidLogger("GaiaGPS"));
            com.nutiteq.log.Log.enableAll();
        }
    }

    @Override
    public void onTerminate() {
        ApplicationGlobals.cleanup();
        super.onTerminate();
    }

    public static void checkFirstRun(Context context) {
        SharedPreferences sp = context.getSharedPreferences("GaiaGPS", Context.MODE_PRIVATE);
        // A missing key reads as true, so a fresh install or cleared app data counts as a first
        // run.
        boolean firstRun = sp.getBoolean("global.first.run", true);

        // Locale.equals compares language, country and variant: en_US gives units "1" and source
        // "0", en_GB gives "1" and "1", fr_CA gives "0" and "0", en_AU gives "0" and "1".
        if (firstRun) {
            SharedPreferences.Editor editor = sp.edit();
            Locale loc = Locale.getDefault();

            // set units of measure
            if (loc.equals(Locale.US) || loc.equals(Locale.UK))
                editor.putString("global.units.type", Integer.toString(1));
            else
                editor.putString("global.units.type", Integer.toString(0));

            // set default map source
            if (loc.equals(Locale.US) || loc.equals(Locale.CANADA) || loc.equals(Locale.CANADA_FRENCH))
                editor.putString("global.map.source", Integer.toString(0));
            else
                editor.putString("global.map.source", Integer.toString(1));

            // The flag is cleared in the same commit, so defaults are written once and never
            // overwrite later user choices.
            editor.putBoolean("global.first.run", false);
            editor.commit();
        }
    }
}
