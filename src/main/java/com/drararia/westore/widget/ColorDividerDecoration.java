/*
 * Reserves a gap of size pixels after every item through getItemOffsets and paints it in onDraw
 * with one filled Paint of the given colour. Any orientation value other than
 * LinearLayoutManager.HORIZONTAL takes the vertical-line branch in both methods.
 */
package com.drararia.westore.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Solid-colour dividers between RecyclerView items: with HORIZONTAL a horizontal line of the given
 * thickness under each item, with VERTICAL a vertical line to the right of each item.
 */
public class ColorDividerDecoration extends RecyclerView.ItemDecoration {
	private final int orientation;
	private final int size;
	private final Paint paint = new Paint();

	public ColorDividerDecoration(Context context, int orientation, int size, int color) {
		this.orientation = orientation;
		this.size = size;
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		if (orientation == LinearLayoutManager.HORIZONTAL) {
			// Only the bottom is offset, so every item, the last one included, gets size pixels of
			// space below it, and onDraw fills exactly that band.
			outRect.set(0, 0, 0, size);
		} else {
			outRect.set(0, 0, size, 0);
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			if (orientation == LinearLayoutManager.HORIZONTAL) {
				// The band starts past the child's bottom margin; for example, bottom 200, margin
				// 8 and size 2 paint y 208 to 210 across the parent's width inside its padding.
				int top = child.getBottom() + params.bottomMargin;
				c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + size, paint);
			} else {
				// The same rule applies sideways: right 300, margin 4 and size 2 paint x 304 to
				// 306 over the parent's height inside its padding.
				int left = child.getRight() + params.rightMargin;
				c.drawRect(left, parent.getPaddingTop(), left + size, parent.getHeight() - parent.getPaddingBottom(), paint);
			}
		}
	}
}
