/*
 * Shows one photo scaled to the screen, with buttons to delete it, upload it, pick several photos
 * to upload, or share its upload link. onCreate takes the thumbnail path from the intent, derives
 * the full photo path and looks up a stored upload URL for that photo. When a URL exists, the
 * upload buttons give way to the sharing buttons. The public methods that take a View are button
 * click handlers. Deleting asks for confirmation first, then removes the thumbnail and photo files
 * and closes the screen.
 */
package com.zalsano.joburg2c.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zalsano.joburg2c.R;
import com.zalsano.joburg2c.util.Joberg2cHelper;
import com.zalsano.joburg2c.util.PreferencesHelper;

import java.io.File;

public class PhotosPreviewView extends Activity {

	private static final String TAG = "PHOTOS_PREVIEW_VIEW";

	/**
	 * Upload link read from preferences in onCreate; null when none is stored, and passed as is to
	 * the share helpers.
	 */
	private String url;

	private String thumbnailPath;

	private String photoPath;

	/**
	 * Day of the photo, 0 unless the intent carries "day"; it is forwarded to the upload screen.
	 */
	private int day = 0;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photos_preview_view);

		Intent intent = getIntent();

		// Without this extra no image is set and photoPath stays null for the steps below.
		if (intent.hasExtra("thumbnailPath")) {
			thumbnailPath = intent.getStringExtra("thumbnailPath");

			photoPath = Joberg2cHelper.getPhotoPath(thumbnailPath);
			Log.d(TAG, "photoPath " + photoPath);

			// Scale the preview photo bitmap to the screen size.
			Display display = getWindowManager().getDefaultDisplay();
			// Width and height of the default display in pixels, used as the bounds for scaling
			// the bitmap.
			int sw = display.getWidth();
			int sh = display.getHeight();
			Bitmap bitmap = Joberg2cHelper.getScaledRotatedBitmap(photoPath, sw, sh);

			ImageView preview = (ImageView) findViewById(R.id.preview);

			preview.setImageBitmap(bitmap);
		}

		url = PreferencesHelper.getPhotoUploadUrl(this, photoPath);

		// If the photo has an upload url, show the sharing buttons instead of
		// the upload button.
		if (url != null) {
			findViewById(R.id.upload_button_layout).setVisibility(View.GONE);
			findViewById(R.id.sharing_button_layout).setVisibility(View.VISIBLE);
		}

		// Set the day if pertinent.
		if (intent.hasExtra("day"))
			day = intent.getIntExtra("day", day);

		// Set the title in the navigation bar.
		TextView headerTitle = (TextView) findViewById(R.id.title);
		headerTitle.setText(getString(R.string.photos_button).toUpperCase());

		// If the supporter is logged in, hide the upload button.
		if (PreferencesHelper.supporterLoggedIn(this)) {
			// Runs after the upload URL check, so a logged-in supporter sees no upload buttons
			// even when no URL is stored.
			LinearLayout uploadButtonLayout = (LinearLayout) findViewById(R.id.upload_button_layout);
			uploadButtonLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Button handler that only opens the confirmation dialog; the private deletePhoto does the
	 * removal.
	 */
	public void deletePhoto(View v) {
		createDeletePhotoDialog();
	}

	public void closePreview(View v) {
		onBackPressed();
	}

	public void uploadPhoto(View v) {
		Intent intent = new Intent(this, PhotosUploadView.class);
		// The upload screen takes an array under "photoNames", so the single photo is wrapped in a
		// one-element array.
		String[] photoNames = new String[] { photoPath };
		intent.putExtra("photoNames", photoNames);
		intent.putExtra("day", day);
		startActivity(intent);
	}

	/**
	 * Upload multiple photos.
	 * 
	 * @param v
	 *            The view.
	 */
	public void uploadMultiple(View v) {
		// Opens the multi-photo selection screen with no extras.
		Intent intent = new Intent(this, PhotosSelectionView.class);
		startActivity(intent);
	}

	public void shareViaFacebook(View v) {
		PhotosUploadView.shareFacebookUrl(this, url);
	}

	public void shareViaTwitter(View v) {
		// The hashtag is passed along with the stored link.
		TwitterFragment.shareTwitterUrl(this, "#OMjoBerg2c", url);
	}

	private void deletePhoto() {
		File thumbnailFile = new File(thumbnailPath);
		File photoFile = new File(photoPath);

		// Each file is deleted only if present, the delete result is not checked, and the screen
		// finishes in every case.
		if (thumbnailFile.exists())
			thumbnailFile.delete();

		if (photoFile.exists())
			photoFile.delete();

		finish();
	}

	/**
	 * Create a dialog asking the user to confirm deleting the current photo.
	 */
	private void createDeletePhotoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.delete_photo_dialog_title);

		// The delete action sits on the negative button and cancel on the positive one; only the
		// delete button leads to file removal.
		builder.setNegativeButton(R.string.delete_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				deletePhoto();
			}
		});

		builder.setPositiveButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();

		// start Flurry session
		FlurryAgent.onStartSession(this, PreferencesHelper.FLURRY_ID);
		FlurryAgent.logEvent("PhotoPreviewScreen");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		// Ends the Flurry session opened in onStart, keeping the two calls paired.
		super.onStop();

		// Stop Flurry session
		FlurryAgent.onEndSession(this);
	}
}
