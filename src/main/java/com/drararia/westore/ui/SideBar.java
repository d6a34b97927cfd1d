/*
 * Draws 27 labels, A to Z then #, in equal rows down its height and maps a touch's y position to a
 * row. A touch or slide reports a letter only when it enters a different row. Lifting or
 * cancelling clears the last row, so the next touch reports again even on the same letter.
 */
package com.drararia.westore.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The letter strip beside the brand index: touching or sliding over a letter reports it.
 */
public class SideBar extends View {
	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
			"P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnTouchingLetterChangedListener listener;
	/**
	 * Index of the last reported row, or -1 between gestures.
	 */
	private int touched = -1;

	public SideBar(Context context) {
		super(context);
		init();
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		paint.setColor(0xFF666666);
		paint.setTextAlign(Paint.Align.CENTER);
		// scaledDensity makes the 12 sp size follow the user's font scale.
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float rowHeight = (float) getHeight() / LETTERS.length;
		for (int i = 0; i < LETTERS.length; i++) {
			// Places each baseline half a row plus half the text size below the row top, roughly
			// centring the letter. E.g. a height of 540 gives rows of 20 px.
			canvas.drawText(LETTERS[i], getWidth() / 2f, rowHeight * i + (rowHeight + paint.getTextSize()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touched = -1;
			return true;
		}
		// The share of the height times 27; e.g. with height 540, y 45 gives index 2, "C". Indexes
		// below 0 or past 26 are ignored below.
		int index = getHeight() > 0 ? (int) (event.getY() / getHeight() * LETTERS.length) : -1;
		if (index >= 0 && index < LETTERS.length && index != touched) {
			touched = index;
			if (listener != null) {
				listener.onTouchingLetterChanged(LETTERS[index]);
			}
		}
		// Returns true even when nothing changed, so the rest of the gesture keeps coming to this
		// view.
		return true;
	}
}
