/*
 * Runs rider location tracking in cycles: each cycle loads the day's route, starts the shared
 * LocationTracker, and schedules the next cycle and a timeout. The first fix with accuracy under
 * 100 is saved to preferences and the local database with its straight distance to the route end,
 * and then the cycle stops. Stored locations are uploaded in one batch while the rider is not yet
 * near the finish, and are deleted only after a 200 response. A start intent begins cycling once,
 * a reset intent restarts the current cycle, and destroying the service ends it.
 */
package com.zalsano.joburg2c.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.zalsano.joburg2c.db.DatabaseHelper;
import com.zalsano.joburg2c.model.BaseResponse;
import com.zalsano.joburg2c.model.RiderLocation;
import com.zalsano.joburg2c.model.Route;
import com.zalsano.joburg2c.util.Joberg2cHelper;
import com.zalsano.joburg2c.util.LocationTracker;
import com.zalsano.joburg2c.util.PreferencesHelper;
import com.zalsano.joburg2c.view.FullMapView;
import com.zalsano.joburg2c.webservice.WebServiceController;

public class TrackingService extends Service {

    /**
     * Compared with the remaining distance in kilometres, so 0.3 means less than 300 metres from
     * the route end.
     */
    private static final double FINISH_LINE_RANGE = 0.3;
    private static final int TRACKING_INTERVAL_DEFAULT = 10 * 60 * 1000;

    private static final int TRACKING_INTERVAL_DISABLED = -1;

    /**
     * A cycle that gets no accepted fix within three minutes is stopped by timeoutRunnable, so the
     * tracker does not stay on until the next cycle.
     */
    private static final long TRACKING_TIMEOUT = 3 * 60 * 1000;

    private static final int MILLIS_PER_MINUTE = 60 * 1000;

    private static final double RIDER_ON_COURSE = 350;

    private static final String TAG = "TrackingService";

    public static final String SERVICE_START = "com.zalsano.joburg2c.service.SERVICE_START";
    public static final String SERVICE_RESET = "com.zalsano.joburg2c.service.SERVICE_RESET";
    public static final String LOCATION_GPS = "com.zalsano.joburg2c.service.LOCATION_GPS";
    public static final String LOCATION_NETWORK = "com.zalsano.joburg2c.service.LOCATION_NETWORK";


    /**
     * Set once a fix is within the finish range; cleared when tracking starts for a new leg.
     * reset() does not clear it.
     */
    private static boolean riderWithinRange = false;
    public static boolean tracking = false; //static so other classes can check tracking status
    private Handler trackingHandler;
    private Handler timeoutHandler;
    private Route route = null;


    public TrackingService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private LocationTracker.Observer locationTrackerObserver = new LocationTracker.Observer() {

        @Override
        public void locationChanged(Location location, int source) {

            if (location.hasAccuracy()) Log.d(TAG, "locationChanged() " + location.getAccuracy());

            //#1 ensure valid accuracy
            if (location.hasAccuracy() && (location.getAccuracy() < 100)) {

                Log.d(TAG, "locationChanged() " + location.getAccuracy());
                String timestampString = Joberg2cHelper.getTimestamp(location.getTime());

                //#2 Create a new rider location object and assign latitude / longitude
                RiderLocation riderLocation = new RiderLocation();
                riderLocation.setLatitude(location.getLatitude());
                riderLocation.setLongitude(location.getLongitude());

                //#3 persist the latest coordinates
                PreferencesHelper.setLatitude(TrackingService.this, location.getLatitude());
                PreferencesHelper.setLongitude(TrackingService.this, location.getLongitude());

                //#4 calculate distance remaining
                double remaining = Math.round(route.straightDistanceToEnd(location.getLatitude(), location.getLongitude()));

                if (remaining >= 0) {
                    remaining = remaining / 1000; //convert to km
                } else {
                    remaining = 0;
                }
                riderLocation.setRemaining(remaining);

                riderLocation.setTimestamp(timestampString);

                if (remaining < FINISH_LINE_RANGE) {
                    riderWithinRange = true;
                }

                DatabaseHelper.persistRiderLocation(TrackingService.this, riderLocation);

                // Once within range, fixes are still saved locally but no more uploads are tried,
                // because only a new SERVICE_START clears the flag.
                if (!riderWithinRange) {

                    if (isConnected()) {
                        // Sends every stored location, not just this one. Rows stay in the
                        // database until logLocationObserver sees status 200, so fixes taken while
                        // offline go out with the next connected cycle.
                        WebServiceController.logLocations(TrackingService.this, logLocationObserver,
                                DatabaseHelper.riderLocations(TrackingService.this));
                    }
                }

                // Only one accepted fix is taken per cycle; trackingRunnable starts the next one.
                stopTracking();
            }
        }
    };

