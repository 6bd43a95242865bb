// Stand-in for the map library's memory cache: an LRU bounded by the total bytes held.
package com.nutiteq.cache;

import java.util.Hashtable;

/**
 * An LRU byte cache bounded by maxBytes: cache and get move an entry to the mru end, cache drops
 * any entry larger than maxBytes and evicts from the lru end until size fits, and the int
 * arguments are ignored.
 */
public class MemoryCache implements Cache {
	private final int maxBytes;
	private int size;
	private Hashtable<String, CacheItem> cache = new Hashtable<String, CacheItem>();
	// most and least recently used ends of the list, linked through previous (towards mru) and next
	private CacheItem mru;
	private CacheItem lru;

	public MemoryCache(int maxBytes) {
		this.maxBytes = maxBytes;
	}

	public synchronized void cache(String key, byte[] data, int ignored) {
		CacheItem old = cache.remove(key);
		if (old != null) unlink(old);
		if (data.length > maxBytes) return;
		CacheItem item = new CacheItem(key, data);
		cache.put(key, item);
		pushMru(item);
		size += item.size;
		while (size > maxBytes && lru != null) {
			CacheItem victim = lru;
			cache.remove(victim.key);
			unlink(victim);
		}
	}

	public synchronized boolean contains(String key) {
		return cache.containsKey(key);
	}

	public synchronized boolean contains(String key, int ignored) {
		return cache.containsKey(key);
	}

	public synchronized byte[] get(String key) {
		CacheItem item = cache.get(key);
		if (item == null) return null;
		unlink(item);
		pushMru(item);
		size += item.size;
		return item.data;
	}

	public void initialize() {
	}

	public synchronized void deinitialize() {
		cache.clear();
		mru = lru = null;
		size = 0;
	}

	private void pushMru(CacheItem item) {
		item.previous = null;
		item.next = mru;
		if (mru != null) mru.previous = item;
		mru = item;
		if (lru == null) lru = item;
	}

	private void unlink(CacheItem item) {
		if (item.previous != null) item.previous.next = item.next;
		else mru = item.next;
		if (item.next != null) item.next.previous = item.previous;
		else lru = item.previous;
		item.previous = item.next = null;
		size -= item.size;
	}
}
