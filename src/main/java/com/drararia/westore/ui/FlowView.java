package com.drararia.westore.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The parent of flow items (FlowChildLayout).
 */
public class FlowView extends FrameLayout {

	/** A child of a FlowView. */
	public interface FlowItem {
	}

	public FlowView(Context context) {
		super(context);
	}

	public FlowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
