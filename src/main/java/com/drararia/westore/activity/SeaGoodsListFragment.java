/*
 * Shows a two-column grid of goods fetched from the sales_list API, narrowed by four dropdown
 * filters (category, brand, country, storehouse) and ordered by four sort tabs. initView wires the
 * views, requests the filter options through FilterDataCallback, attaches the adapter and then
 * fires the default sort tab, which starts the first goods load. Filter selections and sort taps
 * set the shared fields catId, brandId, countryId, storehouseId and orderBy and then call
 * loadGoodsPage(0). SalesListCallback reads those fields when it builds its request and appends
 * the returned rows to goodsItems. Favorite toggles from the adapter go through
 * AddFavoriteCallback or RemoveFavoriteCallback, which flip the row's collected state once the
 * server accepts the change.
 */
package com.drararia.westore.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;
import com.drararia.westore.dropmenu.ConstellationAdapter;

import adapter.SeaAmoyGoodsAdapter;
import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;
import app.filter.FilterPopupWindow;
import model.BrandItem;
import model.CategoryItem;
import model.CountryItem;
import model.GoodsItem;
import model.StorehouseItem;
import session.AppSession;
import view.ViewUtils;
import app.model.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own listener twice over: the four filter popups call back
 * onCategorySelected, onBrandSelected, onCountrySelected and onStorehouseSelected, and the goods
 * adapter calls back onCollectClick.
 */
public class SeaGoodsListFragment extends BaseFragment implements FilterPopupWindow.OnFilterSelectListener, SeaAmoyGoodsAdapter.SeaAmoyCollectListener {

    View headerView;
    private RecyclerView goodsList;

    private RelativeLayout loadingView = null;

    /**
     * ARGB label colors: selectedColor is applied to a filter label when its popup opens, and
     * normalColor is restored by that popup's dismiss listener.
     */
    private int selectedColor = 0xff890c85;
    private int normalColor = 0xff212121;
    private int defaultColor = 0xffcccccc;
    private String[] tabTitles = new String[]{"分类", "品牌", "国家", "商城"};
    private List<View> tabViews = new ArrayList<>();
    private AppSession appComponent;
    private LayoutInflater layoutInflater;

    private ConstellationAdapter categoryAdapter;
    private ConstellationAdapter brandAdapter;
    private ConstellationAdapter countryAdapter;
    private ConstellationAdapter storehouseAdapter;

    private ArrayList<CategoryItem> categories = new ArrayList<CategoryItem>();
    private ArrayList<BrandItem> brands = new ArrayList<BrandItem>();
    private ArrayList<CountryItem> countries = new ArrayList<CountryItem>();
    private ArrayList<StorehouseItem> storehouses = new ArrayList<StorehouseItem>();

    /**
     * Each name list starts with an extra "全部" entry that the matching id list lacks. For one
     * category {cat_id "5", cat_name "A"}, categoryNames is ["全部", "A"] and categoryIds is ["5"],
     * so name index i+1 pairs with id index i.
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
     * This same list object is handed to the SeaAmoyGoodsAdapter constructor. loadGoodsPage clears
     * it and parseGoodsItems appends to it, and each of them calls notifyDataSetChanged
     * afterwards.
     */
    private ArrayList<GoodsItem> goodsItems = new ArrayList<GoodsItem>();
    private boolean defaultSort = true;
    private boolean hasMore = false;
    private boolean loading = false;

    /**
     * Current filter ids; null or empty means no filter. The filter listeners set them, and both
     * callbacks read them in buildRequest, sending a parameter only when the value is non-empty.
     */
    private String catId;
    private String brandId;
    private String countryId;
    private String storehouseId;
    /**
     * Sort expression sent as "orderby"; only sortClickListener sets it, and it also reads the
     * previous value to decide the direction of the price and sales tabs.
     */
    private String orderBy;
    /**
     * One-based page number, set only by loadGoodsPage and sent as "page_no" by both request
     * builders.
     */
    private int page;

