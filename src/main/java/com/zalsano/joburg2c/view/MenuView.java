/*
 * Runs the main screen: the side list picks which fragment fills the content frame, and the home
 * button slides the frame aside to show or hide the list. openEntry maps a list position to a
 * fragment, a dialog or logout; refreshMenu rebuilds the list with the unread notice count, and
 * animateMap moves the frame. Permission results are routed to whichever fragment is in the frame.
 * photoPath is shared by the camera and gallery flows, kept across recreation in the saved state
 * and read in onActivityResult to make a thumbnail.
 */
package com.zalsano.joburg2c.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalsano.common.util.ImageUtil;
import com.zalsano.joburg2c.R;
import com.zalsano.joburg2c.broadcastreceiver.RaceAlarmBroadcastReceiver;
import com.zalsano.joburg2c.listener.OnRequestPermissionListener;
import com.zalsano.joburg2c.model.BaseResponse;
import com.zalsano.joburg2c.util.Joberg2cHelper;
import com.zalsano.joburg2c.util.PreferencesHelper;
import com.zalsano.joburg2c.webservice.WebServiceController;

import java.io.File;
import java.util.Arrays;

/**
 * The main menu: a side menu over a content frame. Each menu entry replaces the frame's fragment;
 * the last two entries set the tracking interval and log out.
 */
public class MenuView extends BaseSlidingView implements OnRequestPermissionListener {

	private static final String TAG = "MenuView";

	/**
	 * List positions, so their order must match R.array.menu_entries: onItemClick hands the tapped
	 * row's position straight to openEntry, and refreshMenu edits the row at NOTICE_BOARD.
	 */
	private static final int NOTICE_BOARD = 0;
	private static final int DAILY_RACE_INFO = 1;
	private static final int GENERAL_RACE_INFO = 2;
	private static final int ROUTE_DETAILS = 3;
	private static final int RESULTS = 4;
	private static final int WHERE_AM_I = 5;
	private static final int PHOTOS = 6;
	private static final int TWITTER = 7;
	private static final int EMERGENCY = 8;
	private static final int WORLD_OF_ENDURANCE = 9;
	private static final int ABOUT = 10;
	private static final int TRACKING_INTERVAL = 11;
	private static final int LOGOUT = 12;

	/**
	 * Request codes that onActivityResult uses to tell a camera result from a gallery pick.
	 */
	private static final int REQUEST_TAKE_PHOTO = 1;
	private static final int REQUEST_CHOOSE_PHOTO = 2;
	private static final int THUMBNAIL_SIZE_DP = 110;
	/**
	 * Saved-state key for photoPath, so a camera result that arrives after the activity was
	 * recreated still finds the file it wrote.
	 */
	private static final String PHOTO_PATH = "photoPath";

