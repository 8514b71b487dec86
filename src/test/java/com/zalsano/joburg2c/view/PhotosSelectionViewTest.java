/*
 * Checks multi-selection in PhotosSelectionView. Four photos in the race folder fill the grid, and
 * taps toggle a tick on each thumbnail. Ticks follow their photo when a row view is rebound to
 * another position. The footer's second button starts PhotosUploadView with the paths of the
 * ticked photos, in grid order.
 */
package com.zalsano.joburg2c.view;

import static com.zalsano.joburg2c.view.PhotosDayFragmentTest.folder;
import static com.zalsano.joburg2c.view.PhotosDayFragmentTest.jpeg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalsano.joburg2c.R;
import com.zalsano.joburg2c.util.Joberg2cHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotosSelectionViewTest {

	/** A finger down and up again on the same spot. */
	private static void tap(View view) {
		// Both events share one down time, and the up comes 50 ms later at the same point (1, 1)
		// inside the view, so the pair reads as a plain tap.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		// Idling runs the click handling that the view posts after ACTION_UP, so the tick state is
		// updated before the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tickedPhotosAreUploaded() throws Exception {
		// Four photos with rows of three thumbnails give two rows: three in row 0 and one in row
		// 1.
		for (int i = 1; i <= 4; i++) jpeg(new File(folder(), "joBerg2c_2016_" + i + ".jpg"), 400, 300);
		PhotosSelectionView selection = Robolectric.buildActivity(PhotosSelectionView.class).setup().get();
		// Runs the work queued during setup so that the grid rows are laid out before
		// getChildAt(0) is called.
		shadowOf(Looper.getMainLooper()).idle();

		ListView grid = selection.findViewById(R.id.photo_gallery);
		ViewGroup row = (ViewGroup) grid.getChildAt(0);
		// Slots 0, 1 and 2 are ticked, then slot 1 is unticked again, which leaves slots 0 and 2.
		for (int slot : new int[] { 0, 1, 2, 1 }) tap(row.getChildAt(slot)); // the middle one ticked, then unticked
		assertEquals(View.VISIBLE, row.getChildAt(2).findViewById(R.id.selection_tick).getVisibility());
		assertEquals(View.INVISIBLE, row.getChildAt(1).findViewById(R.id.selection_tick).getVisibility());
		// The row recycled for the fourth photo shows it unticked, and its own ticks once back.
		grid.getAdapter().getView(1, row, grid);
		assertEquals(View.INVISIBLE, row.getChildAt(0).findViewById(R.id.selection_tick).getVisibility());
		grid.getAdapter().getView(0, row, grid);
		assertEquals(View.VISIBLE, row.getChildAt(0).findViewById(R.id.selection_tick).getVisibility());

		((ViewGroup) selection.findViewById(R.id.photos_button_footer)).getChildAt(1).performClick();
		Intent upload = shadowOf(selection).getNextStartedActivity();
		assertEquals(PhotosUploadView.class.getName(), upload.getComponent().getClassName());
		// Items 0 and 2 are the photos left ticked; their paths go through getPhotoPath, in item
		// order, to match the extra the upload screen receives.
		assertArrayEquals(new String[] { Joberg2cHelper.getPhotoPath((String) grid.getAdapter().getItem(0)),
				Joberg2cHelper.getPhotoPath((String) grid.getAdapter().getItem(2)) }, upload.getStringArrayExtra("photoNames"));
	}
}
