/*
 * Checks that ImageCache answers a miss with the fallback bitmap and fetches the image from
 * EchoServer in the background. It then reports the cached URL through its observer and serves the
 * decoded image on the next request.
 */
package com.zalsano.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.zalsano.common.http.EchoServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

	@Test
	public void missGivesTheDefaultThenTheCachedImageAtThePreferredSize() throws Exception {
		EchoServer server = new EchoServer();
		BlockingQueue<String> cached = new LinkedBlockingQueue<>();
		Bitmap fallback = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		// The observer receives each URL once its image is cached, and the test collects those
		// URLs on a queue to wait for them.
		ImageCache images = new ImageCache(RuntimeEnvironment.getApplication(), fallback, cached::add);
		String full = server.url("/png/40x30"), sized = server.url("/png/400x300");

		assertSame(fallback, images.getBitmap(full));
		assertEquals(full, cached.poll(20, TimeUnit.SECONDS));
		assertEquals(40, images.getBitmap(full).getWidth());

		// With a preferred size of 100 by 100, the 400 by 300 image comes back 75 high, which is
		// 300 scaled by 100/400.
		images.setPreferredSize(100, 100);
		images.getBitmap(sized);
		assertEquals(sized, cached.poll(20, TimeUnit.SECONDS));
		assertEquals(75, images.getBitmap(sized).getHeight());
		server.stop();
	}
}
