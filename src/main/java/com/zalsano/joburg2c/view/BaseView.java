/*
 * A base activity with the same thread-safe progress and toast helpers as BaseSlidingView. It adds
 * navigation to the menu and login screens and control of the soft keyboard. The progress helpers
 * find R.id.progress_indicator in the subclass's layout and skip the call when it is absent. The
 * navigation helpers start the target activity and then finish this one, so it does not stay on
 * the back stack.
 */
package com.zalsano.joburg2c.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalsano.joburg2c.R;

public class BaseView extends AppCompatActivity {
	
	/** TAG */
	private static final String TAG = "BASE_VIEW";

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
				Toast.makeText(BaseView.this, resId, Toast.LENGTH_LONG).show();
			}
		});
		
	}
	
	protected void openMenu() {
		Intent intent = new Intent(this, MenuView.class);
		startActivity(intent);
		// Finishing after startActivity means that pressing back from the new screen does not
		// return here.
		finish();
	}
	
	protected void openLogin() {
		Intent intent = new Intent(this, LoginView.class);
		startActivity(intent);
		finish();
	}
	
	protected void showSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the current state, so calling this while the keyboard is already
		// shown hides it instead.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	protected void hideSoftKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The token comes from the given view, so that view must be attached to the window that
		// holds the keyboard focus.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
