/*
 * Registration happens once per construction, off the UI thread, because register blocks on the
 * network. A success overwrites the static gcmId, which outlives the instance; an IOException only
 * logs and leaves gcmId as it was.
 */
package jp.co.jalmelin.sushi;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the app for push messages through Google Cloud Messaging when Google Play services is
 * on the device; the registration id is kept in gcmId.
 */
public class GCMHelper {
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	static String gcmId = "";

	private final Activity activity;

	GCMHelper(Activity activity) {
		this.activity = activity;
		// Without Play services no registration is tried, and only the status code is logged.
		if (checkPlayServices()) {
			registerInBackground();
		}
	}

	public boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			MainActivity.DebugLog("[GCMHelper] Google Play services is not available : " + resultCode);
			return false;
		}
		return true;
	}

	private void registerInBackground() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					gcmId = GoogleCloudMessaging.getInstance(activity).register(SENDER_ID);
					MainActivity.DebugLog("[GCMHelper] registered : " + gcmId);
				} catch (IOException e) {
					MainActivity.DebugLog("[GCMHelper] register failed : " + e.getMessage());
				}
				return null;
			}
		}.execute();
	}
}
