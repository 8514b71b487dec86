package com.zalsano.joburg2c.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashViewTest {

	@Test
	public void nobodyLoggedInOpensLoginAfterTwoSeconds() {
		SplashView splash = Robolectric.buildActivity(SplashView.class).setup().get();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertNull(shadowOf(splash).getNextStartedActivity());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		Intent started = shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginView.class.getName(), started.getComponent().getClassName());
	}
}
