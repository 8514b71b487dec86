/*
 * Shows a titled screen whose body is a web view loading a bundled HTML page from the app's
 * assets. Its web view client claims every link navigation and only logs the URL, so the view
 * stays on that page.
 */
package com.zalsano.joburg2c.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zalsano.joburg2c.R;

public class WorldOfEnduranceFragment extends Fragment {

    private static final String TAG = "WORLD_OF_ENDURANCE_FRAGMENT";

    private WebView webView = null;
    private static final String FILENAME_WOE = "file:///android_asset/html/world_of_endurance.html";

    /**
     * Returning true for every URL means the WebView neither loads the link nor hands it to
     * another app.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i(TAG, "shouldOverrideUrlLoading url " + url);
            return true;
        }
    };

    private enum TextRow {
        Normal,
        Bulleted,
        Schedule,
        Service
    }

    public static WorldOfEnduranceFragment newInstance() {
        return new WorldOfEnduranceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.world_of_endurance_view, container, false);
        TextView headerTitle = view.findViewById(R.id.title);
        headerTitle.setText(getString(R.string.world_of_endurance));

        webView = view.findViewById(R.id.webview);
        webView.setWebViewClient(webViewClient);
        webView.loadUrl(FILENAME_WOE);

        return view;
    }

    /**
     * These lifecycle callbacks only log, for tracing.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
    }

}