	private ListView menuList;
	private View content;
	private boolean menuOpen = false;
	private String photoPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_view);

		menuList = (ListView) findViewById(R.id.menu_list);
		content = findViewById(R.id.content);
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openEntry(position);
			}
		});
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// On a fresh start the notice board is shown; on recreation the fragment manager restores
		// the frame's fragment itself, so only the photo buttons' visibility is set again to match
		// it.
		if (savedInstanceState == null) {
			openEntry(NOTICE_BOARD);
		} else {
			photoPath = savedInstanceState.getString(PHOTO_PATH);
			if (getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PhotosDayFragment) {
				findViewById(R.id.photo_actions).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(PHOTO_PATH, photoPath);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshMenu();
	}

	/**
	 * Fills the menu, the notice board entry with the count of notices not yet read.
	 */
	private void refreshMenu() {
		String[] entries = getResources().getStringArray(R.array.menu_entries);
		// Example: with 3 unread notices a first label "Notices" becomes "Notices (3)"; with 0 the
		// label stays as it is.
		int newNotices = PreferencesHelper.getNewNoticesCount(this);
		if (newNotices > 0) {
			entries[NOTICE_BOARD] = entries[NOTICE_BOARD] + " (" + newNotices + ")";
		}
		menuList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			animateMap(!menuOpen);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void openEntry(int position) {
		int day = Joberg2cHelper.getCurrentDay();
		Fragment fragment = null;

		switch (position) {
		case NOTICE_BOARD: fragment = NoticeBoardFragment.newInstance(day, 1, 9); break;
		case DAILY_RACE_INFO: fragment = DailyRaceInfoFragment.newInstance(day, 0, 9); break;
		case GENERAL_RACE_INFO: fragment = GeneralRaceInfoFragment.newInstance(this); break;
		case ROUTE_DETAILS: fragment = RouteDetailsFragment.newInstance(day, 1, 9); break;
		case RESULTS: fragment = ResultsFragment.newInstance(day, 1, 9); break;
		case WHERE_AM_I: fragment = WhereAmIFragment.newInstance(); break;
		case PHOTOS: fragment = PhotosDayFragment.newInstance(day); break;
		case TWITTER: fragment = TwitterFragment.newInstance(); break;
		case EMERGENCY: fragment = EmergencyFragment.newInstance(); break;
		case WORLD_OF_ENDURANCE: fragment = WorldOfEnduranceFragment.newInstance(); break;
		case ABOUT: fragment = AboutFragment.newInstance(); break;
		// These two entries leave fragment null, so the frame, the photo buttons and the menu's
		// open state stay as they were.
		case TRACKING_INTERVAL: chooseTrackingInterval(); break;
		case LOGOUT: logout(); break;
		}

		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
			// The photo buttons belong to the activity layout, not the fragment, so they are shown
			// only when the photos entry is picked and hidden for every other fragment.
			findViewById(R.id.photo_actions).setVisibility(position == PHOTOS ? View.VISIBLE : View.GONE);
			animateMap(false);
		}
	}

	/**
	 * Slides the content aside to show the menu (open) or back over it.
	 */
	public void animateMap(boolean open) {
		menuOpen = open;
		if (open) refreshMenu();
		// Opening shifts the content right by the menu list's layout width, uncovering the list;
		// closing returns it to 0.
		content.animate().translationX(open ? menuList.getLayoutParams().width : 0).setDuration(300);
	}

	/**
	 * Shows a dialog on the UI thread, so that worker threads may call it. A null Runnable does
	 * nothing when its button is pressed.
	 */
	public static void createErrorDialog(final Context context, final String title, final String message,
			final Runnable onOk, final Runnable onCancel) {
		// Posting to the main looper lets a worker thread call this; the dialog is built when the
		// main thread runs the posted task.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context).setTitle(title).setMessage(message)
						.setPositiveButton(R.string.button_ok, runOnClick(onOk))
						.setNegativeButton(R.string.button_cancel, runOnClick(onCancel))
						.show();
			}
		});
	}

	private static DialogInterface.OnClickListener runOnClick(final Runnable runnable) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (runnable != null) runnable.run();
			}
		};
	}

	//////////////////////////////////////////////////////////////////
	// Permissions

	@Override
	public void onRequestPermission(String permission, int requestCode) {
		// When the permission is already held, the result handler is called directly with a
		// granted result, so fragments handle both cases through one path.
		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
			onRequestPermissionsResult(requestCode, new String[] { permission },
					new int[] { PackageManager.PERMISSION_GRANTED });
		} else {
			ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// ActivityCompat.requestPermissions delivers the result to this activity, so it is passed
		// on to the fragment in the frame; with no fragment there it is dropped.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (fragment != null) {
			fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	//////////////////////////////////////////////////////////////////
	// Tracking interval and logout

	private void chooseTrackingInterval() {
		final String[] intervals = getResources().getStringArray(R.array.tracking_interval_values);
		String[] labels = getResources().getStringArray(R.array.tracking_interval_entries);
		// indexOf gives -1 when the stored interval is not among the values, and then no row
		// starts checked.
		int checked = Arrays.asList(intervals).indexOf(PreferencesHelper.getTrackingInterval(this));

		new AlertDialog.Builder(this).setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PreferencesHelper.setTrackingInterval(MenuView.this, intervals[which]);
				// The alarm is set again for the current day right after the new interval is
				// saved.
				RaceAlarmBroadcastReceiver.setRaceAlarm(MenuView.this, Joberg2cHelper.getCurrentDay());
				dialog.dismiss();
			}
		}).show();
	}

	private void logout() {
		showProgressIndicator();
		// Both the reply and an error end in loggedOut, so the user is logged out locally even
		// when the server cannot be reached.
		WebServiceController.logout(this, new WebServiceController.Observer() {
			@Override
			public void handleResponse(BaseResponse response) {
				loggedOut();
			}

			@Override
			public void handleResponseError(Exception exception) {
				Log.e(TAG, "logout", exception);
				loggedOut();
			}
		});
	}

	private void loggedOut() {
		hideProgressIndicator();
		PreferencesHelper.setRiderLoggedIn(this, false);
		PreferencesHelper.setSupporterLoggedIn(this, false);
		RaceAlarmBroadcastReceiver.setRaceAlarm(this, Joberg2cHelper.getCurrentDay());
		startActivity(new Intent(this, LoginView.class));
		// finish removes the menu from the back stack, so Back from the login screen does not
		// return here.
		finish();
	}

	//////////////////////////////////////////////////////////////////
	// Photos

	public void takePhoto(View v) {
		// The path is fixed before the camera starts because the camera writes straight into that
		// file and returns no path; the FileProvider authority string must match a provider
		// declared for the app, or getUriForFile throws.
		photoPath = Joberg2cHelper.getPhotoFile().getAbsolutePath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.zalsano.joburg2c.photos", new File(photoPath)));
		startActivityForResult(intent, REQUEST_TAKE_PHOTO);
	}

	public void choosePhoto(View v) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, REQUEST_CHOOSE_PHOTO);
	}

	public void selectPhotos(View v) {
		startActivity(new Intent(this, PhotosSelectionView.class));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) return;

		// A gallery pick is copied by copyImageFile and photoPath takes the path it returns; a
		// camera result already has photoPath from takePhoto; any other request code stops here.
		if (requestCode == REQUEST_CHOOSE_PHOTO && data != null && data.getData() != null) {
			photoPath = Joberg2cHelper.copyImageFile(imagePath(data.getData()));
		} else if (requestCode != REQUEST_TAKE_PHOTO) {
			return;
		}

		// A square thumbnail 110 dp on a side, e.g. 330 px on a screen with density 3, is saved
		// for the photo.
		int size = ImageUtil.convertDpToPixel(THUMBNAIL_SIZE_DP, this);
		Joberg2cHelper.saveThumbnail(photoPath, size, size);
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Only a photos fragment in the frame is told to reload its thumbnails.
		if (fragment instanceof PhotosDayFragment) {
			((PhotosDayFragment) fragment).refreshThumbnails();
		}
	}

	/**
	 * The file behind a picked image: a file URI's path, or the media store's data column.
	 */
	private String imagePath(Uri uri) {
		// A file URI already carries the path; other URIs are looked up in the media store's DATA
		// column, giving null when the query has no row.
		if ("file".equals(uri.getScheme())) return uri.getPath();
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
