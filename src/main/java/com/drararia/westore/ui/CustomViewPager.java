package com.drararia.westore.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * A ViewPager nested in a vertically pulled/scrolled parent: while the finger moves sideways the
 * nest parent may not take the touch, so the pager swipes instead of the parent pulling.
 */
public class CustomViewPager extends ViewPager {
	private ViewGroup nestParent;
	private float downX;
	private float downY;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNestParent(ViewGroup nestParent) {
		this.nestParent = nestParent;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (nestParent != null) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				nestParent.requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(ev.getY() - downY) > Math.abs(ev.getX() - downX)) {
					nestParent.requestDisallowInterceptTouchEvent(false);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				nestParent.requestDisallowInterceptTouchEvent(false);
				break;
			default:
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
