package com.dalsatix.android.gaiagps.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.dalsatix.android.gaiagps.beta.R;
import com.dalsatix.android.gaiagps.maps.MapActivity;
import com.dalsatix.android.gaiagps.maps.SavedMapsListActivity;

import java.lang.ref.WeakReference;

public class MainTabActivity extends TabActivity {
    /**
     * Static but weak, so other classes can reach the tab widget without keeping this activity
     * alive.
     */
    private static WeakReference<TabWidget> sTabWidgetRef;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        TabHost tabHost = getTabHost(); // The activity TabHost
        TabHost.TabSpec spec; // Reusable TabSpec for each tab

        // map tab
        String title = getString(R.string.title_map_activity);
        spec = tabHost
                .newTabSpec(title)
                .setIndicator(title, getResources().getDrawable(R.drawable.ic_tab_map))
                .setContent(
                        new Intent(this, MapActivity.class));
        tabHost.addTab(spec);

        // saved tab
        title = getString(R.string.title_saved_list);
        spec = tabHost
                .newTabSpec(title)
                .setIndicator(title, getResources().getDrawable(R.drawable.ic_tab_saved))
                .setContent(
                        new Intent(this, SavedMapsListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        tabHost.addTab(spec);

        // cleanup before reassigning our tab widget weak reference
        if (sTabWidgetRef != null) sTabWidgetRef.clear();
        sTabWidgetRef = new WeakReference<TabWidget>(tabHost.getTabWidget());
    }

    @Override
    protected void onDestroy() {
        // Nulled so getTabWidgetInstance returns null once this activity is gone, unless a newer
        // instance has set its own widget since.
        if (sTabWidgetRef != null && sTabWidgetRef.get() == getTabWidget()) {
            sTabWidgetRef.clear();
            sTabWidgetRef = null;
        }
        super.onDestroy();
    }

    /**
     * Returns null before onCreate, after onDestroy, or once the widget is collected; callers must
     * check.
     */
    public static TabWidget getTabWidgetInstance() {
        return (sTabWidgetRef != null ? sTabWidgetRef.get() : null);
    }
}
