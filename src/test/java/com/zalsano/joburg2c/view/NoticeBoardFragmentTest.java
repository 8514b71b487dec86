/*
 * Checks the notice board in the menu. Notices cached in preferences fill the list as soon as the
 * menu is set up. A refresh from the local RaceServer then adds a third notice, whose title ends
 * in "(new)". After the menu is paused and stopped, notice 3 must no longer count as new.
 */
package com.zalsano.joburg2c.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.joburg2c.TestSupport;
import com.zalsano.joburg2c.util.PreferencesHelper;
import com.zalsano.stubs.RaceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NoticeBoardFragmentTest {

	/**
	 * Builds a fresh row view for the position, with no view to reuse, and reads its title, so the
	 * check does not depend on which rows the ListView has laid out.
	 */
	private static String title(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void cachedNoticesShowAtOnceThenRefreshAndTheNewOneIsMarkedUntilLeft() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// An earlier visit cached notices 1 and 2 and read them.
		PreferencesHelper.setNotices(context, "{\"status\":200,\"data\":["
				+ "{\"notice_id\":1,\"title\":\"Welcome to the race\",\"date\":\"2016-04-23 18:00:00\"},"
				+ "{\"notice_id\":2,\"title\":\"Day 1 start moved\",\"date\":\"2016-04-24 05:30:00\"}]}", 0);
		RaceServer server = RaceServer.start(18089);
		try {
			ActivityController<MenuView> controller;
			ListView list;
			// The stand-in answers under its own lock, so holding it keeps get_notices' reply back.
			synchronized (server) {
				controller = Robolectric.buildActivity(MenuView.class).setup();
				list = controller.get().findViewById(R.id.notice_board);
				// Both checks run inside the lock, so they see only the two cached notices, before
				// any refreshed list can replace them.
				assertEquals(2, list.getAdapter().getCount());
				assertEquals("Day 1 start moved", title(list, 1));
			}

			// In the refreshed list notice 1 is first and the fetched notice is last, with "(new)"
			// appended to its title.
			TestSupport.waitUntil(() -> list.getAdapter().getCount() == 3);
			assertEquals("Welcome to the race", title(list, 0));
			assertEquals("Water point 2 relocated (new)", title(list, 2));

			// Leaving the screen this way (pause, then stop) is the step after which notice 3 must
			// stop being reported as new.
			controller.pause().stop();
			assertFalse(PreferencesHelper.isNewNotice(context, 0, 3));
		} finally {
			server.stop();
		}
	}
}
