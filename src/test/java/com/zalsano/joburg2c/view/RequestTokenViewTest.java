/*
 * Drives the sign-in of RequestTokenView against a local TwitterServer that is started before each
 * test and stopped after it. signIn plays both browser and user: it opens the authorize URL the
 * screen starts, reads the redirect to the app's callback and can swap in another verifier. It
 * then delivers that callback as a new intent after a pause and stop, as when coming back from a
 * browser. The tests check the stored token and secret and the activity's result code.
 */
package com.zalsano.joburg2c.view;

import static com.zalsano.joburg2c.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalsano.joburg2c.util.PreferencesHelper;
import com.zalsano.stubs.TwitterServer;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RequestTokenViewTest {

	private TwitterServer twitter;

	@Before
	public void startTwitter() throws Exception {
		twitter = TwitterServer.start(TwitterServer.DEFAULT_PORT);
	}

	@After
	public void stopTwitter() {
		twitter.stop();
	}

	/**
	 * Opens RequestTokenView, waits for the authorize page it opens in the browser, signs in there
	 * as screenName and returns to the screen with the callback the page redirects to (with the
	 * verifier given, when not null).
	 */
	static ActivityController<RequestTokenView> signIn(String screenName, String verifier) throws Exception {
		ActivityController<RequestTokenView> controller = Robolectric.buildActivity(RequestTokenView.class).setup();
		// The browser intent may be started only after background work, so the test waits until
		// one is queued before taking it.
		waitUntil(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
		Intent browser = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The query is cleared, so only the scheme, host and path of the authorize URL are
		// compared.
		assertEquals("https://api.twitter.com/oauth/authorize", browser.getData().buildUpon().clearQuery().toString());

		// The browser's part: the user signs in on the page, which redirects to the callback.
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString() + "&screen_name=" + screenName).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read directly.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		Uri callback = Uri.parse(page.getHeaderField("Location"));
		assertEquals("x-oauthflow-twitter://joberg2c", callback.buildUpon().clearQuery().toString());
		if (verifier != null) {
			// The query is rebuilt with the page's oauth_token and the given verifier only, which
			// lets a test send a verifier the server never issued.
			callback = callback.buildUpon().clearQuery().appendQueryParameter("oauth_token", callback.getQueryParameter("oauth_token"))
					.appendQueryParameter("oauth_verifier", verifier).build();
		}

		// Pause and stop, then newIntent, then restart and resume reproduce leaving for the
		// browser and returning with the callback.
		controller.pause().stop();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, callback));
		controller.restart().resume();
		// Success and refusal both end with the screen finishing; the tests tell them apart by the
		// result code.
		waitUntil(() -> controller.get().isFinishing());
		return controller;
	}

	@Test
	public void signInStoresTheAccessTokenOfTheUser() throws Exception {
		RequestTokenView view = signIn("rider_one", null).get();

		Context context = RuntimeEnvironment.getApplication();
		// Instead of comparing raw strings, the server is asked whose token and secret these are.
		assertEquals("rider_one", twitter.screenNameOf(PreferencesHelper.getOAuthToken(context), PreferencesHelper.getOAuthTokenSecret(context)));
		assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
	}

	@Test
	public void refusedVerifierStoresNoTokenAndReturningWithoutCallbackCloses() throws Exception {
		RequestTokenView view = signIn("rider_one", "forged").get();

		Context context = RuntimeEnvironment.getApplication();
		assertEquals("", PreferencesHelper.getOAuthToken(context));
		assertEquals("", PreferencesHelper.getOAuthTokenSecret(context));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(view).getResultCode());

		// Back from the browser without signing in: the screen closes and nothing is stored.
		ActivityController<RequestTokenView> controller = Robolectric.buildActivity(RequestTokenView.class).setup();
		// No new intent is delivered here: the screen returns to the foreground without any
		// callback.
		controller.pause().stop().restart().resume();
		assertTrue(controller.get().isFinishing());
	}
}
