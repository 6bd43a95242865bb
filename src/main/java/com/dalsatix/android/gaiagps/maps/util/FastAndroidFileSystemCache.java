/*
 * Stores cache entries as files under a directory and keeps a key index in a database helper. The
 * cache named "network_cache" uses the library helper, while other caches use
 * CustomCacheIndexDatabaseHelper, which never returns paths to delete. Writes go to the file
 * first, then to the index, and the paths the index returns are then deleted. Reads look up the
 * stored path by key and load the file. The public methods are synchronized on the instance, and
 * cache, contains and get open the database on first use through getDatabase. deinitialize closes
 * it, and a later call reopens it.
 */
package com.dalsatix.android.gaiagps.maps.util;

import android.content.Context;
import android.util.Log;

import com.nutiteq.cache.Cache;
import com.nutiteq.cache.CacheIndexDatabaseHelper;
import com.nutiteq.utils.IOUtils;
import com.dalsatix.android.gaiagps.util.ApplicationGlobals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FastAndroidFileSystemCache implements Cache {
	/**
	 * Counts writes to the network cache only; the other caches leave it at zero.
	 */
	private int							mDeleteCount;
	private final Context				mContext;
	private final String				mCacheName;
	private final File					mCacheDir;
	private final CacheIndexDatabaseHelper	mDatabase;
	/**
	 * Passed unchanged to addToIndex on every write.
	 */
	private final int					mCacheSize;
	/**
	 * When set, cache() returns without writing, but reads still work.
	 */
	private final boolean				mReadOnly;
	private boolean						mDatabaseOpened;
	private final boolean				mIsNetworkCache;

	public FastAndroidFileSystemCache(Context context, String cacheName, File cacheDir, int cacheSizeKb, boolean readOnly) {
		mContext = context;
		mCacheName = cacheName;
		mCacheDir = cacheDir;
		mCacheSize = cacheSizeKb;
		mReadOnly = readOnly;
		mIsNetworkCache = "network_cache".equals(mCacheName);
		if (mIsNetworkCache) {
			mDatabase = new CacheIndexDatabaseHelper(context, cacheName);
		} else {
			mDatabase = new CustomCacheIndexDatabaseHelper(context, cacheName);
		}
	}

	@Override
	public synchronized void cache(String key, byte[] cacheable, int imageSize) {
		if (mReadOnly) {
			return;
		}
		final CacheIndexDatabaseHelper database = getDatabase();
		final String cacheableKey = normalizeKey(key);
		final File cacheFile = new File(mCacheDir, cacheableKey);
		// Normalized keys keep their slashes, so the nested parent directories must exist before
		// the file is opened.
		cacheFile.getParentFile().mkdirs();
		// every 50th network write takes this branch; both delete the files that the index evicts
		if (mIsNetworkCache && mDeleteCount % 50 == 0) {
			FileOutputStream fos = null;
			final List<String> imagesToDelete = new ArrayList<String>();
			try {
				fos = new FileOutputStream(cacheFile);
				fos.write(cacheable);
				// The index stores the original key with the normalized path, and the row is added
				// only after the bytes are written. A failed write therefore adds no index entry.
				imagesToDelete.addAll(database.addToIndex(key, cacheableKey, cacheable.length, mCacheSize));
				deleteFilesFromFileSystem(imagesToDelete);
			} catch (final IOException ioexception) {
				Log.e("GaiaGPS", "Error writing " + cacheableKey, ioexception);
				// Logged and rethrown unchecked; the finally block still closes the stream.
				throw new RuntimeException(ioexception);
			} finally {
				IOUtils.closeStream(fos);
			}
		} else {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(cacheFile);
				fos.write(cacheable);
				if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "FastAndroidFileSystemCache: file written to fs " + key);
				// Only the network cache's index evicts; the others return an empty list.
				deleteFilesFromFileSystem(database.addToIndex(key, cacheableKey, cacheable.length, mCacheSize));
				if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "FastAndroidFileSystemCache: file written to cache database " + key);
			} catch (final IOException ioexception) {
				Log.e("GaiaGPS", "Error writing " + cacheableKey, ioexception);
				throw new RuntimeException(ioexception);
			} finally {
				IOUtils.closeStream(fos);
				if (ApplicationGlobals.sLogV) Log.v("GaiaGPS", "FastAndroidFileSystemCache: file closed " + key);
			}
		}
		// The counter rises after each network write, so the first branch runs on writes 1, 51, 101
		// and so on (counts 0, 50, 100).
		if (mIsNetworkCache) {
			mDeleteCount++;
		}
	}

	private void deleteFilesFromFileSystem(List<String> imagesToDelete) {
		for (final String resourcePath : imagesToDelete) {
			final File fileToDelete = new File(mCacheDir, resourcePath);
			Log.d("GaiaGPS", "Deleting " + fileToDelete.getAbsolutePath());
			// A failed delete is only logged, so the loop goes on to the remaining paths.
			final boolean deleteSuccess = fileToDelete.delete();
			if (!deleteSuccess) {
				Log.d("GaiaGPS", "No success");
			}
		}
	}

	private String normalizeKey(String s) {
		return s.replaceAll("://", "_").replaceAll("[^a-zA-Z\\d/]", "_");
	}

	@Override
	public synchronized boolean contains(String key) {
		final CacheIndexDatabaseHelper database = getDatabase();
		// The index is queried with the raw key, matching what addToIndex stored.
		return database.containsKey(key);
	}

	@Override
	public synchronized boolean contains(String key, int imageSize) {
		// The image size is ignored.
		return contains(key);
	}

	@Override
	public synchronized void deinitialize() {
		if (mDatabaseOpened) {
			mDatabase.close();
			mDatabaseOpened = false;
			Log.d("GaiaGPS", "Database " + mCacheName + " closed");
		}
	}

	@Override
	public synchronized byte[] get(String key) {
		final CacheIndexDatabaseHelper database = getDatabase();
		final String fileName = database.getRespourcePathForKey(key);
		// An empty path from the index is treated as a miss.
		if ("".equals(fileName)) {
			return null;
		}
		final File resource = new File(mCacheDir, fileName);
		FileInputStream fis;
		try {
			fis = new FileInputStream(resource);
			return IOUtils.readFullyAndClose(fis);
		} catch (FileNotFoundException e) {
			// The file is gone while its key is still indexed, so the miss is logged and null
			// returned.
			Log.e("GaiaGPS", "Could not load " + key, e);
			return null;
		}
	}

	@Override
	public synchronized void initialize() {
		// The flag makes repeated calls do nothing until deinitialize clears it.
		if (!mDatabaseOpened) {
			mDatabase.open();
			mDatabaseOpened = true;
			Log.d("GaiaGPS", "Database " + mCacheName + " opened");
		}
	}

	private CacheIndexDatabaseHelper getDatabase() {
		if (!mDatabaseOpened) {
			initialize();
		}
		return mDatabase;
	}
}
