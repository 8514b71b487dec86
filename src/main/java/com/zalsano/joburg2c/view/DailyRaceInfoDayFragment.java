/*
 * Shows one day's race information page in a WebView. The page URL and a day index are passed
 * through the arguments Bundle built by newInstance. Every link tap is intercepted. Day route-map
 * images under the asset html path open FullMapView, other .jpg images there open
 * DailyRaceInfoMapView, tel: links open the dialler, and any other URL goes to a browser chooser.
 */
package com.zalsano.joburg2c.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalsano.joburg2c.R;

/**
 * Displays Daily Race Information.
 * 
 */
public class DailyRaceInfoDayFragment extends Fragment {
    
    /* TAG */
    private final static String TAG = "DailyRaceFragment";

    /* HTML file base path for information */
    private final static String HTML_FILE_PATH = "file:///android_asset/html/";

    private int index = 1;
    /**
     * Despite its name, this holds the full URL given to loadUrl. It is null when the fragment has
     * no arguments.
     */
    private String filename = null;
    
    /** Race Information View */
    private WebView raceInfoView = null;
    
    /** Create Instance. */
    public static DailyRaceInfoDayFragment newInstance(final int index, String filename) {
        DailyRaceInfoDayFragment dailyRaceInfoDayFragment = new DailyRaceInfoDayFragment();

        // Values go through the arguments Bundle so that they survive the fragment being recreated
        // by the system, and onCreate reads them back from there.
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        bundle.putString("filename", filename);

        dailyRaceInfoDayFragment.setArguments(bundle);

        return dailyRaceInfoDayFragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // With no arguments the index falls back to 1.
        index = getArguments() != null ? getArguments().getInt("index") : 1;
        filename = getArguments() != null ? getArguments().getString("filename") : null;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.daily_race_info_day_view, container, false);
        
        // Get UI objects.
        raceInfoView = (WebView) view;
        
        // The layout's root view is the WebView itself, so the inflated view is cast directly.
        raceInfoView.setWebViewClient(webViewClient);
        
        // Load File every time (reload)
        raceInfoView.loadUrl(filename);
        
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        
        Log.d(DailyRaceInfoDayFragment.TAG, "onStart");
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        Log.d(DailyRaceInfoDayFragment.TAG, "onResume");
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        Log.d(DailyRaceInfoDayFragment.TAG, "onDestroyView");
    }
    
    private WebViewClient webViewClient = new WebViewClient() {
            
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i(DailyRaceInfoDayFragment.TAG, "shouldOverrideUrlLoading url " + url);
            // contains is used, not startsWith, so the base path is matched anywhere in the URL
            // before it is stripped.
            if (url.contains(DailyRaceInfoDayFragment.HTML_FILE_PATH)) {

                String filename = url.replace(DailyRaceInfoDayFragment.HTML_FILE_PATH, "");

                // The pattern must match the whole name with a single digit, so "day3_map.jpg"
                // opens the route map while "day10_map.jpg" falls to the .jpg branch. Asset URLs
                // that are not images take neither branch, and nothing happens.
                if (filename.matches("day\\d_map.jpg")) {
                    // Load Route Map
                    openRouteMap(filename);
                } else if (filename.contains(".jpg")) {
                    // Load Base Map
                    openBaseMap(filename);
                }
                
            } else if (url.contains("tel:")) {
                // ACTION_DIAL only opens the dialler with the number filled in and does not place
                // the call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(callIntent);
            } else {
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(Intent.createChooser(webIntent, getString(R.string.title_choose_browser)));
            }

            // Returning true cancels the WebView's own loading in every case, so the page never
            // navigates away from the file loaded in onCreateView.
            return true;
        }
    };
    
    /**
     * Open base map
     */
    private void openBaseMap(String filename) {
        Log.i(DailyRaceInfoDayFragment.TAG, "openBaseMap");

        Intent intent = new Intent(getActivity(), DailyRaceInfoMapView.class);
        // Only the bare file name is passed; the receiving screen gets no path.
        intent.putExtra("filename", filename);
        startActivity(intent);
    }
    
    /**
     * Open route map
     */
    private void openRouteMap(String filename) {
        Log.i(DailyRaceInfoDayFragment.TAG, "openRouteMap");

        Intent intent = new Intent(getActivity(), FullMapView.class);
        // Index 3 is the digit after "day", so '3' minus '0' gives the int 3 as the DAY extra.
        intent.putExtra("DAY", filename.charAt(3) - '0');
        startActivity(intent);
    }
}
