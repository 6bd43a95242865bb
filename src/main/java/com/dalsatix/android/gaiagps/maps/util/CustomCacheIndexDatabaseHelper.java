/*
 * Extends the cache index helper so that adding an entry only inserts an index row and never
 * reports files to delete. open() lets the parent open its database and then copies the parent's
 * private handle into mDatabase by reflection. addToIndex writes through that handle and close()
 * clears it, so addToIndex may only be called between open() and close().
 */
package com.dalsatix.android.gaiagps.maps.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.nutiteq.cache.CacheIndexDatabaseHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class CustomCacheIndexDatabaseHelper extends CacheIndexDatabaseHelper {
	private static final String	CACHE_INDEX_TABLE			= "cache_index";
	private static final String	KEY_CACHE_KEY				= "cache_key";
	private static final String	KEY_USED_TIMESTAMP			= "used_timestamp";
	private static final String	KEY_RESOURCE_PATH			= "resource_path";
	private static final String	KEY_RESOURCE_SIZE			= "resource_size";
	
	/**
	 * One empty list, made once, is returned by every addToIndex call, so callers must not add to
	 * it.
	 */
	private ArrayList<String>	mEmptyList;
	private SQLiteDatabase		mDatabase;
	
	public CustomCacheIndexDatabaseHelper(Context context, String name) {
		super(context, name);
		mEmptyList = new ArrayList<String>(0);
	}
	
	/**
	 * Inserts the entry without evicting anything, so no files are ever reported for deletion.
	 */
	@Override
	public List<String> addToIndex(String cacheKey, String resourcePath, int resourceSize, int cacheSize) {
		final ContentValues values = new ContentValues();
		values.put(KEY_CACHE_KEY, cacheKey);
		values.put(KEY_RESOURCE_PATH, resourcePath);
		values.put(KEY_RESOURCE_SIZE, resourceSize);
		values.put(KEY_USED_TIMESTAMP, Long.valueOf(System.currentTimeMillis()));
		mDatabase.insert(CACHE_INDEX_TABLE, null, values);

		return mEmptyList;
	}

	@Override
	public void open() {
		// The parent opens first, so its database field is read only after it has been set up.
		super.open();
		try {
			// the parent keeps its database private, so fetch it by reflection
			final Field field = CacheIndexDatabaseHelper.class.getDeclaredField("database");
			field.setAccessible(true);
			mDatabase = (SQLiteDatabase)field.get(this);
		} catch (Exception e) {
			// A reflection failure, such as the field being absent, is rethrown unchecked, so
			// open() fails instead of leaving mDatabase null.
			throw new RuntimeException(e);
		}

	}

	@Override
	public void close() {
		super.close();
		mDatabase = null;
	}
}
