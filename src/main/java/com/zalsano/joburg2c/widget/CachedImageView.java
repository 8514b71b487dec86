/*
 * Shows the placeholder at once, queues the URL with the shared FileCache, and when the cache
 * reports the file ready, decodes it and sets it as the image on the UI thread; a read or decode
 * failure, or a cache error, puts the placeholder back. Both callbacks cast the view's context to
 * Activity to reach the UI thread, so the view must be created with an Activity context.
 */
package com.zalsano.joburg2c.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalsano.common.cache.FileCache;

import java.io.InputStream;

/**
 * Cached image view display a placeholder and replace this with the 
 * image obtained from the file cache
 */
public class CachedImageView extends ImageView implements FileCache.Observer  {

	/**
	 * Null until setPlaceholder is called, in which case setImageUrl and the error path set a null
	 * bitmap.
	 */
	private Bitmap placeholder = null;
	
    public CachedImageView(Context context) {
        super(context);
    }


    public CachedImageView(Context context, AttributeSet attrs)  {
        super(context,attrs);
    }

    public CachedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
    }

    /**
     * Only the placeholder current at this call is shown; calling setPlaceholder later does not
     * change what is already displayed.
     */
    public void setImageUrl(String url) {
    	setImageBitmap(placeholder);
    	FileCache.getCache().addUrlToQueue(url, this, false);
    }
    
	public void setPlaceholder(Bitmap placeholder) {
		this.placeholder = placeholder;
	}
	
	public Bitmap getPlaceholder() {
		return placeholder;
	}

	@Override
	public void handleFileCached(String url) {

		try {
			// A null stream also ends in the catch, because close() on it throws.
			InputStream stream = FileCache.getCache().getFile(url);
			final Bitmap bitmap = BitmapFactory.decodeStream(stream);
			stream.close();
			Activity a = (Activity)getContext();
			a.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setImageBitmap(bitmap);
				}
			});
		} catch (Exception e) {
			handleFileCacheError(url, e);
		}
	}


	@Override
	public void handleFileCacheError(String url, Exception exception) {
		Activity a = (Activity)getContext();
		a.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setImageBitmap(placeholder);
			}
		});
	}


	@Override
	public void handleProgress(String url, int progress) {
		
	}
}
