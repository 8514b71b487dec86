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

import java.util.List;

/**
 * Horizontally scrolling strip of tabs; Observer is the listener type for tab clicks, set through
 * setObserver.
 */
public class ScrollableTabView extends HorizontalScrollView {

	private static final String TAG = "SCROLLABLE_TAB_VIEW";

	public interface Observer {
		public void onItemClicked(int position);
	}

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

	public void initView(Activity activity, int tabResourceId, int selectedDrawableId, int unselectedDrawableId, int tabLayoutId, List<String> tabNames) {
	}

	/**
	 * Logs the tag of the clicked view.
	 */
	private View.OnClickListener onItemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(TAG,"onClick()"+v.getTag());
		}
	};
}
