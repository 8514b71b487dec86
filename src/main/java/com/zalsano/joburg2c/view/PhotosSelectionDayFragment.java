package com.zalsano.joburg2c.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalsano.joburg2c.R;
import com.zalsano.joburg2c.util.Joberg2cHelper;
import com.zalsano.joburg2c.widget.SquareRelativeLayout;

import java.util.List;

/**
 * A Fragment for a day tab that holds a list of thumbnails for a particular day
 * in the Photos module. This list of thumbnails is displayed as a 3-colum grid.
 * Each of these thumbnails is tapable and so it's up to the
 * PhotosSelectionDayFragment to notify the PhotosSelectionView which photo
 * was selected or deselected.
 */
public class PhotosSelectionDayFragment extends Fragment {

    private static final String TAG = "PHOTOS_SELECTION_DAY_FRAGMENT";

    private int index = 1;

    private List<String> thumbnails;

    private PhotosSelectionView photosSelectionView;

    /**
     * Static fragment factory method that provides a new instance of the
     * Fragment with a passed in index for the particular day tab.
     *
     * @param index
     *            The day index for the Fragment.
     * @return A new instance of PhotosSelectionDayFragment.
     */
    public static PhotosSelectionDayFragment newInstance(int index) {
        PhotosSelectionDayFragment photosSelectionDayFragment = new PhotosSelectionDayFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        photosSelectionDayFragment.setArguments(args);
        return photosSelectionDayFragment;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the index falls back to 1.
        index = (getArguments() != null) ? getArguments().getInt("index") : 1;

        // Set up the list of photos and assign thumbnails to them.
        thumbnails = Joberg2cHelper.getThumbnails(getActivity(), index);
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
        View view = inflater.inflate(R.layout.photos_selection_day_view, container, false);

        // The host must be a PhotosSelectionView, or this cast throws. Touches report selections
        // to it.
        photosSelectionView = (PhotosSelectionView) getActivity();
        ListView photoGallery = (ListView) view.findViewById(R.id.photo_gallery);
        photoGallery.setAdapter(new PhotosListAdapter(getActivity()));

        LinearLayout photosButtonFooter = (LinearLayout) view.findViewById(R.id.photos_button_footer);
        // The footer with the photo buttons is made visible for this screen.
        photosButtonFooter.setVisibility(View.VISIBLE);

        return view;
    }

    /**
     * Each adapter item is one row of up to three tappable thumbnails.
     */
    private class PhotosListAdapter extends ArrayAdapter<String> {
        private static final int PHOTO_COLUMNS = 3;

        public PhotosListAdapter(Context context) {
            super(context, R.layout.photos_selection_day_row, thumbnails);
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
            // Rounds up to whole rows. For example, 4 photos need 2 rows and 3 photos need 1.
            photoCount = photoCount % PHOTO_COLUMNS == 0 ? (photoCount / PHOTO_COLUMNS) : (photoCount / PHOTO_COLUMNS + 1);
            return photoCount;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if (row == null) {
                row = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.photos_selection_day_row, parent, false);
            }

            // A row is made up of 3 photos. Thus the adapter position
            // will relate to a row that contains a maximum
            // of 3 photos.

            for (int i = 0; i < PHOTO_COLUMNS; ++i) {

                // Function to determine photos index that makes up each row.
                // Eg; Row 0 is made up of photos 0, 1, 2;
                // Row 1 is made up of photos 3, 4, 5.
                int photosIndex = (position * PHOTO_COLUMNS) + i;

                LinearLayout photosRow = (LinearLayout) row;
                // Each row child must be a SquareRelativeLayout that contains the selection_tick
                // image.
                final SquareRelativeLayout photo = (SquareRelativeLayout) photosRow.getChildAt(i);

                // If the photos index is less than the number of thumbnails,
                // set that
                // thumbnail in the image view.
                if (photosIndex < thumbnails.size()) {
                    // Rows are recycled, so a slot hidden on an earlier row has to be made visible
                    // again.
                    photo.setVisibility(View.VISIBLE);
                    final String thumbnailPath = thumbnails.get(photosIndex);
                    Bitmap bitmap = BitmapFactory.decodeFile(thumbnailPath);
                    // The thumbnail is drawn as the cell background, so the tick image can sit on
                    // top of it.
                    photo.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                    // A recycled row's tick shows this photo's own selection.
                    photo.findViewById(R.id.selection_tick).setVisibility(photosSelectionView.isPhotoSelected(
                            Joberg2cHelper.getPhotoPath(thumbnailPath)) ? View.VISIBLE : View.INVISIBLE);
                    // A click is one tap; a touch that turns into a scroll selects nothing.
                    photo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ImageView selectionTick = (ImageView) photo.findViewById(R.id.selection_tick);
                            String photoPath = Joberg2cHelper.getPhotoPath(thumbnailPath);
                            // The tick's visibility is the selection state. Toggling it reports
                            // the full photo path, not the thumbnail path.
                            if (selectionTick.getVisibility() == View.INVISIBLE) {
                                selectionTick.setVisibility(View.VISIBLE);
                                photosSelectionView.selectPhoto(photoPath);
                            } else {
                                selectionTick.setVisibility(View.INVISIBLE);
                                photosSelectionView.deselectPhoto(photoPath);
                            }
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
