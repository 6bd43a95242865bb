/*
 * Content provider over one SQLite table of past searches, one row per distinct text, with a
 * search count and modified time. query checks the path to choose between the search dialog's
 * suggestion lookup and an exact-text lookup. insert stamps the time, update changes a row by id,
 * and delete is refused.
 */
package com.dalsatix.android.gaiagps.maps.search;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Stored search queries. CONTENT_URI/&lt;query&gt; reads the row for exactly that text,
 * CONTENT_URI/&lt;id&gt; updates a row, and the search dialog's suggestion query lists the stored
 * queries that start with the typed text, most searched first.
 */
public class MapSearchSuggestionProvider extends ContentProvider {
	public static final String AUTHORITY = "gaiagps_suggestions";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/suggestions");

	private static final String TABLE = "suggestions";

	private SQLiteOpenHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// Version 1 with an empty onUpgrade; the table is created the first time the database
		// opens.
		mOpenHelper = new SQLiteOpenHelper(getContext(), "gaiagps_suggestions.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// TEXT UNIQUE makes a second insert of the same text fail, and insert then returns
				// null instead of a URI.
				db.execSQL("CREATE TABLE " + TABLE + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ SearchManager.SUGGEST_COLUMN_TEXT_1 + " TEXT UNIQUE NOT NULL, "
						+ "search_count INTEGER NOT NULL DEFAULT 1, modified_time BIGINT NOT NULL DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor cursor;
		if (uri.getPathSegments().contains(SearchManager.SUGGEST_URI_PATH_QUERY)) {
			// Uses selectionArgs when the search configuration supplies them, otherwise the path
			// segment after search_suggest_query. With neither, the text is empty and the pattern
			// % matches every row.
			String typed = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0]
					: (uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : "");
			// The text is also aliased as SUGGEST_COLUMN_QUERY so that picking a suggestion
			// searches that text. LIKE with a trailing % is a prefix match, and any % or _ the
			// user typed acts as a wildcard.
			cursor = db.rawQuery("SELECT " + BaseColumns._ID + ", " + SearchManager.SUGGEST_COLUMN_TEXT_1 + ", "
					+ SearchManager.SUGGEST_COLUMN_TEXT_1 + " AS " + SearchManager.SUGGEST_COLUMN_QUERY + " FROM " + TABLE
					+ " WHERE " + SearchManager.SUGGEST_COLUMN_TEXT_1 + " LIKE ?"
					+ " ORDER BY search_count DESC, modified_time DESC",
					new String[] { typed + "%" });
		} else {
			// Strips CONTENT_URI's path plus the slash, so /suggestions/paris gives paris. The
			// encoded path is used, so the text is compared as it appears percent-encoded.
			cursor = db.query(TABLE, projection, SearchManager.SUGGEST_COLUMN_TEXT_1 + " = ?",
					new String[] { uri.getEncodedPath().substring(CONTENT_URI.getEncodedPath().length() + 1) },
					null, null, sortOrder);
		}
		// Registers the cursor for change notifications on the exact URI it was queried with.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Copies the caller's values so that adding modified_time leaves their object unchanged.
		ContentValues row = new ContentValues(values);
		row.put("modified_time", System.currentTimeMillis());
		long id = mOpenHelper.getWritableDatabase().insert(TABLE, null, row);
		// SQLiteDatabase.insert returns -1 on failure, such as a UNIQUE conflict.
		return id == -1 ? null : ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// The id comes from the last path segment; the caller's selection and arguments are
		// ignored.
		return mOpenHelper.getWritableDatabase().update(TABLE, values, BaseColumns._ID + " = ?",
				new String[] { uri.getLastPathSegment() });
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Cannot delete " + uri);
	}

	@Override
	public String getType(Uri uri) {
		// Every URI reports the suggestion MIME type.
		return SearchManager.SUGGEST_MIME_TYPE;
	}
}
