/*
 * Holds the icon and label views of one fee item row.
 */
package com.drararia.westore.activity;

import android.widget.ImageView;
import android.widget.TextView;

class FeeItemHolder {
	public ImageView icon = null;
	public TextView label = null;

}
