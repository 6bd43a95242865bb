/*
 * A Robolectric shadow of Geocoder that answers name lookups from a static map that tests fill, so
 * searches need no network.
 */
package com.dalsatix.android.gaiagps;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The host's geocoding service for tests: answers the places a test names, nothing else. */
@Implements(Geocoder.class)
public class PlaceGeocoder {
	/**
	 * Static, so places added by one test stay for later tests in the same run.
	 */
	private static final Map<String, Address> sPlaces = new HashMap<String, Address>();

	public static void addPlace(String name, double lat, double lon) {
		Address address = new Address(Locale.US);
		address.setFeatureName(name);
		address.setLatitude(lat);
		address.setLongitude(lon);
		sPlaces.put(name, address);
	}

	@Implementation
	protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener) {
		List<Address> found = new ArrayList<Address>();
		// Only an exact name match is found, and the list holds at most one address whatever
		// maxResults is.
		if (sPlaces.containsKey(name)) {
			found.add(sPlaces.get(name));
		}
		// The listener is called at once on the calling thread, with an empty list for unknown
		// names.
		listener.onGeocode(found);
	}
}
