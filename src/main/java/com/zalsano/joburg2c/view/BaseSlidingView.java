/*
 * A base activity with progress-indicator and toast helpers that may be called from any thread.
 * Each helper posts its work through runOnUiThread, so views are only touched on the main thread.
 * The progress helpers look up R.id.progress_indicator in whatever layout the subclass has set,
 * and do nothing when that layout has no such view.
 */
package com.zalsano.joburg2c.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalsano.joburg2c.R;

public class BaseSlidingView extends AppCompatActivity {
	
	/** TAG */
	private static final String TAG = "BASE_SLIDING_VIEW";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Show a progress indicator
	 */
	public void showProgressIndicator() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The lookup runs each time inside the runnable instead of being cached, so it
				// uses the content view that is current when the runnable runs.
				ProgressBar progress = (ProgressBar) findViewById(R.id.progress_indicator);
				
				if (progress != null) {
					progress.setVisibility(View.VISIBLE);
				}
			}
		});		
	}
	
	/**
	 * Hide a progress indicator
	 */
	public void hideProgressIndicator() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				ProgressBar progress = (ProgressBar) findViewById(R.id.progress_indicator);
				
				if (progress != null) {
					progress.setVisibility(View.GONE);
				}
			}
		});		
	}
	
	public void showToast(final int resId) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// BaseSlidingView.this is needed because plain this here refers to the Runnable,
				// not the activity.
				Toast.makeText(BaseSlidingView.this, resId, Toast.LENGTH_LONG).show();
			}
		});
		
	}
}
