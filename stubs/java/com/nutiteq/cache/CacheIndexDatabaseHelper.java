// Stand-in for the map library's SQLite index of cached files: called members only.
package com.nutiteq.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class CacheIndexDatabaseHelper extends SQLiteOpenHelper {
	private static final String TABLE = "cache_index";

	private SQLiteDatabase database;

	public CacheIndexDatabaseHelper(Context context, String name) {
		super(context, name, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (cache_key TEXT PRIMARY KEY, used_timestamp INTEGER, "
				+ "resource_path TEXT, resource_size INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void open() {
		database = getWritableDatabase();
	}

	@Override
	public void close() {
		super.close();
		database = null;
	}

	/**
	 * Adds the entry, then drops least recently used rows while the indexed sizes add up to more
	 * than cacheSize bytes. Returns the resource paths of the dropped rows.
	 */
	public List<String> addToIndex(String key, String path, int size, int cacheSize) {
		ContentValues values = new ContentValues();
		values.put("cache_key", key);
		values.put("used_timestamp", System.currentTimeMillis());
		values.put("resource_path", path);
		values.put("resource_size", size);
		database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);

		List<String> evicted = new ArrayList<String>();
		long total = DatabaseUtils.longForQuery(database, "SELECT IFNULL(SUM(resource_size), 0) FROM " + TABLE, null);
		if (total <= cacheSize) return evicted;
		Cursor c = database.query(TABLE, new String[] {"cache_key", "resource_path", "resource_size"},
				null, null, null, null, "used_timestamp, rowid");
		try {
			while (total > cacheSize && c.moveToNext()) {
				database.delete(TABLE, "cache_key = ?", new String[] {c.getString(0)});
				evicted.add(c.getString(1));
				total -= c.getLong(2);
			}
		} finally {
			c.close();
		}
		return evicted;
	}

	public boolean containsKey(String key) {
		return DatabaseUtils.queryNumEntries(database, TABLE, "cache_key = ?", new String[] {key}) > 0;
	}

	/** Returns the stored path for the key ("" when absent) and marks the entry as just used. */
	public String getRespourcePathForKey(String key) {
		String[] args = {key};
		Cursor c = database.query(TABLE, new String[] {"resource_path"}, "cache_key = ?", args, null, null, null);
		try {
			if (!c.moveToFirst()) return "";
			ContentValues values = new ContentValues();
			values.put("used_timestamp", System.currentTimeMillis());
			database.update(TABLE, values, "cache_key = ?", args);
			return c.getString(0);
		} finally {
			c.close();
		}
	}
}
