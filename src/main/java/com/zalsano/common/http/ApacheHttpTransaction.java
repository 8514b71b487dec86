/*
 * Runs one GET, POST or DELETE request with Apache HttpClient on a daemon worker thread and
 * reports the result to an Observer. The static factories build an instance and call start at
 * once; otherwise the setters configure an instance before a manual start call, because the worker
 * reads the fields only when it runs. The worker builds a fresh client, applies timeouts, headers
 * and body, and executes the request. Status 200 or 201 goes to handleResponse; any other status,
 * or any exception, goes to handleResponseError. The client's connection manager is then shut
 * down. Both callbacks run on the worker thread, not on the caller's.
 */
package com.zalsano.common.http;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class ApacheHttpTransaction {

    private static final String TAG = "ApacheHttpTransaction";

    /**
     * Both values are milliseconds (40 seconds), set on the client's params in startTransaction:
     * one bounds connection setup, the other each wait for incoming data.
     */
    private static final int CONNECT_TIMEOUT = 40000;
    private static final int READ_TIMEOUT = 40000;

    private String mUrl = null;
    /**
     * Defaults to GET, so the constructors that take no method, which the download factories use,
     * issue a GET.
     */
    private String mMethod = HTTP_GET;
    private Map<String, String> mRequestHeaders = null;
    private Observer mObserver = null;

    /**
     * Assigned by start before the worker begins, and volatile so the worker thread sees that
     * write; once set, later start calls do nothing.
     */
    private volatile Thread mThread = null;
    /**
     * Read only when the method is POST; the content type is applied to the entity only when it is
     * non-null.
     */
    private String mPostBody = null;
    private String mPostContentType = null;

    private Map<String, String> mRedirectionMap = null;

    /**
     * The "ApacheHttpTransaction" object handles a "GET", "POST" or "DELETE" HTTP
     * transaction (send data to the server, and get a response), then alerts an
     * "Observer" ("send" and "response" methods implemented in a separate
     * business logic class), on the existence of the new response data.
     */
    public interface Observer {
        /**
         * errorStream is the response body for any status other than 200, 201 or 401, and null
         * otherwise; read it before returning, because the connection manager is shut down
         * afterwards.
         */
        void handleResponseError(Exception ex, InputStream errorStream);

		/**
		 * Called only for status 200 or 201; inputStream is closed by the transaction once this
		 * returns, so it must be fully consumed inside the call.
		 */
		void handleResponse(int responseCode, String reason, InputStream inputStream);
    }

    public static final String HTTP_GET = "GET";
    public static final String HTTP_POST = "POST";
    public static final String HTTP_DELETE = "DELETE";

    public ApacheHttpTransaction() {
    }

    public ApacheHttpTransaction(String url, Observer observer) {
        mUrl = url;
        mObserver = observer;
    }

    public ApacheHttpTransaction(String url, String method, String body, String contentType, Map<String, String> requestHeaders, Observer observer) {
        mUrl = url;
        mMethod = method;
        mPostBody = body;
        mPostContentType = contentType;
        mObserver = observer;
        mRequestHeaders = requestHeaders;
    }

    public ApacheHttpTransaction(String url, Map<String, String> requestHeaders, Observer observer) {
        mUrl = url;
        mObserver = observer;
        mRequestHeaders = requestHeaders;
    }

    /**
     * The factories start the request before returning, so all configuration must be passed as
     * arguments rather than set on the returned instance.
     */
    public static ApacheHttpTransaction get(String url, Map<String, String> requestHeaders, Observer observer) {

        ApacheHttpTransaction self = new ApacheHttpTransaction(url, HTTP_GET, null, null, requestHeaders, observer);
        self.start();
        return self;
    }

    public static ApacheHttpTransaction post(String url, String body, String contentType, Map<String, String> requestHeaders, Observer observer) {

        ApacheHttpTransaction self = new ApacheHttpTransaction(url, HTTP_POST, body, contentType, requestHeaders, observer);
        self.start();
        return self;
    }

    public static ApacheHttpTransaction delete(String url, Map<String, String> requestHeaders, Observer observer) {

        ApacheHttpTransaction self = new ApacheHttpTransaction(url, HTTP_DELETE, null, null, requestHeaders, observer);
        self.start();
        return self;
    }

    /**
     * Both download variants keep the GET default and send no body; the caller reads the bytes in
     * handleResponse.
     */
    public static ApacheHttpTransaction download(String url, Observer observer) {

        ApacheHttpTransaction self = new ApacheHttpTransaction(url, observer);
        self.start();
        return self;
    }

    public static ApacheHttpTransaction download(String url, Map<String, String> requestHeaders, Observer observer) {

        ApacheHttpTransaction self = new ApacheHttpTransaction(url, requestHeaders, observer);
        self.start();
        return self;
    }

    public ApacheHttpTransaction setUrl(String url) {
        mUrl = url;
        return this;
    }

    public ApacheHttpTransaction setObserver(Observer observer) {
        mObserver = observer;
        return this;
    }

    public ApacheHttpTransaction setRequestHeaders(Map<String, String> requestHeaders) {
        mRequestHeaders = requestHeaders;
        return this;
    }

    public Map<String, String> getRequestHeaders() {
        return mRequestHeaders;
    }

    /**
     * Used only for POST; setBody below changes the body and leaves any earlier content type in
     * place.
     */
    public ApacheHttpTransaction setPostBody(String body, String contentType) {
        mPostBody = body;
        mPostContentType = contentType;
        return this;
    }

    public void setBody(String body) {
        mPostBody = body;
    }

    /**
     * Starts at most one worker per instance, so an instance cannot be run twice. The daemon flag
     * lets the process exit without waiting for a request still in flight.
     */
    public void start() {
        Log.d(TAG, "start()");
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
    
    /**
     * Builds a client with its own thread-safe connection manager, HTTP/1.1, a UTF-8 content
     * charset, and schemes on ports 80 and 443. If any step throws, it returns a
     * default-configured client so the request can still go ahead.
     */
    private HttpClient getHttpClient() {
    	Log.d(TAG, "getHttpClient()");
        DefaultHttpClient httpClient;
		try {
			// default socket factory: verifies certificates and host names
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			httpClient = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			httpClient = new DefaultHttpClient();
		}
		return httpClient;
    }
    
    private void startTransaction() {
        Log.d(TAG, "startTransaction() url = " + mUrl);
        HttpClient httpClient = null;
        
        try {
            // A JVM-wide system property, so it affects every later connection in the process, not
            // only this request.
            System.setProperty("http.keepAlive", "false");
	        httpClient = getHttpClient();
	         
	        // The timeouts are applied after creation, so the fallback client from getHttpClient
	        // gets them too.
	        final HttpParams httpParams = httpClient.getParams();
	        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
	        HttpConnectionParams.setSoTimeout(httpParams, READ_TIMEOUT);

	        HttpResponse response = null;
	        HttpRequestBase request = null;

			// Matching uses equals, so method names are case-sensitive and mMethod must be
			// non-null.
			if (mMethod.equals(HTTP_GET)) {
				request = new HttpGet();
			} else if (mMethod.equals(HTTP_DELETE)) {
				request = new HttpDelete();
			} else if (mMethod.equals(HTTP_POST)) {
				HttpPost post = new HttpPost();
				// The body is sent as UTF-8 bytes; a given content type replaces the entity's
				// default one.
				StringEntity se = new StringEntity(mPostBody, HTTP.UTF_8);
				if (mPostContentType != null) {
					se.setContentType(mPostContentType);
				}
				post.setEntity(se);
				request = post;
			}

			// A malformed URL makes new URI throw URISyntaxException, which the outer catch
			// reports with a null stream.
			request.setURI(new URI(mUrl));
			// setHeader replaces any header of the same name, and the caller's headers are applied
			// after this one, so a caller-supplied Connection header overrides it.
			request.setHeader(HTTP.CONN_DIRECTIVE, HTTP.CONN_CLOSE);
			if (mRequestHeaders != null) {
				for (Map.Entry<String, String> header : mRequestHeaders.entrySet()) {
					request.setHeader(header.getKey(), header.getValue());
				}
			}

			response = httpClient.execute(request);

			// For a 404 with reason Not Found, the code takes the last branch, and
			// handleResponseError gets an Exception with the message "Not Found 404" and the body
			// stream.
			int responseCode = response.getStatusLine().getStatusCode();
			String responseReason = response.getStatusLine().getReasonPhrase();
			Log.d(TAG, responseReason + " " + responseCode);

			if (mThread != null) {
				if (responseCode == 200 || responseCode == 201) {
					InputStream inputStream = response.getEntity().getContent();
					// If handleResponse throws, the exception goes to handleResponseError with no
					// stream, and the finally still closes the content stream.
					try {
						mObserver.handleResponse(responseCode, responseReason, inputStream);
					} catch (Exception e) {
						mObserver.handleResponseError(e, null);
					} finally {
						inputStream.close();
					}
				} else {
					// A 401 becomes an AuthenticationException, so observers can tell it apart by
					// type; its body is not passed on.
					if (responseCode == 401) {
						mObserver.handleResponseError(new AuthenticationException(responseReason + " " + responseCode), null);
					} else {
						InputStream inputStream = response.getEntity().getContent();
						// This stream is not closed here and can be read only until
						// handleResponseError returns, when the finally block shuts down the
						// connection manager.
						mObserver.handleResponseError(new Exception(responseReason + " " + responseCode), inputStream);
					}
				}
			}
		} catch (Exception e) {
			// Catches failures in client setup, URI parsing, connecting, executing and reading the
			// status, and reports each one with a null stream.
			Log.e(TAG, "Unexpected Error! ", e);
			mObserver.handleResponseError(e, null);
		} finally {
			// Each request has a connection manager of its own, released once the callbacks return.
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
    }   

    public Map<String, String> getRedirectionMap() {
        return mRedirectionMap;
    }

    public void setRedirectionMap(Map<String, String> redirectionMap) {
        this.mRedirectionMap = redirectionMap;
    }
    
	public class AllTrustingSSLSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public AllTrustingSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			TrustManager tm = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

				}

				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			};

			sslContext.init(null, new TrustManager[] { tm }, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}
}
