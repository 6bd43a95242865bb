package com.dalsatix.android.gaiagps.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalsatix.android.gaiagps.maps.MapActivity;

public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // suppress the default background drawable for the window
        getWindow().setBackgroundDrawable(null);

        try {
            // immediately launch the map activity and close out this one
            Intent mapIntent = new Intent(getBaseContext(), MapActivity.class);
            startActivity(mapIntent);
        } finally {
            // In finally, so the splash finishes even if startActivity throws and Back never
            // returns to it.
            finish();
        }
    }
}
