package com.zalsano.joburg2c.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zalsano.joburg2c.util.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {

	@Test
	public void cycleStartedWithTrackingDisabledSchedulesNoNextOne() {
		Application app = RuntimeEnvironment.getApplication();
		PreferencesHelper.setTrackingInterval(app, PreferencesHelper.TRACKING_INTERVAL_DISABLED);
		TrackingService.tracking = false;
		Intent start = new Intent(TrackingService.SERVICE_START);
		TrackingService service = Robolectric.buildService(TrackingService.class, start).create().get();
		shadowOf(Looper.getMainLooper()).idle();

		service.onStartCommand(start, 0, 1);
		// What is due runs out (a next cycle due at once would post itself again and again); only
		// the cycle's fix timeout, minutes away, waits.
		for (int task = 0; task < 50 && !shadowOf(Looper.getMainLooper()).isIdle(); task++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
	}
}
