/*
 * Opens route details as menu item 3. It checks that the first page shown is day 9 and that there
 * are nine day tabs. Each tab must load the matching asset page into the day fragment's WebView,
 * and that page file must exist among the assets.
 */
package com.zalsano.joburg2c.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.zalsano.joburg2c.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteDetailsFragmentTest {

	@Test
	public void opensOnTheCurrentDayAndEachDayTabLoadsItsPage() throws Exception {
		MenuView menu = Robolectric.buildActivity(MenuView.class).setup().get();
		((ListView) menu.findViewById(R.id.menu_list)).performItemClick(null, 3, 3);
		shadowOf(Looper.getMainLooper()).idle();

		// The race is over, so the current day is the last, day 9.
		assertEquals("file:///android_asset/html/route_details_day_9.html", pageUrl(menu));
		ViewGroup tabs = (ViewGroup) menu.findViewById(R.id.tabs_layout);
		assertEquals(9, tabs.getChildCount());
		for (int day = 1; day <= 9; day++) {
			// The tab index is day - 1: tab 0 is day 1, and tab 8 is day 9.
			tabs.getChildAt(day - 1).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("file:///android_asset/html/route_details_day_" + day + ".html", pageUrl(menu));
			// Opening the asset throws if the page file is missing, which the recorded URL alone
			// would not reveal.
			menu.getAssets().open("html/route_details_day_" + day + ".html").close();
		}
	}

	private static String pageUrl(MenuView menu) {
		// The day fragment's root view is the WebView itself; the shadow remembers the URL last
		// passed to loadUrl.
		WebView page = (WebView) menu.getSupportFragmentManager().findFragmentById(R.id.day_fragment).getView();
		return shadowOf(page).getLastLoadedUrl();
	}
}
