/*
 * Shows a paged grid of goods for one entry category, keyword or barcode, with four drop-down
 * filters (category, brand, country, storehouse) and four sort buttons. initView sends one
 * FilterRequest, whose response fills the filter name and id lists, and then starts the first page
 * by calling sortListener directly. Every filter tap, sort tap and pull-to-refresh calls
 * loadPage(0), and scrolling near the end calls loadPage(pageNo). loadPage sends SalesListRequest
 * or GoodsListRequest depending on defaultSort, and their responses append parsed GoodsItem
 * objects to goodsList, which GoodsAdapter draws. The filter ids, orderBy and pageNo are shared
 * fields that the next request reads, while favorite taps run separate add or remove requests that
 * update one item by position.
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

import com.baidu.mobstat.StatService;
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
import com.ichengsi.kutexiong.R;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;
import app.model.StringUtils;
import model.BrandItem;
import model.CategoryItem;
import model.CountryItem;
import model.GoodsItem;
import model.StorehouseItem;
import view.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品列表
 */
public class GoodsListFragment6 extends BaseFragment {

	// 刷新Task
	private ApiTask loadTask;
	/**
	 * categoryId is the category sent with list requests and changes with the category filter;
	 * classId keeps the category the screen was opened with and is used for the "全部" entry and as
	 * the ad_id extra for detail pages. An empty brandId, countryId or storehouseId means that
	 * filter param is left out.
	 */
	private String categoryId, classId, virtualCatId, keywords, title,
			storehouseId, countryId, brandId, orderBy, barcode;
	/**
	 * pageNo is the 1-based page last requested, so passing it to loadPage asks for the next one.
	 * firstVisiblePosition is only recorded when scrolling stops, and checkedCategoryIndex is the
	 * index handed to categoryAdapter.setCheckItem.
	 */
	private int pageNo, firstVisiblePosition, checkedCategoryIndex;
	/**
	 * The sort layout currently marked selected; sortListener compares against it by identity to
	 * detect a repeated tap.
	 */
	private View selectedSortView;
	private TextView titleView;
	private PullToRefreshGridView goodsListView;
	private GoodsAdapter goodsAdapter;
	private RelativeLayout sortDefaultLayout, sortPriceLayout, sortSalesLayout,
			sortHotLayout;
	/**
	 * When true, loadPage uses SalesListRequest, otherwise GoodsListRequest; each sort branch sets
	 * it to false before loading.
	 */
	private boolean defaultSort = true;
	private LayoutInflater inflater;
	private DisplayImageOptions imageOptions = null;
	/**
	 * Backing list for GoodsAdapter; it is cleared when page 1 is requested and appended to by
	 * each list response.
	 */
	private ArrayList<GoodsItem> goodsList = new ArrayList<GoodsItem>();
	DropDownMenu dropDownMenu;
	/**
	 * Default tab labels, in the same order as the views added to dropViews; a tap on position 0
	 * in a panel puts the matching label back.
	 */
	private String tabTitles[] = { "分类", "品牌", "国家", "商城" };
	private List<View> dropViews = new ArrayList<View>();

	private ArrayList<CategoryItem> categories = new ArrayList<CategoryItem>();
	private ArrayList<BrandItem> brands = new ArrayList<BrandItem>();
	private ArrayList<CountryItem> countries = new ArrayList<CountryItem>();
	private ArrayList<StorehouseItem> storehouses = new ArrayList<StorehouseItem>();

	/**
	 * Parallel lists feeding the four ConstellationAdapters. Each names list starts with "全部";
	 * categoryIds also starts with classId, so it lines up with categoryNames by position, while
	 * brandIds, countryIds and storehouseIds have no entry for "全部" and are read at position - 1.
	 */
	private ArrayList<String> categoryNames = new ArrayList<String>(),
			categoryIds = new ArrayList<String>(),
			brandNames = new ArrayList<String>(),
			brandIds = new ArrayList<String>(),
			countryNames = new ArrayList<String>(),
			countryIds = new ArrayList<String>(),
			storehouseNames = new ArrayList<String>(),
			storehouseIds = new ArrayList<String>();

	private ConstellationAdapter categoryAdapter, brandAdapter, countryAdapter,
			storehouseAdapter;
	// 临时对象
	private JSONObject currentItem = null;
	/**
	 * Read from the ad_id and ad_top extras and sent unchanged by GoodsListRequest as type_value
	 * and scene_type.
	 */
	private String typeValue = null;
	private String sceneType = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar.setShowTitleBar(false);
		titleBar.setShowHomeView(true);
		Intent intent = activity.getIntent();
		keywords = intent.getStringExtra("com.drararia.westore.EXTRA_KEYWORDS");
		// EXTRA_CLASS_ID seeds both categoryId, which the category filter can change, and classId,
		// which stays fixed for the life of the screen.
		categoryId = intent.getStringExtra("com.drararia.westore.EXTRA_CLASS_ID");
		classId = categoryId;
		title = intent.getStringExtra("com.drararia.westore.EXTRA_TITLE");
		// When present, the barcode is sent as cz_barcode by FilterRequest and GoodsListRequest.
		barcode = intent.getStringExtra("cz_barcode");

