/*
 * Displays a route map image from the app's assets as a scrollable picture at twice the screen
 * width. onCreate reads the image name from the launching intent, turns landscape images upright
 * and scales the result. It then places the bitmap in a ScrollImageView that fills the container;
 * closeMap finishes the activity.
 */
package com.zalsano.joburg2c.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsano.joburg2c.R;
import com.zalsano.joburg2c.widget.ScrollImageView;

import java.io.IOException;
import java.io.InputStream;

public class DailyRaceInfoMapView extends BaseView {

    private RelativeLayout container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.daily_race_info_map_view);
        String filename = null;

        Intent i = getIntent();

        // The "filename" extra names the image file under html/ in the assets.
        if (i.hasExtra("filename")) {
            filename = getIntent().getStringExtra("filename");
        }

        TextView title = (TextView) findViewById(R.id.title);
        title.setVisibility(View.INVISIBLE);

        container = (RelativeLayout) findViewById(R.id.container);

        Matrix matrix = new Matrix();

        matrix.postRotate(90);

        Bitmap map = loadDataFromAsset(filename);
        Bitmap uprightBitmap;
        // Images wider than tall are rotated 90 degrees into portrait; the source bitmap is
        // recycled once the rotated copy exists, freeing its memory.
        if (map.getWidth() > map.getHeight()) {

            uprightBitmap = Bitmap.createBitmap(map, 0, 0, map.getWidth(), map.getHeight(), matrix, true);
            map.recycle();
        } else {
            uprightBitmap = map;
        }

        Display display = getWindowManager().getDefaultDisplay();
        int displayWidth = display.getWidth();

        // Doubles the width so the map extends past the screen; the height keeps the aspect ratio,
        // so a 720-pixel display gives 1440 and a 1000x2000 image becomes 1440x2880, with integer
        // division truncating any fraction.
        displayWidth = displayWidth * 2;

        int newHeight = (displayWidth * uprightBitmap.getHeight())/uprightBitmap.getWidth();

        Bitmap resized = Bitmap.createScaledBitmap(uprightBitmap, displayWidth, newHeight, false);
        // Only the scaled copy is shown, so the upright bitmap is freed.
        uprightBitmap.recycle();

        ScrollImageView imgScroll = new ScrollImageView(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        imgScroll.setLayoutParams(params);

        imgScroll.setImage(resized);


        container.addView(imgScroll);
    }

    /**
     * Ends this activity; the View parameter lets it serve as a click handler.
     */
    public void closeMap(View v) {
        finish();
    }

    /**
     * Load the data for the map from the asset folder
     * @param filename the map image file in the html asset folder
     * @return the decoded bitmap, or null if it could not be opened
     */
    private Bitmap loadDataFromAsset(String filename) {
        Bitmap bitmap = null;
        try {
            // Opens the image relative to the assets html folder; an IOException is swallowed and
            // null returned, and decodeStream also returns null for data it cannot decode.
            InputStream istr = getAssets().open("html/" + filename);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
        }
        return bitmap;
    }
}
