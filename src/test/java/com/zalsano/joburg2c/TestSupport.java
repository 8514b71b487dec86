package com.zalsano.joburg2c;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Waits for work that the app does on its own threads (HTTP, file caches) and then posts to the
 * main looper.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/**
	 * Runs the main looper until the condition holds, failing after 20 s.
	 */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int tries = 0; tries < 1000; tries++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(20);
		}
		fail("condition not met in 20 s");
	}
}
