package com.drararia.westore.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The count-down of a rush-buy goods row; it counts like RushSpecialTimerView.
 */
public class RushBuyCountDownTimerView extends RushSpecialTimerView {

	public RushBuyCountDownTimerView(Context context) {
		super(context);
	}

	public RushBuyCountDownTimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
