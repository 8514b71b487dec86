/*
 * Shows the photo multi-select screen as a single day list: it reuses the day-tab layout from its
 * base class, hides the tab strip, and puts a PhotosSelectionDayFragment for day 0 into the day
 * container. The Flurry analytics session is started in onStart and ended in onStop.
 */
package com.zalsano.joburg2c.view;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zalsano.joburg2c.util.PreferencesHelper;

public class PhotosSelectionFragment extends DayTabsBaseFragment {

	@SuppressWarnings("unused")
	private static final String TAG = "PHOTOS_SELECTION_FRAGMENT";

	/**
	 * Stores the current, first and last day in the argument bundle, which the framework keeps
	 * when it re-creates the fragment.
	 */
	public static PhotosSelectionFragment newInstance(int currentDay, int minDay, int maxDay) {
		PhotosSelectionFragment photosSelectionFragment = new PhotosSelectionFragment();

		Bundle arguments = new Bundle();
		arguments.putInt("currentTab", currentDay);
		arguments.putInt("startDay", minDay);
		arguments.putInt("endDay", maxDay);
		photosSelectionFragment.setArguments(arguments);

		return photosSelectionFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		TextView headerTitle = (TextView)view.findViewById(R.id.title);
		headerTitle.setText(getString(R.string.photos_title));
		View tabsScrollViewBackground = view.findViewById(R.id.tabs_scroll_view_background);
		HorizontalScrollView tabsScrollView = (HorizontalScrollView)view.findViewById(R.id.tabs_scroll_view);
		// Both the strip and its background are hidden, so no day can be picked here and the day
		// opened below is the only one shown.
		tabsScrollViewBackground.setVisibility(View.GONE);
		tabsScrollView.setVisibility(View.GONE);

		openFragment(0);

		return view;
	}

	@Override
	protected void openFragment(int day) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		// replace swaps out whatever day fragment the container already holds, so calling this
		// again leaves one day fragment, not a stack of them.
		ft.replace(R.id.day_fragment, PhotosSelectionDayFragment.newInstance(day));
		ft.commit();
	}

	///////////////////////////////////////////////////////////////////////////
	// Analytics

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(getActivity(), PreferencesHelper.FLURRY_ID);
		FlurryAgent.logEvent("PhotoMultiSelectScreen");
	}

	@Override
	public void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(getActivity());
	}

}
