// Stand-in for Google Play services: reads back the extras GeofencingApi puts on its PendingIntent, see README.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
	// Extras set by GeofencingApi
	static final String EXTRA_TRANSITION = "com.google.android.gms.location.stub.TRANSITION";
	static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.stub.REQUEST_IDS";

	private final int transition;
	private final List<Geofence> triggering = new ArrayList<>();

	private GeofencingEvent(Intent intent) {
		transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
		ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
		if (ids != null)
			for (String id : ids)
				triggering.add(() -> id);
	}

	public static GeofencingEvent fromIntent(Intent intent) {
		// A null intent throws NullPointerException in this stub, unlike Play services, where
		// fromIntent returns null.
		return new GeofencingEvent(intent);
	}

	// -1 when the intent carries no transition
	public int getGeofenceTransition() {
		return transition;
	}

	// Only getRequestId() is meaningful on these.
	public List<Geofence> getTriggeringGeofences() {
		return triggering;
	}
}
