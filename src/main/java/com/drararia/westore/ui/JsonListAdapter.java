package com.drararia.westore.ui;

import android.widget.BaseAdapter;

import org.json.JSONObject;

import java.util.List;

/**
 * A list adapter over a list of JSON rows that its screen fills; subclasses bind a row in getView.
 */
public abstract class JsonListAdapter extends BaseAdapter {
	private final List<JSONObject> items;

	public JsonListAdapter(List<JSONObject> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public JSONObject getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