    private Runnable trackingRunnable = new Runnable() {
        @Override
        public void run() {
            startTracking();
        }
    };

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            stopTracking();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG,"onStartCommand");

        String action = intent.getAction();

        if (action.equals(SERVICE_START)) {

            // The static flag stops a repeated start from creating new handlers and a second chain
            // of cycles while one is running. The handlers are created only here, so reset and
            // onDestroy use the ones made by an earlier start.
            if (tracking == false) {
                tracking = true;
                riderWithinRange = false;

                trackingHandler = new Handler();
                timeoutHandler = new Handler();

                startTracking();
            }

        } else if (action.equals(SERVICE_RESET)) {
            reset();
        }

        // We want this service to continue running until it is explicitly stopped
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG,"onDestroy");
        // Cleared first so that a later SERVICE_START begins a fresh chain; removing
        // trackingRunnable below cancels any scheduled next cycle.
        tracking = false;

        stopTracking();

        trackingHandler.removeCallbacks(trackingRunnable);
        super.onDestroy();
    }

    private boolean isConnected() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();

    }

    private void startTracking () {
        Log.i(TAG,"Start tracking");
        // Refreshed at the start of each cycle and set to null by stopTracking, which also
        // detaches the observer that reads it in locationChanged.
        route = FullMapView.getRouteForDay(this);
        LocationTracker locationTracker = LocationTracker.getInstance();
        locationTracker.setObserver(locationTrackerObserver);
        locationTracker.start();
        // Scheduled from the start of the cycle, so cycles follow the interval no matter when a
        // fix arrives. A disabled interval schedules no next cycle.
        long interval = getTrackingInterval();
        if (interval != TRACKING_INTERVAL_DISABLED) {
            trackingHandler.postDelayed(trackingRunnable, interval);
        }
        timeoutHandler.postDelayed(timeoutRunnable, TRACKING_TIMEOUT);
    }

    private void stopTracking () {
        Log.i(TAG,"Stop tracking");
        LocationTracker locationTracker = LocationTracker.getInstance();
        locationTracker.stop();
        locationTracker.setObserver(null);
        timeoutHandler.removeCallbacks(timeoutRunnable);
        route = null;
    }

    private void reset() {
        // Stops the current cycle and cancels the pending one before starting again, so the
        // interval counts from the reset and no extra cycle is left queued.
        this.stopTracking();
        trackingHandler.removeCallbacks(trackingRunnable);
        this.startTracking();
    }

    private WebServiceController.Observer logLocationObserver = new WebServiceController.Observer() {

        @Override
        public void handleResponseError(Exception ex) {
            Log.i(TAG, "handleResponseError error logging location");
        }

        @Override
        public void handleResponse(BaseResponse response) {
            // Any other status leaves the stored rows for the next upload; handleResponseError
            // also only logs.
            if (response.getStatus() == 200) {
                Log.i(TAG, "handleResponse Success logging location");
                DatabaseHelper.clearRiderLocations(TrackingService.this);
            }
        }
    };

    /**
     * "Disabled" in any letter case gives -1. A number is read as minutes, so "15" gives 15 *
     * 60000 = 900000 ms. Text that is not a number is logged and also gives -1, so no next cycle
     * is scheduled.
     */
    private long getTrackingInterval() {
        long interval = TRACKING_INTERVAL_DISABLED;
        String savedValue = PreferencesHelper.getTrackingInterval(this);
        if (!(savedValue.equalsIgnoreCase("Disabled"))) {
            try {
                int savedMinutes = Integer.parseInt(savedValue);
                interval = savedMinutes * MILLIS_PER_MINUTE;
            } catch (NumberFormatException e) {
                Log.e(TAG,"Error parsing tracking interval! " + e);
            }

        }
        return interval;
    }
}
