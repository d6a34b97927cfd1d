/*
 * Maps the two release callbacks of BasePullLayout onto an OnRefreshListener: letting go after a
 * pull down calls onRefresh, and after a pull up onLoadMore. Each call passes this layout, so the
 * listener can tell which layout fired. With no listener set, releases do nothing.
 */
package com.drararia.westore.ui.pullableview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Pull down to refresh, pull up to load more; see BasePullLayout.
 */
public class PullToRefreshLayout extends BasePullLayout {

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}

	private OnRefreshListener listener;

	public PullToRefreshLayout(Context context) {
		super(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPullDownRelease() {
		if (listener != null) {
			listener.onRefresh(this);
		}
	}

	@Override
	protected void onPullUpRelease() {
		if (listener != null) {
			listener.onLoadMore(this);
		}
	}
}
