/*
 * Covers place search on the map. Searches arrive as ACTION_SEARCH intents through onNewIntent,
 * and PlaceGeocoder is installed as a Robolectric shadow seeded with two places in setUp. Results
 * appear as toasts while the map recentres on a found place. Each query is also counted in the
 * search suggestion provider, which is read back through its content URI.
 */
package com.dalsatix.android.gaiagps.maps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.dalsatix.android.gaiagps.PlaceGeocoder;
import com.dalsatix.android.gaiagps.TestHost;
import com.dalsatix.android.gaiagps.beta.R;
import com.dalsatix.android.gaiagps.maps.search.MapSearchSuggestionProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaceGeocoder.class)
public class MapSearchTest {
	private MapActivity mActivity;

	@Before
	public void setUp() {
		TestHost.prepare();
		PlaceGeocoder.addPlace("Zurich", 47.37, 8.54);
		PlaceGeocoder.addPlace("Biel/Bienne", 47.14, 7.25);
		mActivity = Robolectric.buildActivity(MapActivity.class).setup().get();
		// Three seconds get past the map's delayed setup before any search.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	private void search(String query) {
		// onNewIntent is called directly, the way a running screen receives a new search.
		mActivity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
	}

	private int searchCount(String query) {
		// The query is appended to the path as it is, so "Biel/Bienne" adds a slash; when there is
		// no row the count is 0.
		Cursor c = mActivity.getContentResolver().query(
				Uri.withAppendedPath(MapSearchSuggestionProvider.CONTENT_URI, query), null, null, null, null);
		try {
			return c.moveToFirst() ? c.getInt(c.getColumnIndex("search_count")) : 0;
		} finally {
			c.close();
		}
	}

	@Test
	public void foundPlaceIsCentredAndTheQueryCountedEvenWithASlash() {
		for (int count = 1; count <= 2; count++) {
			search("Biel/Bienne");
			// Polling is needed because the result toast appears only after the lookup completes.
			TestHost.waitUntil("search result", () -> "Found: Biel/Bienne".equals(ShadowToast.getTextOfLatestToast()));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(47.14, mActivity.getMapComponent().getMiddlePoint().getLat(), 0.0001);
			assertEquals(7.25, mActivity.getMapComponent().getMiddlePoint().getLon(), 0.0001);
			assertEquals(count, searchCount("Biel/Bienne"));
			// Clearing the toasts keeps the second pass from matching the first pass's toast; the
			// count then goes from 1 to 2.
			ShadowToast.reset();
		}
	}

	@Test
	public void unknownPlaceSaysNotFound() {
		search("Atlantis");
		TestHost.waitUntil("search result",
				() -> mActivity.getString(R.string.failure_not_found).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void secondSearchWhileOneRunsIsRefused() {
		search("Zurich");
		// With no idle between the two searches the first is still running, so the second is
		// refused at once with a toast.
		search("Atlantis");
		assertEquals(mActivity.getString(R.string.error_search_in_progress), ShadowToast.getTextOfLatestToast());
	}
}
