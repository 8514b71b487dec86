/*
 * Exercises HttpTransaction through its static helpers and its chained setters against EchoServer,
 * reading each callback from Calls in order.
 */
package com.zalsano.common.http;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTransactionTest {

	@Test
	public void requestsDeliverTheirBytesAndAnErrorStatusItsBody() throws Exception {
		EchoServer server = new EchoServer();
		EchoServer.Calls calls = new EchoServer.Calls();

		HttpTransaction.get(server.url("/a"), null, calls);
		assertEquals("200 GET /a null|", calls.next());

		// The chained form sets URL, body and observer before start, and sending a body makes the
		// request a POST.
		new HttpTransaction().setUrl(server.url("/b")).setPostBody("é=1", "text/plain").setObserver(calls).start();
		assertEquals("200 POST /b text/plain|é=1", calls.next());

		// The body is 3,000 characters streamed from an InputStream. The prefix and suffix byte
		// arrays must appear on either side of it in the echo.
		String data = "0123456789".repeat(300);
		HttpTransaction.post(server.url("/c"), new ByteArrayInputStream(data.getBytes()), "<".getBytes(),
				">".getBytes(), "x/y", null, calls);
		assertEquals("200 POST /c x/y|<" + data + ">", calls.next());

		HttpTransaction.download(server.url("/status/404"), calls);
		// A 404 is expected at handleResponseError as a FileNotFoundException, with the error body
		// "error 404" still readable.
		assertEquals("FileNotFoundException error 404", calls.next());
		server.stop();
	}
}
