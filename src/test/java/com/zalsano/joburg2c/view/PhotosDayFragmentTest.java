/*
 * Exercises the photos screen, reached as menu item 6. A camera photo is written into the race
 * folder and gets a thumbnail. It shows in the grid, opens in the preview, is uploaded with a
 * caption to the local RaceServer and is then deleted. Photos picked through a file URI or a
 * media-store URI are copied into the folder. The static helpers folder, jpeg and size are shared
 * with the selection and upload tests, and Gallery is registered under the media-store authority
 * so that a content URI resolves to a file path.
 */
package com.zalsano.joburg2c.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalsano.joburg2c.R;
import com.zalsano.joburg2c.TestSupport;
import com.zalsano.joburg2c.util.Joberg2cHelper;
import com.zalsano.stubs.RaceServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PhotosDayFragmentTest {

	/** The race photo folder (external storage is new for each test). */
	static File folder() {
		return new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/joBerg2c_2016");
	}

	/** Plays the camera's (or gallery's) part: a real JPEG of the given size. */
	static File jpeg(File file, int width, int height) throws Exception {
		// mkdirs creates the folder tree on first use; its result is ignored because the folder
		// may already exist from an earlier photo in the same test.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A blank ARGB bitmap is enough: only a decodable JPEG of known width and height is
			// needed, for example 800 x 600 for the camera photo.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/**
	 * Reads only the header of an encoded image: with inJustDecodeBounds set, decodeByteArray
	 * fills outWidth and outHeight without decoding pixels, and the pair comes back as {width,
	 * height}.
	 */
	static int[] size(byte[] jpeg) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
		return new int[] { bounds.outWidth, bounds.outHeight };
	}

	/**
	 * Grants storage read permission before the menu is built, then opens menu item 6 and runs the
	 * queued main-looper work so that the fragment switch completes; the photo action bar must
	 * then be visible.
	 */
	private static ActivityController<MenuView> photosScreen() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		ActivityController<MenuView> controller = Robolectric.buildActivity(MenuView.class).setup();
		shadowOf((ListView) controller.get().findViewById(R.id.menu_list)).performItemClick(6);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.photo_actions).getVisibility());
		return controller;
	}

	/** The photo grid; its adapter has one item per row of three thumbnails. */
	private static ListView grid(MenuView menu) {
		// Finds the grid through whichever fragment currently sits in content_frame, so it also
		// works on a menu that was recreated.
		return menu.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.photo_gallery);
	}

	@Test
	public void takenPhotoIsShownPreviewedUploadedAndDeleted() throws Exception {
		ActivityController<MenuView> controller = photosScreen();
		controller.get().findViewById(R.id.take_photo_button).performClick();
		// The camera is started for a result; the test keeps its request code to deliver the
		// result later and reads the output URI to learn the file name the app chose.
		IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Simulates the camera by writing an 800 x 600 JPEG under the last path segment of
		// EXTRA_OUTPUT, inside the race folder.
		File photo = jpeg(new File(folder(), output.getLastPathSegment()), 800, 600);
		// Android recreates the menu while the camera runs; the result reaches the new one.
		MenuView menu = controller.recreate().get();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.photo_actions).getVisibility());
		// The result is delivered with no data intent, so the photo can only be found by the name
		// chosen before the recreation.
		menu.onActivityResult(camera.requestCode, Activity.RESULT_OK, null);

		File thumbnail = new File(Joberg2cHelper.getThumbnailPath(photo.getPath()));
		// The expected thumbnail width is 110 scaled by screen density: 110 px at density 1.0, 220
		// px at 2.0.
		int side = (int) (110 * menu.getResources().getDisplayMetrics().density);
		assertEquals(side, BitmapFactory.decodeFile(thumbnail.getPath()).getWidth());
		ListView grid = grid(menu);
		// One photo makes one grid row; the second slot is INVISIBLE rather than GONE, so it still
		// takes its space in the row.
		assertEquals(1, grid.getAdapter().getCount());
		LinearLayout row = (LinearLayout) grid.getAdapter().getView(0, null, grid);
		assertNotNull(((ImageView) row.getChildAt(0)).getDrawable());
		assertEquals(View.INVISIBLE, row.getChildAt(1).getVisibility());

		// Tapping the thumbnail starts the preview; the captured intent is fed to a new
		// PhotosPreviewView so that the preview receives the same extras.
		row.getChildAt(0).performClick();
		PhotosPreviewView preview = Robolectric.buildActivity(PhotosPreviewView.class,
				shadowOf(menu).getNextStartedActivity()).setup().get();
		assertNotNull(((ImageView) preview.findViewById(R.id.preview)).getDrawable());

		RaceServer server = RaceServer.start(18089);
		try {
			// uploadPhoto is called as an onClick handler with a null view; it starts
			// PhotosUploadView, whose button sends the photo to the server.
			preview.uploadPhoto(null);
			PhotosUploadView upload = Robolectric.buildActivity(PhotosUploadView.class,
					shadowOf(preview).getNextStartedActivity()).setup().get();
			((EditText) upload.findViewById(R.id.caption)).setText("Top of the pass");
			upload.findViewById(R.id.upload_button).performClick();
			TestSupport.waitUntil(() -> server.storedImages().size() == 1);
			assertEquals("Top of the pass", server.storedImages().get(0).caption);
			// A width of 800 shows the photo was sent at its taken size, not scaled.
			assertEquals(800, size(server.storedImages().get(0).bytes)[0]);
		} finally {
			server.stop();
		}

		// Two rounds of the same dialog: the first press must leave the file in place, which the
		// existence check at the top of the second round verifies.
		for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
			assertTrue(photo.exists()); // Cancel keeps it; Delete (the negative button) removes it
			preview.deletePhoto(null);
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
			// Runs the dialog's click handling and any posted work before the next check.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// After Delete both the photo and its thumbnail are gone, and the preview finishes itself.
		assertFalse(photo.exists());
		assertFalse(thumbnail.exists());
		assertTrue(preview.isFinishing());
	}

	/** A media-store gallery answering the DATA column of its one image. */
	public static class Gallery extends ContentProvider {
		/**
		 * Path returned by every query. It is set before the provider is registered, and it is
		 * static because Robolectric creates the provider instance itself.
		 */
		static String path;
		@Override public boolean onCreate() { return true; }
		/**
		 * URI, selection and sort order are ignored, and every query gets one row holding path.
		 * That fits only a one-column projection such as DATA, since addRow needs one value per
		 * column.
		 */
		@Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] { path });
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	@Test
	public void chosenPhotosAreCopiedIntoTheFolder() throws Exception {
		MenuView menu = photosScreen().get();
		File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
		// b.jpg (300 x 400) is reached through media-store item 7 via Gallery; a.jpg (400 x 300)
		// is picked as a plain file URI.
		Gallery.path = jpeg(new File(downloads, "b.jpg"), 300, 400).getPath();
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		Uri[] picked = { Uri.fromFile(jpeg(new File(downloads, "a.jpg"), 400, 300)),
				Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7") };
		for (Uri uri : picked) {
			menu.findViewById(R.id.choose_photo_button).performClick();
			IntentForResult gallery = shadowOf(menu).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
			shadowOf(menu).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(uri));
			Thread.sleep(2); // photo files are named by the millisecond
		}
		assertEquals(4, folder().list().length); // two copies, two thumbnails
		int widths = 0;
		// Summing the widths checks both copies whatever order getPhotos returns them in: 400 +
		// 300 = 700.
		for (String copy : Joberg2cHelper.getPhotos(0)) widths += BitmapFactory.decodeFile(copy).getWidth();
		assertEquals(400 + 300, widths);
		ListView grid = grid(menu);
		LinearLayout row = (LinearLayout) grid.getAdapter().getView(0, null, grid);
		// The two photos fill the first two slots of row 0, and the third slot stays invisible.
		assertEquals(View.VISIBLE, row.getChildAt(1).getVisibility());
		assertEquals(View.INVISIBLE, row.getChildAt(2).getVisibility());
	}
}
