// Stand-in for the map library's memory cache entry: a node of the LRU list.
package com.nutiteq.cache;

public class CacheItem {
	final String key;
	final int size;
	byte[] data;
	CacheItem previous;
	CacheItem next;

	CacheItem(String key, byte[] data) {
		this.key = key;
		this.data = data;
		this.size = data.length;
	}
}
