package com.zalsano.joburg2c.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsano.stubs.RaceServer;
import com.zalsano.stubs.TwitterServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
			Intent next = null;
			for (int tries = 0; next == null && tries < 200; tries++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				next = shadowOf(splash).getNextStartedActivity();
			}
			Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			Activity reached = Robolectric.buildActivity(screen, next).setup().get();
			System.out.println("Screen reached: " + screen.getSimpleName());
			print(reached.getWindow().getDecorView());
		} finally {
			twitter.stop();
			server.stop();
		}
	}

	private static void print(View view) {
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