    private GridLayoutManager gridLayoutManager;
    /**
     * Tab whose selected state is currently on; it stays null until initView fires the default
     * tab.
     */
    private View selectedSortView;
    private SeaAmoyGoodsAdapter goodsAdapter;

    /**
     * Task of the most recent goods load; its running flag decides whether a new load is dropped,
     * or whether a tap cancels the current one.
     */
    private ApiTask loadTask;
    private LinearLayout filterBar = null;
    private FilterPopupWindow catPopup = null;
    private FilterPopupWindow brandPopup = null;
    private FilterPopupWindow countryPopup = null;
    private FilterPopupWindow storehousePopup = null;
    private List<FilterPopupWindow> popups = null;

    private RelativeLayout catLayout = null;
    private RelativeLayout brandLayout = null;
    private RelativeLayout countryLayout = null;
    private RelativeLayout storehouseLayout = null;

    /**
     * Raw option arrays from the filter response. Each popup receives its array, together with the
     * current id, every time it opens, so it always shows the latest data. A key missing from the
     * response leaves the field null.
     */
    private JSONArray catArray = null;
    private JSONArray brandArray = null;
    private JSONArray countryArray = null;
    private JSONArray storehouseArray = null;

    private TextView catText = null;
    private TextView brandText = null;
    private TextView countryText = null;
    private TextView storehouseText = null;

    private ImageView catArrow = null;
    private ImageView brandArrow = null;
    private ImageView countryArrow = null;
    private ImageView storehouseArrow = null;

    private RelativeLayout sortDefaultView;
    private RelativeLayout sortPriceView;
    private RelativeLayout sortSalesView;
    private RelativeLayout sortHotView;
    private ImageView topImage = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity.getIntent();

