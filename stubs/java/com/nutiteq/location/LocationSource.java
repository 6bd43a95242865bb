// Stand-in for the map library's location source interface.
package com.nutiteq.location;

import com.nutiteq.components.WgsPoint;

public interface LocationSource {
	void start();

	void quit();

	/** The last fix, null before the first one. */
	WgsPoint getLocation();

	LocationMarker getLocationMarker();

	void setLocationMarker(LocationMarker marker);
}
