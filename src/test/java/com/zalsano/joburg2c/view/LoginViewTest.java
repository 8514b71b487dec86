package com.zalsano.joburg2c.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zalsano.joburg2c.TestSupport;
import com.zalsano.joburg2c.util.PreferencesHelper;
import com.zalsano.stubs.RaceServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginViewTest {

	private RaceServer server;
	private LoginView login;

	@Before
	public void setUp() throws Exception {
		// The port must match the URL signInAtStandIn builds. MenuViewLogoutTest uses the same
		// one.
		server = RaceServer.start(18089);
		login = Robolectric.buildActivity(LoginView.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Signs a phone in at the stand-in directly, as the app's sign-in would have done. */
	static void signInAtStandIn(String action, String uuid, String systemId) throws Exception {
		// The path is the action, then the phone's uuid, then the system id. Any response other
		// than 200 fails the calling test.
		HttpURLConnection connection = (HttpURLConnection) new URL(
				"http://localhost:18089/api/android/1/live/" + action + "/" + uuid + "/" + systemId).openConnection();
		connection.setRequestMethod("POST");
		assertEquals(200, connection.getResponseCode());
	}

	/** Chooses "sign in as rider", types the race number and presses Next. */
	private void lookUp(String raceNumber) {
		login.findViewById(R.id.sign_in_as_rider_button).performClick();
		View raceNumberLayout = login.findViewById(R.id.race_number_editor_layout);
		((EditText) raceNumberLayout.findViewById(R.id.editor)).setText(raceNumber);
		login.findViewById(R.id.next_button).performClick();
	}

	/** Looks up race number 101 and lets the date-of-birth step fade in (300 ms). */
	private void lookUpRider101() throws Exception {
		lookUp("101");
		// The lookup's reply arrives later, so this waits until the verify step is visible, then
		// lets its fade finish.
		TestSupport.waitUntil(() -> login.findViewById(R.id.verify_layout).getVisibility() == View.VISIBLE);
		animate();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void animate() {
		// One second of looper time, well past the 300 ms fade.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private String startedActivity() throws Exception {
		// Waits until an activity has been started, then takes it off the queue and returns its
		// class name.
		TestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void riderSignsInWithRaceNumberAndDateOfBirth() throws Exception {
		lookUpRider101();
		// The verify step opens the date picker once it has faded in.
		DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Month 5 is June, since DatePicker months count from zero.
		picker.updateDate(1984, 5, 12);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		login.findViewById(R.id.verify_button).performClick();

		assertEquals(MenuView.class.getName(), startedActivity());
		assertEquals(Long.valueOf(5001), server.riderLoggedIn(PreferencesHelper.getUuid(login)));
		assertTrue(PreferencesHelper.riderLoggedIn(login));
		assertEquals(3, PreferencesHelper.getNotices(login, 0).getNotices().size());
	}

	@Test
	public void emptyRaceNumberIsToasted() {
		lookUp("");
		idle();
		assertEquals(login.getString(R.string.login_enter_race_number), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wrongDateOfBirthIsToastedAndBackLetsTheRiderSearchAgain() throws Exception {
		lookUpRider101();
		// The date field still holds today's date.
		login.findViewById(R.id.verify_button).performClick();
		idle();
		assertEquals(login.getString(R.string.login_invalid_date_of_birth), ShadowToast.getTextOfLatestToast());
		assertNull(server.riderLoggedIn(PreferencesHelper.getUuid(login)));

		login.back(null);
		animate();
		// Going back hides the verify step and shows Next again, ready for a fresh lookup.
		assertEquals(View.GONE, login.findViewById(R.id.verify_layout).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.next_button).getVisibility());

		// The search again, with a space typed before the number, finds the rider.
		lookUp(" 101");
		TestSupport.waitUntil(() -> login.findViewById(R.id.verify_layout).getVisibility() == View.VISIBLE);
	}

	@Test
	public void riderInUseOffersAnEmail() throws Exception {
		// Another phone holds system id 5001 first, so looking up 101 finds that rider in use.
		signInAtStandIn("login", "other-phone", "5001");
		lookUp("101");
		TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.message_rider_in_use), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// The positive button starts an intent wrapping an ACTION_SEND email under EXTRA_INTENT.
		// Its text must name the rider.
		Intent email = shadowOf(login).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Thabo Mokoena"));
	}

	@Test
	public void supporterSignsIn() throws Exception {
		// null stands in for the clicked view.
		login.signInAsSupporter(null);

		assertEquals(MenuView.class.getName(), startedActivity());
		assertTrue(server.supporterLoggedIn(PreferencesHelper.getUuid(login)));
		assertTrue(PreferencesHelper.supporterLoggedIn(login));
		assertEquals(3, PreferencesHelper.getNotices(login, 0).getNotices().size());
	}
}
