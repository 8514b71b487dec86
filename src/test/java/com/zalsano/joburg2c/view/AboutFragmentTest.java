/*
 * Opens the About screen through position 10 of the menu list. Checks that its version line reads
 * "Version " followed by the version string resource.
 */
package com.zalsano.joburg2c.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.joburg2c.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

	@Test
	public void showsTheVersion() {
		MenuView menu = Robolectric.buildActivity(MenuView.class).setup().get();
		((ListView) menu.findViewById(R.id.menu_list)).performItemClick(null, 10, 10);
		// Runs the posted fragment transaction so the version view exists before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();

		TextView version = (TextView) menu.findViewById(R.id.version_number);
		assertEquals("Version " + menu.getString(R.string.version), version.getText().toString());
	}
}
