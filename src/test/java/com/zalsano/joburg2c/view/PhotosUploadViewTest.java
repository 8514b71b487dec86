/*
 * Covers PhotosUploadView, which is opened with an intent whose "photoNames" extra lists photo
 * paths. A successful upload to the local RaceServer sends each photo with the caption typed in
 * its own row and scales the large photo down. It stores each photo's URL and an album URL in
 * preferences and reveals the share buttons. A connection that is closed at once instead leads to
 * the error toast, a button still enabled and no URL stored.
 */
package com.zalsano.joburg2c.view;

import static com.zalsano.joburg2c.view.PhotosDayFragmentTest.folder;
import static com.zalsano.joburg2c.view.PhotosDayFragmentTest.jpeg;
import static com.zalsano.joburg2c.view.PhotosDayFragmentTest.size;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalsano.joburg2c.R;
import com.zalsano.joburg2c.TestSupport;
import com.zalsano.joburg2c.util.PreferencesHelper;
import com.zalsano.stubs.RaceServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotosUploadViewTest {

	/**
	 * Starts the screen as other screens do, with the paths carried in the "photoNames" extra.
	 */
	private static PhotosUploadView uploadView(String... photos) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotosUploadView.class).putExtra("photoNames", photos);
		return Robolectric.buildActivity(PhotosUploadView.class, intent).setup().get();
	}

	/**
	 * Rows follow the order of the paths in the extra, so index 0 is the first path.
	 */
	private static View row(PhotosUploadView view, int index) {
		return ((ViewGroup) view.findViewById(R.id.photos_list)).getChildAt(index);
	}

	@Test
	public void largeAndSmallPhotosAreUploadedWithTheirOwnCaptionsThenShared() throws Exception {
		// 2000 x 1500 is expected to arrive as 1024 x 768, keeping 4:3: scale 1024 / 2000 = 0.512,
		// and 1500 x 0.512 = 768. The 600 x 400 photo is expected to arrive unchanged.
		String[] photos = { jpeg(new File(folder(), "joBerg2c_2016_1.jpg"), 2000, 1500).getPath(),
				jpeg(new File(folder(), "joBerg2c_2016_2.jpg"), 600, 400).getPath() };
		String[] captions = { "Start chute", "Water point 2" };
		PhotosUploadView view = uploadView(photos);
		for (int i = 0; i < 2; i++) ((EditText) row(view, i).findViewById(R.id.caption)).setText(captions[i]);

		RaceServer server = RaceServer.start(18089);
		List<RaceServer.StoredImage> stored;
		try {
			view.findViewById(R.id.upload_button).performClick();
			// The upload button turning disabled is the sign the test waits for, so the stored
			// images are read after both uploads and before the server stops.
			TestSupport.waitUntil(() -> !view.findViewById(R.id.upload_button).isEnabled());
			stored = server.storedImages();
		} finally {
			server.stop();
		}
		assertEquals(2, stored.size());
		assertArrayEquals(new int[] { 1024, 768 }, size(stored.get(0).bytes)); // scaled down
		assertArrayEquals(new int[] { 600, 400 }, size(stored.get(1).bytes)); // as taken
		for (int i = 0; i < 2; i++) {
			assertEquals(captions[i], stored.get(i).caption);
			// The upload URL is kept per photo path and must equal the URL the server recorded for
			// that image.
			assertEquals(stored.get(i).url, PreferencesHelper.getPhotoUploadUrl(view, photos[i]));
			assertEquals(View.VISIBLE, row(view, i).findViewById(R.id.share_layout).getVisibility());
		}
		// The album URL is built from the server's base URL and the first stored image's uuid.
		assertEquals(server.baseUrl() + "/album/" + stored.get(0).uuid, PreferencesHelper.getPhotoAlbumUrl(view));

		// Sharing the second photo must show the confirmation toast and close the screen.
		row(view, 1).findViewById(R.id.share_facebook_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Shared to Facebook", ShadowToast.getTextOfLatestToast());
		assertTrue(view.isFinishing());
	}

	@Test
	public void failedUploadKeepsTheUploadButtonEnabled() throws Exception {
		String photo = jpeg(new File(folder(), "joBerg2c_2016_1.jpg"), 600, 400).getPath();
		PhotosUploadView view = uploadView(photo);
		// The race service's port answers every connection by closing it.
		ServerSocket broken = new ServerSocket(18089, 50, InetAddress.getLoopbackAddress());
		// The accept loop ends when broken.close() makes accept throw; the empty catch lets the
		// thread end quietly.
		new Thread(() -> {
			try {
				while (true) broken.accept().close();
			} catch (Exception closed) {
			}
		}).start();
		try {
			view.findViewById(R.id.upload_button).performClick();
			// The error toast is the signal that the failed attempt has finished.
			TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		} finally {
			broken.close();
		}
		assertEquals(view.getString(R.string.toast_error_uploading), ShadowToast.getTextOfLatestToast());
		assertTrue(view.findViewById(R.id.upload_button).isEnabled());
		assertNull(PreferencesHelper.getPhotoUploadUrl(view, photo));
	}
}
