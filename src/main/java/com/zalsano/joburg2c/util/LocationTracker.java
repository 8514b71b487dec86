/*
 * Keeps one shared listener that, once started, receives updates from the network and GPS
 * providers chosen by a bit mask, stores the latest location and passes it with a provider code to
 * a single observer. Callers set an observer with setObserver, call start to register with
 * LocationManager and stop to unregister; hasStarted is true only between a successful start and a
 * stop. getLocation returns the stored value, which lastKnownLocation can seed and the provider
 * callbacks clear when both providers are disabled.
 */
package com.zalsano.joburg2c.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.zalsano.joburg2c.joBerg2cApplication;

/**
 * Location tracker retrieves the user's location using the network and/or gps
 */
public class LocationTracker implements LocationListener {

    private static final String TAG = "LocationTracker";
    /**
     * Bit flags: getInstance combines them with OR, start tests them with AND, and a single flag
     * is the provider code handed to Observer.locationChanged.
     */
    public static final int LOCATION_PROVIDER_NETWORK = 1;
    public static final int LOCATION_PROVIDER_GPS = 2;

    private static LocationTracker _instance;

    private LocationManager mLocationManager = null;
    private Context mContext = null;
    private Location mLocation = null;
    private Observer mObserver = null;
    private int mProviders = 0;

    /**
     * Constructor
     * @param flags bit mask of the location providers to use
     */
    private LocationTracker(int flags) {
        mContext = joBerg2cApplication.getContext();
        mProviders = flags;
    }

    /**
     * @return the shared instance, using network and gps
     */
    public static LocationTracker getInstance() {
        if (_instance == null)
            _instance = new LocationTracker(LOCATION_PROVIDER_NETWORK | LOCATION_PROVIDER_GPS);
        return _instance;
    }

    /**
     * Stops the tracker and lets go of the given observer, if it is the one set.
     */
    public void stop(Observer o) {
        if (mObserver == o) {
            mObserver = null;
        }
        // Updates stop even when o is not the current observer; only the observer reference is
        // conditional.
        stop();
    }

    /**
     * start tracker
     * @return true on success
     */
    public boolean start() {
        Log.d(TAG, "start()");

        if (mContext == null) {
            return false;
        }

        // Counts successful registrations; if none succeed, start fails and the tracker stays
        // unstarted.
        int providers = 0;
        try {
            mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        } catch(Exception e) {
            Log.e(TAG, "start()", e);
            mLocationManager = null;
            return false;
        }

        // Each provider is registered in its own try, so a missing network provider does not
        // prevent GPS registration. A minimum time and distance of 0 deliver every update the
        // provider produces.
        try {
            if ((mProviders & LOCATION_PROVIDER_NETWORK) > 0) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                providers++;
            }
        } catch(IllegalArgumentException iae) {
            // no network provider!
        }

        try {
            if ((mProviders & LOCATION_PROVIDER_GPS) > 0) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                providers++;
            }
        } catch(IllegalArgumentException iae) {
            // no GPS provider!
        }

        // Clearing mLocationManager keeps hasStarted false and makes lastKnownLocation a no-op
        // after a failed start.
        if (providers == 0) {
            Log.w(TAG, "start() no providers found!");
            mLocationManager = null;
            return false;
        }

        return true;
    }

    /**
     * check if user has enabled locationSettings
     * @return true if user has enabled locationSettings
     */
    public boolean areLocationSettingsEnabled() {
        // True when at least one of GPS or network is enabled in the system settings.
        LocationManager lm = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return true;
        }
        return false;
    }

    /**
     * Stores the location and notifies the observer
     * @param l the new location
     * @param calledFromLocationUpdate whether this comes from a location update
     */
    private void updateLocation(Location l, boolean calledFromLocationUpdate) {
        if (l != null) {
            Log.d(TAG, "updateLocation() [" + calledFromLocationUpdate + "] " +
                    l.getProvider() +
                    " lat=" + l.getLatitude() +
                    " long=" + l.getLongitude());

        } else {
            Log.d(TAG, "updateLocation() location null");
        }

        mLocation = l;
        int locationProvider;
        // Any provider other than network, including fused or passive ones, is reported to the
        // observer as GPS.
        if (l.getProvider().equals(LocationManager.NETWORK_PROVIDER))
            locationProvider = LOCATION_PROVIDER_NETWORK;
        else
            locationProvider = LOCATION_PROVIDER_GPS;

        // An observer that throws is only logged, so its failure never escapes into the location
        // callback.
        try {
            if (mObserver != null)
                mObserver.locationChanged(l, locationProvider);
        } catch (Exception e) {
            Log.w(TAG, "updateLocation() error notifying observer");
        }
    }

    /**
     * retrieve last known location data
     */
    public void lastKnownLocation() {
        if (mLocationManager == null)
            return;

        // Prefers the cached GPS fix and falls back to network; this does not notify the observer,
        // and it does nothing before start.
        mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (mLocation == null)
            mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Stop requesting location updates
     */
    public void stop() {
        Log.d(TAG, "stop()");

        if (mLocationManager != null) {
            // Unregistering and then clearing the manager lets start be called again and makes
            // hasStarted false.
            mLocationManager.removeUpdates(this);
            mLocationManager = null;
        }
    }

    public boolean hasStarted() {
        return mLocationManager != null;
    }

    public Location getLocation() {
        return mLocation;
    }

    public void setObserver(Observer obs) {
        mObserver = obs;
    }

    /**
     * interface to notify of location changes
     */
    public interface Observer {
        public void locationChanged(Location l, int provider);
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG,"onLocationChanged()");
        try {
            updateLocation(location, true);
        } catch(Exception e) {
            Log.e(TAG,"onLocationChanged() ", e);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d(TAG,"onProviderDisabled() " + provider);
        // The stored location is dropped only when both providers are disabled; onProviderEnabled
        // below applies the same check.
        if (areLocationSettingsEnabled() == false)
            mLocation = null;
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d(TAG,"onProviderEnabled() " + provider);
        if (areLocationSettingsEnabled() == false)
            mLocation = null;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(TAG,"onStatusChanged() " + provider + ": " + status);
    }
}
