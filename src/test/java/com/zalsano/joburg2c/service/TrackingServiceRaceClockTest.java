/*
 * Runs one rider's race day end to end under a faked system clock. It covers sign-in at the login
 * screen against a local RaceServer, the finish alarm, offline buffering of GPS fixes in the
 * database, upload once the network returns, and the alarm set again after boot. It then covers
 * the hand-over from day 3's finish alarm to day 4's start alarm, and switching tracking off from
 * the menu. RaceClock.set moves the JVM clock, and the RaceClock category marks the test for the
 * run that provides that clock. The main looper is idled by hand after each step, and waitUntil
 * covers work done on other threads.
 */
package com.zalsano.joburg2c.service;

import static com.zalsano.joburg2c.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zalsano.joburg2c.R;
import com.zalsano.joburg2c.RaceClock;
import com.zalsano.joburg2c.broadcastreceiver.RaceAlarmBroadcastReceiver;
import com.zalsano.joburg2c.db.DatabaseHelper;
import com.zalsano.joburg2c.view.LoginView;
import com.zalsano.joburg2c.view.MenuView;
import com.zalsano.stubs.RaceServer;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Category(RaceClock.class)
public class TrackingServiceRaceClockTest {

	/** A GPS fix 0.1 degree of latitude (11.1 km) north of day 3's finish at -27.8, 28.43. */
	private static Location fix(float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(-27.7);
		location.setLongitude(28.43);
		location.setAccuracy(accuracy);
		// The time comes from the faked clock, so each fix carries the race time that RaceClock
		// set.
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** Epoch milliseconds of a South African time in April 2016. */
	private static long april(int day, int hour) {
		return ZonedDateTime.of(2016, 4, day, hour, 0, 0, 0, RaceClock.SAST).toInstant().toEpochMilli();
	}

	private static String stopped(Application app) {
		// Gives the class name of the next stopped service that Robolectric recorded for the
		// application.
		return shadowOf(app).getNextStoppedService().getComponent().getClassName();
	}

	@Test
	public void riderSignedInDuringLegIsTrackedToTheRaceServiceUntilDisabled() throws Exception {
		// 10:00 on 24 April falls inside day 3's leg, so signing in should start tracking at once.
		RaceClock.set(2016, 4, 24, 10, 0); // day 3's leg runs 07:00 to 17:00
		// 17:00 SAST on 24 April, the trigger time expected for the finish alarm.
		long finish = april(24, 17);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// RaceServer listens on port 18089, and the finally block stops it even when an assertion
		// fails.
		RaceServer server = RaceServer.start(18089);
		try {
			// Rider 101, born 1984-06-12, signs in.
			LoginView login = Robolectric.buildActivity(LoginView.class).setup().get();
			login.findViewById(R.id.sign_in_as_rider_button).performClick();
			((EditText) login.findViewById(R.id.race_number_editor_layout).findViewById(R.id.editor)).setText("101");
			login.findViewById(R.id.next_button).performClick();
			// The rider lookup finishes off the main thread, so the looper is idled until the
			// verify panel shows.
			waitUntil(() -> login.findViewById(R.id.verify_layout).getVisibility() == View.VISIBLE);
			login.findViewById(R.id.email_address_editor_layout).findViewById(R.id.editor).performClick();
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// DatePickerDialog months start at 0, so 5 is June.
			picker.updateDate(1984, 5, 12);
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			login.findViewById(R.id.verify_button).performClick();
			// A started activity shows that verify succeeded. Its intent is only peeked here, and
			// it is taken again at the end to open the menu.
			waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);

			// The finish alarm is set and tracking starts.
			ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
			assertEquals(finish, alarm.getTriggerAtMs());
			// startTime false marks the alarm as a finish alarm. The default of true makes a
			// missing extra fail the check.
			assertFalse(shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("startTime", true));
			Intent start = shadowOf(app).getNextStartedService();
			assertEquals(TrackingService.SERVICE_START, start.getAction());
			// Robolectric does not run a started service by itself, so the service is built from
			// the recorded intent and given onStartCommand with no flags and start id 1.
			ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class, start).create().startCommand(0, 1);

			// Offline: a coarse fix is dropped, an accurate one is kept in the table.
			LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
			ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			// The current network is saved so it can be restored later, and setting null makes the
			// device offline.
			NetworkInfo online = network.getActiveNetworkInfo();
			shadowOf(network).setActiveNetworkInfo(null);
			// The 150 m fix is dropped and the 20 m fix kept, so the app's accuracy limit lies
			// between them.
			shadowOf(locations).simulateLocation(fix(150));
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(DatabaseHelper.riderLocations(app).isEmpty());
			shadowOf(locations).simulateLocation(fix(20));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, DatabaseHelper.riderLocations(app).size());

