/*
 * Runs one HTTP request on a background daemon thread and reports the outcome through an Observer.
 * The static factories build an instance from a URL, a method, an optional body and headers, then
 * call start(). The body is either a string or an input stream wrapped in optional prefix and
 * suffix bytes. start() spawns the thread once, and startTransaction does all network work on it.
 * A response goes to handleResponse with the body stream, which is closed after the callback
 * returns. Any failure goes to handleResponseError, with the server's error stream when there is
 * one.
 */
package com.zalsano.common.http;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpTransaction {
	
	private static final String TAG = "HttpTransaction";
	
	/**
	 * Both timeouts are in milliseconds, as HttpURLConnection takes them: 20000 allows 20 seconds
	 * to connect and 20 seconds for each read.
	 */
	private static final int CONNECT_TIMEOUT = 20000;
	private static final int READ_TIMEOUT = 20000;
	/**
	 * Chunk size used when a posted stream is buffered into memory and again when it is copied to
	 * the connection.
	 */
	private static final int STREAM_BUFFER_SIZE = 1024;	
	
	public static final String HTTP_GET = "GET";
	public static final String HTTP_POST = "POST";
	public static final String HTTP_PUT = "PUT";
	
	/**
	 * Both callbacks run on the worker thread, not the caller's. The stream passed to
	 * handleResponse is closed as soon as it returns, so it must be read inside the call.
	 */
	public static interface Observer {
		void handleResponse( int code, String message, InputStream inputStream );
		void handleResponseError( Exception e, InputStream errorStream);
	}
	
	private String mUrl = null;
	private String mMethod = HTTP_GET;
	/**
	 * Sent UTF-8 encoded. When set, it is used instead of mPostStream, and startTransaction never
	 * reads the stream.
	 */
	private String mPostBody;
	/**
	 * Sent as Content-Type whenever a body is written. The string-body factories leave it unset;
	 * only setPostBody and the stream constructor assign it.
	 */
	private String mPostContentType;
	
	/**
	 * Read to its end during the request, then replaced by an in-memory copy of its bytes.
	 */
	private InputStream mPostStream = null;
	/**
	 * Written before the body, and after it for the suffix below; both lengths are counted in
	 * Content-Length.
	 */
	private byte[] mPostPrefix = null;
	private byte[] mPostSuffix = null;
	
	
	
	/**
	 * Added after the Connection: Close header with addRequestProperty, so an entry with an
	 * existing name adds a value instead of replacing it.
	 */
	private Map<String, String> mRequestHeaders;
	
	private Observer mObserver = null;

	/**
	 * Set once by start(). startTransaction sends a body, connects and calls handleResponse only
	 * while this is non-null. It is volatile so the worker thread sees the value written by the
	 * caller's thread.
	 */
	private volatile Thread mThread = null;
	
	
	/*
	 * POST 
	 */
	public static HttpTransaction post( String url, String postBody, Map<String, String> requestHeaders, Observer observer ) {
		// Each factory constructs and starts the request at once; the returned object is already
		// running.
		HttpTransaction self = new HttpTransaction(url, HTTP_POST, postBody, requestHeaders, observer );
		self.start();
		return self;
	}
	
	/*
	 * POST STREAM
	 */
	public static HttpTransaction post(String url, InputStream inputStream, byte[] preBytes, byte[] postBytes, String contentType, Map<String,String> requestHeaders, Observer observer) {
		HttpTransaction self = new HttpTransaction(url, HTTP_POST, inputStream, preBytes, postBytes, contentType, requestHeaders, observer );
		self.start();
		return self;
	}
	
	
	
	
	/*
	 * PUT 
	 */
	public static HttpTransaction put( String url, String postBody, Map<String, String> requestHeaders, Observer observer ) {
		HttpTransaction self = new HttpTransaction(url, HTTP_PUT, postBody, requestHeaders, observer );
		self.start();
		return self;
	}
	
	/*
	 * GET
	 */
	public static HttpTransaction get( String url, Map<String, String> requestHeaders, Observer observer ) {
		// A null body means no output is written, and the request goes through conn.connect().
		HttpTransaction self = new HttpTransaction(url, HTTP_GET, null, requestHeaders, observer );
		self.start();
		return self;
	}
	
	/*
	 * GET
	 */
	public static HttpTransaction download( String url, Observer observer ) {
		// Leaves mMethod at its default GET and sends no custom headers.
		HttpTransaction self = new HttpTransaction(url, observer );
		self.start();
		return self;
	}
	
	/*
	 * GET with header
	 */
	public static HttpTransaction download( String url, Map<String, String> requestHeaders, Observer observer ) {
		HttpTransaction self = new HttpTransaction(url, requestHeaders, observer );
		self.start();
		return self;
	}
	
	

	/**
	 * Leaves mUrl and mObserver null, so setUrl and setObserver need calling before start().
	 */
	public HttpTransaction() {
	}
	
	public HttpTransaction( String url, String method, String postBody, Map<String, String> requestHeaders, Observer observer ) {
		mUrl = url;
		mMethod = method;
		mPostBody = postBody;
		mObserver = observer;
		mRequestHeaders = requestHeaders;
	}
	
	public HttpTransaction(String url, String method, InputStream inputStream, byte[] preBytes, byte[] postBytes, String contentType, Map<String,String> requestHeaders, Observer observer) {
		mUrl = url;
		mMethod = method;
		mPostStream = inputStream;
		mPostPrefix = preBytes;
		mPostSuffix = postBytes;
		mPostContentType = contentType;
		mObserver = observer;
		mRequestHeaders = requestHeaders;
	}
	
	

	public HttpTransaction(String url, Observer observer ) {
		mUrl = url;
		mObserver = observer;
	}
	
	public HttpTransaction(String url, Map<String, String> requestHeaders, Observer observer ) {
		mUrl = url;
		mObserver = observer;
		mRequestHeaders = requestHeaders;
	}
	
	public HttpTransaction setUrl( String url ) {
		mUrl = url;
		return this;
	}
	
	public HttpTransaction setObserver( Observer observer ) {
		mObserver = observer;
		return this;
	}
	
	public HttpTransaction setRequestHeaders( Map<String, String> requestHeaders ) {
		mRequestHeaders = requestHeaders;
		return this;
	}
	
	public Map<String, String> getRequestHeaders() {
		return mRequestHeaders;
	}
	
	public HttpTransaction setPostBody( String postBody, String contentType ) {
		mPostBody = postBody;
		mPostContentType = contentType;
		return this;
	}	

	/**
	 * A second call does nothing once mThread is set, so each instance runs its request at most
	 * once.
	 */
	public void start() {
		Log.d( TAG, "start()" );
		if ( mThread == null ) {
			mThread = new Thread( new Runnable() {
				@Override
				public void run() {
					startTransaction();
				}
			});
			mThread.setName("HttpDownload");
			// As a daemon, the thread does not keep the process alive while a request is pending.
			mThread.setDaemon( true );
			mThread.start();
		}
	}
	
	private void startTransaction() {
		Log.d( TAG, "startTransaction() url = " + mUrl );
		HttpURLConnection conn = null;
		try {
			// This is a process-wide system property, so it turns off keep-alive for later
			// HttpURLConnection use throughout the process, not only here.
			System.setProperty("http.keepAlive", "false");
			URL url = new URL(mUrl);
			conn = (HttpURLConnection) url.openConnection();		
			
			
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setConnectTimeout(CONNECT_TIMEOUT);
		    
	        conn.addRequestProperty("Connection", "Close");
	        

			
	        // Add custom headers
			if ( mRequestHeaders != null ) {
				for ( Map.Entry<String, String> header : mRequestHeaders.entrySet() ) {
					conn.addRequestProperty(header.getKey(), header.getValue());
				}
			}
			
	        conn.setDoInput(true);
	        conn.setUseCaches(false);
	 
	        // Must come before the connection opens; HttpURLConnection rejects a method change
	        // afterwards.
	        conn.setRequestMethod(mMethod);
	        
	        if ( (mPostBody != null || mPostStream != null) && mThread != null ) {
		        // Output must be enabled before getOutputStream is called below.
		        conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", mPostContentType);
				
				if ( mPostBody != null ) {
					// Counts encoded bytes, not characters: "héllo" is 5 characters but 6 UTF-8
					// bytes.
					conn.setRequestProperty("Content-Length", "" + mPostBody.getBytes( "UTF-8" ).length );
				} else if ( mPostStream != null ) {
					// available() is the remaining length only of a stream held in memory, so the
					// stream is read into one first. Length is that plus prefix plus suffix. For
					// example, 1000 + 120 + 40 gives 1160.
					ByteArrayOutputStream streamBytes = new ByteArrayOutputStream();
					byte[] readBuffer = new byte[STREAM_BUFFER_SIZE];
					int read;
					while ( (read = mPostStream.read( readBuffer )) != -1 ) {
						streamBytes.write( readBuffer, 0, read );
					}
					// Besides giving available() the full length, the copy lets the write loop
					// below read the same bytes again from the start.
					mPostStream = new ByteArrayInputStream( streamBytes.toByteArray() );
					int streamLength = 0;
					streamLength += mPostStream.available();
					if ( mPostPrefix != null ) {
						streamLength += mPostPrefix.length;
					}
					if ( mPostSuffix != null ) {
						streamLength += mPostSuffix.length;
					}
					conn.setRequestProperty("Content-Length", "" + streamLength );
				}
				
				// Opening the output stream sends the headers, so every header must be set before
				// this line.
				DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
				
				if ( mPostPrefix != null ) {
					wr.write(mPostPrefix);
				}
				
				if ( mPostBody != null ) {
					wr.write( mPostBody.getBytes( "UTF-8" ) );
					
				} else if ( mPostStream != null ) {	
					byte[] buffer = new byte[STREAM_BUFFER_SIZE];
					int length = 0;
					
					while ( (length = mPostStream.read( buffer )) != -1 ) {
						wr.write( buffer, 0, length );
					}
				}


				if ( mPostSuffix != null ) {
					wr.write(mPostSuffix);
				}
				
				wr.flush();
				// Closing ends the request body before getResponseCode waits for the reply.
				wr.close();
				
			} else if ( mThread != null ) {
				conn.connect();
			}
	 
			// Sends the request if it has not been sent yet and blocks until the status line
			// arrives or READ_TIMEOUT expires.
			int responseCode=conn.getResponseCode();
			Log.d( TAG, responseCode + " " + conn.getResponseMessage() );
			if ( mThread != null ) {
				InputStream stream = null;
				try {
					// HttpURLConnection throws here for error statuses such as 404, so those reach
					// the catch below along with the error body.
					stream = conn.getInputStream();
					try {
						// An exception from the observer is caught here and reported as an error
						// with no stream, so the outer catch does not report it a second time.
						mObserver.handleResponse( conn.getResponseCode(), conn.getResponseMessage(), stream);
					} catch ( Exception e ) {
						Log.e( TAG, "handleResponse() observer error", e );
						handleResponseError( e, null );
					}
					
				} catch ( Exception e ) {
					// Can be null when the server sent no error body or the request never got a
					// response.
					InputStream errorStream = conn.getErrorStream();
					handleResponseError( e, errorStream );
				} finally {
					if ( stream != null ) {
						// An IOException from closing falls to the outer catch and produces a
						// further error callback.
						stream.close();
					}
				}
			}
			
			conn.disconnect();
		} catch (Exception e ) {
			// Any failure here, such as a malformed URL, a timeout or an I/O error, reaches the
			// observer with a null error stream. The connection, and with it the request's
			// streams, is released.
			if ( conn != null ) {
				conn.disconnect();
			}
			handleResponseError( e, null );
		}

	}
	
	/**
	 * Guards the observer call, so an exception it throws is logged instead of ending the worker
	 * thread.
	 */
	private void handleResponseError( Exception exception, InputStream errorStream ) {
		try {
			mObserver.handleResponseError( exception, errorStream);
			
		} catch ( Exception e ) {
			Log.e( TAG, "handleResponseError() observer error", e );
		}
	}

}
