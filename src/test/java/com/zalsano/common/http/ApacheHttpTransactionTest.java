/*
 * Drives the static helpers of ApacheHttpTransaction and ApacheHttpDownload against a local
 * EchoServer and checks each observer callback as EchoServer.Calls records it. Each request is
 * followed by calls.next(), which waits up to 20 s for the next callback line, so the assertions
 * also fix the order in which results arrive.
 */
package com.zalsano.common.http;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApacheHttpTransactionTest {

	@Test
	public void requestsStatusesAndDownloadsReachTheObserver() throws Exception {
		EchoServer server = new EchoServer();
		EchoServer.Calls calls = new EchoServer.Calls();

		// The header map's Content-Type is echoed back by the server, which shows that the map
		// reaches the request.
		ApacheHttpTransaction.get(server.url("/a"), Collections.singletonMap("Content-Type", "x/y"), calls);
		assertEquals("200 GET /a x/y|", calls.next());
		ApacheHttpTransaction.post(server.url("/b"), "é=1", "text/plain", null, calls);
		assertEquals("200 POST /b text/plain|é=1", calls.next());
		ApacheHttpTransaction.delete(server.url("/c"), null, calls);
		assertEquals("200 DELETE /c null|", calls.next());
		// A 401 is expected at handleResponseError as an AuthenticationException with no error
		// stream. The 500 below gets a plain Exception, and its body can still be read.
		ApacheHttpTransaction.download(server.url("/status/401"), calls);
		assertEquals("AuthenticationException no stream", calls.next());
		ApacheHttpTransaction.download(server.url("/status/500"), calls);
		assertEquals("Exception error 500", calls.next());

		String file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "d").getPath();
		// The same file path is reused for the 404 below, which must report the status text and
		// code rather than write the file.
		ApacheHttpDownload.download(server.url("/d"), file, null, calls);
		assertEquals("file GET /d null|", calls.next());
		ApacheHttpDownload.download(server.url("/status/404"), file, null, calls);
		assertEquals("error Not Found 404", calls.next());
		server.stop();
	}
}
