/*
 * Builds a horizontal strip of tabs from a list of names and marks the selected tab by swapping
 * background drawables. initView must run before any click, because it sets the drawables, the
 * layout and currentTab, which the click listener relies on. setObserver is needed too, since a
 * click on another tab calls the observer without a null check. Each tab stores its index as its
 * tag, and a click on a different tab moves the selected background to it and reports that index.
 */
package com.zalsano.joburg2c.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsano.joburg2c.R;

import java.util.List;

public class ScrollableTabView extends HorizontalScrollView {

	private static final String TAG = "SCROLLABLE_TAB_VIEW";

	public interface Observer {
		public void onItemClicked(int position);
	}

	/**
	 * Set to child 0 of the tab layout, which is the first tab when that layout starts empty.
	 */
	private RelativeLayout currentTab = null;
	private LinearLayout tabLayout = null;
	private Drawable selectedDrawable = null;
	private Drawable unselectedDrawable = null;
	private List<String> tabNames = null;
	private Observer observer = null;
	private int tabResourceId;

	public ScrollableTabView(Context context) {
		super(context);
	}

	public ScrollableTabView(Context context, AttributeSet attrs) {
		super(context,attrs);
	}

	public ScrollableTabView(Context context, AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
	}

	public void setObserver(Observer observer) {
		this.observer = observer;
	}

	/**
	 * Adds one tab per name to the layout tabLayoutId, each inflated from tabResourceId (a
	 * RelativeLayout holding a TextView tab_text, like day_tab); the first tab starts selected.
	 */
	public void initView(Activity activity, int tabResourceId, int selectedDrawableId, int unselectedDrawableId, int tabLayoutId, List<String> tabNames) {
		this.tabResourceId = tabResourceId;
		this.tabNames = tabNames;
		// The tab layout is looked up in the activity, not inside this view.
		tabLayout = (LinearLayout) activity.findViewById(tabLayoutId);
		selectedDrawable = activity.getResources().getDrawable(selectedDrawableId);
		unselectedDrawable = activity.getResources().getDrawable(unselectedDrawableId);

		for(int i = 0; i < tabNames.size(); i++) {
			// Inflated with tabLayout as its parent so that the layout params match, but not
			// attached, because addView attaches it below.
			RelativeLayout tab = (RelativeLayout) activity.getLayoutInflater().inflate(tabResourceId, tabLayout, false);
			((TextView) tab.findViewById(R.id.tab_text)).setText(tabNames.get(i));
			tab.setBackgroundDrawable(i == 0 ? selectedDrawable : unselectedDrawable);
			// The tag holds the tab's position, which the click listener reads back.
			tab.setTag(Integer.valueOf(i));
			tab.setOnClickListener(onItemClickListener);
			tabLayout.addView(tab);
		}
		currentTab = (RelativeLayout) tabLayout.getChildAt(0);
	}

	/**
	 * Selects the clicked tab and tells the observer its position; the selected tab does nothing.
	 */
	private View.OnClickListener onItemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(TAG,"onClick()"+v.getTag());
			// Compared by reference against the view that currently holds the selected background.
			if(v != currentTab) {
				currentTab.setBackgroundDrawable(unselectedDrawable);
				v.setBackgroundDrawable(selectedDrawable);
				currentTab = (RelativeLayout) v;
				// Unboxes the tag set in initView, for example 2 for the third name.
				observer.onItemClicked((Integer) v.getTag());
			}
		}
	};
}
