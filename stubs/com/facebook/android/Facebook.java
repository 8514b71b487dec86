package com.facebook.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the old Facebook Android SDK, which no package registry serves. It signs no one in
 * and reaches no network: a dialog reports its outcome to its listener at once, a feed post with a
 * link as completed (with a made-up post id), anything else as a Facebook error.
 */
public class Facebook {
	private static final String TAG = "Facebook";

	private final String appId;
	private int posts = 0;

	public interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		Log.d(TAG, "dialog " + action + " for app " + appId);
		if ("feed".equals(action) && parameters != null && parameters.getString("link") != null) {
			Bundle values = new Bundle();
			values.putString("post_id", appId + "_" + (++posts));
			listener.onComplete(values);
		} else {
			listener.onFacebookError(new FacebookError("Nothing to share for " + action));
		}
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "authorizeCallback " + requestCode + " " + resultCode);
	}

	/**
	 * Nobody is signed in to the stand-in.
	 */
	public String getAccessToken() {
		return null;
	}
}
