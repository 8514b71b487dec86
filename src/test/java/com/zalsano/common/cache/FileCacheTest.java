/*
 * Robolectric tests run the FileCache singleton against a local EchoServer and read its callbacks
 * from EchoServer.Calls one by one with next(). They cover fetching and serving from the cache, a
 * failing status, a timeout override, a download aborted by its listener, and the two-week reset
 * rule for expired files.
 */
package com.zalsano.common.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalsano.common.http.EchoServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {

	@Test
	public void urlIsFetchedThenServedFromTheCacheWithTheServerGone() throws Exception {
		EchoServer server = new EchoServer();
		EchoServer.Calls calls = new EchoServer.Calls();
		FileCache cache = FileCache.getCache();
		cache.initialise(RuntimeEnvironment.getApplication());
		String url = server.url("/page");

		cache.addUrlToQueue(url, calls, false);
		assertEquals("progress 100", calls.next());
		assertEquals("cached", calls.next());
		assertEquals("GET /page null|", new String(cache.getFile(url).readAllBytes(), "UTF-8"));

		cache.addUrlToQueue(server.url("/status/404"), calls, false);
		assertEquals("cache error", calls.next());

		server.stop();
		// With the server stopped and the last argument true, the earlier copy still comes back as
		// "cached".
		cache.addUrlToQueue(url, calls, true);
		assertEquals("cached", calls.next());

		// An override keeps the file that long from now.
		cache.overrideCachedFileTimeout(url, 500);
		assertTrue(cache.isUrlCached(url));
		// One second is past the 500 ms override, so the entry no longer counts as cached.
		Thread.sleep(1000);
		assertFalse(cache.isUrlCached(url));
	}

	@Test
	public void downloadStoppedPartwayLeavesNoFileForTheNextStartToTakeAsCached() throws Exception {
		EchoServer server = new EchoServer();
		Context context = RuntimeEnvironment.getApplication();
		FileCache cache = FileCache.getCache();
		cache.initialise(context);
		EchoServer.Calls calls = new EchoServer.Calls() {
			@Override
			public void handleProgress(String url, int progress) {
				// Throwing from the progress callback aborts the download partway; the test then
				// expects an error callback and no file whose name starts with the URL's crc32 and
				// a dot.
				throw new IllegalStateException("screen closed");
			}
		};
		String url = server.url("/stopped");
		cache.addUrlToQueue(url, calls, false);
		assertEquals("cache error", calls.next());
		server.stop();
		for (String name : context.fileList()) assertFalse(name, name.startsWith(FileCache.crc32(url) + "."));
	}

	@Test
	public void resetKeepsExpiredFilesForTwoWeeksThenDropsThemFromDiskAndIndex() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		long hour = 3600 * 1000L;
		// Cache files are named crc32.tag.timestamp.0.cache; the timestamps make recent an hour
		// old and old 15 days old, one day past the two weeks resetCache keeps.
		String recent = FileCache.crc32("http://localhost/recent") + ".tag." + (System.currentTimeMillis() - hour) + ".0.cache";
		String old = FileCache.crc32("http://localhost/old") + ".tag." + (System.currentTimeMillis() - 15 * 24 * hour) + ".0.cache";
		context.openFileOutput(recent, Context.MODE_PRIVATE).close();
		context.openFileOutput(old, Context.MODE_PRIVATE).close();
		FileCache cache = FileCache.getCache();
		cache.initialise(context);

		cache.resetCache();
		assertTrue(context.getFileStreamPath(recent).exists());
		assertEquals(recent, cache.cacheFileFromUrl("http://localhost/recent"));
		assertFalse(context.getFileStreamPath(old).exists());
		assertNull(cache.cacheFileFromUrl("http://localhost/old"));
	}
}
