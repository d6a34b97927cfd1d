/*
 * Turns the Gallery into an advert banner that only works after init. init sets up the adapter,
 * the dots, and the select and click listeners, then marks the first dot. The autoScroll runnable
 * moves to the next page and posts itself again after `interval`. startAutoScroll and
 * stopAutoScroll add or remove that runnable. Selection changes drive markDot, which highlights
 * the dot at the selected position.
 */
package com.drararia.westore.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * An advert banner: one image per page (the image URL, over its placeholder resource), a row of
 * dots that marks the shown page, a tap listener, and a page change every interval while
 * auto-scrolling.
 */
@SuppressWarnings("deprecation")
public class MyAdGallery extends Gallery {

	/**
	 * Receives only the tapped page's position, not the view.
	 */
	public interface OnGalleryItemClickListener {
		void onItemClick(int position);
	}

	private String[] imageUrls;
	private int[] imageResIds;
	private int interval;
	private LinearLayout dotsLayout;
	private int focusedDotRes;
	private int normalDotRes;
	private OnGalleryItemClickListener itemClickListener;

	/**
	 * Moves one page on and wraps: with 3 pages, position 2 goes to 0.
	 */
	private final Runnable autoScroll = new Runnable() {
		@Override
		public void run() {
			int count = getCount();
			if (count > 0) {
				setSelection((getSelectedItemPosition() + 1) % count);
			}
			// Reposts itself even when there are no pages, so the loop runs until stopAutoScroll
			// removes it.
			postDelayed(this, interval);
		}
	};

	public MyAdGallery(Context context) {
		super(context);
	}

	public MyAdGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(Context context, String[] imageUrls, int[] imageResIds, int interval, LinearLayout dotsLayout,
			int focusedDotRes, int normalDotRes) {
		this.imageUrls = imageUrls;
		this.imageResIds = imageResIds;
		this.interval = interval;
		this.dotsLayout = dotsLayout;
		this.focusedDotRes = focusedDotRes;
		this.normalDotRes = normalDotRes;

		// The page count is the longer of the two arrays: 3 URLs and 5 resources give 5 pages, the
		// last two with only their resource image.
		final int count = Math.max(imageUrls == null ? 0 : imageUrls.length, imageResIds == null ? 0 : imageResIds.length);
		if (dotsLayout != null) {
			// Old dots are cleared, so calling init again does not add a second row.
			dotsLayout.removeAllViews();
			for (int i = 0; i < count; i++) {
				ImageView dot = new ImageView(context);
				dot.setImageResource(normalDotRes);
				dotsLayout.addView(dot);
			}
		}
		setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return count;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new ImageView is made for every page; convertView is not reused.
				ImageView image = new ImageView(getContext());
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				image.setLayoutParams(new Gallery.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				// The resource is set first so it shows until the URL image loaded over it
				// arrives.
				if (MyAdGallery.this.imageResIds != null && position < MyAdGallery.this.imageResIds.length) {
					image.setImageResource(MyAdGallery.this.imageResIds[position]);
				}
				if (MyAdGallery.this.imageUrls != null && position < MyAdGallery.this.imageUrls.length) {
					ImageLoader.getInstance().displayImage(MyAdGallery.this.imageUrls[position], image);
				}
				return image;
			}
		});
		setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				markDot(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(position);
				}
			}
		});
		// Highlights the first dot before any selection event arrives.
		markDot(0);
	}

	private void markDot(int position) {
		if (dotsLayout == null) {
			return;
		}
		for (int i = 0; i < dotsLayout.getChildCount(); i++) {
			((ImageView) dotsLayout.getChildAt(i)).setImageResource(i == position ? focusedDotRes : normalDotRes);
		}
	}

	public void setMyOnItemClickListener(OnGalleryItemClickListener listener) {
		this.itemClickListener = listener;
	}

	/**
	 * Removing first keeps repeated calls from running two loops; an interval of 0 or less,
	 * including before init, starts nothing.
	 */
	public void startAutoScroll() {
		removeCallbacks(autoScroll);
		if (interval > 0) {
			postDelayed(autoScroll, interval);
		}
	}

	public void stopAutoScroll() {
		removeCallbacks(autoScroll);
	}
}
