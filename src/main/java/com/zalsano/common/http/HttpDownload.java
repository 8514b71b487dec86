/*
 * Downloads one URL into a local file with HttpURLConnection on a daemon worker thread, then
 * reports to an Observer from that thread. download builds and starts an instance; otherwise set
 * the URL, file name and observer before calling start, because the worker reads them only when it
 * runs. The worker connects and streams the body into the file in 16 KB chunks. It then calls
 * downloadCompleted, or downloadError for any exception raised along the way.
 */
package com.zalsano.common.http;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The "HttpDownload" object handles downloading a file using the HTTP
 * "GET" method, storing the downloaded content, then alerting the observer that the task is complete.
 */
public class HttpDownload {
	private static final String TAG = "HttpDownload";

	/**
	 * Both values are milliseconds (20 seconds each), half those used by ApacheHttpTransaction.
	 */
	private static final int CONNECT_TIMEOUT = 20000;
	private static final int READ_TIMEOUT = 20000;
	private static final int STREAM_BUFFER_SIZE = 16384;

    private String mUrl = null;
    private String mFilename = null;
    private Observer mObserver = null;

    private volatile Thread mThread = null;

	public interface Observer {
		void downloadError(Exception e);
		void downloadCompleted(String filename);
	}

    public HttpDownload() {
    }

    public HttpDownload(String url, String filename, Observer observer) {
    	mUrl = url;
    	mFilename = filename;
    	mObserver = observer;
    }

    public static HttpDownload download(String url, String filename, Observer observer) {

    	HttpDownload self = new HttpDownload(url, filename, observer);
    	self.start();
        return self;
    }

    public HttpDownload setUrl(String url) {
    	mUrl = url;
    	return this;
    }

    public HttpDownload setFilename(String filename) {
    	mFilename = filename;
    	return this;
    }

    public HttpDownload setObserver(Observer observer) {
    	mObserver = observer;
    	return this;
    }

    public void start() {
    	Log.d(TAG, "start()");
    	// Starts at most one worker per instance; a second call finds mThread set and does
    	// nothing.
    	if (mThread == null) {
    		mThread = new Thread(new Runnable() {
    			public void run() {
    				startTransaction();
    			}
    		});
    		mThread.setName("HttpDownload");
    		mThread.setDaemon(true);
    		mThread.start();
    	}
    }

    private void startTransaction() {
    	Log.d(TAG, "startTransaction() url = " + mUrl);

    	try {
    		System.setProperty("http.keepAlive", "false");
    		URL url = new URL(mUrl);
    		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    		conn.setReadTimeout(READ_TIMEOUT);
    		conn.setConnectTimeout(CONNECT_TIMEOUT);

    		conn.addRequestProperty("Connection", "close");
    		conn.connect();

    		// The status is only logged. For error statuses, getInputStream throws, and
    		// downloadError reports it before the destination file is opened.
    		int responseCode = conn.getResponseCode();
    		Log.d(TAG, responseCode + " Response code");

    		if (mThread != null) {
    			InputStream is = conn.getInputStream();
    			File destFile = new File(mFilename);
    			// FileOutputStream creates or truncates the file at mFilename; its parent
    			// directory must already exist.
    			BufferedOutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(destFile));

    			byte buffer[] = new byte[STREAM_BUFFER_SIZE];
    			try {
    				while (true) {
    					// Each read returns at most 16384 bytes and -1 at end of stream. A
    					// 40,000-byte body therefore takes at least three reads (16384 + 16384 +
    					// 7232).
    					int amountRead = is.read(buffer);
    					if ((amountRead == -1) || (mThread == null)) {
    						break;
    					}
    					fileOutputStream.write(buffer, 0, amountRead);
    				}
    			} catch (Exception e) {
    				// A failed copy closes the file and releases the connection before it is reported.
    				fileOutputStream.close();
    				is.close();
    				conn.disconnect();
    				// Rethrown to the outer catch, which passes it to downloadError.
    				throw e;
    			}
    			fileOutputStream.flush();
    			fileOutputStream.close();
    			is.close();
    		}

    		conn.disconnect();
    		if (mThread != null) {
    			mObserver.downloadCompleted(mFilename);
    		}
    	} catch (Exception e) {
    		// Failures in URL parsing, connecting, opening the file or copying all arrive here,
    		// and the observer is called on the worker thread.
    		mObserver.downloadError(e);
    	}
    }
}
