/*
 * A fragment that shows a paged goods list which the user can narrow with four drop-down filters
 * (category, brand, country, storehouse) and reorder with three sort buttons. onCreate takes fixed
 * filters from the launching intent. initView builds the views, sends one filter request whose
 * response fills the drop-down grids, and starts the first load by selecting the sales sort.
 * Filter taps, sort taps and pull-to-refresh all go through loadPage(0), and scrolling near the
 * end asks loadPage for the next page. Each request's callback builds its parameters from the
 * shared filter fields and appends parsed items to goodsList, which GoodsAdapter renders.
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
import app.model.StringUtils;
import view.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsListFragment5 extends BaseFragment {

    /**
     * The goods-list request now running or last sent; loadPage and the sort listener check its
     * running flag to drop or cancel overlapping requests. The filter request is not stored here.
     */
    private ApiTask apiTask;

    private String title;
    private TextView titleView;

    private PullToRefreshListView pullListView;
    DropDownMenu dropDownMenu;
    private BaseAdapter listAdapter;
    /**
     * One-based number of the page last requested. loadPage sets it before the request is built,
     * and each buildRequest reads it, so after the first load it is 1 and a scroll-triggered
     * loadPage(pageNo) asks for page 2.
     */
    private int pageNo;

    private RelativeLayout sortPriceView;
    private RelativeLayout sortSalesView;
    private RelativeLayout sortHotView;
    /**
     * The sort button shown as selected; a second tap on the same sales or price button flips its
     * direction.
     */
    private View selectedSortView;

    private String categoryId;
    private String brandId;
    private String countryId;
    private String storehouseId;
    private String keyword;
    private String orderBy;
    private String virtualCateId;
    private String barcode;

    /**
     * Picks GoodsListCallback while true and AllGoodsCallback once false. Every sort tap sets it
     * to false, and initView taps the sales sort before any list load.
     */
    private boolean defaultOrder = true;


    private LayoutInflater layoutInflater;
    private DisplayImageOptions displayOptions = null;

    private int scrollPosition;

    /**
     * Backing list for GoodsAdapter. A load of page 1 clears it, and both list callbacks append to
     * it.
     */
    private ArrayList<model.GoodsItem> goodsList = new ArrayList<model.GoodsItem>();

    /**
     * Tab order used by the drop-down menu. Each grid handler shows its own entry here when "all"
     * (position 0) is picked, so index 0 to 3 must stay matched with the order of tabViews.
     */
    private String tabTitles[] = new String[] { "分类", "品牌", "国家", "商城" };

    private List<View> tabViews = new ArrayList<>();

    private ArrayList<model.CategoryItem> categoryItems = new ArrayList<model.CategoryItem>();
    private ArrayList<model.BrandItem> brandItems = new ArrayList<model.BrandItem>();
    private ArrayList<model.CountryItem> countryItems = new ArrayList<model.CountryItem>();
    private ArrayList<model.StorehouseItem> storehouseItems = new ArrayList<model.StorehouseItem>();

    private ConstellationAdapter categoryAdapter;
    /**
     * Names shown in the category grid. The list starts with an "all" entry that has no id, so
     * categoryNames is always one longer than categoryIds once filled; the same layout holds for
     * the brand, country and storehouse lists below.
     */
    private ArrayList<String> categoryNames = new ArrayList<>();
    private ArrayList<String> categoryIds = new ArrayList<>();

    private ConstellationAdapter brandAdapter;
    private ArrayList<String> brandNames = new ArrayList<>();
    private ArrayList<String> brandIds = new ArrayList<>();

    private ConstellationAdapter countryAdapter;
    private ArrayList<String> countryNames = new ArrayList<>();
    private ArrayList<String> countryIds = new ArrayList<>();

    private ConstellationAdapter storehouseAdapter;
    private ArrayList<String> storehouseNames = new ArrayList<>();
    private ArrayList<String> storehouseIds = new ArrayList<>();

    /**
     * Read from the intent and sent as type_value with every AllGoodsCallback request.
     */
    private String adId = null;

    private String sceneType = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleBar.setShowTitleBar(false);
        titleBar.setShowHomeView(true);

        Intent intent = this.activity.getIntent();
        // Fixed filters from the launching intent. Any of them may be null; each buildRequest adds
        // only the non-empty ones, and a grid tap can later replace brandId.
        this.keyword = intent.getStringExtra("com.drararia.westore.EXTRA_KEYWORDS");
        this.brandId = intent.getStringExtra("com.drararia.westore.EXTRA_CLASS_ID");

        this.virtualCateId = intent.getStringExtra("com.drararia.westore.EXTRA_VITUAL_CATE");
        this.title = intent.getStringExtra("com.drararia.westore.EXTRA_TITLE");

        this.barcode = intent.getStringExtra("cz_barcode");

        // Any exception while reading these two extras is ignored, which leaves adId and sceneType
        // null.
        try {
            this.adId = intent.getStringExtra("ad_id");
            this.sceneType = intent.getStringExtra("ad_top");
        } catch (Exception e) {
        }

        this.layoutInflater = this.activity.getLayoutInflater();
        ViewUtils.inject(this.activity);
    }

    @SuppressLint("InflateParams") @Override
    public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.initView(inflater, container, savedInstanceState);

        // The layout is inflated without a parent, so the BaseFragment code must attach rootView;
        // findViewById below looks inside it.
        rootView = inflater.inflate(R.layout.fragment_category_goods_list, null);
        dropDownMenu = (DropDownMenu) findViewById(R.id.dropDownMenu);
        pullListView = (PullToRefreshListView) findViewById(R.id.main_goods_list_listview);

        findViewById(R.id.fragment_goods_list_back).setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.fragment_goods_list_title);
        sortPriceView = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_price);
        sortPriceView.setOnClickListener(sortClickListener);
        sortSalesView = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_sales);
        sortSalesView.setOnClickListener(sortClickListener);
        sortHotView = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_hot);
        sortHotView.setOnClickListener(sortClickListener);

        //获取筛选初始数据
        ApiClient.execute(new ApiTask(), new FilterCallback());

        // Each of the four filter panels is a separate copy of the same layout holding a grid. Its
        // adapter is bound to a name list that is still empty at this point and is filled later by
        // FilterCallback.
        View categoryView = this.getLayoutInflater().inflate(R.layout.custom_layout, null);
        GridView categoryGrid = (GridView) ViewUtils.findView(categoryView, R.id.constellation);

        this.categoryAdapter = new ConstellationAdapter(this.activity, categoryNames);
        categoryGrid.setAdapter(categoryAdapter);

        View brandView = this.getLayoutInflater().inflate(R.layout.custom_layout, null);
        GridView brandGrid = (GridView) ViewUtils.findView(brandView, R.id.constellation);

        this.brandAdapter = new ConstellationAdapter(this.activity, brandNames);
        brandGrid.setAdapter(brandAdapter);

        View countryView = this.getLayoutInflater().inflate(R.layout.custom_layout, null);
        GridView countryGrid=  (GridView) ViewUtils.findView(countryView, R.id.constellation);

        this.countryAdapter = new ConstellationAdapter(this.activity, countryNames);
        countryGrid.setAdapter(countryAdapter);

        View storehouseView = this.getLayoutInflater().inflate(R.layout.custom_layout, null);
        GridView storehouseGrid=  (GridView) ViewUtils.findView(storehouseView, R.id.constellation);

        this.storehouseAdapter = new ConstellationAdapter(this.activity, storehouseNames);
        storehouseGrid.setAdapter(storehouseAdapter);

        // init menu item popup views
        tabViews.add(categoryView);
        // Added in the same order as tabTitles (category, brand, country, storehouse), which is
        // the pairing the drop-down menu receives.
        tabViews.add(brandView);
        tabViews.add(countryView);
        tabViews.add(storehouseView);

        categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the "all" entry. It clears the filter to "", and each buildRequest
                // then leaves the parameter out.
                categoryAdapter.setCheckItem(position);

                String menuString = (position == 0) ? tabTitles[0] : categoryNames.get(position);
                dropDownMenu.setTabText(menuString);
                dropDownMenu.closeMenu();
                if(0 == position) {
                    categoryId = "";
                } else {
                    // Ids lag names by one because of the leading "all" name. With names
                    // ["全部","A","B"] and ids ["a","b"], tapping position 2 shows "B" and sets
                    // ids.get(1) = "b".
                    categoryId = categoryIds.get(position-1);
                }
                // Any filter change restarts from page 1, which clears the list and cancels a
                // request still running.
                loadPage(0);
            }
        });

        brandGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                brandAdapter.setCheckItem(position);

                String menuString = (position == 0) ? tabTitles[1] : brandNames.get(position);
                dropDownMenu.setTabText(menuString);
                dropDownMenu.closeMenu();
                if(0 == position) {
                    brandId = "";
                } else {
                    brandId = brandIds.get(position-1);
                }
                loadPage(0);
            }
        });

        countryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                countryAdapter.setCheckItem(position);

                String menuString = (position == 0) ? tabTitles[2] : countryNames.get(position);
                dropDownMenu.setTabText(menuString);
                dropDownMenu.closeMenu();
                if(0 == position) {
                    countryId = "";
                } else {
                    countryId = countryIds.get(position-1);
                }
                loadPage(0);
            }
        });

        storehouseGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                storehouseAdapter.setCheckItem(position);

                String menuString = (position == 0) ? tabTitles[3] : storehouseNames.get(position);
                dropDownMenu.setTabText(menuString);
                dropDownMenu.closeMenu();
                if(0 == position) {
                    storehouseId = "";
                } else {
                    storehouseId = storehouseIds.get(position-1);
                }
                loadPage(0);
            }
        });

        // init goods list
        pullListView = (PullToRefreshListView) layoutInflater.inflate(R.layout.main_goods_list_listview, null);
        // The list placed under the drop-down menu is this freshly inflated view, not the one
        // found by id above. pullListView is reassigned before the adapter, listeners and menu are
        // attached to it.
        listAdapter = new GoodsAdapter();
        ((ListView)pullListView.getRefreshableView()).setAdapter(listAdapter);
        ((ListView)pullListView.getRefreshableView()).setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // getItem returns the GoodsItem at the position, so the cast holds. The detail
                // screen receives the goods id and the current brandId.
                String id1 = ((model.GoodsItem) adapter.getItemAtPosition(position)).getGoodsId();
                Intent intent = new Intent();
                intent.setClass(activity, NewGoodsDetailActivity.class);
                intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", id1);
                intent.putExtra("scene_type", "brand");
                intent.putExtra("ad_id", GoodsListFragment5.this.brandId+"");
                activity.startActivity(intent);

            }
        });
        pullListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.d("GoodsListFragment", "scrollState:" + scrollState);

                // When scrolling stops, the first visible row is stored and the adapter redraws.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    scrollPosition = ((ListView)pullListView.getRefreshableView()).getFirstVisiblePosition();
                    listAdapter.notifyDataSetChanged();

                    Log.d("GoodsListFragment", "position:" + scrollPosition);
                }

            }

            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Lists with fewer than five rows never trigger paging from here.
                if (totalItemCount < 5) {
                    return;
                }
                // Fetches the next page once three or fewer rows remain below the visible window.
                // For example, 20 rows with rows 14 to 17 visible leaves 20 - 18 = 2, so it loads.
                // Repeats while that request runs are dropped by loadPage.
                if ((totalItemCount - (firstVisibleItem + visibleItemCount)) <= 3) {
                    loadPage(pageNo);
                }
            }
        });
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

            @Override public void onRefresh() {
                // A pull-down reloads from page 1. onLoadMore does nothing because paging is
                // driven by the scroll listener.
                loadPage(0);
            }

            @Override public void onLoadMore() {
            }
        });

        // Simulates a tap on the sales sort. orderBy is still null, so the first load asks for
        // "buy_count desc" and defaultOrder becomes false.
        sortClickListener.onClick(sortSalesView);

        titleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens the activity from AgentActivity.newIntent with the value 260 and closes
                // this screen.
                startActivity(AgentActivity.newIntent(activity, 260));
                activity.finish();
            }
        });

        // set up menu items
        dropDownMenu.setDropDownMenu(Arrays.asList(tabTitles), tabViews, pullListView);
    }

    /**
     * Applies a sort choice and reloads from page 1. A tap made while a request is running only
     * cancels that request and keeps the current sort.
     */
    private View.OnClickListener sortClickListener = new View.OnClickListener() {

        @Override public void onClick(View v) {
            if (apiTask != null && apiTask.running) {
                apiTask.onCancelled();
                return;
            }
            // A repeat tap on the hot sort, which has no reverse order, stops here, so it changes
            // neither the order nor the list.
            if (selectedSortView != null && selectedSortView == v && v == sortHotView) {
                return;
            }
            // Only one sort button shows as selected at a time.
            if (selectedSortView != null) {
                selectedSortView.setSelected(false);
            }
            selectedSortView = v;

            // Hot always sorts by uptime descending. Sales starts descending and flips on each
            // repeat tap, and price starts ascending and flips. Moving from sales to price gives
            // "price asc", because orderBy does not equal "price asc" at that point.
            if (v == sortHotView) {
                defaultOrder = false;
                orderBy = "uptime desc";
            } else if (v == sortSalesView) {
                defaultOrder = false;
                if (TextUtils.equals("buy_count desc", orderBy)) {
                    orderBy = "buy_count asc";
                } else {
                    orderBy = "buy_count desc";
                }
            } else if (v == sortPriceView) {
                defaultOrder = false;
                if (TextUtils.equals(orderBy, "price asc")) {
                    orderBy = "price desc";
                } else {
                    orderBy = "price asc";
                }
            }
            // The new order is already in orderBy, and the request built by loadPage reads it from
            // there.
            v.setSelected(true);
            loadPage(0);
        }
    };

    private void loadPage(int pageNo) {
    	// While a request is still running, a further page load is dropped. This keeps repeated
    	// scroll callbacks from firing several requests for the same page. A reset to page 1
    	// cancels the running request instead.
    	if (apiTask != null && apiTask.running) {
    		if (pageNo != 0) {
    			return;
    		}
    		apiTask.onCancelled();
		}
    	// Turns the caller's "last page" into the page to fetch: 0 becomes page 1 and 1 becomes
    	// page 2.
    	this.pageNo = pageNo+1;
    	// Page 1 replaces the list, so old rows are cleared and shown as empty while the refresh
    	// indicator runs.
    	if (this.pageNo == 1) {
    	    goodsList.clear();
			listAdapter.notifyDataSetChanged();
			pullListView.startRefreshing();
		}
		apiTask = new ApiTask();
		// Only the callback differs. Both read the same filter fields when the request is built.
		if (defaultOrder) {
			ApiClient.execute(apiTask, new GoodsListCallback());
		} else {
			ApiClient.execute(apiTask, new AllGoodsCallback());
		}

    }

    /**
     * Loads goods from the sales_list endpoint. It expects the array at data → "0" → "goods" and
     * appends each entry to goodsList without tags, so these rows show no corner badges.
     */
    class GoodsListCallback implements ApiCallback {
		@Override
		public void onResponse(String response) {
			try {
				// The refresh indicator stops before parsing, so it also stops when the response
				// is not valid JSON and the exception is caught below.
				hideLoadingDialog();
		    	pullListView.onRefreshComplete();
				JSONObject responseJson = new JSONObject(response);
				if (ApiClient.checkResponse(activity, responseJson)) {
		            JSONObject dataObj = responseJson.optJSONObject("data");
		            if (dataObj != null) {
		            	dataObj = dataObj.optJSONObject("0");
		            	if (dataObj != null) {
		            		JSONArray goodsObjs = dataObj.optJSONArray("goods");
		            		// An empty or missing goods array adds nothing and skips the adapter
		            		// refresh.
		            		if (goodsObjs != null && goodsObjs.length() > 0) {
		            			
		            			for (int i = 0; i < goodsObjs.length(); i++) {
		            				JSONObject item = goodsObjs.optJSONObject(i);
		            				model.GoodsItem goodsItem = new model.GoodsItem();
		            				goodsItem.setPrice(item.optString("price"));
		            				goodsItem.setName(item.optString("name"));
		            				goodsItem.setGoodsId(item.optString("goods_id"));
		            				goodsItem.setProductId(item.optString("product_id"));
		            				goodsItem.setImageDefault(item.optString("image_default"));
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
		            			listAdapter.notifyDataSetChanged();
							}
		            	}
		            }
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public ApiRequest buildRequest() {
	        // Fixed rule_id "1" plus only the non-empty filters. Unlike the other two requests it
	        // sends no barcode.
	        ApiRequest request = new ApiRequest("mobileapi.salesgoods.sales_list");
	        request.addParam("page_no", String.valueOf(pageNo));
	        request.addParam("rule_id", "1");
			request.addParam("son_object", "json");
			if (!TextUtils.isEmpty(categoryId)) {
				request.addParam("cat_id", categoryId);
			}

			if (!TextUtils.isEmpty(brandId)) {
				request.addParam("brand_id", brandId);
			}
			if (!TextUtils.isEmpty(countryId)) {
				request.addParam("country_id", countryId);
			}

			if (!TextUtils.isEmpty(storehouseId)) {
				request.addParam("storehouse_id", storehouseId);
			}

			if (!TextUtils.isEmpty(keyword)) {
				request.addParam("search_keyword", keyword);
			}
			if (!TextUtils.isEmpty(orderBy)) {
				request.addParam("orderby", orderBy);
			}
			if (!TextUtils.isEmpty(virtualCateId)) {
				request.addParam("virtual_cat_id", virtualCateId);
			}
	        return request;
		}
    }

	@Override
	public void onClick(View v) {
		// The back button closes the host activity, and every click is still passed on to the base
		// fragment.
		if (v.getId() == R.id.fragment_goods_list_back) {
			getActivity().finish();
		}
		super.onClick(v);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sets the title from the intent each time the fragment resumes.
		titleView.setText(title);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Fills the category panel from the filter response. A null or empty array adds nothing, not
	 * even the "all" entry, so the grid stays empty.
	 */
	private void addCategories(JSONArray array) {
		if (array == null || array.length() <= 0) {
			return;
		}
		// This leading entry is position 0 in the grid, which the click handler treats as "no
		// filter".
		this.categoryNames.add("全部");

		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			model.CategoryItem category = new model.CategoryItem();
			category.setId(item.optString("cat_id"));
			category.setName((item.optString("cat_name")));
			this.categoryItems.add(category);
			this.categoryNames.add(item.optString("cat_name"));
			// Names and ids are appended in the same order, keeping names.get(i + 1) paired with
			// ids.get(i).
			this.categoryIds.add(item.optString("cat_id"));
		}
	}

	private void addBrands(JSONArray array) {
		if (array == null || array.length() <= 0) {
			return;
		}
		this.brandNames.add("全部");

		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			model.BrandItem category = new model.BrandItem();
			category.setId(item.optString("brand_id"));
			category.setName((item.optString("brand_name")));
			this.brandItems.add(category);
			this.brandNames.add(item.optString("brand_name"));
			this.brandIds.add(item.optString("brand_id"));
		}
	}

	private void addCountries(JSONArray array) {
		if (array == null || array.length() <= 0) {
			return;
		}
		this.countryNames.add("全部");

		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			model.CountryItem category = new model.CountryItem();
			// Countries come back under czcountry_id and czcountry_name, while the picked id is
			// sent as country_id.
			category.setId(item.optString("czcountry_id"));
			category.setName((item.optString("czcountry_name")));
			this.countryItems.add(category);
			this.countryNames.add(item.optString("czcountry_name"));
			this.countryIds.add(item.optString("czcountry_id"));
		}
	}

	private void addStorehouses(JSONArray array) {
		if (array == null || array.length() <= 0) {
			return;
		}
		this.storehouseNames.add("全部");

		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			model.StorehouseItem category = new model.StorehouseItem();
			category.setId(item.optString("storehouse_id"));
			category.setName((item.optString("storehouse_name")));
			this.storehouseItems.add(category);
			this.storehouseNames.add(item.optString("storehouse_name"));
			this.storehouseIds.add(item.optString("storehouse_id"));
		}
	}

	/**
	 * Appends goods from the "item" array of an AllGoodsCallback response. Unlike
	 * GoodsListCallback it also copies the tags array, which getView uses for corner badges.
	 */
	private void addGoodsItems(JSONObject jsonObject) {

		// A missing or empty array leaves the list unchanged. At the end of the data, further
		// scroll loads simply add nothing.
		JSONArray goodsObjs = jsonObject.optJSONArray("item");
		if (goodsObjs == null || goodsObjs.length() <= 0) {
			return;
		}

		for (int i = 0; i < goodsObjs.length(); i++) {
			JSONObject item = goodsObjs.optJSONObject(i);
			model.GoodsItem goodsItem = new model.GoodsItem();
			goodsItem.setPrice(item.optString("price"));
			goodsItem.setName(item.optString("name"));
			goodsItem.setGoodsId(item.optString("goods_id"));
			goodsItem.setProductId(item.optString("product_id"));
			goodsItem.setImageDefault(item.optString("image_default"));
			goodsItem.setMktPrice(item.optString("mktprice"));

			goodsItem.setThreePrice(item.optString("three_price"));
			goodsItem.setStorehouseName(item.optString("storehouse_name"));
			goodsItem.setCzPic(item.optString("czpic"));

			goodsItem.setThreeCurrencyType(item.optString("three_currency_type"));
			goodsItem.setThreeFlag(item.optString("three_flag"));
			goodsItem.setThreePriceDisplay(item.optString("three_price_display"));

			goodsItem.setDiscount(item.optString("discount"));
			goodsItem.setTags(item.optJSONArray("tags"));
			goodsList.add(goodsItem);

		}
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Fetches the filter options once, from initView. Its response fills the four name and id
	 * lists, and every grid adapter is then told to redraw.
	 */
	class FilterCallback implements ApiCallback {
		@Override
		public void onResponse(String response) {
			try {
				hideLoadingDialog();
				pullListView.onRefreshComplete();
				JSONObject responseJson = new JSONObject(response);
				if (ApiClient.checkResponse(activity, responseJson)) {
					JSONObject dataObj = responseJson.optJSONObject("data");

					// If data is missing, this line throws. The catch below swallows the error and
					// the panels stay empty.
					JSONArray categories = dataObj.optJSONArray("cat");
					JSONArray brands = dataObj.optJSONArray("brand");
					JSONArray countries = dataObj.optJSONArray("country");
					JSONArray storehouses = dataObj.optJSONArray("storehouse");

					if (dataObj != null) {

						addCategories(categories);
						addBrands(brands);
						addCountries(countries);
						addStorehouses(storehouses);
						categoryAdapter.notifyDataSetChanged();
						brandAdapter.notifyDataSetChanged();
						countryAdapter.notifyDataSetChanged();
						storehouseAdapter.notifyDataSetChanged();

					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public ApiRequest buildRequest() {
			// Sends the intent-supplied filters, page number and barcode. At the time initView
			// sends it, the grid-chosen filters and orderBy are still unset.
			ApiRequest request = new ApiRequest("mobileapi.goods.get_filter");
			request.addParam("page_no", String.valueOf(pageNo));
           	if (!TextUtils.isEmpty(categoryId)) {
				request.addParam("cat_id", categoryId);
			}
			if (!TextUtils.isEmpty(brandId)) {
				request.addParam("brand_id", brandId);
			}
			if (!TextUtils.isEmpty(countryId)) {
				request.addParam("country_id", countryId);
			}

			if (!TextUtils.isEmpty(storehouseId)) {
				request.addParam("storehouse_id", storehouseId);
			}

			if (!TextUtils.isEmpty(keyword)) {
				request.addParam("search_keyword", keyword);
			}
			if (!TextUtils.isEmpty(orderBy)) {
				request.addParam("orderby", orderBy);
			}
			if (!TextUtils.isEmpty(virtualCateId)) {
				request.addParam("virtual_cat_id", virtualCateId);
			}
			if (!TextUtils.isEmpty(barcode)) {
				request.addParam("cz_barcode", barcode);

			}
			request.addParam("son_object", "json");
			return request;
		}
	}

	/**
	 * Loads goods from get_all_list, expecting them at data → "items" → "item". This is the path
	 * used once any sort has been chosen.
	 */
	class AllGoodsCallback implements ApiCallback {
		@Override
		public void onResponse(String response) {
			try {
				hideLoadingDialog();
				pullListView.onRefreshComplete();
				JSONObject responseJson = new JSONObject(response);
				if (ApiClient.checkResponse(activity, responseJson)) {
					JSONObject dataObj = responseJson.optJSONObject("data");
					if (dataObj != null) {
						dataObj = dataObj.optJSONObject("items");
						if (dataObj != null) {
							addGoodsItems(dataObj);
						}

					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public ApiRequest buildRequest() {
			ApiRequest request = new ApiRequest("mobileapi.goods.get_all_list");
			request.addParam("page_no", String.valueOf(pageNo));
			// adId and sceneType are added without an emptiness check, unlike the filters below.
			request.addParam("type_value", adId);
			request.addParam("scene_type", sceneType);
			if (!TextUtils.isEmpty(categoryId)) {
				request.addParam("cat_id", categoryId);
			}

			if (!TextUtils.isEmpty(brandId)) {
				request.addParam("brand_id", brandId);
			}
			if (!TextUtils.isEmpty(countryId)) {
				request.addParam("country_id", countryId);
			}

			if (!TextUtils.isEmpty(storehouseId)) {
				request.addParam("storehouse_id", storehouseId);
			}

			if (!TextUtils.isEmpty(keyword)) {
				request.addParam("search_keyword", keyword);
			}
			if (!TextUtils.isEmpty(orderBy)) {
				request.addParam("orderby", orderBy);
			}
			if (!TextUtils.isEmpty(virtualCateId)) {
				request.addParam("virtual_cat_id", virtualCateId);
			}
			if (!TextUtils.isEmpty(barcode)) {
				request.addParam("cz_barcode", barcode);

			}
			request.addParam("son_object", "json");
			return request;
		}
	}


	/**
	 * Caches the row's child views in the row's tag so recycled rows skip findViewById. The four
	 * hotSale views are the corner badges, named top-left, top-right, bottom-left and
	 * bottom-right.
	 */
	class GoodsViewHolder {

		ImageView goodsImage = null;
		TextView titleText = null;
		TextView priceText = null;
		TextView foreignPriceText = null;

		ImageView countryImage = null;
		TextView storehouseText = null;
		LinearLayout container = null;

		ImageView hotSaleTl = null;
		ImageView hotSaleTr = null;
		ImageView hotSaleBl = null;
		ImageView hotSaleBr = null;
	}


   /**
    * Renders goodsList rows with a square product image, prices, storehouse, country image and up
    * to four corner badges.
    */
   private class GoodsAdapter extends BaseAdapter {

	  public GoodsAdapter() {
		   // Sets the fragment-wide display options that every image load in getView uses: a
		   // placeholder while loading, for an empty URI and on failure; caching in memory and on
		   // disk; and RGB_565 bitmaps at two bytes per pixel.
		   displayOptions = new DisplayImageOptions.Builder()
				   .showImageOnLoading(R.drawable.jiazaitu)
				   .showImageForEmptyUri(R.drawable.jiazaitu)
				   .showImageOnFail(R.drawable.jiazaitu)
				   .imageScaleType(ImageScaleType.EXACTLY)
				   .cacheInMemory(true).cacheOnDisk(true)
				   .considerExifParams(true)
				   .bitmapConfig(Bitmap.Config.RGB_565)
				   .build();
	   }

	   @Override
	   public Object getItem(int position) {
		   // Returns the GoodsItem itself; the list's item click handler casts to it.
		   return getGoods(position);
	   }

	   @Override public int getCount() {
		   return goodsList.size();
	   }

	   @Override public long getItemId(int position) {
		   return position;
	   }

	   public model.GoodsItem getGoods(int position) {
		   return goodsList.get(position);
	   }

	   @SuppressLint({ "SetTextI18n", "InflateParams" }) @Override public View getView(int position, View convertView, ViewGroup parent) {
		   GoodsViewHolder goodsViewHolder;
		   // New rows are inflated once and get a holder; recycled rows reuse the holder stored in
		   // their tag.
		   if (convertView == null) {
			   convertView = layoutInflater.inflate(R.layout.item_main_signle_goods, null);
			   goodsViewHolder = new GoodsViewHolder();

			   goodsViewHolder.goodsImage = (ImageView) convertView.findViewById(R.id.iv_goods);
			   goodsViewHolder.titleText = (TextView) convertView.findViewById(R.id.tv_goods_title);
			   goodsViewHolder.priceText = (TextView) convertView.findViewById(R.id.tv_goods_price);
			   goodsViewHolder.foreignPriceText = (TextView) convertView.findViewById(R.id.tv_goods_foreign_currency);
			   goodsViewHolder.countryImage = (ImageView) convertView.findViewById(R.id.iv_country);
			   goodsViewHolder.storehouseText = (TextView) convertView.findViewById(R.id.tv_storehouse);

			   goodsViewHolder.container = (LinearLayout) convertView.findViewById(R.id.ll_parent);

			   goodsViewHolder.hotSaleTr = (ImageView) convertView.findViewById(R.id.hot_sale_tr);
			   goodsViewHolder.hotSaleTl = (ImageView) convertView.findViewById(R.id.hot_sale_tl);
			   goodsViewHolder.hotSaleBr = (ImageView) convertView.findViewById(R.id.hot_sale_br);
			   goodsViewHolder.hotSaleBl = (ImageView) convertView.findViewById(R.id.hot_sale_bl);

			   convertView.setTag(goodsViewHolder);
		   } else {
			   goodsViewHolder = (GoodsViewHolder) convertView.getTag();
		   }

		   final model.GoodsItem goods = goodsList.get(position);

		   // The image is a square of (screenWidth - 30) / 3 before StringUtils.dpToPx. A
		   // screenWidth of 1080 gives 1050 / 3 = 350 for both width and height.
		   int rectangleWidth = (int)((AgentApplication.screenWidth-30)/3);
		   int rectangleHeight = rectangleWidth;

		   // Badges are squares of (screenWidth - 30) / 10; with 1080 that is 105 before
		   // StringUtils.dpToPx.
		   int tagWidth = (int)((AgentApplication.screenWidth-30)/10);
		   int tagHeight = tagWidth;

		   int pxRectangleWidth = StringUtils.dpToPx(activity,rectangleWidth);
		   int pxRectangleHeight = StringUtils.dpToPx(activity,rectangleHeight);

		   int tagPxWidth = StringUtils.dpToPx(activity,tagWidth);
		   int tagPxHeight = StringUtils.dpToPx(activity,tagHeight);

		   // The sizes are written into the views' existing layout params and set back, so each
		   // recycled row is resized again.
		   android.view.ViewGroup.LayoutParams params = goodsViewHolder.goodsImage.getLayoutParams();
		   android.view.ViewGroup.LayoutParams tagTagF = goodsViewHolder.hotSaleBl.getLayoutParams();
		   android.view.ViewGroup.LayoutParams tagTagS = goodsViewHolder.hotSaleBr.getLayoutParams();
		   android.view.ViewGroup.LayoutParams tagTagT = goodsViewHolder.hotSaleTl.getLayoutParams();
		   android.view.ViewGroup.LayoutParams tagTagFo = goodsViewHolder.hotSaleTr.getLayoutParams();

		   params.width = pxRectangleWidth;
		   params.height = pxRectangleHeight;

		   tagTagF.width = tagPxWidth;
		   tagTagF.height = tagPxHeight;

		   tagTagS.width = tagPxWidth;
		   tagTagS.height = tagPxHeight;

		   tagTagT.width = tagPxWidth;
		   tagTagT.height = tagPxHeight;

		   tagTagFo.width = tagPxWidth;
		   tagTagFo.height = tagPxHeight;

		   goodsViewHolder.goodsImage.setLayoutParams(params);
		   goodsViewHolder.hotSaleBl.setLayoutParams(tagTagF);
		   goodsViewHolder.hotSaleBr.setLayoutParams(tagTagS);
		   goodsViewHolder.hotSaleTl.setLayoutParams(tagTagT);
		   goodsViewHolder.hotSaleTr.setLayoutParams(tagTagFo);

		   ImageLoader.getInstance().displayImage(goods.getImageDefault(), goodsViewHolder.goodsImage, displayOptions);

		   goodsViewHolder.titleText.setText(goods.getName());
		   goodsViewHolder.priceText.setText("￥" + goods.getPrice());

		   // Stays 0.0 when the market price text cannot be parsed; the exception is only printed.
		   Double mktPrice = 0.0;
		   try {
			   mktPrice =  Double.valueOf(goods.getMktPrice());
		   } catch (Exception e) {
			   e.printStackTrace();
		   }

		   // The foreign price shows only when three_flag is "yes", the currency and price are
		   // both non-empty, and three_price_display is "true". It is shown as price then currency
		   // in parentheses, for example "(12.5USD)".
		   if (StringUtils.isNotEmpty(goods.getThreeFlag()) && "yes".equals(goods.getThreeFlag())
				   &&StringUtils.isNotEmpty(goods.getThreeCurrencyType())
				   && StringUtils.isNotEmpty(goods.getThreePrice())
				   && "true".equals(goods.getThreePriceDisplay())
				   ) {
			   goodsViewHolder.foreignPriceText.setText("("+goods.getThreePrice() + goods.getThreeCurrencyType()+")");
			   goodsViewHolder.foreignPriceText.setVisibility(View.VISIBLE);
		   } else {
			   // INVISIBLE rather than GONE keeps the row layout the same whether or not the
			   // foreign price shows.
			   goodsViewHolder.foreignPriceText.setVisibility(View.INVISIBLE);
		   }
		   goodsViewHolder.storehouseText.setText(goods.getStorehouseName());
		   ImageLoader.getInstance().displayImage(goods.getCzPic(), goodsViewHolder.countryImage, displayOptions);

		   // Tapping the row container opens the same detail screen as the list item click, with
		   // the same extras.
		   goodsViewHolder.container.setOnClickListener(new View.OnClickListener() {

				@Override public void onClick(View v) {
					String id1 = goods.getGoodsId();
					Intent intent = new Intent();
					intent.setClass(activity, NewGoodsDetailActivity.class);
					intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", id1);
					intent.putExtra("scene_type", "brand");
					intent.putExtra("ad_id", GoodsListFragment5.this.brandId+"");
					activity.startActivity(intent);
				}
		   });
			   //角标
			   goodsViewHolder.hotSaleTl.setVisibility(View.GONE);
			   // All badges are hidden first, so a recycled row does not keep badges from the item
			   // it showed before.
			   goodsViewHolder.hotSaleTr.setVisibility(View.GONE);
			   goodsViewHolder.hotSaleBl.setVisibility(View.GONE);
			   goodsViewHolder.hotSaleBr.setVisibility(View.GONE);

			   // Each tag needs a params object with a non-empty tag_image and pic_loc. pic_loc
			   // picks the corner (tl, tr, bl or br), and other values are ignored.
			   if (goods.getTags() != null) {
				   JSONArray tags = goods.getTags();
				   for (int i = 0; i < tags.length(); i++) {
					   JSONObject tag = tags.optJSONObject(i);
					   JSONObject tagObject = tag.optJSONObject("params");
					   if (tagObject != null) {
						   String tagImage = tagObject.optString("tag_image");
						   String tagPic = tagObject.optString("pic_loc");

						   if (StringUtils.isNotEmpty(tagImage) && StringUtils.isNotEmpty(tagPic)) {

							   // When several tags name the same corner, the last one in the array
							   // supplies the image shown there.
							   if ("tl".equals(tagPic)) {
								   goodsViewHolder.hotSaleTl.setVisibility(View.VISIBLE);
								   ImageLoader.getInstance().displayImage(tagImage, goodsViewHolder.hotSaleTl, displayOptions);
							   } else if ("tr".equals(tagPic)) {
								   goodsViewHolder.hotSaleTr.setVisibility(View.VISIBLE);
								   ImageLoader.getInstance().displayImage(tagImage, goodsViewHolder.hotSaleTr, displayOptions);
							   } else if ("bl".equals(tagPic)) {
								   goodsViewHolder.hotSaleBl.setVisibility(View.VISIBLE);
								   ImageLoader.getInstance().displayImage(tagImage, goodsViewHolder.hotSaleBl, displayOptions);
							   } else if ("br".equals(tagPic)) {
								   goodsViewHolder.hotSaleBr.setVisibility(View.VISIBLE);
								   ImageLoader.getInstance().displayImage(tagImage, goodsViewHolder.hotSaleBr, displayOptions);
							   }
						   }
					   }
				   }
			   }


		   // Returns the recycled or new row, now fully bound to this position's item.
		   return convertView;
	   }
   }

}
