/*
 * Draws a route's elevation profile as connected line segments, with x following point index and y
 * following elevation scaled between the route's lowest and highest values. It then overlays
 * markers: a water icon at the route point nearest each water point, and a "me" icon at the point
 * nearest the latitude and longitude read from preferences. setRoute computes the elevation range
 * and calls updateOverlays, which reloads the dp padding and the location and requests a redraw;
 * call updateOverlays again when the stored location changes.
 */
package com.zalsano.joburg2c.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.zalsano.joburg2c.model.Route;
import com.zalsano.joburg2c.util.PreferencesHelper;
import com.zalsano.joburg2c.view.R;

public class GraphView extends View { 
	private Route route;
	/**
	 * Pixel values used until updateOverlays replaces them with 20, 20, 20 and 50 dp.
	 */
	private int xPadLeft = 20;
	private int xPadRight = 20;
	private int yPadTop = 45;
	private int yPadBottom = 20;
	/**
	 * calculateElevationRange only widens this range and nothing resets it, so it covers every
	 * route passed to setRoute on this view.
	 */
	private double minElevation=Float.MAX_VALUE;
	private double maxElevation=Float.MIN_VALUE;
	private double latitude;
	private double longitude;

    public GraphView(Context context) {
        super(context);
    }

    public GraphView(Context context, AttributeSet attrs, int defstyle) {
        super(context, attrs, defstyle);
    } 	
	
    public GraphView(Context context, AttributeSet attrs)  {
        this(context, attrs, 0);
    }
    
    /**
     * Scales by display density and truncates: at density 1.5, 20 dp gives 30 px.
     */
    private int dpToPixels(int dp) {
    	Resources r = getContext().getResources();
    	float px = TypedValue.applyDimension(
    	        TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    	return (int)px;
    }
    
    public void updateOverlays() {
    	
    	xPadLeft = dpToPixels(20);
    	xPadRight = dpToPixels(20);
    	yPadTop = dpToPixels(20);
    	yPadBottom = dpToPixels(50);
    	latitude = PreferencesHelper.getLatitude(getContext());
    	longitude = PreferencesHelper.getLongitude(getContext());
    	invalidate();
    }
    
	public void setRoute(Route route) {
		this.route = route;
		calculateElevationRange();
		updateOverlays();
	}    
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(route != null) {
			drawPoints(canvas,route.getRoute());
		}
		drawLocationPoints(canvas);
	}
	
	/**
	 * Column 2 of each row is the elevation. Each point is numPoints into the padded width, so
	 * with 300 px usable and 100 points each step is 3 px, and the last point sits one step short
	 * of the right pad. With yPadTop 30, a usable height of 200 and elevations from 1500 to 1700,
	 * yscale is 1.0 and a point at 1600 draws at y 130.
	 */
	public void drawPoints(Canvas canvas, double[][] worldPoints) {
		Paint paint = new Paint();
		paint.setColor(0xff06735c);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(2);

		int numPoints = worldPoints.length;

		if(numPoints != 0) {
				
			double yrange = (maxElevation - this.minElevation);
			double xrng = (double)getWidth() - xPadLeft - xPadRight;
			double yrng = (double)getHeight() - yPadTop - yPadBottom;
			double xscale =  xrng / numPoints;
			double yscale =  yrng / yrange;

			// Each segment joins point x2-1 to point x2, so a one-point route draws nothing.
			for (int x2 = 1; x2 < numPoints; x2++)
			{
				int x = ((int) ((x2-1) * xscale));
				int xx = ((int) ((x2) * xscale));
				// Higher elevation maps nearer the top: maxElevation lands at yPadTop and
				// minElevation at the bottom pad.
				float y1 = (float)(yPadTop + (float) (this.maxElevation - worldPoints[x2-1][2]) * yscale);
				float y2 = (float)(yPadTop + (float) (this.maxElevation - worldPoints[x2][2]) * yscale);
				canvas.drawLine(x+xPadLeft, y1, xx+xPadLeft, y2, paint);
			}
		}
	}	
	
	/**
	 * Uses the same mapping as drawPoints, so a marker lands on the line at that index, centred
	 * horizontally with its bottom edge on the point. A negative position draws nothing.
	 */
	private void drawOverlay(Canvas canvas, int position, int resid) {
		if(position >= 0) {
			double yrange = (maxElevation - this.minElevation);
			double xrng = (double)getWidth() - xPadLeft - xPadRight;
			double yrng = (double)getHeight() - yPadTop - yPadBottom;
			double xscale =  xrng / route.getRoute().length;
			double yscale =  yrng / yrange;
			int x = ((int) ((position) * xscale));
			float y = (float)(yPadTop + (float) (maxElevation - route.getRoute()[position][2]) * yscale);
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resid);
			int halfWidth = bitmap.getWidth() / 2;
			int height = bitmap.getHeight();

			Paint paint = new Paint();
			canvas.drawBitmap(bitmap, x+xPadLeft-halfWidth, y-height, paint);	
		}
	}
	
	/**
	 * Runs after drawPoints in onDraw, so markers sit over the profile, and the "me" marker is
	 * drawn after the water markers.
	 */
	public void drawLocationPoints(Canvas canvas) {
		
		// draw current points
		if(route != null) {
				
			if(route.getWaterPoints() != null) {
				for (int i = 0; i < route.getWaterPoints().length; i++) {
					double[] location_point = route.getWaterPoints()[i];
					// The first two columns of each water point are passed as latitude and
					// longitude to find the nearest route index.
					drawOverlay(canvas,route.indexOfClosestPoint(location_point[0], location_point[1]),R.drawable.water);
				}
			}
			
				drawOverlay(canvas,route.indexOfClosestPoint(latitude, longitude),R.drawable.me);
			}
		}

	private void calculateElevationRange() {
		double[][] worldPoints = route.getRoute();
		int npoints = worldPoints.length;

		for (int i=0; i<npoints; i++) {
			if(worldPoints[i][2]<minElevation) {
				minElevation = worldPoints[i][2];
			}
			if(worldPoints[i][2]>maxElevation) {
				maxElevation = worldPoints[i][2];
			}
		}
	}	
}
