// Stand-in for Google Play services' fused location provider: it hands on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
	public static final Object API = new Object();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static class FusedLocationProviderApi {
		/** The newest last known fix of the device's providers, or null. */
		public Location getLastLocation(GoogleApiClient client) {
			LocationManager lm = locationManager(client);
			Location best = null;
			for (String provider : lm.getProviders(true)) {
				Location location = lm.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
			return best;
		}

		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
			final LocationManager lm = locationManager(client);
			final android.location.LocationListener forward = new android.location.LocationListener() {
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
				}

				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onProviderDisabled(String provider) {
				}
			};
			// Each enabled provider is asked for fixes at the request's interval, with no minimum
			// distance. A listener can therefore get fixes from several providers in turn, not one
			// fused stream, and the updates stop only when the client disconnects.
			for (String provider : lm.getProviders(true)) {
				lm.requestLocationUpdates(provider, request.interval, 0, forward, Looper.getMainLooper());
			}
			client.onDisconnect.add(new Runnable() {
				public void run() {
					lm.removeUpdates(forward);
				}
			});
		}

		private static LocationManager locationManager(GoogleApiClient client) {
			return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		}
	}
}
