/*
 * Checks the results screen, opened as menu item 4, against a local RaceServer that is started and
 * stopped around each test. A rider sees day and overall figures plus friends for the chosen day
 * tab. A supporter sees friends only. A rider the server does not know gets the no-results
 * message. Each sign-in goes through LoginViewTest.signInAtStandIn, and the matching logged-in
 * flag is set in preferences before the menu opens.
 */
package com.zalsano.joburg2c.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.joburg2c.TestSupport;
import com.zalsano.joburg2c.util.PreferencesHelper;
import com.zalsano.stubs.RaceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Results open from the menu on the race's current day, 9 (the race of April 2016 is over). */
@RunWith(RobolectricTestRunner.class)
public class ResultsDayFragmentTest {

	/**
	 * The Robolectric application, used for every preferences call in these tests.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private RaceServer server;
	/**
	 * Set by openResults; waitUntilShown and rows read it, so openResults must run first.
	 */
	private MenuView menu;

	@Before
	public void setUp() throws Exception {
		server = RaceServer.start(18089);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void openResults() {
		menu = Robolectric.buildActivity(MenuView.class).setup().get();
		shadowOf((ListView) menu.findViewById(R.id.menu_list)).performItemClick(4);
	}

	private void waitUntilShown(int id) throws Exception {
		// Results depend on a server reply, so the test waits until the view becomes visible
		// rather than only idling the looper.
		TestSupport.waitUntil(() -> menu.findViewById(id).getVisibility() == View.VISIBLE);
	}

	/** The rows of one results list, a line each: name and result. */
	private String rows(int listId) {
		// Rows are the direct children of the LinearLayout. Each row's name and result are joined
		// by a space and ended by '\n', so a row reading "Time today" and "05:25:33" gives "Time
		// today 05:25:33\n".
		LinearLayout list = menu.findViewById(listId);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.append(((TextView) row.findViewById(R.id.name)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.result)).getText()).append('\n');
		}
		return rows.toString();
	}

	@Test
	public void riderSeesTheDaysAndOverallFiguresAndFriendsInOrder() throws Exception {
		String uuid = PreferencesHelper.getUuid(context);
		LoginViewTest.signInAtStandIn("login", uuid, "5003");
		PreferencesHelper.setRiderLoggedIn(context, true);
		openResults();
		waitUntilShown(R.id.results_layout);

		LinearLayout tabs = menu.findViewById(R.id.tabs_layout);
		// Tab index 1 selects day 2; the figures are fetched again, so the test waits a second
		// time.
		tabs.getChildAt(1).performClick();
		waitUntilShown(R.id.results_layout);

		// Rider 103 from stubs/race_data.json on day 2: 05:25:33 over 112 km, fourth of six (second
		// of the Mixed pair); 09:55:33 after two days, also fourth and second. Friends by day time.
		assertEquals("Time today 05:25:33\nPosition for the day 4\nCategory position for the day 2\n"
				+ "Average speed 20.6\n", rows(R.id.daily_results));
		assertEquals("Overall time (all days) 09:55:33\nOverall category position 2\nOverall position 4\n",
				rows(R.id.overall_results));
		// Friends are numbered in order of their day time, fastest first: 05:20:02 before
		// 05:55:14.
		assertEquals("1. Sarah Naidoo 05:20:02\n2. Johan Botha 05:55:14\n", rows(R.id.friends_results));
	}

	@Test
	public void supporterSeesFriendsOnly() throws Exception {
		LoginViewTest.signInAtStandIn("login_supporter", PreferencesHelper.getUuid(context), "");
		PreferencesHelper.setSupporterLoggedIn(context, true);
		openResults();
		waitUntilShown(R.id.results_layout);

		// GONE rather than INVISIBLE, so the rider sections take no space.
		assertEquals(View.GONE, menu.findViewById(R.id.daily_results).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.overall_results).getVisibility());
		assertEquals("1. Thabo Mokoena 03:20:44\n2. Lerato Dlamini 03:40:55\n3. Johan Botha 03:59:59\n",
				rows(R.id.friends_results));
	}

	@Test
	public void errorReplyShowsTheNoResultsMessage() throws Exception {
		// Signed in on the phone but unknown to the service: it answers 401.
		PreferencesHelper.setRiderLoggedIn(context, true);
		openResults();
		waitUntilShown(R.id.no_results_message);

		// On an error reply the results layout stays hidden, and only the message shows.
		assertEquals(View.GONE, menu.findViewById(R.id.results_layout).getVisibility());
	}
}
