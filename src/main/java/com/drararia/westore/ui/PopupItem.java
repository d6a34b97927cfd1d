package com.drararia.westore.ui;

import android.graphics.drawable.Drawable;

/**
 * One row of a popup list: a title and an icon.
 */
public class PopupItem {
	private CharSequence title;
	private Drawable icon;

	public PopupItem(CharSequence title, Drawable icon) {
		this.title = title;
		this.icon = icon;
	}

	public CharSequence getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}
}
