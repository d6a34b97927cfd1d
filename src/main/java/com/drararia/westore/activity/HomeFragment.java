/*
 * Builds the home list from pages of one request. Each row goes into `datas` as a map of type and
 * value for SpecialListAdapter. initView loads page 1, and the scroll listener loads the next page
 * when the last row is visible and fewer goods are shown than the server reported. HomeCallback
 * rebuilds the header rows only for page 1 and appends goods rows for every page. The paging state
 * (pageNo, totalResults, goodsCount, loading) is shared between the scroll listener and the
 * callback.
 */
package com.drararia.westore.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;

import adapter.SpecialListAdapter;
import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;
import model.GoodsItem;
import model.SpecialBlockData;
import model.SpecialGoodData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页: the home feed of mobileapi.goods.get_home as the rows of SpecialListAdapter: the category
 * grid, one block per special, the country pager, the "特惠商品" title and the goods, whose further
 * pages load as the list scrolls to its end.
 */
public class HomeFragment extends BaseFragment {

	private ListView listView;
	private SpecialListAdapter adapter;
	private List<HashMap<String, Object>> datas = new ArrayList<HashMap<String, Object>>();
	/**
	 * Last page whose answer was applied; the next scroll asks for pageNo + 1.
	 */
	private int pageNo = 1;
	/**
	 * Total goods count reported by the server, compared against goodsCount to know when paging
	 * ends.
	 */
	private int totalResults = 0;
	/**
	 * Counts goods rows only, not header rows, so it can be compared with totalResults.
	 */
	private int goodsCount = 0;
	/**
	 * Set while a request is pending, so the many onScroll calls near the end start only one
	 * request.
	 */
	private boolean loading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar.setTitle(R.string.app_name);
	}

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_home, null);
		listView = (ListView) findViewById(R.id.home_list);
		adapter = new SpecialListAdapter(activity, datas);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// With 45 results and 20 goods loaded, reaching the last row asks for page 2; at
				// 45 goods it stops. goodsCount > 0 also keeps it quiet before page 1 arrives or
				// when there are no goods.
				if (!loading && goodsCount > 0 && goodsCount < totalResults
						&& firstVisibleItem + visibleItemCount >= totalItemCount) {
					loadPage(pageNo + 1);
				}
			}
		});
		// The first page is asked for as soon as the view exists.
		loadPage(1);
	}

	private void loadPage(int page) {
		loading = true;
		ApiClient.execute(new ApiTask(), new HomeCallback(page));
	}

	/**
	 * Each row is a map whose "type" picks the adapter's row kind and whose "value" holds that
	 * row's data.
	 */
	private void addRow(int type, Object value) {
		HashMap<String, Object> row = new HashMap<String, Object>();
		row.put("type", type);
		row.put("value", value);
		datas.add(row);
	}

	/**
	 * Copies one special into a block; a special with no goods array gets an empty goods list.
	 */
	private SpecialBlockData toBlock(JSONObject special) {
		SpecialBlockData block = new SpecialBlockData();
		block.setId(special.optString("special_id"));
		block.setTitle(special.optString("name"));
		block.setImageUrl(special.optString("picTitle"));
		block.setShowTime(special.optString("show_time"));
		block.setBeginTime(special.optLong("begin_time"));
		block.setEndTime(special.optLong("end_time"));
		block.setSystemTime(special.optLong("system_time"));
		List<SpecialGoodData> goods = new ArrayList<SpecialGoodData>();
		JSONArray array = special.optJSONArray("goods");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			SpecialGoodData good = new SpecialGoodData();
			good.setGoodsId(json.optString("goods_id"));
			good.setTitle(json.optString("name"));
			good.setImageUrl(json.optString("image_default"));
			good.setPrice(json.optString("price"));
			good.setOldPrice(json.optString("mktprice"));
			goods.add(good);
		}
		block.setGoods(goods);
		return block;
	}

	private GoodsItem toGoodsItem(JSONObject json) {
		GoodsItem goodsItem = new GoodsItem();
		goodsItem.setGoodsId(json.optString("goods_id"));
		goodsItem.setProductId(json.optString("product_id"));
		goodsItem.setName(json.optString("name"));
		goodsItem.setPrice(json.optString("price"));
		goodsItem.setMktPrice(json.optString("mktprice"));
		goodsItem.setImageDefault(json.optString("image_default"));
		goodsItem.setDiscount(json.optString("discount"));
		goodsItem.setStorehouseName(json.optString("storehouse_name"));
		goodsItem.setCzPic(json.optString("czpic"));
		goodsItem.setThreeFlag(json.optString("three_flag"));
		goodsItem.setThreePrice(json.optString("three_price"));
		goodsItem.setThreeCurrencyType(json.optString("three_currency_type"));
		goodsItem.setThreePriceDisplay(json.optString("three_price_display"));
		return goodsItem;
	}

	private class HomeCallback implements ApiCallback {
		private int page;

		public HomeCallback(int page) {
			this.page = page;
		}

		@Override
		public ApiRequest buildRequest() {
			return new ApiRequest("mobileapi.goods.get_home").addParam("page_no", String.valueOf(page));
		}

		@Override
		public void onResponse(String response) {
			// Cleared before parsing, so a failed or rejected answer does not block later scroll
			// loads.
			loading = false;
			try {
				JSONObject json = new JSONObject(response);
				if (ApiClient.checkResponse(activity, json)) {
					JSONObject data = json.optJSONObject("data");
					// Page 1 replaces everything: category row, one row per special, the country
					// row only when countries exist, then the title row before the goods.
					if (page == 1) {
						datas.clear();
						goodsCount = 0;
						addRow(SpecialListAdapter.TYPE_CLASS, data.optJSONArray("cat"));
						JSONArray specials = data.optJSONArray("special");
						for (int i = 0; specials != null && i < specials.length(); i++) {
							addRow(SpecialListAdapter.TYPE_SPECIAL, toBlock(specials.optJSONObject(i)));
						}
						JSONArray countries = data.optJSONArray("country");
						if (countries != null && countries.length() > 0) {
							addRow(SpecialListAdapter.TYPE_COUNTRY, countries);
						}
						addRow(SpecialListAdapter.TYPE_TITLE, null);
					}
					// pageNo moves only on a passing answer, so a failed page is asked for again
					// on the next scroll.
					pageNo = page;
					totalResults = Integer.parseInt(data.optString("total_results", "0"));
					JSONArray goods = data.optJSONObject("goods").optJSONObject("items").optJSONArray("item");
					for (int i = 0; goods != null && i < goods.length(); i++) {
						addRow(SpecialListAdapter.TYPE_SINGLE_GOODS, toGoodsItem(goods.optJSONObject(i)));
						// Each goods row added moves goodsCount toward totalResults.
						goodsCount++;
					}
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
