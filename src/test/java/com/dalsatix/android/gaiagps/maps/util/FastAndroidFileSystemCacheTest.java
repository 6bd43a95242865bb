/*
 * Checks FastAndroidFileSystemCache in two modes, the size-limited network cache and a saved-map
 * cache named by a download id, and checks that CustomMemoryCache teardown drops its tiles. Tiles
 * are written under the temporary folder at paths built from the tile URL, and the assertions look
 * at those files directly.
 */
package com.dalsatix.android.gaiagps.maps.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FastAndroidFileSystemCacheTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	private final Context mContext = RuntimeEnvironment.getApplication();

	private static String key(int i) {
		return "http://a.tah.openstreetmap.org/Tiles/tile/12/" + i + "/5.png";
	}

	@Test
	public void networkCacheEvictsTheOldestTilesAndTheirFiles() {
		File dir = mFolder.getRoot();
		FastAndroidFileSystemCache cache = new FastAndroidFileSystemCache(mContext, "network_cache", dir, 100, false);
		// With a limit of 100 and tiles of 60 bytes only one tile fits: 60 plus 60 is 120, over
		// the limit, so every write from the second on evicts the tile before it.
		for (int i = 1; i <= 51; i++) {
			cache.cache(key(i), new byte[60], 2);
		}
		assertFalse(cache.contains(key(1)));
		// each write deletes the files it evicts: write 2 evicted tile 1, write 51 tile 50
		assertFalse(new File(dir, "http_a_tah_openstreetmap_org/Tiles/tile/12/1/5_png").exists());
		assertFalse(new File(dir, "http_a_tah_openstreetmap_org/Tiles/tile/12/50/5_png").exists());
		assertTrue(cache.contains(key(51)));
		assertArrayEquals(new byte[60], cache.get(key(51)));
	}

	@Test
	public void savedMapCacheKeepsEverythingAndReadOnlyCachesIgnoreWrites() {
		File dir = mFolder.getRoot();
		// The limit is the same as above, but with the name 7 all 51 tiles of 60 bytes stay, so
		// this cache does not evict by size.
		FastAndroidFileSystemCache saved = new FastAndroidFileSystemCache(mContext, "7", dir, 100, false);
		for (int i = 1; i <= 51; i++) {
			saved.cache(key(i), new byte[60], 2);
		}
		assertTrue(saved.contains(key(1)));
		// The writable cache is torn down before the same name and folder are opened again
		// read-only.
		saved.deinitialize();

		FastAndroidFileSystemCache readOnly = new FastAndroidFileSystemCache(mContext, "7", dir, 100, true);
		readOnly.cache(key(99), new byte[1], 2);
		assertFalse(readOnly.contains(key(99)));
		// Once its file is deleted, tile 2 reads back as null even though it was cached.
		new File(dir, "http_a_tah_openstreetmap_org/Tiles/tile/12/2/5_png").delete();
		assertNull(readOnly.get(key(2)));
	}

	@Test
	public void memoryCacheTeardownDropsItsTiles() {
		CustomMemoryCache memory = new CustomMemoryCache(1000);
		memory.cache(key(1), new byte[10], 2);
		memory.cache(key(2), new byte[10], 2);
		memory.deinitialize();
		assertFalse(memory.contains(key(1)));
		assertNull(memory.get(key(2)));
	}
}
