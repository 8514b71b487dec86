/*
 * Inflates the about screen and fills its version label by putting the version string resource
 * into a text template. An analytics session is opened in onStart and closed in onStop, so each
 * visible period gets one matched start and end call.
 */
package com.zalsano.joburg2c.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zalsano.joburg2c.R;
import com.zalsano.joburg2c.util.PreferencesHelper;

/**
 * Basic "About" screen
 * 
 */
public class AboutFragment extends Fragment {
	
	/** TAG */
	private static final String TAG = "ABOUT_FRAGMENT";

	public static AboutFragment newInstance() {
		return new AboutFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.about_view, container, false);
		TextView versionNumber = (TextView) view.findViewById(R.id.version_number);
		
		// The template must hold the literal token "version_number", and every occurrence is
		// replaced. If the token is missing, the template is shown unchanged.
		String versionNumberText = getString(R.string.version_number_text).replace("version_number", getString(R.string.version));
		versionNumber.setText(versionNumberText);
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(getActivity(), PreferencesHelper.FLURRY_ID);
        // The event is logged after the session is started, so it falls inside that session.
        FlurryAgent.logEvent("AboutScreen");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getActivity());
	}
}
