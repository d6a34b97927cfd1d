package com.drararia.westore.ui.pulltorefresh.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import com.drararia.westore.ui.pullableview.BasePullLayout;

/**
 * A list that refreshes when pulled down from its top. The list is created by the subclass
 * (createRefreshableView); onLoadMore is called each time the list is scrolled to its last row.
 */
public abstract class PullToRefreshBase<T extends AbsListView> extends BasePullLayout {

	public interface OnRefreshListener {
		void onRefresh();

		void onLoadMore();
	}

	private final T refreshableView;
	private OnRefreshListener refreshListener;
	private AbsListView.OnScrollListener scrollListener;
	private boolean atEnd;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		refreshableView = createRefreshableView(context, attrs);
		// The list takes this view's XML attributes (columns, spacing...), but not its id.
		refreshableView.setId(View.NO_ID);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		refreshableView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollListener != null) {
					scrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (scrollListener != null) {
					scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
				boolean end = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
				if (end && !atEnd && refreshListener != null) {
					refreshListener.onLoadMore();
				}
				atEnd = end;
			}
		});
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.refreshListener = listener;
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		this.scrollListener = listener;
	}

	/** Shows the refreshing header; the caller has started the refresh itself. */
	public void startRefreshing() {
		showRefreshing();
	}

	public void onRefreshComplete() {
		finishRefresh(DONE);
	}

	@Override
	protected boolean canPullUp() {
		return false;
	}

	@Override
	protected void onPullDownRelease() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	@Override
	protected void onPullUpRelease() {
	}
}
