/*
 * Builds a small screen in a Robolectric activity and checks how HorizontalListScrollView.initView
 * fills its row of items and reacts to clicks. The screen holds two image views, a title and the
 * list, and the list wraps the row that receives the items. initView is passed 0, 1, 2, 3 and 5
 * along with three item bitmaps, three grey bitmaps and three labels.
 */
package com.zalsano.common.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HorizontalListScrollViewTest {

	/**
	 * Each bitmap is one solid colour, so the selected item's colour can be checked on the title's
	 * background.
	 */
	private static Bitmap filled(int colour) {
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		return bitmap;
	}

	@Test
	public void clickingAnotherItemSelectsItAndTellsTheObserver() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout screen = new LinearLayout(activity), items = new LinearLayout(activity);
		TextView title = new TextView(activity);
		HorizontalListScrollView list = new HorizontalListScrollView(activity);
		list.addView(items);
		screen.addView(new ImageView(activity));
		screen.addView(new ImageView(activity));
		screen.addView(title);
		screen.addView(list);
		// Ids 1 to 4 go to the two image views, the title and the list, in that order, and the
		// item row gets 5.
		for (int i = 0; i < 4; i++) screen.getChildAt(i).setId(i + 1);
		items.setId(5);
		activity.setContentView(screen);
		List<Integer> clicked = new ArrayList<>();
		// The observer records each item index it is told about.
		list.setObserver(clicked::add);
		Bitmap grey = filled(Color.GRAY);

		list.initView(activity, 0, 1, 2, 3, 5, Arrays.asList(filled(Color.RED), filled(Color.GREEN), filled(Color.BLUE)),
				Arrays.asList(grey, grey, grey), Arrays.asList("A", "B", "C"));
		assertEquals(3, items.getChildCount());
		// Clicking item 2 twice must report it only once, because the second click is on the item
		// already selected. Item 0 is reported next, giving 2 then 0.
		items.getChildAt(2).performClick();
		items.getChildAt(2).performClick();
		assertEquals("C", title.getText().toString());
		// The title's background must be the selected item's colour, blue for C.
		assertEquals(Color.BLUE, ((ColorDrawable) title.getBackground()).getColor());
		items.getChildAt(0).performClick();
		assertEquals(Arrays.asList(2, 0), clicked);
	}
}
