// Stand-in for the map library's cache interface: called members only.
package com.nutiteq.cache;

public interface Cache {
	void cache(String key, byte[] data, int size);

	boolean contains(String key);

	boolean contains(String key, int size);

	byte[] get(String key);

	void initialize();

	void deinitialize();
}
