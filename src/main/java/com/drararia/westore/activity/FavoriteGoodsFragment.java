/*
 * Shows a grid of goods, by default the member's favorites, under a sort bar and a four-tab
 * drop-down filter menu, and lets the user open a product or toggle whether it is a favorite.
 * initView wires the views, asks the filter endpoint for the category, brand, country and
 * storehouse choices, then fires the default sort, which calls loadPage(0). loadPage keeps one
 * ApiTask in currentTask and picks SalesListCallback or FavoriteListCallback by isSalesMode; both
 * callbacks append parsed GoodsItem objects to goodsList, the list GoodsAdapter draws from. Sort
 * taps set orderBy and filter taps set catId, brandId, countryId or storehouseId, and each then
 * reloads from page 1 so the request builders pick up the new values. The like icon on a row goes
 * through updateFavorite to an add or remove callback, which changes that row's collected flag
 * only after the server answers with success.
 */
package com.drararia.westore.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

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

import model.BrandItem;
import model.CategoryItem;
import model.CountryItem;
import model.GoodsItem;
import model.StorehouseItem;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.StringUtils;
import view.ViewUtils;

/**
 * activity, titleBar, rootView and the loading-dialog helpers used below are not declared here and
 * come from BaseFragment; the fields below are shared by the view handlers, the adapter and the
 * API callbacks.
 */
public class FavoriteGoodsFragment extends BaseFragment {
    /**
     * Activity's inflater, cached in initData and used by GoodsAdapter.getView to build rows;
     * inside initView the parameter of the same name shadows it.
     */
    private LayoutInflater inflater;

    private TextView titleView;
    //默认
    private RelativeLayout sortDefaultLayout;
    //价格排序
    private RelativeLayout sortPriceLayout;
    //销量排序
    private RelativeLayout sortSalesLayout;
    //上新
    private RelativeLayout sortHotLayout;
    // 当前选中
    private View selectedSortView;

    /**
     * Pull-to-refresh wrapper whose inner view is a HeaderGridView; loadPage starts its refresh
     * indicator for page 1 and every response callback ends it with onRefreshComplete.
     */
    private PullToRefreshGridView goodsGrid;
    /**
     * Created in initView before the first load, because loadPage calls notifyDataSetChanged on
     * it.
     */
    private GoodsAdapter goodsAdapter;

    // 无收藏时显示的空界面
    private LinearLayout emptyLayout;
    // 底部逛一逛textinfor
    private TextView gotoShopView;

    // 是否请求销售商品列表
    private boolean isSalesMode = true;

    /**
     * The list request in flight; loadPage and the sort listener read its running flag to cancel
     * it or skip work. The filter request and the favorite add or remove requests run on their own
     * ApiTask objects and are not stored here.
     */
    private ApiTask currentTask;

    /**
     * Backing store of GoodsAdapter: cleared by loadPage for page 1, appended by both list
     * callbacks and changed in place by setCollected. Row positions index straight into it.
     */
    private ArrayList<GoodsItem> goodsList = new ArrayList<GoodsItem>();

    /**
     * Built in the GoodsAdapter constructor and reused for the product image, the country flag and
     * the corner tag images.
     */
    private DisplayImageOptions imageOptions = null;

    // 所有数据刷新完成
    private boolean allLoaded = false;
    private boolean loading = false;
    // 收藏项总数
    private int totalCount = 0;
    private int resultCount;

    // 分页
    private int pageNo;
    // 设定排序
    private String orderBy;

    /**
     * Active filter ids; null or empty means no filter, since the request builders add a parameter
     * only when TextUtils.isEmpty is false. Choosing the "全部" entry in a tab sets its id back to
     * empty.
     */
    private String catId;
    private String brandId;
    private String countryId;
    private String storehouseId;
    // 顶部选项菜单
    DropDownMenu dropDownMenu;
    /**
     * Order must match dropDownViews: category, brand, country, storehouse. Each entry is put back
     * as the tab label when position 0 ("全部") is chosen in that tab.
     */
    private String[] tabTitles = new String[]{"分类", "品牌", "国家", "3日达"};

    private List<View> dropDownViews = new ArrayList<>();
    /**
     * One adapter per tab, each bound to its names list; the click handlers call setCheckItem with
     * the tapped position.
     */
    private ConstellationAdapter catAdapter;
    private ConstellationAdapter brandAdapter;
    private ConstellationAdapter countryAdapter;
    private ConstellationAdapter storehouseAdapter;

    // 分类选项
    private ArrayList<CategoryItem> categoryItems = new ArrayList<>();
    private ArrayList<BrandItem> brandItems = new ArrayList<>();
    private ArrayList<CountryItem> countryItems = new ArrayList<>();
    private ArrayList<StorehouseItem> storehouseItems = new ArrayList<>();

