package com.twitter.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;

/**
 * Gets an OAuth request token and opens Twitter's authorize page for it in the browser, which
 * calls back to Constants.getCallbackUrl() once the user has signed in.
 */
public class OAuthRequestTokenTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "OAuthRequestTokenTask";

	private Context context;
	private OAuthConsumer consumer;
	private OAuthProvider provider;

	public OAuthRequestTokenTask(Context context, OAuthConsumer consumer, OAuthProvider provider) {
		this.context = context;
		this.consumer = consumer;
		this.provider = provider;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			Log.i(TAG, "Retrieving request token");
			String url = provider.retrieveRequestToken(consumer, Constants.getCallbackUrl());
			Log.i(TAG, "Opening browser to authorize " + url);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_FROM_BACKGROUND | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "Error retrieving request token", e);
		}
		return null;
	}
}
