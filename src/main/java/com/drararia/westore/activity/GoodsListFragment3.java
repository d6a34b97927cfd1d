/*
 * Shows a filterable, sortable, paged grid of goods inside a fragment. initView builds the screen
 * and sends one filter request, whose response fills the category, brand, country and storehouse
 * drop-down tabs. It then selects the default sort, which starts the first page load. A filter
 * pick, a sort change or a pull-to-refresh reloads from page one through loadGoods(0), and
 * scrolling near the end asks for the next page. The API callbacks build requests from shared
 * fields (pageNo, orderBy, the selected ids) and append parsed rows to goodsList, which
 * GoodsAdapter renders; favorite taps on a cell update that row's collected flag when the request
 * succeeds.
 */
package com.drararia.westore.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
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

/**
 * 极速达
 */
public class GoodsListFragment3 extends BaseFragment {

	/**
	 * The four sort tabs. sortClickListener compares the tapped view against these fields by
	 * identity to decide which sort was chosen, and selectedSortView holds the tab currently
	 * marked selected.
	 */
	private RelativeLayout defaultSortView;
	private RelativeLayout hotSortView;
	private RelativeLayout salesSortView;
	private RelativeLayout priceSortView;
	private View selectedSortView;
	private TextView titleView;

	/**
	 * Chooses the goods request in loadGoods: true sends SalesListTask and false sends
	 * AllGoodsTask. Every branch of sortClickListener sets it to false.
	 */
	private boolean defaultSort = true;
	/**
	 * Built once in the GoodsAdapter constructor and passed to every image load in getView.
	 */
	private DisplayImageOptions imageOptions = null;
	/**
	 * Rows shown by GoodsAdapter. A first-page load clears it, and the response parsers append to
	 * it.
	 */
	private ArrayList<GoodsItem> goodsList = new ArrayList<>();
	private PullToRefreshGridView goodsListView;
	/**
	 * The latest goods request. loadGoods and sortClickListener read its running flag to drop,
	 * cancel or allow new requests.
	 */
	private ApiTask currentTask;
	private GoodsAdapter goodsAdapter;
	/**
	 * One-based page number of the latest goods request, read by buildRequest. loadGoods stores
	 * its argument plus one, so passing this value back to loadGoods requests the following page.
	 */
	private int pageNo;
	private int lastLoadedPage;
	/**
	 * Set once the list holds at least totalCount rows. It stops scroll-triggered loads until a
	 * first-page reload clears it.
	 */
	private boolean allLoaded = false;
	/**
	 * True from a goods task's buildRequest until its onResponse runs. The scroll listener does
	 * not load while it is set.
	 */
	private boolean loading = false;
	/**
	 * Parsed from total_results in AllGoodsTask. It keeps its previous value when that field is
	 * missing or is not an integer.
	 */
	private int totalCount = 0;
	/**
	 * Activity inflater, cached in onCreate and used for the replacement grid and for every item
	 * cell.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Sent as the orderby parameter. For price and sales, sortClickListener flips it between asc
	 * and desc on repeated taps.
	 */
	private String orderBy; // 排序方式

	DropDownMenu dropDownMenu;
	/**
	 * Default texts of the four drop-down tabs, in the same order as tabViews. A tab goes back to
	 * its default text when its first grid entry is picked.
	 */
	private String[] tabTitles = { "分类", "品牌", "国家","3日达"};
	private List<View> tabViews = new ArrayList<>();
	private ConstellationAdapter catAdapter;
	private ConstellationAdapter brandAdapter;
	private ConstellationAdapter countryAdapter;
	private ConstellationAdapter storehouseAdapter;
	/**
	 * Filter ids for the goods requests. A null or empty id is left out of the request.
	 */
	private String selectedCatId;
	private String selectedBrandId;
	private String selectedCountryId;
	private String selectedStorehouseId;
	/**
	 * Filled by the parse methods. The drop-down grids read the parallel name lists below instead.
	 */
	private ArrayList<CategoryItem> categories = new ArrayList<>();
	private ArrayList<BrandItem> brands = new ArrayList<>();
	private ArrayList<CountryItem> countries = new ArrayList<>();
	private ArrayList<StorehouseItem> storehouses = new ArrayList<>();
	/**
	 * Parallel name and id lists behind the drop-down grids. For category, brand and country, the
	 * names list starts with an extra 全部 entry, so grid position p maps to ids index p - 1;
	 * picking position 2, for example, selects catIds.get(1).
	 */
	private ArrayList<String> catNames = new ArrayList<>();
	private ArrayList<String> catIds = new ArrayList<>();
	private ArrayList<String> brandNames = new ArrayList<>();
	private ArrayList<String> brandIds = new ArrayList<>();
	private ArrayList<String> countryNames = new ArrayList<>();
	private ArrayList<String> countryIds = new ArrayList<>();
	private ArrayList<String> storehouseNames = new ArrayList<>();
	private ArrayList<String> storehouseIds = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		titleBar.setShowTitleBar(false);
		titleBar.setShowHomeView(true);

		// Cached here because initView and getView run after onCreate and use this.inflater.
		inflater = activity.getLayoutInflater();

