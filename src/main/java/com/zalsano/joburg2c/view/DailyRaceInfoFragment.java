/*
 * Shows a row of day tabs for the daily race information and, for the selected day, swaps in a
 * DailyRaceInfoDayFragment that loads that day's HTML page from the assets. DayTabsBaseFragment
 * builds the tabs, handles selection and keeps the index in range, reading the arguments set by
 * newInstance. On start-up and on each tap it calls openFragment with the tab index, plus one
 * whenever startDay is not 0. getFilename undoes that shift so each day maps onto a zero-based
 * page file. Route data is parsed from a JSON asset in onCreate, and a Flurry session is opened in
 * onStart and closed in onStop.
 */
package com.zalsano.joburg2c.view;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.zalsano.joburg2c.R;
import com.zalsano.joburg2c.model.RouteInfo;
import com.zalsano.joburg2c.model.Section;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

/**
 * Show information on the daily route
 * Allow the rider to drill down to an individual day
 */
public class DailyRaceInfoFragment extends DayTabsBaseFragment {

    /**
     * Log tag for errors raised while reading the route JSON.
     */
    private static final String TAG = "DAILY_RACE_INFO_FRAGMENT";
    private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
    /**
     * Parsed contents of data/raceinfodaily.json; it stays null until onCreate runs, and also if
     * parsing fails.
     */
    private RouteInfo routeInfo = null;

    /**
     * Asset URLs of the per-day HTML pages, picked by getFilename using the zero-based day it
     * computes.
     */
    private static final String FILENAME_DAY_0 = "file:///android_asset/html/race_info_daily_day_0.html";
    private static final String FILENAME_DAY_1 = "file:///android_asset/html/race_info_daily_day_1.html";
    private static final String FILENAME_DAY_2 = "file:///android_asset/html/race_info_daily_day_2.html";
    private static final String FILENAME_DAY_3 = "file:///android_asset/html/race_info_daily_day_3.html";
    private static final String FILENAME_DAY_4 = "file:///android_asset/html/race_info_daily_day_4.html";
    private static final String FILENAME_DAY_5 = "file:///android_asset/html/race_info_daily_day_5.html";
    private static final String FILENAME_DAY_6 = "file:///android_asset/html/race_info_daily_day_6.html";
    private static final String FILENAME_DAY_7 = "file:///android_asset/html/race_info_daily_day_7.html";
    private static final String FILENAME_DAY_8 = "file:///android_asset/html/race_info_daily_day_8.html";
    private static final String FILENAME_DAY_9 = "file:///android_asset/html/race_info_daily_day_9.html";

    /**
     * create new instance of fragment
     *
     * @param currentDay the current day
     * @param startDay   the first day to show
     * @param endDay     the last day to show
     * @return fragment
     */
    public static DailyRaceInfoFragment newInstance(int currentDay, int startDay, int endDay) {
        // Unlike DayTabsBaseFragment.newInstance, currentDay is stored under "currentTab" as
        // given, without normalising, so the base class uses it directly as a tab index; for
        // example currentDay 3 with startDay 1 selects the fourth tab, labelled 4.
        DailyRaceInfoFragment fragment = new DailyRaceInfoFragment();
        Bundle args = new Bundle();
        args.putInt("currentTab", currentDay);
        args.putInt("startDay", startDay);
        args.putInt("endDay", endDay);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Loads the route data before the base onCreate reads the arguments and builds the tab
        // labels; getActivity() is available here because onCreate follows attachment.
        getRaceInfo();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view already holds the tabs and has opened the selected day's fragment, so only
        // the header text is set here.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        //set the header title
        TextView headerTitle = (TextView) view.findViewById(R.id.title);
        headerTitle.setText(getString(R.string.daily_race_info_title));

        return view;
    }

    /**
     * Open the fragment
     *
     * @param currentDay the current day
     */
    @Override
    protected void openFragment(int currentDay) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Replaces whatever day fragment is in R.id.day_fragment; for example, with startDay 1 a
        // tap on tab index 2 arrives here as 3 and opens race_info_daily_day_2.html.
        ft.replace(R.id.day_fragment, DailyRaceInfoDayFragment.newInstance(currentDay, getFilename(currentDay)));
        ft.commit();
    }

    /**
     * Open the race info JSON file
     */
    private void getRaceInfo() {
        AssetManager am = getActivity().getAssets();
        try {
            // Gson reads the JSON stream straight into a RouteInfo; any exception is caught below
            // and only logged, leaving routeInfo null.
            InputStream is = am.open("data/raceinfodaily.json");
            Reader reader = new InputStreamReader(is);
            Gson gson = new Gson();
            routeInfo = gson.fromJson(reader, RouteInfo.class);
            is.close();
            reader.close();

        } catch (Exception ex) {
            Log.e(TAG, "Failed to open race info! " + ex);
        }
    }

    /**
     * Get the Section object for the currently selected day
     *
     * @param currentDay the current day
     * @return the Section
     */
    private Section getRaceInfoSection(int currentDay) {
        // Same shift as getFilename: when startDay is above 0 the one-based day becomes a
        // zero-based index into the sections, so routeInfo must be loaded and the index must fall
        // within the list.
        int day = currentDay;
        if (startDay > 0) {
            day--;
        }

        List<Section> sections = routeInfo.getSections();
        return sections.get(day);
    }

    /**
     * Get the correct filename for the currently open day
     *
     * @param currentDay the current day
     */
    private String getFilename(int currentDay) {
        // With startDay above 0 the caller passes the tab index plus one, so subtracting one gives
        // back a zero-based page index; with startDay 0 the value is used as is.
        int day = currentDay;
        if (startDay > 0) {
            day--;
        }
        String filename = null;

        // Only days 0 to 9 have a page; any other value leaves filename null.
        switch (day) {
            case 0: {
                filename = FILENAME_DAY_0;
                break;
            }
            case 1: {
                filename = FILENAME_DAY_1;
                break;
            }
            case 2: {
                filename = FILENAME_DAY_2;
                break;
            }
            case 3: {
                filename = FILENAME_DAY_3;
                break;
            }
            case 4: {
                filename = FILENAME_DAY_4;
                break;
            }
            case 5: {
                filename = FILENAME_DAY_5;
                break;
            }
            case 6: {
                filename = FILENAME_DAY_6;
                break;
            }
            case 7: {
                filename = FILENAME_DAY_7;
                break;
            }
            case 8: {
                filename = FILENAME_DAY_8;
                break;
            }
            case 9: {
                filename = FILENAME_DAY_9;
                break;
            }
        }

        return filename;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts a Flurry session and records that this screen was shown; onStop ends the session,
        // so the calls stay paired with the fragment's started lifetime.
        FlurryAgent.onStartSession(getActivity(), FLURRY_API_KEY);
        FlurryAgent.logEvent("DailyRaceInfoScreen");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }
}
