// Stand-in for Google Play services: geofences and initial trigger for GeofencingApi, see README.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {
	public static final int INITIAL_TRIGGER_ENTER = 1;

	private final List<Geofence> geofences;
	private final int initialTrigger;

	private GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
		this.geofences = geofences;
		this.initialTrigger = initialTrigger;
	}

	List<Geofence> getGeofences() {
		return geofences;
	}

	int getInitialTrigger() {
		return initialTrigger;
	}

	public static class Builder {
		private final List<Geofence> geofences = new ArrayList<>();
		/**
		 * Starts at 0 in this stub, unlike Play services, whose builder defaults to
		 * INITIAL_TRIGGER_ENTER | INITIAL_TRIGGER_DWELL.
		 */
		private int initialTrigger;

		public Builder setInitialTrigger(int initialTrigger) {
			this.initialTrigger = initialTrigger;
			return this;
		}

		public Builder addGeofences(List<Geofence> geofences) {
			this.geofences.addAll(geofences);
			return this;
		}

		// Like Play services, a request without geofences is refused
		public GeofencingRequest build() {
			if (geofences.isEmpty())
				throw new IllegalArgumentException("No geofence has been added to this request.");
			return new GeofencingRequest(new ArrayList<>(geofences), initialTrigger);
		}
	}
}
