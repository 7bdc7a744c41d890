// Stand-in for Google Play services: hands location on to Android's LocationManager, see README.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
	// One android listener per gms listener
	private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

	FusedLocationProviderApi() {
	}

	// GPS updates at the request's interval; asking again for the same listener replaces its request.
	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
		removeLocationUpdates(client, listener);
		android.location.LocationListener forward = listener::onLocationChanged;
		registered.put(listener, forward);
		// Only the interval is used here; the request's priority and fastest interval are dropped,
		// and the Play services call returns a PendingResult instead of void.
		locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
				forward, Looper.getMainLooper());
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener forward = registered.remove(listener);
		if (forward != null)
			locationManager(client).removeUpdates(forward);
	}

	private static LocationManager locationManager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}
}
