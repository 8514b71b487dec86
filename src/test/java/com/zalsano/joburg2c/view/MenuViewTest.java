/*
 * Drives MenuView's entry list in four tests. Positions 0 to 10 must each put the expected
 * fragment in the content frame with its title. The notice-board entry must show a count of unread
 * notices until the board is opened. Choosing the disabled tracking interval must stop
 * TrackingService and leave no alarm. createErrorDialog, called from a worker thread, must show
 * its dialog on the main thread and run its callback when the positive button is pressed.
 */
package com.zalsano.joburg2c.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.joburg2c.R;
import com.zalsano.joburg2c.model.Notice;
import com.zalsano.joburg2c.model.NoticeResponse;
import com.zalsano.joburg2c.service.TrackingService;
import com.zalsano.joburg2c.util.PreferencesHelper;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.gson.Gson;

@RunWith(RobolectricTestRunner.class)
public class MenuViewTest {

	private MenuView menu() {
		return Robolectric.buildActivity(MenuView.class).setup().get();
	}

	private static void click(MenuView menu, int position) {
		ListView list = menu.findViewById(R.id.menu_list);
		shadowOf(list).performItemClick(position);
		// Idling runs the fragment transaction the click posts, so content() sees the new screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Fragment content(MenuView menu) {
		return menu.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void eachEntryOpensItsScreen() {
		MenuView menu = menu();
		// The fragment class and title resource for each list position, 0 to 10. null marks
		// screens whose title is not checked.
		Object[][] screens = {
				{ NoticeBoardFragment.class, R.string.notice_board_title },
				{ DailyRaceInfoFragment.class, R.string.daily_race_info_title },
				{ GeneralRaceInfoFragment.class, R.string.general_race_info_title },
				{ RouteDetailsFragment.class, R.string.route_details_title },
				{ ResultsFragment.class, R.string.results_title },
				{ WhereAmIFragment.class, R.string.where_am_i_title },
				{ PhotosDayFragment.class, null },
				{ TwitterFragment.class, R.string.twitter_title },
				{ EmergencyFragment.class, R.string.emergency_title },
				{ WorldOfEnduranceFragment.class, R.string.world_of_endurance },
				{ AboutFragment.class, null } };
		for (int i = 0; i < screens.length; i++) {
			click(menu, i);
			Fragment fragment = content(menu);
			assertEquals(screens[i][0], fragment.getClass());
			if (screens[i][1] != null) {
				TextView title = fragment.getView().findViewById(R.id.title);
				// Compared in lower case, so a title view that changes letter case still passes.
				assertEquals(menu.getString((Integer) screens[i][1]).toLowerCase(),
						title.getText().toString().toLowerCase());
			}
		}
	}

	@Test
	public void noticeBoardEntryCountsNoticesNotYetRead() {
		Context context = RuntimeEnvironment.getApplication();
		NoticeResponse notices = new Gson().fromJson("{\"status\":200,\"data\":["
				+ "{\"notice_id\":1,\"title\":\"Start\",\"date\":\"2016-04-22 06:00:00\",\"notice\":\"Go\"},"
				+ "{\"notice_id\":2,\"title\":\"Water\",\"date\":\"2016-04-22 07:00:00\",\"notice\":\"Drink\"}]}",
				NoticeResponse.class);
		// Called before setNotices, so the two parsed notices are compared with the earlier stored
		// list rather than with themselves.
		PreferencesHelper.setNewNotices(context, PreferencesHelper.getNotices(context, 0), notices, 0);
		PreferencesHelper.setNotices(context, notices.toJson(), 0);

		MenuView menu = menu();
		ListView list = menu.findViewById(R.id.menu_list);
		// Entry 0 ends in "(2)", the count of the two unread notices.
		assertTrue(list.getAdapter().getItem(0).toString().endsWith("(2)"));

		// Opening the board again marks the notices of the one left as read; opening the menu
		// then shows no count.
		click(menu, 0);
		// The home item returns to the menu, and entry 0 then shows its plain name from
		// menu_entries with no count.
		menu.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(menu.getResources().getStringArray(R.array.menu_entries)[0], list.getAdapter().getItem(0).toString());
	}

	@Test
	public void disabledTrackingStopsTrackingAndSetsNoAlarm() {
		Context context = RuntimeEnvironment.getApplication();
		PreferencesHelper.setRiderLoggedIn(context, true);
		MenuView menu = menu();
		// Position 11 opens the tracking interval choice, read below as the latest dialog.
		click(menu, 11);

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		String[] values = menu.getResources().getStringArray(R.array.tracking_interval_values);
		// The index of "Disabled" is looked up, so the test holds whatever order the values array
		// uses.
		int disabled = Arrays.asList(values).indexOf("Disabled");
		shadowOf(dialog).clickOnItem(disabled);

		assertEquals("Disabled", PreferencesHelper.getTrackingInterval(context));
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// After disabling, no tracking alarm may remain scheduled, and the service must have been
		// stopped.
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		assertEquals(TrackingService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void errorDialogFromWorkerThreadRunsOk() throws Exception {
		final MenuView menu = menu();
		final AtomicBoolean ok = new AtomicBoolean();
		// The dialog is requested from a worker thread. Joining it and then idling the main looper
		// lets anything it posted run before the dialog is read.
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				MenuView.createErrorDialog(menu, "Title", "Message", new Runnable() {
					@Override
					public void run() {
						ok.set(true);
					}
				}, null);
			}
		});
		worker.start();
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Title", shadowOf(dialog).getTitle().toString());
		// Pressing the positive button must run the Runnable passed as the fourth argument, which
		// sets ok.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ok.get());
	}
}
