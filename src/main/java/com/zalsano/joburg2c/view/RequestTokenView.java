package com.zalsano.joburg2c.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.zalsano.joburg2c.util.PreferencesHelper;
import com.twitter.android.Constants;
import com.twitter.android.OAuthRequestTokenTask;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

/**
 * Runs the Twitter OAuth flow. It fetches a request token, the user authorizes in the browser, the
 * callback arrives in onNewIntent, and the access token is then stored.
 */
public class RequestTokenView extends Activity {

	private static final String TAG = "RequestTokenView";
	private static final String HOST = "joberg2c";

	/**
	 * Static: reset in onCreate and set true when the access-token task ends, whether it succeeded
	 * or not.
	 */
	public static boolean hasReceivedToken = false;

	// OAuth components - can't pass objects directly via intents
	private OAuthProvider provider;
	private OAuthConsumer consumer;

	// Set once this screen has been paused (e.g. while the browser is
	// shown).  If it is resumed afterwards without an access token
	// being processed, the screen is closed.
	private boolean hasBeenPaused = false;

	// Flag used to mark when we're retrieving an access token,
	// which would indicate a successful return from Twitter
	private boolean processingToken = false;

	// Observer for data returned if user is / isn't logged into
	// OAuth.

	public interface Observer {
		public void handleTwitterLoginSuccess();
		public void handleTwitterLoginFail();
	}

	//////////////////////////////////////////////////////////////
	// Overrides

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.request_token_view);

		hasReceivedToken = false;

		// Must be set before the consumer is built below, since the consumer reads key and secret
		// from Constants.
		Constants.setCallbackHost(HOST);
		Constants.setConsumerKey(getString(R.string.twitter_consumer_key));
		Constants.setConsumerSecret(getString(R.string.twitter_consumer_secret));

		try {
			consumer = new CommonsHttpOAuthConsumer(Constants.getConsumerKey(), Constants.getConsumerSecret());
			// java.net, not Apache HttpClient: Android's own org.apache.http.conn.ssl.SSLSocketFactory
			// shadows HttpClient 4.5's, so its DefaultHttpClient fails on every https call.
			provider = new DefaultOAuthProvider("https://api.twitter.com/oauth/request_token",
					"https://api.twitter.com/oauth/access_token",
					"https://api.twitter.com/oauth/authorize");
		} catch (Exception e) {
			// On failure consumer and provider stay null, and the request-token task is still
			// started with them.
			Log.e(TAG, "Error creating consumer / provider", e);
		}

		Log.i(TAG, "Starting task to retrieve request token.");
		new OAuthRequestTokenTask(this, consumer, provider).execute();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Resuming after a pause without a callback means the user came back without authorizing,
		// so the screen closes.
		if (hasBeenPaused && !processingToken) {
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		hasBeenPaused = true;
	}

	@Override
	public void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent()");
		super.onNewIntent(intent);

		Uri uri = intent.getData();

		Log.d(TAG, "onNewIntent() " + (uri != null ? uri.getScheme() : ""));

		// Only the OAuth callback scheme is handled; any other intent is ignored.
		if (uri != null && uri.getScheme().equals(Constants.CALLBACK_SCHEME)) {
			Log.i(TAG, "Callback received : " + uri);
			Log.i(TAG, "Retrieving Access Token");
			// Set before the task starts. onNewIntent runs before onResume, so onResume then sees
			// the flag and does not finish the screen.
			this.processingToken = true;
			new RetrieveAccessTokenTask(this, consumer, provider).execute(uri);
		}
	}

	//////////////////////////////////////////////////////////////////
	// RetrieveAccessTokenTask

	public class RetrieveAccessTokenTask extends AsyncTask<Uri, Void, Void> {
	
		private OAuthProvider provider;
		private OAuthConsumer consumer;

		public RetrieveAccessTokenTask(Context context, OAuthConsumer consumer, OAuthProvider provider) {
			this.consumer = consumer;
			this.provider = provider;
		}

		/**
		 * Retrieve the oauth_verifier, and store the oauth and oauth_token_secret
		 * for future API calls.
		 */
		@Override
		protected Void doInBackground(Uri... params) {
			final Uri uri = params[0];
			// The verifier from the callback query is required to exchange the request token for
			// an access token.
			final String oauth_verifier = uri.getQueryParameter("oauth_verifier");

			try {
				provider.retrieveAccessToken(consumer, oauth_verifier);

				PreferencesHelper.setOAuthToken(RequestTokenView.this, consumer.getToken());
				PreferencesHelper.setOAuthTokenSecret(RequestTokenView.this, consumer.getTokenSecret());

				String token = PreferencesHelper.getOAuthToken(RequestTokenView.this);
				String secret = PreferencesHelper.getOAuthTokenSecret(RequestTokenView.this);

				Log.i(TAG, "token and secret stored");

				// The consumer gets the values read back from preferences, so it uses exactly what
				// was persisted.
				consumer.setTokenWithSecret(token, secret);

				Log.i(TAG, "OAuth - Access Token Retrieved");

				//finished successfully
				setResult(RESULT_OK);

			} catch (Exception e) {
				// Clears stored credentials so a failed exchange leaves no partial token pair.
				PreferencesHelper.setOAuthToken(RequestTokenView.this, null);
				PreferencesHelper.setOAuthTokenSecret(RequestTokenView.this, null);

				Log.e(TAG, "OAuth - Access Token Retrieval Error", e);
			}

			hasReceivedToken = true;

			// Finishes from the background thread on both success and failure.
			finish();

			return null;
		}

	}
}
