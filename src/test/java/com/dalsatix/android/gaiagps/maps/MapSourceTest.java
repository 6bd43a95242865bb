/*
 * Checks MapSourceFactory directly: tile paths built from pixel coordinates and zoom, an absent
 * source 6 that still has an icon, and download caps that depend on the global pro flag.
 */
package com.dalsatix.android.gaiagps.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalsatix.android.gaiagps.beta.R;
import com.dalsatix.android.gaiagps.maps.util.MapSourceFactory;
import com.dalsatix.android.gaiagps.util.ApplicationGlobals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapSourceTest {

	@Test
	public void pathsNameTheTileUnderThePixel() {
		// Column and row are the pixel coordinates divided by 256: at zoom 12, 700 gives 2 and
		// 1300 gives 5.
		assertEquals("http://a.tah.openstreetmap.org/Tiles/tile/12/2/5.png",
				MapSourceFactory.getMapSource(2).buildPath(700, 1300, 12));
		// 255 and 256 sit on either side of a tile edge, giving column 0 and row 1.
		assertEquals("http://tile.cloudmade.com/YOUR_CLOUDMADE_API_KEY/1/256/3/0/1.png",
				MapSourceFactory.getMapSource(3).buildPath(255, 256, 3));
		assertNull(MapSourceFactory.getMapSource(6));
		assertEquals(R.drawable.cloudmade_topo, MapSourceFactory.getMapSourceResourceId(6));
	}

	@Test
	public void liteDownloadsStopAt200Tiles() {
		// sProVersion is global, so it is set back to false at the end for the tests that follow.
		ApplicationGlobals.sProVersion = false;
		assertEquals(200, MapSourceFactory.getMapSource(0).getMaxDownload());
		// Source 1 has a cap of 0 in lite mode.
		assertEquals(0, MapSourceFactory.getMapSource(1).getMaxDownload());
		ApplicationGlobals.sProVersion = true;
		assertEquals(10000, MapSourceFactory.getMapSource(0).getMaxDownload());
		ApplicationGlobals.sProVersion = false;
	}
}