		try {
			typeValue = intent.getStringExtra("ad_id");
			sceneType = intent.getStringExtra("ad_top");
		} catch (Exception e) {

		}
		inflater = activity.getLayoutInflater();
		ViewUtils.inject(activity);
		/**百度数据**/
		StatService.onEvent(activity, "051902", "category_goodslist", 1);
	}

	@SuppressLint("InflateParams")
	@Override
	public void initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.initView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(
				R.layout.fragment_category_goods_list, null);
		dropDownMenu = (DropDownMenu) findViewById(R.id.dropDownMenu);
		goodsListView = (PullToRefreshGridView) findViewById(R.id.main_goods_list_listview);
		findViewById(R.id.fragment_goods_list_back).setOnClickListener(this);

		titleView = (TextView) findViewById(R.id.fragment_goods_list_title);
		// 排序View
		sortDefaultLayout = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_default);
		sortDefaultLayout.setOnClickListener(sortListener);
		sortPriceLayout = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_price);
		sortPriceLayout.setOnClickListener(sortListener);
		sortSalesLayout = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_sales);
		sortSalesLayout.setOnClickListener(sortListener);
		sortHotLayout = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_hot);
		sortHotLayout.setOnClickListener(sortListener);

		// The filter request is sent while pageNo is still 0, before the four adapters below are
		// assigned, and its onResponse uses those adapters and dropDownMenu.
		ApiClient.execute(new ApiTask(), new FilterRequest());

		View constellationView = getInflater().inflate(
				R.layout.custom_layout, null);
		GridView constellation = (GridView) ViewUtils.findView(
				constellationView, R.id.constellation);
		// Each drop panel is its own inflation of custom_layout, holding one GridView bound to a
		// name list; the parse methods fill these same list objects later.
		categoryAdapter = new ConstellationAdapter(activity, categoryNames);
		constellation.setAdapter(categoryAdapter);

		View brandConstellationView = getInflater().inflate(
				R.layout.custom_layout, null);
		GridView brandConstellation = (GridView) ViewUtils.findView(
				brandConstellationView, R.id.constellation);
		brandAdapter = new ConstellationAdapter(activity, brandNames);
		brandConstellation.setAdapter(brandAdapter);

		View countryConstellationView = getInflater().inflate(
				R.layout.custom_layout, null);
		GridView countryConstellation = (GridView) ViewUtils.findView(
				countryConstellationView, R.id.constellation);
		countryAdapter = new ConstellationAdapter(activity, countryNames);
		countryConstellation.setAdapter(countryAdapter);

		View storeConstellationView = getInflater().inflate(
				R.layout.custom_layout, null);
		GridView storeConstellation = (GridView) ViewUtils.findView(
				storeConstellationView, R.id.constellation);
		storehouseAdapter = new ConstellationAdapter(activity, storehouseNames);
		storeConstellation.setAdapter(storehouseAdapter);

		// 4个选项view添加到dropViews
		dropViews.add(constellationView);
		dropViews.add(brandConstellationView);
		dropViews.add(countryConstellationView);
		dropViews.add(storeConstellationView);
		// Category panel: position 0 is "全部" and maps to categoryIds.get(0), which is classId, so
		// choosing it returns to the entry category instead of clearing cat_id, and the tab then
		// shows title. Any choice restarts paging at page 1.
		constellation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				categoryAdapter.setCheckItem(position);
				dropDownMenu.setTabText(position == 0 ? tabTitles[0]
						: categoryNames.get(position));
				dropDownMenu.closeMenu();
				if (position == 0) {
					categoryId = categoryIds.get(0);
					dropDownMenu.setTabText(title, 0);
				} else {
					categoryId = categoryIds.get(position);
				}
				loadPage(0);
			}
		});

		// Brand panel: position 0 clears brandId so brand_id is not sent; other positions read
		// brandIds one slot back. For example, with names [全部, A, B] and ids [a, b], tapping
		// position 2 picks b.
		brandConstellation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				brandAdapter.setCheckItem(position);
				dropDownMenu.setTabText(position == 0 ? tabTitles[1]
						: brandNames.get(position));
				dropDownMenu.closeMenu();
				if (position == 0) {
					brandId = "";
				} else {
					brandId = brandIds.get(position - 1);
				}

				loadPage(0);
			}
		});

		// Country panel, with the same position - 1 mapping as the brand panel.
		countryConstellation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				countryAdapter.setCheckItem(position);
				dropDownMenu.setTabText(position == 0 ? tabTitles[2]
						: countryNames.get(position));
				dropDownMenu.closeMenu();
				if (position == 0) {
					countryId = "";
				} else {
					countryId = countryIds.get(position - 1);
				}
				loadPage(0);
			}
		});

		// Storehouse panel, with the same position - 1 mapping as the brand panel.
		storeConstellation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				storehouseAdapter.setCheckItem(position);
				dropDownMenu.setTabText(position == 0 ? tabTitles[3]
						: storehouseNames.get(position));
				dropDownMenu.closeMenu();
				if (position == 0) {
					storehouseId = "";
				} else {
					storehouseId = storehouseIds.get(position - 1);
				}
				loadPage(0);
			}
		});

		// 商品
		goodsListView = (PullToRefreshGridView) this.inflater.inflate(
				R.layout.main_goods_list_gridview, null);
		// goodsListView now refers to the grid just inflated from main_goods_list_gridview, not
		// the one found by id earlier; this instance gets the adapter and listeners below and
		// becomes the drop menu's content view.
		goodsAdapter = new GoodsAdapter();
		((HeaderGridView) goodsListView.getRefreshableView())
				.setAdapter(goodsAdapter);
		((HeaderGridView) goodsListView.getRefreshableView())
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Opens the detail screen for the tapped goods. classId + "" sends the
						// text "null" when the screen was opened without a class id.
						String gid = ((GoodsItem) parent
								.getItemAtPosition(position)).getGoodsId();
						Intent intent = new Intent();
						intent.setClass(activity, NewGoodsDetailActivity.class);
						intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", gid);
						intent.putExtra("scene_type", "cat");
						intent.putExtra("ad_id", classId + "");
						activity.startActivity(intent);
					}
				});

		// Scroll handling drives paging: reaching near the bottom asks for the next page through
		// loadPage.
		goodsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {
				Log.d("GoodsListFragment", "scrollState:"
						+ scrollState);
				// When scrolling stops, the first visible
				// position is recorded and the grid is rebound.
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
				// With fewer than 5 entries, paging is never triggered, so an emptied or short
				// list does not request more.
				if (totalItemCount < 5) {
					return;
				}
				// Loads more when at most 3 entries remain below the visible ones. For example, a
				// total of 20, first 12 and visible 6 leaves 2, so loadPage(pageNo) runs, and
				// loadPage drops repeats while that request is still running.
				if (totalItemCount
						- (firstVisibleItem + visibleItemCount) <= 3)
					loadPage(pageNo);
			}
		});

		// 下拉刷新
		goodsListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Pulling down reloads from page 1 with the current filters and sort.
						loadPage(0);
					}

					@Override
					public void onLoadMore() {

					}
				});

		// Simulated tap on the default sort. It marks that layout selected, sets orderBy to
		// cz_collect_count and loads page 1, which is the first list request of the screen.
		sortListener.onClick(sortDefaultLayout);

		titleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the title starts the screen from AgentActivity.newIntent and closes this
				// activity.
				startActivity(AgentActivity.newIntent(activity, 260));
				activity.finish();

			}
		});
		// 初始化dropmenu
		dropDownMenu.setDropDownMenu(Arrays.asList(tabTitles), dropViews,
				goodsListView);
	}

	// 先定义Listener
	private View.OnClickListener sortListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A tap while a list request is running only cancels that request and returns, so the
			// sort stays as it was and the tap has to be repeated.
			if (loadTask != null && loadTask.running) {
				loadTask.onCancelled(); // 正在刷新终止
				return;
			} else if (selectedSortView != null && selectedSortView == v
					&& v != sortPriceLayout && v != sortSalesLayout) {
				// A repeated tap on the already selected default or hot layout is ignored; price
				// and sales fall through so that each tap can reverse their order.
				return;
			} else if (selectedSortView != null)
				selectedSortView.setSelected(false);
			selectedSortView = v;
			// Each branch clears defaultSort, so loads started from here use GoodsListRequest.
			if (v == sortDefaultLayout) {
				defaultSort = false;
				orderBy = "cz_collect_count";
			} else if (v == sortHotLayout) {
				defaultSort = false;
				orderBy = "uptime desc";
			} else if (v == sortSalesLayout) {
				defaultSort = false;
				// Sales toggles: from any other order the first tap gives buy_count desc, a second
				// tap gives buy_count asc, and a third gives desc again.
				if (TextUtils.equals("buy_count desc", orderBy)) {
					orderBy = "buy_count asc";
				} else {
					orderBy = "buy_count desc";
				}

			} else if (v == sortPriceLayout) {
				defaultSort = false;
				// Price toggles the other way round: the first tap gives price asc and the second
				// gives price desc.
				if (TextUtils.equals(orderBy, "price asc"))
					orderBy = "price desc";
				else
					orderBy = "price asc";
			}
			// Marking v after unselecting the previous view keeps exactly one sort layout
			// highlighted.
			v.setSelected(true);
			loadPage(0);
		}

	};

	private void loadPage(int page) {
		// Only one list request runs at a time. A further page asked for while loadTask is running
		// is dropped, so repeated scroll events cannot fetch the same page twice; a reload from
		// page 1 cancels the running request instead.
		if (loadTask != null && loadTask.running) {
			if (page != 0) {
				return;
			}
			loadTask.onCancelled();
		}
		// pageNo becomes the page being requested. loadPage(0) asks for page 1, and a scroll call
		// loadPage(pageNo) made after page 3 asks for page 4.
		this.pageNo = page + 1;
		// Page 1 starts from an empty list, so results from a new filter or sort do not mix with
		// old ones. It also starts the refresh indicator, which the response handler stops with
		// onRefreshComplete.
		if (pageNo == 1) {
			goodsList.clear();
			goodsAdapter.notifyDataSetChanged();
			goodsListView.startRefreshing();
		}
		// A new ApiTask per load makes loadTask.running describe only the latest list request.
		loadTask = new ApiTask();
		if (defaultSort)
			ApiClient.execute(loadTask, new SalesListRequest());
		else
			ApiClient.execute(loadTask, new GoodsListRequest());
	}

	@Override
	public void onClick(View v) {
		// The back view finishes the hosting activity; super.onClick still runs for every view,
		// back included.
		if (v.getId() == R.id.fragment_goods_list_back) {
			getActivity().finish();
		}
		super.onClick(v);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title from EXTRA_TITLE is applied again on each resume.
		titleView.setText(title);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	// 分类
	private void parseCategories(JSONArray jsonArray) {
		if (jsonArray != null && jsonArray.length() > 0) {
			categoryNames.add("全部");
			// "全部" is paired with classId, so choosing it goes back to the entry category; both
			// lists are appended to without being cleared first.
			categoryIds.add(classId);
			// This check runs before the loop, so it uses whatever checkedCategoryIndex holds at
			// that point, 0 on the first response.
			if (TextUtils.equals(categoryId, classId)) {
				categoryAdapter.setCheckItem(checkedCategoryIndex);
			}
			for (int i = 0; i < jsonArray.length(); i++) {
				currentItem = jsonArray.optJSONObject(i);
				// The entry category itself is skipped, so it appears only as "全部".
				if (classId != null
						&& classId.equals(currentItem.optString("cat_id"))) {
					continue;
				}
				CategoryItem item = new CategoryItem();
				item.setId(currentItem.optString("cat_id"));
				item.setName(currentItem.optString("cat_name"));
				categories.add(item);

				categoryNames.add(currentItem.optString("cat_name"));
				categoryIds.add(currentItem.optString("cat_id"));
				// checkedCategoryIndex takes the JSON array index i of the entry whose cat_id
				// matches categoryId.
				if (TextUtils.equals(categoryId, currentItem.optString("cat_id"))) {
					checkedCategoryIndex = i;
				}
			}

			Intent intent = activity.getIntent();
			String catNum = intent.getStringExtra("cat_num");
			String catCount = intent.getStringExtra("cat_count");
			// When the cat_num extra is "1" or the cat_count extra is "2", the category tab shows
			// title and cannot be opened.
			if ("1".equals(catNum) || "2".equals(catCount)) {
				dropDownMenu.setTabText(title, 0);
				dropDownMenu.setTabClickable(false, 0);
			}
			// 添加下拉框的选择项
			dropDownMenu.setTabText(title, 0);
			categoryAdapter.setCheckItem(checkedCategoryIndex);

		} else {
			// With no categories, the tab shows title and is disabled; an empty title leaves the
			// tab unchanged.
			if (StringUtils.isNotEmpty(title)) {
				dropDownMenu.setTabText(title, 0);
				dropDownMenu.setTabClickable(false, 0);
			}
		}

	}

	// 品牌
	private void parseBrands(JSONArray jsonArray) {
		// "全部" is added to the names only, then each entry adds one name and one id, so ids stay
		// one position behind names, as the brand click handler expects.
		if (jsonArray != null && jsonArray.length() > 0) {
			brandNames.add("全部");
			JSONObject item;
			BrandItem brandItem;
			for (int i = 0; i < jsonArray.length(); i++) {
				item = jsonArray.optJSONObject(i);
				brandItem = new BrandItem();
				brandItem.setId(item.optString("brand_id"));
				brandItem.setName(item.optString("brand_name"));
				brands.add(brandItem);

				brandNames.add(item.optString("brand_name"));
				brandIds.add(item.optString("brand_id"));
			}
		}
	}

	// 国家
	private void parseCountries(JSONArray jsonArray) {
		// Same pattern as parseBrands, using czcountry_id and czcountry_name.
		if (jsonArray != null && jsonArray.length() > 0) {
			countryNames.add("全部");
			JSONObject item;
			CountryItem countryItem;
			for (int i = 0; i < jsonArray.length(); i++) {
				item = jsonArray.optJSONObject(i);
				countryItem = new CountryItem();
				countryItem.setId(item.optString("czcountry_id"));
				countryItem.setName(item.optString("czcountry_name"));
				countries.add(countryItem);

				countryNames.add(item.optString("czcountry_name"));
				countryIds.add(item.optString("czcountry_id"));
			}
		}
	}

	// 商城
	private void parseStorehouses(JSONArray jsonArray) {
		// Same pattern as parseBrands, using storehouse_id and storehouse_name.
		if (jsonArray != null && jsonArray.length() > 0) {
			storehouseNames.add("全部");
			JSONObject item;
			StorehouseItem storehouseItem;
			for (int i = 0; i < jsonArray.length(); i++) {
				item = jsonArray.optJSONObject(i);
				storehouseItem = new StorehouseItem();
				storehouseItem.setId(item.optString("storehouse_id"));
				storehouseItem.setName(item.optString("storehouse_name"));
				storehouses.add(storehouseItem);

				storehouseNames.add(item.optString("storehouse_name"));
				storehouseIds.add(item.optString("storehouse_id"));
			}
		}
	}

	// 商品
	private void parseGoodsItems(JSONObject json) {
		// Appends one GoodsItem per entry of the item array; missing strings become empty through
		// optString and missing flags become false. An absent or empty array changes nothing, so a
		// page past the end leaves the list as it is.
		JSONArray items = json.optJSONArray("item");
		if (items != null && items.length() > 0) {
			for (int i = 0; i < items.length(); i++) {
				final JSONObject item = items.optJSONObject(i);
				GoodsItem goodsItem = new GoodsItem();
				goodsItem.setPrice(item.optString("price"));
				goodsItem.setName(item.optString("name"));
				goodsItem.setGoodsId(item.optString("goods_id"));
				goodsItem.setProductId(item.optString("product_id"));
				goodsItem.setImageDefault(item.optString("image_default"));

				goodsItem.setMktPrice(item.optString("mktprice"));
				goodsItem.setThreePrice(item.optString("three_price"));
				goodsItem.setStorehouseName(item.optString("storehouse_name"));

				goodsItem.setCzPic(item.optString("czpic"));
				goodsItem.setThreeCurrencyType(item
						.optString("three_currency_type"));
				goodsItem.setThreeFlag(item.optString("three_flag"));
				goodsItem.setThreePriceDisplay(item
						.optString("three_price_display"));
				goodsItem.setDiscount(item.optString("discount"));
				goodsItem.setHotSale(item.optBoolean("is_hot_sale"));
				goodsItem.setCollected(item.optBoolean("is_collect_flag"));
				// Tags stay a raw JSONArray, which getView reads for the corner badges; the value
				// is null when the field is missing.
				goodsItem.setTags(item.optJSONArray("tags"));
				goodsList.add(goodsItem);
			}
			goodsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * favorited is the state the item had when its cell was bound: true sends del_fav and false
	 * sends add_fav. pos is the index in goodsList that is flipped after success.
	 */
	public void updateFavorite(String gid, boolean favorited, int pos) {
		if (favorited) {
			ApiClient.execute(new ApiTask(), new RemoveFavoriteTask(gid, pos));
		} else {
			ApiClient.execute(new ApiTask(), new AddFavoriteTask(gid, pos));
		}
	}

	// 收藏
	private class AddFavoriteTask implements ApiCallback {
		private String gid;
		private int position = -1;

		public AddFavoriteTask(String gid, int pos) {
			this.gid = gid;
			this.position = pos;
		}

		@Override
		public ApiRequest buildRequest() {
			// The loading dialog shown here is hidden in onResponse, so it stays up until the
			// answer arrives.
			showLoadingDialog();
			return new ApiRequest("mobileapi.member.add_fav").addParam("gid",
					gid);
		}

		@Override
		public void onResponse(String response) {
			hideLoadingDialog();
			try {
				final JSONObject json = new JSONObject(response);

				// On success, the row is marked collected only if its index is still below the
				// adapter count, and then the returned data is saved through ApiClient.saveData.
				if (ApiClient.checkResponse(activity, json)) {
					if (goodsAdapter != null
							&& goodsAdapter.getCount() > position) {
						goodsAdapter.setFavoriteAt(position, true);
					}
					ApiClient.saveData(activity, json.optString("data"));
				}
			} catch (Exception excpt) {
				// A response that cannot be parsed is only logged, and the row keeps its old icon.
				excpt.printStackTrace();
			}
		}
	}

	// 取消收藏
	private class RemoveFavoriteTask implements ApiCallback {
		private String gid;
		private int position = -1;

		public RemoveFavoriteTask(String gid, int pos) {
			this.gid = gid;
			this.position = pos;
		}

		@Override
		public void onResponse(String response) {
			hideLoadingDialog();
			try {
				final JSONObject json = new JSONObject(response);
				// Mirrors adding, except the data is saved first and position -1 is skipped before
				// the row is cleared.
				if (ApiClient.checkResponse(activity, json)) {
					ApiClient.saveData(activity, json.optString("data"));
					if (goodsAdapter != null && position != -1
							&& goodsAdapter.getCount() > position) {
						goodsAdapter.setFavoriteAt(position, false);
					}
				}
			} catch (Exception excpt) {
				excpt.printStackTrace();
			}
		}

		@Override
		public ApiRequest buildRequest() {
			showLoadingDialog();
			ApiRequest reqquest = new ApiRequest("mobileapi.member.del_fav");
			reqquest.addParam("gid", gid);
			return reqquest;
		}
	}

	// 商品列表项
	class GoodsViewHolder {
		/**
		 * Views of one grid cell, looked up once in getView and stored as the cell's tag for
		 * reuse.
		 */
		ImageView goodsImage = null;
		TextView titleView = null;
		TextView discountView = null;
		TextView priceView = null;
		TextView foreignPriceView = null;
		ImageView countryFlag = null;
		TextView storehouseView = null;
		LinearLayout parentLayout = null;
		ImageView likeButton = null;
		ImageView hotTopLeft = null;
		ImageView hotTopRight = null;
		ImageView hotBottomLeft = null;
		ImageView hotBottomRight = null;
	}

	/**
	 * Renders the outer goodsList directly: count, items and positions all refer to that list, so
	 * any change to it has to be followed by notifyDataSetChanged.
	 */
	private class GoodsAdapter extends BaseAdapter {

		/**
		 * Sets the outer imageOptions shared by every image load: one placeholder for loading,
		 * empty URI and failure, exact scaling, memory and disk caching, and RGB_565 bitmaps.
		 */
		public GoodsAdapter() {
			imageOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.jiazaitu)
					.showImageForEmptyUri(R.drawable.jiazaitu)
					.showImageOnFail(R.drawable.jiazaitu)
					.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
		}

		/**
		 * Flips one item's collected flag and redraws; an index at or past the end of the list is
		 * ignored.
		 */
		public void setFavoriteAt(int index, boolean favorited) {
			if (goodsList == null || goodsList.size() <= index) {
				return;
			}
			GoodsItem item = goodsList.get(index);
			if (item == null) {
				return;
			}
			item.setCollected(favorited);
			goodsList.set(index, item);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return goodsList.size();
		}

		public GoodsItem getGoodsAt(int position) {
			return goodsList.get(position);
		}

		@Override
		public Object getItem(int position) {
			return getGoodsAt(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are simply positions, so they change whenever the list is cleared.
			return position;
		}

	
		@SuppressLint({ "SetTextI18n", "InflateParams" })
		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			GoodsViewHolder holder = null;
			// A new cell is inflated and its views are cached in a holder; a recycled cell reuses
			// the holder from its tag.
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
				holder.hotTopRight = (ImageView) convertView
						.findViewById(R.id.hot_sale_tr);
				holder.hotTopLeft = (ImageView) convertView
						.findViewById(R.id.hot_sale_tl);
				holder.hotBottomRight = (ImageView) convertView
						.findViewById(R.id.hot_sale_br);
				holder.hotBottomLeft = (ImageView) convertView
						.findViewById(R.id.hot_sale_bl);
				holder.likeButton = (ImageView) convertView
						.findViewById(R.id.goods_detail_like);
				convertView.setTag(holder);
			} else {
				holder = (GoodsViewHolder) convertView.getTag();
			}
			final GoodsItem goods = goodsList.get(pos);
			// The image side is a third of (screenWidth - 30) and each corner badge a tenth, by
			// integer division, before dpToPx. For example, a screenWidth of 390 gives 120 and 36.
			final int bigWidth = StringUtils.dpToPx(activity,
					(AgentApplication.screenWidth - 30) / 3);
			final int cornerWidth = StringUtils.dpToPx(activity,
					(AgentApplication.screenWidth - 30) / 10);
			ViewGroup.LayoutParams mainLayoutParams = holder.goodsImage
					.getLayoutParams();
			ViewGroup.LayoutParams imageBlParams = holder.hotBottomLeft
					.getLayoutParams();
			ViewGroup.LayoutParams imageBrParams = holder.hotBottomRight
					.getLayoutParams();
			ViewGroup.LayoutParams imageTlParams = holder.hotTopLeft
					.getLayoutParams();
			ViewGroup.LayoutParams imageTrParams = holder.hotTopRight
					.getLayoutParams();
			// Both sizes are square and are set on every bind, recycled cells included.
			mainLayoutParams.width = bigWidth;
			mainLayoutParams.height = bigWidth;

			imageBlParams.width = cornerWidth;
			imageBlParams.height = cornerWidth;
			imageBrParams.width = cornerWidth;
			imageBrParams.height = cornerWidth;
			imageTlParams.width = cornerWidth;
			imageTlParams.height = cornerWidth;
			imageTrParams.width = cornerWidth;
			imageTrParams.height = cornerWidth;
			holder.goodsImage.setLayoutParams(mainLayoutParams);
			holder.hotBottomLeft.setLayoutParams(imageBlParams);
			holder.hotBottomRight.setLayoutParams(imageBrParams);
			holder.hotTopLeft.setLayoutParams(imageTlParams);
			holder.hotTopRight.setLayoutParams(imageTrParams);

			ImageLoader.getInstance().displayImage(goods.getImageDefault(),
					holder.goodsImage, imageOptions);
			holder.titleView.setText(goods.getName());
			holder.priceView.setText("￥" + goods.getPrice());
			// An empty or non-numeric discount fails to parse and stays 0.0, which hides the
			// label. Only values strictly between 0 and 10 are shown: "8.5" gives 8.5折, while "10"
			// is hidden.
			Double discount = 0.0;
			try {
				discount = Double.valueOf(goods.getDiscount());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (discount > 0 && discount < 10) {
				holder.discountView.setText(goods.getDiscount() + "折");
				holder.discountView.setVisibility(View.VISIBLE);
			} else {
				holder.discountView.setVisibility(View.GONE);
			}
			// The foreign price shows only when three_flag is yes, currency and price are
			// non-empty and three_price_display is "true", for example "(100USD)"; INVISIBLE keeps
			// the view's space in the layout.
			if (StringUtils.isNotEmpty(goods.getThreeFlag()) && "yes".equals(goods.getThreeFlag())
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
					holder.countryFlag, imageOptions);
			// Tapping anywhere in the cell opens the same detail screen, with the same extras, as
			// the grid's item click.
			holder.parentLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String gid = goods.getGoodsId();
					Intent intent = new Intent();
					intent.setClass(activity, NewGoodsDetailActivity.class);
					intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", gid);
					intent.putExtra("scene_type", "cat");
					intent.putExtra("ad_id", classId + "");
					activity.startActivity(intent);
				}
			});
			// All four corner badges are hidden first because a recycled cell may still show the
			// previous goods' badges. A tag then shows only when its params hold both tag_image
			// and a pic_loc of tl, tr, bl or br, and a later tag for the same corner replaces the
			// earlier image.
			holder.hotTopLeft.setVisibility(View.GONE);
			holder.hotTopRight.setVisibility(View.GONE);
			holder.hotBottomLeft.setVisibility(View.GONE);
			holder.hotBottomRight.setVisibility(View.GONE);
			if (goods.getTags() != null) {
				JSONArray tags = goods.getTags();
				for (int i = 0; i < tags.length(); i++) {
					JSONObject tag = tags.optJSONObject(i);
					JSONObject object = tag.optJSONObject("params");
					if (object != null) {
						String imageUrl = object.optString("tag_image");
						String picLoc = object.optString("pic_loc");
						if (StringUtils.isNotEmpty(imageUrl) && StringUtils.isNotEmpty(picLoc)) {
							if ("tl".equals(picLoc)) {
								holder.hotTopLeft.setVisibility(View.VISIBLE);
								ImageLoader.getInstance().displayImage(
										imageUrl, holder.hotTopLeft, imageOptions);
							} else if ("tr".equals(picLoc)) {
								holder.hotTopRight.setVisibility(View.VISIBLE);
								ImageLoader.getInstance().displayImage(
										imageUrl, holder.hotTopRight, imageOptions);
							} else if ("bl".equals(picLoc)) {
								holder.hotBottomLeft.setVisibility(View.VISIBLE);
								ImageLoader.getInstance().displayImage(
										imageUrl, holder.hotBottomLeft, imageOptions);
							} else if ("br".equals(picLoc)) {
								holder.hotBottomRight.setVisibility(View.VISIBLE);
								ImageLoader.getInstance().displayImage(
										imageUrl, holder.hotBottomRight, imageOptions);
							}
						}
					}
				}
			}
			// favorited and pos are captured at bind time; once a favorite request succeeds,
			// setFavoriteAt redraws the cell, which rebinds both the icon and the captured state.
			boolean favorited = goods.isCollected();
			if (favorited) {
				holder.likeButton.setImageResource(R.drawable.collectioned);
			} else {
				holder.likeButton.setImageResource(R.drawable.collection);
			}
			holder.likeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateFavorite(goods.getGoodsId(), favorited, pos);
				}
			});
			return convertView;
		}
	}

	// 网络请求
	class FilterRequest implements ApiCallback {

		/**
		 * Fills the four drop panels from the cat, brand, country and storehouse arrays under
		 * data; a failed check or missing data leaves the panels empty.
		 */
		@Override
		public void onResponse(String response) {
			try {
				// hideLoadingDialog runs first inside the try, so the indicator is cleared even if
				// parsing later throws.
				hideLoadingDialog();
				goodsListView.onRefreshComplete();
				final JSONObject json = new JSONObject(response);
				if (ApiClient.checkResponse(activity, json)) {
					final JSONObject data = json.optJSONObject("data");
					if (data == null) {
						return;
					}

					JSONArray jsonArrayCateogories = data.optJSONArray("cat");
					if (jsonArrayCateogories != null && jsonArrayCateogories.length() > 0)
						jsonArrayCateogories.getJSONObject(0).optString("cat_name");
					JSONArray jsonArrayBrands = data.optJSONArray("brand");
					JSONArray jsonArrayCountries = data
							.optJSONArray("country");
					JSONArray jsonArrayStorehouses = data
							.optJSONArray("storehouse");

					if (data != null) {
						// Categories are parsed first; parseCategories also sets the text and
						// clickability of the category tab.
						parseCategories(jsonArrayCateogories);
						parseBrands(jsonArrayBrands);
						parseCountries(jsonArrayCountries);
						parseStorehouses(jsonArrayStorehouses);
						categoryAdapter.notifyDataSetChanged();
						brandAdapter.notifyDataSetChanged();
						countryAdapter.notifyDataSetChanged();
						storehouseAdapter.notifyDataSetChanged();
					}
				}
			} catch (Exception excpt) {
				excpt.printStackTrace();
			}
		}

		@Override
		public ApiRequest buildRequest() {
			// Each filter field is added only when it is non-empty; page_no is "0" because this
			// runs from initView before any load.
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
			if (!TextUtils.isEmpty(keywords))
				request.addParam("search_keyword", keywords);
			if (!TextUtils.isEmpty(orderBy))
				request.addParam("orderby", orderBy);
			if (!TextUtils.isEmpty(virtualCatId))
				request.addParam("virtual_cat_id", virtualCatId);
			if (!TextUtils.isEmpty(barcode)) {
				request.addParam("cz_barcode", barcode);
			}
			request.addParam("son_object", "json");

			return request;
		}
	}

	class GoodsListRequest implements ApiCallback {

		/**
		 * Goods sit under data.items.item and are appended by parseGoodsItems; a failed check or a
		 * missing part adds nothing but still stops the refresh indicator.
		 */
		@Override
		public void onResponse(String response) {
			try {
				hideLoadingDialog();
				goodsListView.onRefreshComplete();
				final JSONObject json = new JSONObject(response);
				if (ApiClient.checkResponse(activity, json)) {
					final JSONObject data = json.optJSONObject("data");
					if (data != null) {
						JSONObject items = data.optJSONObject("items");
						if (items != null) {
							parseGoodsItems(items);
						}
					}
				}
			} catch (Exception excpt) {
				excpt.printStackTrace();
			}
		}

		@Override
		public ApiRequest buildRequest() {
			// type_value and scene_type are sent from the intent extras as they came, and
			// current_scene_type is fixed to cat.
			ApiRequest request = new ApiRequest("mobileapi.goods.get_all_list");
			request.addParam("page_no", String.valueOf(pageNo));
			request.addParam("type_value", typeValue);
			request.addParam("scene_type", sceneType);
			request.addParam("current_scene_type", "cat");
			if (!TextUtils.isEmpty(categoryId))
				request.addParam("cat_id", categoryId);
			if (!TextUtils.isEmpty(brandId))
				request.addParam("brand_id", brandId);
			if (!TextUtils.isEmpty(countryId))
				request.addParam("country_id", countryId);
			if (!TextUtils.isEmpty(storehouseId))
				request.addParam("storehouse_id", storehouseId);
			if (!TextUtils.isEmpty(keywords))
				request.addParam("search_keyword", keywords);
			if (!TextUtils.isEmpty(orderBy))
				request.addParam("orderby", orderBy);
			if (!TextUtils.isEmpty(barcode)) {
				request.addParam("cz_barcode", barcode);
			}
			request.addParam("son_object", "json");

			return request;
		}
	}

	class SalesListRequest implements ApiCallback {

		/**
		 * Goods sit under data."0".goods. The parsing mirrors parseGoodsItems but does not set the
		 * hot-sale, collected or tags values, so those keep GoodsItem's defaults.
		 */
		@Override
		public void onResponse(String response) {
			try {
				hideLoadingDialog();
				goodsListView.onRefreshComplete();
				final JSONObject json = new JSONObject(response);
				if (ApiClient.checkResponse(activity, json)) {
					final JSONObject data = json.optJSONObject("data");
					if (data != null) {
						JSONObject items = data.optJSONObject("0");
						if (items != null) {
							JSONArray json2 = items.optJSONArray("goods");
							// An empty goods array returns before notifyDataSetChanged, which
							// leaves the list as it was.
							if (json2 == null || json2.length() < 1)
								return;
							for (int i = 0; i < json2.length(); i++) {
								final JSONObject item = json2.optJSONObject(i);
								GoodsItem goodsItem = new GoodsItem();
								goodsItem.setPrice(item.optString("price"));
								goodsItem.setName(item.optString("name"));
								goodsItem.setGoodsId(item.optString("goods_id"));
								goodsItem.setProductId(item
										.optString("product_id"));
								goodsItem.setImageDefault(item
										.optString("image_default"));

								goodsItem.setMktPrice(item.optString("mktprice"));
								goodsItem.setThreePrice(item.optString("three_price"));
								goodsItem.setStorehouseName(item.optString("storehouse_name"));

								goodsItem.setCzPic(item.optString("czpic"));
								goodsItem.setThreeCurrencyType(item.optString("three_currency_type"));
								goodsItem.setThreeFlag(item.optString("three_flag"));
								goodsItem.setThreePriceDisplay(item.optString("three_price_display"));
								goodsItem.setDiscount(item.optString("discount"));

								goodsList.add(goodsItem);
							}
							goodsAdapter.notifyDataSetChanged();
						}
					}
				}
			} catch (Exception excpt) {
				excpt.printStackTrace();
			}
		}

		@Override
		public ApiRequest buildRequest() {
			// Sends rule_id 1 and the same optional filters, including virtual_cat_id, but not the
			// barcode or the intent extras.
			ApiRequest request = new ApiRequest("mobileapi.salesgoods.sales_list");
			request.addParam("page_no", String.valueOf(pageNo));
			request.addParam("rule_id", "1");
			request.addParam("son_object", "json");
			if (!TextUtils.isEmpty(categoryId))
				request.addParam("cat_id", categoryId);
			if (!TextUtils.isEmpty(brandId))
				request.addParam("brand_id", brandId);
			if (!TextUtils.isEmpty(countryId))
				request.addParam("country_id", countryId);
			if (!TextUtils.isEmpty(storehouseId))
				request.addParam("storehouse_id", storehouseId);
			if (!TextUtils.isEmpty(keywords))
				request.addParam("search_keyword", keywords);
			if (!TextUtils.isEmpty(orderBy))
				request.addParam("orderby", orderBy);
			if (!TextUtils.isEmpty(virtualCatId))
				request.addParam("virtual_cat_id", virtualCatId);

			return request;
		}
	}

	
}
