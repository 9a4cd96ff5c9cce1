/*
 * Thin static wrapper that forwards activity lifecycle calls and events to Google Analytics'
 * EasyTracker and to Flurry. The Activity overloads drive both libraries, while the Context
 * overloads drive Flurry alone. Each start call should be paired with a stop call on the same
 * context.
 */
package com.weltedex;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Map;

public class AnalyticsHelper {

	/**
	 * EasyTracker gets its context here, ahead of the activity start and stop calls below.
	 */
	public static void setContext(Context context) {
		EasyTracker.getInstance().setContext(context);
	}

	public static void onActivityStart(Activity context) {
		EasyTracker.getInstance().activityStart(context);
		FlurryAgent.onStartSession(context, "YOUR_FLURRY_API_KEY");
	}
	
	public static void onActivityStop(Activity context) {
		EasyTracker.getInstance().activityStop(context);
		FlurryAgent.onEndSession(context);
	}	
	
	/**
	 * Overloads are chosen from the static type, so a reference typed as Context reaches this
	 * Flurry-only version even if it points at an Activity.
	 */
	public static void onActivityStart(Context context) {
		FlurryAgent.onStartSession(context, "YOUR_FLURRY_API_KEY");
	}
	
	public static void onActivityStop(Context context) {
		FlurryAgent.onEndSession(context);
	}		

	
	/**
	 * A null parameter map logs the bare event name.
	 */
	public static void event(String event, Map<String, String> articleParams) {
		if(articleParams != null)
		{	
			FlurryAgent.logEvent(event, articleParams);
		}
		else
		{	
			FlurryAgent.logEvent(event);
		}
		Log.i("AnalyticsHelper", event);
	}

	public static void setUserId(String email) {
		FlurryAgent.setUserId(email);
	}

}
