/*
 * Shows DayTabsBaseFragment with arguments 1, 1 and 9 and checks which tab carries the arrow. Only
 * the first tab, index 0, shows it, so day 1 maps to the first tab when days count from one.
 */
package com.zalsano.joburg2c.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import com.zalsano.joburg2c.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DayTabsBaseFragmentTest {

	@Test
	public void dayOneOfDaysFromOneSelectsTheFirstTab() {
		MenuView menu = Robolectric.buildActivity(MenuView.class).setup().get();
		menu.getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, DayTabsBaseFragment.newInstance(1, 1, 9)).commitNow();

		ViewGroup tabs = menu.findViewById(R.id.tabs_layout);
		// Only the first two tabs are checked, one with the arrow visible and one with it gone.
		assertEquals(View.VISIBLE, tabs.getChildAt(0).findViewById(R.id.tab_arrow).getVisibility());
		assertEquals(View.GONE, tabs.getChildAt(1).findViewById(R.id.tab_arrow).getVisibility());
	}
}
