/*
 * Wraps the app's web service calls: each public static method makes a fresh controller holding
 * the caller's Observer, builds a path-style URL from string resources, the stored uuid and
 * positional parameters, and picks an empty response model whose class Gson later parses into.
 * start sends a GET, and the two startPost overloads POST either a string body or a stream framed
 * by prefix and suffix bytes. When the enable_stubs resource is "true" they instead replay a
 * bundled asset after a delay. The controller is the transaction's observer, so replies come back
 * through handleResponse, which buffers the body, checks that it is a JSON object, maps it and
 * hands it to the observer; failures go to handleResponseError.
 */
package com.zalsano.joburg2c.webservice;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.zalsano.common.http.HttpTransaction;
import com.zalsano.common.util.StringUtils;
import com.zalsano.joburg2c.model.BaseResponse;
import com.zalsano.joburg2c.model.FriendResponse;
import com.zalsano.joburg2c.model.NoticeResponse;
import com.zalsano.joburg2c.model.ResultsResponse;
import com.zalsano.joburg2c.model.RiderLocation;
import com.zalsano.joburg2c.model.UploadPictureResponse;
import com.zalsano.joburg2c.util.PreferencesHelper;
import com.zalsano.joburg2c.view.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

public class WebServiceController implements HttpTransaction.Observer {

	private static final String TAG = "WebServiceController";
	
	/**
	 * Each action name is both a URL path segment in urlForAction and the name of the stub asset
	 * in stub mode, so renaming one changes both.
	 */
	private static final String LOGIN_WEB_SERVICE = "login";
	private static final String LOGIN_SUPPORTER_WEB_SERVICE = "login_supporter";
	private static final String RIDER_SEARCH_WEB_SERVICE = "rider_search";
	private static final String UPLOAD_IMAGE_WEB_SERVICE = "upload_image";
	private static final String LOGOUT_WEB_SERVICE = "logout";
	private static final String GET_NOTICES_WEB_SERVICE = "get_notices";
	private static final String GET_RESULTS_WEB_SERVICE = "get_results";
	private static final String LOG_LOCATION_WEB_SERVICE = "log_location";
	
	/**
	 * handleResponse receives an instance of the placeholder's class typed as BaseResponse, for
	 * example a NoticeResponse for noticeBoard and a plain BaseResponse for login, logout and
	 * logLocations.
	 */
	public interface Observer {
		public void handleResponse(BaseResponse response);
		public void handleResponseError(Exception exception);
	};

	private Observer observer = null;
	/**
	 * Only the runtime class of this placeholder is used, as Gson's target type; its own field
	 * values are never read here.
	 */
	private BaseResponse response = null;
	
	/**
	 * Private, so instances come only from the static API methods, which create one per request
	 * because each instance holds a single response model.
	 */
	private WebServiceController(Observer observer) {
		this.observer = observer;
	}
	
