/*
 * Stand-in for Google Analytics SDK v2 (com.google.analytics.tracking.android.Tracker): keeps and
 * logs the views and events it is given instead of sending them.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.util.Log;

public class Tracker {
	/** Views as given; events as "category|action|label|value". */
	public final List<String> views = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private final String mTrackingId;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void sendView(String screen) {
		views.add(screen);
		Log.v("Tracker", mTrackingId + " view " + screen);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		String e = category + "|" + action + "|" + label + "|" + value;
		events.add(e);
		Log.v("Tracker", mTrackingId + " event " + e);
	}
}
