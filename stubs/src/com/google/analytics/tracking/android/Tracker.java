// Stand-in for the Google Analytics v2 Tracker (not served by any registry here): logs what it is given.
package com.google.analytics.tracking.android;

import android.util.Log;

public final class Tracker {

	private static final String TAG = "Tracker";

	Tracker() {
	}

	/**
	 * This only logs, and no hit is queued or sent to Google Analytics.
	 */
	public void sendEvent(String category, String action, String label, Long value) {
		Log.i(TAG, "sendEvent " + category + " " + action + " " + label + " " + value);
	}

	public void sendTiming(String category, long intervalMillis, String name, String label) {
		Log.i(TAG, "sendTiming " + category + " " + intervalMillis + " " + name + " " + label);
	}
}
