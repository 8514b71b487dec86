/*
 * Handles the outcome of a Facebook dialog. It shows a short toast for success or failure, shows
 * none on cancel, and finishes the host activity in every case.
 */
package com.zalsano.joburg2c.view;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

public class UpdateStatusListener implements Facebook.DialogListener {

	private static final String TAG = "UpdateStatusListener";
	private Activity context;

	public UpdateStatusListener(Activity context) {
		this.context = context;
	}

	@Override
	public void onComplete(Bundle values) {
		Log.d(TAG, "Post completed");
		done("Shared to Facebook");
	}

	@Override
	public void onFacebookError(FacebookError error) {
		Log.d(TAG, "Post error " + error);
		done("Error sharing to Facebook");
	}

	@Override
	public void onCancel() {
		Log.d(TAG, "Post cancel");
		done(null);
	}

	@Override
	public void onError(DialogError e) {
		Log.d(TAG, "Post Dialog Error " + e);
		done("Error sharing to Facebook");
		context.finish();
	}

	/**
	 * The toast is posted to the UI thread, while finish is called at once without waiting for it.
	 * A null message skips the toast.
	 */
	private void done(final String message) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (message != null) {
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
			}
		});
		context.finish();
	}
}
