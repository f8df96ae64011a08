// Stand-in for Google Play services' GoogleApiClient: connects when the services app is installed.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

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
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * The API argument is ignored, so the client connects the same way whichever APIs are
		 * added.
		 */
		public Builder addApi(Object api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private final Builder builder;
	private boolean connected = false;
	/** Whatever an API connected through this client must undo at disconnect. */
	public final List<Runnable> onDisconnect = new ArrayList<Runnable>();

	private GoogleApiClient(Builder builder) {
		this.builder = builder;
	}

	public Context getContext() {
		return builder.context;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// Connecting needs only the services app to be installed, and the failure result
				// never has a resolution.
				int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(builder.context);
				if (result == ConnectionResult.SUCCESS) {
					connected = true;
					for (ConnectionCallbacks callback : builder.callbacks) {
						callback.onConnected(null);
					}
				} else {
					for (OnConnectionFailedListener listener : builder.failedListeners) {
						listener.onConnectionFailed(new ConnectionResult());
					}
				}
			}
		});
	}

	public void disconnect() {
		connected = false;
		for (Runnable undo : onDisconnect) {
			undo.run();
		}
		onDisconnect.clear();
	}

	public boolean isConnected() {
		return connected;
	}
}
