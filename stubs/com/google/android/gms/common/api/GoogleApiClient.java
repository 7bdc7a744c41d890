// Stand-in for Google Play services: a client that always connects, keeping its Context for the location APIs, see README.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

		public Builder(Context context) {
			this.context = context;
		}

		// Any API is accepted; there is nothing to set up.
		public Builder addApi(Object api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
			callbacks.add(callback);
			return this;
		}

		// Connecting never fails, so the listener is never called.
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context, callbacks);
		}
	}

	private final Context context;
	private final List<ConnectionCallbacks> callbacks;
	private boolean connecting;
	private boolean connected;

	private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
		this.context = context;
		this.callbacks = new ArrayList<>(callbacks);
	}

	// The location APIs reach LocationManager through this.
	public Context getContext() {
		return context;
	}

	// Connected once the posted onConnected runs on the main looper.
	public void connect() {
		if (connected || connecting)
			return;
		connecting = true;
		new Handler(Looper.getMainLooper()).post(() -> {
			// disconnect() came first
			if (!connecting)
				return;
			connecting = false;
			connected = true;
			// The hint is always null and the connection always succeeds in this stub; the Play
			// services client can instead report to the failed listener or call
			// onConnectionSuspended.
			for (ConnectionCallbacks c : callbacks)
				c.onConnected(null);
		});
	}

	public boolean isConnected() {
		return connected;
	}

	public void disconnect() {
		connecting = false;
		connected = false;
	}
}
