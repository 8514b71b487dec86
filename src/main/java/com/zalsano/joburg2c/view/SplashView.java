/*
 * Splash activity that stays on screen for at least DISPLAY_LENGTH milliseconds, then opens the
 * login or the menu. onCreate records the start time. If a user id and a rider or supporter login
 * are stored and PreferencesHelper reports that an update is due, it first fetches the notice
 * board; otherwise it goes straight to delayFinish. The response handler stores the notices for
 * currentDay and the last-updated time. Both the response and error paths end in delayFinish,
 * which waits out the rest of the display time before calling openNextScreen.
 */
package com.zalsano.joburg2c.view;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;

import com.flurry.android.FlurryAgent;
import com.zalsano.joburg2c.R;
import com.zalsano.joburg2c.model.BaseResponse;
import com.zalsano.joburg2c.model.NoticeResponse;
import com.zalsano.joburg2c.util.PreferencesHelper;
import com.zalsano.joburg2c.webservice.WebServiceController;

public class SplashView extends BaseView implements WebServiceController.Observer {
    private static final String TAG = "SplashView";

    /**
     * Minimum time the splash stays on screen, in milliseconds, counted from startTime.
     */
    private final int DISPLAY_LENGTH = 2000;
    private final int END_DAY = 9;

    private long startTime = 0;
    /**
     * Day key used to read and store notices; nothing in this class changes it, so notices are
     * kept under day 0.
     */
    private int currentDay = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_view);

        startTime = System.currentTimeMillis();

        String uuid = PreferencesHelper.getUuid(this);
        boolean riderLoggedIn = PreferencesHelper.riderLoggedIn(this);
        boolean supporterLoggedIn = PreferencesHelper.supporterLoggedIn(this);

        // A null or empty user id, or no rider or supporter login, skips the network and leads to
        // the login screen.
        if (uuid == null || uuid.equals("") || (!riderLoggedIn && !supporterLoggedIn)) {
            delayFinish();
        }
        else {
            if (PreferencesHelper.needToUpdate(this)) {
                // The activity is both the context and the observer, so the result arrives in
                // handleResponse or handleResponseError.
                WebServiceController.noticeBoard(this, this);
            }
            else {
                delayFinish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.splash_view, menu);
        return true;
    }

    /**
     * Repeats the check from onCreate to choose between the login and the menu.
     */
    private void openNextScreen() {
        String uuid = PreferencesHelper.getUuid(this);
        boolean riderLoggedIn = PreferencesHelper.riderLoggedIn(this);
        boolean supporterLoggedIn = PreferencesHelper.supporterLoggedIn(this);

        if (uuid == null || uuid.equals("") || (!riderLoggedIn && !supporterLoggedIn)) {
            openLogin();
        }
        else {
            openMenu();
        }
    }

    private void delayFinish() {
        Log.d(TAG, "delayFinish()");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the activity started at time t and a response arrives at t+500, the wait is
                // 1500 ms; at t+2500 the value is -500 and the next screen opens at once.
                long timeToWait = DISPLAY_LENGTH + startTime - System.currentTimeMillis();

                if (timeToWait > 0) {
                    // The Handler is created inside runOnUiThread, so it binds to the main looper
                    // and openNextScreen runs on the UI thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openNextScreen();
                        }

                    }, timeToWait);
                }
                else {
                    openNextScreen();
                }
            }
        });
    }

    @Override
    public void handleResponse(BaseResponse response) {
        Log.d(TAG, "handleResponse() ");

        if (response.getStatus() == 200) {
            NoticeResponse newNoticeResponse = (NoticeResponse)response;
            // The stored notices are read before setNotices overwrites them, so that both old and
            // new can be passed to setNewNotices.
            NoticeResponse oldNoticeResponse = PreferencesHelper.getNotices(this, currentDay);

            PreferencesHelper.setNewNotices(this, oldNoticeResponse, newNoticeResponse, currentDay);

            String json = newNoticeResponse.toJson();

            PreferencesHelper.setNotices(this, json, currentDay);
        }

        // This runs for any status, and the last-updated time is saved even when the status is not
        // 200; the error path below does not save it.
        delayFinish();

        PreferencesHelper.setLastUpdated(this);
    }

    @Override
    public void handleResponseError(Exception e) {
        Log.e(TAG, "handleResponseError() ", e);
        delayFinish();
    }

    @Override
    public void onStart() {
        super.onStart();

        FlurryAgent.onStartSession(this, PreferencesHelper.FLURRY_ID);
        FlurryAgent.logEvent("SplashScreen");
    }

    @Override
    public void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }
}