        titleBar.setShowTitleBar(true);
        titleBar.setShowHomeView(false);
        titleBar.setTitle("海淘值得买");
        layoutInflater = activity.getLayoutInflater();
        appComponent = AgentApplication.getInstance(activity).getAppSession();
        ViewUtils.inject(activity);
    }

    @SuppressLint("InflateParams")
    @Override
    public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.initView(inflater, container, savedInstanceState);
        // Inflating with a null parent means the root element's layout params are not resolved
        // against a parent; the InflateParams lint warning for this is suppressed by the
        // annotation above.
        rootView = inflater.inflate(R.layout.fragment_sea_amoy, null);
        headerView = rootView.findViewById(R.id.grand_detail_header);
        filterBar = (LinearLayout) rootView.findViewById(R.id.ll_screen);
        loadingView = (RelativeLayout) rootView.findViewById(R.id.load_view);

        // Consume clicks so they don't reach the views under the loading overlay.
        loadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        topImage = (ImageView) rootView.findViewById(R.id.top_img);
        catText = (TextView) rootView.findViewById(R.id.tv_cat_name);
        brandText = (TextView) rootView.findViewById(R.id.tv_brand_name);
        countryText = (TextView) rootView.findViewById(R.id.tv_country_name);
        storehouseText = (TextView) rootView.findViewById(R.id.tv_storehouse_name);

        catArrow = (ImageView) rootView.findViewById(R.id.iv_cat_right_image);
        brandArrow = (ImageView) rootView.findViewById(R.id.iv_brand_right_image);
        countryArrow = (ImageView) rootView.findViewById(R.id.iv_country_right_image);
        storehouseArrow = (ImageView) rootView.findViewById(R.id.iv_storehouse_right_image);

        popups = new ArrayList<FilterPopupWindow>();
        catPopup = new FilterPopupWindow(activity, activity, 1);
        brandPopup = new FilterPopupWindow(activity, activity, 2);
        countryPopup = new FilterPopupWindow(activity, activity, 3);
        storehousePopup = new FilterPopupWindow(activity, activity, 4);

        // All four popups report back to this fragment, and the concrete callback they invoke
        // decides which id field changes.
        catPopup.setListener(this);
        brandPopup.setListener(this);
        countryPopup.setListener(this);
        storehousePopup.setListener(this);

        popups.add(catPopup);
        popups.add(brandPopup);
        popups.add(countryPopup);
        popups.add(storehousePopup);

        catLayout = (RelativeLayout) rootView.findViewById(R.id.rl_cat);
        brandLayout = (RelativeLayout) rootView.findViewById(R.id.rl_brand);
        countryLayout = (RelativeLayout) rootView.findViewById(R.id.rl_country);
        storehouseLayout = (RelativeLayout) rootView.findViewById(R.id.rl_storehouse);

        // The bar item toggles its popup. A second tap dismisses it, and the dismiss listener
        // undoes the highlight. Opening the popup highlights the label and arrow, loads catArray
        // with catId marked as selected, anchors the popup under filterBar and dims the grid to
        // 30% opacity. The null check is there because goodsList is only assigned further down in
        // initView.
        catLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (catPopup.isShowing()) {
                    catPopup.dismiss();
                } else {
                    catText.setTextColor(selectedColor);
                    catArrow.setImageResource(R.drawable.drop_down_selected_icon);
                    catPopup.setItemsAndSelectedValue(catArray, catId);
                    catPopup.showAsDropDown(filterBar, 0, 0);
                    if (goodsList != null) {
                        goodsList.setAlpha(0.3f);
                    }
                }
            }
        });
        // Runs on every dismissal, including the one triggered by a second tap on the bar item. It
        // resets the label color and arrow icon and brings the grid back to full opacity.
        catPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                catText.setTextColor(normalColor);
                catArrow.setImageResource(R.drawable.drop_down_unselected_icon);
                if (goodsList != null) {
                    goodsList.setAlpha(1.0f);
                }

            }
        });

        // Same toggle as the category item, using brandArray and brandId.
        brandLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (brandPopup.isShowing()) {
                    brandPopup.dismiss();
                } else {
                    brandText.setTextColor(selectedColor);
                    brandArrow.setImageResource(R.drawable.drop_down_selected_icon);
                    brandPopup.setItemsAndSelectedValue(brandArray, brandId);
                    brandPopup.showAsDropDown(filterBar, 0, 0);
                    if (goodsList != null) {
                        goodsList.setAlpha(0.3f);
                    }
                }
            }
        });
        brandPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                brandText.setTextColor(normalColor);
                brandArrow.setImageResource(R.drawable.drop_down_unselected_icon);

                if (goodsList != null) {
                    goodsList.setAlpha(1.0f);
                }

            }
        });

        // Same toggle as the category item, using countryArray and countryId.
        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (countryPopup.isShowing()) {
                    countryPopup.dismiss();
                } else {
                    countryText.setTextColor(selectedColor);
                    countryArrow.setImageResource(R.drawable.drop_down_selected_icon);
                    countryPopup.setItemsAndSelectedValue(countryArray, countryId);
                    countryPopup.showAsDropDown(filterBar, 0, 0);

                    if (goodsList != null) {
                        goodsList.setAlpha(0.3f);
                    }
                }
            }
        });
        countryPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                countryText.setTextColor(normalColor);
                countryArrow.setImageResource(R.drawable.drop_down_unselected_icon);

                if (goodsList != null) {
                    goodsList.setAlpha(1.0f);
                }
            }
        });

        // Same toggle as the category item, using storehouseArray and storehouseId.
        storehouseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (storehousePopup.isShowing()) {
                    storehousePopup.dismiss();
                } else {
                    storehouseText.setTextColor(selectedColor);
                    storehouseArrow.setImageResource(R.drawable.drop_down_selected_icon);
                    storehousePopup.setItemsAndSelectedValue(storehouseArray, storehouseId);
                    storehousePopup.showAsDropDown(filterBar, 0, 0);

                    if (goodsList != null) {
                        goodsList.setAlpha(0.3f);
                    }
                }
            }
        });
        storehousePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                storehouseText.setTextColor(normalColor);
                storehouseArrow.setImageResource(R.drawable.drop_down_unselected_icon);
                if (goodsList != null) {
                    goodsList.setAlpha(1.0f);
                }
            }
        });

        // All four sort tabs share sortClickListener, which tells them apart by comparing the
        // clicked view's identity with these four fields.
        sortDefaultView = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_default);
        sortDefaultView.setOnClickListener(sortClickListener);

        sortPriceView = (RelativeLayout) rootView.findViewById(R.id.main_goods_list_topbar_sort_price);
        sortPriceView.setOnClickListener(sortClickListener);

        sortSalesView = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_sales);
        sortSalesView.setOnClickListener(sortClickListener);

        sortHotView = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_hot);
        sortHotView.setOnClickListener(sortClickListener);

        // The filter options are requested once here; their response fills the four JSON arrays
        // and the parsed name and id lists.
        ApiClient.execute(new ApiTask(), new ApiCallback[]{new FilterDataCallback()});

        goodsList = (RecyclerView) rootView.findViewById(R.id.main_goods_list_listview);
        // Two columns per row.
        gridLayoutManager = new GridLayoutManager(activity, 2);
        goodsList.setLayoutManager(gridLayoutManager);
        goodsAdapter = new SeaAmoyGoodsAdapter(activity, goodsItems);
        goodsAdapter.setOnCollectListener(this);
        goodsList.setAdapter(goodsAdapter);
        // This must stay after the adapter is set: loadGoodsPage(0) calls goodsAdapter.notifyDataSetChanged(),
        // which would fail while goodsAdapter is still null. On the first call selectedSortView is
        // null, so the default tab is never skipped as already selected.
        sortClickListener.onClick(sortDefaultView);

    }

    /**
     * Maps the tapped tab to orderBy and reloads from page 1. Price toggles based on the previous
     * value: null leads to "price asc", and a second tap leads to "price desc". Sales starts at
     * "buy_count desc" and toggles to "buy_count asc". Moving to another tab replaces orderBy, so
     * re-entering price after sales starts again at "price asc", because "buy_count desc" is not
     * "price asc".
     */
    private View.OnClickListener sortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // While a goods load is running, a tap only cancels it and returns: orderBy and the
            // highlight stay unchanged, so a further tap is needed to apply the new sort.
            if (loadTask != null && loadTask.running) {
                loadTask.onCancelled();
                return;
            }

            // Tapping the default or hot tab again does nothing; price and sales reverse their order.
            if (selectedSortView != null && selectedSortView == view && view != sortPriceView && view != sortSalesView) {
                return;
            }

            // Only one tab keeps its selected state, which drives its selector drawable.
            if (selectedSortView != null) {
                selectedSortView.setSelected(false);
            }
            selectedSortView = view;
            if (view == sortDefaultView) {
                // The default tab sends "cz_collect_count", and the hot tab sends "uptime desc";
                // these two never toggle.
                defaultSort = false;
                orderBy = "cz_collect_count";
            } else if (view == sortHotView) {
                defaultSort = false;
                orderBy = "uptime desc";

            } else if (view == sortSalesView) {
                defaultSort = false;
                if (TextUtils.equals("buy_count desc", orderBy)) {
                    orderBy = "buy_count asc";
                } else {
                    orderBy = "buy_count desc";
                }

            } else if (view == sortPriceView) {
                defaultSort = false;
                if (TextUtils.equals(orderBy, "price asc")) {
                    orderBy = "price desc";
                } else {
                    orderBy = "price asc";
                }
            }
            view.setSelected(true);
            // Every applied sort change restarts the listing from page 1 with the list cleared.
            loadGoodsPage(0);
        }
    };

    /**
     * pageIndex is zero-based and page is one-based, so loadGoodsPage(0) sends page_no "1".
     * While loadTask is running a further page is dropped, and a reload from page 1, as a filter
     * tap makes, cancels the running load instead.
     */
    private void loadGoodsPage(int pageIndex) {

        if (loadTask != null && loadTask.running) {
            if (pageIndex != 0) {
                return;
            }
            loadTask.onCancelled();
        }
        // The zero-based index becomes the one-based page: for example, loadGoodsPage(0) gives
        // page 1.
        page = pageIndex + 1;

        // On page 1 the old rows are removed and the grid is refreshed at once, so stale results
        // are not shown while the new response is pending; later pages append to the existing
        // rows.
        if (page == 1) {
            hasMore = false;
            goodsItems.clear();
            goodsAdapter.notifyDataSetChanged();
        }
        // A fresh task for each load, so loadTask.running tracks only the latest request.
        loadTask = new ApiTask();
        ApiClient.execute(loadTask, new ApiCallback[]{new SalesListCallback()});
    }

    @Override
    public void onClick(View v) {
        // The back button closes the hosting activity; the call to BaseFragment's onClick runs for
        // every view, including this one.
        if (v.getId() == R.id.fragment_goods_list_back) {
            getActivity().finish();
        }
        super.onClick(v);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCategorySelected(org.json.JSONObject tab) {
        // An entry with no cat_id, or an empty one, clears the category filter: the label goes
        // back to "分类" and the next request omits cat_id. Any selection, including re-choosing the
        // current one, reloads page 1.
        catId = tab.optString("cat_id");
        if (StringUtils.isNotEmpty(catId)) {
            catText.setText(tab.optString("cat_name"));
        } else {
            catText.setText("分类");
        }
        loadGoodsPage(0);
    }

    @Override
    public void onBrandSelected(org.json.JSONObject tab) {
        // Same handling as the category filter, with brand_id and brand_name and the "品牌" title.
        brandId = tab.optString("brand_id");
        if (StringUtils.isNotEmpty(brandId)) {
            brandText.setText(tab.optString("brand_name"));
        } else {
            brandText.setText("品牌");
        }
        loadGoodsPage(0);
    }

    @Override
    public void onCountrySelected(org.json.JSONObject tab) {
        // The popup entry carries "czcountry_id", but SalesListCallback sends this value under the
        // request key "country_id".
        countryId = tab.optString("czcountry_id");
        if (StringUtils.isNotEmpty(countryId)) {
            countryText.setText(tab.optString("czcountry_name"));
        } else {
            countryText.setText("国家");
        }
        loadGoodsPage(0);
    }

    @Override
    public void onStorehouseSelected(org.json.JSONObject tab) {
        // Same handling as the category filter, with storehouse_id and storehouse_name and the
        // "商城" title.
        storehouseId = tab.optString("storehouse_id");
        if (StringUtils.isNotEmpty(storehouseId)) {
            storehouseText.setText(tab.optString("storehouse_name"));
        } else {
            storehouseText.setText("商城");
        }
        loadGoodsPage(0);
    }

    // collected: the goods is already a favorite, so the click removes it.
    @Override
    public void onCollectClick(String goodsId, boolean collected, int position) {
        // The position is passed along so that the matching adapter row can be updated, but only
        // after the server confirms the change.
        if (collected) {
            ApiClient.execute(new ApiTask(), new ApiCallback[]{new RemoveFavoriteCallback(goodsId, position)});
        } else {
            ApiClient.execute(new ApiTask(), new ApiCallback[]{new AddFavoriteCallback(goodsId, position)});
        }
    }

    /**
     * Requests the filter option lists, sending the same filter, sort and page parameters as the
     * goods request.
     */
    class FilterDataCallback implements ApiCallback {

        @Override
        public ApiRequest buildRequest() {
            ApiRequest request = new ApiRequest("mobileapi.goods.get_filter");
            request.addParam("page_no", String.valueOf(page));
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
            request.addParam("rule_id", "7");
            return request;
        }

        @Override
        public void onResponse(String json) {
            try {
                // Called first, before the JSON parse that can throw, so the dialog is hidden even
                // when the body is malformed.
                hideLoadingDialog();
                JSONObject jsonObject = new JSONObject(json);
                if (ApiClient.checkResponse(activity, jsonObject)) {
                    JSONObject data = jsonObject.optJSONObject("data");
                    // Without a "data" object the previous arrays and lists stay as they were.
                    if (data == null) {
                        return;
                    }
                    JSONArray cats = data.optJSONArray("cat");
                    JSONArray brands = data.optJSONArray("brand");
                    JSONArray countries = data.optJSONArray("country");
                    JSONArray storehouses = data.optJSONArray("storehouse");
                    // Stored before parsing, so the popups get the raw arrays; a missing key sets
                    // the field to null.
                    catArray = cats;
                    brandArray = brands;
                    countryArray = countries;
                    storehouseArray = storehouses;
                    if (data != null) {
                        // The parse methods append to the existing lists and do not clear them
                        // first.
                        parseCategories(cats);
                        parseBrands(brands);
                        parseCountries(countries);
                        parseStorehouses(storehouses);
                    }
                }
            } catch (Exception excep) {
                excep.printStackTrace();
            }
        }
    }

    /**
     * Builds the goods list request from the shared filter and sort fields and appends the
     * returned rows to the grid.
     */
    class SalesListCallback implements ApiCallback {

        @Override
        public ApiRequest buildRequest() {
            // Set while the request is being built and reset on the response; it sits beside
            // loadTask.running, which is what loadGoodsPage checks.
            loading = true;
            ApiRequest request = new ApiRequest("mobileapi.salesgoods.sales_list");
            request.addParam("page_no", String.valueOf(page));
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
            // Both request builders send the same fixed "son_object" and "rule_id" values.
            request.addParam("rule_id", "7");
            return request;
        }

        @Override
        public void onResponse(String json) {
            // Reset before parsing, so a parse exception cannot leave it set.
            loading = false;
            try {
                hideLoadingDialog();
                org.json.JSONObject jsonObject = new org.json.JSONObject(json);
                if (ApiClient.checkResponse(activity, jsonObject)) {
                    JSONObject data = jsonObject.optJSONObject("data");
                    if (data != null) {
                        // Rows are only appended here; the reset for page 1 has already happened
                        // in loadGoodsPage.
                        parseGoodsItems(data);
                    }
                }
            } catch (Exception excep) {
                excep.printStackTrace();
            }
        }
    }

    /**
     * Adds one goods to the favorites. Building the request shows both the overlay and the loading
     * dialog, and the response hides both.
     */
    private class AddFavoriteCallback implements ApiCallback {

        private String goodsId;
        private int position = -1;

        public AddFavoriteCallback(String goodsId, int position) {
            this.goodsId = goodsId;
            this.position = position;
        }

        @Override
        public ApiRequest buildRequest() {
            showLoading();
            showLoadingDialog();
            ApiRequest request = new ApiRequest("mobileapi.member.add_fav")
                    .addParam("gid", goodsId);
            return request;
        }

        @Override
        public void onResponse(String content) {
            hideLoading();
            hideLoadingDialog();
            try {
                JSONObject json = new JSONObject(content);
                if (ApiClient.checkResponse(activity, json)) {
                    // The bound check skips the row update if the list has since shrunk. For
                    // example, if a reload emptied the grid, getItemCount() is 0, so a click made
                    // at position 5 changes nothing, although the toast is still shown.
                    if (goodsAdapter != null && goodsAdapter.getItemCount() > position) {
                        goodsAdapter.setCollected(position, true);
                    }
                    // The message shown is the server's "data" string.
                    ApiClient.showToast(activity, json.optString("data"));
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }

    /**
     * Removes one goods from the favorites. Unlike the add path, it shows only the overlay and not
     * the loading dialog.
     */
    private class RemoveFavoriteCallback implements ApiCallback {

        private String goodsId;
        private int position = -1;

        public RemoveFavoriteCallback(String goodsId, int position) {
            this.goodsId = goodsId;
            this.position = position;
        }

        @Override
        public void onResponse(String content) {
            hideLoading();
            try {
                JSONObject json = new JSONObject(content);
                if (ApiClient.checkResponse(activity, json)) {
                    // The row is only updated when the position was set and still lies inside the
                    // adapter's current item count.
                    if (goodsAdapter != null && position != -1 && goodsAdapter.getItemCount() > position) {
                        goodsAdapter.setCollected(position, false);
                    }
                    ApiClient.showToast(activity, json.optString("data"));
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            showLoading();
            ApiRequest request = new ApiRequest("mobileapi.member.del_fav");
            request.addParam("gid", goodsId);
            return request;
        }
    }

    /**
     * Turns each element of "item" into a GoodsItem and appends it to goodsItems. The parameter
     * variable is reused for each element, since the outer object is no longer needed after "item"
     * has been read. A missing or empty array leaves the list unchanged and skips the refresh.
     */
    private void parseGoodsItems(JSONObject jsonObject) {

        JSONArray items = jsonObject.optJSONArray("item");
        if (items != null && items.length() > 0) {
            for (int i = 0; i < items.length(); ++i) {
                jsonObject = items.optJSONObject(i);
                GoodsItem goodsItem = new GoodsItem();
                goodsItem.setPrice(jsonObject.optString("price"));
                goodsItem.setName(jsonObject.optString("name"));
                goodsItem.setGoodsId(jsonObject.optString("goods_id"));
                goodsItem.setProductId(jsonObject.optString("product_id"));
                goodsItem.setImageDefault(jsonObject.optString("image_default"));
                goodsItem.setMktPrice(jsonObject.optString("mktprice"));
                goodsItem.setThreePrice(jsonObject.optString("three_price"));
                goodsItem.setStorehouseName(jsonObject.optString("storehouse_name"));
                goodsItem.setCzPic(jsonObject.optString("czpic"));
                goodsItem.setThreeCurrencyType(jsonObject.optString("three_currency_type"));
                goodsItem.setThreeFlag(jsonObject.optString("three_flag"));
                goodsItem.setThreePriceDisplay(jsonObject.optString("three_price_display"));
                goodsItem.setDiscount(jsonObject.optString("discount"));
                // The two flags are read with optBoolean, so a missing key counts as false: the
                // item is then neither hot nor collected.
                goodsItem.setHotSale(jsonObject.optBoolean("is_hot_sale"));
                goodsItem.setCollected(jsonObject.optBoolean("is_collect_flag"));
                goodsItem.setTags(jsonObject.optJSONArray("tags"));
                goodsItems.add(goodsItem);
            }

            goodsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Appends the "全部" entry and then one entry per element to categories, categoryNames and
     * categoryIds. A null or empty array adds nothing, not even "全部".
     */
    private void parseCategories(JSONArray items) {

        if (items != null && items.length() > 0) {
            categoryNames.add("全部");
            for (int i = 0; i < items.length(); ++i) {
                org.json.JSONObject jsonObject = items.optJSONObject(i);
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
     * Same as parseCategories, using the brand_id and brand_name keys.
     */
    private void parseBrands(JSONArray items) {

        if (items != null && items.length() > 0) {
            brandNames.add("全部");
            for (int i = 0; i < items.length(); ++i) {
                org.json.JSONObject jsonObject = items.optJSONObject(i);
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
     * Same as parseCategories, using the czcountry_id and czcountry_name keys.
     */
    private void parseCountries(JSONArray items) {

        if (items != null && items.length() > 0) {
            countryNames.add("全部");
            for (int i = 0; i < items.length(); ++i) {
                org.json.JSONObject jsonObject = items.optJSONObject(i);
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
     * Same as parseCategories, using the storehouse_id and storehouse_name keys.
     */
    private void parseStorehouses(JSONArray items) {

        if (items != null && items.length() > 0) {
            storehouseNames.add("全部");
            for (int i = 0; i < items.length(); ++i) {
                org.json.JSONObject jsonObject = items.optJSONObject(i);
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
     * Shows the click-blocking overlay through runOnUiThread, so callers need not be on the UI
     * thread. It only acts when the overlay is GONE, so an INVISIBLE overlay is left as it is.
     */
    private void showLoading() {
        if (loadingView != null) {
            if (loadingView.getVisibility() == View.GONE) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.setVisibility(View.VISIBLE);
                    }
                });

            }
        }
    }

    /**
     * Hides the overlay through runOnUiThread, and only when it is currently VISIBLE; repeated
     * calls do nothing.
     */
    private void hideLoading() {
        if (loadingView != null) {
            if (loadingView.getVisibility() == View.VISIBLE) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.setVisibility(View.GONE);
                    }
                });
            }
        }
    }
}
