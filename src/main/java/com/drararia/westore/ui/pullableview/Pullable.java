package com.drararia.westore.ui.pullableview;

/**
 * Told by DetailMainPullToRefreshLayout how a pull-up goes: below the threshold, past it, and
 * when the layout is back at rest.
 */
public interface Pullable {
	void showPullUpHint();

	void showReleaseHint();

	void onPullComplete();
}
