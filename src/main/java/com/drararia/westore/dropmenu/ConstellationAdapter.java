/*
 * Supplies option strings to a popup grid as plain TextViews. The one checked position is drawn in
 * the accent colour with a matching border, and every other cell gets grey text with a light grey
 * border. setCheckItem moves the check and makes the grid redraw.
 */
package com.drararia.westore.dropmenu;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The options of a drop-down menu's popup grid; the checked one (setCheckItem) is highlighted.
 */
public class ConstellationAdapter extends BaseAdapter {
	private static final int TEXT_COLOR = 0xFF333333;
	private static final int TEXT_COLOR_CHECKED = 0xFFFF5000;

	private final Context context;
	private final List<String> list;
	/**
	 * Starts at 0, so the first option shows as checked until setCheckItem is called; a position
	 * outside the list checks no cell.
	 */
	private int checkItemPosition = 0;

	public ConstellationAdapter(Context context, List<String> list) {
		this.context = context;
		this.list = list;
	}

	public void setCheckItem(int position) {
		checkItemPosition = position;
		// Makes the grid call getView again, so both the old and the new checked cells are
		// repainted.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled cells are TextViews created below, so the cast holds. Padding, gravity and
		// single-line are set only when a cell is first created, since they never change.
		TextView text = (TextView) convertView;
		if (text == null) {
			text = new TextView(context);
			// 8 dp in pixels; e.g. at density 2.0 this is 16 px on each side.
			int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
			text.setPadding(padding, padding, padding, padding);
			text.setGravity(Gravity.CENTER);
			text.setSingleLine(true);
		}
		text.setText(list.get(position));
		boolean checked = position == checkItemPosition;
		text.setTextColor(checked ? TEXT_COLOR_CHECKED : TEXT_COLOR);
		// A new border is built on each call because its stroke colour depends on whether this
		// cell is checked, and a recycled cell may change state.
		GradientDrawable border = new GradientDrawable();
		border.setColor(0xFFFFFFFF);
		border.setStroke(1, checked ? TEXT_COLOR_CHECKED : 0xFFDDDDDD);
		text.setBackground(border);
		return text;
	}
}
