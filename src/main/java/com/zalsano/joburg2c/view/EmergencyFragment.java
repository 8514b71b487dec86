/*
 * Lists emergency numbers read from a JSON asset and opens the phone dialer with a number when its
 * row is tapped. When a rider is logged in and the stored position is not close to 0,0, the view
 * also shows that position in degrees. On each resume the fragment asks the host activity, which
 * must implement OnRequestPermissionListener, for fine location permission until a result arrives.
 * A grant starts the shared LocationTracker, which onPause stops again. A Flurry session is opened
 * in onStart and closed in onStop.
 */
package com.zalsano.joburg2c.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.zalsano.joburg2c.R;
import com.zalsano.joburg2c.listener.OnRequestPermissionListener;
import com.zalsano.joburg2c.model.EmergencyNumber;
import com.zalsano.joburg2c.model.EmergencyNumbers;
import com.zalsano.joburg2c.util.Joberg2cHelper;
import com.zalsano.joburg2c.util.LocationTracker;
import com.zalsano.joburg2c.util.PreferencesHelper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class EmergencyFragment extends Fragment {

    private static final String TAG = "EMERGENCY_FRAGMENT";
    private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
    private ListView emergencyNumberList;
    private EmergencyNumbers emergencyNumbers;
    /**
     * Request code handed to the host when asking for fine location permission.
     */
    private static final int REQUEST_CODE_ACCESS_FINE_LOCATION_PERMISSION = 923;
    private OnRequestPermissionListener onRequestPermissionListener;
    /**
     * Set only by onRequestPermissionsResult; onPause stops the tracker only when this is true.
     */
    private boolean hasLocationPermission = false;
    /**
     * Cleared when a permission result arrives so onResume does not ask again, and set again in
     * onPause so the next resume asks once more.
     */
    private boolean requestLocationPermission = true;

    public static EmergencyFragment newInstance() {
        return new EmergencyFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.emergency_view, container, false);

        //set the header title
        TextView headerTitle = (TextView) view.findViewById(R.id.title);
        headerTitle.setText(getString(R.string.emergency_title));

        emergencyNumberList = (ListView) view.findViewById(R.id.emergency_contact_list);

        // The adapter constructor reads emergencyNumbers, so the JSON must be loaded before the
        // adapter is created.
        getEmergencyNumbers();

        emergencyNumberList.setAdapter(new EmergencyContactListAdapter(getActivity()));

        double latitude = PreferencesHelper.getLatitude(getActivity());
        double longitude = PreferencesHelper.getLongitude(getActivity());

        // a position close to 0,0 is treated as not known
        boolean hasInvalidPosition = (latitude < 1.0 && latitude > -1.0) &&
                (longitude < 1.0 && longitude > -1.0);

        // Both coordinates must lie strictly between -1 and 1 for the position to count as
        // unknown: latitude 0.5 with longitude 0.3 hides the location, while latitude 0.5 with
        // longitude 30.0 shows it.
        if (PreferencesHelper.riderLoggedIn(getActivity()) && !hasInvalidPosition) {
            RelativeLayout locationLayout = (RelativeLayout) view.findViewById(R.id.location_layout);
            locationLayout.setVisibility(View.VISIBLE);
            TextView location = (TextView) view.findViewById(R.id.location);
            String degrees = Joberg2cHelper.getLocationDegrees(latitude, longitude);
            location.setText(degrees);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is set in onAttach, so it is non-null whenever the fragment is resumed.
        if (requestLocationPermission) {
            onRequestPermissionListener.onRequestPermission(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_CODE_ACCESS_FINE_LOCATION_PERMISSION);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        requestLocationPermission = true;
        if (hasLocationPermission) {
            // Tracking is started only after a grant, so it is stopped only in that case.
            LocationTracker.getInstance().stop();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts a Flurry session and records that this screen was shown; onStop ends it.
        FlurryAgent.onStartSession(getActivity(), FLURRY_API_KEY);
        FlurryAgent.logEvent("EmergencyScreen");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }

    /**
     * Array adapter over the loaded emergency numbers, one emergency_row per entry.
     */
    private class EmergencyContactListAdapter extends ArrayAdapter<EmergencyNumber> {

        public EmergencyContactListAdapter(Context context) {
            super(context, R.layout.emergency_row, emergencyNumbers.getEmergencyNumbers());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given; otherwise it inflates a new one through
            // the host activity, so the adapter's context must be an Activity.
            View row = convertView;

            // create the list cell
            if (row == null) {
                row = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.emergency_row, parent, false);
            }

            // Reads the entry from the same list passed to the constructor, so positions match the
            // adapter's items.
            EmergencyNumber en = emergencyNumbers.getEmergencyNumbers().get(position);

            TextView emergencyName = (TextView) row.findViewById(R.id.emergency_name);
            TextView emergencyNumber = (TextView) row.findViewById(R.id.emergency_number);

            emergencyName.setText(en.getName());
            emergencyNumber.setText(en.getNumber());

            final String number = en.getNumber();

            // The listener is set on every call so that a recycled row dials the number it now
            // shows, not the one it showed before.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // places the call.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + number));
                    startActivity(callIntent);
                }
            });

            return row;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Older attach overload; a host that does not implement OnRequestPermissionListener
            // fails the cast and gets a message naming the missing interface.
            onRequestPermissionListener = (OnRequestPermissionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnRequestPermissionListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Context overload performing the same cast and check.
            onRequestPermissionListener = (OnRequestPermissionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnRequestPermissionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host so it is not used after detaching.
        onRequestPermissionListener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result, granted or not, stops further requests until the next pause; an empty
        // grantResults array, as when the request is cancelled, counts as denied.
        requestLocationPermission = false;
        // start tracking the location if the user granted permission
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            hasLocationPermission = true;
            LocationTracker.getInstance().start();
        } else {
            hasLocationPermission = false;
        }
    }

    /**
     * Open the emergency numbers JSON file
     */
    private void getEmergencyNumbers() {

        AssetManager am = getActivity().getAssets();
        try {
            // Gson parses the asset into EmergencyNumbers; an exception is only logged and leaves
            // emergencyNumbers null.
            InputStream is = am.open("data/emergencynumbers.json");
            Reader reader = new InputStreamReader(is);
            Gson gson = new Gson();
            emergencyNumbers = gson.fromJson(reader, EmergencyNumbers.class);
            is.close();
            reader.close();

        } catch (Exception ex) {
            Log.e(TAG, "Failed to open race info! " + ex);
        }
    }
}
