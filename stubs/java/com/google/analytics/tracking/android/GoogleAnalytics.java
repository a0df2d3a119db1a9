/*
 * Stand-in for Google Analytics SDK v2 (com.google.analytics.tracking.android.GoogleAnalytics):
 * only the members the app calls. Hands out one Tracker per tracking id; nothing is sent anywhere.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;
	private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) sInstance = new GoogleAnalytics();
		return sInstance;
	}

	public synchronized Tracker getTracker(String trackingId) {
		Tracker t = mTrackers.get(trackingId);
		if (t == null) mTrackers.put(trackingId, t = new Tracker(trackingId));
		return t;
	}
}
