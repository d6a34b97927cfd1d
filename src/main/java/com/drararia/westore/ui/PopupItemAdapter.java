/*
 * Supplies rows for an AdapterView from a PopupItemList, drawing each PopupItem as an icon plus a
 * title from the list_popup_window_item layout.
 */
package com.drararia.westore.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;

public class PopupItemAdapter extends BaseAdapter{
	PopupItemList items;
	Context context;

	public PopupItemAdapter(Context context, PopupItemList items){
		super();
		
		this.items = items;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are requested.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}
	
	public PopupItem getItemAt(int position) {
		// Returns null instead of throwing when no list was given.
		return items == null ? null : items.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids do not tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused without inflating. Both the icon and the title are set again on
		// every call, so nothing left over from an earlier position remains.
		if (convertView == null) {
			convertView = LayoutInflater.from(context)
					.inflate(R.layout.list_popup_window_item, null);
		}
		PopupItem item = getItemAt(position);
		ImageView itemlogo = (ImageView) convertView.findViewById(
				android.R.id.icon);
		Drawable drawable = item.getIcon();
		itemlogo.setImageDrawable(drawable);
		
		TextView title = (TextView)convertView.findViewById(
				R.id.list_popup_window_item_text);
		title.setText(item.getTitle());
		
		return convertView;
	}

}
