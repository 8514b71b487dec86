/*
 * Lets the user caption, upload and share the photos whose file paths arrive in the photoNames
 * extra. onCreate builds one row per photo with a thumbnail, a caption field feeding captionMap
 * and a share area tagged with the path; a photo counts as uploaded once PreferencesHelper holds a
 * URL for it. upload queues the photos without a URL, and uploadNextPhoto sends them one at a
 * time, each response starting the next, while one progress dialog shows the count. Sharing works
 * only on a stored URL, through a lazily built static Facebook object or TwitterFragment.
 */
package com.zalsano.joburg2c.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.zalsano.common.util.ImageUtil;
import com.zalsano.joburg2c.model.BaseResponse;
import com.zalsano.joburg2c.model.UploadPictureResponse;
import com.zalsano.joburg2c.util.Joberg2cHelper;
import com.zalsano.joburg2c.util.PreferencesHelper;
import com.zalsano.joburg2c.webservice.WebServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PhotosUploadView extends BaseView implements WebServiceController.Observer {

	private static final String TAG = "PhotosUploadView";

	private static final int INSTALL_FACEBOOK_ACTIVITY = 101;
	/**
	 * Request code that onActivityResult matches in order to forward a result to the Facebook
	 * object.
	 */
	private static final int AUTHORIZE_ACTIVITY_RESULT_CODE = 1002;

	public static final int SHARE_VIA_FACEBOOK = 3;

	//names of photos to upload (absolute path to file)
	private String[] photoNames;

	// day upload is for
	private int day;

	//map of photoNames to caption text
	private Map<String, String> captionMap = new HashMap<String, String>();

	//facebook object that is used to post content to facebook
	protected static Facebook facebook;
    
	//photo upload iteration fields
	private ProgressDialog progress;

	/**
	 * Total queued in the current run; it stays fixed while uploadPhotos shrinks, so uploadCount
	 * minus the remaining size gives the one-based index of the photo being sent.
	 */
	private int uploadCount;

	private ArrayList<String> uploadPhotos;
	/**
	 * Photos whose upload reported an error in this run; when the queue empties, an empty list is
	 * what disables the upload button.
	 */
	private ArrayList<String> failedUploadPhotos;
    
    /**
     * Size limit passed to getScaledBitmap before each upload.
     */
    private static int MAX_PHOTO_DIM = 1024;
    private static String TEMP_PHOTO_NAME = "temp.jpg";
	
	//////////////////////////////////////////////////////////////////
	// Facebook methods
	
	protected void handleFacebookLoggedIn() {
		//implemented by sub classes
	}
	
	protected void handleFacebookLoginFail(String response) {
		//implemented by sub classes
	}
	
	protected void handleFacebookLoginCanceled() {
		//implemented by sub classes
	}
	
	/**
	 * Creates the shared Facebook object from the app_id string on the first call and returns that
	 * same instance afterwards, for every instance of this activity and for the static share
	 * method.
	 */
	protected static Facebook getFacebook(Context ctx) {
		if (facebook  == null) {
			String app_id = ctx.getString(R.string.app_id);
			facebook = new Facebook(app_id);
		}
		return facebook;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case AUTHORIZE_ACTIVITY_RESULT_CODE: {
			Log.d(TAG, "onActivityResult(): AUTHORIZE_ACTIVITY_RESULT_CODE");
			// authorizeCallback lets the Facebook object finish a login that returned under this
			// request code; other request codes only reach the superclass.
			getFacebook(this).authorizeCallback(requestCode, resultCode, data);
			break;
		}
		}
	}
	
	//////////////////////////////////////////////////////////////////
	// Protected methods
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photos_upload_view);
		
		getFacebook(this);

		// retrieve list of names from intent
		Intent i = getIntent();
		if (i.hasExtra("photoNames")) {
			this.photoNames = i.getStringArrayExtra("photoNames");
		}
		
		//get day passed in
		if (i.hasExtra("day")) {
			this.day = i.getIntExtra("day", 0);
		}
		
		//add row to layout for each photo
		addRows();

		TextView headerTitle = (TextView)findViewById(R.id.title);
		headerTitle.setText(getString(R.string.photos_button).toUpperCase());
		
		Button uploadButton = (Button)findViewById(R.id.upload_button);
		// Starts disabled and is turned on only if at least one photo has no stored upload URL;
		// with no photoNames it stays disabled.
		uploadButton.setEnabled(false);
		
		//determine if upload button should be enabled
		if (photoNames != null) {
    	    //check to see if there are any photos that can be uploaded
    	    for (String photo: photoNames) {
    	    	String url = PreferencesHelper.getPhotoUploadUrl(this, photo);
    			if (url == null) {
    				uploadButton.setEnabled(true);
    				break;
    			}
    	    }
		}
	}
	
	//////////////////////////////////////////////////////////////////
	// Events
	
	public void shareFacebook(View v) {
		//get photo file name (which is stored as view ref data)
		String name = (String)v.getTag();
		
		// determine if photo has been uploaded already (has a url)
		String url = PreferencesHelper.getPhotoUploadUrl(this, name);
		
		// Only an uploaded photo can be shared; for a photo without a URL the tap does nothing.
		if (url != null) {
			shareFacebookUrl(this, url);
		}
	}
	
	/**
	 * Opens the Facebook feed dialog with the URL as the link parameter; UpdateStatusListener
	 * receives the dialog result.
	 */
	public static void shareFacebookUrl(Activity context, String url) {
		Bundle params = new Bundle();
		params.putString("link", url);
		
		getFacebook(context).dialog(context, "feed", params, new UpdateStatusListener(context));
		
		facebook.getAccessToken();
	}

	private static void installFacebook(Activity context) {
		Intent i = new Intent(Intent.ACTION_VIEW);
	    i.setData(Uri.parse("market://details?id=com.facebook.katana"));
	    context.startActivityForResult(i, INSTALL_FACEBOOK_ACTIVITY);
	}
	
	public void shareTwitter(View v) {
		//get photo file name (which is stored as view ref data)
		String name = (String)v.getTag();
		
		// determine if photo has been uploaded already (has a url)
		String url = PreferencesHelper.getPhotoUploadUrl(this, name);
		
		if (url != null) {
			TwitterFragment.shareTwitterUrl(this, getString(R.string.twitter_hash_tag), url);
		}
	}
	
	public void back(View v) {
		onBackPressed();
		hideSoftKeyboard(v);
	}

	public void upload(View v) {
    	
		// Both lists are rebuilt on every tap, so a second run retries exactly the photos that
		// still lack a URL, including earlier failures.
		uploadPhotos = new ArrayList<String>();
		failedUploadPhotos = new ArrayList<String>();
		
		//populate list of photos that need to be uploaded (that do not have a url)
		for (String photo: photoNames) {
			String url = PreferencesHelper.getPhotoUploadUrl(this, photo);
			if (url == null) {
				uploadPhotos.add(photo);
			}
		}
		
		//number of photos to upload
		uploadCount = uploadPhotos.size();

		if (uploadCount > 0) {
			showProgressDialog(null, "Uploading 1 of " + uploadCount + "...");
			uploadNextPhoto();
		}
		
		hideSoftKeyboard(v);
	}
	
	private void uploadNextPhoto() {
		// Each call takes the head of the queue and returns; the next call comes from the response
		// observer, so photos go out one at a time. An empty queue ends the run.
		if (uploadPhotos.size() > 0) {
			final String photo = uploadPhotos.get(0);
			uploadPhotos.remove(0);
			
			// E.g. with uploadCount 3, removing the first photo leaves 2, so the text reads
			// Uploading 1 of 3.
			updateProgressText("Uploading " + (uploadCount - uploadPhotos.size()) + " of " + uploadCount + "...");

			// Every photo is written to temp.jpg, the file that is uploaded; getScaledBitmap scales
			// down only those over MAX_PHOTO_DIM, so the upload does not time out.
            try {
                //first delete old temp file
                this.deleteFile(TEMP_PHOTO_NAME);
                
                // A failure anywhere in this block is only logged; the upload call below still
                // runs with whatever temp.jpg then holds.
                Bitmap scaledBitmap = Joberg2cHelper.getScaledBitmap(photo, MAX_PHOTO_DIM);
                
                FileOutputStream out = this.openFileOutput(TEMP_PHOTO_NAME, Context.MODE_PRIVATE);
                // JPEG at quality 90 of 100; the bitmap is recycled once written, freeing its
                // pixel memory before the next photo.
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
                out.close();
                scaledBitmap.recycle();
                
            } catch (Exception e) {
                Log.e(TAG, "Failed to write temp image before upload!", e);
            }
			
			//get caption
			String caption = captionMap.get(photo);
			
			// This observer, not the activity's own one, drives the queue: errors and non-200
			// statuses add the photo to failedUploadPhotos and move on, and a success stores the
			// URLs and moves on.
			WebServiceController.Observer uploadObserver = new WebServiceController.Observer() {
				@Override
				public void handleResponseError(Exception error) {
					Log.e(TAG, "uploadObserver handleResponseError " + error.toString());
					failedUploadPhotos.add(photo);
					uploadNextPhoto();
					showToast(R.string.toast_error_uploading);
				}
				@Override
				public void handleResponse(BaseResponse response) {
					Log.e(TAG, "uploadObserver handleResponse");
					
					if (response instanceof UploadPictureResponse) {
						UploadPictureResponse upr = (UploadPictureResponse)response;
						
						// A non-200 status goes through handleResponseError, so it is counted as a
						// failure just like a thrown error.
						if (upr.getStatus() != 200) {
							handleResponseError(new Exception(upr.getMessage()));
						} else {

							// The view change goes through runOnUiThread whatever thread delivers
							// the response; it looks up the view tagged with the photo path, as
							// tagged in addRows.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									LinearLayout photosList = (LinearLayout)findViewById(R.id.photos_list);
									View shareLayout = photosList.findViewWithTag(photo);
									shareLayout.setVisibility(View.VISIBLE);
								}
							});
							
							// Storing the URL marks the photo as uploaded, so later runs, onCreate
							// and the share taps all treat it as done; each success overwrites the
							// album URL.
							PreferencesHelper.setPhotoUploadUrl(PhotosUploadView.this, photo, upr.getData().getUrl());
							PreferencesHelper.setPhotoAlbumUrl(PhotosUploadView.this, upr.getData().getAlbumUrl());
							
							uploadNextPhoto();
						}
					}
				}
			};
					
			// getTimestamp(null) supplies the time sent with the picture; the coordinates below
			// are fixed strings, the same for every photo.
			String timestamp = Joberg2cHelper.getTimestamp(null);
			String latitude = "34.0807278";
			String longitude =  "18.4335394";
			WebServiceController.uploadPicture(this, uploadObserver, TEMP_PHOTO_NAME, timestamp, latitude, longitude, caption);
		} else {
			hideProgressDialog();
			
			//disable upload button if there were no failed photos
			if (failedUploadPhotos.size() == 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Button uploadButton = (Button)findViewById(R.id.upload_button);
						uploadButton.setEnabled(false);
					}
				});
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////
	// Private Methods
	
	private void addRows() {
		//set initial layout
        LinearLayout photosList = (LinearLayout)findViewById(R.id.photos_list);
		// photoNames must be set before this runs; one row is inflated per path.
		for (int i=0; i< photoNames.length; i++) {
			// tag with photo name
			final String photoPath = photoNames[i];
			
			RelativeLayout photoRow = (RelativeLayout)getLayoutInflater().inflate(R.layout.photos_upload_row, null);

			View shareView = photoRow.findViewById(R.id.share_layout);
			// The path tag on the share area is how the upload observer later finds this row and
			// makes it visible.
			shareView.setTag(photoPath);
			
			// determine if photo has been uploaded already (has a url)
			String url = PreferencesHelper.getPhotoUploadUrl(this, photoPath);
			if (url != null) {
				shareView.setVisibility(View.VISIBLE);
			}

			// Both share buttons carry the path too, which shareFacebook and shareTwitter read
			// back with getTag.
			photoRow.findViewById(R.id.share_facebook_button).setTag(photoPath);
			photoRow.findViewById(R.id.share_twitter_button).setTag(photoPath);
			
			// The thumbnail is loaded within a square of 110 dp converted to pixels, then rotated
			// with filtering by the matrix from getRotationMatrix.
			int dim = ImageUtil.convertDpToPixel(110, this);
			final Bitmap bmp = ImageUtil.loadBitmapSized(photoPath, dim, dim, false);
			
			//get the matrix to rotate the images to the correct orientation on the device
	        Matrix matrix = Joberg2cHelper.getRotationMatrix(photoPath);
	        
	        //rotate the bitmap
			final Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

			final ImageView thumbnail = (ImageView)photoRow.findViewById(R.id.thumbnail);
			thumbnail.setImageBitmap(rotatedBitmap);

			photosList.addView(photoRow);
			
			//restore caption if it exists (caption exists if default value is not null)
			final EditText captionEdit = (EditText)photoRow.findViewById(R.id.caption);
			// A caption already held in captionMap is restored before the watcher is attached, so
			// restoring it does not fire onTextChanged.
			final String defaultCaption = captionMap.get(photoPath);
			if (defaultCaption != null) {
				captionEdit.setText(defaultCaption);
			}
			captionEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) { }
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Every change stores the full current text, so uploadNextPhoto always reads
					// the latest caption for the path.
					captionMap.put(photoPath, s.toString());
				}
			});
		}
	}

	//////////////////////////////////////////////////////////////////
	// Public Methods
	
	@Override
	public void handleResponse(BaseResponse response) {
		// These are the activity's own observer callbacks: a response advances the queue, and an
		// error only closes the dialog.
		uploadNextPhoto();
	}

	@Override
	public void handleResponseError(Exception error) {
		hideProgressDialog();
	}

	
	
	//////////////////////////////////////////////////////////////////
	// Utility Methods

	protected void showProgressDialog(int title, int message, DialogInterface.OnCancelListener onCancel) {
		showProgressDialog(getString(title), getString(message), onCancel);
	}

	protected void showProgressDialog(String title, String message) {
		showProgressDialog(title, message, null);
	}
	
	/**
	 * Posted to the UI thread; any exception from setMessage, such as when progress is null, is
	 * dropped.
	 */
	protected void updateProgressText(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					progress.setMessage(message);
				} catch (Exception e) {}
			}
		});
	}
	
	protected void showProgressDialog(final String title, final String message, final DialogInterface.OnCancelListener onCancel) {
		// Dismisses any dialog already showing, so progress only ever refers to the newest one.
		hideProgressDialog();
		
		runOnUiThread(new Runnable() {
			public void run() {
				if (onCancel != null) {
					progress = ProgressDialog.show(PhotosUploadView.this, title, message, true, true, onCancel);
				} else {
					progress = ProgressDialog.show(PhotosUploadView.this, title, message, true, true);
				}
			}
		});
	}

	protected void hideProgressDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (progress != null) {
					progress.dismiss();
					progress = null;
				}
			}
		});
	}

	@SuppressWarnings("unused")
	private void showSharePopupMenu() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				CharSequence[] items = {getString(R.string.share_twitter), getString(R.string.share_facebook)};

				// The menu is shown only when an album URL is stored; item 0 shares to Twitter
				// with a fixed hash tag and item 1 to Facebook.
				final String url = PreferencesHelper.getPhotoAlbumUrl(PhotosUploadView.this);
				if (url != null) {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(PhotosUploadView.this);
					dialogBuilder.setTitle(getString(R.string.share_title));
					dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
							case 0: {
								TwitterFragment.shareTwitterUrl(PhotosUploadView.this, "#OMjoBerg2c ", url);
								break;
							}
							case 1: {
								shareFacebookUrl(PhotosUploadView.this, url);
								break;
							}
							}
						}
					});
					dialogBuilder.show();
				}
			}
		});
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Analytics

	@Override
	public void onStart() {
		super.onStart();
		// The Flurry session started here is ended in onStop, pairing the two over each visible
		// period.
		FlurryAgent.onStartSession(this, PreferencesHelper.FLURRY_ID);
		FlurryAgent.logEvent("PhotoUploadScreen");
	}

	@Override
	public void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	/**
	 * Maps Facebook login dialog results onto the handleFacebook hooks; a cancel is reported
	 * through handleFacebookLoginFail with a null response.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
		@Override
		public void onComplete(Bundle values) {
			Log.d(TAG, "LoginDialogListener.onComplete()");
			handleFacebookLoggedIn();
		}

		@Override
		public void onFacebookError(FacebookError error) {
			Log.d(TAG,"Facebook Login error "+error.getLocalizedMessage());
			handleFacebookLoginFail(error.toString());				
		}
	
		@Override
		public void onError(DialogError error) {
			Log.d(TAG,"Facebook Login Dialog error "+error.getLocalizedMessage());
			handleFacebookLoginFail(error.toString());				
		}

		@Override
		public void onCancel() {
			Log.d(TAG,"Facebook Login Cancelled");
			handleFacebookLoginFail(null);				
		}
	}
}
