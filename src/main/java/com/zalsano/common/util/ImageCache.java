/*
 * Serves bitmaps by URL from two in-memory tiers and fetches missing ones through FileCache, which
 * calls back into this class. getBitmap checks the hard cache, then the shared soft cache. On a
 * miss it queues the URL with FileCache unless that URL already failed, and meanwhile returns the
 * default bitmap. When FileCache reports a stored file, handleFileCached decodes it, downsampled
 * when a preferred size is set, puts it in the hard cache and notifies the observer so the caller
 * can ask again.
 */
package com.zalsano.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalsano.common.cache.FileCache;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageCache implements FileCache.Observer {

	private static final String TAG = "ImageCache";
	
	/**
	 * At most 50 bitmaps are held strongly per instance; both maps start with half that as their
	 * initial capacity.
	 */
	private static final int HARD_CACHE_CAPACITY = 50;
	/**
	 * The soft cache is static and shared by all instances. mHardBitmapCache below belongs to each
	 * instance.
	 */
	private static final ConcurrentHashMap<String, SoftReference<Bitmap>> sSoftBitmapCache = new ConcurrentHashMap<String,SoftReference<Bitmap>>(HARD_CACHE_CAPACITY / 2);

	private Bitmap mDefaultBitmap = null;
	private Context mContext = null;
	private int mPreferredWidth = 0;
	private int mPreferredHeight = 0;
	private Observer mObserver = null;
	
	/**
	 * URLs whose download or decode failed. getBitmap never queues them again, and neither
	 * clearCache nor any other method here empties this list.
	 */
	private ArrayList<String> mFailedUrls = new ArrayList<String>();
	
	public static interface Observer {
		public void handleImageCached( String url );
	}
	
	// Access-ordered; evicted entries move to the soft cache
	@SuppressWarnings("serial")
	private final HashMap<String, Bitmap> mHardBitmapCache = new LinkedHashMap<String, Bitmap>(HARD_CACHE_CAPACITY / 2, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			// For example, the 51st put makes the size 51, which exceeds 50, so the least recently
			// used entry moves to the soft cache and leaves the hard cache.
			if (size() > HARD_CACHE_CAPACITY) {
				sSoftBitmapCache.put( eldest.getKey(), new SoftReference<Bitmap>( eldest.getValue() ) );
				return true;
			} else {
				return false;
			}
		}
	};
	
	

	
	public ImageCache( Context context, Bitmap defaultBitmap, Observer observer ) {
		mDefaultBitmap = defaultBitmap;
		mContext = context;
		mObserver = observer;
		// Each construction initialises the shared FileCache with the given context.
		FileCache.getCache().initialise( context );
	}
	
	public void setContext( Context context ) {
		mContext = context;
	}
	
	public void setPreferredSize( int prefWidth, int prefHeight ) {
		mPreferredWidth = prefWidth;
		mPreferredHeight = prefHeight;
	}
	
	
    public Bitmap getBitmap( String url ) {

        Bitmap bitmap = getBitmapFromCache( url );
        
        if( bitmap == null ) {
        	if ( !failedUrl( url ) ) {
        		// This instance is registered as the callback, so handleFileCached or
        		// handleFileCacheError follows.
        		FileCache.getCache().addUrlToQueue( url, this, false );
        	}
            // Returned on every miss, including failed URLs; it is null if the instance was built
            // with a null default.
            bitmap = mDefaultBitmap;
        }
        
        return bitmap;
    }
    
    private boolean failedUrl( String url ) {
    	return mFailedUrls.contains( url );
    }
    
    public void clearCache() {
		mHardBitmapCache.clear();
		// The soft map is static, so this empties it for every instance.
		sSoftBitmapCache.clear();
    }
    
    private Bitmap getBitmapFromCache( String url ) {

        // Locked because an access-ordered LinkedHashMap changes its order even on get;
        // handleFileCached locks the same map.
        synchronized (mHardBitmapCache) {
            final Bitmap bitmap = mHardBitmapCache.get( url );
            if ( bitmap != null ) {
                mHardBitmapCache.remove( url );
                // Re-inserting moves url to the most recently used end, so it is evicted last.
                mHardBitmapCache.put( url, bitmap );
                return bitmap;
            }
        }

        SoftReference<Bitmap> bitmapReference = sSoftBitmapCache.get( url );
        if (bitmapReference != null) {
            final Bitmap bitmap = bitmapReference.get();
            if (bitmap != null) {
                return bitmap;
            } else {
            	// The garbage collector cleared the bitmap, so the dead entry is dropped; the next
            	// getBitmap misses and queues the URL again.
            	sSoftBitmapCache.remove( url );
            }
        }
    	
    	return null;
    }

	@Override
	public void handleFileCached(String url) {
		// Reads from the app's files directory, under the name FileCache derives from the URL.
		String file = mContext.getFilesDir().getAbsolutePath() + File.separator + FileCache.getCache().fileDescriptorFromUrl( url ).toString();
		Bitmap bitmap = null;
		
		// Both preferred dimensions must be positive to downsample; otherwise the image is decoded
		// at full size.
		if ( mPreferredWidth > 0 && mPreferredHeight > 0 ) {
			bitmap = ImageUtil.loadBitmapSized( file, mPreferredWidth, mPreferredHeight, true );
		} else {
			bitmap = BitmapFactory.decodeFile( file );
		}
		
		if ( bitmap != null ) {
			synchronized ( mHardBitmapCache ) {
				mHardBitmapCache.remove( url );
				mHardBitmapCache.put( url, bitmap );
			}
		} else {
			// A decode failure is recorded, so later getBitmap calls return the default and do not
			// queue the URL again.
			mFailedUrls.add( url );
		}
		
		// Called on success and on decode failure alike.
		mObserver.handleImageCached( url );
	}

	@Override
	public void handleFileCacheError(String url, Exception exception) {
		// Download errors are only recorded; the observer is not told.
		if ( !mFailedUrls.contains( url ) ) {
			mFailedUrls.add( url );
		}
	}

	@Override
	public void handleProgress(String url, int progress) {
	}
}
