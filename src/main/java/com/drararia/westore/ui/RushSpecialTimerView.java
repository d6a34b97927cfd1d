package com.drararia.westore.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Counts a remaining time down once a second and shows it as "d天 hh:mm:ss"; it stops at zero.
 */
public class RushSpecialTimerView extends LinearLayout {
	private TextView dayText;
	private TextView hourText;
	private TextView minuteText;
	private TextView secondText;
	private int days;
	private int hours;
	private int minutes;
	private int seconds;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (countDown()) {
				show();
				postDelayed(this, 1000);
			}
		}
	};

	public RushSpecialTimerView(Context context) {
		super(context);
	}

	public RushSpecialTimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Builds the time fields (once). */
	public void init() {
		if (dayText != null) {
			return;
		}
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		dayText = addText("0");
		addText("天");
		hourText = addText("00");
		addText(":");
		minuteText = addText("00");
		addText(":");
		secondText = addText("00");
	}

	private TextView addText(String text) {
		TextView view = new TextView(getContext());
		view.setText(text);
		addView(view);
		return view;
	}

	/** Shows the given remaining time and counts it down from now on. */
	public void setTime(int days, int hours, int minutes, int seconds) {
		init();
		removeCallbacks(tick);
		this.days = days;
		this.hours = hours;
		this.minutes = minutes;
		this.seconds = seconds;
		show();
		postDelayed(tick, 1000);
	}

	/** Takes one second off; false (and no change) when the time is already zero. */
	boolean countDown() {
		if (seconds > 0) {
			seconds--;
		} else if (minutes > 0) {
			minutes--;
			seconds = 59;
		} else if (hours > 0) {
			hours--;
			minutes = 59;
			seconds = 59;
		} else if (days > 0) {
			days--;
			hours = 23;
			minutes = 59;
			seconds = 59;
		} else {
			return false;
		}
		return true;
	}

	private void show() {
		dayText.setText(String.valueOf(days));
		hourText.setText(twoDigits(hours));
		minuteText.setText(twoDigits(minutes));
		secondText.setText(twoDigits(seconds));
	}

	private static String twoDigits(int value) {
		return value < 10 ? "0" + value : String.valueOf(value);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(tick);
		super.onDetachedFromWindow();
	}
}
