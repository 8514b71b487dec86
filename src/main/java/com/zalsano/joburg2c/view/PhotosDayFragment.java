/*
 * Shows one day's photo thumbnails as a three-column grid, built from a ListView whose rows each
 * hold three image views. The thumbnail list starts empty in onCreateView and is filled only by
 * refreshThumbnails, which runs when the read-storage permission result comes back granted.
 * onResume asks the host activity, through OnRequestPermissionListener, to request that permission
 * whenever requestReadExternalStoragePermission is set. That flag is cleared when a result arrives
 * and set again in onPause, so each return to the screen asks once. Tapping a thumbnail opens
 * PhotosPreviewView for that photo and day.
 */
package com.zalsano.joburg2c.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.joburg2c.R;
import com.zalsano.joburg2c.listener.OnRequestPermissionListener;
import com.zalsano.joburg2c.util.Joberg2cHelper;
import com.zalsano.joburg2c.widget.SquareImageView;

import java.util.ArrayList;
import java.util.List;

public class PhotosDayFragment extends Fragment {

    private static final String TAG = "PHOTOS_DAY_FRAGMENT";

    /**
     * Request code handed to the host along with the permission name.
     */
    private static final int REQUEST_CODE_READ_EXTERNAL_STORAGE_PERMISSION = 150;

    /**
     * Day index, 1 unless set from the arguments in onCreate; it selects the thumbnails and fills
     * the title.
     */
    private int index = 1;

    /**
     * The adapter holds this exact list, so it is refilled in place rather than replaced.
     */
    private List<String> thumbnails;

    private PhotosListAdapter photosListAdapter;

    private OnRequestPermissionListener onRequestPermissionListener;

    /**
     * Starts true so the first onResume asks for the permission.
     */
    private boolean requestReadExternalStoragePermission = true;

    public static PhotosDayFragment newInstance(int index) {
        PhotosDayFragment photosDayFragment = new PhotosDayFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        photosDayFragment.setArguments(args);
        return photosDayFragment;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to 1 when there are no arguments.
        index = (getArguments() != null) ? getArguments().getInt("index") : 1;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photos_day_view, container, false);

        TextView winningPhotoTitle = (TextView) view.findViewById(R.id.winning_photo_title);
        // The "day_index" placeholder in the string resource is replaced by the day number, e.g. 2
        // for the second day.
        String title = getString(R.string.winning_photo_title).replace("day_index", "" + index);
        winningPhotoTitle.setText(title);

        // Created before the adapter, which is constructed over it.
        thumbnails = new ArrayList<>();
        photosListAdapter = new PhotosListAdapter(getActivity());

        ListView photoGallery = (ListView) view.findViewById(R.id.photo_gallery);
        photoGallery.setAdapter(photosListAdapter);

