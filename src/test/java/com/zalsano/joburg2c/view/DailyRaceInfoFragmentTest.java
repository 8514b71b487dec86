/*
 * Shows day 3 of the daily race information and checks which asset page it loads. Every href on
 * that page is then passed to the WebView's client, which must take it over and start an activity.
 * The day's route map image opens FullMapView for day 3. Other images open DailyRaceInfoMapView
 * with an asset file name. Tel links open the dialer, and http links start an intent that wraps a
 * view intent. The test ends by tapping the day 4 tab.
 */
package com.zalsano.joburg2c.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalsano.joburg2c.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DailyRaceInfoFragmentTest {

	@Test
	public void dayThreePageLinksOpenRouteMapImageDialerAndBrowser() throws Exception {
		MenuView menu = Robolectric.buildActivity(MenuView.class).setup().get();
		menu.getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, DailyRaceInfoFragment.newInstance(3, 0, 9)).commit();
		shadowOf(Looper.getMainLooper()).idle();

		WebView page = (WebView) menu.getSupportFragmentManager().findFragmentById(R.id.day_fragment).getView();
		String url = shadowOf(page).getLastLoadedUrl();
		assertEquals("file:///android_asset/html/race_info_daily_day_3.html", url);

		// Each link of the page, resolved as the WebView would, goes through the page's client.
		String html = new Scanner(menu.getAssets().open("html/race_info_daily_day_3.html")).useDelimiter("\\A").next();
		// Keyed by link kind, so a later link of the same kind replaces an earlier one and only
		// the last of each kind is checked.
		Map<String, Intent> started = new HashMap<String, Intent>();
		Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
		while (href.find()) {
			String link = href.group(1);
			String resolved = link.contains(":") ? link : url.substring(0, url.lastIndexOf('/') + 1) + link;
			assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, resolved));
			// The kind is "route" for the day's map image and "image" for any other .jpg.
			// Otherwise it is the text before the first colon, such as "tel" or "http".
			String kind = link.equals("day3_map.jpg") ? "route" : link.endsWith(".jpg") ? "image" : link.replaceAll(":.*", "");
			started.put(kind, shadowOf(menu).getNextStartedActivity());
		}

		assertEquals(FullMapView.class.getName(), started.get("route").getComponent().getClassName());
		assertEquals(3, started.get("route").getIntExtra("DAY", 0));
		assertEquals(DailyRaceInfoMapView.class.getName(), started.get("image").getComponent().getClassName());
		// Opening and closing the named file shows that the extra names an asset that exists under
		// html/.
		menu.getAssets().open("html/" + started.get("image").getStringExtra("filename")).close();
		assertEquals(Intent.ACTION_DIAL, started.get("tel").getAction());
		assertEquals("tel", started.get("tel").getScheme());
		// The started intent holds a second intent under EXTRA_INTENT, and that inner one is the
		// view action.
		Intent browser = started.get("http").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());

		// Tapping the day 4 tab shows day 4's page.
		ViewGroup tabs = (ViewGroup) menu.findViewById(R.id.tabs_layout);
		// Ten tabs for days 0 to 9, so the child at index 4 is day 4.
		assertEquals(10, tabs.getChildCount());
		tabs.getChildAt(4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		page = (WebView) menu.getSupportFragmentManager().findFragmentById(R.id.day_fragment).getView();
		assertEquals("file:///android_asset/html/race_info_daily_day_4.html", shadowOf(page).getLastLoadedUrl());
	}
}
