package jp.co.jalmelin.sushi;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Wraps the fused location provider. The owner must forward onResume and onPause, so the client is
 * connected only while the activity is in the foreground.
 */
public class LocationHelper implements LocationListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	
	/**
	 * The resolution activity's result comes back to OnActivityResult with this code. It must not
	 * clash with other request codes used by the activity.
	 */
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	
	// Req update about every 5 seconds
	private static final LocationRequest REQUEST = LocationRequest.create()
	        .setInterval(5000)         // 5 seconds
	        .setFastestInterval(16)
	        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	private GoogleApiClient mGoogleApiClient;
		
	LocationHelper() {
		
		mGoogleApiClient = new GoogleApiClient.Builder(MainActivity.getActivity())
			.addApi(LocationServices.API)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.build();
	}

	/**
	 * Only logs a successful resolution and does not reconnect; the next onResume's connect does
	 * that.
	 */
	public void OnActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case CONNECTION_FAILURE_RESOLUTION_REQUEST:
				switch (resultCode) {
					case Activity.RESULT_OK:
						MainActivity.DebugLog("LocationHelper::OnActivityResult : CONNECTION_FAILURE_RESOLUTION_REQUEST");
						break;
				}
		}
	}
		
	public void onResume() {
		mGoogleApiClient.connect();
	}
	
	public void onPause() {
		mGoogleApiClient.disconnect();
	}
		
	/**
	 * Null when the client is not connected. It may also be null while connected if no fix is
	 * known yet.
	 */
	public Location getLocation() {
		MainActivity.DebugLog("LocationHelper::GetUserLocation");
		if (mGoogleApiClient.isConnected()) {
			Location loadedLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			return loadedLocation;
		} else {
			return null;
		}
	}
	
	/**
	 * True only for SUCCESS; no error dialog is offered for recoverable states.
	 */
	public boolean servicesConnected() {
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(MainActivity.getActivity());
		// If Google Play services is available
		if (ConnectionResult.SUCCESS == resultCode) {
			// In debug mode, log the status
			MainActivity.DebugLog("[LocationHelper] Google Play services is available.");
			// Continue
			return true;
			// Google Play services was not available for some reason
		} else {
			MainActivity.DebugLog("[LocationHelper] Google Play services is not available.");
		}
		return false;
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onConnected(Bundle dataBundle) {
		MainActivity.DebugLog("Location service connected");
		// Updates are re-requested on every connect. onLocationChanged ignores them, so fixes are
		// read only through getLastLocation in getLocation.
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
				REQUEST, this);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
			MainActivity.DebugLog("Location service Connection failed");
			/*
			 * Google Play services can resolve some errors it detects. If the error
			 * has a resolution, try sending an Intent to start a Google Play
			 * services activity that can resolve error.
			 */
			if (connectionResult.hasResolution()) {
					// Needs the activity for the resolution screen. When there is no resolution,
					// the failure is only logged.
					try {
						// Start an Activity that tries to resolve the error
						connectionResult.startResolutionForResult(MainActivity.getActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
					}
					// Thrown if Google Play services canceled the original PendingIntent
					catch (IntentSender.SendIntentException e) {
						// Log the error
						e.printStackTrace();
					}
			}
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

} // Location helper
