/*
 * Checks HttpDownload.download against EchoServer: a good reply is saved to a file in the app's
 * cache directory, which Calls reads back, and an error status reaches downloadError.
 */
package com.zalsano.common.http;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloadTest {

	@Test
	public void downloadWritesTheFileOrReportsTheError() throws Exception {
		EchoServer server = new EchoServer();
		EchoServer.Calls calls = new EchoServer.Calls();
		String file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "d").getPath();

		HttpDownload.download(server.url("/d"), file, calls);
		assertEquals("file GET /d null|", calls.next());
		HttpDownload.download(server.url("/status/404"), file, calls);
		// For the 404 the expected error message is the requested URL itself.
		assertEquals("error " + server.url("/status/404"), calls.next());
		server.stop();
	}
}
