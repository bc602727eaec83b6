/*
 * Static helpers that read and write single string values in one private preferences file, opened
 * again on each call. Writes use commit, so the value is stored before the call returns.
 */
package com.elbemex.pro.activity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, in the "ElbeMex Pro" preferences that History opens. A missing key
 * reads as "".
 */
public class Util {
	private static final String PREFERENCES = "ElbeMex Pro";

	public static String getAppPreferences(Context context, String key) {
		return preferences(context).getString(key, "");
	}

	public static void setAppPreferences(Context context, String key, String value) {
		preferences(context).edit().putString(key, value).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
