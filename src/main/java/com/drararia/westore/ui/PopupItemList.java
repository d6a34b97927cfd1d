package com.drararia.westore.ui;

import java.util.ArrayList;

/**
 * The rows of a popup list.
 */
public class PopupItemList extends ArrayList<PopupItem> {

	public PopupItem getItem(int position) {
		return get(position);
	}
}
