package com.zalsano.joburg2c.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsano.joburg2c.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment used to create a base fragment for the Daily race info
 */
public class DayTabsBaseFragment extends Fragment {

    private static final String TAG = "DAY_TABS_BASE_FRAGMENT";
    /**
     * Zero-based index of the selected tab among the children of tabsLayout.
     */
    protected int currentTab = 0;
    protected int startDay = 1;
    protected int endDay = 9;
    protected List<String> tabLabels;
    protected LinearLayout tabsLayout;
    protected HorizontalScrollView tabsScrollView;

    /**
     * Create a new instance of the fragment
     *
     * @param currentDay the current day
     * @param startDay   the first day to show
     * @param endDay     the last day to show
     * @return fragment
     */
    public static DayTabsBaseFragment newInstance(int currentDay, int startDay, int endDay) {
        DayTabsBaseFragment fragment = new DayTabsBaseFragment();
        Bundle args = new Bundle();
        args.putInt("currentTab", normaliseCurrentTab(startDay, currentDay));
        args.putInt("startDay", startDay);
        args.putInt("endDay", endDay);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Convert a day to a tab index, days counted from one become zero based
     *
     * @param start the start day
     * @param day   the day
     * @return the tab index
     */
    protected static int normaliseCurrentTab(int start, int day) {
        // Example: start 1 and day 5 give tab 4; any other start leaves the day unchanged.
        return start == 1 ? day - 1 : day;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the current tab to the current day or if this is against the saved state this day
        if (savedInstanceState == null) {
            // In case we are starting a new instance
            currentTab = getArguments() != null ? getArguments().getInt("currentTab") : 0;
        } else {
            // In case we are restoring state
            currentTab = savedInstanceState.containsKey("currentTab") ? savedInstanceState.getInt("currentTab") : 0;
        }

        Log.d(TAG, "currentDay " + currentTab);

        // Without arguments the range defaults to days 1 to 9; with arguments a missing key reads
        // as 0.
        startDay = getArguments() != null ? getArguments().getInt("startDay") : 1;
        endDay = getArguments() != null ? getArguments().getInt("endDay") : 9;

        // Labels depend on startDay and endDay, so this must run after they are read.
        initTabLabels();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.day_tabs_fragment_view, container, false);

        ViewTreeObserver vto = view.getViewTreeObserver();

        // Tab positions are only known after layout, so centring runs here. The listener is never
        // removed, so every layout pass re-centres the current tab.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.d(TAG, "onGlobalLayout");

                snapToCenter(tabsLayout.getChildAt(currentTab), false);
            }
        });

        tabsScrollView = (HorizontalScrollView) view.findViewById(R.id.tabs_scroll_view);
        tabsLayout = (LinearLayout) view.findViewById(R.id.tabs_layout);

        // Tabs must exist before the index below selects one of them.
        createTabs(inflater);

        // Keeps the index within the tabs, before a child tab is picked.
        if (currentTab < 0) {
            currentTab = 0;
        }

        if (currentTab > tabsLayout.getChildCount() - 1) {
            currentTab = tabsLayout.getChildCount() - 1;
        }

        setCurrentTab(tabsLayout.getChildAt(currentTab));

        // For the start day to determine filename, used in daily day fragments
        if (startDay == 0) {
            openFragment(currentTab);
        } else {
            // With a one-based range the opened day is the tab index plus one, so tab 0 opens day
            // 1.
            openFragment(currentTab + 1);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Read back in onCreate so the same tab stays selected after recreation.
        bundle.putInt("currentTab", currentTab);
    }

    /**
     * Listener used for tab click events, to update the fragment and scroll the clicked tab to the center of the view
     */
    protected View.OnClickListener onTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetTabs();
            setCurrentTab(v);
            snapToCenter(v, true);
            int tab = tabsLayout.indexOfChild(v);
            // setCurrentTab has already set currentTab to this tab's index, so both branches use
            // the clicked index; the plus one mirrors onCreateView.
            openFragment(startDay != 0 ? currentTab + 1 : tab);

        }
    };

    /**
     * Set the state of all the tabs to unselected
     */
    private void resetTabs() {
        for (int i = 0; i < tabsLayout.getChildCount(); i++) {
            RelativeLayout tabView = (RelativeLayout) tabsLayout.getChildAt(i);
            TextView text = (TextView) tabView.findViewById(R.id.tab_text);
            text.setTextColor(getResources().getColor(R.color.text_tab_unselected));
            text.setBackgroundColor(getResources().getColor(R.color.background_tab_button));
            ImageView arrow = (ImageView) tabView.findViewById(R.id.tab_arrow);
            arrow.setVisibility(View.GONE);
        }
    }

    /**
     * Set the current selected tab
     *
     * @param v the tab view
     */
    private void setCurrentTab(View v) {
        RelativeLayout selectedTab = (RelativeLayout) v;
        TextView text = (TextView) selectedTab.findViewById(R.id.tab_text);
        text.setTextColor(getResources().getColor(R.color.white));
        text.setBackgroundColor(getResources().getColor(R.color.background_tab_button));
        ImageView arrow = (ImageView) selectedTab.findViewById(R.id.tab_arrow);
        arrow.setVisibility(View.VISIBLE);

        // currentTab follows the selected view's position, not the day number.
        currentTab = tabsLayout.indexOfChild(v);
    }

    /**
     * Create the tab views
     */
    protected void createTabs(LayoutInflater inflater) {
        for (int i = 0; i < tabLabels.size(); i++) {
            RelativeLayout tab = (RelativeLayout) inflater.inflate(R.layout.day_tab, null);
            TextView tabText = (TextView) tab.findViewById(R.id.tab_text);
            // The word "index" in tab_name is replaced by the label, so the string resource must
            // contain that word.
            String tabName = getString(R.string.tab_name).replace("index", "" + tabLabels.get(i));
            tabText.setText(tabName);
            tabText.setTextColor(getResources().getColor(R.color.text_tab_unselected));
            tabText.setBackgroundColor(getResources().getColor(R.color.background_tab_button));

            ImageView arrow = (ImageView) tab.findViewById(R.id.tab_arrow);
            arrow.setVisibility(View.GONE);
            tab.setOnClickListener(onTabClickListener);
            tabsLayout.addView(tab);
        }
    }

    /**
     * Scroll the clicked tab to the center of the view
     *
     * @param v   the tab view
     * @param smooth should we smooth scroll
     */
    private void snapToCenter(View v, boolean smooth) {
        final int[] scrollViewLayoutPosition = {0, 0};
        tabsLayout.getLocationOnScreen(scrollViewLayoutPosition);

        int centreOfScrollView = tabsScrollView.getRight() / 2;
        // Example: tab left 300, width 100 and scroll view right 400 give a target of 300 + 50 -
        // 200 = 150. The on-screen offset cancels out, so the tab's middle lands at half the
        // scroll view's right edge.
        int listItemDistanceToCentre = Math.abs(scrollViewLayoutPosition[0]) + centreOfScrollView - v.getLeft();

        if (smooth) {
            tabsScrollView.smoothScrollTo(Math.abs(scrollViewLayoutPosition[0]) - ((v.getLeft() - v.getRight()) / 2 + listItemDistanceToCentre), 0);
        } else {
            tabsScrollView.scrollTo(Math.abs(scrollViewLayoutPosition[0]) - ((v.getLeft() - v.getRight()) / 2 + listItemDistanceToCentre), 0);
        }
    }

    /**
     * Open the fragment
     *
     * @param currentDay the day to open: the tab index, plus one when startDay is not 0
     */
    protected void openFragment(int currentDay) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // This base version ignores the day and always shows AboutFragment; subclasses override it
        // to show the day.
        ft.replace(R.id.day_fragment, AboutFragment.newInstance());
        ft.commit();
    }

    /**
     * Calculate and create the tab labels to use
     */
    protected void initTabLabels() {
        tabLabels = new ArrayList<String>();

        // Example: startDay 1 and endDay 9 give labels "1" to "9"; an endDay below startDay gives
        // no tabs.
        for (int i = startDay; i <= endDay; i++) {
            tabLabels.add(String.valueOf(i));
        }
    }
}
