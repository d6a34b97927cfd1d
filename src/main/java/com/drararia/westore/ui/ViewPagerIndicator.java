/*
 * Builds one dot view per page and colours the dots by setting new oval backgrounds. The selected
 * index gets the accent colour and every other dot is grey.
 */
package com.drararia.westore.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of dots for a pager: setCount shows one dot per page, setSelected(int) marks the current one.
 */
public class ViewPagerIndicator extends LinearLayout {
	private static final int COLOR_SELECTED = 0xFFFF5000;
	private static final int COLOR_NORMAL = 0xFFCCCCCC;

	public ViewPagerIndicator(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
	}

	public ViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	public void setCount(int count) {
		removeAllViews();
		// 6 dp dots with half that as the margin on each side, so neighbouring dots sit 6 dp
		// apart; at density 2 that is a 12 px dot with 6 px margins.
		int size = (int) (6 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < count; i++) {
			View dot = new View(getContext());
			LayoutParams params = new LayoutParams(size, size);
			params.leftMargin = params.rightMargin = size / 2;
			addView(dot, params);
		}
		// A new set of dots starts on the first one; with a count of 0 there are no dots to
		// colour.
		setSelected(0);
	}

	public void setSelected(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			// Each dot gets its own drawable, because one shared instance would show the same
			// colour on every dot. A position outside the dot range leaves all dots grey.
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setColor(i == position ? COLOR_SELECTED : COLOR_NORMAL);
			getChildAt(i).setBackground(dot);
		}
	}
}
