/*
 * AsyncTask that geocodes a place name. doInBackground takes the query and listener from its
 * arguments, asks Geocoder for one address and, if one is found, builds a Place with a blue-dot
 * icon at that point. onPostExecute hands the result to the listener and onCancelled reports the
 * cancellation. Any exception yields null.
 */
package com.dalsatix.android.gaiagps.maps.search;

import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.dalsatix.android.gaiagps.beta.R;
import com.dalsatix.android.gaiagps.util.ApplicationGlobals;
import com.nutiteq.components.Place;
import com.nutiteq.components.PlaceIcon;
import com.nutiteq.components.PlaceLabel;
import com.nutiteq.components.WgsPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Geocodes a place name in the background. Run as execute(query, listener); the listener gets the
 * place found, or null, or the cancellation.
 */
public class MapSearchTask extends AsyncTask<Object, Void, Place> {

	public interface MapSearchTaskListener {
		void onSearchTaskComplete(Place result);

		void onSearchTaskCanceled();
	}

	private MapSearchTaskListener mListener;

	@Override
	protected Place doInBackground(Object... params) {
		String query = (String) params[0];
		// The listener is stored only here, so a task cancelled before it runs reaches onCancelled
		// with a null listener, which that method checks for.
		mListener = (MapSearchTaskListener) params[1];
		try {
			List<Address> addresses = geocode(new Geocoder(ApplicationGlobals.sContext), query);
			// Checking isCancelled after the lookup skips building a Place; AsyncTask then calls
			// onCancelled instead of onPostExecute.
			if (addresses != null && !addresses.isEmpty() && !isCancelled()) {
				Address address = addresses.get(0);
				// Falls back to the query text when the address has no feature name.
				String label = address.getFeatureName() != null ? address.getFeatureName() : query;
				PlaceIcon icon = new PlaceIcon(BitmapFactory.decodeResource(ApplicationGlobals.sResources, R.drawable.blue_dot));
				// Place id 0, and the point's arguments go longitude first, then latitude.
				return new Place(0, new PlaceLabel(label), icon, new WgsPoint(address.getLongitude(), address.getLatitude()));
			}
		} catch (Exception e) {
			Log.e("GaiaGPS", "search failed for " + query, e);
		}
		return null;
	}

	/** Since API 33 the geocoder answers through a listener; older ones answer in place. */
	private static List<Address> geocode(Geocoder geocoder, String query) throws Exception {
		if (Build.VERSION.SDK_INT < 33) {
			return geocoder.getFromLocationName(query, 1);
		}
		// The listener fills the list and releases the latch. On error the list stays empty, which
		// the caller treats as no place found.
		final List<Address> result = new ArrayList<Address>();
		final CountDownLatch done = new CountDownLatch(1);
		geocoder.getFromLocationName(query, 1, new Geocoder.GeocodeListener() {
			public void onGeocode(List<Address> addresses) {
				result.addAll(addresses);
				done.countDown();
			}

			public void onError(String message) {
				Log.e("GaiaGPS", "geocoder: " + message);
				done.countDown();
			}
		});
		// The await result is ignored, so after 30 s without an answer the list is returned as it
		// stands, normally empty.
		done.await(30, TimeUnit.SECONDS);
		return result;
	}

	@Override
	protected void onPostExecute(Place result) {
		mListener.onSearchTaskComplete(result);
	}

	@Override
	protected void onCancelled() {
		if (mListener != null) {
			mListener.onSearchTaskCanceled();
		}
	}
}
