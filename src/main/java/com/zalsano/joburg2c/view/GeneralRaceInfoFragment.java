/*
 * A fragment that shows general race information as a row of tabs on top of DayTabsBaseFragment.
 * newInstance stores the tab range in the arguments. createTabs builds one tab for each index in
 * that range, and openFragment swaps the matching asset HTML page into the day_fragment container
 * through DailyRaceInfoDayFragment. onCreate also parses "data/raceinfogeneral.json" into
 * routeInfo before the base class is created.
 */
package com.zalsano.joburg2c.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.zalsano.joburg2c.R;
import com.zalsano.joburg2c.model.RouteInfo;
import com.zalsano.joburg2c.model.Section;
import com.zalsano.joburg2c.util.PreferencesHelper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

public class GeneralRaceInfoFragment extends DayTabsBaseFragment {

	private static final String FILENAME_PURPOSE = "file:///android_asset/html/race_info_general_purpose.html";
	private static final String FILENAME_OVERVIEW = "file:///android_asset/html/race_info_general_overview.html";
	private static final String FILENAME_BEFORE = "file:///android_asset/html/race_info_general_before.html";
	private static final String FILENAME_DURING = "file:///android_asset/html/race_info_general_during.html";
	
	private static final String TAG = "GENERAL_RACE_INFO_FRAGMENT";
	private RouteInfo routeInfo = null;

	
	/**
	 * Arguments select all general tabs: startDay 0 and endDay equal to the number of tab titles.
	 * Because startDay is 0, getFilename applies no offset.
	 */
	public static GeneralRaceInfoFragment newInstance(Context ct) {
		
		final GeneralRaceInfoFragment f = new GeneralRaceInfoFragment();

		//general race info
		final String[] tabs = ct.getResources().getStringArray(R.array.general_race_info_tabs);
		
		
		// Supply index input as an argument.
        final Bundle args = new Bundle();
        args.putInt("currentTab", 0);
        args.putInt("startDay", 0);
        args.putInt("endDay", tabs.length);
        
        
        f.setArguments(args);

		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// get the race info for general race details
		getRaceInfo();
		// The asset JSON is parsed before the base class's onCreate runs. getActivity is already
		// set at this point because the fragment is attached before onCreate.
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View v = super.onCreateView(inflater, container, savedInstanceState);
		//set the title text for the overall race info
		final TextView headerTitle = (TextView) v.findViewById(R.id.title);
		headerTitle.setText(getString(R.string.general_race_info_title));
		
		return v;
	}

	@Override
	protected void createTabs(LayoutInflater inflater){
		
		String[] tabs = getActivity().getResources().getStringArray(R.array.general_race_info_tabs);
		
		// The range is half-open: with four titles, tabs 0 to 3 are built. Each tab takes its
		// title from the same string array used by newInstance, hides its arrow, and shares the
		// base class's click listener.
		for(int i = startDay; i < endDay; i++){
			final RelativeLayout tab = (RelativeLayout) inflater.inflate(R.layout.day_tab, null);
			final TextView tabText = (TextView)tab.findViewById(R.id.tab_text);
			final String tabName = tabs[i];
			tabText.setText(tabName);
			tabText.setTextColor(getResources().getColor(R.color.text_tab_unselected));
			tabText.setBackgroundColor(getResources().getColor(R.color.background_tab_button));
			ImageView arrow = (ImageView)tab.findViewById(R.id.tab_arrow);
			arrow.setVisibility(View.GONE);
			tab.setOnClickListener(onTabClickListener);
			tabsLayout.addView(tab);
		}
	}
	
	@Override
	protected void openFragment(int position) {
		final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		final FragmentTransaction ft = fragmentManager.beginTransaction();
		// The position selects the HTML page through getFilename, and replace swaps out whatever
		// fragment the container already holds.
		ft.replace(R.id.day_fragment, DailyRaceInfoDayFragment.newInstance(position, getFilename(position)));
		ft.commit();
	}

	//get the race details from the assets
	private void getRaceInfo(){
		//get input stream
		final AssetManager am = (getActivity().getAssets());
		InputStream is;
		
		// If opening or parsing fails, the error is logged and routeInfo stays null.
		try{
			is = am.open("data/raceinfogeneral.json");
			Reader fileReader = new InputStreamReader(is);
			Gson gson = new Gson();
			routeInfo = gson.fromJson(fileReader, RouteInfo.class);
			is.close();
			fileReader.close();
		}catch(Exception e){
			Log.e(TAG, "Failed to open race info! " + e);
		}
	}
	
	private Section getRaceInfoSection(int position){
		// When the range starts above 0, positions shift down by one, so position 1 maps to the
		// first section.
		if(startDay > 0){
			position = position - 1;
		}
		List<Section> sections = routeInfo.getSections();
		return sections.get(position);
	}
	
	/**
	 * After the same one-step shift when startDay is above 0, positions 0 to 3 map to the purpose,
	 * overview, before and during pages, and any other position returns null. For example,
	 * startDay 1 with position 3 becomes 2, which gives the "before" page.
	 */
	private String getFilename(int position){
		
		if(startDay > 0){
			position--;
		}
		
		String filename = null;
		
		switch(position){
		case 0:
			filename = FILENAME_PURPOSE;
			break;
		case 1:
			filename = FILENAME_OVERVIEW;
			break;	
		case 2:
			filename = FILENAME_BEFORE;
			break;	
		case 3:
			filename = FILENAME_DURING;
			break;	
		}
		
		return filename;
	}
	
	@Override
    public void onStart() {
       super.onStart();

        // Pass the app ID that you got from the Flurry web site.
        FlurryAgent.onStartSession(getActivity(), PreferencesHelper.FLURRY_ID);
        FlurryAgent.logEvent("GeneralRaceInfoScreen");
    }

    @Override
    public void onStop() {
       super.onStop();
       FlurryAgent.onEndSession(getActivity());
    }
}
