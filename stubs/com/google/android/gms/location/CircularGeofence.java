// Stand-in for Google Play services: the Geofence that Geofence.Builder builds, see README.
package com.google.android.gms.location;

final class CircularGeofence implements Geofence {
	final String requestId;
	final double latitude;
	final double longitude;
	final float radius;
	final int transitionTypes;

	CircularGeofence(String requestId, double latitude, double longitude, float radius, int transitionTypes) {
		this.requestId = requestId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.transitionTypes = transitionTypes;
	}

	@Override
	public String getRequestId() {
		return requestId;
	}
}
