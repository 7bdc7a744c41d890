// Stand-in for Google Play services: the update interval for FusedLocationProviderApi, see README.
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	/**
	 * Starts at 0 here, unlike Play services' one-hour default.
	 */
	private long interval;

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public long getInterval() {
		return interval;
	}

	// Ignored: updates always come from the GPS provider.
	public LocationRequest setPriority(int priority) {
		return this;
	}
}
