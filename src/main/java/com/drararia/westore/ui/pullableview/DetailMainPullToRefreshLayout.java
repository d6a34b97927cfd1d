/*
 * Turns BasePullLayout's pull callbacks into calls on two optional listeners. A release after a
 * pull down or up goes to the PullRefreshListener. Changes at the pull-up threshold and the end of
 * a pull go to the Pullable, which swaps its hint. Either listener may stay unset, and its
 * callbacks then do nothing.
 */
package com.drararia.westore.ui.pullableview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pull layout of a goods detail's main page: pulling up past the threshold opens the details;
 * a Pullable is told the pull-up hints. See BasePullLayout.
 */
public class DetailMainPullToRefreshLayout extends BasePullLayout {

	public interface PullRefreshListener {
		void onPullDown(DetailMainPullToRefreshLayout pullToRefreshLayout);

		void onPullUp(DetailMainPullToRefreshLayout pullToRefreshLayout);
	}

	private PullRefreshListener listener;
	private Pullable statusListener;

	public DetailMainPullToRefreshLayout(Context context) {
		super(context);
	}

	public DetailMainPullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(PullRefreshListener listener) {
		this.listener = listener;
	}

	public void setChangeStatusListener(Pullable statusListener) {
		this.statusListener = statusListener;
	}

	@Override
	protected void onPullDownRelease() {
		if (listener != null) {
			listener.onPullDown(this);
		}
	}

	@Override
	protected void onPullUpRelease() {
		if (listener != null) {
			listener.onPullUp(this);
		}
	}

	/**
	 * True picks the release hint and false the pull-up hint; with no Pullable set, the call is
	 * ignored.
	 */
	@Override
	protected void onPullUpThreshold(boolean releaseToLoad) {
		if (statusListener == null) {
			return;
		}
		if (releaseToLoad) {
			statusListener.showReleaseHint();
		} else {
			statusListener.showPullUpHint();
		}
	}

	/**
	 * Lets the Pullable reset its hint once the pull is over.
	 */
	@Override
	protected void onPullFinished() {
		if (statusListener != null) {
			statusListener.onPullComplete();
		}
	}
}
