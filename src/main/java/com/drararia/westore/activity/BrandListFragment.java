/*
 * Shows every brand in a list grouped by initial letter, with a header row of hot brands and a
 * letter side bar for jumping to a group. initView builds the views, attaches an adapter over an
 * empty list and starts one API call with BrandDataHandler as its callback. The handler's
 * buildRequest shows a loading dialog and names the request. Its onResponse hides the dialog,
 * rebuilds the hot-brand row and swaps in the parsed, sorted brand list. parseBrands gives each
 * brand a sort letter taken from the first letter of its name's pinyin.
 */
package com.drararia.westore.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;
import com.drararia.westore.PinyinHelper;
import com.drararia.westore.ui.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapter.BrandListAdapter;
import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;
import app.model.EntryComparator;
import goodsdata.Brand;

/**
 * Fields are filled by onCreate and initView; the response handler writes to the header views and
 * the brand list.
 */
public class BrandListFragment extends BaseFragment{

	private ListView brandListView = null;
	private SideBar sideBar = null;
	private BrandListAdapter brandAdapter = null;
	private LayoutInflater inflater = null;
	private List<Brand> brands;
	private EntryComparator brandComparator;
	private String title;
	private LinearLayout headerView = null;
	private LinearLayout hotBrandLayout = null;
	private LinearLayout hotBrandTitleLayout = null;
	private ImageView hotBrandImage = null;
	private TextView hotBrandName = null;
	private TextView hotBrandLabel = null;
	private ImageView hotBrandIcon = null;
	/**
	 * Built once in onCreate and reused for every hot-brand logo.
	 */
	private DisplayImageOptions displayOptions = null;
	private LayoutInflater itemInflater = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No title bar or home view here; ClassFragment shows this fragment as its second pager
		// page.
		titleBar.setShowTitleBar(false);
		titleBar.setShowHomeView(false);
		itemInflater = LayoutInflater.from(activity);
		// Each logo shows default_image while loading, for an empty URL and on failure, is cached
		// in memory and on disk, and is decoded as RGB_565.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_image)
				.showImageForEmptyUri(R.drawable.default_image)
				.showImageOnFail(R.drawable.default_image)
				.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public void initView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_class_brand, null);
		
		pinyinHelper = PinyinHelper.getInstance();
		brands = new ArrayList<Brand>();
		brandComparator = new EntryComparator();
		
		brandListView = (ListView) findViewById(R.id.brand_listview);
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		headerView = (LinearLayout) inflater.inflate(R.layout.class_headlist, null);
		hotBrandLayout = (LinearLayout) headerView.findViewById(R.id.ll_hot_brand);
		hotBrandTitleLayout = (LinearLayout) headerView.findViewById(R.id.ll_hot_brand_title);
		// The header is added before setAdapter, which older ListView versions require; it also
		// shifts every row by one position.
		brandListView.addHeaderView(headerView);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// brandAdapter is read when a letter is touched, not when the listener is built,
				// so it is already set by then. -1 means no brand has that letter.
				int position = brandAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					// skip the list header view
					position += 1;
					// Guards against the shifted position running past the end, e.g. a last group
					// at adapter index 9 becomes list index 10.
					if (position < brandListView.getCount()) {
						brandListView.setSelection(position);
					}
				}
			}
		});

		Collections.sort(brands, brandComparator);
		brandAdapter = new BrandListAdapter(activity, brands);
		brandListView.setAdapter(brandAdapter);

		ApiTask apiTask = new ApiTask();
		ApiCallback[] callbacks = new ApiCallback[] { new BrandDataHandler() };
		// The request is sent once per initView; its result arrives in
		// BrandDataHandler.onResponse.
		ApiClient.execute(apiTask, callbacks);
	}

	/**
	 * Assigned in initView and read by parseBrands, so initView must run before any response is
	 * parsed.
	 */
	private PinyinHelper pinyinHelper;

	/**
	 * Builds a fresh list rather than changing the shown one. A JSONException on one element skips
	 * only that brand; the loop goes on with the rest.
	 */
	private List<Brand> parseBrands(JSONArray response) {
		List<Brand> resultBrands = new ArrayList<Brand>();
		for (int i = 0; i < response.length(); ++i) {
			try {
				JSONObject jsonBrand =response.getJSONObject(i);
				Brand brand = new Brand();
				brand.setBrandId(jsonBrand.optString("brand_id"));
				brand.setLogo(jsonBrand.optString("brand_logo"));
				String name = jsonBrand.optString("brand_name").trim();
				brand.setName(name);

				// 获取汉字的第一个拼音放入sectionKey中
				String sectionKey = pinyinHelper.toPinyin(name).substring(0, 1)
						.toUpperCase();
				// Only an uppercase Latin letter becomes a group key; a name whose pinyin starts
				// with a digit or symbol falls into the "#" group.
				if (sectionKey.matches("[A-Z]")) {
					brand.setSortLetters(sectionKey.toUpperCase());
				} else {
					brand.setSortLetters("#");
				}

				resultBrands.add(brand);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return resultBrands;
	}
	
	private class BrandDataHandler implements ApiCallback {

		@Override
		public ApiRequest buildRequest() {
			// The loading dialog opened here is closed at the top of onResponse, before any
			// parsing, so a failed check or a parse error still dismisses it.
			showLoadingDialog();

			ApiRequest request = new ApiRequest("mobileapi.goods.get_brand");

			return request;
		}

		@Override
		public void onResponse(String response) {
			hideLoadingDialog();
			try {
				JSONObject jsonObj = new JSONObject(response);
				// When the check fails, nothing on screen changes.
				if (ApiClient.checkResponse(activity, jsonObj)) {
					JSONObject json = jsonObj.optJSONObject("data");
					JSONArray jsonArrayHotBrand = json.optJSONArray("hot_brand");
					JSONArray jsonArrayAllBrand = json.optJSONArray("all_brand");
					if(jsonArrayHotBrand != null && jsonArrayHotBrand.length() > 0){
						hotBrandTitleLayout.setVisibility(View.VISIBLE);
						// Clears the hot-brand views from any earlier response so a repeated load
						// does not add duplicates.
						hotBrandLayout.removeAllViews();
						for (int index = 0; index < jsonArrayHotBrand.length(); index++) {
							JSONObject hotBrand = jsonArrayHotBrand.getJSONObject(index);
							final String bname = hotBrand.optString("brand_name");
							final String bid = hotBrand.optString("brand_id");
							View view = itemInflater.inflate(R.layout.item_hot_brand, null);
							// These fields are reassigned on every pass, so after the loop they
							// point at the last item's views.
							hotBrandName = (TextView) view.findViewById(R.id.hot_brand_name);
							hotBrandImage = (ImageView) view.findViewById(R.id.hot_brand_img);
							String bimg = hotBrand.optString("brand_logo");
							ImageLoader.getInstance().displayImage(bimg, hotBrandImage, displayOptions);
							hotBrandName.setText(bname);
							// optString gives an empty string for a missing id; such a brand gets
							// a toast saying it has no goods instead of opening a page.
							if(bid.length() > 0){
								view.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Opens AgentActivity with code 353, passing the brand id
										// and the name as extras.
										activity.startActivity(AgentActivity.newIntent(activity, 353).putExtra("com.drararia.westore.DETAIL_BRAND", bid).putExtra("com.drararia.westore.EXTRA_TITLE", bname));
									}
								});
							} else {
								view.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Toast toast = Toast.makeText(activity, "当前品牌没有商品", Toast.LENGTH_SHORT);
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.show();
									}
								});
							}
							hotBrandLayout.addView(view);
						}
					} else {
						hotBrandTitleLayout.setVisibility(View.GONE);
					}

					brands.clear();
					// The field is replaced by the new parsed list, and setBrands passes that list
					// to the adapter so the rows and the side bar follow the new data.
					brands = parseBrands(jsonArrayAllBrand);
					Collections.sort(brands, brandComparator);
					brandAdapter.setBrands(brands);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

}
