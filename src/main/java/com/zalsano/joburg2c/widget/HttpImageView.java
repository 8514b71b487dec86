/*
 * Shows the placeholder, then starts an HttpRawDownload with the view as its observer. When the
 * download completes, the bytes are decoded and set as the image on the UI thread; a download
 * error puts the placeholder back. Both callbacks cast the context to Activity to reach the UI
 * thread, so the view must be created with an Activity context.
 */
package com.zalsano.joburg2c.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalsano.joburg2c.util.HttpRawDownload;

/**
 * 
 * Simple subclass of image view which displays a placeholder and swaps it when the image 
 * has been downloaded
 *
 */
public class HttpImageView extends ImageView implements HttpRawDownload.Observer {

	private Bitmap placeholder = null;
	
	public HttpImageView(Context context) {
		super(context);
	}

	public HttpImageView(Context context, AttributeSet attrs) {
		super(context,attrs);
	}

	public HttpImageView(Context context, AttributeSet attrs, int presetStyle) {
		super(context,attrs,presetStyle);
	}

	public void setImageUrl(String url) {
		setImageBitmap(placeholder);
		HttpRawDownload.download(url, this);
	}

	@Override
	public void downloadCompleted(byte[] data) {
		final Bitmap bitmap =
        BitmapFactory.decodeByteArray(data, 0, data.length);

		Activity a = (Activity)getContext();
		// The bitmap is decoded on the calling thread, and only setImageBitmap is posted to the UI
		// thread.
		a.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				setImageBitmap(bitmap);
			}
		});
	}
	
	@Override
	public void downloadError(Exception e) {
		Activity a = (Activity)getContext();
		a.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				setImageBitmap(placeholder);                             
			}
		});
	}

	public void setPlaceholder(Bitmap placeholder) {
		this.placeholder = placeholder;
	}
	
	public Bitmap getPlaceholder() {
		return placeholder;
	}
}
