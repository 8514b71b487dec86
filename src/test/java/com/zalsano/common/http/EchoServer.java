/*
 * Serves the HTTP tests from an in-process com.sun.net.httpserver server on a loopback port and
 * collects what the client code reports. The constructor registers one handler for every path and
 * starts the server. url builds addresses from the port the server was given, and stop shuts it
 * down. Calls implements the observer interfaces of several clients and turns each callback into
 * one text line on a queue, which tests read in order with next().
 */
package com.zalsano.common.http;

import com.sun.net.httpserver.HttpServer;
import com.zalsano.common.cache.FileCache;
import com.zalsano.joburg2c.util.HttpRawDownload;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Loopback server: /status/N answers N with "error N"; /png/WxH a W x H PNG; any other path 200
 * with "METHOD path content-type|" and the request body.
 */
public class EchoServer {

	private final HttpServer server;

	public EchoServer() throws IOException {
		// Port 0 lets the system choose a free port, which url reads back from the bound address.
		// A backlog of 0 leaves the queue length to the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The status is the number after "/status/", so /status/404 gives 404. Every other
			// path gets 200.
			int status = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;
			if (status != 200) {
				out.write(("error " + status).getBytes());
			} else if (path.startsWith("/png/")) {
				// For /png/40x30 the split gives "40" and "30", which makes a 40 pixel wide, 30
				// pixel high RGB image that is all zero, and so black.
				String[] size = path.substring(5).split("x");
				ImageIO.write(new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
						BufferedImage.TYPE_INT_RGB), "png", out);
			} else {
				// The request's Content-Type is echoed as it is, so a request without one shows
				// "null", as in "GET /a null|".
				out.write((exchange.getRequestMethod() + " " + path + " "
						+ exchange.getRequestHeaders().getFirst("Content-Type") + "|").getBytes());
				out.write(exchange.getRequestBody().readAllBytes());
			}
			// Every reply carries max-age=3600, one hour, including the error replies.
			exchange.getResponseHeaders().add("Cache-Control", "max-age=3600");
			// The body is built fully in memory first, so its exact length is known before the
			// headers go out and any byte is written.
			exchange.sendResponseHeaders(status, out.size());
			exchange.getResponseBody().write(out.toByteArray());
			exchange.close();
		});
		server.start();
	}

	public String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	/** Each observer callback as a line, in order of arrival. */
	public static class Calls implements HttpTransaction.Observer, ApacheHttpTransaction.Observer,
			HttpDownload.Observer, ApacheHttpDownload.Observer, HttpRawDownload.Observer, FileCache.Observer {
		/**
		 * The queue is unbounded, so callbacks from client threads add without blocking, and next
		 * takes the lines in arrival order.
		 */
		private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

		/**
		 * Returns null after 20 seconds, so a callback that never comes fails the assertion
		 * instead of hanging the test.
		 */
		public String next() throws InterruptedException {
			return lines.poll(20, TimeUnit.SECONDS);
		}

		/**
		 * Closes the stream in every case. Returns "no stream" for null, and otherwise the body
		 * decoded as UTF-8 or, if reading fails, the exception's text.
		 */
		private static String read(InputStream in) {
			try (InputStream stream = in) {
				return in == null ? "no stream" : new String(in.readAllBytes(), "UTF-8");
			} catch (IOException e) {
				return e.toString();
			}
		}

		public void handleResponse(int code, String message, InputStream in) { lines.add(code + " " + read(in)); }
		public void handleResponseError(Exception e, InputStream error) { lines.add(e.getClass().getSimpleName() + " " + read(error)); }
		/**
		 * Byte results go through the same reader, so a downloaded body is logged as "bytes "
		 * followed by its UTF-8 text.
		 */
		public void downloadCompleted(byte[] bytes) { lines.add("bytes " + read(new ByteArrayInputStream(bytes))); }
		public void downloadError(Exception e) { lines.add("error " + e.getMessage()); }
		public void handleFileCacheError(String url, Exception e) { lines.add("cache error"); }
		public void handleFileCached(String url) { lines.add("cached"); }
		public void handleProgress(String url, int progress) { lines.add("progress " + progress); }

		/**
		 * A finished file download is logged by reading the saved file back, so "file GET /d
		 * null|" shows both that the request reached the server and what was written.
		 */
		public void downloadCompleted(String filename) {
			try {
				lines.add("file " + read(new FileInputStream(filename)));
			} catch (IOException e) {
				lines.add(e.toString());
			}
		}
	}
}
