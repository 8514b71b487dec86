/*
 * Opens general race information from menu position 2. Checks that there is one tab per name in
 * the general_race_info_tabs array, and that each tab loads its own asset page named
 * race_info_general_ followed by the matching word.
 */
package com.zalsano.joburg2c.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.joburg2c.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeneralRaceInfoFragmentTest {

	@Test
	public void oneTabPerEntryEachLoadingItsPage() throws Exception {
		MenuView menu = Robolectric.buildActivity(MenuView.class).setup().get();
		ListView entries = (ListView) menu.findViewById(R.id.menu_list);
		entries.performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();

		String[] names = menu.getResources().getStringArray(R.array.general_race_info_tabs);
		// Page names in tab order. This array must be as long as the tab-name array, or the index
		// runs past its end.
		String[] pages = { "purpose", "overview", "before", "during" };
		ViewGroup tabs = (ViewGroup) menu.findViewById(R.id.tabs_layout);
		assertEquals(names.length, tabs.getChildCount());
		// Tabs are clicked from last to first, so the first tab's page is reached through a click
		// after the others rather than as the page shown on opening.
		for (int i = names.length - 1; i >= 0; i--) {
			assertEquals(names[i], ((TextView) tabs.getChildAt(i).findViewById(R.id.tab_text)).getText().toString());
			tabs.getChildAt(i).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			WebView page = (WebView) menu.getSupportFragmentManager().findFragmentById(R.id.day_fragment).getView();
			String url = shadowOf(page).getLastLoadedUrl();
			assertEquals("file:///android_asset/html/race_info_general_" + pages[i] + ".html", url);
			// Opening the path relative to the assets root shows the loaded page exists.
			menu.getAssets().open(url.replace("file:///android_asset/", "")).close();
		}
	}
}
