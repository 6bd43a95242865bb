/*
 * Maps the integer map source IDs 0 to 5 to tile settings, a drawable and a display name, so the
 * three switches must stay in step when an ID is added. getMapSource builds a new MapSource on
 * each call from a URL template holding ZPARAM, XPARAM and YPARAM tokens and numeric arguments
 * passed through unchanged. getPreferredMapSource takes the ID from a global setting. An unknown
 * ID gives a null source, a fallback drawable and an empty name.
 */
package com.dalsatix.android.gaiagps.maps.util;

import android.content.Context;

import com.dalsatix.android.gaiagps.beta.R;
import com.dalsatix.android.gaiagps.maps.MapSource;
import com.dalsatix.android.gaiagps.util.ApplicationGlobals;

public class MapSourceFactory {

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private MapSourceFactory() {

	}

	/**
	 * Function to get  supported map tiles based on given map source ID.
	 * 
	 * @param mapSource the map source ID
	 * @return the map source, or null for an unknown ID
	 */
	public static MapSource getMapSource(int mapSource) {
		// Stays null for any ID outside 0 to 5, so callers must check the result.
		MapSource source = null;

		switch (mapSource) {
			case 0:
				source = new MapSource(mapSource, 
						"MyTopo",
						"http://mobilemaps.mytopo.com/tb/tilecache.py/1.0.0/topoG/ZPARAM/XPARAM/YPARAM.png",
						256,
						8,
						15,
						23,
						10000);
				break;
			case 1:
				source = new MapSource(mapSource, 
						"CloudMade", 
						"http://b.cycle-sandbox.example/tiles/cycle/ZPARAM/XPARAM/YPARAM.png", 
						256, 
						1, 
						17, 
						15, 
						0);
				break;
				
			case 2:
				source = new MapSource(mapSource, 
						"OpenStreetMap", 
						"http://a.tah.openstreetmap.org/Tiles/tile/ZPARAM/XPARAM/YPARAM.png", 
						256, 
						1, 
						18, 
						20, 
						10000);
				break;
	
			case 3:
				source = new MapSource(mapSource, 
						"CloudMade",
						"http://tile.cloudmade.com/CLOUD_MADE_KEY/1/256/ZPARAM/XPARAM/YPARAM.png", 
						256, 
						1, 
						18, 
						20, 
						10000);
				break;
	
			case 4:
				source = new MapSource(
						mapSource, 
						"CloudMade",
						"http://tiles.hs.cloudmade.com/CLOUD_MADE_KEY/996/256/ZPARAM/XPARAM/YPARAM.png", 
						256, 
						1, 
						18, 
						20, 
						1000);
				break;

			case 5:
				source = new MapSource(
						mapSource, 
						"CloudMade", 
						"http://a.tile.cloudmade.com/CLOUD_MADE_KEY/999/256/ZPARAM/XPARAM/YPARAM.png?1253694114", 
						256, 
						1, 
						18, 
						20, 
						10000);
				break;
			default:
				break;
		}

		return source;
	}
	
	public static int getMapSourceResourceId(int mapSource) {
		// Every branch, default included, overwrites this starting value, so an unknown ID gets
		// the drawable of ID 1.
		int resourceId = R.drawable.cloudmade_road;
		
		switch (mapSource) {
			case 0:
				resourceId = R.drawable.my_topo_topo;
				break;
	
			case 1:
				resourceId = R.drawable.cloudmade_topo;
			break;
	
			// IDs 2 and 3 share one drawable, as do IDs 4 and 5.
			case 2:
			case 3:
				resourceId = R.drawable.cloudmade_road;
				break;
	
			case 4:
				resourceId = R.drawable.cloudmade_shaded;
				break;

			case 5:
				resourceId = R.drawable.cloudmade_shaded;
				break;
	
			default:
				resourceId = R.drawable.cloudmade_topo;
				break;
		}

		return resourceId;
	}
	
	public static String getMapSourceName(int mapSource) {
		// There is no default case, so an unknown ID returns this empty string.
		String name = "";
		// The global context must be set before this runs, or getString is called on null.
		final Context context = ApplicationGlobals.sContext;
		
		switch (mapSource) {
			case 0:
				name = context.getString(R.string.map_title_mytopo);
				break;
	
			case 1:
				name = context.getString(R.string.map_title_cloudmade_topo);
				break;
	
			case 2:
				name = context.getString(R.string.map_title_openstreetmap_road);
				break;
	
			case 3:
				name = context.getString(R.string.map_title_cloudmade_road);
				break;
	
			case 4:
				name = context.getString(R.string.map_title_cloudmade_shaded);
				break;
	
			case 5:
				name = context.getString(R.string.map_title_cloudmade_midnight);
				break;
		}
		
		return name;
	}
	
	public static MapSource getPreferredMapSource() {
		// Returns null if the stored preference is not a known ID.
		return getMapSource(ApplicationGlobals.sPreferredMapSource);
	}
}
