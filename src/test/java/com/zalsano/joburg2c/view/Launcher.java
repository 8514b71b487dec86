package com.zalsano.joburg2c.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsano.stubs.RaceServer;
import com.zalsano.stubs.TwitterServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the program: the race service and Twitter stand-ins, then SplashView on Robolectric, and prints the
 * screen SplashView opens with its visible texts. Its name matches no test pattern, so `mvn test`
 * leaves it out; README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		RaceServer server = RaceServer.start(RaceServer.DEFAULT_PORT);
		TwitterServer twitter = TwitterServer.start(TwitterServer.DEFAULT_PORT);
		try {
			System.out.println("Race web service stand-in on " + server.baseUrl());
			System.out.println("Twitter stand-in on https://api.twitter.com (the loopback)");
			SplashView splash = Robolectric.buildActivity(SplashView.class).setup().get();
			System.out.println("Screen: SplashView");
			Activity reached = follow(splash);
			// -Drider=<race number>:<yyyy-MM-dd> signs in as that rider, -Dsupporter=true as a supporter.
			String rider = System.getProperty("rider");
			if (reached instanceof LoginView && rider != null) {
				// A property such as "101:1984-06-12" splits into race number "101" and birth
				// parts "1984", "06" and "12".
				String[] number = rider.split(":"), birth = number[1].split("-");
				reached.findViewById(R.id.sign_in_as_rider_button).performClick();
				((EditText) reached.findViewById(R.id.race_number_editor_layout).findViewById(R.id.editor)).setText(number[0]);
				reached.findViewById(R.id.next_button).performClick();
				for (int tries = 0; !(ShadowAlertDialog.getLatestAlertDialog() instanceof DatePickerDialog) && tries < 400; tries++) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
					Thread.sleep(50);
				}
				DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
				// DatePicker months count from zero, so "06" becomes 5.
				picker.updateDate(Integer.parseInt(birth[0]), Integer.parseInt(birth[1]) - 1, Integer.parseInt(birth[2]));
				picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				reached.findViewById(R.id.verify_button).performClick();
				// Verify starts the next screen, so follow prints where the sign-in led.
				reached = follow(reached);
			} else if (reached instanceof LoginView && Boolean.getBoolean("supporter")) {
				((LoginView) reached).signInAsSupporter(null);
				reached = follow(reached);
			}
		} finally {
			twitter.stop();
			server.stop();
		}
	}

	/**
	 * Waits for the screen the given one starts, opens it, lets its replies arrive and prints it
	 * with its visible texts.
	 */
	private static Activity follow(Activity from) throws Exception {
		// Waits up to 400 rounds for a started activity. If none starts, next stays null and the
		// line below throws a NullPointerException.
		Intent next = null;
		for (int tries = 0; next == null && tries < 400; tries++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			next = shadowOf(from).getNextStartedActivity();
			Thread.sleep(50);
		}
		Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		// The started intent is passed on, so the new screen sees the extras the old one set.
		Activity reached = Robolectric.buildActivity(screen, next).setup().get();
		// Twenty more rounds, about two seconds of looper time, let the new screen's replies
		// arrive before it is printed.
		for (int tries = 0; tries < 20; tries++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		System.out.println("Screen reached: " + screen.getSimpleName());
		print(reached.getWindow().getDecorView());
		return reached;
	}

	private static void print(View view) {
		// A view that is not shown is skipped together with all its children. Non-empty texts are
		// printed depth first, in child order.
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