    /**
     * Name and id lists run in parallel with an offset of one: names[0] is "全部" and names[i]
     * belongs to ids[i - 1]. The names feed the drop-down adapters and the ids are what the
     * request builders send.
     */
    private ArrayList<String> categoryNames = new ArrayList<>();
    private ArrayList<String> categoryIds = new ArrayList<>();
    private ArrayList<String> brandNames = new ArrayList<>();
    private ArrayList<String> brandIds = new ArrayList<>();
    private ArrayList<String> countryNames = new ArrayList<>();
    private ArrayList<String> countryIds = new ArrayList<>();
    private ArrayList<String> storehouseNames = new ArrayList<>();
    private ArrayList<String> storehouseIds = new ArrayList<>();

    /**
     * Hides the base title bar, as the layout carries its own back button and title view, and
     * caches the activity's inflater for the row views.
     */
    @Override
    public void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        titleBar.setShowTitleBar(false);
        titleBar.setShowHomeView(true);
        inflater = activity.getLayoutInflater();
        ViewUtils.inject(activity);
    }

    @SuppressLint("InflateParams")
    @Override
    public void initView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        super.initView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_my_save_sp, null);
        goodsGrid = (PullToRefreshGridView) findViewById(R.id.main_goods_list_listview);
        findViewById(R.id.fragment_goods_list_back).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.fragment_goods_list_title);
        sortDefaultLayout = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_default);
        sortDefaultLayout.setOnClickListener(sortClickListener);
        sortPriceLayout = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_price);
        sortPriceLayout.setOnClickListener(sortClickListener);
        sortSalesLayout = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_sales);
        sortSalesLayout.setOnClickListener(sortClickListener);
        sortHotLayout = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_hot);
        sortHotLayout.setOnClickListener(sortClickListener);
        emptyLayout = (LinearLayout) findViewById(R.id.empty_save);
        gotoShopView = (TextView) findViewById(R.id.empty_view_goto_shop);
        // Empty-state link: opens MainTabFragmentActivity and finishes the host activity, so
        // pressing back does not come back to this screen.
        gotoShopView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, MainTabFragmentActivity.class));
                activity.finish();
            }
        });
        // 获取筛选列表数据
        ApiClient.execute(new ApiTask(), new FilterCallback());

        // 分类选项卡
        View category = getInflater().inflate(R.layout.custom_layout, null);
        // Each tab inflates its own copy of custom_layout and binds a ConstellationAdapter to the
        // names list that FilterCallback fills; the callback calls notifyDataSetChanged after
        // filling it, so these adapters pick the entries up.
        GridView catView = (GridView) ViewUtils.findView(category, R.id.constellation);
        catAdapter = new ConstellationAdapter(activity, categoryNames);
        catView.setAdapter(catAdapter);
        // 品牌选择卡
        View brand = getInflater().inflate(R.layout.custom_layout, null);
        GridView brandKindView = (GridView) ViewUtils.findView(brand, R.id.constellation);
        brandAdapter = new ConstellationAdapter(activity, brandNames);
        brandKindView.setAdapter(brandAdapter);
        // 国家选择卡
        View country = getInflater().inflate(R.layout.custom_layout, null);
        GridView countryView = (GridView) ViewUtils.findView(country, R.id.constellation);
        countryAdapter = new ConstellationAdapter(activity, countryNames);
        countryView.setAdapter(countryAdapter);
        // 三日达选择卡
        View storehouse = getInflater().inflate(R.layout.custom_layout, null);
        GridView storehouseView = (GridView) ViewUtils.findView(storehouse, R.id.constellation);
        storehouseAdapter = new ConstellationAdapter(activity, storehouseNames);
        storehouseView.setAdapter(storehouseAdapter);

        dropDownViews.add(category);
        dropDownViews.add(brand);
        dropDownViews.add(country);
        dropDownViews.add(storehouse);
        // The grid and its empty view drop out of the layout and sit under the menu's tabs.
        dropDownMenu = (DropDownMenu) findViewById(R.id.dropDownMenu);
        View content = findViewById(R.id.favorite_content);
        ((ViewGroup) content.getParent()).removeView(content);
        dropDownMenu.setDropDownMenu(Arrays.asList(tabTitles), dropDownViews, content);
        catView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is "全部": it clears catId and restores the tab title. Any other
                // position uses categoryNames for the label and categoryIds.get(position - 1) for
                // the id; tapping position 3 labels the tab categoryNames.get(3) and sends
                // categoryIds.get(2).
                catAdapter.setCheckItem(position);
                dropDownMenu.setTabText(position == 0 ? tabTitles[0] : categoryNames.get(position));
                dropDownMenu.closeMenu();

                if (position == 0) {
                    catId = "";
                } else {
                    catId = categoryIds.get(position - 1);
                }
                // Reloads page 1 with the new filter; if a list request is still running, loadPage
                // cancels it first instead of dropping the reload.
                loadPage(0);
            }
        });
        brandKindView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same offset rule as the category tab, against brandNames and brandIds.
                brandAdapter.setCheckItem(position);
                dropDownMenu.setTabText(position == 0 ? tabTitles[1] : brandNames.get(position));
                dropDownMenu.closeMenu();

                if (position == 0) {
                    brandId = "";
                } else {
                    brandId = brandIds.get(position - 1);
                }
                loadPage(0);
            }
        });
        countryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same offset rule as the category tab, against countryNames and countryIds.
                countryAdapter.setCheckItem(position);
                dropDownMenu.setTabText(position == 0 ? tabTitles[2] : countryNames.get(position));
                dropDownMenu.closeMenu();

                if (position == 0) {
                    countryId = "";
                } else {
                    countryId = countryIds.get(position - 1);
                }
                loadPage(0);
            }
        });
        storehouseView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same offset rule as the category tab, against storehouseNames and storehouseIds.
                storehouseAdapter.setCheckItem(position);
                dropDownMenu.setTabText(position == 0 ? tabTitles[3] : storehouseNames.get(position));
                dropDownMenu.closeMenu();

                if (position == 0) {
                    storehouseId = "";
                } else {
                    storehouseId = storehouseIds.get(position - 1);
                }
                loadPage(0);
            }
        });
        // 商品列表
        goodsAdapter = new GoodsAdapter();
        ((HeaderGridView) goodsGrid.getRefreshableView()).setAdapter(goodsAdapter);
        ((HeaderGridView) goodsGrid.getRefreshableView()).setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Opens the detail page for the tapped cell, passing its goods id under the same
            // EXTRA_CLASS_ID key the row's own click listener uses.
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                String goodsId = goodsAdapter.getGoods(arg2).getGoodsId();
                Intent intent = new Intent();
                intent.setClass(activity, NewGoodsDetailActivity.class);
                intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodsId);
                activity.startActivity(intent);

            }
        });
        goodsGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

            // 刷新时重新加载第一页
            @Override
            public void onRefresh() {
                // Pulling down starts again from page 1, which clears goodsList before the request
                // goes out.
                loadPage(0);
            }

            // Does nothing, so reaching the end of the grid asks for no further page.
            @Override
            public void onLoadMore() {

            }
        });
        // Selecting the default sort sets isSalesMode to false and orderBy to cz_collect_count and
        // starts the first load. It has to come after goodsAdapter and the refresh listener are
        // set up, because loadPage uses both.
        sortClickListener.onClick(sortDefaultLayout);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title opens the activity from AgentActivity.newIntent and finishes
                // the current host activity.
                startActivity(AgentActivity.newIntent(activity, 260));
                activity.finish();
            }
        });

    }

    /**
     * Sort bar rules: tapping the already-selected entry does nothing. Default and hot switch to
     * the favorites endpoint and set orderBy; price sorts ascending and sales descending. Every
     * accepted tap reloads from page 1.
     */
    private View.OnClickListener sortClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A tap while a list request runs only cancels that request: the highlighted entry,
            // orderBy and isSalesMode stay as they were and no new load starts, so the user has to
            // tap again.
            if (currentTask != null && currentTask.running) {
                currentTask.onCancelled();
                return;
            }
            // Tapping the entry that is already highlighted changes nothing and reloads nothing;
            // otherwise the old highlight is cleared before the new view is stored.
            if (selectedSortView != null && selectedSortView == v) {
                return;
            } else if (selectedSortView != null) {
                selectedSortView.setSelected(false);
            }

            selectedSortView = v;

            // Price and sales change only orderBy, so the endpoint stays whichever one isSalesMode
            // last selected; default and hot also set the mode.
            if (v == sortDefaultLayout) {
                isSalesMode = false;  // 默认则为false
                orderBy = "cz_collect_count";
            } else if (v == sortHotLayout) {
                orderBy = "uptime desc";
                isSalesMode = false;
            } else if (v == sortPriceLayout) {
                orderBy = "price asc";
            } else if (v == sortSalesLayout) {
                orderBy = "buy_count desc";
            }
            v.setSelected(true);
            loadPage(0);
        }

    };

    /**
     * page is zero-based and pageNo is the one-based value sent as page_no, so loadPage(0)
     * requests page 1. While a task is running a further page is dropped silently, and a reload
     * from page 1, as a filter tap makes, cancels the running task instead.
     */
    private void loadPage(int page) {
        if (currentTask != null && currentTask.running) {
            if (page != 0) {
                return;
            }
            currentTask.onCancelled();
        }
        pageNo = page + 1;
        // Page 1 means a fresh list: old rows are cleared and the grid redrawn before the request
        // is sent, so the callbacks append to an empty list and FavoriteListCallback's size check
        // compares against zero.
        if (pageNo == 1) {
            allLoaded = false;
            goodsList.clear();
            goodsAdapter.notifyDataSetChanged();
            goodsGrid.startRefreshing();
        }

        // currentTask is assigned only here, so the running flag checked above belongs to the list
        // request started last.
        currentTask = new ApiTask();
        // The callbacks read pageNo, orderBy and the filter ids in buildRequest; the tap handlers
        // and the lines above set them before this point.
        if (isSalesMode) {
            // 销售商品列表
            ApiClient.execute(currentTask, new SalesListCallback());
        } else {
            // 收藏项
            ApiClient.execute(currentTask, new FavoriteListCallback());
        }
    }

    @Override
    public void onClick(View v) {

        // Handles the layout's back button by finishing the host activity; every click is then
        // passed on to BaseFragment.
        if (v.getId() == R.id.fragment_goods_list_back) {
            getHostActivity().finish();
        }
        super.onClick(v);
    }
    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

    }
    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
    }

    /*
     * 通用响应消息检查方法
     */
    public boolean checkResponse(Context context, JSONObject response,
                                 boolean showerr) {
        // Returns true only when rsp equals "succ"; a null response and every other rsp value give
        // false.
        if (response == null) {
            return false;
        }
        if ("succ".equals(response.optString("rsp"))) {
            return true;
        }

        // A need_login result logs the user out locally by clearing the logged-in flag and the
        // stored user data, and shows no message.
        if (TextUtils.equals(response.optString("res"), "need_login")) {
            AgentApplication.getUserInfoFrom(context).setLoggedIn(false);
            AgentApplication.getUserInfoFrom(context).setData((JSONObject) null);
            return false;
        }

        // Any other failure carries its message in data: if data parses as a JSON object its msg
        // field is shown, else the raw text. For data {"msg":"x"} or data "x" the toast shows x
        // after StringUtils.formatMessage. Nothing is shown when showerr is false or data is null
        // or empty.
        String msg = response.isNull("data") ? "" : response.optString("data");
        if (!TextUtils.isEmpty(msg) && showerr) {

            try {
                JSONObject tmp = new JSONObject(msg);
                ApiClient.showToast(context, StringUtils.formatMessage(tmp.optString("msg")));
            } catch (Exception e) {
                ApiClient.showToast(context, StringUtils.formatMessage(msg));
            }
        }
        return false;
    }

    /**
     * 加载分类选项
     */
    private void loadCategories(JSONArray array) {
        // Entries are appended, not replaced, so each filter response adds to the lists. A missing
        // or empty array leaves the lists untouched, without even the "全部" entry.
        if (array != null && array.length() > 0) {
            categoryNames.add("全部");
            for (int i = 0; i < array.length(); i++) {
                JSONObject category = array.optJSONObject(i);
                CategoryItem item = new CategoryItem();
                item.setId(category.optString("cat_id"));
                item.setName(category.optString("cat_name"));
                categoryItems.add(item);
                categoryNames.add(category.optString("cat_name"));
                categoryIds.add(category.optString("cat_id"));
            }
        }
    }

    /**
     * 加载品牌选项
     */
    private void loadBrands(JSONArray array) {
        // Same pattern as loadCategories, reading brand_id and brand_name.
        if (array != null && array.length() > 0) {
            brandNames.add("全部");
            for (int i = 0; i < array.length(); i++) {
                JSONObject brand = array.optJSONObject(i);
                BrandItem item = new BrandItem();
                item.setId(brand.optString("brand_id"));
                item.setName(brand.optString("brand_name"));
                brandItems.add(item);
                brandNames.add(brand.optString("brand_name"));
                brandIds.add(brand.optString("brand_id"));
            }
        }
    }

    /**
     * 加载国家选项
     */
    private void loadCountries(JSONArray array) {
        // Same pattern as loadCategories, reading czcountry_id and czcountry_name.
        if (array != null && array.length() > 0) {
            countryNames.add("全部");
            for (int i = 0; i < array.length(); i++) {
                JSONObject country = array.optJSONObject(i);
                CountryItem item = new CountryItem();
                item.setId(country.optString("czcountry_id"));
                item.setName(country.optString("czcountry_name"));
                countryItems.add(item);
                countryNames.add(country.optString("czcountry_name"));
                countryIds.add(country.optString("czcountry_id"));
            }
        }
    }

    /**
     * 加载三日达选项
     */
    private void loadStorehouses(JSONArray array) {
        // Like the other three loaders, this one puts "全部" at storehouseNames[0] and adds no
        // matching id.
        if (array != null && array.length() > 0) {
            storehouseNames.add("全部");
            for (int i = 0; i < array.length(); i++) {
                JSONObject storehouse = array.optJSONObject(i);
                StorehouseItem item = new StorehouseItem();
                item.setId(storehouse.optString("storehouse_id"));
                item.setName(storehouse.optString("storehouse_name"));
                storehouseItems.add(item);
                storehouseNames.add(storehouse.optString("storehouse_name"));
                storehouseIds.add(storehouse.optString("storehouse_id"));
            }
            dropDownMenu.setTabClickable(false, 6);
        }
    }

    /**
     * Parses the favorites payload's item array into GoodsItem rows and appends them. Unlike the
     * sales parser it reads is_collect_flag and is_hot_sale but no tags, so favorites rows show no
     * corner tag images.
     */
    private void loadGoods(JSONObject data) {
        JSONArray items = data.optJSONArray("item");
        // 判断加载的商品是否为空
        if (items != null && items.length() > 0) {
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.optJSONObject(j);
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
                goodsItem.setThreeCurrencyType(item.optString("three_currency_type"));
                goodsItem.setThreeFlag(item.optString("three_flag"));
                goodsItem.setThreePriceDisplay(item.optString("three_price_display"));
                goodsItem.setDiscount(item.optString("discount"));
                goodsItem.setCollected(Boolean.valueOf(item.optBoolean("is_collect_flag")));
                goodsItem.setHotSale(Boolean.valueOf(item.optBoolean("is_hot_sale")));
                goodsList.add(goodsItem);
            }
            goodsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles mobileapi.salesgoods.sales_list: goods come from data["0"].goods and are appended to
     * goodsList. This path sets tags but not the collected flag, and a missing or empty goods
     * array leaves the list as loadPage left it.
     */
    class SalesListCallback implements ApiCallback {

        @Override
        public void onResponse(String result) {
            // loading goes true in buildRequest and false here, whatever the response holds.
            loading = false;
            try {
                // hideLoadingDialog runs before parsing, so the spinner stops even if the body is not
                // valid JSON.
                hideLoadingDialog();
                // Ends the refresh indicator that loadPage started, even when the response turns
                // out to be an error.
                goodsGrid.onRefreshComplete();
                JSONObject json = new JSONObject(result);
                // On failure nothing is appended, so a page-1 load leaves the grid empty.
                if (checkResponse(activity, json, true)) {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        JSONObject obj = data.optJSONObject("0");
                        if (obj != null) {
                            JSONArray array = obj.optJSONArray("goods");
                            if (array != null && array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject item = array.optJSONObject(i);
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
                                    goodsItem.setThreeCurrencyType(item.optString("three_currency_type"));
                                    goodsItem.setThreeFlag(item.optString("three_flag"));
                                    goodsItem.setThreePriceDisplay(item.optString("three_price_display"));
                                    goodsItem.setDiscount(item.optString("discount"));
                                    goodsItem.setTags(item.optJSONArray("tags"));
                                    goodsList.add(goodsItem);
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
            // rule_id 1 and son_object json go with each list request; this endpoint receives the
            // sort but none of the filter ids.
            loading = true;
            ApiRequest request = new ApiRequest("mobileapi.salesgoods.sales_list");
            request.addParam("page_no", String.valueOf(pageNo));
            request.addParam("rule_id", "1");
            request.addParam("son_object", "json");
            if (!TextUtils.isEmpty(orderBy)) {
                request.addParam("orderby", orderBy);
            }
            return request;
        }
    }

    /**
     * 获取收藏列表
     */
    class FavoriteListCallback implements ApiCallback {

        @Override
        public void onResponse(String result) {
            // Parsing and the refresh handling match SalesListCallback; what differs is the total
            // check and the empty view below.
            loading = false;
            try {
                hideLoadingDialog();
                goodsGrid.onRefreshComplete();
                JSONObject json = new JSONObject(result);
                if (checkResponse(activity, json, true)) {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        try {
                            // If total_results is missing or not a number, Integer.valueOf throws
                            // and totalCount keeps its previous value, which starts at 0.
                            totalCount = Integer.valueOf(data.optString("total_results"));
                        } catch (NumberFormatException exception) {
                            // ignore
                        }
                        // total_results 0 with the list just cleared gives 0 >= 0, so allLoaded is
                        // set and the empty view replaces the grid. total_results 25 with an empty
                        // list goes on to parse items.
                        if (goodsList.size() >= totalCount) {
                            allLoaded = true;
                            if (goodsList.isEmpty()) {
                                goodsGrid.setVisibility(View.GONE);
                                emptyLayout.setVisibility(View.VISIBLE);
                            }
                            return;
                        }
                        // items is an object whose item array loadGoods reads; when it is present
                        // the grid is shown again, otherwise the empty view takes its place.
                        JSONObject obj = data.optJSONObject("items");
                        if (obj != null) {
                            // 开始加载数据
                            loadGoods(obj);
                            // 此时隐藏空界面
                            emptyLayout.setVisibility(View.GONE);
                            goodsGrid.setVisibility(View.VISIBLE);
                        } else {
                            //无收藏，使用空界面
                            goodsGrid.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            // Sends page_no plus any sort and filter values that are not empty, along with the
            // fixed rule_id and son_object values.
            loading = true;
            ApiRequest request = new ApiRequest("mobileapi.member.favorite");
            request.addParam("page_no", String.valueOf(pageNo));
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
            request.addParam("rule_id", "1");
            request.addParam("son_object", "json");
            return request;
        }
    }

    /**
     * 获取数据筛选列表,初始加载
     */
    class FilterCallback implements ApiCallback {

        @Override
        public void onResponse(String result) {
            try {
                // Hides the loading dialog and ends the grid's refresh indicator as the list
                // callbacks do, although it fills only the four filter menus.
                hideLoadingDialog();
                goodsGrid.onRefreshComplete();
                JSONObject json = new JSONObject(result);
                if (checkResponse(activity, json, true)) {
                    JSONObject data = json.optJSONObject("data");
                    JSONArray catArray = data.optJSONArray("cat");
                    JSONArray brandArray = data.optJSONArray("brand");
                    JSONArray countryArray = data.optJSONArray("country");
                    JSONArray storehouseArray = data.optJSONArray("storehouse");
                    // Each loader fills its lists, and the matching adapter is told to redraw
                    // right after so its grid shows the new entries.
                    if (data != null) {
                        loadCategories(catArray);
                        catAdapter.notifyDataSetChanged();
                        loadBrands(brandArray);
                        brandAdapter.notifyDataSetChanged();
                        loadCountries(countryArray);
                        countryAdapter.notifyDataSetChanged();
                        loadStorehouses(storehouseArray);
                        storehouseAdapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            // Reads the same page, filter and sort fields as the list request. If it is built
            // before any load, pageNo is still 0 and the ids and orderBy are null, so only page_no
            // and the fixed parameters go out.
            ApiRequest request = new ApiRequest("mobileapi.goods.get_filter");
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
            request.addParam("rule_id", "1");
            if (!TextUtils.isEmpty(orderBy)) {
                request.addParam("orderby", orderBy);
            }
            request.addParam("son_object", "json");
            request.addParam("storehouse_id", "1");
            return request;
        }
    }

    /**
     * Draws each goodsList entry with the item_double_goods row layout and a view holder; adapter
     * positions map one to one onto goodsList.
     */
    private class GoodsAdapter extends BaseAdapter {
        public GoodsAdapter() {
            // Loading, empty-URI and failure states all show the same drawable; images are scaled
            // exactly, cached in memory and on disk, turned by their EXIF orientation and decoded
            // as RGB_565, which takes 2 bytes per pixel instead of 4.
            imageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.account_avatar)
                    .showImageForEmptyUri(R.drawable.account_avatar)
                    .showImageOnFail(R.drawable.account_avatar)
                    .imageScaleType(
                            ImageScaleType.EXACTLY)
                    .cacheInMemory(true).cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
        }

        /**
         * Changes the flag in place and redraws, which rebinds the like icon and its click
         * listener to the new state. Positions at or past the list size are ignored.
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
        public Object getItem(int arg0) {
            return getGoods(arg0);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids.
            return position;
        }

        @Override
        public int getCount() {
            return goodsList.size();
        }

        public GoodsItem getGoods(int position) {
            return goodsList.get(position);
        }

        @SuppressLint({"SetTextI18n", "InflateParams"})
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            GoodsViewHolder holder;
            // Rows are inflated once and their child views cached in a GoodsViewHolder tag.
            // Recycled rows reuse that holder, so every view state below is set again on each
            // bind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_double_goods, null);
                holder = new GoodsViewHolder();

                holder.imageView = (ImageView) convertView.findViewById(R.id.iv_goods);
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_goods_title);
                holder.discountView = (TextView) convertView.findViewById(R.id.tv_goods_discount);
                holder.priceView = (TextView) convertView.findViewById(R.id.tv_goods_price);
                holder.currencyView = (TextView) convertView.findViewById(R.id.tv_goods_foreign_currency);
                holder.countryFlagView = (ImageView) convertView.findViewById(R.id.iv_country);
                holder.storehouseView = (TextView) convertView.findViewById(R.id.tv_storehouse);
                holder.parentLayout = (LinearLayout) convertView.findViewById(R.id.ll_parent);
                holder.hotTopRightView = (ImageView) convertView.findViewById(R.id.hot_sale_tr);
                holder.hotTopLeftView = (ImageView) convertView.findViewById(R.id.hot_sale_tl);
                holder.hotBottomRightView = (ImageView) convertView.findViewById(R.id.hot_sale_br);
                holder.hotBottomLeftView = (ImageView) convertView.findViewById(R.id.hot_sale_bl);
                holder.likeView = (ImageView) convertView.findViewById(R.id.goods_detail_like);
                convertView.setTag(holder);
            } else {
                holder = (GoodsViewHolder) convertView.getTag();
            }
            final GoodsItem goods = goodsList.get(position);

            // 注意通过计算设定imageview大小,单位为dp，须转换为px
            int mImageWidth = StringUtils.dpToPx(activity, (AgentApplication.screenWidth - 30) / 3);  // 图片按照三等分的宽度
            int mIconWidth = StringUtils.dpToPx(activity, (AgentApplication.screenWidth - 30) / 10);  // 商品特殊标注图标宽度
            // Sizes are recomputed on every bind and all are square: with screenWidth 390, the
            // image side is dpToPx of (390 - 30) / 3 = 120 and each corner icon dpToPx of (390 -
            // 30) / 10 = 36.
            ViewGroup.LayoutParams goodsParams = holder.imageView.getLayoutParams();
            ViewGroup.LayoutParams hotBottomLeftParams = holder.hotBottomLeftView.getLayoutParams();
            ViewGroup.LayoutParams hotBottomRightParams = holder.hotBottomRightView.getLayoutParams();
            ViewGroup.LayoutParams hotTopLeftParams = holder.hotTopLeftView.getLayoutParams();
            ViewGroup.LayoutParams hotTopRightParams = holder.hotTopRightView.getLayoutParams();
            goodsParams.width = mImageWidth;
            goodsParams.height = mImageWidth;
            hotBottomLeftParams.width = mIconWidth;
            hotBottomLeftParams.height = mIconWidth;
            hotBottomRightParams.width = mIconWidth;
            hotBottomRightParams.height = mIconWidth;
            hotTopLeftParams.width = mIconWidth;
            hotTopLeftParams.height = mIconWidth;
            hotTopRightParams.width = mIconWidth;
            hotTopRightParams.height = mIconWidth;
            holder.imageView.setLayoutParams(goodsParams);
            holder.hotBottomLeftView.setLayoutParams(hotBottomLeftParams);
            holder.hotBottomRightView.setLayoutParams(hotBottomRightParams);
            holder.hotTopLeftView.setLayoutParams(hotTopLeftParams);
            holder.hotTopRightView.setLayoutParams(hotTopRightParams);

            // Same shared options as the flag and tag images, so a missing image URL shows the
            // placeholder drawable.
            ImageLoader.getInstance().displayImage(goods.getImageDefault(), holder.imageView, imageOptions);
            holder.titleView.setText(goods.getName());

            holder.priceView.setText("￥" + goods.getPrice());

            // The label shows only when discount parses to a number strictly between 0 and 10:
            // "8.5" shows 8.5折, while "10", "0" or text that fails to parse (discount stays 0.0)
            // hides it.
            Double discount = 0.0d;
            try {
                discount = Double.valueOf(goods.getDiscount());
            } catch (Exception exception) {
                // ignore
                exception.printStackTrace();
            }
            if (discount > 0 && discount < 10) {
                holder.discountView.setText(goods.getDiscount() + "折");
                holder.discountView.setVisibility(View.VISIBLE);
            } else {
                holder.discountView.setVisibility(View.GONE);
            }
            // three_flag 为 yes 且价格数据齐全时才显示外币价格
            if (StringUtils.isNotEmpty(goods.getThreeFlag()) && "yes".equals(goods.getThreeFlag()) && StringUtils.isNotEmpty(goods.getThreePrice()) && StringUtils.isNotEmpty(goods.getThreeCurrencyType()) && "true".equals(goods.getThreePriceDisplay())) {
                // With currency type $ and price 12 the label reads ($12). The else branch uses
                // INVISIBLE rather than GONE, so the label keeps its space and rows line up.
                holder.currencyView.setText("(" + goods.getThreeCurrencyType() + goods.getThreePrice() + ")");
                holder.currencyView.setVisibility(View.VISIBLE);
            } else {
                // 非合法3日达返回价格数据，则均不显示数据
                holder.currencyView.setVisibility(View.INVISIBLE);
            }
            // Storehouse name is set as given, even when empty.
            holder.storehouseView.setText(goods.getStorehouseName());
            // 国家旗帜图片
            ImageLoader.getInstance().displayImage(goods.getCzPic(), holder.countryFlagView, imageOptions);

            // Tapping anywhere on the row layout opens the detail page for the goods captured in
            // this bind, the same target as the grid's item click.
            holder.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String goodId = goods.getGoodsId();
                    Intent intent = new Intent();
                    intent.setClass(activity, NewGoodsDetailActivity.class);
                    intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodId);
                    activity.startActivity(intent);
                }
            });

            // All four corner tags are hidden first so a recycled row keeps no tag from its
            // previous item; only tags below that name a corner are shown again.
            holder.hotTopLeftView.setVisibility(View.GONE); // 隐藏商品标签
            holder.hotTopRightView.setVisibility(View.GONE); // 隐藏商品标签
            holder.hotBottomLeftView.setVisibility(View.GONE); // 隐藏商品标签
            holder.hotBottomRightView.setVisibility(View.GONE); // 隐藏商品标签

            // Each tag's params needs both tag_image and pic_loc; pic_loc tl, tr, bl or br picks
            // the corner and any other value is skipped. A later tag for the same corner replaces
            // the earlier image.
            if (goods.getTags() != null) {
                JSONArray tags = goods.getTags();
                for (int i = 0; i < tags.length(); i++) {
                    JSONObject tag = tags.optJSONObject(i);
                    JSONObject json = tag.optJSONObject("params");
                    if (json != null) {
                        String tag_image = json.optString("tag_image");
                        String pic_loc = json.optString("pic_loc");
                        // 标签图片与位置均不为空时才显示
                        if (StringUtils.isNotEmpty(tag_image) && StringUtils.isNotEmpty(pic_loc)) {
                            if ("tl".equals(pic_loc)) {
                                holder.hotTopLeftView.setVisibility(View.VISIBLE);  // 标签左上角
                                ImageLoader.getInstance().displayImage(tag_image, holder.hotTopLeftView, imageOptions);
                            } else if ("tr".equals(pic_loc)) {
                                holder.hotTopRightView.setVisibility(View.VISIBLE);  // 标签右上角
                                ImageLoader.getInstance().displayImage(tag_image, holder.hotTopRightView, imageOptions);
                            } else if ("bl".equals(pic_loc)) {
                                holder.hotBottomLeftView.setVisibility(View.VISIBLE);  // 标签左下角
                                ImageLoader.getInstance().displayImage(tag_image, holder.hotBottomLeftView, imageOptions);
                            } else if ("br".equals(pic_loc)) {
                                holder.hotBottomRightView.setVisibility(View.VISIBLE);  // 标签右下角
                                ImageLoader.getInstance().displayImage(tag_image, holder.hotBottomRightView, imageOptions);
                            }
                        }
                    }
                }
            }
            // 获取是否收藏
            final boolean isCollected = goods.isCollected();
            // collectioned is the filled icon for saved goods and collection the outline for the
            // rest.
            if (isCollected) {
                holder.likeView.setImageResource(R.drawable.collectioned);
            } else {
                holder.likeView.setImageResource(R.drawable.collection);
            }
            // isCollected is the value at bind time. After a successful add or remove,
            // setCollected redraws the row, so this listener is built again with the new state.
            holder.likeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateFavorite(goods.getGoodsId(), isCollected, position);
                }
            });

            return convertView;
        }
    }

    /**
     * Child views of one row, looked up once when the row is inflated and kept as the row's tag.
     */
    class GoodsViewHolder {
        ImageView imageView = null;
        TextView titleView = null;
        TextView discountView = null;
        TextView priceView = null;
        TextView currencyView = null;
        ImageView countryFlagView = null;
        TextView storehouseView = null;
        LinearLayout parentLayout = null;
        ImageView likeView = null;
        ImageView hotTopLeftView = null;
        ImageView hotTopRightView = null;
        ImageView hotBottomLeftView = null;
        ImageView hotBottomRightView = null;
    }

    /**
     * Chooses the request from the row's state at bind time: a collected item is removed, any
     * other is added. Each call runs on its own ApiTask rather than currentTask, so a list reload
     * does not cancel it.
     */
    public void updateFavorite(String goodsId, boolean isCollected, int position) {
        if (isCollected) {
            ApiClient.execute(new ApiTask(), new RemoveFavoriteCallback(goodsId, position));
        } else {
            ApiClient.execute(new ApiTask(), new AddFavoriteCallback(goodsId, position));
        }
    }

    /**
     * showLoadingDialog runs when the request is built and hideLoadingDialog when any response arrives. The
     * row is marked collected before the server's message is shown.
     */
    private class AddFavoriteCallback implements ApiCallback {
        /**
         * goodsId is the gid sent to the server; position is the grid row to mark once the add
         * succeeds.
         */
        private String goodsId;
        private int position = -1;

        public AddFavoriteCallback(String itemID, int pos) {
            this.goodsId = itemID;
            this.position = pos;
        }

        @Override
        public ApiRequest buildRequest() {
            showLoadingDialog();
            ApiRequest request = new ApiRequest("mobileapi.member.add_fav");
            request.addParam("gid", goodsId);
            return request;
        }

        @Override
        public void onResponse(String r) {
            hideLoadingDialog();
            try {
                JSONObject json = new JSONObject(r);
                if (checkResponse(activity, json, true)) {
                    // Marks the row only if the position is still within the list; a reload
                    // between tap and response can leave fewer rows, and then only the toast
                    // appears.
                    if (goodsAdapter != null && goodsAdapter.getCount() > position) {
                        goodsAdapter.setCollected(position, true);
                    }
                    // The success message is the response's data field.
                    ApiClient.showToast(activity, json.optString("data"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors AddFavoriteCallback against mobileapi.member.del_fav, but here the server message is
     * toasted first and the row is then marked as not collected.
     */
    private class RemoveFavoriteCallback implements ApiCallback {
        private String goodsId;
        private int position = -1;

        public RemoveFavoriteCallback(String itemID, int pos) {
            this.goodsId = itemID;
            this.position = pos;
        }

        @Override
        public ApiRequest buildRequest() {
            showLoadingDialog();
            ApiRequest request = new ApiRequest("mobileapi.member.del_fav");
            request.addParam("gid", goodsId);
            return request;
        }

        @Override
        public void onResponse(String r) {
            hideLoadingDialog();
            try {
                JSONObject json = new JSONObject(r);
                if (checkResponse(activity, json, true)) {
                    ApiClient.showToast(activity, json.optString("data"));
                    // Skips the update when position is still the -1 default or no longer lies
                    // within the list.
                    if (goodsAdapter != null && position != -1) {
                        if (goodsAdapter.getCount() > position) {
                            goodsAdapter.setCollected(position, false);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
