// Stand-in for Unity Ads 1.x: what the ad service tells the app.
package com.unity3d.ads.android;

public interface IUnityAdsListener {
	void onHide();

	void onShow();

	void onVideoStarted();

	void onVideoCompleted(String itemKey, boolean skipped);

	void onFetchCompleted();

	void onFetchFailed();
}
