/*
 * Covers the saved-maps screens and the download service behind them. setUp binds the service and
 * saves one small map, "Lake", through TestHost.saveMap. Tests then move records between states by
 * writing the status column through the content provider, and drive the list, details, map and
 * live-folder screens. Row actions are found by building each row's context menu and matching
 * every item's group id against string ids. Service work is polled for with waitUntil, and the
 * list picks up provider changes only after about 3.5 s of idling.
 */
package com.dalsatix.android.gaiagps.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.LiveFolders;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.dalsatix.android.gaiagps.TestHost;
import com.dalsatix.android.gaiagps.beta.R;
import com.dalsatix.android.gaiagps.livefolder.LiveFolderActivity;
import com.dalsatix.android.gaiagps.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.maps.download.MapDownloadService;
import com.dalsatix.android.gaiagps.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.maps.util.FastAndroidFileSystemCache;
import com.dalsatix.android.gaiagps.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.util.ApplicationGlobals;
import com.nutiteq.components.MapTile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SavedMapsTest {
	private MapDownloadService mService;
	private MapDownloadInfo mSaved;

	@Before
	public void setUp() throws Exception {
		TestHost.prepare();
		mService = TestHost.bindDownloadService();
		mSaved = TestHost.saveMap(mService, "Lake", 47.3, 8.6);
		// Every later check treats 11 as the status of a finished save, so setUp stops here if
		// saving failed.
		assertEquals(11, mSaved.mStatus);
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void setStatus(int id, int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		// Only the status column changes, and the URI selects the row by id.
		mService.getContentResolver().update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, id),
				values, null, null);
	}

	private static MapDownloadInfo info(int id) {
		// Returns null once the record is gone, which is what the delete tests wait for.
		return MapUtils.getMapDownloadInfo(id, null, null);
	}

	/** The actions a long press on the row offers, by their string ids. */
	private static List<MenuItem> contextMenu(View row) {
		// ContextMenuBuilder is Android's internal menu class, and the row fills it as a long
		// press would.
		ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
		row.createContextMenu(menu);
		List<MenuItem> items = new ArrayList<MenuItem>();
		for (int i = 0; i < menu.size(); i++) {
			items.add(menu.getItem(i));
		}
		return items;
	}

	private static List<Integer> actions(View row) {
		List<Integer> actions = new ArrayList<Integer>();
		for (MenuItem item : contextMenu(row)) {
			// Group ids are compared with string resource ids, so each action's group id is the
			// string id of its label.
			actions.add(item.getGroupId());
		}
		return actions;
	}

	private static MenuItem action(View row, int actionId) {
		for (MenuItem item : contextMenu(row)) {
			if (item.getGroupId() == actionId) {
				return item;
			}
		}
		// A missing action fails the test and names the id that was sought.
		throw new AssertionError("no action " + actionId);
	}

	@Test
	public void listShowsEachMapWithTheActionsItsStateAllows() throws Exception {
		int paused = TestHost.saveMap(mService, "Hills", 46.5, 7.5).mId;
		// 3 is the status that pausing stores, as the pause test shows, so Hills is listed as
		// paused.
		setStatus(paused, 3);
		SavedMapsListActivity list = Robolectric.buildActivity(SavedMapsListActivity.class).setup().get();
		ListView listView = list.getListView();
		// newest first
		View hills = listView.getAdapter().getView(0, null, listView);
		View lake = listView.getAdapter().getView(1, null, listView);
		assertEquals("Hills", ((TextView) hills.findViewById(R.id.line1)).getText().toString());
		assertEquals(list.getString(R.string.download_paused), ((TextView) hills.findViewById(R.id.line2)).getText().toString());
		// A paused map offers resume, restart and delete, while the finished Lake offers open and
		// delete.
		assertEquals(List.of(R.string.download_action_resume, R.string.download_action_restart, R.string.download_action_delete),
				actions(hills));
		assertEquals(List.of(R.string.download_action_open_main_map, R.string.download_action_delete), actions(lake));

		// resume queues it again and the service downloads it
		list.onContextItemSelected(action(hills, R.string.download_action_resume));
		// Done means status 11 again, the same value as a fresh save.
		TestHost.waitUntil("resumed download", () -> info(paused).mStatus == 11);

		// delete asks first, then removes the map's row and folder
		list.onContextItemSelected(action(lake, R.string.download_action_delete));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.waitUntil("deleted map", () -> info(mSaved.mId) == null);
		// Deleting also removes the folder at the record's destination path.
		assertFalse(new File(mSaved.mDestinationPath).exists());
		// 3.5 s of simulated time must pass before the list refreshes and shows Hills alone.
		idle(3500);
		assertEquals(1, listView.getAdapter().getCount());
	}

	@Test
	public void deleteConfirmedAfterTheListIsRecreatedStillDeletes() {
		ActivityController<SavedMapsListActivity> controller = Robolectric.buildActivity(SavedMapsListActivity.class).setup();
		ListView listView = controller.get().getListView();
		controller.get().onContextItemSelected(action(listView.getAdapter().getView(0, null, listView), R.string.download_action_delete));
		// recreate builds a new activity instance, so the pending delete target must carry over
		// for the confirmation to act on it.
		controller.recreate();
		// Android builds the confirm dialog (102) again in the new screen
		controller.get().showDialog(102);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.waitUntil("deleted map", () -> info(mSaved.mId) == null);
	}

	@Test
	public void pauseIsStoredAndRestartFetchesEveryTileAgain() throws Exception {
		File dir = new File(mSaved.mDestinationPath);
		SavedMapsListActivity list = Robolectric.buildActivity(SavedMapsListActivity.class).setup().get();
		// Status 2 is written after the list opened, and the idle lets the list refresh so that
		// the row offers pause.
		setStatus(mSaved.mId, 2);
		// the list refreshes itself after a provider change
		idle(3500);
		View row = list.getListView().getAdapter().getView(0, null, list.getListView());
		list.onContextItemSelected(action(row, R.string.download_action_pause));
		idle(100);
		assertEquals(3, info(mSaved.mId).mStatus);

		// Status 23 is set so that the row offers restart.
		setStatus(mSaved.mId, 23);
		idle(3500);
		row = list.getListView().getAdapter().getView(0, null, list.getListView());
		list.onContextItemSelected(action(row, R.string.download_action_restart));
		// Restart resets the record to 1 and asks for the service; Robolectric records that start
		// instead of running it.
		TestHost.waitUntil("restarted download", () -> info(mSaved.mId).mStatus == 1);
		Intent start = shadowOf(list).getNextStartedService();
		assertEquals(MapDownloadService.class.getName(), start.getComponent().getClassName());
		// The recorded intent is passed by hand to the bound service, which then fetches every
		// tile again.
		mService.onStartCommand(start, 0, 1);
		TestHost.waitUntil("downloaded again", () -> info(mSaved.mId).mStatus == 11);
		// The map has 4 tiles.
		assertEquals(4, countTiles(dir));
	}

	private static int countTiles(File dir) {
		int count = 0;
		for (File file : dir.listFiles()) {
			// Tiles end in "_png" while the thumbnail is thumbnail.png, so only tiles are counted.
			count += file.isDirectory() ? countTiles(file) : (file.getName().endsWith("_png") ? 1 : 0);
		}
		return count;
	}

	@Test
	public void deleteAllRemovesEverySavedMap() throws Exception {
		TestHost.saveMap(mService, "Hills", 46.5, 7.5);
		SavedMapsListActivity list = Robolectric.buildActivity(SavedMapsListActivity.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.menu_delete_all);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Polls the database until no saved maps remain, then idles for the list refresh.
		TestHost.waitUntil("all deleted", () -> MapUtils.getListFromDatabase(list).length == 0);
		idle(3500);
		// With nothing saved, the adapter still returns a row at position 0 that carries the empty
		// message.
		View empty = list.getListView().getAdapter().getView(0, null, list.getListView());
		assertEquals(list.getString(R.string.error_no_saved_items), ((TextView) empty.findViewById(R.id.line1)).getText().toString());
	}

	@Test
	public void detailsShowTheMapKeepEditedNotesAndOpenIt() throws Exception {
		Intent intent = new Intent().putExtra("id", mSaved.mId);
		ActivityController<SavedMapDetailsActivity> controller =
				Robolectric.buildActivity(SavedMapDetailsActivity.class, intent).setup();
		SavedMapDetailsActivity details = controller.get();
		idle(100);
		assertEquals("Lake", ((TextView) details.findViewById(R.id.title)).getText().toString());
		// The size text includes the tile count of 4.
		assertTrue(((TextView) details.findViewById(R.id.size)).getText().toString().contains("4 tiles"));
		assertNotEquals(0, ((TextView) details.findViewById(R.id.created_on)).getText().length());
		assertTrue(((android.widget.ImageView) details.findViewById(R.id.thumbnail)).getDrawable() != null);

		((EditText) details.findViewById(R.id.notes)).setText("good swim");
		// Notes are written to the record's description on pause.
		controller.pause();
		assertEquals("good swim", info(mSaved.mId).mDescription);
		controller.resume();
		idle(100);
		assertTrue(((android.widget.ImageView) details.findViewById(R.id.thumbnail)).getDrawable() != null);

		details.findViewById(R.id.open_btn).performClick();
		Intent open = shadowOf(details).getNextStartedActivity();
		assertEquals("dalsatix.intent.action.MAP_DOWNLOAD_VIEW", open.getAction());
		assertEquals(mSaved.mId, open.getIntExtra("id", -1));
		// Opening hands off to the map with the view action and the id, and closes the details
		// screen.
		assertTrue(details.isFinishing());
	}

	@Test
	public void detailsMenuDeleteRemovesTheMap() throws Exception {
		SavedMapDetailsActivity details = Robolectric.buildActivity(SavedMapDetailsActivity.class,
				new Intent().putExtra("id", mSaved.mId)).setup().get();
		shadowOf(details).clickMenuItem(R.id.menu_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Delete finishes the screen once it is done, so waiting on isFinishing also covers the
		// removal.
		TestHost.waitUntil("deleted", details::isFinishing);
		assertNull(info(mSaved.mId));
	}

	@Test
	public void openingASavedMapDrawsItFromItsOwnCache() throws Exception {
		// The network cache is emptied first, so any tile drawn must come from the saved map's own
		// folder.
		MapUtils.deleteNetworkCache(mService);
		Intent open = new Intent("dalsatix.intent.action.MAP_DOWNLOAD_VIEW").putExtra("id", mSaved.mId);
		MapActivity map = Robolectric.buildActivity(MapActivity.class, open).setup().get();
		idle(100);
		assertEquals(47.3, map.getMapComponent().getMiddlePoint().getLat(), 0.0001);
		assertEquals(mSaved.mStartZoom, map.getMapComponent().getZoom());
		// The key names the tile one column right and one row down of the saved area's start at
		// zoom 12: start × 256 + 256 pixels divides back to start + 1.
		String centreKey = map.mMapSource.buildPath(mSaved.getParamInfo(12).mStartX * 256 + 256,
				mSaved.getParamInfo(12).mStartY * 256 + 256, 12);
		MapTile centre = null;
		// screenCache is private, so TestHost.field reads it by reflection; the loop keeps the
		// last tile with a matching key.
		for (MapTile tile : ((com.mgmaps.cache.ScreenCache) TestHost.field(map.getMapComponent(), "screenCache")).tiles) {
			if (tile.key.equals(centreKey)) {
				centre = tile;
			}
		}
		assertTrue(centre.imageData instanceof Bitmap);
		// A fresh cache over the network cache folder confirms that the tile was not fetched into
		// it.
		FastAndroidFileSystemCache network = new FastAndroidFileSystemCache(map, "network_cache",
				new File(MapUtils.getSDCardDestinationDir(), "Cache"), 5120000, true);
		assertFalse(network.contains(centreKey));

		// a saved map whose record is gone opens the preferred map at the last place
		open.putExtra("id", 9999);
		// The zoom must equal the stored last zoom, with 10 as the read's default.
		map = Robolectric.buildActivity(MapActivity.class, open).setup().get();
		assertEquals(ApplicationGlobals.sSharedPreferences.getInt("global.last.zoom", 10), map.getMapComponent().getZoom());
	}

	@Test
	public void liveFolderListsSavedMapsAndOpensTheirDetails() throws Exception {
		Intent create = new Intent(LiveFolders.ACTION_CREATE_LIVE_FOLDER);
		LiveFolderActivity folder = Robolectric.buildActivity(LiveFolderActivity.class, create).setup().get();
		// The activity answers the create request with a result intent whose data is the live
		// folder's URI.
		Intent result = shadowOf(folder).getResultIntent();
		assertEquals(LiveFolderActivity.CONTENT_URI, result.getData());

		Cursor c = folder.getContentResolver().query(result.getData(), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Lake", c.getString(c.getColumnIndex(LiveFolders.NAME)));
		long id = c.getLong(c.getColumnIndex(LiveFolders._ID));
		c.close();

		// The base intent plus a row id forms the URI that the details screen opens, so the
		// details screen accepts an id taken from the data as well as one from the "id" extra.
		Intent base = result.getParcelableExtra(LiveFolders.EXTRA_LIVE_FOLDER_BASE_INTENT);
		Intent view = new Intent(base.getAction(), ContentUris.withAppendedId(base.getData(), id));
		SavedMapDetailsActivity details = Robolectric.buildActivity(SavedMapDetailsActivity.class, view).setup().get();
		assertEquals("Lake", ((TextView) details.findViewById(R.id.title)).getText().toString());
	}
}
