/*
 * Shows a paged, pull-to-refresh grid of goods under a drop-down filter menu and a row of sort
 * buttons, and lets the user open a goods detail screen or toggle a goods item as a favourite.
 * onCreate reads the search inputs from the host activity's intent, and initView wires the views,
 * starts one filter request whose response fills the four filter option lists, and triggers the
 * first goods load through the sort listener. Goods pages are requested only through loadGoods,
 * called from the sort listener, the filter grids, pull-to-refresh and the scroll listener; it
 * advances pageNo and runs a goods callback on the shared requestTask. The goods callbacks read
 * the filter and sort fields when they build their request and append parsed rows to goodsItems,
 * which GoodsAdapter renders and the favourite requests update row by row.
 */
package com.drararia.westore.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;
import com.drararia.westore.dropmenu.ConstellationAdapter;
import com.drararia.westore.dropmenu.DropDownMenu;
import com.drararia.westore.ui.HeaderGridView;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshBase;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;
import model.BrandItem;
import model.CategoryItem;
import model.CountryItem;
import model.GoodsItem;
import model.StorehouseItem;
import app.model.StringUtils;
import view.ViewUtils;

public class GoodsListFragment extends BaseFragment {
	private GoodsAdapter goodsAdapter;
	private PullToRefreshGridView goodsListView;
	private LayoutInflater inflater;
	private RelativeLayout sortDefaultView;
	private RelativeLayout sortPriceView;
	private RelativeLayout sortSalesView;
	private RelativeLayout sortHotView;
	/**
	 * The sort button currently marked selected; null until the first sort tap, which initView
	 * makes itself.
	 */
	private View selectedSortView;
	/**
	 * Task of the latest goods-page request; loadGoods and the sort listener check its running
	 * flag. The filter and favourite requests run on their own new tasks, so they are not part of
	 * that check.
	 */
	private ApiTask requestTask;
	private String keyword;
	private String categoryId;
	private String initialCategoryId;
	private String brandId;
	private String countryId;
	private String barcode;
	private String storehouseId;
	private String virtualCategoryId;
	private String title;
	private TextView titleView;
	private ConstellationAdapter categoryAdapter;
	private ConstellationAdapter brandAdapter;
	private ConstellationAdapter countryAdapter;
	private ConstellationAdapter storehouseAdapter;
	/**
	 * Last page number requested; loadGoods sets it, and the goods callbacks send it as page_no
	 * when they build their request.
	 */
	private int pageNo;
	/**
	 * Value sent as orderby; the sort listener sets it, and the sales and price buttons toggle it
	 * between two directions.
	 */
	private String orderBy;
	/**
	 * loadGoods picks SalesListRequest while this is true and AllGoodsRequest once it is false;
	 * each branch of the sort listener sets it to false.
	 */
	private boolean useDefaultSort = true;
	private DisplayImageOptions displayOptions = null;
	private ArrayList<GoodsItem> goodsItems = new ArrayList<GoodsItem>();
	/**
	 * Tab titles in the same order as filterViews, so the tabs go with the category, brand,
	 * country and storehouse grids; a grid's click handler puts its title back when the first
	 * entry is chosen.
	 */
	private String[] filterTabTitles = {"分类",
			"品牌", "国家", "商城" };
	private List<View> filterViews = new ArrayList<View>();
	private ArrayList<CategoryItem> categories = new ArrayList<CategoryItem>();
	private ArrayList<BrandItem> brands = new ArrayList<BrandItem>();
	private ArrayList<CountryItem> countries = new ArrayList<CountryItem>();
	private ArrayList<StorehouseItem> storehouses = new ArrayList<StorehouseItem>();
	/**
	 * Names for the category grid with the "全部" entry first; categoryIds holds the ids without
	 * that entry, so name index i matches id index i - 1. The brand, country and storehouse lists
	 * follow the same pairing.
	 */
	private ArrayList<String> categoryNames = new ArrayList<String>();
	private ArrayList<String> categoryIds = new ArrayList<String>();
	private ArrayList<String> brandNames = new ArrayList<String>();
	private ArrayList<String> brandIds = new ArrayList<String>();
	private ArrayList<String> countryNames = new ArrayList<String>();
	private ArrayList<String> countryIds = new ArrayList<String>();
	private ArrayList<String> storehouseNames = new ArrayList<String>();
	private ArrayList<String> storehouseIds = new ArrayList<String>();
	/**
	 * First visible grid position, recorded when scrolling comes to rest.
	 */
	private int firstVisiblePosition;
	private int savedPosition;
	DropDownMenu dropDownMenu;
	private JSONObject extraParams = null;
	private String adId = null;
	private String adTop = null;

