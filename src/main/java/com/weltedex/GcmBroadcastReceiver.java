/*
 * Caches the registration id from a GCM registration broadcast in AmemApp.regid and persists it
 * through GcmUtils. Every GCM intent, whatever its action, is then forwarded unchanged to
 * GcmIntentService, and the broadcast result is set to RESULT_OK.
 */
package com.weltedex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.beldeza.AmemApp;
import com.beldeza.Utils.GcmUtils;

/**
 * This {@code WakefulBroadcastReceiver} takes care of creating and managing a
 * partial wake lock for your app. It passes off the work of processing the GCM
 * message to {@code GcmIntentService}, while ensuring that the device does not
 * go back to sleep in the transition.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("GCMDemo", "GcmBroadcastReceiver onReceive");
		String action = intent.getAction();
		if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
			Log.i("GCMDemo", "GcmBroadcastReceiver onReceive com.google.android.c2dm.intent.REGISTRATION");
			if (intent.hasExtra("registration_id")) {
				String registration = intent.getStringExtra("registration_id");
				// A missing or empty id is ignored, so the previously stored id stays in place.
				if (registration != null && !registration.equals("")) {
					AmemApp.regid = registration;
					GcmUtils.storeRegistrationId(context, registration);
				}
			}
		}
		else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
			Log.i("GCMDemo", "GcmBroadcastReceiver onReceive com.google.android.c2dm.intent.RECEIVE");
		}	
		
		
	    // Explicitly specify that GcmIntentService will handle the intent.
	    ComponentName comp = new ComponentName(context.getPackageName(),
	            GcmIntentService.class.getName());
	    // Start the service, keeping the device awake while it is launching.
	    startWakefulService(context, (intent.setComponent(comp)));
	    // Marks an ordered broadcast as handled; this is reached for every action, including
	    // registration intents.
	    setResultCode(Activity.RESULT_OK);
	    Log.i("GCMDemo", "GcmBroadcastReceiver onReceive");
	}
}
