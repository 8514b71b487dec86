package com.zalsano.common.http;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * Streams a GET response into a local file through ApacheHttpTransaction; the Observer is called
 * on the transaction's background thread, not the caller's.
 */
public class ApacheHttpDownload {
	private static final String TAG = "ApacheHttpDownload";

    private String mUrl = null;
    private String mFilename = null;
    private Observer mObserver = null;
    private Map<String, String> mHeaders = null;
    
    private static final int STREAM_BUFFER_SIZE = 16384;

    /**
     * The "ApacheHttpDownload" object handles downloading a file using the HTTP
     * "GET" method, storing the downloaded content, then alerting the observer that the task is complete.
     */
    public interface Observer {
        void downloadError(Exception result);

        void downloadCompleted(String filename);
    }
    

    public ApacheHttpDownload() {
    }

    public ApacheHttpDownload(String url, String filename, Map<String, String> headers, Observer observer) {
        mUrl = url;
        mFilename = filename;
        mObserver = observer;
        mHeaders = headers;
    }

    /**
     * Starts the transfer at once; no instance is returned, so the caller cannot reconfigure it
     * afterwards.
     */
    public static void download(String url, String filename, Map<String, String> headers, Observer observer) {

    	ApacheHttpDownload self = new ApacheHttpDownload(url, filename, headers, observer);
        self.startTransaction();
    }


    public ApacheHttpDownload setUrl(String url) {
        mUrl = url;
        return this;
    }

    public ApacheHttpDownload setFilename(String filename) {
        mFilename = filename;
        return this;
    }

    public ApacheHttpDownload setObserver(Observer observer) {
        mObserver = observer;
        return this;
    }


    private void startTransaction() {
    	Log.d(TAG, "startTransaction() url = " + mUrl);
        ApacheHttpTransaction.download(mUrl, mHeaders, new ApacheHttpTransaction.Observer() {

            public void handleResponseError(Exception ex, InputStream errorStream) {
                Log.e(TAG, "startTransaction().handleResponseError()", ex);
                mObserver.downloadError(ex);
            }

			public void handleResponse(int responseCode, String reason, InputStream inputStream) {
				Log.d(TAG, "startTransaction().handleResponse()");
				BufferedOutputStream bos = null;
				try {
					// write stream to file
					BufferedInputStream bis = new BufferedInputStream(inputStream);
					// FileOutputStream truncates any existing file at mFilename before writing.
					bos = new BufferedOutputStream(new FileOutputStream(mFilename));

					byte[] buffer = new byte[STREAM_BUFFER_SIZE];
					int length;

					while ((length = bis.read(buffer)) != -1) {
						bos.write(buffer, 0, length);
					}
					bos.flush();
					bos.close();
					inputStream.close();
					// Reported only after the file is flushed and closed, so the observer sees the
					// complete content.
					mObserver.downloadCompleted(mFilename);
				} catch (Exception e) {
					// A failure to open or write the file is reported through downloadError, once the
					// file is closed; any partially written file is not deleted here. The transaction
					// closes the response stream.
					try {
						if (bos != null) {
							bos.close();
						}
					} catch (Exception closeError) {
					}
					handleResponseError(e, null);
				}
			}
        });
    }
}
