/*
 * Results screen with one tab per day, built on DayTabsBaseFragment. newInstance stores the tab to
 * open and the day range as arguments, and onCreateView sets the results title on the base view.
 * Each time a tab is opened, the day_fragment container is replaced with a ResultsDayFragment for
 * that index. onStart and onStop open and close an analytics session and log a screen event.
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

public class ResultsFragment extends DayTabsBaseFragment {
    private static final String TAG = "RESULTS_FRAGMENT";

    public static ResultsFragment newInstance(int currentDay, int startDay, int endDay) {
        ResultsFragment resultsFragment = new ResultsFragment();

        Bundle args = new Bundle();
        // The starting tab comes from normaliseCurrentTab, whereas RouteDetailsFragment subtracts
        // one from the current day itself.
        args.putInt("currentTab", normaliseCurrentTab(startDay, currentDay));
        args.putInt("startDay", startDay);
        args.putInt("endDay", endDay);
        resultsFragment.setArguments(args);

        return resultsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view must contain an R.id.title TextView, or the call on the next line throws a
        // NullPointerException.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        TextView headerTitle = (TextView)view.findViewById(R.id.title);
        headerTitle.setText(getString(R.string.results_title));

        return view;
    }

    @Override
    protected void openFragment(int index) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The new day fragment replaces the previous one. The transaction is not added to the back
        // stack, so Back does not step through the days.
        fragmentTransaction.replace(R.id.day_fragment, ResultsDayFragment.newInstance(index));

        fragmentTransaction.commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts an analytics session each time the screen becomes visible; onStop ends it.
        FlurryAgent.onStartSession(getActivity(), PreferencesHelper.FLURRY_ID);
        FlurryAgent.logEvent("ResultsScreen");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }
}
