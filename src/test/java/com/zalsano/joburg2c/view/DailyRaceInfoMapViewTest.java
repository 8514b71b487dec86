/*
 * Opens DailyRaceInfoMapView on a named asset image and checks the bitmap its ScrollImageView
 * holds. A landscape image is turned to portrait, and every image is scaled to twice the display
 * width with its aspect ratio kept.
 */
package com.zalsano.joburg2c.view;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.zalsano.joburg2c.R;
import com.zalsano.joburg2c.widget.ScrollImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DailyRaceInfoMapViewTest {

	@Test
	public void imageIsTurnedUprightAndTwiceTheScreenWide() {
		// day3_profile.jpg is 320 x 120: turned, it is 120 x 320.
		assertImage("day3_profile.jpg", 120, 320);
		// race_village.jpg is 200 x 320, already upright.
		assertImage("race_village.jpg", 200, 320);
	}

	private static void assertImage(String file, int uprightWidth, int uprightHeight) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DailyRaceInfoMapView.class).putExtra("filename", file);
		DailyRaceInfoMapView view = Robolectric.buildActivity(DailyRaceInfoMapView.class, intent).setup().get();

		ScrollImageView image = (ScrollImageView) ((ViewGroup) view.findViewById(R.id.container)).getChildAt(0);
		// The bitmap is read from the view's private "image" field.
		Bitmap bitmap = ReflectionHelpers.getField(image, "image");
		int width = 2 * view.getWindowManager().getDefaultDisplay().getWidth();
		assertEquals(width, bitmap.getWidth());
		// The height follows from the upright ratio. On a 480-pixel display the width is 960, and
		// day3_profile.jpg gives 960 * 320 / 120 = 2560. The integer division truncates any
		// fraction.
		assertEquals(width * uprightHeight / uprightWidth, bitmap.getHeight());
	}
}
