// Stand-in for Google Analytics v2 EasyTracker (not served by any registry here): logs what it is given.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class EasyTracker {

	private static final String TAG = "EasyTracker";
	private static final EasyTracker instance = new EasyTracker();
	private static final Tracker tracker = new Tracker();

	private EasyTracker() {
	}

	public static EasyTracker getInstance() {
		return instance;
	}

	public static Tracker getTracker() {
		return tracker;
	}

	public void setContext(Context context) {
		Log.i(TAG, "setContext " + context);
	}

	/**
	 * These calls only log, while the real EasyTracker uses them to report the activity's screen
	 * view and session.
	 */
	public void activityStart(Activity activity) {
		Log.i(TAG, "activityStart " + activity);
	}

	public void activityStop(Activity activity) {
		Log.i(TAG, "activityStop " + activity);
	}
}
