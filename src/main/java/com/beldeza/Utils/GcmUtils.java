/*
 * Obtains the device's push registration id once and keeps it. registerInBackground is the entry
 * point: it first copies the stored id into AmemApp.regid. Only when that is empty does it ask
 * Google Cloud Messaging for a new id on an AsyncTask, which then writes both the static field and
 * the preferences.
 */
package com.beldeza.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.beldeza.AmemApp;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Keeps the push registration id in the preferences named "Main2Activity" under
 * "registration_id", where UploadService reads it.
 */
public class GcmUtils {

	private static final String PREFS = "Main2Activity";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String SENDER_ID = "slideshow-push";

	public static void storeRegistrationId(Context context, String regId) {
		// MODE_MULTI_PROCESS makes each getSharedPreferences call check for writes from other
		// processes; commit writes the value before returning.
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS);
		prefs.edit().putString(PROPERTY_REG_ID, regId).commit();
		Logger.i("GcmUtils stored registration id " + regId);
	}

	/**
	 * The stored id, or "" when there is none.
	 */
	public static String getRegistrationId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS);
		return prefs.getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Puts the stored id into AmemApp.regid; without one, registers in the background and stores
	 * the id it gets.
	 */
	public static void registerInBackground(final Context context) {
		AmemApp.regid = getRegistrationId(context);
		if (!AmemApp.regid.equals("")) {
			return;
		}
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String regid = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
					AmemApp.regid = regid;
					storeRegistrationId(context, regid);
				} catch (IOException e) {
					Logger.i(e);
				}
				return null;
			}
		}.execute();
	}
}
