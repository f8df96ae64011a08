// Stand-in for Google Analytics' Tracker: each hit, with its fields, is kept and logged as the service would receive it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final String trackingId;
	private String screenName = null;
	private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		hit.put("&tid", trackingId);
		if (screenName != null) {
			hit.put("&cd", screenName);
		}
		Log.d("Analytics", hit.toString());
		synchronized (sentHits) {
			sentHits.add(hit);
		}
	}

	/** The hits this tracker sent, oldest first. */
	public List<Map<String, String>> getSentHits() {
		synchronized (sentHits) {
			return new ArrayList<Map<String, String>>(sentHits);
		}
	}
}
