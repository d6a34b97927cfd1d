/*
 * Makes every scroll started through either startScroll overload run for one duration held by the
 * instance, ignoring the duration a caller passes in.
 */
package com.drararia.westore.ui;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class DurationScroller extends Scroller {
	/**
	 * Defaults to 500 ms. setDuration affects only scrolls started after the call.
	 */
	private int duration = 500; // 500 Millisecond

	public DurationScroller(Context context) {
		super(context);
	}

	public DurationScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	public DurationScroller(Context context, Interpolator interpolator,
			boolean flywheel) {
		super(context, interpolator, flywheel);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// The duration argument is discarded in favor of the field.
		super.startScroll(startX, startY, dx, dy, this.duration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, duration);
	}
	
	/**
	 * set the scroll duration time
	 * @param duration in millisecond
	 */
	public void setDuration(int duration) {
		this.duration = duration;
	}
}