		ViewUtils.inject(activity);
	}

	@SuppressLint("InflateParams")
	@Override
	public void initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.initView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(
				com.ichengsi.kutexiong.R.layout.fragment_speed_up, null);

		dropDownMenu = (DropDownMenu) findViewById(com.ichengsi.kutexiong.R.id.dropDownMenu);
		goodsListView = (PullToRefreshGridView) findViewById(com.ichengsi.kutexiong.R.id.main_goods_list_listview);

		findViewById(com.ichengsi.kutexiong.R.id.fragment_goods_list_back)
				.setOnClickListener(this);

		titleView = (TextView) findViewById(com.ichengsi.kutexiong.R.id.fragment_goods_list_title);
		defaultSortView = (RelativeLayout) findViewById(com.ichengsi.kutexiong.R.id.main_goods_list_topbar_sort_default);
		defaultSortView.setOnClickListener(sortClickListener);
		priceSortView = (RelativeLayout) findViewById(com.ichengsi.kutexiong.R.id.main_goods_list_topbar_sort_price);
		priceSortView.setOnClickListener(sortClickListener);
		salesSortView = (RelativeLayout) findViewById(com.ichengsi.kutexiong.R.id.main_goods_list_topbar_sort_sales);
		salesSortView.setOnClickListener(sortClickListener);
		hotSortView = (RelativeLayout) findViewById(com.ichengsi.kutexiong.R.id.main_goods_list_topbar_sort_hot);
		hotSortView.setOnClickListener(sortClickListener);

		// Requests the filter lists once. The adapters created below wrap the same list objects
		// that FilterTask appends to, so its notifyDataSetChanged calls make the new entries
		// appear.
		ApiClient.execute(new ApiTask(), new ApiCallback[] { new FilterTask() });

		// Each tab's content is its own inflation of the same layout. The four views are added to
		// tabViews in the same order as tabTitles.
		View view;
		view = getInflater().inflate(
				com.ichengsi.kutexiong.R.layout.custom_layout, null);
		GridView catGrid = (GridView) ViewUtils.findView(view,
				com.ichengsi.kutexiong.R.id.constellation);
		catAdapter = new ConstellationAdapter(activity, catNames);
		catGrid.setAdapter(catAdapter);
		tabViews.add(view);

		view = getInflater().inflate(
				com.ichengsi.kutexiong.R.layout.custom_layout, null);
		GridView brandGrid = (GridView) ViewUtils.findView(view,
				com.ichengsi.kutexiong.R.id.constellation);
		brandAdapter = new ConstellationAdapter(activity, brandNames);
		brandGrid.setAdapter(brandAdapter);
		tabViews.add(view);

		view = getInflater().inflate(
				com.ichengsi.kutexiong.R.layout.custom_layout, null);
		GridView countryGrid = (GridView) ViewUtils.findView(view,
				com.ichengsi.kutexiong.R.id.constellation);
		countryAdapter = new ConstellationAdapter(activity, countryNames);
		countryGrid.setAdapter(countryAdapter);
		tabViews.add(view);

		view = getInflater().inflate(
				com.ichengsi.kutexiong.R.layout.custom_layout, null);
		GridView storehouseGrid = (GridView) ViewUtils.findView(view,
				com.ichengsi.kutexiong.R.id.constellation);
		storehouseAdapter = new ConstellationAdapter(activity, storehouseNames);
		storehouseGrid.setAdapter(storehouseAdapter);
		tabViews.add(view);

		// A pick moves the check mark, sets the tab text and filter id, closes the menu and
		// reloads from page one. Position 0 is the 全部 entry and clears the filter.
		catGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				catAdapter.setCheckItem(position);
				dropDownMenu.setTabText(position == 0 ? tabTitles[0] : catNames
						.get(position));
				dropDownMenu.closeMenu();
				if (position == 0) {
					selectedCatId = "";
				} else {
					// Offset by one because catNames has the leading 全部 entry and catIds does not.
					selectedCatId = catIds.get(position - 1);
				}
				loadGoods(0);
			}
		});
		
		// Same flow as the category grid. Position 3, for example, sets the tab to
		// brandNames.get(3) and the filter to brandIds.get(2).
		brandGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				brandAdapter.setCheckItem(position);
				dropDownMenu.setTabText(position == 0 ? tabTitles[1] : brandNames
						.get(position));
				dropDownMenu.closeMenu();
				if (position == 0) {
					selectedBrandId = "";
				} else {
					selectedBrandId = brandIds.get(position - 1);
				}
				loadGoods(0);
			}
		});
		
		// Same flow for countries: countryNames carries the extra 全部 entry, so the id index is one
		// less than the position.
		countryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				countryAdapter.setCheckItem(position);
				dropDownMenu.setTabText(position == 0 ? tabTitles[2] : countryNames
						.get(position));
				dropDownMenu.closeMenu();
				if (position == 0) {
					selectedCountryId = "";
				} else {
					selectedCountryId = countryIds.get(position - 1);
				}
				loadGoods(0);
			}
		});
		
		// Same close-and-reload flow as the other grids. Position 0 clears the storehouse filter.
		storehouseGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				storehouseAdapter.setCheckItem(position);
				dropDownMenu.setTabText(position == 0 ? tabTitles[3] : storehouseNames
						.get(position));
				dropDownMenu.closeMenu();
				if (position == 0) {
					selectedStorehouseId = "";
				} else {
					selectedStorehouseId = storehouseIds.get(position);
				}
				loadGoods(0);
			}
		});

		// Replaces the grid reference found in rootView with a newly inflated grid. This new grid
		// gets the adapter and all the listeners and is handed to dropDownMenu as its content
		// view.
		goodsListView = (PullToRefreshGridView) this.inflater.inflate(
				com.ichengsi.kutexiong.R.layout.main_goods_list_gridview, null);

		// Creating the adapter also builds imageOptions.
		goodsAdapter = new GoodsAdapter();
		((HeaderGridView) goodsListView.getRefreshableView())
				.setAdapter(goodsAdapter);
		((HeaderGridView) goodsListView.getRefreshableView())
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// Cells without a tag_object tag do nothing here. Cells built by
						// GoodsAdapter open the detail screen through the click listener on their
						// itemLayout.
						Object object = view
								.getTag(com.ichengsi.kutexiong.R.id.tag_object);
						if (object == null) {
							return;
						}

						JSONObject goods = (JSONObject) object;
						String goodsId = goods.optString("iid");

						Intent intent = new Intent();
						intent.setClass(activity, NewGoodsDetailActivity.class);
						intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodsId);
						activity.startActivity(intent);

					}
				});
		goodsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// No load while the list is very short, a goods request is in flight, or every row
				// is already loaded. With fewer than 5 rows, scrolling never asks for another
				// page.
				if (totalItemCount < 5 || loading || allLoaded) {
					return;
				}

				// Loads the next page when at most 3 rows lie below the last visible one. For
				// example, with 20 rows, firstVisibleItem 12 and visibleItemCount 5, 20 - 17 = 3,
				// so loadGoods(pageNo) requests page pageNo + 1.
				if (totalItemCount - (firstVisibleItem + visibleItemCount) <= 3) {
					loadGoods(pageNo);
				}
			}
		});
		// Pull-down restarts from page one. onLoadMore is empty because the scroll listener drives
		// paging.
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

		// Selects the default sort in code. currentTask is still null here, so the call marks
		// defaultSortView, sets orderBy and issues the first loadGoods(0).
		sortClickListener.onClick(defaultSortView);
		
		
		// Tapping the title starts the activity built by AgentActivity.newIntent and finishes this
		// one, so back does not return here.
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(AgentActivity.newIntent(activity, 260));
				activity.finish();
			}
		});
		
		// Passes the tab texts, their content views in the same order, and the goods grid as the
		// main content.
		dropDownMenu.setDropDownMenu(Arrays.asList(tabTitles), tabViews, goodsListView);
	}

	/**
	 * Starts a request for page pageNo + 1, so loadGoods(0) reloads from the first page and
	 * loadGoods(pageNo) fetches the page after the last one requested. Further pages asked for
	 * while currentTask is still running are dropped, not queued; a reload from the first page
	 * cancels the running request instead.
	 */
	private void loadGoods(int pageNo) {
		if (currentTask != null && currentTask.running) {
			if (pageNo != 0) {
				return;
			}
			currentTask.onCancelled();
		}

		this.pageNo = pageNo + 1;
		// On a first-page load, the old rows and allLoaded are reset before the request is sent,
		// so the grid empties and the refresh indicator shows while the request runs.
		if (this.pageNo == 1) {
			this.allLoaded = false;
			this.goodsList.clear();
			this.goodsAdapter.notifyDataSetChanged();
			this.goodsListView.startRefreshing();
		}

		// Each load gets a new ApiTask, and the guards above check this task's running flag on the
		// next call.
		currentTask = new ApiTask();
		if (defaultSort) // 默认排序使用特价商品接口
		{
			ApiClient.execute(currentTask, new ApiCallback[] { new SalesListTask()});
		} else {
			ApiClient.execute(currentTask, new ApiCallback[] { new AllGoodsTask() });
		}
	}

	/**
	 * Handles taps on the four sort tabs. initView also calls it once directly to select the
	 * default tab.
	 */
	private View.OnClickListener sortClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			// While a goods request is running, a tap only cancels that request and leaves the
			// sort unchanged. A second tap is needed to switch.
			if (currentTask != null && currentTask.running) {
				currentTask.onCancelled();
				return;
			}

			// Tapping the default or hot sort when it is already selected returns here. Price and
			// sales go on to toggle their order below.
			if (selectedSortView != null && selectedSortView == view
					&& view != priceSortView && view != salesSortView) {
				return;
			}

			// Moves the selected state from the previous tab to the tapped one.
			if (selectedSortView != null) {
				selectedSortView.setSelected(false);
			}
			selectedSortView = view;
			if (view == defaultSortView) {
				defaultSort = false;
				orderBy = "cz_collect_count";
			} else if (view == hotSortView) {
				defaultSort = false;
				orderBy = "uptime desc";
			} else if (view == salesSortView) {
				defaultSort = false;
				// Sales starts descending: the first tap gives buy_count desc, the next buy_count
				// asc, then desc again.
				if (TextUtils.equals("buy_count desc", orderBy)) {
					orderBy = "buy_count asc";
				} else {
					orderBy = "buy_count desc";
				}
			} else if (view == priceSortView) {
				defaultSort = false;
				// Price starts ascending: price asc, then price desc, then asc again. Coming back
				// from another tab starts at asc, because orderBy no longer equals price asc.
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
	 * The back button finishes the host activity. Every click, the back button included, is still
	 * passed on to BaseFragment.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == com.ichengsi.kutexiong.R.id.fragment_goods_list_back) {
			getHostActivity().finish();
		}

		super.onClick(view);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Callback for the general goods list. buildRequest sends the page, the order and the
	 * drop-down filters, and onResponse appends the parsed rows.
	 */
	class AllGoodsTask implements ApiCallback {
		@Override
		public void onResponse(String responseJson) {
			// Cleared before any parsing, so a rejected or empty response still lets the scroll
			// listener request again.
			loading = false;

			try {
				hideLoadingDialog();
				// Ends the pull-to-refresh indicator on every response, including ones rejected
				// below.
				goodsListView.onRefreshComplete();

				JSONObject response = new JSONObject(responseJson);
				if (!ApiClient.checkResponse(activity, response)) {
					return;
				}

				JSONObject data = response.optJSONObject("data");
				if (data == null) {
					return;
				}

				try {
					totalCount = Integer.valueOf(data.optString("total_results"));
				} catch (NumberFormatException unused) { /* IGNORE */ }

				// goodsList already holds the rows from earlier pages, so once its size reaches
				// the total, this page is dropped and paging stops. A total of 0 ends paging with
				// an empty list.
				if (goodsList.size() >= totalCount) {
					allLoaded = true;
					return;
				}

				JSONObject items = data.optJSONObject("items");
				if (items == null) {
					return;
				}

				parseGoodsItems(items);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public ApiRequest buildRequest() {
			// Set when the request is built, so the scroll listener stops asking for pages until
			// onResponse runs.
			loading = true;

			ApiRequest request = new ApiRequest("mobileapi.goods.get_all_list");
			request.addParam("page_no", String.valueOf(pageNo));
			if (!TextUtils.isEmpty(orderBy)) {
				request.addParam("orderby", orderBy);
			}
			if (!TextUtils.isEmpty(selectedCatId)) {
				request.addParam("cat_id", selectedCatId);
			}
			if (!TextUtils.isEmpty(selectedBrandId)) {
				request.addParam("brand_id", selectedBrandId);
			}
			if (!TextUtils.isEmpty(selectedCountryId)) {
				request.addParam("country_id", selectedCountryId);
			}
			if (!TextUtils.isEmpty(selectedStorehouseId)) {
				request.addParam("storehouse_id", selectedStorehouseId);
			}
			request.addParam("rule_id","1");
			request.addParam("son_object",  "json");
			request.addParam("storehouse_id","1");
			return request;
		}
	}
	
	/**
	 * Callback for the sales-list endpoint. It reads rows from data, then key 0, then goods, and
	 * its request carries only the page, the order and fixed parameters, without the drop-down
	 * filters.
	 */
	class SalesListTask implements ApiCallback {
		@Override
		public void onResponse(String responseJson) {
			// Cleared first for the same reason as in AllGoodsTask. This callback never sets
			// allLoaded, so only the loading flag and the row count gate further scroll loads.
			loading = false;

			try {
				hideLoadingDialog();
				goodsListView.onRefreshComplete();

				JSONObject response = new JSONObject(responseJson);
				if (!ApiClient.checkResponse(activity, response)) {
					return;
				}

				JSONObject data = response.optJSONObject("data");
				if (data == null) {
					return;
				}

				JSONObject zero = data.optJSONObject("0");
				if (zero == null) {
					return;
				}
				
				JSONArray goods = zero.optJSONArray("goods");
				if (goods== null || goods.length()<=0) {
					return;
				}

				// Each element becomes a GoodsItem with the same string fields as parseGoodsItems.
				// is_collect_flag, is_hot_sale and tags are not read here.
				for (int i = 0; i < goods.length(); i++) {
					JSONObject goodsJSON = goods.optJSONObject(i);
					GoodsItem goodsItem = new GoodsItem();
					goodsItem.setPrice(goodsJSON.optString("price"));
					goodsItem.setName(goodsJSON.optString("name"));
					goodsItem.setGoodsId(goodsJSON.optString("goods_id"));
					goodsItem.setProductId(goodsJSON.optString("product_id"));
					goodsItem.setImageDefault(goodsJSON.optString("image_default"));
					goodsItem.setMktPrice(goodsJSON.optString("mktprice"));
					goodsItem.setThreePrice(goodsJSON.optString("three_price"));
					goodsItem.setStorehouseName(goodsJSON.optString("storehouse_name"));
					goodsItem.setCzPic(goodsJSON.optString("czpic"));
					goodsItem.setThreeCurrencyType(goodsJSON
							.optString("three_currency_type"));
					goodsItem.setThreeFlag(goodsJSON.optString("three_flag"));
					goodsItem.setThreePriceDisplay(goodsJSON
							.optString("three_price_display"));
					goodsItem.setDiscount(goodsJSON.optString("discount"));

					goodsList.add(goodsItem);
				}

				goodsAdapter.notifyDataSetChanged();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public ApiRequest buildRequest() {
			loading = true;

			ApiRequest request = new ApiRequest("mobileapi.salesgoods.sales_list");
			request.addParam("page_no", String.valueOf(pageNo));
			request.addParam("rule_id","1");
			request.addParam("son_object",  "json");
			if (!TextUtils.isEmpty(orderBy)) {
				request.addParam("orderby", orderBy);
			}
			return request;
		}
	}

	/**
	 * Fetches the four filter lists once at start-up. The parse methods append to the lists that
	 * the drop-down adapters already wrap, and notifying the adapters then shows the new entries.
	 */
	class FilterTask implements ApiCallback {
		@Override
		public void onResponse(String responseJson) {
			try {
				hideLoadingDialog();
				goodsListView.onRefreshComplete();

				JSONObject response = new JSONObject(responseJson);
				if (!ApiClient.checkResponse(activity, response)) {
					return;
				}

				JSONObject data = response.optJSONObject("data");
				JSONArray category = data.optJSONArray("cat");
				JSONArray brand = data.optJSONArray("brand");
				JSONArray country = data.optJSONArray("country");
				JSONArray storehouse = data.optJSONArray("storehouse");
				if (data == null) {
					return;
				}

				// Each parse method returns early on a missing or empty array, which leaves that
				// tab's grid empty.
				parseCategories(category);
				parseBrands(brand);
				parseCountries(country);
				parseStorehouses(storehouse);
				catAdapter.notifyDataSetChanged();
				brandAdapter.notifyDataSetChanged();
				countryAdapter.notifyDataSetChanged();
				storehouseAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public ApiRequest buildRequest() {
			ApiRequest request = new ApiRequest("mobileapi.goods.get_filter");
			request.addParam("page_no", String.valueOf(pageNo));
			if (!TextUtils.isEmpty(selectedCatId)) {
				request.addParam("cat_id", selectedCatId);
			}
			if (!TextUtils.isEmpty(selectedBrandId)) {
				request.addParam("brand_id", selectedBrandId);
			}
			if (!TextUtils.isEmpty(selectedCountryId)) {
				request.addParam("country_id", selectedCountryId);
			}
			if (!TextUtils.isEmpty(selectedStorehouseId)) {
				request.addParam("storehouse_id", selectedStorehouseId);
			}
			request.addParam("rule_id","1");
			if (!TextUtils.isEmpty(orderBy)) {
				request.addParam("orderby", orderBy);
			}
			request.addParam("son_object",  "json");
			request.addParam("storehouse_id","1");
			return request;
		}
	}

	/**
	 * Holds a cell's child views on the cell's tag, so recycled cells skip the findViewById
	 * lookups.
	 */
	class GoodsViewHolder {
		ImageView goodsImage = null;
		TextView titleText = null;
		TextView discountText = null;
		TextView priceText = null;
		TextView foreignPriceText = null;
		ImageView countryFlag = null;
		TextView storehouseText = null;
		LinearLayout itemLayout = null;
		ImageView collectIcon = null;
		ImageView hotSaleTopLeft = null;
		ImageView hotSaleTopRight = null;
		ImageView hotSaleBottomLeft = null;
		ImageView hotSaleBottomRight = null;
	}

	/**
	 * Appends a 全部 entry, then one name and one id per element, so catNames ends one longer than
	 * catIds. A missing or empty array adds nothing, not even the 全部 entry.
	 */
	private void parseCategories(JSONArray data) {
		if(data == null || data.length()<=0){
			return ;
		}
		catNames.add("全部");
		for(int i=0;i<data.length();i++){
			JSONObject catObject = data.optJSONObject(i);
			CategoryItem item = new CategoryItem();
			item.setId(catObject.optString("cat_id"));
			item.setName(catObject.optString("cat_name"));
			categories.add(item);
			
			catNames.add(catObject.optString("cat_name"));
			catIds.add(catObject.optString("cat_id"));
		}
	}
	
	/**
	 * Same layout as parseCategories, built from brand_id and brand_name. brandNames ends one
	 * longer than brandIds.
	 */
	private void parseBrands(JSONArray data) {
		if(data == null || data.length()<=0){
			return ;
		}
		brandNames.add("全部");
		for(int i=0;i<data.length();i++){
			JSONObject catObject = data.optJSONObject(i);
			BrandItem item = new BrandItem();
			item.setId(catObject.optString("brand_id"));
			item.setName(catObject.optString("brand_name"));
			brands.add(item);
			
			brandNames.add(catObject.optString("brand_name"));
			brandIds.add(catObject.optString("brand_id"));
		}
	}
	
	/**
	 * Same layout as parseCategories, built from czcountry_id and czcountry_name. countryNames
	 * ends one longer than countryIds.
	 */
	private void parseCountries(JSONArray data) {
		if(data == null || data.length()<=0){
			return ;
		}
		countryNames.add("全部");
		for(int i=0;i<data.length();i++){
			JSONObject catObject = data.optJSONObject(i);
			CountryItem item = new CountryItem();
			item.setId(catObject.optString("czcountry_id"));
			item.setName(catObject.optString("czcountry_name"));
			countries.add(item);
			
			countryNames.add(catObject.optString("czcountry_name"));
			countryIds.add(catObject.optString("czcountry_id"));
		}
	}
	
	/**
	 * Unlike the other three parsers, it adds no 全部 entry, so storehouseNames and storehouseIds
	 * end the same length.
	 */
	private void parseStorehouses(JSONArray data) {
		if(data == null || data.length()<=0){
			return ;
		}
		for(int i=0;i<data.length();i++){
			JSONObject catObject = data.optJSONObject(i);
			StorehouseItem item = new StorehouseItem();
			item.setId(catObject.optString("storehouse_id"));
			item.setName(catObject.optString("storehouse_name"));
			storehouses.add(item);
			
			storehouseNames.add(catObject.optString("storehouse_name"));
			storehouseIds.add(catObject.optString("storehouse_id"));
		}
		dropDownMenu.setTabClickable(false,6);
	}

	/**
	 * Appends one GoodsItem per element of the item array under items. Unlike the sales parser, it
	 * also reads the collected state, the hot-sale flag and the tags that getView uses for the
	 * heart icon and the corner badges. A missing or empty array leaves the list unchanged.
	 */
	private void parseGoodsItems(JSONObject items) {
		JSONArray itemArray = items.optJSONArray("item");
		if(itemArray == null || itemArray.length()<=0){
			return ;
		}
		for (int i = 0; i < itemArray.length(); i++) {
			JSONObject goodsJSON = itemArray.optJSONObject(i);
			GoodsItem goodsItem = new GoodsItem();
			goodsItem.setPrice(goodsJSON.optString("price"));
			goodsItem.setName(goodsJSON.optString("name"));
			goodsItem.setGoodsId(goodsJSON.optString("goods_id"));
			goodsItem.setProductId(goodsJSON.optString("product_id"));
			goodsItem.setImageDefault(goodsJSON.optString("image_default"));
			goodsItem.setMktPrice(goodsJSON.optString("mktprice"));
			goodsItem.setThreePrice(goodsJSON.optString("three_price"));
			goodsItem.setStorehouseName(goodsJSON.optString("storehouse_name"));
			goodsItem.setCzPic(goodsJSON.optString("czpic"));
			goodsItem.setThreeCurrencyType(goodsJSON
					.optString("three_currency_type"));
			goodsItem.setThreeFlag(goodsJSON.optString("three_flag"));
			goodsItem.setThreePriceDisplay(goodsJSON
					.optString("three_price_display"));
			goodsItem.setDiscount(goodsJSON.optString("discount"));
			goodsItem.setCollected(goodsJSON.optBoolean("is_collect_flag"));
			goodsItem.setHotSale(goodsJSON.optBoolean("is_hot_sale"));
			goodsItem.setTags(goodsJSON.optJSONArray("tags"));
			goodsList.add(goodsItem);
		}
		goodsAdapter.notifyDataSetChanged();
	}


	
	/**
	 * Adapter over the fragment's goodsList, which it reads directly. Any code that changes that
	 * list must call notifyDataSetChanged afterwards.
	 */
	private class GoodsAdapter extends BaseAdapter {

		public GoodsAdapter() {
			// One options object for every image in a cell: the same placeholder for loading, an
			// empty URI and a failed load, with memory and disk caching and RGB_565 decoding.
			imageOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(
							com.ichengsi.kutexiong.R.drawable.account_avatar)
					.showImageForEmptyUri(
							com.ichengsi.kutexiong.R.drawable.account_avatar)
					.showImageOnFail(
							com.ichengsi.kutexiong.R.drawable.account_avatar)
					.imageScaleType(ImageScaleType.EXACTLY)
					.cacheInMemory(true).cacheOnDisk(true)
					.considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
		}

		@Override
		public int getCount() {
			return goodsList.size();
		}

		@Override
		public Object getItem(int position) {
			return getGoods(position);
		}

		public GoodsItem getGoods(int position) {
			return goodsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Ignores positions past the end, as when a favorite response arrives after a reload has
		 * shortened the list. Otherwise it updates the row's flag and redraws the grid.
		 */
		public void setCollected(int position, boolean status) {
			if (goodsList != null && goodsList.size() > position) {
				GoodsItem goodsItem = goodsList.get(position);
				if (goodsItem != null) {
					goodsItem.setCollected(status);
					goodsList.set(position, goodsItem);
					notifyDataSetChanged();
				}
			}
		}
		
		@SuppressLint({ "SetTextI18n", "InflateParams" })
		@Override
		public View getView(final int position, View convertView,
							ViewGroup parent) {

			GoodsViewHolder viewHolder;
			// New cells are inflated and their child views stored in a holder. Recycled cells
			// reuse the holder from their tag.
			if (convertView == null) {
				convertView = inflater
						.inflate(com.ichengsi.kutexiong.R.layout.item_double_goods, null);

				viewHolder = new GoodsViewHolder();
				viewHolder.goodsImage = (ImageView) convertView
						.findViewById(com.ichengsi.kutexiong.R.id.iv_goods);
				viewHolder.titleText = (TextView) convertView
						.findViewById(com.ichengsi.kutexiong.R.id.tv_goods_title);
				viewHolder.discountText = (TextView) convertView
						.findViewById(com.ichengsi.kutexiong.R.id.tv_goods_discount);
				viewHolder.priceText = (TextView) convertView
						.findViewById(com.ichengsi.kutexiong.R.id.tv_goods_price);
				viewHolder.foreignPriceText = (TextView) convertView
						.findViewById(com.ichengsi.kutexiong.R.id.tv_goods_foreign_currency);
				viewHolder.countryFlag = (ImageView) convertView
						.findViewById(com.ichengsi.kutexiong.R.id.iv_country);
				viewHolder.storehouseText = (TextView) convertView
						.findViewById(com.ichengsi.kutexiong.R.id.tv_storehouse);
				viewHolder.itemLayout = (LinearLayout) convertView
							.findViewById(com.ichengsi.kutexiong.R.id.ll_parent);
				viewHolder.hotSaleTopRight = (ImageView) convertView.
						findViewById(com.ichengsi.kutexiong.R.id.hot_sale_tr);
				viewHolder.hotSaleTopLeft = (ImageView) convertView.
						findViewById(com.ichengsi.kutexiong.R.id.hot_sale_tl);
				viewHolder.hotSaleBottomRight = (ImageView) convertView.
						findViewById(com.ichengsi.kutexiong.R.id.hot_sale_br);
				viewHolder.hotSaleBottomLeft = (ImageView) convertView.
						findViewById(com.ichengsi.kutexiong.R.id.hot_sale_bl);
				viewHolder.collectIcon = (ImageView) convertView.
						findViewById(com.ichengsi.kutexiong.R.id.goods_detail_like);
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (GoodsViewHolder) convertView.getTag();
			}

			final GoodsItem goodsItem = goodsList.get(position);

			// Sizes come from screenWidth minus a padding of 30, divided by 3 for the main image
			// and by 10 for the corner badges, then converted by dpToPx. A width of 360, for
			// example, gives 330 / 3 = 110 and 330 / 10 = 33 with integer division.
			int screenPadding = 30; // 屏幕内左右内边距大小
			int imageSize = StringUtils.dpToPx(activity,
					(AgentApplication.screenWidth - screenPadding) / 3);
			int cornerImageSize = StringUtils.dpToPx(activity,
					(AgentApplication.screenWidth - screenPadding) / 10);

			// Sizes are set again on every bind, so every cell, new or recycled, ends up with the
			// current values.
			ViewGroup.LayoutParams imageLayoutParams = viewHolder.goodsImage.getLayoutParams();
			ViewGroup.LayoutParams leftBottomImageLayoutParams = viewHolder.hotSaleBottomLeft.getLayoutParams();
			ViewGroup.LayoutParams  rightBottomImageLayoutParams = viewHolder.hotSaleBottomRight.getLayoutParams();
			ViewGroup.LayoutParams  leftTopImageLayoutParams = viewHolder.hotSaleTopLeft.getLayoutParams();
			ViewGroup.LayoutParams  rightTopImageLayoutParams = viewHolder.hotSaleTopRight.getLayoutParams();
			imageLayoutParams.width = imageSize;
			imageLayoutParams.height = imageSize;
			leftBottomImageLayoutParams.width = cornerImageSize;
			leftBottomImageLayoutParams.height = cornerImageSize;
			rightBottomImageLayoutParams.width = cornerImageSize;
			rightBottomImageLayoutParams.height = cornerImageSize;
			leftTopImageLayoutParams.width = cornerImageSize;
			leftTopImageLayoutParams.height = cornerImageSize;
			rightTopImageLayoutParams.width= cornerImageSize;
			rightTopImageLayoutParams.height = cornerImageSize;
			viewHolder.goodsImage.setLayoutParams(imageLayoutParams);
			viewHolder.hotSaleBottomLeft.setLayoutParams(leftBottomImageLayoutParams);
			viewHolder.hotSaleBottomRight.setLayoutParams(rightBottomImageLayoutParams);
			viewHolder.hotSaleTopLeft.setLayoutParams(leftTopImageLayoutParams);
			viewHolder.hotSaleTopRight.setLayoutParams(rightTopImageLayoutParams);

			ImageLoader.getInstance().displayImage(
					goodsItem.getImageDefault(),
					viewHolder.goodsImage, imageOptions);
			viewHolder.titleText.setText(goodsItem.getName());
			viewHolder.priceText.setText("￥" + goodsItem.getPrice());

			// three_price_display is parsed as a number here. A non-numeric value leaves discount
			// at 0.0.
			Double discount = 0.0;
			try {
				discount = Double.valueOf(goodsItem.getThreePriceDisplay());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (discount > 0 && discount < 10) {
				viewHolder.discountText.setText(goodsItem
						.getThreePriceDisplay() + "折");
				viewHolder.discountText.setVisibility(View.GONE);
			} else {
				viewHolder.discountText.setVisibility(View.GONE);
			}
			// The foreign price shows only when three_flag is yes, the currency and price are set,
			// and three_price_display is the string true. Otherwise the view is made INVISIBLE,
			// which keeps its space in the cell.
			if (StringUtils.isNotEmpty(goodsItem.getThreeFlag())
					&& "yes".equals(goodsItem.getThreeFlag())
					&& StringUtils.isNotEmpty(goodsItem.getThreeCurrencyType())
					&& StringUtils.isNotEmpty(goodsItem.getThreePrice())
					&& "true".equals(goodsItem.getThreePriceDisplay())) {
				viewHolder.foreignPriceText.setText("("
						+ goodsItem.getThreePrice() + goodsItem.getThreeCurrencyType()
						+ ")");
				viewHolder.foreignPriceText.setVisibility(View.VISIBLE);
			} else {
				viewHolder.foreignPriceText.setVisibility(View.INVISIBLE);
			}
			viewHolder.storehouseText.setText(goodsItem.getStorehouseName());
			ImageLoader.getInstance().displayImage(
					goodsItem.getCzPic(),
					viewHolder.countryFlag, imageOptions);

			// The listener captures the goodsItem bound at this call, so a recycled cell opens the
			// row it currently shows.
			viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					String goodsId = goodsItem.getGoodsId();
					Intent intent = new Intent();
					intent.setClass(activity, NewGoodsDetailActivity.class);
					intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodsId);
					activity.startActivity(intent);
				}
			});

			// All four badges are hidden first, so a recycled cell loses the badges of the row it
			// showed before. Each tag with a tag_image and a pic_loc of tl, tr, bl or br then
			// reveals that corner, and a later tag with the same pic_loc replaces the earlier
			// image.
			viewHolder.hotSaleTopLeft.setVisibility(View.GONE);
			viewHolder.hotSaleTopRight.setVisibility(View.GONE);
			viewHolder.hotSaleBottomLeft.setVisibility(View.GONE);
			viewHolder.hotSaleBottomRight.setVisibility(View.GONE);
			if(goodsItem.getTags() != null){
				JSONArray tags =   goodsItem.getTags();
				for(int i=0;i<tags.length();i++){
					JSONObject object = tags.optJSONObject(i);
					JSONObject pro = object.optJSONObject("params");
					if(pro != null){
						String imageUrl = pro.optString("tag_image");
						String leftTopOrRight = pro.optString("pic_loc");
						if(StringUtils.isNotEmpty(imageUrl) && StringUtils.isNotEmpty(leftTopOrRight)){
							if("tl".equals(leftTopOrRight)){
								viewHolder.hotSaleTopLeft.setVisibility(View.VISIBLE);
								ImageLoader.getInstance().displayImage(imageUrl, viewHolder.hotSaleTopLeft,imageOptions);
							}else if("tr".equals(leftTopOrRight)){
								viewHolder.hotSaleTopRight.setVisibility(View.VISIBLE);
								ImageLoader.getInstance().displayImage(imageUrl, viewHolder.hotSaleTopRight,imageOptions);
							}else if("bl".equals(leftTopOrRight)){
								viewHolder.hotSaleBottomLeft.setVisibility(View.VISIBLE);
								ImageLoader.getInstance().displayImage(imageUrl, viewHolder.hotSaleBottomLeft,imageOptions);
							}else if("br".equals(leftTopOrRight)){
								viewHolder.hotSaleBottomRight.setVisibility(View.VISIBLE);
								ImageLoader.getInstance().displayImage(imageUrl, viewHolder.hotSaleBottomRight,imageOptions);
							}
						}
					}
				}
			}

			// The collected state is read at bind time. A tap sends a remove request when it was
			// true and an add request when it was false, and the success callback redraws the row
			// with the new state.
			final boolean isCollected = goodsItem.isCollected();
			if (isCollected) {
				viewHolder.collectIcon.setImageResource(com.ichengsi.kutexiong.R.drawable.collectioned);
			} else {
				viewHolder.collectIcon.setImageResource(com.ichengsi.kutexiong.R.drawable.collection);
			}
			viewHolder.collectIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setFavorite(goodsItem.getGoodsId(),isCollected,position);
				}
			});

			return convertView;
		}
	}
	/**
	 * Sends a remove request for a collected item and an add request otherwise. position tells the
	 * callback which row to update.
	 */
	public void setFavorite(String gid,boolean collected,int position){
		if(collected){
			ApiClient.execute(new ApiTask(), new ApiCallback[] { new RemoveFavoriteTask(gid, position)});
			return;
		}
		ApiClient.execute(new ApiTask(), new ApiCallback[] { new AddFavoriteTask(gid, position) });
	}
	/**
	 * Removes a goods id from favorites. buildRequest shows the loading dialog, and onResponse
	 * hides it before parsing, even when the response is then rejected.
	 */
	private class RemoveFavoriteTask implements ApiCallback {

		private int position = -1;
		private String goodsId;

		public RemoveFavoriteTask(String goodId, int position) {
			this.goodsId = goodId;
			this.position = position;
		}

		@Override
		public void onResponse(String responseJson) {
			hideLoadingDialog();

			try {
				JSONObject response = new JSONObject(responseJson);
				if (!ApiClient.checkResponse(activity, response)) {
					return;
				}
				// The response data is saved through ApiClient before the row is updated.
				ApiClient.saveData(activity, response.optString("data"));

				// The row turns uncollected only when the stored position is still inside the
				// list.
				if (goodsAdapter != null && position != -1
						&& goodsAdapter.getCount() > position) {
					goodsAdapter.setCollected(position, false);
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

	/**
	 * Mirror of RemoveFavoriteTask for adding a favorite. Here the row is marked collected before
	 * the response data is saved.
	 */
	private class AddFavoriteTask implements ApiCallback {

		private int position = -1;
		private String goodsId;

		public AddFavoriteTask(String goodsId, int position) {
			this.goodsId = goodsId;
			this.position = position;
		}

		@Override
		public ApiRequest buildRequest() {
			showLoadingDialog();

			ApiRequest request;
			request = new ApiRequest("mobileapi.member.add_fav");
			request.addParam("gid", goodsId);
			return request;
		}

		@Override
		public void onResponse(String responseString) {
			hideLoadingDialog();

			JSONObject response;
			try {
				response = new JSONObject(responseString);
				if (!ApiClient.checkResponse(activity, response)) {
					return;
				}

				// The position check skips the update when the list has shrunk since the tap;
				// setCollected repeats that bound check itself.
				if (goodsAdapter != null && goodsAdapter.getCount() > position) {
					goodsAdapter.setCollected(position, true);
				}
				ApiClient.saveData(activity, response.optString("data"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
