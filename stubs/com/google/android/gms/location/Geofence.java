// Stand-in for Google Play services: a circular region watched by GeofencingApi, see README.
package com.google.android.gms.location;

public interface Geofence {
	long NEVER_EXPIRE = -1L;
	int GEOFENCE_TRANSITION_ENTER = 1;
	int GEOFENCE_TRANSITION_EXIT = 2;

	String getRequestId();

	class Builder {
		private String requestId;
		private double latitude;
		private double longitude;
		private float radius;
		private int transitionTypes;

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			return this;
		}

		// Ignored: geofences here never expire.
		public Builder setExpirationDuration(long millis) {
			return this;
		}

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			this.transitionTypes = transitionTypes;
			return this;
		}

		/**
		 * No checks here; the Play services builder throws IllegalArgumentException when the
		 * request ID, region or transitions are unset.
		 */
		public Geofence build() {
			return new CircularGeofence(requestId, latitude, longitude, radius, transitionTypes);
		}
	}
}
