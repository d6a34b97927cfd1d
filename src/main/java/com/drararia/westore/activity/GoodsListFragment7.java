/*
 * Shows a grid of goods from a remote API, with a four-tab drop-down filter (category, brand,
 * country, storehouse) and four sort buttons. onCreate reads the country id and title from the
 * intent. initView builds the views and fires one filter request, whose FilterCallback fills the
 * name and id lists behind the four filter grids. It then simulates a click on the default sort
 * button, which starts the first list load. loadPage chooses SalesGoodsCallback or
 * AllGoodsCallback by defaultOrder, and both build their requests from the shared fields pageNo,
 * orderBy and the filter ids, then append into goodsList for GoodsAdapter to render. Scrolling
 * near the end requests the next page, and the heart icon on each cell sends an add or delete
 * favorite request that updates that cell's item.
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
import view.ViewUtils;
import model.BrandItem;
import model.CategoryItem;
import model.CountryItem;
import model.GoodsItem;
import model.StorehouseItem;
import app.model.StringUtils;

public class GoodsListFragment7 extends BaseFragment {
    private LayoutInflater inflater;

    /**
     * 排序
     */
    private View selectedSortView;
    private PullToRefreshGridView goodsListView;
    DropDownMenu dropDownMenu;
    private RelativeLayout defaultSortView;
    private RelativeLayout priceSortView;
    private RelativeLayout salesSortView;
    private RelativeLayout hotSortView;
    /**
     * Starts true and is set to false by every sort button; loadPage sends the request through
     * SalesGoodsCallback while it is true and through AllGoodsCallback otherwise.
     */
    private boolean defaultOrder = true;
    /**
     * Built once in the GoodsAdapter constructor and reused for the thumbnail, flag and tag images
     * in every cell.
     */
    private DisplayImageOptions imageOptions = null;

    /**
     * 商品列表数据
     */
    private GoodsAdapter goodsAdapter;
    /**
     * Emptied by loadPage when page 1 is requested, appended to by both list callbacks, and read
     * by GoodsAdapter for every count and cell.
     */
    private ArrayList<GoodsItem> goodsList = new ArrayList<>();
    private boolean allLoaded = false; // 全部已加载
    /**
     * The 1-based number of the page most recently requested. Because it is stored one ahead of
     * loadPage's argument, onScroll can pass it straight back to get the next page: after page 2,
     * loadPage(2) asks for page 3.
     */
    private int pageNo;
    /**
     * Set to true in buildRequest of both list callbacks and back to false at the start of their
     * onResponse; onScroll requests no further page while it is true.
     */
    private boolean loading = false;
    /**
     * Taken from total_results in AllGoodsCallback and compared with goodsList.size() to decide
     * when every item has arrived.
     */
    private int totalCount = 0;
    private JSONObject filterData = null;
    /**
     * Each filter id is sent only when non-empty; null or "" means no filter. Choosing the "全部"
     * cell in a filter grid sets the id back to "".
     */
    private String catId;
    private String brandId;
    private String countryId;
    private String storehouseId;

    /**
     * Sent as the orderby parameter. Price and sales clicks flip it between the asc and desc form
     * of their field.
     */
    private String orderBy;
    /**
     * Updated only when scrolling comes to rest.
     */
    private int firstVisiblePosition;
    private String title;
    private TextView titleView;

    /**
     * Labels for the four drop-down tabs, in the same order as tabViews. A grid click on position
     * 0 restores the matching label.
     */
    private String[] tabTitles = {"分类", "品牌", "国家", "商城"};
    private List<View> tabViews = new ArrayList<>();

    private ArrayList<CategoryItem> categories = new ArrayList<>();
    private ArrayList<BrandItem> brands = new ArrayList<>();
    private ArrayList<CountryItem> countries = new ArrayList<>();
    private ArrayList<StorehouseItem> storehouses = new ArrayList<>();

    /**
     * Index 0 holds "全部", so the name at grid position p matches catIds.get(p - 1). For example,
     * position 3 selects catIds.get(2). The brand, country and storehouse pairs below follow the
     * same offset.
     */
    private ArrayList<String> catNames = new ArrayList<>();
    private ArrayList<String> catIds = new ArrayList<>();

    private ArrayList<String> brandNames = new ArrayList<>();
    private ArrayList<String> brandIds = new ArrayList<>();

    private ArrayList<String> countryNames = new ArrayList<>();
    private ArrayList<String> countryIds = new ArrayList<>();

    private ArrayList<String> storehouseNames = new ArrayList<>();
    private ArrayList<String> storehouseIds = new ArrayList<>();

    /**
     * Each adapter is given one of the name lists while it is still empty; FilterCallback fills
     * the lists and then calls notifyDataSetChanged on all four adapters.
     */
    private ConstellationAdapter catAdapter, brandAdapter, countryAdapter, storehouseAdapter;

    private String pendingTitle = null;

    /**
     * Only list loads are stored here, so its running flag tells loadPage and the sort buttons
     * whether a list request is in flight.
     */
    private ApiTask currentTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleBar.setShowTitleBar(false);
        titleBar.setShowHomeView(true);

        inflater = activity.getLayoutInflater();

        activity.getIntent().getStringExtra("com.drararia.westore.EXTRA_VALUE");
        try {
            // A country id passed by the caller is sent as country_id in both the filter request
            // and the list request.
            countryId = activity.getIntent().getStringExtra("country_id");
            title = activity.getIntent().getStringExtra("com.drararia.westore.EXTRA_TITLE");
        } catch (Exception e) {}
        ViewUtils.inject(activity);
    }

    @SuppressLint("InflateParams")
    @Override
    public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.initView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_country_goods, null);

        dropDownMenu = (DropDownMenu) findViewById(R.id.dropDownMenu);
        goodsListView = (PullToRefreshGridView) findViewById(R.id.main_goods_list_listview);


        findViewById(R.id.fragment_goods_list_back).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.fragment_goods_list_title);
        // The title is shown only when present. FilterCallback may later replace it with the first
        // country's name.
        if (StringUtils.isNotEmpty(title)) titleView.setText(title);

        // 排序按钮
        defaultSortView = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_default);
        // All four sort views share one listener, which tells them apart by comparing the clicked
        // view with these fields.
        defaultSortView.setOnClickListener(sortClickListener);

        priceSortView = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_price);
        priceSortView.setOnClickListener(sortClickListener);

        salesSortView = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_sales);
        salesSortView.setOnClickListener(sortClickListener);

        hotSortView = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_hot);
        hotSortView.setOnClickListener(sortClickListener);

        // 先筛选过滤信息
        ApiClient.execute(new ApiTask(), new ApiCallback[] {new FilterCallback()});

        /*
         * 初始化筛选各选项view
         */
        // 分类
        View customCatLayout = getInflater().inflate(R.layout.custom_layout, null);
        GridView catGridView = (GridView) ViewUtils.findView(customCatLayout, R.id.constellation);
        // catNames is still empty at this point, so the grid starts with no cells until
        // FilterCallback fills it.
        catAdapter = new ConstellationAdapter(activity, catNames);
        catGridView.setAdapter(catAdapter);

        // 品牌
        View customBrandLayout = getInflater().inflate(R.layout.custom_layout, null);
        GridView brandGridView = (GridView) ViewUtils.findView(customBrandLayout, R.id.constellation);
        brandAdapter = new ConstellationAdapter(activity, brandNames);
        brandGridView.setAdapter(brandAdapter);

        // 国家
        View customCountryLayout = getInflater().inflate(R.layout.custom_layout, null);
        GridView countryGridView = (GridView) ViewUtils.findView(customCountryLayout, R.id.constellation);
        countryAdapter = new ConstellationAdapter(activity, countryNames);
        countryGridView.setAdapter(countryAdapter);

        // 商城
        View customStoreLayout = getInflater().inflate(R.layout.custom_layout, null);
        GridView storehouseGridView = (GridView) ViewUtils.findView(customStoreLayout, R.id.constellation);
        storehouseAdapter = new ConstellationAdapter(activity, storehouseNames);
        storehouseGridView.setAdapter(storehouseAdapter);

        // Added in the same order as tabTitles; the two lists are passed together to
        // setDropDownMenu at the end of initView.
        tabViews.add(customCatLayout);
        tabViews.add(customBrandLayout);
        tabViews.add(customCountryLayout);
        tabViews.add(customStoreLayout);

        catGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                catAdapter.setCheckItem(position);
                // Position 0 is the "全部" cell, so the tab shows its plain label. Any other
                // position shows the chosen name.
                dropDownMenu.setTabText(position == 0 ? tabTitles[0] : catNames.get(position));
                dropDownMenu.closeMenu();
                // Position 0 clears the filter. Otherwise the id comes from one index lower,
                // because the id list has no "全部" entry.
                if (position == 0) {
                    catId = "";
                }
                else {
                    catId = catIds.get(position - 1);
                }
                // Any change of filter restarts the list from page 1 and cancels a running load.
                loadPage(0);
            }
        });

        brandGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                brandAdapter.setCheckItem(position);
                // Same mapping as the category grid: position 0 clears brandId, and position p
                // selects brandIds.get(p - 1).
                dropDownMenu.setTabText(position == 0 ? tabTitles[1] : brandNames.get(position));
                dropDownMenu.closeMenu();
                if (position == 0) {
                    brandId = "";
                }
                else {
                    brandId = brandIds.get(position - 1);
                }
                loadPage(0);
            }
        });

        countryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                countryAdapter.setCheckItem(position);
                // Same mapping for countries. Choosing "全部" clears the country id that onCreate
                // may have taken from the intent.
                dropDownMenu.setTabText(position == 0 ? tabTitles[2] : countryNames.get(position));
                dropDownMenu.closeMenu();
                if (position == 0) {
                    countryId = "";
                }
                else {
                    countryId = countryIds.get(position - 1);
                }
                loadPage(0);
            }
        });

        storehouseGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                storehouseAdapter.setCheckItem(position);
                // Same mapping for storehouses: position p selects storehouseIds.get(p - 1).
                dropDownMenu.setTabText(position == 0 ? tabTitles[3] : storehouseNames.get(position));
                dropDownMenu.closeMenu();
                if (position == 0) {
                    storehouseId = "";
                }
                else {
                    storehouseId = storehouseIds.get(position - 1);
                }
                loadPage(0);
            }
        });

        // 加载商品列表
        goodsListView = (PullToRefreshGridView) this.inflater.inflate(R.layout.main_goods_list_gridview, null);
        goodsAdapter = new GoodsAdapter();
        ((HeaderGridView) goodsListView.getRefreshableView()).setAdapter(goodsAdapter);
        ((HeaderGridView) goodsListView.getRefreshableView()).setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 进入商品详情
                String gid = ((GoodsItem) parent.getItemAtPosition(position)).getGoodsId();
                Intent intent = new Intent();
                intent.setClass(activity, NewGoodsDetailActivity.class);
                intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", gid);
                activity.startActivity(intent);
            }
        });
        goodsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.d("GoodsListFragment", "scrollState:" + scrollState);

                // When scrolling stops, the first visible position is recorded and the cells are
                // rebound.
                if (scrollState == SCROLL_STATE_IDLE) {
                    firstVisiblePosition = ((HeaderGridView)goodsListView.getRefreshableView()).getFirstVisiblePosition();
                    goodsAdapter.notifyDataSetChanged();

                    Log.d("GoodsListFragment", "position:" + firstVisiblePosition);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Paging waits until at least 5 items are shown and no list load is running.
                if (totalItemCount < 5 || loading) return;
                if (allLoaded) return;

                // For example, with 20 items, the first visible at 14 and 4 visible, 20 - 18 = 2
                // items remain. That is at most 3, so the page after pageNo is requested.
                if (totalItemCount - (firstVisibleItem + visibleItemCount) <= 3) {
                    // 当剩余三个滑到最后一个条目的时候，加载下一页
                    loadPage(pageNo);
                }
            }
        });
        // onRefresh() restarts the list from page one; onLoadMore() does nothing.
        goodsListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadPage(0);
            }

            @Override
            public void onLoadMore() {}
        });

        // currentTask is still null here, so the click runs the selection branch. It selects the
        // default button, sets defaultOrder to false and orderBy to cz_collect_count, then calls
        // loadPage(0) for the first list load.
        sortClickListener.onClick(defaultSortView);
        // The goods grid becomes the content under the four tabs, and each tab opens its filter
        // grid from tabViews.
        dropDownMenu.setDropDownMenu(Arrays.asList(tabTitles), tabViews, goodsListView);
    }

    // 加载第 pageNo + 1 页，pageNo 为 0 时重新加载列表
    private void loadPage(int pageNo) {
        // currentTask only ever holds list loads. Favorite and filter requests get their own
        // ApiTask, so they are never blocked by this check. A further page is dropped while a
        // load runs; a reload from page 1 cancels the running load instead.
        if (currentTask != null && currentTask.running) {
            if (pageNo != 0) return;
            currentTask.onCancelled();
        }
        // Turns the argument into the page to request: loadPage(0) asks for page 1, and
        // loadPage(2) asks for page 3.
        this.pageNo = pageNo + 1;
        // A reload from page 1 clears the "all loaded" flag and the old items, then shows the
        // pull-to-refresh indicator until a callback calls onRefreshComplete.
        if (this.pageNo == 1){
            allLoaded = false;
            goodsList.clear();
            goodsAdapter.notifyDataSetChanged();
            goodsListView.startRefreshing();
        }

        // A new task for each load, so currentTask always refers to the latest list request.
        currentTask = new ApiTask();
        // Every sort button sets defaultOrder to false. After the first sort click made in
        // initView, loads therefore go through AllGoodsCallback.
        if (defaultOrder) {
            ApiClient.execute(currentTask, new ApiCallback[] {new SalesGoodsCallback()});
        }
        else {
            // 调用其他接口
            ApiClient.execute(currentTask, new ApiCallback[] {new AllGoodsCallback()});
        }
    }

    private View.OnClickListener sortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view){
            // While a list load is running, a click only cancels that load. The new sort is not
            // applied and no reload starts, so the button has to be clicked again.
            if (currentTask != null && currentTask.running) {
                currentTask.onCancelled();
            }
            else {
                // Clicking the default or hot sort when it is already selected does nothing, so it
                // neither reloads nor changes orderBy. Price and sales reverse their order below.
                if(selectedSortView != null && selectedSortView == view
                        && view != priceSortView && view != salesSortView) return;
                if(selectedSortView != null){
                    selectedSortView.setSelected(false);
                }
                // The clicked view becomes the selected one, and the previous selection was
                // cleared just above.
                selectedSortView = view;

                // The default button sorts by cz_collect_count, and the hot button sorts by uptime
                // descending.
                if(view == defaultSortView){
                    defaultOrder = false;
                    orderBy = "cz_collect_count";
                }
                else if(view == hotSortView){                     // 热销排序
                    defaultOrder = false;
                    orderBy = "uptime desc";
                }
                else if(view == salesSortView){                   // 销量排序
                    defaultOrder = false;
                    // Sales flips on each click: the first click gives "buy_count desc" and the
                    // next "buy_count asc". Coming from any other order always starts at desc.
                    if(TextUtils.equals("buy_count desc", orderBy)){
                        orderBy = "buy_count asc";
                    }
                    else{
                        orderBy = "buy_count desc";
                    }
                }
                else if(view == priceSortView){                 // 价格排序
                    defaultOrder = false;
                    // Price flips the other way round: the first click gives "price asc" and the
                    // next "price desc". Coming from any other order always starts at asc.
                    if(TextUtils.equals(orderBy, "price asc")){
                        orderBy = "price desc";
                    }
                    else{
                        orderBy = "price asc";
                    }
                }
                view.setSelected(true);
                // Every accepted sort click reloads from page 1.
                loadPage(0);
            }
        }
    };

    @Override
    public void onClick(View v) {
        // The back button finishes the host activity; super.onClick still runs for every click.
        if (v.getId() == R.id.fragment_goods_list_back) {
            getHostActivity().finish();
        }
        super.onClick(v);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // 全部商品列表
    class AllGoodsCallback implements ApiCallback {

        @Override
        public ApiRequest buildRequest() {
            // Marks a list load in progress. onScroll checks this flag, and onResponse clears it.
            loading = true;
            ApiRequest request = new ApiRequest("mobileapi.goods.get_all_list");
            // pageNo already holds the 1-based page that loadPage set.
            request.addParam("page_no", String.valueOf(pageNo));
            // Only non-empty values are sent, so a cleared filter or sort simply leaves its
            // parameter out.
            if (!TextUtils.isEmpty(orderBy)) {
                request.addParam("orderby", orderBy);
            }
            if (!TextUtils.isEmpty(catId)) {
                request.addParam("cat_id", catId);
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
            request.addParam("son_object", "json");
            return request;
        }

        @Override
        public void onResponse(String url) {
            loading = false;
            try {
                hideLoadingDialog();
                // Ends the pull-to-refresh indicator whether or not the response is valid.
                goodsListView.onRefreshComplete();

                JSONObject data = new JSONObject(url);
                if (ApiClient.checkResponse(activity, data)) {
                    JSONObject goodsData = data.optJSONObject("data");

                    if (goodsData != null) {
                        try {
                            // If total_results is missing or not a number, totalCount keeps its
                            // previous value.
                            totalCount = Integer.valueOf(goodsData.optString("total_results"));

                        }catch (NumberFormatException ne) {
                        }
                        // Once the list holds at least totalCount items, paging stops and this
                        // page's items are ignored. For example, with totalCount 30 and 30 items
                        // already held, allLoaded becomes true. On page 1 with total_results 0,
                        // the list is empty and 0 >= 0, so nothing is shown.
                        if (goodsList.size() >= totalCount) {
                            allLoaded = true;
                            return;
                        }

                        // The goods sit in the "item" array inside "items"; loadGoods parses them.
                        JSONObject items = goodsData.optJSONObject("items");
                        if (items != null) {
                            loadGoods(items);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class SalesGoodsCallback implements ApiCallback {

        @Override
        public ApiRequest buildRequest() {
            loading = true;
            ApiRequest request = new ApiRequest("mobileapi.salesgoods.sales_list");
            request.addParam("page_no", String.valueOf(pageNo));
            // This endpoint is always asked for rule_id 1 and does not send the filter ids.
            request.addParam("rule_id", "1");
            request.addParam("son_object", "json");
            if (!TextUtils.isEmpty(orderBy)) {
                request.addParam("orderby", orderBy);
            }
            return request;
        }

        @Override
        public void onResponse(String url) {
            loading = false;
            try {
                hideLoadingDialog();
                goodsListView.onRefreshComplete();

                JSONObject data = new JSONObject(url);
                if (ApiClient.checkResponse(activity, data)) {
                    JSONObject goodsData = data.optJSONObject("data");

                    if (goodsData != null) {
                        // The goods come from the "goods" array of the object under key "0" in
                        // data.
                        JSONObject items = goodsData.optJSONObject("0");
                        if (items != null) {
                            JSONArray goods = items.optJSONArray("goods");
                            if(goods != null && goods.length() > 0){
                                JSONObject item;
                                for (int i = 0; i < goods.length(); i++){
                                    // These items carry no tags or hot-sale flag, so getView shows
                                    // no corner badges for them. This callback also never updates
                                    // totalCount or allLoaded, so on this path further pages are
                                    // limited only by the loading flag and the 5-item threshold.
                                    item = goods.optJSONObject(i);
                                    GoodsItem model = new GoodsItem();
                                    model.setPrice(item.optString("price"));
                                    model.setName(item.optString("name"));
                                    model.setGoodsId(item.optString("goods_id"));
                                    model.setProductId(item.optString("product_id"));
                                    model.setImageDefault(item.optString("image_default"));
                                    model.setMktPrice(item.optString("mktprice"));
                                    model.setThreePrice(item.optString("three_price"));
                                    model.setStorehouseName(item.optString("storehouse_name"));
                                    model.setCzPic(item.optString("czpic"));
                                    model.setThreeCurrencyType(item.optString("three_currency_type"));
                                    model.setThreeFlag(item.optString("three_flag"));
                                    model.setThreePriceDisplay(item.optString("three_price_display"));
                                    model.setDiscount(item.optString("discount"));
                                    model.setCollected(item.optBoolean("is_collect_flag"));

                                    goodsList.add(model);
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
    }

    class FilterCallback implements ApiCallback {

        @Override
        public ApiRequest buildRequest() {

            ApiRequest request = new ApiRequest("mobileapi.goods.get_filter");
            // Sends the same filter and sort fields as AllGoodsCallback, so a country id from the
            // intent narrows the options that come back.
            request.addParam("page_no", String.valueOf(pageNo));
            if (!TextUtils.isEmpty(catId)) {
                request.addParam("cat_id", catId);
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
            if (!TextUtils.isEmpty(orderBy)) {
                request.addParam("orderby", orderBy);
            }
            request.addParam("son_object", "json");
            return request;
        }

        @Override
        public void onResponse(String url) {
            try {
                hideLoadingDialog();

                goodsListView.onRefreshComplete();

                JSONObject data = new JSONObject(url);
                if (ApiClient.checkResponse(activity, data)) {
                    JSONObject resultData = data.optJSONObject("data");
                    if (resultData != null) {
                        JSONArray catArray = resultData.optJSONArray("cat");
                        JSONArray brandArray = resultData.optJSONArray("brand");
                        JSONArray countryArray = resultData.optJSONArray("country");
                        // When countries come back, the title shows the first country's name
                        // followed by "馆", replacing any title from the intent.
                        if (countryArray != null && countryArray.length() > 0) {
                            String curCountryName = countryArray.getJSONObject(0).optString("czcountry_name");
                            titleView.setText(curCountryName + "馆");
                        }
                        JSONArray storehouseArray = resultData.optJSONArray("storehouse");

                        // The loaders append without clearing. FilterCallback is only executed
                        // from initView, so each list is filled once.
                        loadCategories(catArray);
                        loadBrands(brandArray);
                        loadCountries(countryArray);
                        loadStorehouses(storehouseArray);
                        catAdapter.notifyDataSetChanged();
                        brandAdapter.notifyDataSetChanged();
                        countryAdapter.notifyDataSetChanged();
                        storehouseAdapter.notifyDataSetChanged();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void loadCategories(JSONArray catArray) {
        // A missing or empty array leaves the lists empty, so that filter grid gets no "全部" cell.
        if (catArray != null && catArray.length() > 0) {
            // 全部
            catNames.add("全部");

            JSONObject item = null;
            for (int i = 0; i < catArray.length(); i++) {
                item = catArray.optJSONObject(i);
                CategoryItem category = new CategoryItem();
                category.setId(item.optString("cat_id"));
                category.setName(item.optString("cat_name"));

                categories.add(category);

                catNames.add(item.optString("cat_name"));
                catIds.add(item.optString("cat_id"));
            }
        }
    }

    private void loadBrands(JSONArray brandArray) {
        if (brandArray != null && brandArray.length() > 0) {
            // 全部
            brandNames.add("全部");

            JSONObject item = null;
            for (int i = 0; i < brandArray.length(); i++) {
                item = brandArray.optJSONObject(i);
                BrandItem brand = new BrandItem();
                brand.setId(item.optString("brand_id"));
                brand.setName(item.optString("brand_name"));

                brands.add(brand);
                brandNames.add(item.optString("brand_name"));
                brandIds.add(item.optString("brand_id"));
            }
        }
    }

    private void loadCountries(JSONArray countryArray) {
        if (countryArray != null && countryArray.length() > 0) {
            // 全部
            countryNames.add("全部");

            JSONObject item = null;
            for (int i = 0; i < countryArray.length(); i++) {
                item = countryArray.optJSONObject(i);
                CountryItem country = new CountryItem();
                country.setId(item.optString("czcountry_id"));
                country.setName(item.optString("czcountry_name"));

                countries.add(country);
                countryNames.add(item.optString("czcountry_name"));
                countryIds.add(item.optString("czcountry_id"));
            }

            // Puts the first country's name, at index 1 just past "全部", on the menu tab with index
            // 4 and makes that tab unclickable.
            dropDownMenu.setTabText(countryNames.get(1), 4);
            dropDownMenu.setTabClickable(false, 4);
        }
    }

    private void loadStorehouses(JSONArray storehouseArray) {
        if (storehouseArray != null && storehouseArray.length() > 0) {
            // 全部
            storehouseNames.add("全部");

            JSONObject item = null;
            for (int i = 0; i < storehouseArray.length(); i++) {
                item = storehouseArray.optJSONObject(i);
                StorehouseItem storehouse = new StorehouseItem();
                storehouse.setId(item.optString("storehouse_id"));
                storehouse.setName(item.optString("storehouse_name"));

                storehouses.add(storehouse);
                storehouseNames.add(item.optString("storehouse_name"));
                storehouseIds.add(item.optString("storehouse_id"));
            }
        }
    }

    private void loadGoods(JSONObject goodData) {
        // Missing or empty "item" arrays add nothing and leave the adapter unchanged.
        JSONArray items = goodData.optJSONArray("item");

        if (items != null && items.length() > 0) {
            JSONObject item = null;
            for (int i = 0; i < items.length(); i++) {
                item = items.optJSONObject(i);
                GoodsItem model = new GoodsItem();
                model.setPrice(item.optString("price"));
                model.setName(item.optString("name"));
                model.setGoodsId(item.optString("goods_id"));
                model.setProductId(item.optString("product_id"));
                model.setImageDefault(item.optString("image_default"));
                model.setMktPrice(item.optString("mktprice"));
                model.setThreePrice(item.optString("three_price"));
                model.setStorehouseName(item.optString("storehouse_name"));
                model.setCzPic(item.optString("czpic"));
                model.setThreeCurrencyType(item.optString("three_currency_type"));
                model.setThreeFlag(item.optString("three_flag"));
                model.setThreePriceDisplay(item.optString("three_price_display"));
                model.setDiscount(item.optString("discount"));
                model.setHotSale(item.optBoolean("is_hot_sale"));
                model.setCollected(item.optBoolean("is_collect_flag"));
                // The tags array is kept as raw JSON; getView reads tag_image and pic_loc from
                // each entry's params to place corner badges.
                model.setTags(item.optJSONArray("tags"));

                goodsList.add(model);
            }
            goodsAdapter.notifyDataSetChanged();
        }
    }

    private class GoodsAdapter extends BaseAdapter {

        /**
         * Every image uses account_avatar while loading, for an empty URI and on failure. Images
         * are scaled exactly, cached in memory and on disk, and decoded as RGB_565, which uses 2
         * bytes per pixel instead of 4.
         */
        public GoodsAdapter() {
            imageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.account_avatar)
                    .showImageForEmptyUri(R.drawable.account_avatar)
                    .showImageOnFail(R.drawable.account_avatar)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }

        /**
         * Ignores positions past the end of the list. Otherwise it updates the stored item and
         * redraws, so the heart icon reflects the new state.
         */
        public void setCollected(int position, boolean isCollected) {
            if (goodsList != null && goodsList.size() > position) {
                GoodsItem item = goodsList.get(position);
                if (item != null) {
                    item.setCollected(isCollected);
                    goodsList.set(position, item);

                    notifyDataSetChanged();
                }
            }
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
            // The id is the position, since items carry no numeric id used here.
            return position;
        }

        @SuppressLint({ "SetTextI18n", "InflateParams" })
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A row is inflated only when there is no view to recycle. Its child lookups are
            // cached in a ViewHolder stored as the view's tag.
            if (null == convertView) {
                convertView =  inflater.inflate(R.layout.item_double_goods, null);

                holder = new ViewHolder();
                holder.thumbnail = (ImageView)convertView.findViewById(R.id.iv_goods);
                holder.titleView = (TextView)convertView.findViewById(R.id.tv_goods_title);
                holder.discountView = (TextView)convertView.findViewById(R.id.tv_goods_discount);

                holder.priceView = (TextView)convertView.findViewById(R.id.tv_goods_price);
                holder.foreignPriceView = (TextView)convertView.findViewById(R.id.tv_goods_foreign_currency);

                holder.countryFlag = (ImageView)convertView.findViewById(R.id.iv_country);
                holder.storehouseView = (TextView)convertView.findViewById(R.id.tv_storehouse);

                holder.container = (LinearLayout)convertView.findViewById(R.id.ll_parent);

                holder.tagTopRight = (ImageView)convertView.findViewById(R.id.hot_sale_tr);
                holder.tagTopLeft = (ImageView)convertView.findViewById(R.id.hot_sale_tl);
                holder.tagBottomRight = (ImageView)convertView.findViewById(R.id.hot_sale_br);
                holder.tagBottomLeft = (ImageView)convertView.findViewById(R.id.hot_sale_bl);

                holder.collectIcon = (ImageView)convertView.findViewById(R.id.goods_detail_like);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            final GoodsItem item = goodsList.get(position);

            // The thumbnail side is a third of (screenWidth - 30), and the tag badge side a tenth.
            // Both are passed through StringUtils.dpToPx. For example, a width of 1080 gives 350
            // and 105 before conversion.
            int size = (AgentApplication.screenWidth - 30) / 3;
            size = StringUtils.dpToPx(activity, size);

            int size2 = (AgentApplication.screenWidth - 30) / 10;
            size2 = StringUtils.dpToPx(activity, size2);

            ViewGroup.LayoutParams lp = holder.thumbnail.getLayoutParams();

            ViewGroup.LayoutParams lp2 = holder.tagBottomLeft.getLayoutParams();
            ViewGroup.LayoutParams lp3 = holder.tagBottomRight.getLayoutParams();
            ViewGroup.LayoutParams lp4 = holder.tagTopLeft.getLayoutParams();
            ViewGroup.LayoutParams lp5 = holder.tagTopRight.getLayoutParams();

            lp.width = size;
            lp.height = size;

            lp2.width = size2;
            lp2.height = size2;
            lp3.width = size2;
            lp3.height = size2;
            lp4.width = size2;
            lp4.height = size2;
            lp5.width = size2;
            lp5.height = size2;
            holder.thumbnail.setLayoutParams(lp);

            holder.tagBottomLeft.setLayoutParams(lp2);
            holder.tagBottomRight.setLayoutParams(lp3);
            holder.tagTopLeft.setLayoutParams(lp4);
            holder.tagTopRight.setLayoutParams(lp5);

            ImageLoader.getInstance().displayImage(item.getImageDefault(), holder.thumbnail, imageOptions);
            holder.titleView.setText(item.getName());
            holder.priceView.setText("￥" + item.getPrice());

            // A missing or non-numeric discount leaves the value at 0, which hides the label.
            double discount = 0;
            try {
                discount = Double.valueOf(item.getDiscount());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The label appears only for values strictly between 0 and 10. For example, "8.5"
            // shows "8.5折", while "10" or "0" hides it.
            if (discount > 0 && discount < 10) {
                holder.discountView.setText(item.getDiscount() + "折");
                holder.discountView.setVisibility(View.VISIBLE);
            }
            else {
                holder.discountView.setVisibility(View.GONE);
            }

            // The foreign price appears only when three_flag is "yes", price and currency are
            // non-empty, and three_price_display is "true". For example, currency "USD" and price
            // "12" show "(USD12)". Otherwise the view is made INVISIBLE, so it keeps its space in
            // the layout.
            if (StringUtils.isNotEmpty(item.getThreeFlag()) && "yes".equals(item.getThreeFlag())
                    && StringUtils.isNotEmpty(item.getThreePrice()) && StringUtils.isNotEmpty(item.getThreeCurrencyType())
                    && "true".equals(item.getThreePriceDisplay())) {
                holder.foreignPriceView.setText("(" + item.getThreeCurrencyType() + item.getThreePrice() + ")");
                holder.foreignPriceView.setVisibility(View.VISIBLE);
            }
            else {
                holder.foreignPriceView.setVisibility(View.INVISIBLE);
            }

            holder.storehouseView.setText(item.getStorehouseName());
            ImageLoader.getInstance().displayImage(item.getCzPic(), holder.countryFlag, imageOptions);

            // Tapping the cell body opens the same detail screen as the grid's item click.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 进入商品详情
                    String gid = item.getGoodsId();
                    Intent intent = new Intent();
                    intent.setClass(activity, NewGoodsDetailActivity.class);
                    intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", gid);
                    activity.startActivity(intent);
                }
            });

            // All four badges are hidden first, because a recycled row would otherwise keep the
            // badges of the item it showed before.
            holder.tagTopLeft.setVisibility(View.GONE);
            holder.tagTopRight.setVisibility(View.GONE);
            holder.tagBottomLeft.setVisibility(View.GONE);
            holder.tagBottomRight.setVisibility(View.GONE);
            if (item.getTags() != null) {//标签
                JSONArray tagsArray = item.getTags();
                JSONObject tagContainer = null;
                for (int i = 0; i < tagsArray.length(); i++) {
                    tagContainer = tagsArray.optJSONObject(i);
                    // Entries without params, an image or a location are skipped. pic_loc "tl",
                    // "tr", "bl" or "br" picks a corner, any other value is ignored, and a later
                    // tag for the same corner replaces the earlier image.
                    JSONObject params = tagContainer.optJSONObject("params");

                    if (params != null) {
                        String img_src = params.optString("tag_image");
                        String pic_loc = params.optString("pic_loc");
                        if (StringUtils.isNotEmpty(img_src) && StringUtils.isNotEmpty(pic_loc)) {
                            if ("tl".equals(pic_loc)) {
                                holder.tagTopLeft.setVisibility(View.VISIBLE);
                                ImageLoader.getInstance().displayImage(img_src, holder.tagTopLeft, imageOptions);
                            }
                            else if ("tr".equals(pic_loc)) {
                                holder.tagTopRight.setVisibility(View.VISIBLE);
                                ImageLoader.getInstance().displayImage(img_src, holder.tagTopRight, imageOptions);
                            }
                            else if ("bl".equals(pic_loc)) {
                                holder.tagBottomLeft.setVisibility(View.VISIBLE);
                                ImageLoader.getInstance().displayImage(img_src, holder.tagBottomLeft, imageOptions);
                            }
                            else if ("br".equals(pic_loc)) {
                                holder.tagBottomRight.setVisibility(View.VISIBLE);
                                ImageLoader.getInstance().displayImage(img_src, holder.tagBottomRight, imageOptions);
                            }
                        }
                    }
                }
            }

            // The state is captured when the cell is bound and decides whether a click deletes or
            // adds the favorite. A successful response calls setCollected, which rebinds the cell
            // with the new state.
            final boolean collected = item.isCollected();
            if (collected) {
                holder.collectIcon.setImageResource(R.drawable.collectioned);
            } else {
                holder.collectIcon.setImageResource(R.drawable.collection);
            }
            holder.collectIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFavorite(item.getGoodsId(), collected, position);
                }
            });

            return convertView;
        }


    }

    /**
     * Each favorite request runs on its own ApiTask, so it neither cancels nor waits for a list
     * load.
     */
    public void toggleFavorite(String gid, boolean collected, int position) {
        if (collected) {
            // 调用“删除收藏”接口
            ApiClient.execute(new ApiTask(), new ApiCallback[]{new DelFavoriteCallback(gid, position)});
        } else {
            // 调用“添加收藏”接口
            ApiClient.execute(new ApiTask(), new ApiCallback[]{new AddFavoriteCallback(gid, position)});
        }
    }

    /**
     * 添加收藏
     */
    private class AddFavoriteCallback implements ApiCallback {

        private String gid;
        /**
         * Stays -1 only if never set; the constructor always sets it to the cell's bound position.
         */
        private int position = -1;

        public AddFavoriteCallback(String gid, int position) {
            this.gid = gid;
            this.position = position;
        }

        @Override
        public ApiRequest buildRequest() {
            // The loading dialog is shown when the request is built and hidden first thing in
            // onResponse.
            showLoadingDialog();
            ApiRequest request = new ApiRequest("mobileapi.member.add_fav")
                    .addParam("gid", this.gid);
            return request;
        }

        @Override
        public void onResponse(String data) {
            hideLoadingDialog();
            try {
                JSONObject obj = new JSONObject(data);

                if (ApiClient.checkResponse(activity, obj)) {
                    // The cell is marked as collected only if its position still falls inside the
                    // adapter.
                    if (goodsAdapter != null && goodsAdapter.getCount() > position) {
                        goodsAdapter.setCollected(position, true);
                    }
                    // The server's "data" string is shown as the toast text.
                    String msg = obj.optString("data");
                    ApiClient.showToast(activity, msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除收藏
     */
    private class DelFavoriteCallback implements ApiCallback {

        private String gid;
        private int position = -1;

        public DelFavoriteCallback(String gid, int position) {
            this.gid = gid;
            this.position = position;
        }

        @Override
        public ApiRequest buildRequest() {
            showLoadingDialog();
            ApiRequest request = new ApiRequest("mobileapi.member.del_fav");
            request.addParam("gid", this.gid);
            return request;
        }

        @Override
        public void onResponse(String data) {
            hideLoadingDialog();
            try {
                JSONObject obj = new JSONObject(data);

                if (ApiClient.checkResponse(activity, obj)) {
                    String msg = obj.optString("data");
                    ApiClient.showToast(activity, msg);

                    /*
                     * 取消收藏，商品列表的收藏图标也动态变化
                     */
                    if (goodsAdapter != null && position != -1 && goodsAdapter.getCount() > position) {
                        goodsAdapter.setCollected(position, false);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Holds the child views of one inflated row, so that getView does not look them up again when
     * the row is recycled.
     */
    class ViewHolder {
        ImageView thumbnail = null;
        TextView titleView = null;
        TextView discountView = null;
        TextView priceView = null;
        TextView foreignPriceView = null;

        ImageView countryFlag = null;
        TextView storehouseView = null;

        LinearLayout container = null;

        ImageView collectIcon = null;

        ImageView tagTopLeft = null;
        ImageView tagTopRight = null;
        ImageView tagBottomLeft = null;
        ImageView tagBottomRight = null;
    }
}
