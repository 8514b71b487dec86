/*
 * Shows the rider's position against the current day's route. It draws a small display-only map, a
 * five-row stats list and an elevation profile, all worked out from one latitude/longitude pair
 * that starts from saved preferences. On resume it asks the host activity for fine-location
 * permission. A grant registers this fragment with the location tracker, and the first fix more
 * accurate than 100 m stops tracking, saves the position and refreshes the list, map centre and
 * overlays on the UI thread. Horizontal flings over the map tell the host MenuView to animate the
 * map.
 */
package com.zalsano.joburg2c.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zalsano.joburg2c.R;
import com.zalsano.joburg2c.listener.OnRequestPermissionListener;
import com.zalsano.joburg2c.model.Route;
import com.zalsano.joburg2c.util.Joberg2cHelper;
import com.zalsano.joburg2c.util.LocationTracker;
import com.zalsano.joburg2c.util.PreferencesHelper;
import com.zalsano.joburg2c.widget.GraphView;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class WhereAmIFragment extends Fragment implements LocationTracker.Observer, View.OnTouchListener, View.OnClickListener {

    /**
     * The backing list only sets the row count, through the five placeholders from
     * updateRouteDetails. Each row's text is computed on the fly from the route and the fragment's
     * current coordinates, so notifyDataSetChanged is enough to refresh the stats.
     */
    private class RouteDetailsListAdapter extends ArrayAdapter<String> {
        public RouteDetailsListAdapter(Context context) {
            super (context, R.layout.where_am_i_row, routeDetails);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            // A recycled row is reused and a new one is inflated only when the list has none to
            // give. The cast to Activity holds because onCreateView builds this adapter with
            // getActivity().
            if (convertView == null) {
                row = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.where_am_i_row, parent, false);
            } else {
                row = convertView;
            }
            String title = "";
            String value = "";
            // Position picks the statistic, for example row 1 formats route.distanceToEnd for the
            // current coordinates. Any position past 4 leaves both texts empty.
            switch(position) {
                case 0:
                    title =  "Done";
                    value = prettyDistance(route.distanceFromStart(latitude, longitude));
                    break;
                case 1:
                    title =  "To finish";
                    value = prettyDistance(route.distanceToEnd(latitude, longitude));
                    break;
                case 2:
                    title =  "Ascent to finish";
                    value = prettyAscent(route.ascentToEnd(latitude, longitude));
                    break;
                case 3:
                    title =  "Next water point";
                    value = prettyDistance(route.distanceToNextWaterPoint(latitude, longitude));
                    break;
                case 4:
                    title =  "Ascent to next water point";
                    value = prettyAscent(route.ascentToNextWaterPoint(latitude, longitude));
                    break;
                default:
                    break;
            }
            TextView titleView = row.findViewById(R.id.route_stat_name);
            titleView.setText(title);
            TextView valueView = row.findViewById(R.id.route_stat_value);
            valueView.setText(value);
            return row;
        }
    }

    /**
     * Turns flings over the map area into animateMap calls on the host activity.
     */
    class WhereAmIGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            boolean result = false;
            try {
                // A fling that drifts more than 250 px vertically is not treated as a horizontal
                // swipe.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                    return result;
                }
                // If the host is not a MenuView, or a motion event is null, the exception is
                // caught and the fling is reported as not handled.
                MenuView menu = (MenuView)getActivity();
                // right to left swipe
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    Log.d(TAG, "swipted left");
                    // A leftward swipe passes false and a rightward one passes true. Each needs
                    // more than 120 px of horizontal travel and more than 200 px/s of horizontal
                    // speed.
                    menu.animateMap(false);
                    result = true;
                }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    Log.d(TAG, "swipted right");
                    menu.animateMap(true);
                    result = true;
                }
            } catch (Exception e) {
            }
            return result;
        }

    }

    private static final String TAG = "WHERE_AM_I_FRAGMENT";
    public static final long UPDATE_TIME = 60 * 1000;
    /**
     * Swipe limits are in pixels, and pixels per second for velocity, as MotionEvent and onFling
     * report them.
     */
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * Request code handed to the host activity along with the permission name.
     */
    private static final int REQUEST_CODE_ACCESS_FINE_LOCATION_PERMISSION = 833;
    public WhereAmIFragment() {
    }

    public static WhereAmIFragment newInstance() {
        return new WhereAmIFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Current position, read from preferences in onCreateView and replaced by the first accurate
     * fix. Every stats row and map overlay reads it.
     */
    private double latitude;
    private double longitude;
    private MapView mapView;
    private ProgressDialog progress;
    private ListView routeDetailsList;
    private Route route;
    private GraphView profile;
    /**
     * Placeholder list whose size gives the adapter its five rows.
     */
    private List<String> routeDetails;
    private GestureDetector gestureDetector;
    private View.OnTouchListener gestureListener;
    private OnRequestPermissionListener onRequestPermissionListener;
    /**
     * hasLocationPermission records that tracking was started, so onPause knows to stop it.
     * requestLocationPermission makes onResume ask until a result arrives, and onPause sets it
     * again.
     */
    private boolean hasLocationPermission = false;
    private boolean requestLocationPermission = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shows the last saved position before any new fix arrives.
        latitude = PreferencesHelper.getLatitude(getActivity());
        longitude = PreferencesHelper.getLongitude(getActivity());
        View view = inflater.inflate(R.layout.where_am_i_view, container, false);
        TextView headerTitle = view.findViewById(R.id.title);
        headerTitle.setText(getString(R.string.where_am_i_title));
        RelativeLayout layout = view.findViewById(R.id.map);
        String mapfile = "maps";
        // The test-maps flag switches the map file here, the zoom level below, and whether a day
        // is sent to the full map.
        if (getString(R.string.enable_test_maps).equals("true")) {
            mapfile = "two_oceans";
        }
        mapView = FullMapView.createMapView(getActivity(),layout, mapfile);
        // The embedded map only displays; taps and swipes are handled by map_click_view instead.
        mapView.setEnabled(false);
        mapView.setClickable(false);
        route = FullMapView.getRouteForDay(getActivity());
        FullMapView.addRouteOverlay(getActivity(),mapView, route);
        FullMapView.addOverlays(getActivity(), mapView,route,null, latitude, longitude);
        view.findViewById(R.id.map_click_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FullMapView.class);
                if (!getString(R.string.enable_test_maps).equals("true")) {
                    int currentDay = Joberg2cHelper.getCurrentDay();
                    // A current day below 1 is sent as day 1.
                    if (currentDay < 1) currentDay = 1;
                    intent.putExtra("DAY",currentDay);
                }
                intent.putExtra("LATITUDE", latitude);
                intent.putExtra("LONGITUDE", longitude);
                startActivity(intent);
            }
        });
        mapView.getController().setZoom(getString(R.string.enable_test_maps).equals("true") ? 10 : 8);
        // Centres on the rider only when inside the route bounds; otherwise the route's centre
        // point is used, so a distant saved position does not leave the route off-screen.
        if (route.isLocationInBounds(latitude, longitude)) {
            mapView.getController().setCenter(new GeoPoint(latitude, longitude));
        } else {
            double[] centre = route.getCentrePoint();
            mapView.getController().setCenter(new GeoPoint(centre[0], centre[1]));
        }
        routeDetailsList = view.findViewById(R.id.route_details_list);
        // Must run before the adapter is built, because the adapter is constructed over
        // routeDetails.
        updateRouteDetails();
        routeDetailsList.setAdapter(new RouteDetailsListAdapter(getActivity()));
        profile = view.findViewById(R.id.profile);
        profile.setRoute(route);
        gestureDetector = new GestureDetector(getActivity(), new WhereAmIGestureDetector());
        // A fling consumes the up event, so it does not also fire the click listener set above. An
        // ordinary tap is not consumed and still opens the full map.
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }};
        RelativeLayout gestureLayout = view.findViewById(R.id.map_click_view);
        gestureLayout.setOnTouchListener(gestureListener);
        TextView friendMessages = view.findViewById(R.id.no_friends_message);
        friendMessages.setVisibility(View.INVISIBLE);
        return view;
    }



    @Override
    public void onResume() {
        super.onResume();
        // onRequestPermissionListener was set to the host in onAttach.
        if (requestLocationPermission)
            onRequestPermissionListener.onRequestPermission(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_CODE_ACCESS_FINE_LOCATION_PERMISSION);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Setting this again makes the next resume ask again, and a grant then restarts tracking.
        requestLocationPermission = true;
        if (hasLocationPermission)
            LocationTracker.getInstance().stop();
    }

    /**
     * The button labelled yes, set as the negative button, opens the system location settings. The
     * one labelled no only cancels the dialog.
     */
    public void showGpsDisabledDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.gps_disable_title);
        builder.setMessage(R.string.gps_disabled_message);
        builder.setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        builder.setPositiveButton(android.R.string.no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Above 2000 m the distance is shown in km, truncated to one decimal, for example 12345 gives
     * 123, then 12.3km. From just above 0 up to 2000 it is shown in whole metres, for example
     * 1999.7 gives 1999m. Zero or negative gives "-".
     */
    private String prettyDistance(double distance) {
        String value = "-";
        if (distance > 2000) {
            int number = (int) (distance / 100);
            float niceFloat = number / 10f;
            value = niceFloat + "km";
        } else if (distance > 0) {
            int number = (int) distance;
            value = number + "m";
        }
        return value;
    }

    /**
     * Truncates to whole metres, for example 87.9 gives 87m; zero or negative gives "-".
     */
    private String prettyAscent(double ascent) {
        String value = "-";
        if (ascent > 0) {
            int number = (int) ascent;
            value = number + "m";
        }
        return value;
    }

    /**
     * Overlays are removed and rebuilt so the position markers reflect the new coordinates, then
     * the map is redrawn and the profile refreshed.
     */
    private void updateOverlays() {
        FullMapView.removeOverlays(mapView);
        FullMapView.addRouteOverlay(getActivity(),mapView, route);
        FullMapView.addOverlays(getActivity(), mapView,route, null, latitude, longitude);
        mapView.invalidate();
        profile.updateOverlays();
    }

    /**
     * Five entries, one per case in the adapter's switch.
     */
    private void updateRouteDetails() {
        routeDetails = new ArrayList<String>();
        for (int i=0;i<5;i++)
            routeDetails.add("item");
    }

    @Override
    public void locationChanged(Location location, int provider) {
        if (location.hasAccuracy()) {
            Log.d(TAG, "locationChanged() " + location.getAccuracy());
        }
        // Only fixes reporting accuracy under 100 m are used. The first such fix stops the tracker
        // and detaches the observer, so each permission grant yields at most one position update.
        if ( location.hasAccuracy() && location.getAccuracy()<100 ) {
            Log.d(TAG, "locationChanged() " + location.getAccuracy());
            LocationTracker.getInstance().stop();
            LocationTracker.getInstance().setObserver(null);
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            PreferencesHelper.setLatitude(getActivity(), latitude);
            PreferencesHelper.setLongitude(getActivity(), longitude);
            // View changes are posted to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Makes the list call getView again, which recomputes every stat from the new
                    // coordinates.
                    BaseAdapter arrayAdapter = (BaseAdapter) routeDetailsList.getAdapter();
                    arrayAdapter.notifyDataSetChanged();
                    // Outside the route bounds the map keeps its current centre.
                    if (route.isLocationInBounds(latitude, longitude)) {
                        mapView.getController().setCenter(new GeoPoint(latitude, longitude));
                    }
                    updateOverlays();
                }
            });
        }
    }

    /**
     * Resolves the string resources, then shows the dialog as below.
     */
    protected void showProgressDialog(int title, int message, final DialogInterface.OnCancelListener onCancel) {
        showProgressDialog(getString(title), getString(message), onCancel);
    }

    protected void showProgressDialog(String title, String message) {
        showProgressDialog(title, message, null);
    }

    /**
     * Any open dialog is dismissed first. Both runnables are posted to the UI thread in order, so
     * the dismiss runs before the new show. The dialog is indeterminate and cancelable.
     */
    protected void showProgressDialog(final String title, final String message, final DialogInterface.OnCancelListener onCancel) {
        hideProgressDialog();
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (onCancel != null)
                    progress = ProgressDialog.show(getActivity(), title, message, true, true, onCancel);
                else
                    progress = ProgressDialog.show(getActivity(), title, message, true, true);
            }
        });
    }

    protected void showProgressDialog() {
        hideProgressDialog();
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                progress = ProgressDialog.show(getActivity(), null, "Loading...");
            }
        });
    }

    /**
     * Clearing the field makes a second hide a no-op.
     */
    protected void hideProgressDialog() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (progress != null) {
                    progress.dismiss();
                    progress = null;
                }
            }
        });
    }

    /**
     * Forwards to the same gesture detector used by the map overlay's touch listener.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onClick(View view) {
        Log.d(TAG, "onClick()");
    }
    /**
     * Flurry sessions open here and close in onStop, logging one screen event per start.
     */
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(getActivity(), PreferencesHelper.FLURRY_ID);
        FlurryAgent.logEvent("WhereAmIScreen");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }

    /**
     * The host must implement OnRequestPermissionListener; otherwise the rethrown exception names
     * the host.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            onRequestPermissionListener = (OnRequestPermissionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnRequestPermissionListener");
        }
    }

    /**
     * Same check for the Context-based attach callback.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            onRequestPermissionListener = (OnRequestPermissionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnRequestPermissionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment holds no reference to a detached host.
        onRequestPermissionListener = null;
    }

    /**
     * Clearing requestLocationPermission stops onResume asking again until the next pause. Only
     * the first grant result is read; a grant makes this fragment the tracker's observer and
     * starts tracking.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        requestLocationPermission = false;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            hasLocationPermission = true;
            LocationTracker.getInstance().setObserver(this);
            LocationTracker.getInstance().start();
        } else {
            hasLocationPermission = false;
        }
    }
}
