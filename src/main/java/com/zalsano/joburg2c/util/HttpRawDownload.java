package com.zalsano.joburg2c.util;

import android.util.Log;

import com.zalsano.common.http.HttpTransaction;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads the whole response body into memory and passes the bytes to the observer.
 */
public class HttpRawDownload implements HttpTransaction.Observer {
	
	private final static int STREAM_BUFFER_SIZE = 4096;
	private final static String TAG = "HttpRawDownload";

	private String mUrl = null;
	private Observer mObserver = null;
	
	public interface Observer {
		void downloadCompleted(byte[] bytes);
		void downloadError(Exception ex);
	}
	
	/**
	 * Download a file from url, notify completion and errors via observer
	 */
	public HttpRawDownload(String url, Observer observer) {
		mUrl = url;
		mObserver = observer;
	}
	
	/**
	 * Convenience factory method that starts the download immediately
	 */
	public static HttpRawDownload download(String url, Observer observer) {
		HttpRawDownload self = new HttpRawDownload(url, observer);
		self.start();
		return self;
	}
	
	/**
	 * Convenience for notifying completion via the observer
	 */
	private void downloadComplete(byte[] bytes) {
		// Observer exceptions are logged here rather than propagated into HttpTransaction.
		try {
			mObserver.downloadCompleted(bytes);
		}catch(Exception ex) {
			Log.e(TAG, "downloadComplete() observer error: ", ex);
		}
	}
	
	/**
	 * Convenience for notifying error via the observer
	 */
	private void downloadError(Exception ex) {
		try {
			mObserver.downloadError(ex);
		}catch(Exception ex2) {
			Log.e(TAG, "downloadError() observer error: ", ex2);
		}
	}
	
	/**
	 * Start the download, using HttpTransaction to make the Http request
	 */
	public void start() {
		Log.d(TAG, "start()");
		HttpTransaction t = new HttpTransaction();
		t.setObserver(this);
		t.setUrl(mUrl);
		t.start();
	}

	/**
	 * Overriding to implement raw byte downloads.
	 */
	@Override
	public void handleResponse(int responseCode, String responseMessage, InputStream in) {
		// responseCode is not checked, so whatever body arrives is delivered.
		Log.e(TAG, "handleResponse()");
		ByteArrayOutputStream buf = null;
		try {
			buf = new ByteArrayOutputStream();
			byte[] bytes = new byte[STREAM_BUFFER_SIZE];
			int c;
			// Each read fills up to 4096 bytes, and only the c bytes actually read are copied.
			while((c = in.read(bytes)) != -1) {
				buf.write(bytes, 0, c);
			}
			// Close and flush failures are ignored because the data is already in buf.
			try {in.close(); buf.flush();}catch(Exception ex) {}
			downloadComplete(buf.toByteArray());
		}catch(Exception ex) {
			Log.e(TAG, "handleResponse() error writing to buffer", ex);
			downloadError(ex);
		}finally {
			try {in.close();}catch(Exception ex) {}
			try {buf.close();}catch(Exception ex) {}			
		}
	}

	@Override
	public void handleResponseError(Exception ex, InputStream errStream) {
		Log.e(TAG, "handleResponseError() ");
		// The caught exception and errStream are not forwarded. The observer always gets a generic
		// exception.
		downloadError(new Exception("Response Error"));
	}

	
	

	
}
