/*
 * A plain ScrollView that also reports each scroll change to one optional ScrollViewListener. The
 * override first lets ScrollView handle the change, then passes the same new and old offsets,
 * together with this view, to the listener.
 */
package com.drararia.westore.ui.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A scroll view that its pull layout only lets pull up (never down), and that reports its scrolling.
 */
public class PullableNoDownScrollView extends ScrollView {

	public interface ScrollViewListener {
		void onScrollChanged(PullableNoDownScrollView scrollView, int x, int y, int oldx, int oldy);
	}

	private ScrollViewListener scrollViewListener;

	public PullableNoDownScrollView(Context context) {
		super(context);
	}

	public PullableNoDownScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// The platform handling runs first, so the listener sees the view already at its new
		// offset.
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
