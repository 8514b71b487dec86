/*
 * Builds a ScrollableTabView by hand, with an inner LinearLayout as its tab strip, and fills it
 * through initView with three names. It then checks the tab count and text, the background colours
 * after clicks, and the calls the observer gets.
 */
package com.zalsano.joburg2c.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.joburg2c.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScrollableTabViewTest {

	@Test
	public void oneTabPerNameAndAClickSelectsItAndTellsTheObserver() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ScrollableTabView tabView = new ScrollableTabView(activity);
		LinearLayout tabs = new LinearLayout(activity);
		// The strip gets id 1, the same number passed to initView below.
		tabs.setId(1);
		tabView.addView(tabs);
		activity.setContentView(tabView);
		List<Integer> clicked = new ArrayList<>();
		tabView.setObserver(clicked::add);

		tabView.initView(activity, R.layout.day_tab, R.color.white, R.color.background_tab_button, 1,
				Arrays.asList("Overview", "Before", "During"));
		assertEquals(3, tabs.getChildCount());
		assertEquals("During", ((TextView) tabs.getChildAt(2).findViewById(R.id.tab_text)).getText().toString());
		tabs.getChildAt(2).performClick();
		// The second click on the already selected tab adds no observer call, as the final [2, 0]
		// shows.
		tabs.getChildAt(2).performClick();
		List<Integer> colours = new ArrayList<>();
		for (int i = 0; i < 3; i++) colours.add(((ColorDrawable) tabs.getChildAt(i).getBackground()).getColor());
		// Only the selected third tab has a different background from the other two.
		assertEquals(Arrays.asList(0xFF333333, 0xFF333333, 0xFFFFFFFF), colours);
		tabs.getChildAt(0).performClick();
		assertEquals(Arrays.asList(2, 0), clicked);
	}
}
