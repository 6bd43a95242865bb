/*
 * Checks the suggestions the search dialog receives. Rows are inserted with only
 * SUGGEST_COLUMN_TEXT_1, and one search_count is raised through an update by id. The suggest query
 * must then return only the queries starting with the typed text, the highest count first.
 */
package com.dalsatix.android.gaiagps.maps.search;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapSearchSuggestionProviderTest {
	private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

	private long insert(String query) {
		ContentValues values = new ContentValues();
		values.put(SearchManager.SUGGEST_COLUMN_TEXT_1, query);
		return ContentUris.parseId(mResolver.insert(MapSearchSuggestionProvider.CONTENT_URI, values));
	}

	@Test
	public void suggestionsStartWithTheTypedTextMostSearchedFirst() {
		insert("Zermatt");
		long zurich = insert("Zurich");
		insert("Bern");
		ContentValues count = new ContentValues();
		count.put("search_count", 3);
		// Raising Zurich to 3 puts it ahead of Zermatt, although Zermatt was inserted first; Bern
		// does not start with Z and is left out.
		mResolver.update(ContentUris.withAppendedId(MapSearchSuggestionProvider.CONTENT_URI, zurich), count, null, null);

		// what the search dialog asks for, with searchSuggestSelection " ? "
		Uri uri = Uri.parse("content://" + MapSearchSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		// The typed text arrives as the selection argument, while the selection itself is just " ?
		// ".
		Cursor c = mResolver.query(uri, null, " ? ", new String[] { "Z" }, null);
		List<String> found = new ArrayList<String>();
		while (c.moveToNext()) {
			found.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
		}
		c.close();
		assertEquals(List.of("Zurich", "Zermatt"), found);
	}
}
