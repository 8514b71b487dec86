/*
 * Hosts photo selection: it places a PhotosSelectionFragment covering race days 0 to 9 and keeps
 * the tags of checked photos, which child fragments update through selectPhoto and deselectPhoto.
 * The upload button hands the collected tags to PhotosUploadView as a string array.
 */
package com.zalsano.joburg2c.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zalsano.joburg2c.util.Joberg2cHelper;

import java.util.ArrayList;
import java.util.List;

public class PhotosSelectionView extends FragmentActivity {

	@SuppressWarnings("unused")
	private static final String TAG = "PHOTOS_SELECTION_VIEW";
	
	// min/max race days
	private static final int START_RACE_DAY = 0;
	private static final int END_RACE_DAY = 9;
	
	// list of photos selected - Tags of those items checked photo-selection/day fragments
	private List<String> selectedPhotos;
	
	//////////////////////////////////////////////////////////////////
	// Public methods
	
	public void selectPhoto(String tag) {
		// The list is not a set: adding the same tag twice stores it twice, and deselectPhoto then
		// removes only one copy.
		selectedPhotos.add(tag);
	}
	
	public void deselectPhoto(String tag) {
		selectedPhotos.remove(tag);
	}
	
	public boolean isPhotoSelected(String tag) {
		return selectedPhotos.contains(tag);
	}
	
	//////////////////////////////////////////////////////////////////
	// Protected methods
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photos_selection_view);
		
		// The list is created here, so the public selection methods must not run before onCreate.
		selectedPhotos = new ArrayList<String>();
				
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.fragment, PhotosSelectionFragment.newInstance(Joberg2cHelper.getCurrentDay(), START_RACE_DAY, END_RACE_DAY));
		ft.commit();
		
	}
	
	//////////////////////////////////////////////////////////////////
	// Events
	
	public void back(View v) {
		onBackPressed();
	}
	
	public void upload(View v) {
		if (selectedPhotos.size() > 0) {
			Intent i = new Intent(this, PhotosUploadView.class);
			
			// convert to array to pass through intent
			String[] photoArray = new String[selectedPhotos.size()];
			// toArray fills the presized array, e.g. three tags give a three-element array, which
			// the intent can carry under photoNames.
			photoArray = selectedPhotos.toArray(photoArray);
			i.putExtra("photoNames", photoArray);
			
			startActivity(i);
		}
	}
	
}
