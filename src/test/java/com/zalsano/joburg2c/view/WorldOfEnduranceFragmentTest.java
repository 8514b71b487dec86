/*
 * Picks menu position 9 and checks that a WebView loads the bundled world_of_endurance.html. It
 * also checks that the page's WebViewClient keeps links inside the view instead of starting
 * another activity.
 */
package com.zalsano.joburg2c.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.zalsano.joburg2c.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorldOfEnduranceFragmentTest {

	@Test
	public void showsItsPageAndKeepsLinksInside() throws Exception {
		MenuView menu = Robolectric.buildActivity(MenuView.class).setup().get();
		((ListView) menu.findViewById(R.id.menu_list)).performItemClick(null, 9, 9);
		shadowOf(Looper.getMainLooper()).idle();

		WebView page = (WebView) menu.findViewById(R.id.webview);
		assertEquals("file:///android_asset/html/world_of_endurance.html", shadowOf(page).getLastLoadedUrl());
		// Opening the asset shows the file is really bundled, because AssetManager.open throws
		// when it is missing.
		menu.getAssets().open("html/world_of_endurance.html").close();
		// A true result with no started activity means the client handled the link itself.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.example.com/worldofendurance/"));
		assertNull(shadowOf(menu).getNextStartedActivity());
	}
}