	/**
	 * The model is stored before branching so that handleResponse can parse into its class
	 * whichever path answers.
	 */
	private void start(Context context,String function, String url,BaseResponse response) {
		this.response = response;
		// Stub mode reads "stubs/<function>.stub" from assets, for example
		// "stubs/get_notices.stub", and replays it as a 200 reply. A stub that can't be read
		// replays an empty body, which reaches the observer as an error.
		if(context.getString(R.string.enable_stubs).equals("true")) {
			AssetManager am = context.getAssets();
			String text = "";
			    try {
			        InputStream in = am.open("stubs/"+function+".stub");
			        // The buffer is sized from available() and filled by a single read call.
			        int size = in.available();
			        byte[] buffer = new byte[size];
			        in.read(buffer);
			        in.close();

			        // Decoded with the platform default charset, as is the HTTP body in
			        // handleResponse.
			        text = new String(buffer);
			    } catch (Exception e) {
			    	Log.e(TAG, "Failed to open stub! " + e);
			    }
			    
			final String response_body = text;
			
			// new Handler() binds to the calling thread's Looper, so stub mode needs a thread that
			// has one, such as the UI thread; the reply is delivered 500 ms later on that thread.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					ByteArrayInputStream bais = new ByteArrayInputStream(response_body.getBytes());
					WebServiceController.this.handleResponse(200, "succes",bais);
				}
			},500);
		}
		else {
			// Plain GET with no body; this controller is passed as the transaction's observer.
			HttpTransaction.download(url, this);
		}
	}
	
	/**
	 * Same stub handling as start; otherwise POSTs postBody as a string. login and logout pass
	 * null as the body, and logLocations passes its JSON.
	 */
	private void startPost(Context context,String function, String url,
			String postBody,BaseResponse response) {

		this.response = response;
		if(context.getString(R.string.enable_stubs).equals("true")) {
			AssetManager am = context.getAssets();
			String text = "";
			    try {
			        InputStream in = am.open("stubs/"+function+".stub");
			        int size = in.available();
			        byte[] buffer = new byte[size];
			        in.read(buffer);
			        in.close();

			        text = new String(buffer);
			    } catch (Exception e) {
			    	Log.e(TAG, "Failed to open stub! " + e);
			    }
			    
			final String response_body = text;
			
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					ByteArrayInputStream bais = new ByteArrayInputStream(response_body.getBytes());
					WebServiceController.this.handleResponse(200,"succes",bais);
				}
			},500);
		}
		else {
			HttpTransaction.post(url, postBody, null, this);
		}
	}

	/**
	 * uploadPicture passes the multipart part header as prefix, the closing boundary as suffix and
	 * the multipart content-type header, so these three must agree on one boundary string.
	 */
	private void startPost(Context context,String function, String url,
			InputStream postStream, byte[] prefix, byte[] suffix, String content_type, BaseResponse response) {

		this.response = response;
		if(context.getString(R.string.enable_stubs).equals("true")) {
			AssetManager am = context.getAssets();
			String text = "";
			    try {
			        // The stub reply stands in for the upload, so the stream is not read.
			        postStream.close();
			        InputStream in = am.open("stubs/"+function+".stub");
			        int size = in.available();
			        byte[] buffer = new byte[size];
			        in.read(buffer);
			        in.close();

			        text = new String(buffer);
			    } catch (Exception e) {
			    	Log.e(TAG, "Failed to open stub! " + e);
			    }
			    
			final String response_body = text;
			
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					ByteArrayInputStream bais = new ByteArrayInputStream(response_body.getBytes());
					WebServiceController.this.handleResponse(200,"success",bais);
				}
			},500);
		}
		else {
			HttpTransaction.post(url, postStream, prefix, suffix, content_type, null, this);
		}
	}
	

	/**
	 * code and message are not examined, so a reply with any status goes to parsing, and a
	 * non-JSON body fails there and is routed to handleResponseError.
	 */
	@Override
	public void handleResponse(int code, String message, InputStream stream) {

        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(); 

            // Copies one byte at a time until end of stream, so the whole body is held in memory
            // before decoding.
            int next = stream.read();
            while (next != -1) {
              outputStream.write(next);
              next = stream.read();
            }
            stream.close();
            byte[] contents = outputStream.toByteArray();
            
            String body = new String(contents);
            Log.d(TAG,body);
            
            // validates that the body is a JSON object before mapping it
            new JSONObject(body);
			Gson gson = new Gson();
			// Gson maps into the runtime class of the stored placeholder, for example
			// ResultsResponse when the call came from results().
			BaseResponse modelResponse = gson.fromJson(body,response.getClass());
			
			observer.handleResponse(modelResponse);

        } catch (Exception e) {
        	
        	Log.e(TAG,"error parsing "+e.toString());
        	
        	// Reached on a read failure, a failed JSON check, a Gson mapping error, and also on
        	// any exception thrown by the observer's own handleResponse.
        	handleResponseError(e, stream);
        }
	}

	/**
	 * Only the exception is passed on and the stream argument is ignored, so uploadPicture can
	 * pass null; anything the observer's error handler throws is caught and discarded here.
	 */
	@Override
	public void handleResponseError(Exception e, InputStream stream) {

		try {
			observer.handleResponseError(e);
		} catch (Exception e1) {
			
		}
	}
	
	/**
	 * Appends protocol_secure, then host, api_version, "android", version, mode, action and uuid,
	 * each followed by "/", then the parameters joined by "/". For results with day 3 this ends in
	 * ".../<mode>/get_results/<uuid>/3"; with no parameters it ends in "<uuid>/". Parameters are
	 * appended as given, so callers must encode any that may hold reserved characters.
	 */
	private static String urlForAction(Context context, String action, Vector<String>parameters) {
		StringBuffer urlBuffer = new StringBuffer();
		
		urlBuffer.append(context.getString(R.string.protocol_secure));
		
		urlBuffer.append(context.getString(R.string.host)).append("/");
		urlBuffer.append(context.getString(R.string.api_version)).append("/");
		urlBuffer.append("android/");
		urlBuffer.append(context.getString(R.string.version)).append("/");
		urlBuffer.append(context.getString(R.string.mode)).append("/");
		urlBuffer.append(action).append("/");
		
		String uuid = PreferencesHelper.getUuid(context);
		urlBuffer.append(uuid).append("/");
		
		
		if(parameters!=null) {
			// The separator goes before every parameter but the first, because the uuid segment
			// already ends in "/".
			for(int i = 0; i<parameters.size();i++) {
				if(i>0) urlBuffer.append("/");
				String parameter = parameters.elementAt(i);
				urlBuffer.append(parameter);
			}
		}
		
		return urlBuffer.toString();
	}
	
	/*
	 ** Public API
	 */
	
	public static void riderSearch(Context context, 
			WebServiceController.Observer observer, String searchTerm) {
		
		WebServiceController wsc = new WebServiceController(observer);
		
		Vector<String> params = new Vector<String>();
		// Encoded like the upload's caption, as a space or slash would break the URL's path.
		params.addElement(StringUtils.URLEncode(searchTerm));
		
		String url = urlForAction(context, RIDER_SEARCH_WEB_SERVICE,params);
		
		FriendResponse response = new FriendResponse();
		
		wsc.start(context, RIDER_SEARCH_WEB_SERVICE, url, response);
	}

	public static void login(Context context, 
			WebServiceController.Observer observer, String systemId) {

		WebServiceController wsc = new WebServiceController(observer);
		
		// A non-null systemId logs in with action login and the id as its only parameter; null
		// selects login_supporter with no parameters.
		String action = (systemId != null) ? LOGIN_WEB_SERVICE 
			: LOGIN_SUPPORTER_WEB_SERVICE;
		
		Vector<String> params = null;
		
		if(systemId != null) {
			params = new Vector<String>();
			params.addElement(systemId);
		}
		
		String url = urlForAction(context, action,params);
		
		BaseResponse response = new BaseResponse();
		wsc.startPost(context, action, url,null,response);
	}
	
	public static void logout(Context context, 
			WebServiceController.Observer observer) {

		WebServiceController wsc = new WebServiceController(observer);

		String url = urlForAction(context, LOGOUT_WEB_SERVICE,null);
		
		BaseResponse response = new BaseResponse();
		
		wsc.startPost(context, LOGOUT_WEB_SERVICE, url,null,response);
	}
	
	public static void uploadPicture(Context context, 
			WebServiceController.Observer observer, String file_name,
			String timestamp, String latitude, String longitude,
			String caption) {
		
		WebServiceController wsc = new WebServiceController(observer);
		
		Vector<String> params = new Vector<String>();
		
		// timestamp is always the first parameter. A null latitude, longitude or caption is
		// skipped rather than left empty, so later values move up: with latitude null, longitude
		// becomes the second parameter.
		params.addElement(timestamp);
		if(latitude != null) params.addElement(latitude);
		if(longitude != null) params.addElement(longitude);
		if(caption!= null) params.addElement(StringUtils.URLEncode(caption));
		
		String url = urlForAction(context, UPLOAD_IMAGE_WEB_SERVICE,params);
		
		UploadPictureResponse response = new UploadPictureResponse();

		   String content_type = "image/jpeg";
		    // The same boundary appears in the Content-Type header, in the part's opening line and
		    // in the closing line, so all three change together.
		    String boundary = "----------V2ymHFg03ehbqgZCaKO6jy";
		    String content_type_header = "multipart/form-data; boundary=" + boundary;
		    // The prefix opens the single form field upload_img and ends with the blank line that
		    // separates the part headers from the JPEG bytes.
		    StringBuffer formDataPrefix = new StringBuffer();
		    formDataPrefix.append("--"+boundary+"\r\n");
		    formDataPrefix.append("Content-Disposition: form-data; name=\"upload_img\"; filename=\"image.jpg\"\r\n");
		    formDataPrefix.append("Content-Type: "+content_type+"\r\n\r\n");
		    byte[] formDataPrefixBytes = null;
			try {
				// UTF-8 is a charset every Java platform must support, so this catch, and the one
				// below, is not expected to run.
				formDataPrefixBytes = formDataPrefix.toString().getBytes("utf-8");
			} catch (UnsupportedEncodingException e3) {
			}
		    // The postfix ends the file part with a CRLF, then the closing boundary, which is
		    // marked by its trailing "--".
		    StringBuffer formDataPostfix = new StringBuffer();
		    formDataPostfix.append("\r\n");
		    formDataPostfix.append("--"+boundary+"--\r\n");
		    byte[] formDataPostfixBytes = null;
			try {
				formDataPostfixBytes = formDataPostfix.toString().getBytes("utf-8");
			} catch (UnsupportedEncodingException e2) {
			}
		    try {
		    	// If the file does not exist, the observer gets the error.
		    	InputStream stream = context.openFileInput(file_name);
				wsc.startPost(context, UPLOAD_IMAGE_WEB_SERVICE, url,stream,formDataPrefixBytes,formDataPostfixBytes,content_type_header,response);
			} catch (FileNotFoundException e) {
				Log.e(TAG,"uploadPicture() ",e);
				// Reports the missing file synchronously, before uploadPicture returns, rather
				// than after a network round trip.
				wsc.handleResponseError(e, null);
			}
	}
	
	public static void noticeBoard(Context context, 
			WebServiceController.Observer observer) {

		WebServiceController wsc = new WebServiceController(observer);
		
		String url = urlForAction(context, GET_NOTICES_WEB_SERVICE,null);
		
		NoticeResponse response = new NoticeResponse();
		
		wsc.start(context, GET_NOTICES_WEB_SERVICE, url,response);
	}
	
	public static void results(Context context, 
			WebServiceController.Observer observer, int day) {

		WebServiceController wsc = new WebServiceController(observer);
		
		Vector<String> params = new Vector<String>();
		// The day number is sent as its decimal text and is the only parameter.
		params.addElement(String.valueOf(day));
		
		String url = urlForAction(context, GET_RESULTS_WEB_SERVICE,params);
		
		ResultsResponse response = new ResultsResponse();
		
		wsc.start(context, GET_RESULTS_WEB_SERVICE, url,response);
	}
	
	/**
	 * Posts the fixes as a JSON array of RiderLocation objects.
	 */
	public static void logLocations(Context context, 
			WebServiceController.Observer observer, List<RiderLocation> locations) {

		WebServiceController wsc = new WebServiceController(observer);

		String url = urlForAction(context, LOG_LOCATION_WEB_SERVICE,null);
		
		BaseResponse response = new BaseResponse();
		
		// The list goes as the string body; an empty list posts "[]".
		wsc.startPost(context, LOG_LOCATION_WEB_SERVICE, url,new Gson().toJson(locations),response);
	}
}
