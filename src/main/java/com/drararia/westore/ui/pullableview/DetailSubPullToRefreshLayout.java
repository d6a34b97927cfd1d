/*
 * Forwards BasePullLayout's two release callbacks to an optional PullRefreshListener: a released
 * pull down calls onRefresh and a released pull up calls onLoadMore, each with this layout.
 * Without a listener, both releases are ignored.
 */
package com.drararia.westore.ui.pullableview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pull layout of a goods detail's sub page (image/text details); see BasePullLayout.
 */
public class DetailSubPullToRefreshLayout extends BasePullLayout {

	public interface PullRefreshListener {
		void onRefresh(DetailSubPullToRefreshLayout pullToRefreshLayout);

		void onLoadMore(DetailSubPullToRefreshLayout pullToRefreshLayout);
	}

	/**
	 * Null until setOnRefreshListener is called; calling it again replaces the listener, and
	 * passing null clears it.
	 */
	private PullRefreshListener listener;

	public DetailSubPullToRefreshLayout(Context context) {
		super(context);
	}

	public DetailSubPullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(PullRefreshListener listener) {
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
