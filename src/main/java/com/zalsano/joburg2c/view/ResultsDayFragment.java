/*
 * Shows one day's race results. On view creation it hides the results area, shows a progress
 * indicator and requests results for the stored day index, passing itself as the observer. The
 * response comes back through handleResponse or handleResponseError, and each switches to the UI
 * thread before touching views. On success, rows from a shared row layout fill the rider's daily
 * and overall lists, but only when a rider is logged in; the friends list is filled in every case.
 * A message replaces the results when nothing would be shown or when the request fails.
 */
package com.zalsano.joburg2c.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsano.joburg2c.R;
import com.zalsano.joburg2c.model.BaseResponse;
import com.zalsano.joburg2c.model.Friend;
import com.zalsano.joburg2c.model.Result;
import com.zalsano.joburg2c.model.ResultsResponse;
import com.zalsano.joburg2c.util.PreferencesHelper;
import com.zalsano.joburg2c.webservice.WebServiceController;

import java.util.List;

public class ResultsDayFragment extends Fragment implements WebServiceController.Observer {
    private static final String TAG = "RESULTS_DAY_FRAGMENT";

    private LinearLayout resultsLayout;
    private LinearLayout dailyResults;
    private LinearLayout overallResults;
    private LinearLayout friendsResults;
    private TextView noResultsMessage;

    private MenuView menuView;

    /**
     * Day index sent with the results request; it stays 1 until onCreate reads the arguments.
     */
    private int index = 1;

    /**
     * Stores the day index in the arguments bundle under "index", which the framework keeps when
     * it re-creates the fragment.
     */
    public static ResultsDayFragment newInstance(int index) {
        ResultsDayFragment resultsDayFragment = new ResultsDayFragment();

        Bundle args = new Bundle();
        args.putInt("index", index);
        resultsDayFragment.setArguments(args);

        return resultsDayFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to day 1 when the fragment was created without arguments, for example through
        // the default constructor.
        index = getArguments() != null ? getArguments().getInt("index") : 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.results_day_view, container, false);

        // The hosting activity must be a MenuView; otherwise this cast throws
        // ClassCastException.
        menuView = (MenuView)getActivity();

        resultsLayout = (LinearLayout)view.findViewById(R.id.results_layout);
        dailyResults = (LinearLayout)view.findViewById(R.id.daily_results);
        overallResults = (LinearLayout)view.findViewById(R.id.overall_results);
        friendsResults = (LinearLayout)view.findViewById(R.id.friends_results);
        noResultsMessage = (TextView)view.findViewById(R.id.no_results_message);

        // GONE takes the results out of the layout until a response arrives, while INVISIBLE hides
        // the message but keeps its space.
        resultsLayout.setVisibility(View.GONE);
        noResultsMessage.setVisibility(View.INVISIBLE);

        // For a logged-in supporter, the personal daily and overall lists are hidden along with
        // their titles and dividers, leaving only the friends list.
        if (PreferencesHelper.supporterLoggedIn(getActivity())) {
            TextView myDailyResultsTitle = (TextView)view.findViewById(R.id.my_daily_results_title);
            TextView overallResultsTitle = (TextView)view.findViewById(R.id.overall_results_title);
            View myDailyResultsDivider = view.findViewById(R.id.my_daily_results_divider);
            View overallResultsDivider = view.findViewById(R.id.overall_results_divider);

            myDailyResultsTitle.setVisibility(View.GONE);
            overallResultsTitle.setVisibility(View.GONE);
            myDailyResultsDivider.setVisibility(View.GONE);
            overallResultsDivider.setVisibility(View.GONE);
            dailyResults.setVisibility(View.GONE);
            overallResults.setVisibility(View.GONE);
        }

        // The indicator shown here is hidden again in handleResponse on status 200, or in
        // handleResponseError otherwise.
        menuView.showProgressIndicator();
        WebServiceController.results(menuView, this, index);

