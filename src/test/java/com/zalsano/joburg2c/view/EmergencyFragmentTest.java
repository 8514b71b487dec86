/*
 * Opens the emergency screen from the menu after storing sign-in flags and a position in
 * preferences. For a rider, the list matches data/emergencynumbers.json row by row, and tapping a
 * row starts the dialer with that number. The stored position is shown in degrees, minutes and
 * seconds. A supporter, or a rider whose position is 0, 0, sees no position block.
 */
package com.zalsano.joburg2c.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.joburg2c.util.PreferencesHelper;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmergencyFragmentTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Sets rider or supporter, never both, stores the coordinates, and opens the entry at menu
	 * position 8.
	 */
	private MenuView openEmergency(boolean rider, double lat, double lng) {
		PreferencesHelper.setRiderLoggedIn(app, rider);
		PreferencesHelper.setSupporterLoggedIn(app, !rider);
		PreferencesHelper.getUuid(app);
		PreferencesHelper.setLatitude(app, lat);
		PreferencesHelper.setLongitude(app, lng);
		MenuView menu = Robolectric.buildActivity(MenuView.class).setup().get();
		((ListView) menu.findViewById(R.id.menu_list)).performItemClick(null, 8, 8);
		shadowOf(Looper.getMainLooper()).idle();
		return menu;
	}

	@Test
	public void riderSeesTheNumbersAndPositionAndATapFillsTheDialer() throws Exception {
		MenuView menu = openEmergency(true, -26.25, 28.5);
		ListView list = menu.findViewById(R.id.emergency_contact_list);
		ListAdapter adapter = list.getAdapter();

		InputStream in = app.getAssets().open("data/emergencynumbers.json");
		// With "\\A" as the delimiter, next() returns the whole stream as one string.
		JSONArray numbers = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
				.getJSONArray("emergency_numbers");
		assertEquals(numbers.length(), adapter.getCount());
		for (int i = 0; i < numbers.length(); i++) {
			// Each row is built fresh from the adapter, so its texts and click come from the
			// adapter itself.
			View row = adapter.getView(i, null, list);
			String number = numbers.getJSONObject(i).getString("number");
			assertEquals(numbers.getJSONObject(i).getString("name"),
					((TextView) row.findViewById(R.id.emergency_name)).getText().toString());
			assertEquals(number, ((TextView) row.findViewById(R.id.emergency_number)).getText().toString());
			row.performClick();
			// Read straight after each tap, so each pass of the loop checks the intent started by
			// its own row.
			Intent dial = shadowOf(menu).getNextStartedActivity();
			assertEquals(Intent.ACTION_DIAL, dial.getAction());
			assertEquals("tel:" + number, dial.getDataString());
		}

		assertEquals(View.VISIBLE, menu.findViewById(R.id.location_layout).getVisibility());
		// -26.25 is 26 degrees plus 0.25 * 60 = 15 minutes, south, shown as 26°15'0" S. 28.5 gives
		// 28°30'0" E.
		assertEquals("26°15'0\" S | 28°30'0\" E",
				((TextView) menu.findViewById(R.id.location)).getText().toString());
	}

	@Test
	public void positionIsHiddenFromASupporterAndWhenNoneIsStored() {
		assertEquals(View.GONE, openEmergency(false, -26.25, 28.5).findViewById(R.id.location_layout).getVisibility());
		// The second call shows that latitude and longitude of 0, 0 count as no stored position,
		// even for a rider.
		assertEquals(View.GONE, openEmergency(true, 0, 0).findViewById(R.id.location_layout).getVisibility());
	}
}
