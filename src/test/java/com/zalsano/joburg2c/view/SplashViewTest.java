/*
 * Checks where SplashView leads and when, advancing main-looper time with idleFor. With nobody
 * logged in it opens LoginView after about two seconds. A logged-in rider due an update first gets
 * three notices from the local RaceServer, then the menu. A reply whose JSON carries status 500
 * must still lead to the menu, started only once.
 */
package com.zalsano.joburg2c.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zalsano.joburg2c.TestSupport;
import com.zalsano.joburg2c.util.PreferencesHelper;
import com.sun.net.httpserver.HttpServer;
import com.zalsano.stubs.RaceServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashViewTest {

	@Test
	public void nobodyLoggedInOpensLoginAfterTwoSeconds() {
		// The splash measures its 2 s on the wall clock: load what it reads before it starts.
		PreferencesHelper.getUuid(RuntimeEnvironment.getApplication());
		SplashView splash = Robolectric.buildActivity(SplashView.class).setup().get();

		// After 1000 ms nothing must have been started yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertNull(shadowOf(splash).getNextStartedActivity());

		// 1000 + 1100 = 2100 ms in total, just past the two seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		Intent started = shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginView.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void loggedInRiderDueAnUpdateGetsTheNoticesThenTheMenu() throws Exception {
		RaceServer server = RaceServer.start(18089);
		try {
			Context context = RuntimeEnvironment.getApplication();
			PreferencesHelper.setRiderLoggedIn(context, true);
			SplashView splash = Robolectric.buildActivity(SplashView.class).setup().get();

			// needToUpdate turning false is the sign that the notices request has been handled;
			// three notices must then be cached.
			TestSupport.waitUntil(() -> !PreferencesHelper.needToUpdate(context));
			assertEquals(3, PreferencesHelper.getNotices(context, 0).getNotices().size());
			// 2100 ms of looper time takes the splash past its delay.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
			Intent started = shadowOf(splash).getNextStartedActivity();
			assertEquals(MenuView.class.getName(), started.getComponent().getClassName());
		} finally {
			server.stop();
		}
	}

	@Test
	public void failedNoticesReplyOpensTheMenuOnce() throws Exception {
		// An HttpServer on the same loopback port answers every path with HTTP 200 but a body
		// whose status field is 500, so the failure shows only in the JSON.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18089), 0);
		server.createContext("/", exchange -> {
			byte[] body = "{\"status\":500,\"message\":\"down\"}".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Context context = RuntimeEnvironment.getApplication();
			PreferencesHelper.setRiderLoggedIn(context, true);
			SplashView splash = Robolectric.buildActivity(SplashView.class).setup().get();

			// The update flag must clear even though the reply carried an error.
			TestSupport.waitUntil(() -> !PreferencesHelper.needToUpdate(context));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
			assertEquals(MenuView.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
			// A second getNextStartedActivity returning null proves that no further activity was
			// started.
			assertNull(shadowOf(splash).getNextStartedActivity());
		} finally {
			// stop(0) shuts the server down without waiting for open exchanges.
			server.stop(0);
		}
	}
}
