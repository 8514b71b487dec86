/*
 * A base fragment that listens to the shared LocationTracker while it is started and keeps the
 * latest fix for subclasses to read.
 */
package com.zalsano.joburg2c.view;

import android.location.Location;
import android.support.v4.app.Fragment;

import com.zalsano.joburg2c.util.LocationTracker;

public class BaseLocationFragment extends Fragment implements LocationTracker.Observer {
	/**
	 * Stays null until the first callback arrives, so subclasses must check it before use.
	 */
	protected Location currentLocation = null;
	
	@Override
	public void onStart() {
		super.onStart();
		// The observer is set before start, so the first fix reaches this fragment.
		LocationTracker.getInstance().setObserver(this);
		LocationTracker.getInstance().start();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		LocationTracker.getInstance().stop();
		LocationTracker.getInstance().setObserver(null);
	}
	
	@Override
	public void locationChanged(Location location, int provider) {
		currentLocation = location;
	}
}