        return view;
    }

    /**
     * Inflates one results_row and appends it to the end of the given list, so rows appear in call
     * order. A null position hides the position column.
     */
    private void addResultsRow(LinearLayout resultsList, String position, String name, String result) {
        RelativeLayout resultsRow = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.results_row, null);

        TextView resultsRowPosition = (TextView)resultsRow.findViewById(R.id.position);
        TextView resultsRowName = (TextView)resultsRow.findViewById(R.id.name);
        TextView resultsRowResult = (TextView)resultsRow.findViewById(R.id.result);

        if (position == null) {
            resultsRowPosition.setVisibility(View.GONE);
        }
        else {
            resultsRowPosition.setText(position);
        }

        resultsRowName.setText(name);
        // A missing result is shown as "-".
        resultsRowResult.setText(result == null ? "-" : result);

        resultsList.addView(resultsRow);
    }

    @Override
    public void handleResponse(BaseResponse response) {
        // Only status 200 counts as success; any other status goes through the error path with a
        // null exception. The cast below assumes a 200 response to this request is a
        // ResultsResponse, and throws ClassCastException otherwise.
        if (response.getStatus() == 200) {
            menuView.hideProgressIndicator();

            ResultsResponse resultsResponse = (ResultsResponse)response;

            Result result = resultsResponse.getData();

            handleResultSuccess(result);
        }
        else {
            handleResponseError(null);
        }
    }

    @Override
    public void handleResponseError(Exception e) {
        menuView.hideProgressIndicator();
        handleResultError();
    }

    private void handleResultSuccess(final Result result) {
        // The view updates are posted with runOnUiThread so that they run on the UI thread. The
        // result is declared final so that the Runnable can capture it.
        menuView.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean riderLoggedIn = PreferencesHelper.riderLoggedIn(getActivity());

                // Numeric fields are turned into text by concatenating them with "", so a position
                // of 12 becomes "12".
                if (riderLoggedIn) {
                    addResultsRow(dailyResults, null, getString(R.string.result_today), result.getTodayTime());
                    addResultsRow(dailyResults, null, getString(R.string.result_position_for_the_day), (result.getDayPosition()+""));
                    addResultsRow(dailyResults, null, getString(R.string.result_category_position_for_the_day), (result.getDayCategoryPosition()+""));
                    addResultsRow(dailyResults, null, getString(R.string.result_average_speed), (result.getAverageSpeed()+""));

                    addResultsRow(overallResults, null, getString(R.string.result_overall_all_days), result.getOverallTime());
                    addResultsRow(overallResults, null, getString(R.string.result_category_position), (result.getOverallCategoryPosition()+""));
                    addResultsRow(overallResults, null, getString(R.string.result_overall_position), (result.getOverallPosition()+""));
                }

                List<Friend> friends = result.getFriends();

                // getFriends must return a list. Each friend's number appears in the position
                // column and as a prefix of the name, so index 0 gives position "1" and name "1. "
                // followed by the friend's name.
                for (int i = 0; i < friends.size(); ++i) {
                    Friend friend = friends.get(i);

                    String name = (i + 1) + ". " + friend.getName();

                    addResultsRow(friendsResults, (i + 1) + "", name, friend.getTodayTime());
                }

                // The message is shown only when no rows were added: there is no rider login and
                // the friends list is empty.
                if (!riderLoggedIn && friends.size() == 0) {
                    noResultsMessage.setVisibility(View.VISIBLE);
                    resultsLayout.setVisibility(View.INVISIBLE);
                }
                else {
                    noResultsMessage.setVisibility(View.INVISIBLE);
                    resultsLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Replaces the results with the message on the UI thread; it is used for both non-200 statuses
     * and exceptions.
     */
    private void handleResultError() {
        menuView.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resultsLayout.setVisibility(View.GONE);

                noResultsMessage.setVisibility(View.VISIBLE);
            }
        });
    }
}
