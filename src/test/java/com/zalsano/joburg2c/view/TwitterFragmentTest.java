/*
 * Drives the Twitter screen of MenuView under Robolectric against a TwitterServer that is started
 * before each test and stopped after it. Each test builds the activity and opens the screen
 * through openTwitter. It then posts through post, or reads the dialog and toast shadows. Sending
 * and loading finish later, so each assertion comes after a waitUntil poll for the toast, row or
 * dialog it needs, not after a fixed idle.
 */
package com.zalsano.joburg2c.view;

import static com.zalsano.joburg2c.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.joburg2c.R;
import com.zalsano.joburg2c.util.PreferencesHelper;
import com.zalsano.joburg2c.widget.CachedImageView;
import com.zalsano.stubs.TwitterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TwitterFragmentTest {

	private TwitterServer twitter;

	@Before
	public void startTwitter() throws Exception {
		// Each test gets its own server on DEFAULT_PORT, paired with the stop in stopTwitter.
		twitter = TwitterServer.start(TwitterServer.DEFAULT_PORT);
	}

	@After
	public void stopTwitter() {
		twitter.stop();
	}

	/** Picks Twitter in the side menu and gives the feed's view. */
	private static View openTwitter(MenuView menu) {
		shadowOf((ListView) menu.findViewById(R.id.menu_list)).performItemClick(7);
		// Runs whatever the click posted to the main looper, such as a fragment commit, so
		// content_frame holds the new fragment when it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return menu.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
	}

	/**
	 * Types the text and taps send without waiting, so each caller waits on the toast count
	 * itself.
	 */
	private static void post(View feed, String text) {
		((EditText) feed.findViewById(R.id.tweet_editor)).setText(text);
		feed.findViewById(R.id.send_button).performClick();
	}

	@Test
	public void postedStatusWithTheRaceTagShowsInTheNextSearchWithItsAuthorAndAvatar() throws Exception {
		// Signing in before the activity is built means the screen opens with a token, unlike the
		// dialog test below.
		RequestTokenViewTest.signIn("rider_one", null);
		MenuView menu = Robolectric.buildActivity(MenuView.class).setup().get();
		View feed = openTwitter(menu);
		post(feed, "Stage 3 done #joberg2c");
		// Waiting for the first toast before the second post means the count reaches 2 only after
		// both sends have finished.
		waitUntil(() -> ShadowToast.shownToastCount() == 1);
		post(feed, "Stage 4 done");
		waitUntil(() -> ShadowToast.shownToastCount() == 2);
		// Both posts must report as sent: the untagged one is only left out of the search, not
		// refused.
		assertEquals(menu.getString(R.string.toast_tweet_sent), ShadowToast.getTextOfLatestToast());

		// Opening the screen again reloads the feed, which must then hold just the one status
		// carrying #joberg2c out of the two sent.
		ListView tweets = (ListView) openTwitter(menu).findViewById(R.id.tweet_list);
		waitUntil(() -> tweets.getChildCount() > 0);
		assertEquals(1, tweets.getAdapter().getCount());
		View row = tweets.getChildAt(0);
		assertEquals("rider_one", ((TextView) row.findViewById(R.id.tweeter_name)).getText().toString());
		assertEquals("Stage 3 done #joberg2c", ((TextView) row.findViewById(R.id.tweet)).getText().toString());
		CachedImageView avatar = (CachedImageView) row.findViewById(R.id.avatar);
		// The avatar fills in after the row appears, so the test waits for a bitmap before
		// checking its 48-pixel width.
		waitUntil(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap() != null);
		assertEquals(48, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void withoutTokenTheLoginDialogOpensRequestTokenView() throws Exception {
		MenuView menu = Robolectric.buildActivity(MenuView.class).setup().get();
		openTwitter(menu);
		// No token was stored in this test, so opening the screen must raise the login dialog.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.title_twitter_login), shadowOf(dialog).getTitle().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the positive button's work run before the next started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(RequestTokenView.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tokenTheServiceRefusesGivesTheSendErrorAndNoLoginDialog() throws Exception {
		MenuView menu = Robolectric.buildActivity(MenuView.class).setup().get();
		// A token and secret the server is expected to refuse, so the send fails even though a
		// token is present.
		PreferencesHelper.setOAuthToken(menu, "1-revoked");
		PreferencesHelper.setOAuthTokenSecret(menu, "secret");
		post(openTwitter(menu), "Stage 3 done #joberg2c");
		waitUntil(() -> ShadowToast.shownToastCount() == 1);

		assertEquals(menu.getString(R.string.error_sending_tweet), ShadowToast.getTextOfLatestToast());
		// The refusal gives only the send-error toast and does not fall back to the login dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
