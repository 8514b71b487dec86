package com.zalsano.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.util.Log;

public class ImageUtil {
	
	private static final String TAG = "ImageUtil";
	
    /**
     * Crops a centred square from the shorter side and scales it to width x height. For example,
     * 400x300 gives size 300 and startX 50, and a 100x100 target scales by 0.333. A null original
     * returns null.
     */
    public static Bitmap resizeBitmap( Bitmap original, int width, int height ) {
    	Bitmap bitmap = null;
    	
    	if ( original == null ) {
    		Log.d( TAG, "resizeBitmap() null" );
    	} else {
    	 	int size = 0;
        	final int w = original.getWidth();
        	final int h = original.getHeight();
        	
        	int startX = 0;
        	int startY = 0;
        	
        	Log.d( TAG, "resizeBitmap() original " + w + " x " + h );
        	
        	if( w > h ) {
        		size = h;
        		startX = ( w - h ) >> 1;
        	} else {
        		size = w;
        		startY = ( h - w ) >> 1;
        	}
        	
            float scaleWidth = ((float)width / size);
            float scaleHeight = ((float)height / size);
            
            // Create a matrix for the manipulation
            Matrix matrix = new Matrix();
            // Resize the bit map
            matrix.postScale(scaleWidth, scaleHeight);
    		bitmap = Bitmap.createBitmap( original, startX, startY, size, size, matrix, true );
    	}
    	
    	return bitmap;
    }
    
    public static Bitmap loadBitmapSized( String path, int width, int height, boolean keepAspectRatio ) {
    	Bitmap bitmap = null;
    	BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		// Decode by just getting the size
		bitmapOptions.inJustDecodeBounds = true;

		// With inJustDecodeBounds set, only outWidth and outHeight are filled, so no pixels are
		// allocated.
		Bitmap tempBitmap = BitmapFactory.decodeFile(path, bitmapOptions);
		if (tempBitmap != null) {
			tempBitmap.recycle();
		}

		// Sanity check
		if (bitmapOptions.outWidth == 0 || bitmapOptions.outHeight == 0) {
			bitmap = null;
		} else {
        	Log.d( TAG, "loadBitmapSized() original: " + bitmapOptions.outWidth + " x " + bitmapOptions.outHeight );
			
			// Calculate how much we should scale it down by
			int sampleSize = calculateSampleSize(
					bitmapOptions.outWidth, bitmapOptions.outHeight, width, height, true );
			
			// Now decode it for real
			if ( sampleSize > 0 ) {
				bitmapOptions.inJustDecodeBounds = false;
				bitmapOptions.inSampleSize = sampleSize;
                bitmap = BitmapFactory.decodeFile(path, bitmapOptions);
			} else {
				bitmap = BitmapFactory.decodeFile(path);
			}
			
			// With keepAspectRatio false, the result is a centred square crop scaled to width x
			// height. Otherwise the sampled bitmap is returned unscaled.
			if ( !keepAspectRatio ) {
				bitmap = resizeBitmap( bitmap, width, height );
			} else {
	        	Log.d( TAG, "new size " + width + " x " + height );
			}
		}
		
		return bitmap;
    }
    /**
     * desiredWidth and desiredHeight must be non-zero. With fillScaling, the relatively longer
     * axis decides: 2000x1000 into 400x400 gives 2000/400 = 5. Without it, the other axis decides:
     * 1000/400 = 2.
     */
    private static int calculateSampleSize(int originalWidth, int originalHeight,
    		int desiredWidth, int desiredHeight, boolean fillScaling) {

		float originalAspect = (float)originalWidth / originalHeight;
		float desiredAspect = (float)desiredWidth / desiredHeight;
		if (fillScaling) {
			return originalAspect > desiredAspect ? originalWidth / desiredWidth : originalHeight / desiredHeight;
		} else {
			return originalAspect > desiredAspect ? originalHeight / desiredHeight : originalWidth / desiredWidth;
		}
	}
    
	/**
	 * This method converts dp unit to equivalent device specific value in pixels. 
	 * 
	 * @param dp A value in dp (Density independent pixels) unit. Which we need to convert into pixels
	 * @param context Context to get resources and device specific display metrics
	 * 
	 * @return An int value to represent px equivalent to dp depending on device density
	 */
	public static int convertDpToPixel( float dp, Context context ){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// 160 dpi is the baseline, so 10 dp at 320 dpi is 20 px. The cast truncates toward zero.
		float px = dp * ( metrics.densityDpi / 160f);
		return (int)px;
	}

	/**
	 * This method converts device specific pixels to density independent pixels.
	 * 
	 * @param px A value in px (pixels) unit. Which we need to convert into dp
	 * @param context Context to get resources and device specific display metrics
	 * 
	 * @return An int value to represent dp equivalent to px value
	 */
	public static  int convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// This is the inverse of convertDpToPixel. For example, 30 px at 480 dpi is 10 dp,
		// truncated.
		float dp = px / (metrics.densityDpi / 160f);
		return (int)dp;
	}
}
