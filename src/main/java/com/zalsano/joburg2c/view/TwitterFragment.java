/*
 * Shows a list of up to 20 recent tweets that match a fixed search, lets the signed-in user post a
 * tweet, and offers static helpers that hand a message to an installed Twitter client. Loading and
 * sending run on new threads and read the stored OAuth token through getConfigurationBuilder. When
 * the token is empty, they ask the user to log in through RequestTokenView. Results reach the list
 * through updateList, which swaps the tweets field on the UI thread so that the inner adapter,
 * which reads that field on every call, redraws. The progress indicator and toasts go through the
 * host MenuView.
 */
package com.zalsano.joburg2c.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.zalsano.common.cache.FileCache;
import com.zalsano.joburg2c.R;
import com.zalsano.joburg2c.model.BaseResponse;
import com.zalsano.joburg2c.model.Tweet;
import com.zalsano.joburg2c.model.TwitterResponse;
import com.zalsano.joburg2c.util.PreferencesHelper;
import com.zalsano.joburg2c.webservice.WebServiceController;
import com.zalsano.joburg2c.widget.CachedImageView;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import twitter4j.Query;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterFragment extends Fragment implements WebServiceController.Observer {

	private static final String TAG = "TWITTER_FRAGMENT";
	/**
	 * Request code for the login screen, started from either of the two error dialogs.
	 */
	private static final int REQUEST_TOKEN_VIEW = 1001;
	private FileCache cache;
	private ListView listView;
	/**
	 * Read by TweetListAdapter on every call. updateList replaces the whole list on the UI thread
	 * and never changes it in place.
	 */
	private List<Tweet> tweets;
	private EditText editor;
	/**
	 * Set when the login screen is opened from getTweets, so that the next onResume skips one
	 * reload; onResume then clears it.
	 */
	private boolean loggingInWithTwitter = false;

	public static TwitterFragment newInstance() {
		return new TwitterFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.twitter_view, container, false);

		cache = FileCache.getCache();
		cache.initialise(getActivity());

		TextView headerTitle = (TextView) view.findViewById(R.id.title);
		headerTitle.setText(getString(R.string.twitter_title));

		listView = (ListView) view.findViewById(R.id.tweet_list);
		// Starts empty, so the adapter shows no rows until the first load finishes.
		tweets = new ArrayList<Tweet>();

		listView.setAdapter(new TweetListAdapter(getActivity()));

		final LinearLayout button = (LinearLayout) view.findViewById(R.id.send_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The send runs on a new thread because twitter4j's updateStatus makes a blocking
				// network call, which Android does not allow on the main thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						showProgressIndicator();
						sendTweet();
					}
				}).start();
			}
		});

		editor = (EditText) view.findViewById(R.id.tweet_editor);
		editor.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// IME_NULL comes from the Enter key. Requiring ACTION_DOWN sends once per press
				// instead of again on the key-up event. The send button posts off the UI thread.
				if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
					button.performClick();
					handled = true;
				}
				return handled;
			}
		});
		editor.setImeActionLabel("Tweet", KeyEvent.KEYCODE_ENTER);

		return view;
	}

	/**
	 * Called on a worker thread. Posts the editor's text as a status using the stored token. A
	 * TwitterException gives an error toast. Any other exception, including the one
	 * getConfigurationBuilder throws for a missing token, opens a dialog that offers the login
	 * screen. The progress indicator is hidden on every path.
	 */
	private void sendTweet() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);

		String text = editor.getText().toString();

		try {
			ConfigurationBuilder cb = getConfigurationBuilder();
			TwitterFactory tf = new TwitterFactory(cb.build());
			Twitter twitter = tf.getInstance();
			twitter.updateStatus(text);

			showToast(R.string.toast_tweet_sent);
		} catch (TwitterException e) {
			Log.d(TAG, e.toString());
			showToast(R.string.error_sending_tweet);
		} catch (Exception e) {
			//check if we have access token
			MenuView.createErrorDialog(getActivity(), getString(R.string.title_twitter_login), getString(R.string.message_twitter_login),
					new Runnable() {

						@Override
						public void run() {
							Intent intent = new Intent(getActivity(), RequestTokenView.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							// Unlike the load path, this does not set loggingInWithTwitter, so the
							// tweet list reloads when the user returns.
							startActivityForResult(intent, REQUEST_TOKEN_VIEW);
						}
					}, null);
		}
		hideProgressIndicator();
	}

	private static final int INSTALL_TWITTER_ACTIVITY = 100;
	public static final int SHARE_VIA_TWITTER = 2;

	/**
	 * Returns a text/plain intent bound to the first installed client, or null if none matches.
	 * The outer loop follows the array's order, so the official client wins even over one the
	 * package manager listed earlier. Matching is by package-name prefix.
	 */
	public static Intent findTwitterClient(Context context) {

		final String[] twitterApps = { "com.twitter.android", // official
				"com.twidroid", // twidroid
				"com.handmark.tweetcaster", // Tweecaster
				"com.thedeck.android" }; // TweetDeck

		Intent tweetIntent = new Intent();
		tweetIntent.setType("text/plain");
		final PackageManager packageManager = context.getPackageManager();
		// Only activities that accept the default category are listed.
		List<ResolveInfo> list = packageManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

		for (int i = 0; i < twitterApps.length; i++) {
			for (ResolveInfo resolveInfo : list) {
				String p = resolveInfo.activityInfo.packageName;
				if (p != null && p.startsWith(twitterApps[i])) {
					tweetIntent.setPackage(p);
					return tweetIntent;
				}
			}
		}
		return null;
	}

	private static void installTwitter(Activity context) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Opens the store page for the official client; the request code lets the host tell this
		// result apart from others.
		i.setData(Uri.parse("market://details?id=com.twitter.android"));
		context.startActivityForResult(i, INSTALL_TWITTER_ACTIVITY);
	}

	/**
	 * Cuts the message to its first 140 characters, then hands it to an installed client, or opens
	 * the store when no client is found. Failures while launching are logged and shown as a toast.
	 */
	public static void shareTwitter(Activity context, String message) {

		if (message.length() > 140) {
			message = message.substring(0, 140);
		}

		try {

			Intent twitterIntent = findTwitterClient(context);
			if (twitterIntent == null) {
				installTwitter(context);
				return;
			}

			twitterIntent.setType("text/plain");
			twitterIntent.putExtra(Intent.EXTRA_TEXT, message);
			context.startActivityForResult(twitterIntent, SHARE_VIA_TWITTER);

		} catch (Exception e) {
			Log.e(TAG, "Error Tweeting", e);
			Toast.makeText(context, R.string.error_sending_tweet, Toast.LENGTH_SHORT).show();
		}
	}

	public static void shareTwitterUrl(Activity context, String message, String url) {

		// One character is kept for the space that joins message and url, so the text totals at
		// most 140. For example, a 23-character url gives maxlen 116, and 116 + 1 + 23 = 140. A
		// url of 140 or more characters makes maxlen negative, and substring then throws before
		// the try block.
		int maxlen = 139 - url.length();

		if (message.length() > maxlen) {
			message = message.substring(0, maxlen);
		}

		try {

			Intent twitterIntent = findTwitterClient(context);
			if (twitterIntent == null) {
				installTwitter(context);
				return;
			}

			twitterIntent.setType("text/plain");
			twitterIntent.putExtra(Intent.EXTRA_TEXT, message + " " + url);
			context.startActivityForResult(twitterIntent, SHARE_VIA_TWITTER);

		} catch (Exception e) {
			Log.e(TAG, "Error Tweeting", e);
			Toast.makeText(context, R.string.error_sending_tweet, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Callers run on worker threads, so the list the adapter reads is replaced on the UI thread,
	 * together with the adapter refresh. Once the screen is left there is nothing to refresh.
	 */
	private void updateList(final List<Tweet> newTweets) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tweets = newTweets;
				BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void handleResponse(BaseResponse response) {
		Log.d(TAG, "handleResponse() " + response.getStatus());

		if (response instanceof TwitterResponse) {
			TwitterResponse twitterResponse = (TwitterResponse) response;
			// The list the adapter reads is replaced by the refresh below.
			final List<Tweet> newTweets = twitterResponse.getTweets();

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateList(newTweets);
				}
			});

		}
	}

	@Override
	public void handleResponseError(Exception e) {
		Log.w(TAG, "handleResponseError() ", e);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The Flurry session opened here is closed in onStop, so each visible period logs one
		// TwitterScreen event.
		FlurryAgent.onStartSession(getActivity(), PreferencesHelper.FLURRY_ID);
		FlurryAgent.logEvent("TwitterScreen");
	}

	@Override
	public void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(getActivity());

		// Hides the indicator in case a load or send is still running when the screen stops.
		hideProgressIndicator();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Every resume reloads, except the one right after the login screen was opened from
		// getTweets. The flag is then cleared so that later resumes reload again.
		if (!loggingInWithTwitter) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					showProgressIndicator();
					getTweets();
				}
			}).start();
		}

		loggingInWithTwitter = false;
	}

	/**
	 * Runs on a worker thread. Searches for the fixed term, maps each status to a Tweet with its
	 * text, screen name and profile image URL, and passes the new list to updateList.
	 * TwitterException and IllegalStateException are only logged, which leaves the list unchanged.
	 * Any other exception, such as a missing token, opens the login dialog, and choosing to log in
	 * marks loggingInWithTwitter.
	 */
	public void getTweets() {
		try {
			String search = "joBerg2c";

			// builds the equivalent REST search URL; the result is not used
			String url = "https://api.twitter.com/1.1/search/tweets.json";
			StringBuilder params = new StringBuilder();
			params.append("?q=" + search).append("&");
			params.append("include_entities=0").append("&");
			params.append("include_rts=1").append("&");
			params.append("trim_user=0").append("&");
			params.append("exclude_replies=1").append("&");
			params.append("count=20");
			url = url + params.toString();
			URL url1 = new URL(url);
			new URI(url1.getProtocol(), url1.getUserInfo(), url1.getHost(), url1.getPort(), url1.getPath(), url1.getQuery(), url1.getRef()).toASCIIString();

			ConfigurationBuilder cb = getConfigurationBuilder();
			Twitter twitter = new TwitterFactory(cb.build()).getInstance();

			//do search:
			Query query = new Query(search);
			// Asks for at most 20 results per search.
			query.count(20);
			List<Status> statuses = twitter.search(query).getTweets();
			List<Tweet> found = new ArrayList<Tweet>(statuses.size());

			for (Status status : statuses) {
				Tweet tweet = new Tweet();
				tweet.setText(status.getText());
				tweet.setFromUserName(status.getUser().getScreenName());
				tweet.setProfileImageUrl(status.getUser().getProfileImageURL());
				found.add(tweet);
			}

			updateList(found);

		} catch (TwitterException e) {
			Log.d(TAG, e.toString());
		} catch (IllegalStateException e) {
			Log.d(TAG, e.toString());
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			//check if we have access token
			MenuView.createErrorDialog(getActivity(), getString(R.string.title_twitter_login), getString(R.string.message_twitter_login),
					new Runnable() {

						@Override
						public void run() {
							// Set before the login screen opens, so the onResume that follows does
							// not start another load.
							loggingInWithTwitter = true;
							Intent intent = new Intent(getActivity(), RequestTokenView.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivityForResult(intent, REQUEST_TOKEN_VIEW);
						}
					}, null);
		}

		// Reached on success and after every caught exception.
		hideProgressIndicator();
	}

	/**
	 * Throws a plain Exception when the stored access token is empty; callers treat that as a cue
	 * to log in. Otherwise it builds a configuration from the app's consumer key pair and the
	 * stored token and token secret.
	 */
	private ConfigurationBuilder getConfigurationBuilder() throws Exception {
		if (PreferencesHelper.getOAuthToken(getActivity()).equals("")) {
			throw new Exception();
		}

		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setOAuthConsumerKey(getString(R.string.twitter_consumer_key)).setOAuthConsumerSecret(getString(R.string.twitter_consumer_secret))
				.setOAuthAccessToken(PreferencesHelper.getOAuthToken(getActivity())).setOAuthAccessTokenSecret(PreferencesHelper.getOAuthTokenSecret(getActivity()));
		return cb;
	}

	/**
	 * The host activity must be a MenuView. Any other host fails here with ClassCastException.
	 * A send or load that ends after the screen is left has no activity, and shows nothing.
	 */
	private void showProgressIndicator() {
		MenuView menuView = (MenuView) getActivity();
		if (menuView != null) {
			menuView.showProgressIndicator();
		}
	}

	private void hideProgressIndicator() {
		MenuView menuView = (MenuView) getActivity();
		if (menuView != null) {
			menuView.hideProgressIndicator();
		}
	}

	/**
	 * Like the indicator helpers, this shows nothing once the fragment has no activity.
	 */
	private void showToast(int resId) {
		MenuView menuView = (MenuView) getActivity();
		if (menuView != null) {
			menuView.showToast(resId);
		}
	}

	/**
	 * Reads the fragment's tweets field directly instead of keeping its own copy. Replacing that
	 * field and calling notifyDataSetChanged is therefore enough to redraw the list.
	 */
	private class TweetListAdapter extends BaseAdapter {

		private Activity context;

		public TweetListAdapter(Activity context) {
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			// A recycled row is reused as it is. Every field is set below, so no text or image
			// from an earlier tweet remains.
			if (convertView == null) {
				row = context.getLayoutInflater().inflate(R.layout.twitter_row, parent, false);
			} else {
				row = convertView;
			}

			Tweet tweet = tweets.get(position);

			CachedImageView image = (CachedImageView) row.findViewById(R.id.avatar);
			image.setImageUrl(tweet.getProfileImageUrl());

			TextView text = (TextView) row.findViewById(R.id.tweet);
			text.setText(tweet.getText());

			TextView name = (TextView) row.findViewById(R.id.tweeter_name);
			name.setText(tweet.getFromUserName());

			return row;
		}

		@Override
		public int getCount() {
			// A null list counts as empty.
			return tweets == null ? 0 : tweets.size();
		}

		@Override
		public Object getItem(int position) {
			return tweets == null ? null : tweets.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids, so the position serves as the id.
			return position;
		}

	}
}
