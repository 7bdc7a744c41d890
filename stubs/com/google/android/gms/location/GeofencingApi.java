// Stand-in for Google Play services: checks geofences against GPS locations from LocationManager, see README.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class GeofencingApi {
	private final List<Watch> watches = new ArrayList<>();

	GeofencingApi() {
	}

	// Watches GPS on its own, so fused updates can be removed. Adding again with the same intent replaces the earlier geofences.
	public void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
		Context context = client.getContext();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (int i = watches.size() - 1; i >= 0; i--) {
			Watch old = watches.get(i);
			if (old.lm == lm && old.intent.equals(intent)) {
				lm.removeUpdates(old);
				watches.remove(i);
			}
		}
		Watch w = new Watch(context, lm, request, intent);
		watches.add(w);
		// Fixes come from GPS alone, on every change with no minimum time or distance; Play
		// services geofencing is not tied to one provider.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, w, Looper.getMainLooper());
	}

	private static class Watch implements android.location.LocationListener {
		final Context context;
		final LocationManager lm;
		final PendingIntent intent;
		final boolean initialEnter;
		final List<CircularGeofence> fences = new ArrayList<>();
		// Null until the first location
		boolean[] inside;

		Watch(Context context, LocationManager lm, GeofencingRequest request, PendingIntent intent) {
			this.context = context;
			this.lm = lm;
			this.intent = intent;
			this.initialEnter = (request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0;
			for (Geofence g : request.getGeofences())
				fences.add((CircularGeofence) g);
		}

		@Override
		public void onLocationChanged(Location l) {
			boolean first = inside == null;
			if (first)
				inside = new boolean[fences.size()];
			ArrayList<String> entered = new ArrayList<>();
			ArrayList<String> exited = new ArrayList<>();
			float[] d = new float[1];
			for (int i = 0; i < fences.size(); i++) {
				CircularGeofence f = fences.get(i);
				Location.distanceBetween(f.latitude, f.longitude, l.getLatitude(), l.getLongitude(), d);
				// Inside means strictly closer than the radius, and this stub has no dwell
				// transition or loitering delay, both of which Play services supports.
				boolean in = d[0] < f.radius;
				boolean enter = in && (first ? initialEnter : !inside[i]);
				boolean exit = !in && !first && inside[i];
				inside[i] = in;
				if (enter && (f.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0)
					entered.add(f.requestId);
				if (exit && (f.transitionTypes & Geofence.GEOFENCE_TRANSITION_EXIT) != 0)
					exited.add(f.requestId);
			}
			send(Geofence.GEOFENCE_TRANSITION_ENTER, entered);
			send(Geofence.GEOFENCE_TRANSITION_EXIT, exited);
		}

		private void send(int transition, ArrayList<String> ids) {
			if (ids.isEmpty())
				return;
			Intent fillIn = new Intent();
			fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
			fillIn.putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, ids);
			try {
				intent.send(context, 0, fillIn);
			} catch (PendingIntent.CanceledException e) {
				// Nobody to tell
			}
		}
	}
}
