// Stand-in for Google Play services: entry points of the location APIs, see README.
package com.google.android.gms.location;

public class LocationServices {
	// Token for GoogleApiClient.Builder.addApi
	public static final Object API = new Object();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
	public static final GeofencingApi GeofencingApi = new GeofencingApi();

	private LocationServices() {
	}
}
