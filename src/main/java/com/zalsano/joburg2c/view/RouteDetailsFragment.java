/*
 * Route details screen with one tab per day. Opening a tab replaces the day container with a
 * DailyRaceInfoDayFragment, which receives the index and an HTML asset URL chosen by getFilename.
 * getFilename maps nine days to nine files and shifts the index down by one when startDay is
 * positive. getRaceInfo parses data/routedetails.json with Gson into routeInfo and drops its first
 * section. getRaceInfoSection reads from that list, so getRaceInfo must have run first.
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
import com.zalsano.joburg2c.util.PreferencesHelper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

public class RouteDetailsFragment extends DayTabsBaseFragment {
    private static final String TAG = "ROUTE_DETAILS_FRAGMENT";

    private static final String FILENAME_DAY_1 = "file:///android_asset/html/route_details_day_1.html";
    private static final String FILENAME_DAY_2 = "file:///android_asset/html/route_details_day_2.html";
    private static final String FILENAME_DAY_3 = "file:///android_asset/html/route_details_day_3.html";
    private static final String FILENAME_DAY_4 = "file:///android_asset/html/route_details_day_4.html";
    private static final String FILENAME_DAY_5 = "file:///android_asset/html/route_details_day_5.html";
    private static final String FILENAME_DAY_6 = "file:///android_asset/html/route_details_day_6.html";
    private static final String FILENAME_DAY_7 = "file:///android_asset/html/route_details_day_7.html";
    private static final String FILENAME_DAY_8 = "file:///android_asset/html/route_details_day_8.html";
    private static final String FILENAME_DAY_9 = "file:///android_asset/html/route_details_day_9.html";

    /**
     * Stays null until getRaceInfo parses the JSON asset; getRaceInfoSection reads from it.
     */
    private RouteInfo routeInfo = null;

    public static RouteDetailsFragment newInstance(int currentDay, int startDay, int endDay) {
        RouteDetailsFragment routeDetailsFragment = new RouteDetailsFragment();

        Bundle args = new Bundle();
        // A positive day becomes a zero-based tab, so day 3 opens tab 2; a day of 0 or below is
        // passed unchanged.
        args.putInt("currentTab", currentDay > 0 ? (currentDay - 1) : currentDay);
        args.putInt("startDay", startDay);
        args.putInt("endDay", endDay);
        routeDetailsFragment.setArguments(args);

        return routeDetailsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        TextView headerTitle = (TextView)view.findViewById(R.id.title);
        headerTitle.setText(getString(R.string.route_details_title));

        return view;
    }

    @Override
    protected void openFragment(int index) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // getFilename returns null for any index outside the nine mapped days.
        fragmentTransaction.replace(R.id.day_fragment, DailyRaceInfoDayFragment.newInstance(index, getFilename(index)));

        fragmentTransaction.commit();
    }

    private void getRaceInfo() {
        AssetManager assetManager = getActivity().getAssets();

        try {
            InputStream input = assetManager.open("data/routedetails.json");
            Reader rd = new InputStreamReader(input);

            Gson gson = new Gson();

            routeInfo = gson.fromJson(rd, RouteInfo.class);

            input.close();
            rd.close();
        }
        catch (Exception e) {
            // Any failure while opening or parsing is only logged under TAG.
            Log.e(TAG, "Failed to open race info! " + e);
        }

        List<Section> sections = routeInfo.getSections();
        // Removes the first parsed section, so index 0 afterwards returns what was the second
        // entry in the file.
        sections.remove(0);
    }

    private Section getRaceInfoSection(int day) {
        // Shift to a zero-based index when the tour has a start day
        final int index = startDay > 0 ? day - 1 : day;

        List<Section> sections = routeInfo.getSections();

        // With startDay 1, day 3 reads sections.get(2); an index past the end of the list throws
        // IndexOutOfBoundsException.
        return sections.get(index);
    }

    private String getFilename(int day) {
        // Shift to a zero-based index when the tour has a start day
        final int index = startDay > 0 ? day - 1 : day;

        String filename = null;

        // With startDay 1, day 1 gives index 0 and the day 1 file; with startDay 0, day 0 gives
        // the same file. Any other index leaves the filename null.
        switch (index) {
            case 0:
                filename = FILENAME_DAY_1;
                break;

            case 1:
                filename = FILENAME_DAY_2;
                break;

            case 2:
                filename = FILENAME_DAY_3;
                break;

            case 3:
                filename = FILENAME_DAY_4;
                break;

            case 4:
                filename = FILENAME_DAY_5;
                break;

            case 5:
                filename = FILENAME_DAY_6;
                break;

            case 6:
                filename = FILENAME_DAY_7;
                break;

            case 7:
                filename = FILENAME_DAY_8;
                break;

            case 8:
                filename = FILENAME_DAY_9;
                break;

            default:
                break;
        }

        return filename;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts an analytics session while the screen is visible; onStop ends it.
        FlurryAgent.onStartSession(getActivity(), PreferencesHelper.FLURRY_ID);
        FlurryAgent.logEvent("RouteDetailsScreen");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }
}
