package com.dalsatix.android.gaiagps.maps.util;

import android.util.Log;

import com.nutiteq.cache.CacheItem;
import com.nutiteq.cache.MemoryCache;

import java.lang.reflect.Field;
import java.util.Hashtable;

/**
 * Memory cache whose teardown empties the parent's private hashtable and each item's byte data
 * through reflection.
 */
public class CustomMemoryCache extends MemoryCache {
	private boolean mMemoryDeinitialized;
	/**
	 * Field handles are looked up once and kept statically, so all instances share them.
	 */
	private static Field mCacheField, mMruField, mLruField, mDataField, mPreviousField, mNextField;
	/**
	 * Static count that is reset on each deinitialize and used only for the log line.
	 */
	private static int	mObjectCount;

	public CustomMemoryCache(int cacheSize) {
		super(cacheSize);
	}

	@Override
	public void deinitialize() {
		// Teardown runs at most once per instance, even if the reflection below failed.
		if (mMemoryDeinitialized) {
			return;
		}
		mObjectCount = 0;
		try {
			if (mCacheField == null) {
				mCacheField = MemoryCache.class.getDeclaredField("cache");
				mCacheField.setAccessible(true);
			}
			@SuppressWarnings("unchecked")
			final Hashtable<String, CacheItem> cache = (Hashtable<String, CacheItem>)mCacheField.get(this);
			if (cache != null) {
				cache.clear();
			}
			if (mMruField == null) {
				mMruField = MemoryCache.class.getDeclaredField("mru");
				mMruField.setAccessible(true);
			}
			// Starting at mru visits the whole linked list in both directions. The later lru call
			// then stops at once on an emptied item.
			freeCacheItem((CacheItem)mMruField.get(this));

			if (mLruField == null) {
				mLruField = MemoryCache.class.getDeclaredField("lru");
				mLruField.setAccessible(true);
			}
			freeCacheItem((CacheItem)mLruField.get(this));
			Log.d("GaiaGPS", "Memory cache cleared.. Total cahce items cleared.. " + mObjectCount);
		} catch (final Exception e) {
			// Reflection failures are only logged, and the instance is still marked deinitialized.
			Log.e("GaiaGPS", e.getMessage(), e);
		}
		mMemoryDeinitialized = true;
	}

	/**
	 * Empties the item's data and walks both neighbours; items already emptied stop the walk.
	 */
	private void freeCacheItem(CacheItem cacheItem) throws Exception {
		if (cacheItem == null) {
			return;
		}
		if (mDataField == null) {
			mDataField = CacheItem.class.getDeclaredField("data");
			mDataField.setAccessible(true);
		}
		final byte[] data = (byte[])mDataField.get(cacheItem);
		if (data.length <= 0) {
			return;
		}
		// The data is emptied before recursing. That marks the item as visited, so walking back
		// through previous or next stops here instead of looping forever.
		mDataField.set(cacheItem, new byte[0]);
		mObjectCount++;
		if (mPreviousField == null) {
			mPreviousField = CacheItem.class.getDeclaredField("previous");
			mPreviousField.setAccessible(true);
		}
		freeCacheItem((CacheItem)mPreviousField.get(cacheItem));
		if (mNextField == null) {
			mNextField = CacheItem.class.getDeclaredField("next");
			mNextField.setAccessible(true);
		}
		freeCacheItem((CacheItem)mNextField.get(cacheItem));
	}

	private void freeCacheItemNext(CacheItem cacheItem) throws Exception {
	}
}