        View photosEmptyView = view.findViewById(R.id.photos_empty_view);
        photoGallery.setEmptyView(photosEmptyView);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set again so the next onResume asks for the permission once more.
        requestReadExternalStoragePermission = true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // onRequestPermissionListener is set in onAttach and cleared only in onDetach, so it is
        // non-null here.
        if (requestReadExternalStoragePermission)
            onRequestPermissionListener.onRequestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                    REQUEST_CODE_READ_EXTERNAL_STORAGE_PERMISSION);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        // Casting here as well as in onAttach(Context) sets the same listener whichever form the
        // framework calls; the host must implement OnRequestPermissionListener or attaching fails.
        super.onAttach(activity);
        try {
            onRequestPermissionListener = (OnRequestPermissionListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the host, so the missing interface shows in the
            // error.
            throw new ClassCastException(activity.toString() + " must implement OnRequestPermissionListener");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onAttach(android.content.Context)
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

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onDetach()
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the detached fragment keeps no reference to the activity.
        onRequestPermissionListener = null;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.support.v4.app.Fragment#onRequestPermissionsResult(int, java.lang
     * .String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Cleared before the grant check, so a refusal also stops further requests until the next
        // pause.
        requestReadExternalStoragePermission = false;

        // Only the first result is checked; an empty array, as when the request is cancelled,
        // counts as refused and the grid stays empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            refreshThumbnails();
    }

    /**
     * Refresh the current arrays of thumbnails and notify the array adapter/list view.
     */
    public void refreshThumbnails() {
        // Null until onCreateView has run, so an earlier call does nothing.
        if (thumbnails != null) {
            thumbnails.clear();
            // Clearing and refilling the same list keeps the adapter's backing data, and
            // notifyDataSetChanged then redraws the rows.
            thumbnails.addAll(Joberg2cHelper.getThumbnails(getActivity(), index));
            photosListAdapter.notifyDataSetChanged();
        }
    }

    public class PhotosListAdapter extends ArrayAdapter<String> {

        /**
         * Each row layout must have at least this many children, since getView reads children 0 to
         * 2.
         */
        private static final int PHOTO_COLUMNS = 3;

        public List<Bitmap> bitmaps = new ArrayList<>();

        public PhotosListAdapter(Context context) {
            // Must run after thumbnails is created, because the adapter keeps a reference to that
            // list.
            super(context, R.layout.photos_day_row, thumbnails);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.widget.ArrayAdapter#getCount()
         */
        @Override
        public int getCount() {
            // Convert the number of photos into rows. The photo count is
            // divided by the number of columns.
            int photoCount = super.getCount();
            // Rounds up to whole rows: 7 thumbnails give 7 / 3 + 1 = 3 rows, 6 give 2, and 0 gives
            // 0, so the empty view is shown.
            photoCount = photoCount % PHOTO_COLUMNS == 0 ? (photoCount / PHOTO_COLUMNS) : (photoCount / PHOTO_COLUMNS + 1);
            return photoCount;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if (row == null) {
                row = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.photos_day_row, parent, false);
            }

            // A row is made up of 3 photos. Thus the adapter position
            // will relate to a row that contains a maximum
            // of 3 photos.

            for (int i = 0; i < PHOTO_COLUMNS; ++i) {
                // Function to determine photos index that makes up each row.
                // Eg; Row 0 is made up of photos 0, 1, 2;
                // Row 1 is made up of photos 3, 4, 5.
                int photosIndex = (position * PHOTO_COLUMNS) + i;

                // The inflated row is cast to LinearLayout, so photos_day_row must have one at its
                // root.
                LinearLayout photosRow = (LinearLayout) row;
                // Column i of the row; with 7 thumbnails, row 2 covers indices 6 to 8, so only
                // column 0 gets a photo and columns 1 and 2 go invisible, which keeps their space
                // so column 0 stays one third wide.
                SquareImageView photo = (SquareImageView) photosRow.getChildAt(i);

                // If the photos index is less than the number of thumbnails,
                // set that
                // thumbnail in the image view.
                if (photosIndex < thumbnails.size()) {
                    // A recycled row may have this cell hidden from an earlier shorter row, so it
                    // is made visible again.
                    photo.setVisibility(View.VISIBLE);
                    final String thumbnailPath = thumbnails.get(photosIndex);
                    // The file is decoded each time the row is bound; BitmapFactory returns null
                    // for a file it cannot decode, leaving the cell blank.
                    Bitmap bitmap = BitmapFactory.decodeFile(thumbnailPath);
                    photo.setImageBitmap(bitmap);

                    // A new listener is set on each bind so a recycled cell opens the path it now
                    // shows.
                    photo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // PhotosPreviewView reads both extras, and "day" carries this
                            // fragment's index.
                            Intent intent = new Intent(getActivity(), PhotosPreviewView.class);
                            intent.putExtra("day", index);
                            intent.putExtra("thumbnailPath", thumbnailPath);
                            startActivity(intent);
                        }
                    });
                } else {
                    // This will only be set if the number of photos are not
                    // divisible by 3.
                    // In this case an empty photo will be set on the left over
                    // photos.
                    // This will, most likely, be n empty square.
                    photo.setVisibility(View.INVISIBLE);
                }
            }

            return row;
        }
    }
}
