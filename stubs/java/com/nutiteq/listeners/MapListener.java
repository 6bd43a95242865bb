// Stand-in for the map library's map listener.
package com.nutiteq.listeners;

import com.nutiteq.components.WgsPoint;

public interface MapListener {
	void mapMoved();

	void mapClicked(WgsPoint wgs);
}
