package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Facebook's sign-in and posting service, which is not rebuilt here. authorize signs
 * in at once; request only writes what it was asked to send to the log, under the tag "Facebook".
 */
public class Facebook {
	public static final int DEFAULT_AUTH_ACTIVITY_CODE = 20;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String appId;
	private boolean signedIn = false;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/**
	 * Signs in at once without showing a dialog, where the SDK first shows its sign-in dialog.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		signedIn = true;
		listener.onComplete(new Bundle());
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Only logs the request and returns "{}", where the SDK sends it to the Graph API.
	 */
	public String request(String graphPath, Bundle params, String httpMethod) {
		if (!signedIn)
			throw new FacebookError("not signed in");
		StringBuilder post = new StringBuilder(httpMethod + " " + graphPath + " app " + appId);
		for (String key : params.keySet())
			post.append('\n').append(key).append('=').append(params.getString(key));
		Log.i("Facebook", post.toString());
		return "{}";
	}

	public String logout(Context context) {
		signedIn = false;
		return "true";
	}
}