			// Online, the next interval's fix sends both; the 200 reply empties the table.
			shadowOf(network).setActiveNetworkInfo(online);
			// Ten minutes of looper time pass so that the next fix falls in a new interval.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
			shadowOf(locations).simulateLocation(fix(20));
			// Waits until the server holds both fixes and the local table is empty, in whichever
			// order these happen.
			waitUntil(() -> server.storedLocations().size() == 2 && DatabaseHelper.riderLocations(app).isEmpty());
			List<RaceServer.StoredFix> sent = server.storedLocations();
			assertEquals(Long.valueOf(5001), sent.get(0).systemId);
			assertEquals(-27.7, sent.get(0).latitude, 1e-9);
			// The remaining distance is sent in kilometres, 11.1, for a fix 0.1 degree north of
			// the finish.
			assertEquals(11.1, sent.get(0).remaining, 0.05);
			// The timestamp is local race time with a +02:00 offset. Minutes and seconds are
			// matched loosely because the faked clock keeps running, and the value itself is the
			// failure message.
			assertTrue(sent.get(0).timestamp, sent.get(0).timestamp.matches("2016-04-24T10:\\d\\d:\\d\\d\\+02:00"));

			// A reboot loses the alarm; BOOT_COMPLETED sets it again.
			RaceAlarmBroadcastReceiver.cancelRaceAlarm(app);
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			shadowOf(Looper.getMainLooper()).idle();
			// The boot broadcast must schedule the same 17:00 finish alarm again.
			assertEquals(finish, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());

			// A fix 111 m from the finish is kept, not sent.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
			Location nearFinish = fix(20);
			// Only the latitude changes, to 0.001 degree north of the finish at -27.8.
			nearFinish.setLatitude(-27.799);
			shadowOf(locations).simulateLocation(nearFinish);
			shadowOf(Looper.getMainLooper()).idle();
			// There is exactly one row because the table was empty after the upload, so this fix
			// stays buffered.
			assertEquals(1, DatabaseHelper.riderLocations(app).size());

			// At 17:00 the finish alarm stops tracking and sets day 4's start alarm.
			RaceClock.set(2016, 4, 24, 17, 0);
			shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
			shadowOf(Looper.getMainLooper()).idle();
			alarm = shadowOf(alarms).peekNextScheduledAlarm();
			// Day 4's start alarm is at 07:00 on 25 April, with startTime true marking it as a
			// start alarm.
			assertEquals(april(25, 7), alarm.getTriggerAtMs());
			assertTrue(shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("startTime", false));
			assertEquals(TrackingService.class.getName(), stopped(app));
			// The built service is destroyed by hand before a new one is built for day 4.
			service.destroy();

			// Day 4's start alarm tracks again: its fix is sent with the one kept.
			RaceClock.set(2016, 4, 25, 7, 0);
			// Earlier starts are cleared, so getNextStartedService returns the one that this alarm
			// causes.
			shadowOf(app).clearStartedServices();
			shadowOf(alarms).fireAlarm(alarm);
			shadowOf(Looper.getMainLooper()).idle();
			start = shadowOf(app).getNextStartedService();
			assertEquals(TrackingService.SERVICE_START, start.getAction());
			Robolectric.buildService(TrackingService.class, start).create().startCommand(0, 1);
			shadowOf(locations).simulateLocation(fix(20));
			// Four fixes are stored in all: two from day 3, then the near-finish fix kept earlier
			// and the new one.
			waitUntil(() -> server.storedLocations().size() == 4 && DatabaseHelper.riderLocations(app).isEmpty());

			// "Disabled" in the menu's tracking interval: no alarm, tracking stops.
			Intent menuIntent = shadowOf(login).getNextStartedActivity();
			MenuView menu = Robolectric.buildActivity(MenuView.class, menuIntent).setup().get();
			// Position 11 is expected to be the tracking-interval entry, and item 0 of its dialog
			// is Disabled.
			shadowOf((ListView) menu.findViewById(R.id.menu_list)).performItemClick(11);
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
			// peekNextScheduledAlarm is null, so the day 4 alarm is no longer pending.
			assertNull(shadowOf(alarms).peekNextScheduledAlarm());
			assertEquals(TrackingService.class.getName(), stopped(app));
		} finally {
			server.stop();
		}
	}
}
