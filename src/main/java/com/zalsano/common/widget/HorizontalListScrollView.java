/*
 * A horizontally scrolling strip of square image items built from two parallel bitmap lists, one
 * for the selected look and one for the unselected look, with item positions stored as view tags.
 * initView finds the left and right indicator views, the title bar and the container, then fills
 * the container and marks the default item as current. Clicking another item swaps the bitmaps,
 * recolours and retitles the title bar, smooth-scrolls that item to the centre and notifies the
 * Observer. While scrolling, the current item's selected bitmap is shown in the left or right
 * indicator once it passes that edge. initView and setObserver must be called before the user can
 * scroll or click.
 */
package com.zalsano.common.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.common.util.ImageUtil;

import java.util.List;

public class HorizontalListScrollView extends HorizontalScrollView
{
	private static final String TAG = "HorizontalListScrollView";

	private ImageView currentItem = null;
	private ImageView leftItem = null;
	private ImageView rightItem = null;
	private TextView titleBar = null;
	private LinearLayout viewLayout = null;

	/**
	 * The bitmap and title lists are indexed by item position, which matches the Integer tag on
	 * each item view.
	 */
	private List<Bitmap> selectedItemResources = null;
	private List<Bitmap> unselectedItemResources = null;
	private List<String> titleStrings = null;

	private Observer observer = null;

	public HorizontalListScrollView(Context context)
	{
		super(context);
	}

	public HorizontalListScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public HorizontalListScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setObserver(Observer observer)
	{
		this.observer = observer;
	}

	public void initView(Activity activity, int defaultItemIndex, int leftItemId, int rightItemId, int titleBarId,
			int viewLayoutId, List<Bitmap> selectedItemResources, List<Bitmap> unselectedItemResources,
			List<String> titleStrings)
	{
		leftItem = (ImageView) activity.findViewById(leftItemId);
		rightItem = (ImageView) activity.findViewById(rightItemId);
		titleBar = (TextView) activity.findViewById(titleBarId);
		viewLayout = (LinearLayout) activity.findViewById(viewLayoutId);

		this.selectedItemResources = selectedItemResources;
		this.unselectedItemResources = unselectedItemResources;
		this.titleStrings = titleStrings;

		leftItem.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});
		rightItem.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});

		// Creates one item per unselected bitmap, so selected bitmaps and titles must cover the
		// same indices.
		for(int i = 0; i < unselectedItemResources.size(); i++)
		{
			ImageView img = new ImageView(activity);
			if(i != defaultItemIndex)
			{
				img.setImageBitmap(unselectedItemResources.get(i));
			}
			else
			{
				img.setImageBitmap(selectedItemResources.get(i));
				Bitmap bitmap = ((BitmapDrawable) img.getDrawable()).getBitmap();

				// The title bar takes its colour from the pixel two rows above the bottom centre
				// of the selected bitmap, so the bitmap must be at least two pixels tall.
				int colour = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() - 2);
				titleBar.setBackgroundColor(colour);
				titleBar.setText(titleStrings.get(defaultItemIndex));

				currentItem = img;
			}
			img.setLayoutParams(new LinearLayout.LayoutParams(ImageUtil.convertDpToPixel(55, activity), ImageUtil.convertDpToPixel(55,
					activity)));
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			img.setTag(new Integer(i));
			img.setOnClickListener(onItemClickListener);

			viewLayout.addView(img);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		// The container's screen x becomes more negative as the strip scrolls, so its absolute
		// value is used as the scrolled distance. For example, with currentItem at left 100 and
		// the container at -150, 100 <= 150 and the item is shown in the left indicator.
		int itemIndex = (Integer) currentItem.getTag();
		int[] scrollViewLayoutPosition = new int[] { 0, 0 };
		viewLayout.getLocationOnScreen(scrollViewLayoutPosition);

		// show the selected item at the edge it has scrolled past
		if(currentItem.getLeft() <= Math.abs(scrollViewLayoutPosition[0]))
		{
			leftItem.setImageBitmap(selectedItemResources.get(itemIndex));
			leftItem.setVisibility(View.VISIBLE);
		}
		else
		{
			// getRight() stands in for the visible width; the item counts as past the right edge
			// when its left side is within one item width of that edge.
			if(currentItem.getLeft() >= Math.abs(scrollViewLayoutPosition[0]) + getRight() - currentItem.getWidth())
			{
				rightItem.setImageBitmap(selectedItemResources.get(itemIndex));
				rightItem.setVisibility(View.VISIBLE);
			}
			else
			{
				leftItem.setVisibility(View.GONE);
				rightItem.setVisibility(View.GONE);
			}
		}
	}

	private OnClickListener onItemClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{

			Log.d(TAG, "onClick()" + v.getTag());

			ImageView item = (ImageView) v;

			final int itemIndex = (Integer) item.getTag();

			// Clicking the current item does nothing, so the observer only hears about changes of
			// selection.
			if(itemIndex != (Integer) currentItem.getTag())
			{

				item.setImageBitmap(selectedItemResources.get(itemIndex));

				currentItem.setImageBitmap(unselectedItemResources.get((Integer) currentItem.getTag()));

				currentItem = item;

				if(titleBar != null)
				{
					Bitmap bitmap = ((BitmapDrawable) item.getDrawable()).getBitmap();

					int colour = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() - 2);
					titleBar.setBackgroundColor(colour);
					titleBar.setText(titleStrings.get(itemIndex));
				}

				// scroll so the clicked item is centred
				int[] scrollViewLayoutPosition = new int[] { 0, 0 };
				viewLayout.getLocationOnScreen(scrollViewLayoutPosition);
				int centreOfScrollView =  getRight() / 2;
				int listItemDistanceToCentre = centreOfScrollView + Math.abs(scrollViewLayoutPosition[0]) - item.getLeft();


				leftItem.setVisibility(View.GONE);
				rightItem.setVisibility(View.GONE);

				// Simplifies to scrollX = item.getLeft() + width/2 - getRight()/2. For example,
				// with left 400, width 110 and getRight 480, the strip scrolls to 215 and the
				// item's centre sits at 240.
				smoothScrollTo(Math.abs(scrollViewLayoutPosition[0]) - (listItemDistanceToCentre - item.getLayoutParams().width / 2),
						0);


				observer.onItemClicked(itemIndex);
			}
		}
	};

	public interface Observer
	{
		void onItemClicked(int itemIndex);
	}

}
