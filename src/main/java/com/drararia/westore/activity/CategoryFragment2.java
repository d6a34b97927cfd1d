/*
 * Shows a two-pane category browser: a list of top-level categories and, for the chosen one, an
 * expandable list of its subcategories whose rows open a category listing screen. On resume, while
 * no response has been cached, the category list is fetched and split by pid into top-level
 * entries and a map from parent id to children, and then one top category is picked. Both adapters
 * read the shared fields topCategories, currentCategories, subCategoryMap, selectedCatId and
 * selectedGroup, so these must be updated before notifyDataSetChanged is called. selectedGroup
 * tracks which group is expanded and sets each group's arrow icon.
 */
package com.drararia.westore.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.CaptureActivity;
import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;
import session.AppSession;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryFragment2 extends BaseFragment {

	/**
	 * Built in onCreate and passed to every image load made by the adapters.
	 */
	private DisplayImageOptions imageOptions = null;
	private ListView topList;
	private ExpandableListView subList;
	private BaseAdapter topAdapter;
	private SubCategoryAdapter subAdapter;

	/**
	 * Entries whose pid is 0, in response order; the index matches the row position in topList.
	 */
	private ArrayList<JSONObject> topCategories = new ArrayList<>();
	/**
	 * The children of the selected top category, one expandable group each in subList.
	 */
	private ArrayList<JSONObject> currentCategories = new ArrayList<>(); // 与 subCategoryMap
																			// 配合使用
	private HashMap<String, ArrayList<JSONObject>> subCategoryMap = new HashMap<>();
	/**
	 * Set only after checkResponse accepts a response; while it is empty, every onResume sends the
	 * request again.
	 */
	private String cachedResponse;
	/**
	 * cat_id of the highlighted top category, compared as a string by TopCategoryAdapter; it is
	 * null when the intent carries no id.
	 */
	private String selectedCatId;
	/**
	 * Index of the expanded group in subList, or -1 when no group is open.
	 */
	private int selectedGroup = -1;

	private AppSession appCache;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar.setTitle(R.string.actionbar_button_assort);
		titleBar.setShowTitleBar(false);
		titleBar.setShowHomeView(false);

		appCache = ((AgentApplication) activity.getApplication()).getAppSession();

		// The starting intent may preselect a top category and a title; without an id,
		// buildCategoryTree falls back to the first top category.
		Intent intentIn = activity.getIntent();
		selectedCatId = intentIn.getStringExtra("com.drararia.westore.EXTRA_CLASS_ID");
		String title = intentIn.getStringExtra("com.drararia.westore.EXTRA_TITLE");
		if (!TextUtils.isEmpty(title)) {
			titleBar.setTitle(title);
		}

		// Every failed, empty or pending image shows the default drawable; RGB_565 uses two bytes
		// per pixel instead of four.
		this.imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_image)
				.showImageForEmptyUri(R.drawable.default_image)
				.showImageOnFail(R.drawable.default_image).imageScaleType(ImageScaleType.EXACTLY)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_category, null);
		// Both buttons are handled by this fragment's onClick.
		findViewById(R.id.fragment_main_button_scan).setOnClickListener(this);
		findViewById(R.id.fragment_main_search).setOnClickListener(this);

		topList = (ListView) findViewById(R.id.fragment_category_level1);
		subList = (ExpandableListView) findViewById(R.id.fragment_category_level3);

		topAdapter = new TopCategoryAdapter();
		subAdapter = new SubCategoryAdapter();

		topList.setAdapter(topAdapter);
		subList.setAdapter(subAdapter);

		topList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Cleared before refilling, so a top category with no map entry leaves subList
				// empty.
				currentCategories.clear();
				JSONObject topCat = topCategories.get(position);
				String topCatId = topCat.optString("cat_id");
				titleBar.setTitle(topCat.optString("cat_name"));
				if (subCategoryMap.get(topCatId) != null) {
					currentCategories.addAll(subCategoryMap.get(topCatId));
				}
				// The new id must be stored before notifying, because getView compares each row
				// against selectedCatId to move the highlight and marker.
				selectedCatId = topCatId;
				topAdapter.notifyDataSetChanged();
				// The open group is closed first. Group 0 is then treated as open, and expanded,
				// only when it has more than one row, so its arrow matches.
				if (selectedGroup != -1) {
					subList.collapseGroup(selectedGroup);
				}
				// For example, group 0 with three subcategories reports 4 children and is opened;
				// a group 0 with none reports 1, and an empty list reports 0, so both leave
				// selectedGroup at -1.
				selectedGroup = subAdapter.getChildrenCount(0) > 1 ? 0 : -1;
				subList.smoothScrollToPosition(0);
				subAdapter.notifyDataSetChanged();
				if (subAdapter.getChildrenCount(0) > 1) {
					subList.expandGroup(0);
				}
			}
		});

		subList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
				// Keeps at most one group open: expanding any group collapses every other one,
				// then the rows are redrawn so the arrows follow.
				for (int i = 0; i < subAdapter.getGroupCount(); i++) {
					if (groupPosition != i) {
						subList.collapseGroup(i);
					}
				}
				subAdapter.notifyDataSetChanged();
			}
		});

		subList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// A count of 1 marks a group shown as a direct link, so its listing screen opens
				// right away instead of the group expanding.
				if (subAdapter.getChildrenCount(groupPosition) == 1) {
					JSONObject catJson = subAdapter.getGroupData(groupPosition);
					String catName = catJson.optString("cat_name");
					String catId = catJson.optString("cat_id");
					activity.startActivity(AgentActivity.newIntent(activity, 258)
							.putExtra("com.drararia.westore.EXTRA_CLASS_ID", catId)
							.putExtra("com.drararia.westore.EXTRA_TITLE", catName));

					return true;
				}

				// Three cases: open the group when none is open, close it when it is already open,
				// or swap the open group for the clicked one; selectedGroup is updated in each
				// case.
				if (selectedGroup == -1) {
					subList.expandGroup(groupPosition);
					subList.setSelectedGroup(groupPosition);
					selectedGroup = groupPosition;
				} else if (selectedGroup == groupPosition) {
					subList.collapseGroup(selectedGroup);
					selectedGroup = -1;
				} else {
					subList.collapseGroup(selectedGroup);
					subList.expandGroup(groupPosition);
					subList.setSelectedGroup(groupPosition);
					selectedGroup = groupPosition;
				}
				// Returning true consumes the click so the list does not also toggle the group by
				// itself.
				return true;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (TextUtils.isEmpty(cachedResponse)) {
			// The request result arrives in CategoryLoader.onResponse.
			ApiClient.execute(new ApiTask(), new CategoryLoader());
		}
	}

	@Override
	public void onClick(View view) {
		// Scan opens the barcode capture screen; search opens AgentActivity with code 260; any
		// other view goes to the base class.
		if (view.getId() == R.id.fragment_main_button_scan) {
			startActivity(new Intent(activity, CaptureActivity.class));
		} else if (view.getId() == R.id.fragment_main_search) {
			startActivity(AgentActivity.newIntent(activity, 260));
		} else {
			super.onClick(view);
		}
	}

	/**
	 * Shows the loading dialog while building the request for page 1 of the category list, and
	 * hides it again when the response is handed to onCategoriesLoaded.
	 */
	private class CategoryLoader implements ApiCallback {

		@Override
		public ApiRequest buildRequest() {
			showLoadingDialog();
			return new ApiRequest("mobileapi.goods.get_cat").addParam("page_no", "1");
		}

		@Override
		public void onResponse(String content) {
			hideLoadingDialog();
			onCategoriesLoaded(content);
		}
	}

	private class TopCategoryAdapter extends BaseAdapter {

		private Resources resources;

		public TopCategoryAdapter() {
			resources = activity.getResources();
		}

		@Override
		public int getCount() {
			return topCategories.size();
		}

		@Override
		public Object getItem(int position) {
			return getItemData(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public JSONObject getItemData(int position) {
			return topCategories.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(R.layout.fragment_category_toplevel, null);
			}

			JSONObject json = getItemData(position);
			if (json == null) {
				return convertView;
			}

			// A row is selected when its cat_id equals selectedCatId; this sets both the text's
			// selected state and the marker's visibility.
			boolean isSelected = TextUtils.equals(selectedCatId, json.optString("cat_id"));
			TextView toptext = (TextView) convertView.findViewById(android.R.id.text1);
			toptext.setText(json.optString("cat_name"));
			toptext.setSelected(isSelected);

			convertView.findViewById(R.id.fragment_category_toplevel_marker).setVisibility(
					isSelected ? View.VISIBLE : View.INVISIBLE);

			ImageView purl_img = (ImageView) convertView.findViewById(android.R.id.icon);
			// Without "http" in the picture value the image is cleared, so a recycled row does not
			// keep an earlier row's picture.
			if (!json.optString("picture").contains("http")) {
				purl_img.setImageBitmap(null);
			} else {
				ImageLoader.getInstance().displayImage(json.optString("picture"), purl_img, imageOptions);
			}
			return convertView;
		}
	}

	private class SubCategoryAdapter extends BaseExpandableListAdapter implements
			View.OnClickListener {

		@Override
		public int getGroupCount() {
			return currentCategories.size();
		}

		/**
		 * Returns 0 for an out-of-range position, a null entry or an empty cat_id, and returns 1
		 * when the group has no children in the map. With children, it returns size + 1 when there
		 * is more than one child and size when there is exactly one. For example, 3 children give
		 * 4, while 1 or 0 children give 1, and onGroupClick treats a count of 1 as a direct link.
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			if (currentCategories.size() > groupPosition
					&& currentCategories.get(groupPosition) != null) {
				String cat_id = currentCategories.get(groupPosition).optString("cat_id");
				if (!TextUtils.isEmpty(cat_id)) {
					if (subCategoryMap.get(cat_id) == null) {
						return 1;
					} else {
						int size = subCategoryMap.get(currentCategories.get(groupPosition).optString("cat_id")).size();
						if (size > 1) {
							return size + 1; // 加入全部子项
						}
						return size;
					}
				}
			}
			return 0;
		}

		public JSONObject getGroupData(int groupPosition) {
			return currentCategories.get(groupPosition);
		}

		/**
		 * Looks up the group's children in subCategoryMap by its cat_id and returns the one at
		 * childPosition.
		 */
		public JSONObject getChildData(int groupPositon, int childPosition) {
			return subCategoryMap.get(currentCategories.get(groupPositon).optString("cat_id")).get(
					childPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return getChildData(groupPosition, childPosition);
		}

		@Override
		public Object getGroup(int groupPosition) {
			return getGroupData(groupPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are always 0, which goes with hasStableIds returning false.
			return 0;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(R.layout.fragment_category_sublevel, null);
			}

			JSONObject json = getGroupData(groupPosition);
			if (json == null) {
				return convertView;
			}

			((TextView) convertView.findViewById(android.R.id.text1)).setText(json.optString("cat_name"));

			ImageView purl_img = (ImageView) convertView.findViewById(android.R.id.icon);
			if (!json.optString("picture").contains("http")) {
				purl_img.setImageBitmap(null);
			} else {
				ImageLoader.getInstance().displayImage(json.optString("picture"), purl_img, imageOptions);
			}
			ImageView imageCat = (ImageView) convertView.findViewById(android.R.id.icon1);
			// The arrow is right for a direct-link group, up for the expanded group and down
			// otherwise.
			if (getChildrenCount(groupPosition) == 1) {
				imageCat.setImageResource(R.drawable.arrow_right_pink);
			} else if (groupPosition == selectedGroup) {
				imageCat.setImageResource(R.drawable.arrow_up_pink);
			} else {
				imageCat.setImageResource(R.drawable.arrow_down_pink);
			}

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(R.layout.item_expand_child_view,
						null);
			}
			// Each row handles its own click through this adapter's onClick, using the JSON stored
			// in its tag.
			convertView.setOnClickListener(this);

			// The last position is the extra "all" row, tagged with the group's own JSON so it
			// opens the parent subcategory; with 3 children, positions 0 to 2 are children and 3
			// is "all".
			if (childPosition == (getChildrenCount(groupPosition) - 1)) {
				convertView.setTag(getGroupData(groupPosition));
				TextView childName = (TextView) convertView.findViewById(R.id.item_expand_child_view_name);
				childName.setText("全部");
			} else {
				JSONObject json = getChildData(groupPosition, childPosition);
				convertView.setTag(json);

				TextView childName = (TextView) convertView.findViewById(R.id.item_expand_child_view_name);
				childName.setText(json.optString("cat_name"));
			}


			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Rows are not selectable through the list; clicks reach onClick through the listener
			// set on each row view.
			return false;
		}

		@Override
		public void onClick(View v) {
			// Opens the listing screen for the tagged category's id and name; a row without a tag
			// does nothing.
			if (v.getTag() != null) {
				JSONObject catJson = (JSONObject) v.getTag();
				String catId = catJson.optString("cat_id");
				String catName = catJson.optString("cat_name");
				activity.startActivity(AgentActivity.newIntent(activity, 258)
						.putExtra("com.drararia.westore.EXTRA_CLASS_ID", catId)
						.putExtra("com.drararia.westore.EXTRA_TITLE", catName));
			}
		}

	}

	/**
	 * Lists currentCategories as flat rows, each with its name, picture and up to five child names
	 * joined by "/".
	 */
	private class ChildCategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return currentCategories.size();
		}

		@Override
		public Object getItem(int position) {
			return getItemData(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public JSONObject getItemData(int position) {
			return currentCategories.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(R.layout.fragment_category_sublevel, null);
			}

			JSONObject json = getItemData(position);
			if (json == null) {
				return convertView;
			}

			((TextView) convertView.findViewById(android.R.id.text1)).setText(json.optString("cat_name"));
			TextView subnames = (TextView) convertView.findViewById(android.R.id.text2);
			subnames.setText("");
			// A category with no map entry counts as size 0 and leaves the second text empty.
			ArrayList<JSONObject> subcatlist = subCategoryMap.get(json.optString("cat_id"));
			int size = subcatlist == null ? 0 : subcatlist.size();
			for (int i = 0; i < 5 && i < size; i++) {
				subnames.append(subcatlist.get(i).optString("cat_name"));
				if (i != size - 1 && size > 1) {
					subnames.append("/");
				}
			}

			ImageView purl_img = (ImageView) convertView.findViewById(android.R.id.icon);
			ImageLoader.getInstance().displayImage(json.optString("picture"), purl_img, imageOptions);
			return convertView;
		}
	}

	/**
	 * Rebuilds all three collections from the response array; an element that throws while being
	 * read is skipped after its stack trace is printed, and the rest still load.
	 */
	private void buildCategoryTree(JSONArray catarry) {
		topCategories.clear();
		currentCategories.clear();
		subCategoryMap.clear();
		if (catarry != null && catarry.length() > 0) {
			int length = catarry.length();
			for (int i = 0; i < length; ++i) {
				try {
					JSONObject singleCat = catarry.getJSONObject(i);
					// optInt returns 0 when pid is missing, so such entries become top-level
					// categories.
					int pid = singleCat.optInt("pid");
					if (pid == 0) {
						topCategories.add(singleCat);
					} else {
						String parentId = String.valueOf(pid);
						if (subCategoryMap.containsKey(parentId)) {
							subCategoryMap.get(parentId).add(singleCat);
						} else {
							ArrayList<JSONObject> list = new ArrayList<>();
							list.add(singleCat);
							subCategoryMap.put(parentId, list);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// 未指定分类时默认选中第一个顶级分类
		if (!topCategories.isEmpty()) {
			if (TextUtils.isEmpty(selectedCatId)) {
				selectedCatId = topCategories.get(0).optString("cat_id");
			}
			// Fills the subcategory groups from the selected top category's children, if it has
			// any.
			if (subCategoryMap.get(selectedCatId) != null) {
				currentCategories.addAll(subCategoryMap.get(selectedCatId));
			}
		}
	}

	/**
	 * Parses the response, and when checkResponse accepts it, caches it, rebuilds the tree and
	 * redraws both lists. A response that fails to parse or is rejected leaves cachedResponse
	 * empty, so the next onResume sends the request again; the exception is caught and dropped.
	 */
	private void onCategoriesLoaded(String response) {
		try {
			JSONObject json = new JSONObject(response);
			if (ApiClient.checkResponse(activity, json)) {
				cachedResponse = response;
				JSONObject datas = json.optJSONObject("data");
				if (datas != null && datas.optJSONArray("datas") != null) {
					buildCategoryTree(datas.optJSONArray("datas"));
					topAdapter.notifyDataSetChanged();
					subAdapter.notifyDataSetChanged();
					// Opens group 0 only when it has its own children, and records it in
					// selectedGroup so its arrow points up.
					if (subAdapter.getChildrenCount(0) > 1) {
						selectedGroup = 0;
						subList.expandGroup(0);
					}
				}
			}
		} catch (Exception e) {
		}
	}

}
