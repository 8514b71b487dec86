package com.zalsano.joburg2c.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows an image that may be larger than the view, panned by dragging; the image never leaves a
 * gap at the view's edges when it is larger than the view.
 */
public class ScrollImageView extends View {

	private Bitmap image;
	private float offsetX = 0;
	private float offsetY = 0;
	private float lastX;
	private float lastY;

	public ScrollImageView(Context context) {
		super(context);
	}

	public void setImage(Bitmap image) {
		this.image = image;
		offsetX = 0;
		offsetY = 0;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			scrollImage(event.getX() - lastX, event.getY() - lastY);
			lastX = event.getX();
			lastY = event.getY();
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Moves the image by dx, dy, kept within the range where it still covers the view.
	 */
	private void scrollImage(float dx, float dy) {
		if (image == null) return;
		offsetX = clamp(offsetX + dx, getWidth() - image.getWidth());
		offsetY = clamp(offsetY + dy, getHeight() - image.getHeight());
		invalidate();
	}

	private static float clamp(float offset, float min) {
		if (min > 0) return 0;
		return Math.max(min, Math.min(0, offset));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (image != null) {
			canvas.drawBitmap(image, offsetX, offsetY, null);
		}
	}
}
