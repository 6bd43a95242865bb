// Stand-in for the map library's cache chain: reads from the first cache holding a key, writes to all.
package com.nutiteq.cache;

public class CachingChain implements Cache {
	private final Cache[] caches;

	public CachingChain(Cache[] caches) {
		this.caches = caches;
	}

	public void cache(String key, byte[] data, int size) {
		for (Cache c : caches) c.cache(key, data, size);
	}

	public boolean contains(String key) {
		for (Cache c : caches) if (c.contains(key)) return true;
		return false;
	}

	public boolean contains(String key, int size) {
		for (Cache c : caches) if (c.contains(key, size)) return true;
		return false;
	}

	public byte[] get(String key) {
		for (Cache c : caches) {
			if (c.contains(key)) {
				byte[] data = c.get(key);
				if (data != null) return data;
			}
		}
		return null;
	}

	public void initialize() {
		for (Cache c : caches) c.initialize();
	}

	public void deinitialize() {
		for (Cache c : caches) c.deinitialize();
	}
}
