package com.zalsano.joburg2c.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.zalsano.joburg2c.TestSupport;
import com.zalsano.joburg2c.broadcastreceiver.RaceAlarmBroadcastReceiver;
import com.zalsano.joburg2c.service.TrackingService;
import com.zalsano.joburg2c.util.PreferencesHelper;
import com.zalsano.stubs.RaceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuViewLogoutTest {

	@Test
	public void logoutSignsOutClearsTheFlagAndAlarmAndOpensLogin() throws Exception {
		RaceServer server = RaceServer.start(18089);
		try {
			Context context = RuntimeEnvironment.getApplication();
			String uuid = PreferencesHelper.getUuid(context);
			LoginViewTest.signInAtStandIn("login", uuid, "5001");
			PreferencesHelper.setRiderLoggedIn(context, true);
			// A pending race alarm, as setRaceAlarm leaves one during the race.
			Intent alarm = new Intent(context, RaceAlarmBroadcastReceiver.class)
					.setAction("com.zalsano.joburg2c.broadcastreceiver.ACTION_RACE_ALARM");
			AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// AlarmManager matches alarms by an equal PendingIntent. The receiver, action and
			// request code 0 used here therefore decide which alarm logout must clear.
			alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000,
					PendingIntent.getBroadcast(context, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT));

			MenuView menu = Robolectric.buildActivity(MenuView.class).setup().get();
			// Position 12 is logout. The sign-out reply arrives later, so the started screen is
			// waited for below.
			shadowOf((ListView) menu.findViewById(R.id.menu_list)).performItemClick(12);

			TestSupport.waitUntil(() -> shadowOf(menu).peekNextStartedActivity() != null);
			assertEquals(LoginView.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
			assertNull(server.riderLoggedIn(uuid));
			assertFalse(PreferencesHelper.riderLoggedIn(context));
			assertNull(shadowOf(alarms).getNextScheduledAlarm());
			assertEquals(TrackingService.class.getName(),
					shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		} finally {
			server.stop();
		}
	}
}
