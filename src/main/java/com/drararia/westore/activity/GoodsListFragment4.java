/*
 * Shows a list of goods that can be paged, filtered and sorted. onCreate reads the search inputs
 * from the launching intent. initView builds the views, sends one filter request that fills four
 * drop-down grids (category, brand, country, storehouse), then loads the first page through the
 * sort listener. Filter picks, sort clicks and pull-downs call loadPage(0), which clears the list
 * and requests page 1. Scrolling near the end calls loadPage with the stored page number to append
 * the next page. The request callbacks build parameters from the shared filter, sort and page
 * fields and parse the JSON reply into goods, which GoodsAdapter binds to rows.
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
import android.widget.ListView;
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
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshBase;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshListView;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsListFragment4 extends BaseFragment {

	/**
	 * keywords, classId, virtualCatId, title and barcode come from intent extras in onCreate. Null
	 * and empty both mean "not set": each buildRequest adds the matching parameter only when
	 * TextUtils.isEmpty is false. classId is also overwritten by the category grid.
	 */
	private String keywords;
	private String classId;
	private String virtualCatId;
	private String title;
	private String barcode;
	private PullToRefreshListView pullRefreshListView;
	/**
	 * Row adapter over goods; every change to goods in this class is followed by
	 * notifyDataSetChanged on it.
	 */
	private BaseAdapter goodsAdapter;
	/**
	 * First visible row position, recorded each time scrolling comes to rest.
	 */
	private int scrollPosition;
	
	/**
	 * 当前调度任务
	 */
	private ApiTask currentTask;
	
	/**
	 * 筛选输入
	 */
	private String brandId;
	/**
	 * Like brandId, countryId and storehouseId start null, take an id from their grid, and are set
	 * to "" when the grid's first entry is picked; null and "" both leave the parameter out of
	 * requests.
	 */
	private String countryId;
	private String storehouseId;
	
	private LayoutInflater layoutInflater;
	
	/**
	 * 是否综合排列
	 */
	private boolean defaultSort = true;
	
	/**
	 * 排序
	 */
	private RelativeLayout hotSortView;
	private RelativeLayout salesSortView;;
	private RelativeLayout priceSortView;
	/**
	 * The sort header currently marked selected; it starts null, so the first programmatic click
	 * in initView has nothing to unmark.
	 */
	private View selectedSortView;
	/**
	 * One value shared by all three headers, so a header flips direction only when the value still
	 * holds its own order. Example: with "price asc" set, a sales click gives "buy_count desc",
	 * not "buy_count asc".
	 */
	private String sortOrder;
	
	/**
	 * 页
	 */
	private int pageNo;
	
	/**
	 * Shows title, which is set again on each onResume; tapping it leaves this screen.
	 */
	private TextView titleView;
	
	/**
	 * 图片描述
	 */
	private DisplayImageOptions imageOptions = null;
	
	/**
	 * 商品
	 */
	private ArrayList<GoodsItem> goods = new ArrayList<GoodsItem>();
	
	/**
	 * 全部加载完成
	 */
	private boolean allLoaded = false;
	
	/**
	 * 加载更多
	 */
	private boolean loadingMore = false;
	
	/**
	 * 总结果
	 */
	private int totalResults = 0;
	
	// 下拉菜单
	private String tabTitles[] = { "分类", "品牌", "国家", "商城" };
	/**
	 * Popup views for the drop-down tabs, added in initView in the same order as tabTitles;
	 * setDropDownMenu pairs the two lists by index.
	 */
	private List<View> tabViews = new ArrayList<View>();

	DropDownMenu dropDownMenu;
	private ConstellationAdapter categoryAdapter;

	private ConstellationAdapter brandAdapter;

	private ConstellationAdapter countryAdapter;

	private ConstellationAdapter storehouseAdapter;
	/**
	 * Parsed filter items. The parse methods only append to these lists, so they hold the contents
	 * of the single filter reply requested in initView.
	 */
	private ArrayList<CategoryItem> categories = new ArrayList<CategoryItem>();
	private ArrayList<BrandItem> brands = new ArrayList<BrandItem>();
	private ArrayList<CountryItem> countries = new ArrayList<CountryItem>();
	private ArrayList<StorehouseItem> storehouses = new ArrayList<StorehouseItem>();
	/**
	 * Parallel lists for the grids. Each names list gets a catch-all label at index 0 when its
	 * array is non-empty, while the ids list does not, so grid position p maps to ids.get(p - 1).
	 * Example: names [label, A, B] with ids [idA, idB]; tapping position 2 selects idB.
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
	 * Reads the search inputs from the host activity's intent before any view exists; initView and
	 * all three request builders depend on these fields.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar.setShowTitleBar(false);
		titleBar.setShowHomeView(true);

		Intent intent = activity.getIntent();
		keywords = intent.getStringExtra("com.drararia.westore.EXTRA_KEYWORDS");
		classId = intent.getStringExtra("com.drararia.westore.EXTRA_CLASS_ID");
		virtualCatId = intent.getStringExtra("com.drararia.westore.EXTRA_VITUAL_CATE");
		// The barcode uses a different extra key from the other inputs and is sent only by the
		// general goods and filter requests.
		title = intent.getStringExtra("com.drararia.westore.EXTRA_TITLE");	
		barcode = intent.getStringExtra("cz_barcode");	
		layoutInflater = activity.getLayoutInflater();
		ViewUtils.inject(activity);
	}

	@Override
	@SuppressLint("InflateParams")
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.initView(inflater, container, savedInstanceState);
		// Setup order matters: sort headers get their listener, the filter request starts, the
		// four grids get adapters and click handlers, the goods list is built, then a programmatic
		// sales click loads page 1, and the drop-down menu is assembled last.
		rootView = inflater.inflate(R.layout.fragment_virtual_cat, null);
		
		// 初始化下拉
		dropDownMenu = (DropDownMenu) findViewById(R.id.dropDownMenu);
		pullRefreshListView = (PullToRefreshListView) findViewById(R.id.main_goods_list_listview);

		// 返回
		findViewById(R.id.fragment_goods_list_back).setOnClickListener(this);
		
		// 标题
		titleView = (TextView) findViewById(R.id.fragment_goods_list_title);

		// 排序
		priceSortView = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_price);
		priceSortView.setOnClickListener(sortClickListener);

		salesSortView = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_sales);
		salesSortView.setOnClickListener(sortClickListener);

		hotSortView = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_hot);
		hotSortView.setOnClickListener(sortClickListener);
		
		// 初始化筛选
		ApiClient.execute(new ApiTask(), new ApiCallback[]{ new FilterCallback() });
		
		// 初始化筛选
		View categoryView = getLayoutInflater().inflate(R.layout.custom_layout, null);
		// The four grid blocks are inflated from the same layout and found by the same id; they
		// differ only in the name list and adapter they use.
		GridView categoryGridView = (GridView) ViewUtils.findView(categoryView, R.id.constellation);
		categoryAdapter = new ConstellationAdapter(activity, categoryNames);
		categoryGridView.setAdapter(categoryAdapter);
		
		// 初始化筛选
		View brandView = getLayoutInflater().inflate(R.layout.custom_layout, null);
		GridView brandGridView = (GridView) ViewUtils.findView(brandView, R.id.constellation);
		brandAdapter = new ConstellationAdapter(activity, brandNames);
		brandGridView.setAdapter(brandAdapter);
				
		// 初始化筛选
		View countryView = getLayoutInflater().inflate(R.layout.custom_layout, null);
		GridView countryGridView = (GridView) ViewUtils.findView(countryView, R.id.constellation);
		countryAdapter = new ConstellationAdapter(activity, countryNames);
		countryGridView.setAdapter(countryAdapter);
		
		// 初始化筛选
		View storehouseView = getLayoutInflater().inflate(R.layout.custom_layout, null);
		GridView storehouseGridView = (GridView) ViewUtils.findView(storehouseView, R.id.constellation);
		storehouseAdapter = new ConstellationAdapter(activity, storehouseNames);
		storehouseGridView.setAdapter(storehouseAdapter);

		// init popupViews
		tabViews.add(categoryView);
		tabViews.add(brandView);
		tabViews.add(countryView);
		tabViews.add(storehouseView);
				
		categoryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				categoryAdapter.setCheckItem(position);
				// Position 0 restores the tab's own title and clears classId; any other position
				// shows the picked name and takes the id one slot back, then the list reloads from
				// page 1.
				dropDownMenu.setTabText(position == 0 ? tabTitles[0] : categoryNames.get(position));
				dropDownMenu.closeMenu();

				if(position == 0) {
					classId = "";
				} else {
					classId = categoryIds.get(position - 1);
				}
				loadPage(0);
			}
		});
		
		brandGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Same pattern as the category grid, applied to brandId and the second tab title.
				brandAdapter.setCheckItem(position);
				dropDownMenu.setTabText(position == 0 ? tabTitles[1] : brandNames.get(position));
				dropDownMenu.closeMenu();

				if(position == 0) {
					brandId = "";
				} else {
					brandId = brandIds.get(position - 1);
				} 
				loadPage(0);
			}
		});
		
		countryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Same pattern as the category grid, applied to countryId and the third tab title.
				countryAdapter.setCheckItem(position);
				dropDownMenu.setTabText(position == 0 ? tabTitles[2] : countryNames.get(position));
				dropDownMenu.closeMenu();
				
				if(position == 0) {
					countryId = "";
				} else {
					countryId = countryIds.get(position - 1);
				} 
				loadPage(0);
			}
		});
		
		storehouseGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Same pattern as the category grid, applied to storehouseId and the fourth tab
				// title.
				storehouseAdapter.setCheckItem(position);
				dropDownMenu.setTabText(position == 0 ? tabTitles[3] : storehouseNames.get(position));
				dropDownMenu.closeMenu();

				if(position == 0) {
					storehouseId = "";
				} else {
					storehouseId = storehouseIds.get(position - 1);
				}
				loadPage(0);
			}
		});	

		// The list found by id above is replaced here by a freshly inflated one; this instance
		// gets the adapter and listeners and becomes the drop-down menu's content view.
		pullRefreshListView = (PullToRefreshListView) layoutInflater.inflate(R.layout.main_goods_list_listview, null);
		goodsAdapter = new GoodsAdapter();
		((ListView) pullRefreshListView.getRefreshableView()).setAdapter(goodsAdapter);
		((ListView) pullRefreshListView.getRefreshableView()).setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition on the parent resolves the tapped row to its GoodsItem; the
				// goods id is passed to the detail screen under the class-id extra key.
				String strGoodsId = ((GoodsItem) parent.getItemAtPosition(position)).getGoodsId();
				
				Intent intent = new Intent();
				intent.setClass(activity, NewGoodsDetailActivity.class);
				intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", strGoodsId);
				activity.startActivity(intent);
			}
		});
		
		pullRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.d("GoodsListFragment", "scrollState:" + scrollState);
				// Once scrolling stops, the first visible position is stored and the visible rows
				// are rebound.
				if(scrollState == SCROLL_STATE_IDLE) {
					scrollPosition = ((ListView) pullRefreshListView.getRefreshableView()).getFirstVisiblePosition();
					goodsAdapter.notifyDataSetChanged();
					Log.d("GoodsListFragment", "position:" + scrollPosition);
				}
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Asks for the next page when at most 3 rows remain below the visible ones. This
				// happens only for lists of 5 or more rows, with no request pending (loadingMore)
				// and the end not yet reached. Example: 20 rows, first visible 14 and 4 visible
				// leaves 2 below, so loadPage(pageNo) requests page pageNo + 1.
				if(totalItemCount >= 5) {
					if(!loadingMore && !allLoaded) {
						if(totalItemCount - (firstVisibleItem + visibleItemCount) <= 3) {
							loadPage(pageNo);
						}
					}
				}
			}
		});

		
		pullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A pull-down always reloads from page 1 with the current filters and sort.
				loadPage(0);
			}

			@Override
			public void onLoadMore() {
				
			}
		});

		// Selecting the sales header programmatically sets sortOrder to "buy_count desc" and calls
		// loadPage(0). This must follow the setup of goodsAdapter and pullRefreshListView, because
		// loadPage uses both.
		sortClickListener.onClick(salesSortView);
		
		titleView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Because this activity finishes right after starting the new one, going back from
				// that screen does not return here.
				startActivity(AgentActivity.newIntent(activity, 260));
				activity.finish();
			}
		});
		
		// Titles and popup views are paired by index, and the goods list is the content shown
		// under the tabs.
		dropDownMenu.setDropDownMenu(Arrays.asList(tabTitles), tabViews, pullRefreshListView);
	}
	
	/**
	 * 派发分页
	 * @param pageNo
	 */
	private void loadPage(int pageNo) {
		// Only one page request at a time. Further pages asked for while one is running are
		// dropped, not queued; a reload from page 1 cancels the running request instead.
		if(currentTask != null && currentTask.running) {
			if(pageNo != 0) {
				return;
			}
			currentTask.onCancelled();
		}
		
		// The argument is the number of pages already loaded, so the request is for the next one.
		// loadPage(0) asks for page 1; after page 2 the scroll listener's loadPage(this.pageNo)
		// asks for page 3. The field keeps the requested page, which buildRequest sends as
		// page_no.
		pageNo += 1;
		this.pageNo = pageNo;
		
		// Page 1 starts a fresh list: old rows are dropped and the view is told at once, the
		// refresh indicator starts, and allLoaded is cleared so scrolling can fetch again.
		if(pageNo == 1) {
			goods.clear();
			goodsAdapter.notifyDataSetChanged();
			pullRefreshListView.startRefreshing();
			allLoaded = false;
		}
		
		currentTask = new ApiTask();
		// defaultSort picks the endpoint: true uses the sales-list request, false the general
		// goods list. Every sort header click sets it to false.
		if(defaultSort) {
			ApiClient.execute(currentTask, new ApiCallback[]{ new SalesListCallback() });
		} else {
			ApiClient.execute(currentTask, new ApiCallback[]{ new AllGoodsCallback() });
		}
		
	}

	@Override
	public void onClick(View v) {
		// The back control finishes the host activity; the click is still passed on to the base
		// class afterwards.
		if(v.getId() == R.id.fragment_goods_list_back) {
			getActivity().finish();
		}
		super.onClick(v);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title from the intent is applied on each resume.
		titleView.setText(title);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Appends one entry per JSON object to categories, categoryNames and categoryIds. The
	 * catch-all label goes into names first only when the array is non-empty, so a null or empty
	 * array leaves all three lists unchanged and the grid shows nothing.
	 */
	private void parseCategories(JSONArray categoriesArray) {
		if (categoriesArray != null) {
			if (categoriesArray.length() > 0) {
				categoryNames.add("全部");
				for (int i = 0; i < categoriesArray.length(); ++i) {
					JSONObject obj = categoriesArray.optJSONObject(i);
					CategoryItem category = new CategoryItem();
					category.setId(obj.optString("cat_id"));
					category.setName(obj.optString("cat_name"));
					categories.add(category);
					categoryNames.add(obj.optString("cat_name"));
					categoryIds.add(obj.optString("cat_id"));
				}
			}
		}
	}
	
	/**
	 * Same shape as parseCategories, reading brand_id and brand_name into the brand lists.
	 */
	private void parseBrands(JSONArray brandsArray) {
		if (brandsArray != null) {
			if (brandsArray.length() > 0) {
				brandNames.add("全部");
				for (int i = 0; i < brandsArray.length(); ++i) {
					JSONObject obj = brandsArray.optJSONObject(i);
					BrandItem brand = new BrandItem();
					brand.setId(obj.optString("brand_id"));
					brand.setName(obj.optString("brand_name"));
					brands.add(brand);
					brandNames.add(obj.optString("brand_name"));
					brandIds.add(obj.optString("brand_id"));
				}
			}
		}
	}
	
	/**
	 * Same shape as parseCategories, reading czcountry_id and czcountry_name into the country
	 * lists.
	 */
	private void parseCountries(JSONArray countriesArray) {
		if (countriesArray != null) {
			if (countriesArray.length() > 0) {
				countryNames.add("全部");
				for (int i = 0; i < countriesArray.length(); ++i) {
					JSONObject obj = countriesArray.optJSONObject(i);
					CountryItem country = new CountryItem();
					country.setId(obj.optString("czcountry_id"));
					country.setName(obj.optString("czcountry_name"));
					countries.add(country);
					countryNames.add(obj.optString("czcountry_name"));
					countryIds.add(obj.optString("czcountry_id"));
				}
			}
		}
	}
	
	/**
	 * Same shape as parseCategories, reading storehouse_id and storehouse_name into the storehouse
	 * lists.
	 */
	private void parseStorehouses(JSONArray storehousesArray) {
		if (storehousesArray != null) {
			if (storehousesArray.length() > 0) {
				storehouseNames.add("全部");
				for (int i = 0; i < storehousesArray.length(); ++i) {
					JSONObject obj = storehousesArray.optJSONObject(i);
					StorehouseItem storehouse = new StorehouseItem();
					storehouse.setId(obj.optString("storehouse_id"));
					storehouse.setName(obj.optString("storehouse_name"));
					storehouses.add(storehouse);
					storehouseNames.add(obj.optString("storehouse_name"));
					storehouseIds.add(obj.optString("storehouse_id"));
				}
			}
		}
	}
	
	/**
	 * Reads the item array from a general goods-list reply, appends one GoodsItem per entry to the
	 * shared goods list, and refreshes the rows once after the loop. Missing fields become empty
	 * strings through optString; a missing or empty array leaves the list and adapter untouched.
	 */
	private void parseGoodsItems(JSONObject goodsData) {
		JSONArray goodsList = goodsData.optJSONArray("item");
		if (goodsList != null) {
			if (goodsList.length() > 0) {
				for (int i = 0; i < goodsList.length(); ++i) {
					JSONObject obj = goodsList.optJSONObject(i);
					GoodsItem goods = new GoodsItem();
					goods.setPrice(obj.optString("price"));
					goods.setName(obj.optString("name"));
					goods.setGoodsId(obj.optString("goods_id"));
					goods.setProductId(obj.optString("product_id"));
					goods.setImageDefault(obj.optString("image_default"));
					goods.setMktPrice(obj.optString("mktprice"));
					goods.setThreePrice(obj.optString("three_price"));
					goods.setStorehouseName(obj.optString("storehouse_name"));
					goods.setCzPic(obj.optString("czpic"));
					goods.setThreeCurrencyType(obj.optString("three_currency_type"));
					goods.setThreeFlag(obj.optString("three_flag"));
					goods.setThreePriceDisplay(obj.optString("three_price_display"));
					goods.setDiscount(obj.optString("discount"));
					GoodsListFragment4.this.goods.add(goods);
				}
				goodsAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * @功能 说明 更新数据
	 */
	class AllGoodsCallback implements ApiCallback {

		@Override
		public void onResponse(String content) {
			// loadingMore is cleared before any parsing, so a rejected or unparseable reply still
			// lets scrolling request again.
			loadingMore = false;
			try {
				// The dialog and refresh indicator are dismissed before the status check, so they
				// end even when checkResponse rejects the reply.
				GoodsListFragment4.this.hideLoadingDialog();
				GoodsListFragment4.this.pullRefreshListView.onRefreshComplete();
				JSONObject responseObject = new JSONObject(content);
				if (!ApiClient.checkResponse(activity, responseObject)) {
					return;
				}
				JSONObject responseData = responseObject.optJSONObject("data");
				if (responseData != null) {
					try {
						// A missing or non-numeric total_results throws NumberFormatException, and
						// totalResults keeps its previous value.
						GoodsListFragment4.this.totalResults = Integer.valueOf(responseData.optString("total_results"));
					} catch (NumberFormatException e) {
					}
					// The count is checked before this page is added, so the end is found only by
					// the reply to the request after the last page. Example: with total_results 25
					// and 25 goods shown, the next scroll request sets allLoaded and its items are
					// skipped. On page 1 a total of 0 also skips the items.
					if (goods.size() >= totalResults) {
						allLoaded = true;
						return;
					}
					
					JSONObject goodsData = responseData.optJSONObject("items");
					if (goodsData != null) {
						parseGoodsItems(goodsData);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public ApiRequest buildRequest() {
			// loadingMore is set here and cleared in onResponse; while it is true the scroll
			// listener requests no further pages.
			loadingMore = true;
			ApiRequest request = new ApiRequest("mobileapi.goods.get_all_list");
			// page_no is the 1-based page that loadPage stored before dispatch.
			request.addParam("page_no", String.valueOf(pageNo));
			if(!TextUtils.isEmpty(classId)) {
				request.addParam("cat_id", classId);
			}
			if(!TextUtils.isEmpty(brandId)) {
				request.addParam("brand_id", brandId);
			}
			if(!TextUtils.isEmpty(countryId)) {
				request.addParam("country_id", countryId);
			}
			if(!TextUtils.isEmpty(storehouseId)) {
				request.addParam("storehouse_id", storehouseId);
			}
			if(!TextUtils.isEmpty(keywords)) {
				request.addParam("search_keyword", keywords);
			}
			if(!TextUtils.isEmpty(sortOrder)) {
				request.addParam("orderby", sortOrder);
			}
			if(!TextUtils.isEmpty(virtualCatId)) {
				request.addParam("virtual_cat_id", virtualCatId);
			}
			if(!TextUtils.isEmpty(barcode)) {
				request.addParam("cz_barcode", barcode);
			}
			request.addParam("son_object", "json");
			return request;
		}
	}
	
	class SalesListCallback implements ApiCallback {

		@Override
		public void onResponse(String content) {
			loadingMore = false;
			try {
				GoodsListFragment4.this.hideLoadingDialog();
				GoodsListFragment4.this.pullRefreshListView.onRefreshComplete();
				JSONObject responseObject = new JSONObject(content);
				if (!ApiClient.checkResponse(activity, responseObject)) {
					return;
				}
				JSONObject responseData = responseObject.optJSONObject("data");
				if (responseData != null) {
					// Sales-list replies nest the goods under data, key "0", array goods. This
					// path does not read total_results, so it never sets allLoaded.
					JSONObject goodsData = responseData.optJSONObject("0");
					if (goodsData != null) {
						JSONArray goodsList = goodsData.optJSONArray("goods");
						if (goodsList != null) {
							if (goodsList.length() > 0) {
								for (int i = 0; i < goodsList.length(); ++i) {
									JSONObject obj = goodsList.optJSONObject(i);
									GoodsItem goods = new GoodsItem();
									goods.setPrice(obj.optString("price"));
									goods.setName(obj.optString("name"));
									goods.setGoodsId(obj.optString("goods_id"));
									goods.setProductId(obj.optString("product_id"));
									goods.setImageDefault(obj.optString("image_default"));
									goods.setMktPrice(obj.optString("mktprice"));
									goods.setThreePrice(obj.optString("three_price"));
									goods.setStorehouseName(obj.optString("storehouse_name"));
									goods.setCzPic(obj.optString("czpic"));
									goods.setThreeCurrencyType(obj.optString("three_currency_type"));
									goods.setThreeFlag(obj.optString("three_flag"));
									goods.setThreePriceDisplay(obj.optString("three_price_display"));
									goods.setDiscount(obj.optString("discount"));
									GoodsListFragment4.this.goods.add(goods);
								}
								goodsAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public ApiRequest buildRequest() {
			loadingMore = true;
			ApiRequest request = new ApiRequest("mobileapi.salesgoods.sales_list");
			request.addParam("page_no", String.valueOf(pageNo));
			request.addParam("rule_id", "1");
			request.addParam("son_object", "json");
			// Sends the same filter, keyword, sort and virtual-category parameters as the general
			// request, but no cz_barcode.
			if(!TextUtils.isEmpty(classId)) {
				request.addParam("cat_id", classId);
			}
			if(!TextUtils.isEmpty(brandId)) {
				request.addParam("brand_id", brandId);
			}
			if(!TextUtils.isEmpty(countryId)) {
				request.addParam("country_id", countryId);
			}
			if(!TextUtils.isEmpty(storehouseId)) {
				request.addParam("storehouse_id", storehouseId);
			}
			if(!TextUtils.isEmpty(keywords)) {
				request.addParam("search_keyword", keywords);
			}
			if(!TextUtils.isEmpty(sortOrder)) {
				request.addParam("orderby", sortOrder);
			}
			if(!TextUtils.isEmpty(virtualCatId)) {
				request.addParam("virtual_cat_id", virtualCatId);
			}
			
			return request;
		}
	}

	/**
	 * @功能 说明 获取筛选数据
	 */
	class FilterCallback implements ApiCallback {

		@Override
		public void onResponse(String content) {
			// Like the goods callbacks, this reply clears loadingMore and ends the dialog and
			// refresh indicator before its status check.
			loadingMore = false;
			try {
				GoodsListFragment4.this.hideLoadingDialog();
				GoodsListFragment4.this.pullRefreshListView.onRefreshComplete();
				JSONObject responseObject = new JSONObject(content);
				if (!ApiClient.checkResponse(activity, responseObject)) {
					return;
				}
				JSONObject responseData = responseObject.optJSONObject("data");
				JSONArray categoriesData = responseData.optJSONArray("cat");
				JSONArray brandsData = responseData.optJSONArray("brand");
				JSONArray countriesData = responseData.optJSONArray("country");
				JSONArray storehousesData = responseData.optJSONArray("storehouse");
				if (responseData != null) {
					// All four lists are filled first, then the four adapters are refreshed so the
					// grids show the new names.
					parseCategories(categoriesData);
					parseBrands(brandsData);
					parseCountries(countriesData);
					parseStorehouses(storehousesData);
					categoryAdapter.notifyDataSetChanged();
					brandAdapter.notifyDataSetChanged();
					countryAdapter.notifyDataSetChanged();
					storehouseAdapter.notifyDataSetChanged();
					
					if (responseData != null) {
						try {
							// total_results from the filter reply also sets totalResults; if goods
							// already holds at least that many, allLoaded is set and scrolling
							// stops requesting more.
							GoodsListFragment4.this.totalResults = Integer.valueOf(responseData.optString("total_results"));
						} catch (NumberFormatException e) {
						}
						if (goods.size() >= totalResults) {
							allLoaded = true;
							return;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public ApiRequest buildRequest() {
			loadingMore = true;
			ApiRequest request = new ApiRequest("mobileapi.goods.get_filter");
			// Built from the filter, sort and page fields as they stand when this request is
			// built.
			request.addParam("page_no", String.valueOf(pageNo));
			if(!TextUtils.isEmpty(classId)) {
				request.addParam("cat_id", classId);
			}
			if(!TextUtils.isEmpty(brandId)) {
				request.addParam("brand_id", brandId);
			}
			if(!TextUtils.isEmpty(countryId)) {
				request.addParam("country_id", countryId);
			}
			if(!TextUtils.isEmpty(storehouseId)) {
				request.addParam("storehouse_id", storehouseId);
			}
			if(!TextUtils.isEmpty(keywords)) {
				request.addParam("search_keyword", keywords);
			}
			if(!TextUtils.isEmpty(sortOrder)) {
				request.addParam("orderby", sortOrder);
			}
			if(!TextUtils.isEmpty(virtualCatId)) {
				request.addParam("virtual_cat_id", virtualCatId);
			}
			if(!TextUtils.isEmpty(barcode)) {
				request.addParam("cz_barcode", barcode);
			}
			request.addParam("son_object", "json");
			return request;
		}
	}
	
	/**
	 * 排序
	 */
	private View.OnClickListener sortClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// While a request runs, a click only cancels it; the selected header and sortOrder
			// stay unchanged until the next click.
			if (currentTask != null && currentTask.running) {
				currentTask.onCancelled();
				return;
			}
			
			// Clicking the hot sort view when it is already selected changes nothing and reloads nothing.
			if (selectedSortView != null && selectedSortView == v && v == hotSortView) {
				return;
			}
			
			// Only one header is marked selected at a time: the previous one is unmarked before
			// the new one is recorded.
			if (selectedSortView != null) {
				selectedSortView.setSelected(false);
			}
			selectedSortView = v;
			
			
			// Hot always sorts by "uptime desc"; sales and price flip direction on repeated
			// clicks. Example: sales from null gives "buy_count desc", then "buy_count asc", then
			// desc again; price starts at "price asc".
			if (v == hotSortView) {
				defaultSort = false;
				sortOrder = "uptime desc";
				
			} else if (v == salesSortView) {
				defaultSort = false;
				if (TextUtils.equals("buy_count desc", sortOrder)) {
					sortOrder = "buy_count asc";
				} else {
					sortOrder = "buy_count desc";
				}
				
			} else if (v == priceSortView) {
				defaultSort = false;
				if (TextUtils.equals(sortOrder, "price asc")) {
					sortOrder = "price desc";
				} else {
					sortOrder = "price asc";
				}
				
			} 
			
			v.setSelected(true);
			// A changed order always reloads from page 1.
			loadPage(0);
		}
	};
	
	/**
	 * Holds a row's child views and is stored on the row with setTag, so recycled rows skip the
	 * findViewById lookups.
	 */
	class GoodsViewHolder {
		ImageView ivGoods = null;
		TextView tvTitle = null;
		TextView tvDiscount = null;
		TextView tvPrice = null;
		TextView tvForeignCurrency = null;
		ImageView ivCountry = null;
		TextView tvStorehouse = null;
		LinearLayout llParent = null;
	}

	/**
	 * Reads the fragment's goods list directly, so count and rows follow it after each
	 * notifyDataSetChanged; item ids are simply positions.
	 */
	private class GoodsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return goods.size();
		}
		
		public GoodsItem getGoods(int position) {
			return goods.get(position);
		}

		@Override
		public Object getItem(int position) {
			return getGoods(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public GoodsAdapter() {
			// Builds the shared image options used for both the goods image and the country image:
			// one drawable for loading, empty URI and failure, exact scaling, memory and disk
			// caching, and RGB_565 bitmaps.
			imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.jiazaitu).showImageForEmptyUri(R.drawable.jiazaitu).showImageOnFail(R.drawable.jiazaitu).imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		}

		@Override
		@SuppressLint({"SetTextI18n", "InflateParams"})
		public View getView(int position, View convertView, ViewGroup parent) {
			GoodsViewHolder holder = null;
			// A new row is inflated and given a holder only when no recycled view is passed in;
			// otherwise the holder comes back from the tag.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.item_main_signle_goods, null);
				holder = new GoodsViewHolder();
				holder.ivGoods = (ImageView) convertView.findViewById(R.id.iv_goods);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_goods_title);
				holder.tvDiscount = (TextView) convertView.findViewById(R.id.tv_goods_discount);
				holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_goods_price);
				holder.tvForeignCurrency = (TextView) convertView.findViewById(R.id.tv_goods_foreign_currency);
				holder.ivCountry = (ImageView) convertView.findViewById(R.id.iv_country);
				holder.tvStorehouse = (TextView) convertView.findViewById(R.id.tv_storehouse);
				holder.llParent = (LinearLayout) convertView.findViewById(R.id.ll_parent);
				convertView.setTag(holder);
			} else {
				holder = (GoodsViewHolder) convertView.getTag();
			}
			
			final GoodsItem item = goods.get(position);
			// Each image is a square, one third of what StringUtils.dpToPx returns for screenWidth
			// - 30. Example: a return value of 990 gives 330 px per side.
			int width = StringUtils.dpToPx(activity, (float) (AgentApplication.screenWidth - 30)) / 3;
	        ViewGroup.LayoutParams layoutParams = holder.ivGoods.getLayoutParams();
	        layoutParams.width = width; //设置图片宽度
	        layoutParams.height = width; //设置图片高度
	        holder.ivGoods.setLayoutParams(layoutParams);
			ImageLoader.getInstance().displayImage(item.getImageDefault(), holder.ivGoods, imageOptions);
			holder.tvTitle.setText(item.getName());
			holder.tvPrice.setText("￥" + item.getPrice());
			
			// An empty or unparseable discount falls back to 0 and hides the label. Only values
			// strictly between 0 and 10 show, as the raw string plus the suffix: "8.5" shows
			// "8.5折", while "10" stays hidden.
			Double discount = 0.0;
			try {
				discount = Double.valueOf(item.getDiscount());
			} catch(Exception e) {
				e.printStackTrace();
			}
			if(discount > 0 && discount < 10) {
				holder.tvDiscount.setText(item.getDiscount() + "折");
				holder.tvDiscount.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the row layout the same whether or not the
				// label shows.
				holder.tvDiscount.setVisibility(View.INVISIBLE);
			}
			
			// The foreign price shows only when three_flag is "yes", three_price and the currency
			// type are non-empty, and three_price_display is "true". It reads as the currency
			// type, then the price, in parentheses.
			if (StringUtils.isNotEmpty(item.getThreeFlag()) && "yes".equals(item.getThreeFlag()) && StringUtils.isNotEmpty(item.getThreePrice()) && StringUtils.isNotEmpty(item.getThreeCurrencyType()) && "true".equals(item.getThreePriceDisplay())) {
				holder.tvForeignCurrency.setText("(" + item.getThreeCurrencyType() + item.getThreePrice() + ")");
				holder.tvForeignCurrency.setVisibility(View.VISIBLE);
			} else {
				holder.tvForeignCurrency.setVisibility(View.INVISIBLE);
			}
			holder.tvStorehouse.setText(item.getStorehouseName());
			ImageLoader.getInstance().displayImage(item.getCzPic(), holder.ivCountry, imageOptions);
			
			// The listener is set again on every bind, so a recycled row opens the item it now
			// shows, captured as the final item.
			holder.llParent.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String strGoodsId = item.getGoodsId();
					
					Intent intent = new Intent();
					intent.setClass(activity, NewGoodsDetailActivity.class);
					intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", strGoodsId);
					activity.startActivity(intent);
				}
			});

			return convertView;
		}
	}
}
