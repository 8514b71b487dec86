package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics SDK, which no package registry serves. It sends nothing: it
 * keeps the sessions that are open and logs each call, so the app's screens run as they would.
 */
public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private static int openSessions = 0;

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		openSessions++;
		Log.d(TAG, "onStartSession " + context.getClass().getSimpleName() + " sessions " + openSessions);
	}

	public static synchronized void logEvent(String eventId) {
		Log.d(TAG, "logEvent " + eventId);
	}

	public static synchronized void onEndSession(Context context) {
		if (openSessions > 0) {
			openSessions--;
		}
		Log.d(TAG, "onEndSession " + context.getClass().getSimpleName() + " sessions " + openSessions);
	}
}
