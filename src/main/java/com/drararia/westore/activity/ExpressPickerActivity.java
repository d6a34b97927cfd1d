/*
 * Shows a list of express delivery options and returns the one the user taps. onCreate parses a
 * JSON array from the host activity's intent into expressList, initView builds a ListView whose
 * adapter reads that list, and onItemClick sends the tapped entry back as a JSON string result and
 * finishes the activity.
 */
package com.drararia.westore.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpressPickerActivity extends BaseFragment implements AdapterView.OnItemClickListener{

	/**
	 * Filled once in onCreate; the adapter and onItemClick both index it by list position, so row
	 * order matches array order.
	 */
	private ArrayList<JSONObject> expressList = new ArrayList<JSONObject>();
	
	// Reads the express options passed in as a JSON array; closes the screen if they can't be parsed.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = activity.getIntent();
		try {
			String jString = intent.getStringExtra("com.drararia.westore.EXTRA_VALUE");
			JSONArray ja = new JSONArray(jString);
			// An empty array leaves the list empty, so the screen stays open with no rows.
			if (ja.length() > 0) {
				int count = ja.length();
				for (int i = 0; i < count; i++) {
					expressList.add(ja.getJSONObject(i));
				}
			}
		} catch (Exception e) {
			activity.finish();
		}
	}
	
	private ListView listView;
	@Override
	public void initView(LayoutInflater inflater, ViewGroup body,
			Bundle savedInstanceState) {
		
		titleBar.setTitle(R.string.confirm_order_express);
		listView = new ListView(activity);
		listView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		listView.setAdapter(new ExpressListAdapter());
		listView.setOnItemClickListener(this);
		// The ListView itself becomes the screen's root view.
		rootView = listView;
	}

	// Returns the chosen express option to the caller.
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		// The position indexes expressList directly because each row maps one-to-one to an entry,
		// with no header rows.
		intent.putExtra("com.drararia.westore.EXTRA_DATA", expressList.get(position).toString());
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
	
	private class ExpressListAdapter extends BaseAdapter{
		@Override
		public Object getItem(int postion) {
			return getJsonObject(postion);
		}

		@Override
		public int getCount() {
			return expressList.size();
		}

		public JSONObject getJsonObject(int postion) {
			return expressList.get(postion);
		}

		@Override
		public long getItemId(int postion) {
			// Ids are just positions, matching how onItemClick looks entries up.
			return postion;
		}

		@Override
		public View getView(int postion, View convertView, ViewGroup parent) {
			View v = convertView;
			// Rows are recycled: the text size is set only when a row is first inflated, and
			// recycled rows keep it.
			if (v == null) {
				v = activity.getLayoutInflater().inflate(
						R.layout.simple_list_item2, null);
				((TextView) v.findViewById(android.R.id.text1)).setTextSize(18);
			}
			
			// optString yields an empty string for a missing key, so a missing name, price or
			// detail shows as blank text rather than throwing. The detail is rendered as HTML.
			JSONObject jsonExpress = getJsonObject(postion);
			((TextView) v.findViewById(android.R.id.text1))
					.setText(ApiClient.joinPriceText(
							jsonExpress.optString("dt_name"), "(\uffe5",
							jsonExpress.optString("money"), ")"));
			
			((TextView) v.findViewById(android.R.id.text2))
					.setText(Html.fromHtml(jsonExpress.optString("detail")));
			
			return v;
		}
		
	}
}