	/**
	 * Reads the search inputs from the host activity's intent; they stay fixed for the fragment's
	 * life and each goods request sends them only when they are not empty.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		titleBar.setShowTitleBar(false);
		titleBar.setShowHomeView(true);

		Intent data = activity.getIntent();
		keyword = data
				.getStringExtra("com.drararia.westore.EXTRA_KEYWORDS");
		initialCategoryId = categoryId;
		virtualCategoryId = data.getStringExtra("com.drararia.westore.EXTRA_VITUAL_CATE");
		title = data.getStringExtra("com.drararia.westore.EXTRA_TITLE");
		barcode = data.getStringExtra("cz_barcode");
		// The ad extras are sent by AllGoodsRequest as type_value and scene_type.
		try {
			adId = data.getStringExtra("ad_id");
			adTop = data.getStringExtra("ad_top");
		} catch (Exception ex) {
		}
		// Kept for inflating adapter rows and the goods grid in initView.
		inflater = activity.getLayoutInflater();
		ViewUtils.inject(activity);
	}

	/**
	 * Builds the screen and wires every listener. The order matters: goodsAdapter and the final
	 * goodsListView exist before the sort listener's first call, because a page-1 reload in
	 * loadGoods notifies the adapter and starts the grid's refresh indicator, and dropDownMenu is
	 * set up only after all four filter grids and the goods grid exist.
	 */
	@SuppressLint("InflateParams")
										@Override
	public void initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.initView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_category_goods_list, null);
		dropDownMenu = (DropDownMenu) findViewById(R.id.dropDownMenu);

		goodsListView = (PullToRefreshGridView) findViewById(R.id.main_goods_list_listview);

		findViewById(R.id.fragment_goods_list_back).setOnClickListener(this);

		titleView = (TextView) findViewById(R.id.fragment_goods_list_title);

		sortDefaultView = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_default);
		sortDefaultView.setOnClickListener(sortClickListener);

		sortPriceView = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_price);
		sortPriceView.setOnClickListener(sortClickListener);

		sortSalesView = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_sales);
		sortSalesView.setOnClickListener(sortClickListener);

		sortHotView = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_hot);
		sortHotView.setOnClickListener(sortClickListener);

		// Fetches the filter options once; FilterRequest's response fills the four name and id
		// lists handed to the adapters built below and then notifies those adapters.
		ApiClient.execute(new ApiTask(), new ApiCallback[] { new FilterRequest() });

		// Each filter grid inflates the same layout and gets its own adapter over one names list.
		View cateView = getLayoutInflater().inflate(R.layout.custom_layout,
				null);
		final GridView cateGridView = (GridView) ViewUtils.findView(
				cateView, R.id.constellation);
		categoryAdapter = new ConstellationAdapter(activity, categoryNames);
		cateGridView.setAdapter(categoryAdapter);

		View brandView = getLayoutInflater().inflate(R.layout.custom_layout,
				null);
		final GridView brandGridView = (GridView) ViewUtils.findView(
				brandView, R.id.constellation);
		brandAdapter = new ConstellationAdapter(activity, brandNames);
		brandGridView.setAdapter(brandAdapter);

		View countryView = getLayoutInflater().inflate(R.layout.custom_layout,
				null);
		final GridView countryGridView = (GridView) ViewUtils.findView(
				countryView, R.id.constellation);
		countryAdapter = new ConstellationAdapter(activity, countryNames);
		countryGridView.setAdapter(countryAdapter);

		View storehouseView = getLayoutInflater().inflate(
				R.layout.custom_layout, null);
		final GridView storehouseGridView = (GridView) ViewUtils.findView(
				storehouseView, R.id.constellation);
		storehouseAdapter = new ConstellationAdapter(activity, storehouseNames);
		storehouseGridView.setAdapter(storehouseAdapter);

		// Added in the same order as filterTabTitles, so each tab opens its own grid.
		filterViews.add(cateView);
		filterViews.add(brandView);
		filterViews.add(countryView);
		filterViews.add(storehouseView);

		// Choosing a category marks it, updates the tab text, closes the menu and reloads from
		// page 1 with the new categoryId; the brand, country and storehouse grids below follow the
		// same steps.
		cateGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				categoryAdapter.setCheckItem(position);
				dropDownMenu.setTabText((position == 0) ? filterTabTitles[0]
						: categoryNames.get(position));

				dropDownMenu.closeMenu();
				// Position 0 clears the filter, and an empty id is left out of every request.
				// Example: names ["全部", "A", "B"] with ids ["a", "b"]; tapping position 2 stores
				// "b" and sends it as cat_id.
				if (position == 0) {
					// 全部
					categoryId = "";
					dropDownMenu.setTabText(title, 0);
				} else {
					// the names list starts with the extra "all" entry, the ids list does not
					categoryId = categoryIds.get(position - 1);
				}

				loadGoods(0);
			}
		});

		brandGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				brandAdapter.setCheckItem(position);
				dropDownMenu.setTabText((position == 0) ? filterTabTitles[1]
						: brandNames.get(position));

				dropDownMenu.closeMenu();

				// An empty brandId drops brand_id from the next request, as with the other
				// filters.
				if (position == 0) {
					brandId = "";
				} else {
					brandId = brandIds.get(position - 1);
				}

				loadGoods(0);
			}
		});

		countryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				countryAdapter.setCheckItem(position);
				dropDownMenu.setTabText((position == 0) ? filterTabTitles[2]
						: countryNames.get(position));

				dropDownMenu.closeMenu();

				if (position == 0) {
					countryId = "";
				} else {
					countryId = countryIds.get(position - 1);
				}

				loadGoods(0);

			}
		});

		storehouseGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				storehouseAdapter.setCheckItem(position);
				dropDownMenu.setTabText((position == 0) ? filterTabTitles[3]
						: storehouseNames.get(position));

				dropDownMenu.closeMenu();

				if (position == 0) {
					storehouseId = "";
				} else {
					storehouseId = storehouseIds.get(position - 1);
				}

				loadGoods(0);
			}
		});

		// goodsListView now refers to this freshly inflated grid; it gets the adapter and
		// listeners below and is handed to dropDownMenu at the end of initView.
		goodsListView = (PullToRefreshGridView) this.inflater.inflate(
				R.layout.main_goods_list_gridview, null);
		goodsAdapter = new GoodsAdapter();
		((HeaderGridView) goodsListView.getRefreshableView())
				.setAdapter(goodsAdapter);
		((HeaderGridView) goodsListView.getRefreshableView())
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The tapped row's goods id is passed to the detail screen under the
						// class-id extra.
						String id1 = ((GoodsItem) parent
								.getItemAtPosition(position))
								.getGoodsId();
						Intent intent = new Intent();

						intent.setClass(activity,NewGoodsDetailActivity.class);
						intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID",id1);
						activity.startActivity(intent);
					}
				});

		goodsListView
				.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						Log.d("GoodsListFragment", "scrollState:" + scrollState);
						// When scrolling comes to rest the first visible position is stored and
						// the rows are rebound.
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
							firstVisiblePosition = ((HeaderGridView) goodsListView
									.getRefreshableView())
									.getFirstVisiblePosition();
							goodsAdapter.notifyDataSetChanged();
							Log.d("GoodsListFragment", "position:"
									+ firstVisiblePosition);
						}
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						// Lists shorter than five items never request a further page from
						// scrolling.
						if (totalItemCount < 5)
							return;

						// Example: 20 items, first visible 14 and 4 visible give last position 18
						// and 2 remaining, so the next page is requested. onScroll fires
						// repeatedly, and loadGoods drops further-page calls while requestTask is
						// running, so the repeats do not start new requests.
						int lastItemPosition = firstVisibleItem
								+ visibleItemCount;
						int extraItemCount = totalItemCount - lastItemPosition;

						if (extraItemCount <= 3) {
							loadGoods(pageNo);
						}
					}
				});
		// Pull-to-refresh restarts from page 1, which empties the list in loadGoods before the
		// response arrives.
		goodsListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefresh() {
						loadGoods(0);
					}

					@Override
					public void onLoadMore() {
					}

				});
		// Selecting the default sort button here starts the first goods load; requestTask is still
		// null, so the listener does not take its cancel path.
		sortClickListener.onClick(sortDefaultView);

		// Tapping the title opens AgentActivity with the code 260 and finishes this screen.
		titleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = AgentActivity.newIntent(activity, 260);
				startActivity(intent);
				activity.finish();
			}
		});

		// Hands the menu its tab titles, the four filter grids paired with them by index, and the
		// goods grid.
		dropDownMenu.setDropDownMenu(Arrays.asList(filterTabTitles),
				filterViews, goodsListView);
	}

	/**
	 * pageNo is the last page already requested; the request asks for pageNo + 1. For example,
	 * after page 2, loadGoods(2) requests page 3. The page number is advanced before the response
	 * arrives. While a previous request is still running a further page is ignored, and a reload
	 * from page 1 cancels the running request instead.
	 */
	private void loadGoods(int pageNo) {
		if (requestTask != null && requestTask.running) {
			if (pageNo != 0)
				return;
			requestTask.onCancelled();
		}

		this.pageNo = pageNo + 1;
		// A reload from page 1 empties the shown list and starts the refresh indicator, so the
		// response builds a fresh list; later pages only append.
		if (this.pageNo == 1) {
			goodsItems.clear();
			goodsAdapter.notifyDataSetChanged();
			goodsListView.startRefreshing();
		}

		// Stored so the next call and the sort listener can see whether this request is still
		// running.
		requestTask = new ApiTask();

		// The chosen callback reads pageNo, the filters and orderBy when it builds its request.
		if (useDefaultSort) {
			ApiClient.execute(requestTask, new ApiCallback[] { new SalesListRequest() });
		} else {
			ApiClient.execute(requestTask, new ApiCallback[] { new AllGoodsRequest() });
		}
	}

	

	/**
	 * Only the back button is handled here; every click still goes on to super.onClick.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fragment_goods_list_back) {
			getHostActivity().finish();
		}
		super.onClick(v);
	}

	/**
	 * Shared by the four sort buttons. Each accepted tap sets orderBy, moves the selected mark to
	 * the tapped button and reloads from page 1.
	 */
	private View.OnClickListener sortClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// A tap while a goods request runs only cancels that request; the sort stays as it
			// was, and a further tap is needed to change it.
			if (requestTask != null && requestTask.running) {
				requestTask.onCancelled();
				return;
			}

			// Tapping the default or hot button when it is already selected returns here without
			// reloading. Price and sales go on to reverse their order below.
			if (selectedSortView != null && selectedSortView == view
					&& view != sortPriceView && view != sortSalesView) {
				return;
			}

			// Only one sort button carries the selected mark at a time.
			if (selectedSortView != null) {
				selectedSortView.setSelected(false);
			}

			selectedSortView = view;

			// Default sends "cz_collect_count" and hot sends "uptime desc"; both are fixed values.
			if (view == sortDefaultView) {
				useDefaultSort = false;
				orderBy = "cz_collect_count";
			} else if (view == sortHotView) {
				useDefaultSort = false;
				orderBy = "uptime desc";
			} else if (view == sortSalesView) {
				useDefaultSort = false;
				if (TextUtils.equals("buy_count desc", orderBy)) {
					orderBy = "buy_count asc";
				} else {
					orderBy = "buy_count desc";
				}
			} else if (view == sortPriceView) {
				useDefaultSort = false;
				if (TextUtils.equals(orderBy, "price asc")) {
					orderBy = "price desc";
				} else {
					orderBy = "price asc";
				}
			}
			view.setSelected(true);
			loadGoods(0);
		}
	};

	/**
	 * The title from the intent is set again on each resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		titleView.setText(title);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Goods-page callback used while useDefaultSort is true; it asks the sales list endpoint and
	 * appends rows from data["0"].goods.
	 */
	class SalesListRequest implements ApiCallback {

		@Override
		public ApiRequest buildRequest() {
			ApiRequest request = new ApiRequest(
					"mobileapi.salesgoods.sales_list");
			// pageNo has already been advanced by loadGoods, so this is the page being asked for.
			request.addParam("page_no", String.valueOf(pageNo));
			request.addParam("rule_id", "1");
			request.addParam("son_object", "json");
			// Each filter is sent only when not empty, so a "全部" choice, which stores "", leaves
			// it out.
			if (!TextUtils.isEmpty(categoryId))
				request.addParam("cat_id", categoryId);
			if (!TextUtils.isEmpty(brandId))
				request.addParam("brand_id", brandId);
			if (!TextUtils.isEmpty(countryId))
				request.addParam("country_id", countryId);
			if (!TextUtils.isEmpty(storehouseId))
				request.addParam("storehouse_id", storehouseId);
			if (!TextUtils.isEmpty(keyword))
				request.addParam("search_keyword", keyword);
			if (!TextUtils.isEmpty(orderBy))
				request.addParam("orderby", orderBy);
			if (!TextUtils.isEmpty(virtualCategoryId))
				request.addParam("virtual_cat_id", virtualCategoryId);

			return request;
		}

		@Override
		public void onResponse(String response) {
			try {
				// The loading dialog and refresh indicator are closed before parsing, so they
				// close even when the response is rejected or fails to parse.
				hideLoadingDialog();
				goodsListView.onRefreshComplete();
				JSONObject json = new JSONObject(response);
				if (!ApiClient.checkResponse(activity, json)) {
					return;
				}

				JSONObject data = json.optJSONObject("data");

				if (data != null) {
					JSONObject posJSON = data.optJSONObject("0");
					if (posJSON != null) {
						JSONArray goods = posJSON.optJSONArray("goods");
						// Rows are appended, not replaced; clearing for page 1 happens in
						// loadGoods. A missing or empty goods array adds nothing and skips the
						// redraw.
						if (goods != null && goods.length() > 0) {
							for (int i = 0; i < goods.length(); i++) {
								JSONObject goodsJson = goods.optJSONObject(i);
								GoodsItem goodsItem = new GoodsItem();
								goodsItem.setPrice(goodsJson.optString("price"));
								goodsItem.setName(goodsJson.optString("name"));
								goodsItem.setGoodsId(goodsJson
										.optString("goods_id"));
								goodsItem.setProductId(goodsJson
										.optString("product_id"));
								goodsItem.setImageDefault(goodsJson
										.optString("image_default"));
								goodsItem.setMktPrice(goodsJson
										.optString("mktprice"));
								goodsItem.setThreePrice(goodsJson
										.optString("three_price"));
								goodsItem.setStorehouseName(goodsJson
										.optString("storehouse_name"));
								goodsItem.setCzPic(goodsJson
										.optString("czpic"));
								goodsItem.setThreeCurrencyType(goodsJson
										.optString("three_currency_type"));
								goodsItem.setThreeFlag(goodsJson
										.optString("three_flag"));
								goodsItem.setThreePriceDisplay(goodsJson
										.optString("three_price_display"));
								goodsItem.setDiscount(goodsJson
										.optString("discount"));
								goodsItems.add(goodsItem);
							}
							goodsAdapter.notifyDataSetChanged();
						}
					}

				}
			} catch (Exception e) {
				// Any parse error is printed and dropped, leaving the rows loaded so far.
				e.printStackTrace();
			}
		}

	}

	/**
	 * Fetches the category, brand, country and storehouse options. It is started from initView
	 * before any grid choice, so the grid-set filter fields have not been chosen yet, and the
	 * intent inputs shape the request.
	 */
	class FilterRequest implements ApiCallback {

		@Override
		public ApiRequest buildRequest() {
			ApiRequest request = new ApiRequest("mobileapi.goods.get_filter");
			request.addParam("page_no", String.valueOf(pageNo));
			if (!TextUtils.isEmpty(categoryId))
				request.addParam("cat_id", categoryId);
			if (!TextUtils.isEmpty(brandId))
				request.addParam("brand_id", brandId);
			if (!TextUtils.isEmpty(countryId))
				request.addParam("country_id", countryId);
			if (!TextUtils.isEmpty(storehouseId))
				request.addParam("storehouse_id", storehouseId);
			if (!TextUtils.isEmpty(keyword))
				request.addParam("search_keyword", keyword);
			if (!TextUtils.isEmpty(orderBy))
				request.addParam("orderby", orderBy);
			if (!TextUtils.isEmpty(virtualCategoryId))
				request.addParam("virtual_cat_id", virtualCategoryId);
			// The cz_barcode extra is sent by this request and by AllGoodsRequest, not by
			// SalesListRequest.
			if (!TextUtils.isEmpty(barcode))
				request.addParam("cz_barcode", barcode);
			request.addParam("son_object", "json");
			return request;
		}

		@Override
		public void onResponse(String response) {
			try {
				hideLoadingDialog();
				goodsListView.onRefreshComplete();
				JSONObject json = new JSONObject(response);
				if (!ApiClient.checkResponse(activity, json)) {
					return;
				}
				JSONObject data = json.optJSONObject("data");
				JSONArray cats = data.optJSONArray("cat");
				JSONArray brands = data.optJSONArray("brand");
				JSONArray countries = data.optJSONArray("country");
				JSONArray storeHouses = data.optJSONArray("storehouse");

				// Each load method skips a missing or empty array, so a filter without options
				// keeps an empty grid; the adapters are notified after all four lists are filled.
				if (data != null) {
					loadCategories(cats);
					loadBrands(brands);
					loadCountries(countries);
					loadStorehouses(storeHouses);
					categoryAdapter.notifyDataSetChanged();
					brandAdapter.notifyDataSetChanged();
					countryAdapter.notifyDataSetChanged();
					storehouseAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Goods-page callback used once a sort button has been chosen; rows come from data.items.item
	 * through parseGoodsItems, which also reads the hot-sale, favourite and tag fields.
	 */
	class AllGoodsRequest implements ApiCallback {

		@Override
		public ApiRequest buildRequest() {
			ApiRequest request = new ApiRequest("mobileapi.goods.get_all_list");
			request.addParam("page_no", String.valueOf(pageNo));
			// type_value and scene_type are added on every request, whether or not the intent
			// carried ad extras.
			request.addParam("type_value", adId);
			request.addParam("scene_type", adTop);
			if (!TextUtils.isEmpty(categoryId))
				request.addParam("cat_id", categoryId);
			if (!TextUtils.isEmpty(brandId))
				request.addParam("brand_id", brandId);
			if (!TextUtils.isEmpty(countryId))
				request.addParam("country_id", countryId);
			if (!TextUtils.isEmpty(storehouseId))
				request.addParam("storehouse_id", storehouseId);
			if (!TextUtils.isEmpty(keyword))
				request.addParam("search_keyword", keyword);
			if (!TextUtils.isEmpty(orderBy))
				request.addParam("orderby", orderBy);
			if (!TextUtils.isEmpty(virtualCategoryId))
				request.addParam("virtual_cat_id", virtualCategoryId);
			if (!TextUtils.isEmpty(barcode))
				request.addParam("cz_barcode", barcode);
			request.addParam("son_object", "json");

			return request;
		}

		@Override
		public void onResponse(String response) {
			try {
				hideLoadingDialog();
				goodsListView.onRefreshComplete();
				JSONObject json = new JSONObject(response);
				if (!ApiClient.checkResponse(activity, json)) {
					return;
				}
				JSONObject data = json.optJSONObject("data");
				if (data != null) {
					JSONObject items = data.optJSONObject("items");
					if (items != null) {
						parseGoodsItems(items);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Appends a "全部" entry and then one name and id per category; a null or empty array adds
	 * nothing, not even "全部". The names list ends one longer than the ids list, the offset the
	 * grid click handlers subtract: two categories give names ["全部", n1, n2] and ids [i1, i2].
	 * Entries are appended to whatever the lists already hold.
	 */
	private void loadCategories(JSONArray jsonArray) {
		if (jsonArray != null && jsonArray.length() > 0) {
			categoryNames.add("全部");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				CategoryItem item = new CategoryItem();
				item.setId(jsonObject.optString("cat_id"));
				item.setName(jsonObject.optString("cat_name"));
				categories.add(item);
				categoryNames.add(jsonObject.optString("cat_name"));
				categoryIds.add(jsonObject.optString("cat_id"));
			}
		}
	}

	/**
	 * Same pairing as loadCategories, from brand_id and brand_name.
	 */
	private void loadBrands(JSONArray jsonArray) {
		if (jsonArray != null && jsonArray.length() > 0) {
			brandNames.add("全部");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				BrandItem item = new BrandItem();
				item.setId(jsonObject.optString("brand_id"));
				item.setName(jsonObject.optString("brand_name"));
				brands.add(item);
				brandNames.add(jsonObject.optString("brand_name"));
				brandIds.add(jsonObject.optString("brand_id"));
			}
		}
	}

	/**
	 * Same pairing as loadCategories, from czcountry_id and czcountry_name.
	 */
	private void loadCountries(JSONArray jsonArray) {
		if (jsonArray != null && jsonArray.length() > 0) {
			countryNames.add("全部");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				CountryItem item = new CountryItem();
				item.setId(jsonObject.optString("czcountry_id"));
				item.setName(jsonObject.optString("czcountry_name"));
				countries.add(item);
				countryNames.add(jsonObject.optString("czcountry_name"));
				countryIds.add(jsonObject.optString("czcountry_id"));
			}
		}
	}

	/**
	 * Same pairing as loadCategories, from storehouse_id and storehouse_name.
	 */
	private void loadStorehouses(JSONArray jsonArray) {
		if (jsonArray != null && jsonArray.length() > 0) {
			storehouseNames.add("全部");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				StorehouseItem item = new StorehouseItem();
				item.setId(jsonObject.optString("storehouse_id"));
				item.setName(jsonObject.optString("storehouse_name"));
				storehouses.add(item);
				storehouseNames.add(jsonObject.optString("storehouse_name"));
				storehouseIds.add(jsonObject.optString("storehouse_id"));
			}
		}
	}

	/**
	 * Appends one GoodsItem per element of items.item and notifies the adapter once after the
	 * loop; a missing or empty array leaves both the list and the adapter untouched.
	 */
	private void parseGoodsItems(JSONObject items) {
		JSONArray goods = items.optJSONArray("item");

		if (goods != null && goods.length() > 0) {
			for (int i = 0; i < goods.length(); i++) {
				JSONObject goodsJson = goods.optJSONObject(i);
				GoodsItem goodsItem = new GoodsItem();
				goodsItem.setPrice(goodsJson.optString("price"));
				goodsItem.setName(goodsJson.optString("name"));
				goodsItem.setGoodsId(goodsJson.optString("goods_id"));
				goodsItem.setProductId(goodsJson.optString("product_id"));
				goodsItem.setImageDefault(goodsJson.optString("image_default"));
				goodsItem.setMktPrice(goodsJson.optString("mktprice"));
				goodsItem.setThreePrice(goodsJson.optString("three_price"));
				goodsItem.setStorehouseName(goodsJson
						.optString("storehouse_name"));
				goodsItem.setCzPic(goodsJson.optString("czpic"));
				goodsItem.setThreeCurrencyType(goodsJson
						.optString("three_currency_type"));
				goodsItem.setThreeFlag(goodsJson.optString("three_flag"));
				goodsItem.setThreePriceDisplay(goodsJson
						.optString("three_price_display"));
				goodsItem.setDiscount(goodsJson.optString("discount"));
				// optBoolean gives false for a missing key, so an absent flag reads as false; tags
				// stay a raw JSONArray that getView walks for corner badges.
				goodsItem.setHotSale(goodsJson.optBoolean("is_hot_sale"));
				goodsItem.setCollected(goodsJson.optBoolean("is_collect_flag"));
				goodsItem.setTags(goodsJson.optJSONArray("tags"));
				goodsItems.add(goodsItem);
			}
			goodsAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Renders goodsItems directly, so every change to that list is followed by
	 * notifyDataSetChanged, as the load and favourite methods do.
	 */
	private class GoodsAdapter extends BaseAdapter {

		/**
		 * Builds the fragment-wide image options used for every image in the rows: one placeholder
		 * for loading, empty URI and failure, memory and disk caching, exact scaling and RGB_565
		 * bitmaps.
		 */
		public GoodsAdapter() {
			displayOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.jiazaitu).showImageForEmptyUri(R.drawable.jiazaitu).showImageOnFail(R.drawable.jiazaitu)
					.imageScaleType(ImageScaleType.EXACTLY)
					.cacheInMemory(true).cacheOnDisk(true)
					.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
					.build();
		}

		/**
		 * Sets the favourite flag of one row and redraws, which rebinds its heart icon; a position
		 * at or past the end is ignored.
		 */
		public void setFavorite(int position, boolean isCollected) {
			if (goodsItems == null || goodsItems.size() <= position) {
				return;
			}

			GoodsItem item = goodsItems.get(position);
			if (item != null) {
				item.setCollected(isCollected);
				goodsItems.set(position, item);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return goodsItems.size();
		}

		@Override
		public Object getItem(int position) {
			return getGoods(position);
		}

		public GoodsItem getGoods(int position) {
			return goodsItems.get(position);
		}

		/**
		 * Row ids are simply positions.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Binds one row, reusing a recycled view's holder when there is one; every visible state
		 * is therefore set on each call, or it would carry over from an earlier row.
		 */
		@SuppressLint({ "SetTextI18n", "InflateParams" })
										@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			GoodsViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_double_goods, null);
				holder = new GoodsViewHolder();

				holder.goodsImage = (ImageView) convertView
						.findViewById(R.id.iv_goods);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.tv_goods_title);
				holder.discountView = (TextView) convertView
						.findViewById(R.id.tv_goods_discount);
				holder.priceView = (TextView) convertView
						.findViewById(R.id.tv_goods_price);
				holder.foreignPriceView = (TextView) convertView
						.findViewById(R.id.tv_goods_foreign_currency);
				holder.countryFlag = (ImageView) convertView
						.findViewById(R.id.iv_country);
				holder.storehouseView = (TextView) convertView
						.findViewById(R.id.tv_storehouse);
				holder.parentLayout = (LinearLayout) convertView
						.findViewById(R.id.ll_parent);

				holder.hotSaleTopRight = (ImageView) convertView
						.findViewById(R.id.hot_sale_tr);
				holder.hotSaleTopLeft = (ImageView) convertView
						.findViewById(R.id.hot_sale_tl);

				holder.hotSaleBottomRight = (ImageView) convertView
						.findViewById(R.id.hot_sale_br);
				holder.hotSaleBottomLeft = (ImageView) convertView
						.findViewById(R.id.hot_sale_bl);

				holder.collectView = (ImageView) convertView
						.findViewById(R.id.goods_detail_like);
				convertView.setTag(holder);
			} else {
				holder = (GoodsViewHolder) convertView.getTag();
			}

			final GoodsItem goods = goodsItems.get(position);

			// Main image side is (AgentApplication.screenWidth - 30) / 3 in integer division,
			// passed through StringUtils.dpToPx; corner badges use a tenth instead of a third.
			// Example: screenWidth 390 gives 120 and 36 before conversion, and both are applied as
			// squares.
			int screenWidth = (AgentApplication.screenWidth - 30) / 3;
			screenWidth = StringUtils.dpToPx(activity, screenWidth);

			int smallScreenWidth = (int) ((AgentApplication.screenWidth - 30) / 10);
			smallScreenWidth = StringUtils.dpToPx(activity, smallScreenWidth);

			ViewGroup.LayoutParams lp = holder.goodsImage.getLayoutParams();

			ViewGroup.LayoutParams llpbl = holder.hotSaleBottomLeft.getLayoutParams();
			ViewGroup.LayoutParams llpbr = holder.hotSaleBottomRight.getLayoutParams();

			ViewGroup.LayoutParams lptl = holder.hotSaleTopLeft.getLayoutParams();
			ViewGroup.LayoutParams lptr = holder.hotSaleTopRight.getLayoutParams();
			lp.width = screenWidth;
			lp.height = screenWidth;

			llpbl.width = smallScreenWidth;
			llpbl.height = smallScreenWidth;

			llpbr.width = smallScreenWidth;
			llpbr.height = smallScreenWidth;

			lptl.width = smallScreenWidth;
			lptl.height = smallScreenWidth;

			lptr.width = smallScreenWidth;
			lptr.height = smallScreenWidth;

			holder.goodsImage.setLayoutParams(lp);
			holder.hotSaleBottomLeft.setLayoutParams(llpbl);
			holder.hotSaleBottomRight.setLayoutParams(llpbr);
			holder.hotSaleTopLeft.setLayoutParams(lptl);
			holder.hotSaleTopRight.setLayoutParams(lptr);

			ImageLoader.getInstance().displayImage(goods.getImageDefault(),
					holder.goodsImage, displayOptions);
			holder.titleView.setText(goods.getName());
			holder.priceView.setText("￥" + goods.getPrice());

			// A missing or non-numeric discount makes valueOf throw; the exception is printed and
			// discount stays 0, which hides the label.
			Double discount = 0d;
			try {
				discount = Double.valueOf(goods.getDiscount());
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Only values strictly between 0 and 10 show, with "折" appended: "8.5" shows, while
			// "10" and "0" are hidden.
			if (discount > 0 && discount < 10) {
				holder.discountView.setText(goods.getDiscount() + "折");
				holder.discountView.setVisibility(View.VISIBLE);
			} else {
				holder.discountView.setVisibility(View.GONE);
			}

			// The foreign price shows only when three_flag is "yes", three_price_display is "true"
			// and both price and currency type are non-empty, as "(" + price + type + ")": price
			// "12" with type "X" gives "(12X)". When hidden it is INVISIBLE, so it keeps its
			// space.
			if (StringUtils.isNotEmpty(goods.getThreeFlag())
					&& "yes".equals(goods.getThreeFlag())
					&& StringUtils.isNotEmpty(goods.getThreeCurrencyType())
					&& StringUtils.isNotEmpty(goods.getThreePrice())
					&& "true".equals(goods.getThreePriceDisplay())) {
				holder.foreignPriceView.setText("(" + goods.getThreePrice()
						+ goods.getThreeCurrencyType() + ")");
				holder.foreignPriceView.setVisibility(View.VISIBLE);
			} else {
				holder.foreignPriceView.setVisibility(View.INVISIBLE);
			}

			holder.storehouseView.setText(goods.getStorehouseName());
			ImageLoader.getInstance().displayImage(goods.getCzPic(),
					holder.countryFlag, displayOptions);

			// Tapping the row body opens the same detail screen as the grid's item click.
			holder.parentLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String id = goods.getGoodsId();
					Intent intent = new Intent();
					intent.setClass(activity,NewGoodsDetailActivity.class);
					intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID",id);
					activity.startActivity(intent);
				}
			});

			// All four badges are hidden first so a recycled row keeps none of its earlier badges;
			// tags then show only the corners they name.
			holder.hotSaleTopLeft.setVisibility(View.GONE);
			holder.hotSaleTopRight.setVisibility(View.GONE);
			holder.hotSaleBottomLeft.setVisibility(View.GONE);
			holder.hotSaleBottomRight.setVisibility(View.GONE);

			// Each tag needs params.tag_image and params.pic_loc; pic_loc "tl", "tr", "bl" or "br"
			// picks the corner, other values are skipped, and a later tag for the same corner
			// replaces the earlier image.
			if (goods.getTags() != null) {
				JSONArray tagArr = goods.getTags();
				for (int i = 0; i < tagArr.length(); i++) {
					JSONObject tag = tagArr.optJSONObject(i);
					JSONObject tagObj = tag.optJSONObject("params");
					if (tagObj != null) {
						String tagImage = tagObj.optString("tag_image");
						String tagPosition = tagObj.optString("pic_loc");

						if (StringUtils.isNotEmpty(tagImage)
								&& StringUtils.isNotEmpty(tagPosition)) {
							if ("tl".equals(tagPosition)) {
								holder.hotSaleTopLeft.setVisibility(View.VISIBLE);
								ImageLoader.getInstance().displayImage(
										tagImage, holder.hotSaleTopLeft,
										displayOptions);
							} else if ("tr".equals(tagPosition)) {
								holder.hotSaleTopRight.setVisibility(View.VISIBLE);
								ImageLoader.getInstance().displayImage(
										tagImage, holder.hotSaleTopRight,
										displayOptions);
							} else if ("bl".equals(tagPosition)) {
								holder.hotSaleBottomLeft
										.setVisibility(View.VISIBLE);
								ImageLoader.getInstance().displayImage(
										tagImage, holder.hotSaleBottomLeft,
										displayOptions);
							} else if ("br".equals(tagPosition)) {
								holder.hotSaleBottomRight
										.setVisibility(View.VISIBLE);
								ImageLoader.getInstance().displayImage(
										tagImage, holder.hotSaleBottomRight,
										displayOptions);
							}
						}
					}
				}
			}

			// The flag is captured at bind time; after a favourite request succeeds, setFavorite
			// redraws the list, so the next bind captures the new value.
			final boolean collected = goods.isCollected();
			if (collected) {
				holder.collectView
						.setImageResource(R.drawable.collectioned);
			} else {
				holder.collectView.setImageResource(R.drawable.collection);
			}

			holder.collectView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					toggleFavorite(goods.getGoodsId(), collected, position);
				}
			});

			return convertView;
		}
	}

	/**
	 * Holds a row's child views, looked up once when the row is inflated and reused on each bind.
	 */
	class GoodsViewHolder {
		ImageView goodsImage = null;
		TextView titleView = null;
		TextView discountView = null;
		TextView priceView = null;
		TextView foreignPriceView = null;
		ImageView countryFlag = null;
		TextView storehouseView = null;
		LinearLayout parentLayout = null;
		ImageView collectView = null;

		ImageView hotSaleTopLeft = null;
		ImageView hotSaleTopRight = null;
		ImageView hotSaleBottomLeft = null;
		ImageView hotSaleBottomRight = null;
	}

	/**
	 * Removes the favourite when the row is currently collected, otherwise adds it. Each request
	 * runs on its own new task, so it is not subject to the running check in loadGoods.
	 */
	public void toggleFavorite(String goodsId, boolean isCollected, int postion) {
		if (isCollected) {
			ApiClient.execute(new ApiTask(), new ApiCallback[] { new RemoveFavoriteRequest(goodsId,
					postion) });
		} else {
			ApiClient.execute(new ApiTask(), new ApiCallback[] { new AddFavoriteRequest(goodsId,
					postion) });
		}
	}

	/**
	 * Adds one goods id to favourites and, on success, marks the row at the given position.
	 */
	private class AddFavoriteRequest implements ApiCallback {
		private int position = -1;
		private String goodsId;

		public AddFavoriteRequest(String goodsId, int position) {
			this.goodsId = goodsId;
			this.position = position;
		}

		@Override
		public ApiRequest buildRequest() {
			// The loading dialog opened here is closed first thing in onResponse, before parsing.
			showLoadingDialog();
			ApiRequest request = new ApiRequest("mobileapi.member.add_fav");
			request.addParam("gid", goodsId);
			return request;
		}

		@Override
		public void onResponse(String response) {
			hideLoadingDialog();

			try {
				JSONObject json = new JSONObject(response);
				if (!ApiClient.checkResponse(activity, json)) {
					return;
				}

				// The position is checked only against the current row count before the row is
				// updated; the response data is then passed to ApiClient.saveData.
				if (goodsAdapter != null && goodsAdapter.getCount() > position) {
					goodsAdapter.setFavorite(position, true);
				}

				ApiClient.saveData(activity, json.optString("data"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Mirror of AddFavoriteRequest against del_fav; here the response data is saved before the row
	 * is cleared, and the default position -1 is also ruled out.
	 */
	private class RemoveFavoriteRequest implements ApiCallback {
		private int position = -1;
		private String goodsId;

		public RemoveFavoriteRequest(String goodsId, int position) {
			this.goodsId = goodsId;
			this.position = position;
		}

		@Override
		public void onResponse(String response) {
			hideLoadingDialog();

			try {
				JSONObject json = new JSONObject(response);
				if (!ApiClient.checkResponse(activity, json)) {
					return;
				}

				ApiClient.saveData(activity, json.optString("data"));

				if (goodsAdapter != null && position != -1
						&& goodsAdapter.getCount() > position) {
					goodsAdapter.setFavorite(position, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public ApiRequest buildRequest() {
			showLoadingDialog();
			ApiRequest request = new ApiRequest("mobileapi.member.del_fav");
			request.addParam("gid", goodsId);
			return request;
		}
	}
}
