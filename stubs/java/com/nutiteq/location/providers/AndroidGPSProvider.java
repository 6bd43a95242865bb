// Stand-in for the map library's LocationManager-backed location source: called members only.
package com.nutiteq.location.providers;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.nutiteq.components.WgsPoint;
import com.nutiteq.location.LocationMarker;
import com.nutiteq.location.LocationSource;
import com.nutiteq.log.Log;

/**
 * Keeps the last fix as a WgsPoint and passes each fix to the marker; start logs an
 * IllegalArgumentException from requestLocationUpdates instead of throwing it, and the provider
 * and status callbacks do nothing.
 */
public class AndroidGPSProvider implements LocationSource, LocationListener {
	private final LocationManager manager;
	private final String provider;
	private final long timeout;
	private WgsPoint location;
	private LocationMarker marker;

	public AndroidGPSProvider(LocationManager manager, String provider, long timeout) {
		this.manager = manager;
		this.provider = provider;
		this.timeout = timeout;
	}

	/** Requests the provider's updates (at most one per timeout ms) on the main looper. */
	public void start() {
		try {
			manager.requestLocationUpdates(provider, timeout, 0f, this, Looper.getMainLooper());
		} catch (IllegalArgumentException e) {
			Log.error("no location provider " + provider, e);
		}
	}

	public void quit() {
		manager.removeUpdates(this);
	}

	public WgsPoint getLocation() {
		return location;
	}

	public LocationMarker getLocationMarker() {
		return marker;
	}

	/** The new marker gets the last fix at once. */
	public void setLocationMarker(LocationMarker marker) {
		this.marker = marker;
		if (marker != null && location != null) marker.setLocation(location);
	}

	public void onLocationChanged(Location l) {
		location = new WgsPoint(l.getLongitude(), l.getLatitude());
		if (marker != null) marker.setLocation(location);
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
