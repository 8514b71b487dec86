/*
 * Checks HttpRawDownload.download against a local echo server. A long path comes back in full as
 * one reported body, and a 500 status is reported as an error. Each result is read from the Calls
 * recorder in the order the downloads ran.
 */
package com.zalsano.joburg2c.util;

import static org.junit.Assert.assertEquals;

import com.zalsano.common.http.EchoServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRawDownloadTest {

	@Test
	public void bodyArrivesWholeAndAnErrorStatusIsReported() throws Exception {
		EchoServer server = new EchoServer();
		EchoServer.Calls calls = new EchoServer.Calls();
		// The path is 5001 characters long, so the expected echo line shows that no part of a long
		// body is lost.
		String path = "/" + "x".repeat(5000);

		HttpRawDownload.download(server.url(path), calls);
		assertEquals("bytes GET " + path + " null|", calls.next());
		HttpRawDownload.download(server.url("/status/500"), calls);
		assertEquals("error Response Error", calls.next());
		server.stop();
	}
}
