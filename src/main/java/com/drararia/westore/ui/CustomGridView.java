package com.drararia.westore.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.drararia.westore.activity.zcgoods.MyGridView;

/**
 * A grid shown at full height inside a scrolling page (MyGridView's measuring).
 */
public class CustomGridView extends MyGridView {

	public CustomGridView(Context context) {
		super(context);
	}

	public CustomGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
