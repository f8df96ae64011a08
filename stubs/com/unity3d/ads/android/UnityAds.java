// Stand-in for Unity Ads 1.x (an ad service): a shown video plays to its end unless hide() skips it first.
package com.unity3d.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/**
 * Unlike Unity Ads, which fetches ads over the network and reports later, init here reports the
 * fetch at once and nothing is drawn.
 */
public class UnityAds {
	private static IUnityAdsListener listener = null;
	private static boolean initialized = false;
	private static String zone = null;
	private static Runnable playing = null;
	private static final Handler handler = new Handler(Looper.getMainLooper());

	public static void init(Activity activity, String gameId, IUnityAdsListener adsListener) {
		listener = adsListener;
		initialized = true;
		listener.onFetchCompleted();
	}

	public static void changeActivity(Activity activity) {
	}

	public static void setListener(IUnityAdsListener adsListener) {
		listener = adsListener;
	}

	public static boolean setZone(String zoneId) {
		zone = zoneId;
		return true;
	}

	public static boolean canShow() {
		return initialized && playing == null;
	}

	public static boolean canShowAds() {
		return initialized;
	}

	public static boolean show(Map<String, Object> options) {
		if (!canShow()) {
			return false;
		}
		listener.onShow();
		listener.onVideoStarted();
		final String itemKey = zone;
		playing = new Runnable() {
			public void run() {
				playing = null;
				listener.onVideoCompleted(itemKey, false);
			}
		};
		handler.post(playing);
		return true;
	}

	public static boolean hide() {
		if (playing == null) {
			return false;
		}
		handler.removeCallbacks(playing);
		playing = null;
		listener.onVideoCompleted(zone, true);
		listener.onHide();
		return true;
	}
}
