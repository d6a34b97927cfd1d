/*
 * Shows the store's top-level categories in a list, each row with its name, an icon and a
 * slash-joined line of its child category names. On start, and only while nothing is loaded, it
 * runs one API request for the category data. The callback keeps the raw reply text, splits the
 * entries into top-level items and child-name strings keyed by parent id, then refreshes the
 * adapter. Tapping a row opens another screen with the chosen category id and the whole raw reply,
 * so that screen can reuse the same data. The scan and search buttons each open their own screen.
 */
package com.drararia.westore.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.CaptureActivity;
import com.ichengsi.kutexiong.R;
import com.drararia.westore.ApiClient;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;
import session.AppSession;

public class CategoryFragment extends BaseFragment {

	/**
	 * Entries whose pid is 0, kept in reply order; the adapter and the row click handler both
	 * index into this list by position.
	 */
	private ArrayList<JSONObject> topCategories = new ArrayList<JSONObject>();
	/**
	 * Maps a parent id, as a string, to its children's names joined by "/"; for example pid 5 with
	 * children "Tea" then "Coffee" gives "5" -> "Tea/Coffee". Rows look it up by their own cat_id.
	 */
	private HashMap<String, String> subCategoryNames = new HashMap<String, String>();

	private ListView categoryList;
	private BaseAdapter adapter;
	private AppSession imageLoader;
	/**
	 * JSON text of the last reply that passed checkResponse, handed on in the click intent; it
	 * stays null until such a reply arrives.
	 */
	private String rawResponse;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		titleBar.setTitle(R.string.actionbar_button_assort);
		imageLoader = ((AgentApplication) activity.getApplication()).getAppSession();
	}

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_tab_category, null);
		findViewById(R.id.fragment_main_button_scan).setOnClickListener(this);
		findViewById(R.id.fragment_main_search).setOnClickListener(this);
		titleBar.setShowTitleBar(false);

		categoryList = (ListView) findViewById(R.id.fragment_category_level1);
		adapter = new CategoryAdapter();
		categoryList.setAdapter(adapter);
		categoryList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list has no header rows, so the clicked position is also the index into
				// topCategories.
				String topCategoryId = topCategories.get(position).optString("cat_id");
				Intent intent = AgentActivity.newIntent(activity, 256);
				intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", topCategoryId);
				intent.putExtra("com.drararia.westore.EXTRA_DATA", rawResponse);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Loads only while the list is empty, so returning to this tab reuses loaded data; a
		// failed or empty reply leaves the list empty and the next start asks again.
		if (topCategories.isEmpty()) {
			ApiTask loadTask = new ApiTask();
			ApiClient.execute(loadTask, new CategoryLoadCallback());
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fragment_main_button_scan) {
			startActivity((new Intent(activity, CaptureActivity.class)));
		} else if (v.getId() == R.id.fragment_main_search) {
			startActivity(AgentActivity.newIntent(activity, 260));
		} else {
			super.onClick(v);
		}
	}

	private class CategoryLoadCallback implements ApiCallback {

		@Override
		public ApiRequest buildRequest() {
			// The loading dialog opens when the request is built, and onResponse closes it
			// whatever the reply holds.
			showLoadingDialog();
			ApiRequest request = new ApiRequest("mobileapi.goods.get_cat");
			request.addParam("page_no", "1");
			return request;
		}

		@Override
		public void onResponse(String responseContent) {
			hideLoadingDialog();
			JSONObject response = null;
			try {
				response = new JSONObject(responseContent);
				if (ApiClient.checkResponse(activity, response)) {
					// The raw text is stored before data.datas is checked, so an accepted reply
					// without that array still replaces rawResponse while the list keeps its old
					// rows.
					rawResponse = responseContent;
					JSONObject data = response.optJSONObject("data");
					if (data == null || data.optJSONArray("datas") == null) {
						return;
					}
					parseCategories(data.optJSONArray("datas"));
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
			}
		}

	}

	private void parseCategories(JSONArray categories) {
		// Both the top-level list and subCategoryNames are reset.
		topCategories.clear();
		subCategoryNames.clear();
		if (categories == null || categories.length() == 0) {
			return;
		}
		final int count = categories.length();
		for (int index = 0; index < count; ++index) {
			try {
				JSONObject category = categories.getJSONObject(index);
				categoryClassify: {
					// optInt gives 0 when pid is missing or not a number, so such entries are
					// treated as top-level.
					int parentId = category.optInt("pid");
					if (parentId == 0) {
						topCategories.add(category);
						break categoryClassify;
					}

					String indexStringId = String.valueOf(parentId);
					// A second or later child of the same parent is appended after a "/", so names
					// keep the reply's order.
					if (subCategoryNames.containsKey(indexStringId)) {
						subCategoryNames.put(indexStringId, subCategoryNames.get(indexStringId) + "/"
								+ category.optString("cat_name"));
					} else {
						subCategoryNames.put(indexStringId, category.optString("cat_name"));
					}
				}
			} catch (Exception e) {
				// A malformed entry is skipped and the loop goes on with the next one.
				e.printStackTrace();
			}
		}
	}

	private class CategoryAdapter extends BaseAdapter {

		private Resources resources;

		public CategoryAdapter() {
			resources = activity.getResources();
		}

		@Override
		public int getCount() {
			return topCategories.size();
		}

		@Override
		public Object getItem(int position) {
			return getCategoryAt(position);
		}

		public JSONObject getCategoryAt(int position) {
			return topCategories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(R.layout.fragment_tab_category_item, null);
			}
			JSONObject category = this.getCategoryAt(position);
			if (category == null) {
				return convertView;
			}

			((TextView) convertView.findViewById(android.R.id.title)).setText(category.optString("cat_name"));
			((TextView) convertView.findViewById(android.R.id.text1)).setText(subCategoryNames.get(category
					.optString("cat_id")));
			ImageView iconView = ((ImageView) convertView.findViewById(android.R.id.icon));

			imageLoader.displayImage(iconView, category.optString("picture"));
			return convertView;
		}
	}
}
