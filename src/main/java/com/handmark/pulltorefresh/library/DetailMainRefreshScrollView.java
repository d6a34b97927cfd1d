package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The project's pull-to-refresh scroll view of a goods detail's main page: it pulls both ways
 * (down at the top, up at the bottom; the listener tells them apart by getCurrentMode()) and
 * reports the scrolling of its ScrollView to an OnScrollChangedListener.
 */
public class DetailMainRefreshScrollView extends PullToRefreshScrollView {

	public interface OnScrollChangedListener {
		void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt);
	}

	private OnScrollChangedListener onScrollChangedListener;

	public DetailMainRefreshScrollView(Context context) {
		super(context);
		setMode(Mode.BOTH);
	}

	public DetailMainRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMode(Mode.BOTH);
	}

	public void setOnScrollChanged(OnScrollChangedListener listener) {
		this.onScrollChangedListener = listener;
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		ScrollView scrollView = new ScrollView(context, attrs) {
			@Override
			protected void onScrollChanged(int l, int t, int oldl, int oldt) {
				super.onScrollChanged(l, t, oldl, oldt);
				if (onScrollChangedListener != null) {
					onScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
				}
			}
		};
		scrollView.setId(R.id.scrollview);
		return scrollView;
	}
}
