/*
 * Notice board screen built on the day-tab base fragment. It keeps the base view, sets the header
 * title, hides the tab strip and its background, and fills the day_fragment area with a
 * NoticeBoardDayFragment for index 0. A Flurry session is opened and the screen event logged in
 * onStart, and the session is ended in onStop.
 */
package com.zalsano.joburg2c.view;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zalsano.joburg2c.R;
import com.zalsano.joburg2c.util.PreferencesHelper;

public class NoticeBoardFragment extends DayTabsBaseFragment {

    private static final String TAG = "NOTICE_BOARD_FRAGMENT";

    public static NoticeBoardFragment newInstance(int currentDay, int startDay, int endDay) {
        NoticeBoardFragment noticeBoardFragment = new NoticeBoardFragment();
        Bundle args = new Bundle();

        // The tab is stored as the result of normaliseCurrentTab on the start and current day,
        // next to both day bounds, for the base fragment to read.
        args.putInt("currentTab", normaliseCurrentTab(startDay, currentDay));
        args.putInt("startDay", startDay);
        args.putInt("endDay", endDay);

        noticeBoardFragment.setArguments(args);
        return noticeBoardFragment;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Create the view which consists of tabs and a fragment area.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout and sets up tabsScrollView, which is hidden below.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        TextView headerTitle = (TextView) view.findViewById(R.id.title);
        headerTitle.setText(getString(R.string.notice_board_title));

        View tabsScrollViewBackground = view.findViewById(R.id.tabs_scroll_view_background);
        tabsScrollViewBackground.setVisibility(View.GONE);
        // With the strip hidden the user cannot switch days, so the single list opened next is the
        // only one shown.
        tabsScrollView.setVisibility(View.GONE);

        // OPEN A DEFAULT FRAGMENT THAT HOLDS THE NOTICE LIST FOR THE DAY.
        openFragment(0);

        return view;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.zalsano.joburg2c.view.DayTabsBaseFragment#openFragment(int)
     */
    @Override
    protected void openFragment(int dayIndex) {
        // Uses the activity's fragment manager, so the fragment must be attached; getActivity is
        // null otherwise.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Replace drops whatever fragment held day_fragment before, so reopening does not stack
        // lists; the index passed here becomes the notice list's day index.
        transaction.replace(R.id.day_fragment, NoticeBoardDayFragment.newInstance(dayIndex));
        transaction.commit();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        // start Flurry session
        FlurryAgent.onStartSession(getActivity(), PreferencesHelper.FLURRY_ID);
        // Logged after the session starts so the event falls inside it.
        FlurryAgent.logEvent("NoticesScreen");
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onStop()
     */
    @Override
    public void onStop() {
        // Ends the Flurry session opened in onStart, keeping the two calls paired.
        super.onStop();
        // Stop Flurry session
        FlurryAgent.onEndSession(getActivity());
    }
}
