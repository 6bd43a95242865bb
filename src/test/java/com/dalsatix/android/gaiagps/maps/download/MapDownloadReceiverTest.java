/*
 * Checks three ways the download service gets started: the boot broadcast, the map activity
 * opening while a download is queued, and a connectivity broadcast that reports a connection.
 * Where a download was inserted first, earlier service starts are cleared, so each assertion sees
 * only the start under test.
 */
package com.dalsatix.android.gaiagps.maps.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dalsatix.android.gaiagps.TestHost;
import com.dalsatix.android.gaiagps.maps.MapActivity;
import com.dalsatix.android.gaiagps.maps.util.MapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MapDownloadReceiverTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	private Intent connectivity(boolean connected) {
		// Both the detailed and the plain state follow connected, on a Wi-Fi network, and the
		// result rides as EXTRA_NETWORK_INFO on a CONNECTIVITY_ACTION intent.
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
	}

	@Test
	public void bootRestartsTheServiceWhichRunsQueuedDownloads() throws Exception {
		TestHost.prepare();
		String dir = MapUtils.getSavedMapsDestinationDir("Alps");
		MapUtils.initDir(dir);
		int id = MapDownloadProviderTest.insert(mApp.getContentResolver(), "Alps", dir);
		// Clearing here makes getNextStartedService return only a start the receiver causes, not
		// one from the setup steps above.
		shadowOf(mApp).clearStartedServices();

		new MapDownloadReceiver().onReceive(mApp, new Intent("android.intent.action.BOOT_COMPLETED"));
		Intent start = shadowOf(mApp).getNextStartedService();
		assertEquals(MapDownloadService.class.getName(), start.getComponent().getClassName());

		// The service is run with the receiver's own intent, calling onCreate and then
		// onStartCommand with flags 0 and start id 1, so the queued download really runs; the wait
		// then polls until its status reaches 11.
		Robolectric.buildService(MapDownloadService.class, start).create().startCommand(0, 1);
		TestHost.waitUntil("downloaded", () -> MapUtils.getMapDownloadInfo(id, null, null).mStatus == 11);
	}

	@Test
	public void mapStartRestartsTheServiceWhenDownloadsArePending() {
		TestHost.prepare();
		MapDownloadProviderTest.insert(mApp.getContentResolver(), "Alps", "/x");
		shadowOf(mApp).clearStartedServices();
		Robolectric.buildActivity(MapActivity.class).setup();
		// The check follows 1.5 s of idling on the main looper, so a service start the activity
		// posts with a delay of up to that long is still counted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(MapDownloadService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void connectivityStartsTheServiceOnlyWhenConnected() {
		// A disconnected report starts nothing, so the next started service is null.
		new MapDownloadReceiver().onReceive(mApp, connectivity(false));
		assertNull(shadowOf(mApp).getNextStartedService());
		new MapDownloadReceiver().onReceive(mApp, connectivity(true));
		assertEquals(MapDownloadService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
	}
}
