/*
 * Extends the memory cache with a deinitialize that runs at most once per instance and empties the
 * parent's private state through reflection. It clears the key table, then walks the linked item
 * list from its most and its least recently used ends, replacing each item's data with an empty
 * array. Emptied items are tallied in a static counter that is logged. Reflected fields are looked
 * up once and kept in static fields shared by all instances.
 */
package com.dalsatix.android.gaiagps.maps.util;

import android.util.Log;

import com.nutiteq.cache.CacheItem;
import com.nutiteq.cache.MemoryCache;

import java.lang.reflect.Field;
import java.util.Hashtable;

public class CustomMemoryCache extends MemoryCache {
	private boolean mMemoryDeinitialized;
	private static Field sCacheField, sMruField, sLruField, sDataField, sPreviousField, sNextField;
	/**
	 * Reset at the start of each deinitialize and incremented once per item emptied.
	 */
	private static int	sObjectCount;

	public CustomMemoryCache(int cacheSize) {
		super(cacheSize);
	}

	@Override
	public void deinitialize() {
		if (mMemoryDeinitialized) {
			return;
		}
		sObjectCount = 0;
		try {
			if (sCacheField == null) {
				sCacheField = MemoryCache.class.getDeclaredField("cache");
				sCacheField.setAccessible(true);
			}
			@SuppressWarnings("unchecked")
			final Hashtable<String, CacheItem> cache = (Hashtable<String, CacheItem>)sCacheField.get(this);
			if (cache != null) {
				cache.clear();
			}
			if (sMruField == null) {
				sMruField = MemoryCache.class.getDeclaredField("mru");
				sMruField.setAccessible(true);
			}
			// The walk from the most recent end reaches every item linked to it. The walk from the
			// least recent end then stops at the first item that is already empty.
			freeCacheItem((CacheItem)sMruField.get(this));

			if (sLruField == null) {
				sLruField = MemoryCache.class.getDeclaredField("lru");
				sLruField.setAccessible(true);
			}
			freeCacheItem((CacheItem)sLruField.get(this));
			Log.d("GaiaGPS", "Memory cache cleared.. Total cahce items cleared.. " + sObjectCount);
		} catch (final Exception e) {
			// A reflection failure is only logged, and the flag below is still set, so
			// deinitialize never retries.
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
		if (sDataField == null) {
			sDataField = CacheItem.class.getDeclaredField("data");
			sDataField.setAccessible(true);
		}
		final byte[] data = (byte[])sDataField.get(cacheItem);
		// An empty array marks a visited item, which keeps the two-way recursion from looping. An
		// item that was empty to begin with also ends the walk, so its neighbours are not reached
		// through it.
		if (data.length <= 0) {
			return;
		}
		sDataField.set(cacheItem, new byte[0]);
		sObjectCount++;
		if (sPreviousField == null) {
			sPreviousField = CacheItem.class.getDeclaredField("previous");
			sPreviousField.setAccessible(true);
		}
		freeCacheItem((CacheItem)sPreviousField.get(cacheItem));
		if (sNextField == null) {
			sNextField = CacheItem.class.getDeclaredField("next");
			sNextField.setAccessible(true);
		}
		freeCacheItem((CacheItem)sNextField.get(cacheItem));
	}
}
