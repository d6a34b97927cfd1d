/*
 * Gives PullToRefreshBase a HeaderGridView as its list, built from this layout's own XML
 * attributes, so grid settings written on the pull-to-refresh tag reach the grid.
 */
package com.drararia.westore.ui.pulltorefresh.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.drararia.westore.ui.HeaderGridView;

/**
 * A pull-to-refresh grid; its refreshable view is a HeaderGridView.
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshGridView(Context context) {
		super(context);
	}

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		return new HeaderGridView(context, attrs);
	}
}
