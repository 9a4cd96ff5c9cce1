/*
 * Single logging point for the app; String.valueOf turns a null message into "null" instead of
 * throwing.
 */
package com.beldeza.Utils;

import android.util.Log;

/**
 * Writes every message at info level under one tag; strings, URLs and exceptions are logged as
 * their String.valueOf form.
 */
public class Logger {

	private static final String TAG = "AMEM";

	public static void i(Object msg) {
		Log.i(TAG, String.valueOf(msg));
	}
}
