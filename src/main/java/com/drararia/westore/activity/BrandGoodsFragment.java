/*
 * Shows one brand's page: a header with the brand's logo, description, name and a favourite
 * toggle, then a two-column grid of that brand's goods that four dropdown filters can narrow and
 * four sort tabs can order. On creation it reads the title and brand id from the launching intent
 * and seeds the brand filter with that id. initView starts the filter-options and brand-info
 * requests, then fires the default sort tab, which makes the first list request through loadGoods.
 * A filter pick or an accepted sort tap calls loadGoods(0), which empties the grid and asks for
 * page 1 with the current sort and filter fields; stopping at the end of the grid asks for the
 * next page. List responses append to goodsItems, the list the adapter was built with, while the
 * favourite callbacks update the header icon or a single grid cell.
 */
package com.drararia.westore.activity;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;
import com.drararia.westore.dropmenu.ConstellationAdapter;
import app.filter.FilterPopupWindow;
import adapter.BrandGoodsAdapter;
import api.ApiTask;
import api.ApiRequest;
import api.ApiCallback;
import model.BrandItem;
import model.CategoryItem;
import model.CountryItem;
import model.StorehouseItem;
import model.GoodsItem;
import app.model.StringUtils;
import session.AppSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for the filter popups, whose picks arrive in the on…Selected methods, and
 * for the adapter's collect buttons, whose taps arrive in onCollectClick. activity, titleBar,
 * rootView, findViewById and the loading-dialog methods come from BaseFragment.
 */
public class BrandGoodsFragment extends BaseFragment implements FilterPopupWindow.OnFilterSelectListener, BrandGoodsAdapter.BrandCollectListener {

    private boolean useDefaultSort = true;
    private boolean useSalesOrder = true;
    private String title;
    private String brandId;
    /**
     * Holds the goods-list request only; the sort listener and loadGoods read its running flag to
     * cancel or skip. Filter, brand-info and favourite requests each get a fresh ApiTask that is
     * not kept.
     */
    private ApiTask apiTask;
    /**
     * Overlay switched by showLoading and hideLoading around goods-favourite requests, and hidden
     * when the brand-info response arrives.
     */
    private RelativeLayout loadingView = null;
    private ArrayList<JSONObject> pendingItems = new ArrayList<>();
    private DisplayImageOptions imageOptions = null;
    /**
     * ARGB colours: selectedColor marks a filter tab whose popup is open, normalColor is restored
     * when it closes, and initialTextColor greys out the brand tab, which stays fixed to this
     * page's brand.
     */
    private int selectedColor = 0xff890c85;
    private int normalColor = 0xff212121;
    private int initialTextColor = 0xffcccccc;
    private String[] filterTitles = new String[]{"分类", "品牌", "国家", "商城"};
    private List<View> tabViews = new ArrayList<>();
    private ArrayList<CategoryItem> categoryItems = new ArrayList<>();
    private ArrayList<BrandItem> brandItems = new ArrayList<>();
    private ArrayList<CountryItem> countryItems = new ArrayList<>();
    private ArrayList<StorehouseItem> storehouseItems = new ArrayList<>();
    private ArrayList<String> categoryNames = new ArrayList();
    private ArrayList<String> categoryIds = new ArrayList();
    private ArrayList<String> brandNames = new ArrayList();
    private ArrayList<String> brandIds = new ArrayList();
    private ArrayList<String> countryNames = new ArrayList();
    private ArrayList<String> countryIds = new ArrayList();
    private ArrayList<String> storehouseNames = new ArrayList();
    private ArrayList<String> storehouseIds = new ArrayList();
    private RelativeLayout defaultSortLayout;
    private RelativeLayout priceSortLayout;
    private View selectedSortView;
    private RecyclerView goodsRecyclerView;
    private GridLayoutManager gridLayoutManager;
    /**
     * The same list object is handed to BrandGoodsAdapter, so loadGoods and parseGoods change what
     * the grid shows by mutating it and then notifying the adapter.
     */
    private ArrayList<GoodsItem> goodsItems = new ArrayList<GoodsItem>();
    private RelativeLayout salesSortLayout;
    private BrandGoodsAdapter goodsAdapter;
    private RelativeLayout newSortLayout;
    /**
     * allLoaded stops end-of-list paging once a response finds the list already holding
     * totalResults items; isLoading is true from the moment a list request is built until its
     * response arrives.
     */
    private boolean allLoaded = false;
    private boolean isLoading = false;
    private boolean loadRequested = false;
    private int totalResults = 0;
    private LayoutInflater inflater;
    /**
     * Current filter ids, each sent only when non-empty; selectedBrandId starts as the page's
     * brand id.
     */
    private String selectedCatId;
    private String selectedBrandId;
    private String selectedCountryId;
    private String selectedStorehouseId;
    /**
     * The 1-based list page most recently requested; the filter-options and brand-info requests
     * send it as well.
     */
    private int pageNumber;

    private int pageOffset;
    private int scrollPosition = 0;
    /**
     * Sent as orderby; the sort listener also reads it to decide which direction sales and price
     * switch to.
     */
    private String sortOrder;
    private String pendingOrder;

    private LinearLayout screenLayout = null;
    private FilterPopupWindow categoryPopup = null;

    private FilterPopupWindow brandPopup = null;
    private FilterPopupWindow countryPopup = null;
    private FilterPopupWindow storehousePopup = null;
    private List<FilterPopupWindow> popupList = null;
    private RelativeLayout catLayout = null;
    private RelativeLayout brandLayout = null;
    private RelativeLayout countryLayout = null;
    private RelativeLayout storehouseLayout = null;
    /**
     * Raw option arrays from the filter-options response, handed to the matching popup together
     * with the current selected id each time that popup opens; each stays null until the response
     * arrives.
     */
    private JSONArray categoryData = null;
    private JSONArray brandData = null;
    private JSONArray countryData = null;
    private JSONArray storehouseData = null;
    private TextView catNameText = null;
    private TextView brandNameText = null;
    private TextView countryNameText = null;
    private TextView storehouseNameText = null;
    private ImageView catArrow = null;
    private ImageView brandArrow = null;
    private ImageView countryArrow = null;
    private ImageView storehouseArrow = null;
    private String adId = null;
    private String adTop = null;
    private ConstellationAdapter categoryAdapter;

    private ConstellationAdapter brandAdapter;
    private ConstellationAdapter countryAdapter;
    private ConstellationAdapter storehouseAdapter;
    private AppSession appSession;
    private int checkedBrandIndex;

    private ImageView favoriteIcon;
    /**
     * Boxed so it can be null before brand info arrives; the click handler treats null like false.
     */
    private Boolean isFavorite;

    /**
     * Hidden in initView and made visible once the brand-info response has been handled.
     */
    View headerView;

    /**
     * Handles all four sort tabs and picks the orderby value; the tab it accepts is marked
     * selected and the previous one is cleared.
     */
    private OnClickListener sortClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // While a list request is running, a tap only calls onCancelled on it and changes
            // neither the tab nor the order, so a second tap is needed to apply the sort.
            if (apiTask != null && apiTask.running) {
                apiTask.onCancelled();
            } else {
                // Tapping the default or new sort when it is already selected does nothing, so the
                // same query is not reloaded. Sales and price go on to reverse their order below.
                if (selectedSortView != null && selectedSortView == v
                        && v != salesSortLayout && v != priceSortLayout) {
                    return;
                }

                if (selectedSortView != null) {
                    selectedSortView.setSelected(false);
                }
                selectedSortView = v;
                if (v == defaultSortLayout) {

                    useDefaultSort = false;
                    // The default tab orders by cz_collect_count and, like the new tab, has a
                    // single direction.
                    sortOrder = "cz_collect_count";
                } else if (v == newSortLayout) {

                    useDefaultSort = false;
                    sortOrder = "uptime desc";
                } else if (v == salesSortLayout) {

                    useDefaultSort = false;
                    // Sales flips direction on repeated taps: coming from any other order the
                    // first tap gives buy_count desc, the next buy_count asc, then desc again.
                    if (TextUtils.equals("buy_count desc", sortOrder)) {
                        sortOrder = "buy_count asc";
                    } else {
                        sortOrder = "buy_count desc";
                    }
                } else if (v == priceSortLayout) {

                    useDefaultSort = false;
                    // Price starts ascending: coming from another order, sortOrder is not price
                    // asc, so it becomes price asc; a second tap gives price desc, a third price
                    // asc.
                    if (TextUtils.equals(sortOrder, "price asc")) {
                        sortOrder = "price desc";
                    } else {
                        sortOrder = "price asc";
                    }
                }

                v.setSelected(true);

                // Every accepted tap reloads from page 1 with the new order.
                loadGoods(0);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title and brand id come from the hosting activity's intent; the brand id also
        // becomes the first brand filter, so the first list holds this brand's goods.
        Intent intent = activity.getIntent();
        title = intent.getStringExtra("com.drararia.westore.EXTRA_TITLE");
        brandId = intent.getStringExtra("com.drararia.westore.DETAIL_BRAND");

        selectedBrandId = brandId;

        // getStringExtra returns null for an absent key, leaving adId and adTop null; both are
        // sent as type_value and scene_type with every list request.
        try {
            adId = intent.getStringExtra("ad_id");
            adTop = intent.getStringExtra("ad_top");
        } catch (Exception e) {
        }
        // Records an analytics event each time the fragment is created.
        StatService.onEvent(activity, "051909", "brand_goodslist", 1);
        titleBar.setShowTitleBar(true);
        titleBar.setTitle(title);
        appSession = AgentApplication.getInstance(activity).getAppSession();
    }

    @Override
    public void initView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_goods_detail_brand, null);
        headerView = rootView.findViewById(R.id.grand_detail_header);
        // The header stays invisible until BrandInfoCallback has handled its response.
        headerView.setVisibility(View.INVISIBLE);
        screenLayout = (LinearLayout) rootView.findViewById(R.id.ll_screen);
        favoriteIcon = (ImageView) rootView.findViewById(R.id.goods_detail_like);
        // Flips the state and the icon before the request is sent, and the callback sets the same
        // icon again on success. While isFavorite is still null, before brand info has loaded, a
        // tap takes the add path.
        favoriteIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Boolean.TRUE.equals(isFavorite)) {
                    isFavorite = false;
                    favoriteIcon.setImageResource(R.drawable.collection);
                    // 取消收藏品牌
                    ApiClient.execute(new ApiTask(), new RemoveBrandFavCallback(brandId));

                } else {
                    isFavorite = true;
                    favoriteIcon.setImageResource(R.drawable.collectioned);
                    // 收藏品牌
                    ApiClient.execute(new ApiTask(), new AddBrandFavCallback(brandId));
                }

            }
        });
        loadingView = (RelativeLayout) rootView.findViewById(R.id.load_view);
        // An empty click listener makes the overlay clickable, so taps on it are consumed instead
        // of reaching the views beneath while it is shown.
        loadingView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        catNameText = (TextView) rootView.findViewById(R.id.tv_cat_name);
        brandNameText = (TextView) rootView.findViewById(R.id.tv_brand_name);
        countryNameText = (TextView) rootView.findViewById(R.id.tv_country_name);
        storehouseNameText = (TextView) rootView.findViewById(R.id.tv_storehouse_name);
        catArrow = (ImageView) rootView.findViewById(R.id.iv_cat_right_image);
        brandArrow = (ImageView) rootView.findViewById(R.id.iv_brand_right_image);
        countryArrow = (ImageView) rootView.findViewById(R.id.iv_country_right_image);
        storehouseArrow = (ImageView) rootView.findViewById(R.id.iv_storehouse_right_image);

        // The brand tab shows the page title in grey with no arrow.
        brandNameText.setText(title);
        brandNameText.setTextColor(initialTextColor);
        brandArrow.setVisibility(View.GONE);

        popupList = new ArrayList<>();

        categoryPopup = new FilterPopupWindow(activity, activity, 1);

        brandPopup = new FilterPopupWindow(activity, activity, 2);

        countryPopup = new FilterPopupWindow(activity, activity, 3);

        storehousePopup = new FilterPopupWindow(activity, activity, 4);

        // All four popups report picks back to this fragment as their OnFilterSelectListener.
        categoryPopup.setListener(this);
        brandPopup.setListener(this);
        countryPopup.setListener(this);
        storehousePopup.setListener(this);

        popupList.add(categoryPopup);
        popupList.add(brandPopup);
        popupList.add(countryPopup);
        popupList.add(storehousePopup);

        catLayout = (RelativeLayout) rootView.findViewById(R.id.rl_cat);
        brandLayout = (RelativeLayout) rootView.findViewById(R.id.rl_brand);
        countryLayout = (RelativeLayout) rootView.findViewById(R.id.rl_country);
        storehouseLayout = (RelativeLayout) rootView.findViewById(R.id.rl_storehouse);

        // Tapping a tab toggles its popup. Opening fills the popup with the latest option array
        // and current selection, highlights the tab and dims the grid to 30% alpha; the dismiss
        // listener undoes all of this.
        catLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (categoryPopup.isShowing()) {
                    categoryPopup.dismiss();
                } else {
                    catNameText.setTextColor(selectedColor);
                    catArrow.setImageResource(R.drawable.drop_down_selected_icon);

                    categoryPopup.setItemsAndSelectedValue(categoryData, selectedCatId);
                    categoryPopup.showAsDropDown(screenLayout, 0, 0);
                    // goodsRecyclerView is null-checked because it is assigned later in initView
                    // than this listener, and the popups can open before then.
                    if (goodsRecyclerView != null) {
                        goodsRecyclerView.setAlpha(0.3f);
                    }
                }
            }
        });

        // Runs on every dismissal, including the toggle tap above, so the tab colour, arrow and
        // grid alpha are reset however the popup closes.
        categoryPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                catNameText.setTextColor(normalColor);
                catArrow.setImageResource(R.drawable.drop_down_unselected_icon);

                if (goodsRecyclerView != null) {
                    goodsRecyclerView.setAlpha(1f);
                }
            }
        });

        brandLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (brandPopup.isShowing()) {
                    brandPopup.dismiss();
                } else {
                    brandNameText.setTextColor(selectedColor);
                    brandArrow.setImageResource(R.drawable.drop_down_selected_icon);

                    brandPopup.setItemsAndSelectedValue(brandData, selectedBrandId);
                    brandPopup.showAsDropDown(screenLayout, 0, 0);
                    if (goodsRecyclerView != null) {
                        goodsRecyclerView.setAlpha(0.3f);
                    }
                }
            }
        });

        // Called after setOnClickListener, which turns clickable on, so the brand tab ignores taps
        // and its popup does not open from here; selectedBrandId then changes only through
        // onBrandSelected.
        brandLayout.setClickable(false);

        brandPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                brandNameText.setTextColor(normalColor);
                brandArrow.setImageResource(R.drawable.drop_down_unselected_icon);

                if (goodsRecyclerView != null) {
                    goodsRecyclerView.setAlpha(1f);
                }
            }
        });

        countryLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (countryPopup.isShowing()) {
                    countryPopup.dismiss();
                } else {
                    countryNameText.setTextColor(selectedColor);
                    countryArrow.setImageResource(R.drawable.drop_down_selected_icon);
                    countryPopup.setItemsAndSelectedValue(countryData, selectedCountryId);
                    countryPopup.showAsDropDown(screenLayout, 0, 0);
                    if (goodsRecyclerView != null) {
                        goodsRecyclerView.setAlpha(0.3f);
                    }
                }
            }
        });

        countryPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                countryNameText.setTextColor(normalColor);
                countryArrow.setImageResource(R.drawable.drop_down_unselected_icon);

                if (goodsRecyclerView != null) {
                    goodsRecyclerView.setAlpha(1f);
                }
            }
        });

        storehouseLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (storehousePopup.isShowing()) {
                    storehousePopup.dismiss();
                } else {
                    storehouseNameText.setTextColor(selectedColor);
                    storehouseArrow.setImageResource(R.drawable.drop_down_selected_icon);
                    storehousePopup.setItemsAndSelectedValue(storehouseData, selectedStorehouseId);
                    storehousePopup.showAsDropDown(screenLayout, 0, 0);
                    if (goodsRecyclerView != null) {
                        goodsRecyclerView.setAlpha(0.3f);
                    }
                }
            }
        });

        storehousePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                storehouseNameText.setTextColor(normalColor);
                storehouseArrow.setImageResource(R.drawable.drop_down_unselected_icon);

                if (goodsRecyclerView != null) {
                    goodsRecyclerView.setAlpha(1f);
                }
            }
        });

        defaultSortLayout = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_default);
        defaultSortLayout.setOnClickListener(sortClickListener);

        priceSortLayout = (RelativeLayout) rootView.findViewById(R.id.main_goods_list_topbar_sort_price);
        priceSortLayout.setOnClickListener(sortClickListener);

        salesSortLayout = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_sales);
        salesSortLayout.setOnClickListener(sortClickListener);

        newSortLayout = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_hot);
        newSortLayout.setOnClickListener(sortClickListener);

        // Filter options and brand info are requested once, here; their responses fill the popup
        // arrays and the header, and neither touches the grid.
        ApiClient.execute(new ApiTask(), new FilterCallback());

        ApiClient.execute(new ApiTask(), new BrandInfoCallback());

        goodsRecyclerView = (RecyclerView) rootView.findViewById(R.id.main_goods_list_listview);
        // Two columns; the scroll listener below measures positions through this manager.
        gridLayoutManager = new GridLayoutManager(activity, 2);
        goodsRecyclerView.setLayoutManager(gridLayoutManager);

        goodsAdapter = new BrandGoodsAdapter(activity, goodsItems, brandId);
        goodsAdapter.setOnCollectListener(this);
        goodsRecyclerView.setAdapter(goodsAdapter);
        goodsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // load the next page once the list has stopped at its end
                if (newState == 0) {
                    // The last visible position reaches getItemCount() - 1 only when the final
                    // cell is on screen; with 20 items that is position 19.
                    if (gridLayoutManager.findLastVisibleItemPosition() >= gridLayoutManager.getItemCount() - 1) {
                        // Paging needs at least 5 listed items, no list request in flight and
                        // allLoaded false; pageNumber is the last page asked for, so
                        // loadGoods(pageNumber) requests the next one.
                        if (goodsItems.size() >= 5 && !isLoading && !allLoaded) {
                            loadGoods(pageNumber);
                        }
                    }
                }
            }
        });

        // Simulates a tap on the default tab: with no tab selected yet it sets cz_collect_count
        // and makes the first list request.
        sortClickListener.onClick(defaultSortLayout);
        // Options for the header logo: one placeholder for loading, an empty URL and failure,
        // cached in memory and on disk, decoded as RGB_565.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_image)
                .showImageForEmptyUri(R.drawable.default_image)
                .showImageOnFail(R.drawable.default_image)
                .imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

    }

    private void hideList() {
        ObjectAnimator hideAnim = ObjectAnimator.ofFloat(
                goodsRecyclerView,
                View.TRANSLATION_Y, 0, -goodsRecyclerView.getHeight());
        hideAnim.setDuration(500);
        hideAnim.start();
    }

    private void showList() {
        ObjectAnimator showAnim = ObjectAnimator.ofFloat(
                goodsRecyclerView,
                View.TRANSLATION_Y, -goodsRecyclerView.getHeight(), 0);
        showAnim.setDuration(500);
        showAnim.start();
    }

    /**
     * Starts a list request for page position + 1, so 0 reloads from the top and passing the
     * current pageNumber fetches the next page: after page 2 has loaded, loadGoods(2) asks for
     * page 3. A further page is dropped, not queued, while the previous list request is still
     * running; a reload from the top, as a filter tap makes, cancels the running request instead.
     */
    private void loadGoods(int position) {

        // Only a reload from the top cancels a running request; a paging call made while a request
        // is running fails the next check and does nothing.
        if (position == 0 && apiTask != null && apiTask.running) {
            apiTask.onCancelled();
        }
        if (apiTask == null || !apiTask.running) {
            pageNumber = position + 1;

            // Page 1 starts a new query, so the old items and the end-of-list flag are dropped
            // before the request goes out and the grid empties at once.
            if (pageNumber == 1) {
                allLoaded = false;
                goodsItems.clear();
                goodsAdapter.notifyDataSetChanged();
            }

            // A new ApiTask for each list request, kept in apiTask so later calls can see whether
            // it is still running.
            apiTask = new ApiTask();
            ApiClient.execute(apiTask, new GoodsListCallback());

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    class GoodsViewHolder {

        ImageView goodsImage = null;
        TextView nameText = null;
        TextView priceText = null;
        TextView marketPriceText = null;
        TextView storehouseText = null;
        ImageView flagImage = null;
        TextView tagText = null;
        LinearLayout tagLayout = null;
    }

    /**
     * Builds each list request from the fragment's fields as they are when buildRequest runs, and
     * appends the goods from the response.
     */
    class GoodsListCallback implements ApiCallback {

        @Override
        public void onResponse(String content) {
            // isLoading is cleared before parsing, so a malformed response does not block later
            // paging.
            isLoading = false;
            try {
                hideLoadingDialog();

                JSONObject obj = new JSONObject(content);

                if (ApiClient.checkResponse(activity, obj)) {
                    JSONObject dataObj = obj.optJSONObject("data");
                    if (dataObj != null) {

                        try {
                            // A missing total reads as an empty string, whose
                            // NumberFormatException leaves totalResults at its previous value.
                            totalResults = Integer.valueOf(dataObj.optString("total_results"));
                        } catch (NumberFormatException e) {

                        }

                        // The count is checked before this page is added: with totalResults 30 and
                        // 20 items listed the page is appended, and once the list holds 30 the
                        // next response sets allLoaded and adds nothing. An empty result with a
                        // total of 0 sets allLoaded at once.
                        if (goodsItems.size() < totalResults) {
                            JSONObject itemObj = dataObj.optJSONObject("items");

                            if (itemObj != null) {
                                parseGoods(itemObj);
                            }

                        } else {
                            allLoaded = true;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            // Marks a list request as in flight for the scroll listener.
            isLoading = true;
            ApiRequest apiRequest = new ApiRequest("mobileapi.goods.get_all_list");
            apiRequest.addParam("page_no", String.valueOf(pageNumber));
            apiRequest.addParam("type_value", adId);
            apiRequest.addParam("scene_type", adTop);
            apiRequest.addParam("current_scene_type", "brand");
            // Each of these is sent only when non-empty, so a pick whose id is empty drops that
            // filter from the query.
            if (!TextUtils.isEmpty(sortOrder)) {
                apiRequest.addParam("orderby", sortOrder);
            }
            if (!TextUtils.isEmpty(selectedCatId)) {
                apiRequest.addParam("cat_id", selectedCatId);
            }
            if (!TextUtils.isEmpty(selectedBrandId)) {
                apiRequest.addParam("brand_id", selectedBrandId);
            }
            if (!TextUtils.isEmpty(selectedCountryId)) {
                apiRequest.addParam("country_id", selectedCountryId);
            }
            if (!TextUtils.isEmpty(selectedStorehouseId)) {
                apiRequest.addParam("storehouse_id", selectedStorehouseId);
            }
            apiRequest.addParam("son_object", "json");
            return apiRequest;
        }

    }

    /**
     * Posted to the UI thread, so callbacks can call it from any thread; it only acts when the
     * overlay is hidden, and hideLoading mirrors it for the visible case.
     */
    private void showLoading() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingView != null && loadingView.getVisibility() == View.GONE) {
                    loadingView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void hideLoading() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
                    loadingView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void setTextSelected(TextView textView, boolean selected) {
        Drawable shape = activity.getResources().getDrawable(R.drawable.icon_red_line_horizontal);
        shape.setBounds(0, 0, shape.getMinimumWidth(), shape.getMinimumHeight());
        if (selected) {
            textView.setTextColor(activity.getResources().getColor(R.color.main_red));
            textView.setCompoundDrawables(null, null, null, shape);
        } else {
            textView.setTextColor(activity.getResources().getColor(R.color.westore_secondary_textcolor));
            textView.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * Fills brandItems and the name and id lists from the filter response. A non-empty array first
     * adds 全部 to brandNames, so names run one ahead of ids: id i pairs with name i + 1.
     */
    private void parseBrands(JSONArray brandArray) {
        if (brandArray != null && brandArray.length() > 0) {
            brandNames.add("全部");
            for (int i = 0; i < brandArray.length(); ++i) {
                JSONObject item = brandArray.optJSONObject(i);
                BrandItem brand = new BrandItem();
                brand.setId(item.optString("brand_id"));
                brand.setName(item.optString("brand_name"));
                brandItems.add(brand);

                brandNames.add(item.optString("brand_name"));
                if (brandIds.add(item.optString("brand_id"))) {
                    checkedBrandIndex = i;
                }
            }
            Intent intent = activity.getIntent();
            String brandId = intent.getStringExtra("brand_num");
            String checkBrandId = intent.getStringExtra("brand_count");

            if (("1".equals(brandId))) {
            } else if (("2".equals(checkBrandId))) {
            } else {
            }
        } else {
            StringUtils.isNotEmpty(title);
        }
    }

    /**
     * Same layout as parseBrands: a non-empty array adds 全部 first, then one item, name and id per
     * entry; a null or empty array adds nothing.
     */
    private void parseCategories(JSONArray categoriesArray) {
        if (categoriesArray != null && categoriesArray.length() > 0) {
            categoryNames.add("全部");
            for (int i = 0; i < categoriesArray.length(); ++i) {
                JSONObject item = categoriesArray.optJSONObject(i);
                CategoryItem category = new CategoryItem();
                category.setId(item.optString("cat_id"));
                category.setName(item.optString("cat_name"));
                categoryItems.add(category);

                categoryNames.add(item.optString("cat_name"));
                categoryIds.add(item.optString("cat_id"));
            }
        }
    }

    /**
     * Country ids and names come from the czcountry_id and czcountry_name keys.
     */
    private void parseCountries(JSONArray countriesArray) {
        if (countriesArray != null && countriesArray.length() > 0) {
            countryNames.add("全部");
            for (int i = 0; i < countriesArray.length(); ++i) {
                JSONObject item = countriesArray.optJSONObject(i);
                CountryItem category = new CountryItem();
                category.setId(item.optString("czcountry_id"));
                category.setName(item.optString("czcountry_name"));
                countryItems.add(category);

                countryNames.add(item.optString("czcountry_name"));
                countryIds.add(item.optString("czcountry_id"));
            }
        }
    }

    /**
     * Storehouse entries follow the same pattern, keyed by storehouse_id and storehouse_name.
     */
    private void parseStorehouses(JSONArray storehousesArray) {
        if (storehousesArray != null && storehousesArray.length() > 0) {
            storehouseNames.add("全部");
            for (int i = 0; i < storehousesArray.length(); ++i) {
                JSONObject item = storehousesArray.optJSONObject(i);
                StorehouseItem category = new StorehouseItem();
                category.setId(item.optString("storehouse_id"));
                category.setName(item.optString("storehouse_name"));
                storehouseItems.add(category);

                storehouseNames.add(item.optString("storehouse_name"));
                storehouseIds.add(item.optString("storehouse_id"));
            }
        }
    }

    @Override
    public void onCategorySelected(JSONObject item) {
        // An item without a cat_id gives an empty id, which clears the filter and restores the
        // tab's label; any pick, including the current one, reloads from page 1.
        selectedCatId = item.optString("cat_id");
        if (StringUtils.isNotEmpty(selectedCatId)) {
            catNameText.setText(item.optString("cat_name"));
        } else {
            catNameText.setText("分类");
        }
        loadGoods(0);
    }

    @Override
    public void onBrandSelected(JSONObject item) {
        // An empty id here also clears the brand filter that onCreate set, so brand_id is then
        // left out of list requests.
        selectedBrandId = item.optString("brand_id");
        if (StringUtils.isNotEmpty(selectedBrandId)) {
            brandNameText.setText(item.optString("brand_name"));
        } else {
            brandNameText.setText("品牌");
        }
        loadGoods(0);
    }

    @Override
    public void onCountrySelected(JSONObject item) {
        // Country items use the same czcountry_ keys that parseCountries reads.
        selectedCountryId = item.optString("czcountry_id");
        if (StringUtils.isNotEmpty(selectedCountryId)) {
            countryNameText.setText(item.optString("czcountry_name"));
        } else {
            countryNameText.setText("国家");
        }
        loadGoods(0);
    }

    @Override
    public void onStorehouseSelected(JSONObject item) {
        // An empty storehouse id restores the 商城 label and drops the storehouse filter.
        selectedStorehouseId = item.optString("storehouse_id");
        if (StringUtils.isNotEmpty(selectedStorehouseId)) {
            storehouseNameText.setText(item.optString("storehouse_name"));
        } else {
            storehouseNameText.setText("商城");
        }
        loadGoods(0);
    }

    @Override
    public void onCollectClick(String goodsId, boolean isCollect, int position) {
        // isCollect true sends the removal request and false sends the add request; position is
        // passed on so the callback can update that one cell.
        if (isCollect) {
            // 取消收藏
            ApiClient.execute(new ApiTask(), new RemoveGoodsFavCallback(goodsId, position));
        } else {
            // 收藏
            ApiClient.execute(new ApiTask(), new AddGoodsFavCallback(goodsId, position));
        }
    }

    /**
     * Fetches the option lists for the four filter popups, sending the filters and order as they
     * stand when its request is built.
     */
    class FilterCallback implements ApiCallback {

        @Override
        public void onResponse(String content) {
            try {
                hideLoadingDialog();
                JSONObject obj = new JSONObject(content);

                if (ApiClient.checkResponse(activity, obj)) {
                    JSONObject data = obj.optJSONObject("data");
                    JSONArray cat = data.optJSONArray("cat");
                    JSONArray brand = data.optJSONArray("brand");
                    JSONArray country = data.optJSONArray("country");
                    JSONArray storehouse = data.optJSONArray("storehouse");
                    // The raw arrays are stored for the popups before parsing; a missing key
                    // leaves that popup's array null.
                    categoryData = cat;
                    brandData = brand;
                    countryData = country;
                    storehouseData = storehouse;

                    if (data != null) {
                        // Each parse method appends to its lists without clearing them, so they
                        // would grow again if this callback ran a second time.
                        parseCategories(cat);
                        parseBrands(brand);
                        parseCountries(country);
                        parseStorehouses(storehouse);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            ApiRequest apiRequest = new ApiRequest("mobileapi.goods.get_filter");
            apiRequest.addParam("page_no", String.valueOf(pageNumber));
            if (!TextUtils.isEmpty(selectedCatId)) {
                apiRequest.addParam("cat_id", selectedCatId);
            }
            if (!TextUtils.isEmpty(selectedBrandId)) {
                apiRequest.addParam("brand_id", selectedBrandId);
            }
            if (!TextUtils.isEmpty(selectedCountryId)) {
                apiRequest.addParam("country_id", selectedCountryId);
            }
            if (!TextUtils.isEmpty(selectedStorehouseId)) {
                apiRequest.addParam("storehouse_id", selectedStorehouseId);
            }
            if (!TextUtils.isEmpty(sortOrder)) {
                apiRequest.addParam("orderby", sortOrder);
            }
            apiRequest.addParam("son_object", "json");
            return apiRequest;
        }
    }

    /**
     * Fills the header from the brand object and sets the starting favourite state.
     */
    class BrandInfoCallback implements ApiCallback {

        @Override
        public void onResponse(String content) {
            hideLoading();
            try {
                JSONObject data = null;

                JSONObject obj = new JSONObject(content);

                if (ApiClient.checkResponse(activity, obj)) {
                    data = obj.optJSONObject("data");
                    if (data != null) {
                        JSONObject brand = data.optJSONObject("brand");
                        // A missing favStatus reads as false; both isFavorite and the icon follow
                        // it, so the toggle starts from the server's state.
                        isFavorite = brand.optBoolean("favStatus");
                        ImageLoader.getInstance().displayImage(brand.optString("logo_src"), (ImageView) headerView.findViewById(R.id.goods_detail_buy_thumb), imageOptions);
                        TextView brandDesc = (TextView) headerView.findViewById(R.id.grand_detail_desc);
                        brandDesc.setText(brand.optString("brand_desc_app"));

                        TextView brandName = (TextView) headerView.findViewById(R.id.brand_name);
                        brandName.setText(brand.optString("brand_name"));

                        if (brand.optBoolean("favStatus")) {
                            favoriteIcon.setImageResource(R.drawable.collectioned);
                        } else {
                            favoriteIcon.setImageResource(R.drawable.collection);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Runs whether or not the JSON parsed, so the header is shown after any response
                // reaches this method.
                headerView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public ApiRequest buildRequest() {
            ApiRequest apiRequest = new ApiRequest("mobileapi.goods.brand");
            apiRequest.addParam("brand_id", brandId);

            apiRequest.addParam("page_no", String.valueOf(pageNumber));
            apiRequest.addParam("son_object", "json");
            if (useSalesOrder) {
                apiRequest.addParam("orderby", "buy_count desc");
            } else {
                apiRequest.addParam("orderby", "price asc");
            }
            return apiRequest;
        }

    }

    /**
     * Adds this brand to favourites; the loading dialog opens as the request is built and closes
     * when a response arrives.
     */
    private class AddBrandFavCallback implements ApiCallback {
        private String brandId;

        public AddBrandFavCallback(String mBrandId) {
            this.brandId = mBrandId;
        }

        @Override
        public ApiRequest buildRequest() {
            showLoadingDialog();
            return new ApiRequest("mobileapi.member.brand_add_fav")
                    .addParam("brand_id", brandId);
        }

        @Override
        public void onResponse(String content) {
            hideLoadingDialog();
            try {
                JSONObject root = new JSONObject(content);
                if (ApiClient.checkResponse(activity, root)) {
                    // On success it records an analytics event, shows a toast and sets the filled
                    // icon again; on a rejected response the icon and isFavorite stay as the click
                    // left them.
                    StatService.onEvent(activity, "051910", "my_brand", 1);
                    Toast.makeText(activity, "品牌收藏成功", Toast.LENGTH_SHORT).show();
                    favoriteIcon.setImageResource(R.drawable.collectioned);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removal counterpart of AddBrandFavCallback, with the same dialog handling and no analytics
     * event.
     */
    private class RemoveBrandFavCallback implements ApiCallback {

        private String brandId;

        public RemoveBrandFavCallback(String mBrandId) {
            this.brandId = mBrandId;
        }

        @Override
        public void onResponse(String content) {

            hideLoadingDialog();
            try {
                JSONObject root = new JSONObject(content);
                if (ApiClient.checkResponse(activity, root)) {
                    Toast.makeText(activity, "取消品牌收藏成功", Toast.LENGTH_SHORT).show();
                    favoriteIcon.setImageResource(R.drawable.collection);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            showLoadingDialog();
            ApiRequest request = new ApiRequest("mobileapi.member.brand_add_del");
            request.addParam("brand_id", brandId);
            return request;
        }
    }

    /**
     * Adds one goods item to favourites, showing both the overlay and the loading dialog while the
     * request is out.
     */
    private class AddGoodsFavCallback implements ApiCallback {

        private String goodsId;
        private int position = -1;

        public AddGoodsFavCallback(String goodsId, int position) {
            this.goodsId = goodsId;
            this.position = position;
        }

        @Override
        public ApiRequest buildRequest() {
            showLoading();
            showLoadingDialog();
            return new ApiRequest("mobileapi.member.add_fav").addParam("gid", goodsId);
        }

        @Override
        public void onResponse(String content) {
            hideLoading();
            hideLoadingDialog();
            try {
                JSONObject data = new JSONObject(content);
                if (ApiClient.checkResponse(activity, data)) {
                    // The bound check skips the cell update when the list has since shrunk, for
                    // example when a filter reload left 4 items and position is 7.
                    if (goodsAdapter != null && goodsAdapter.getItemCount() > position) {
                        goodsAdapter.setCollected(position, true);
                    }
                    // After a successful add, the response's data field, read as a string, is
                    // passed to ApiClient.saveData.
                    ApiClient.saveData(activity, data.optString("data"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removal counterpart of AddGoodsFavCallback; it uses only the overlay, not the dialog.
     */
    private class RemoveGoodsFavCallback implements ApiCallback {

        private String goodsId;

        private int position = -1;

        public RemoveGoodsFavCallback(String goodsId, int position) {
            this.goodsId = goodsId;
            this.position = position;
        }

        @Override
        public void onResponse(String content) {
            hideLoading();
            try {
                JSONObject data = new JSONObject(content);
                if (ApiClient.checkResponse(activity, data)) {
                    ApiClient.saveData(activity, data.optString("data"));
                    if (goodsAdapter != null) {
                        // Skips the cell update for the -1 default position and for a position
                        // past the current item count.
                        if (position != -1 && goodsAdapter.getItemCount() > position) {
                            goodsAdapter.setCollected(position, false);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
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
     * Turns each entry of the item array inside the items object into a GoodsItem and appends it,
     * so pages accumulate in order; the adapter is notified once after the loop, and a missing or
     * empty array changes nothing.
     */
    private void parseGoods(JSONObject jsonData) {
        JSONArray itemArray = jsonData.optJSONArray("item");
        if (itemArray != null && itemArray.length() > 0) {
            for (int i = 0; i < itemArray.length(); ++i) {
                JSONObject item = itemArray.optJSONObject(i);
                GoodsItem product = new GoodsItem();
                product.setPrice(item.optString("price"));
                product.setName(item.optString("name"));
                product.setGoodsId(item.optString("goods_id"));
                product.setProductId(item.optString("product_id"));
                product.setImageDefault(item.optString("image_default"));
                product.setMktPrice(item.optString("mktprice"));

                product.setThreePrice(item.optString("three_price"));
                product.setStorehouseName(item.optString("storehouse_name"));
                product.setCzPic(item.optString("czpic"));
                product.setThreeCurrencyType(item.optString("three_currency_type"));
                product.setThreeFlag(item.optString("three_flag"));
                product.setThreePriceDisplay(item.optString("three_price_display"));
                product.setDiscount(item.optString("discount"));

                // optBoolean gives false for a missing key, so such goods show as neither
                // collected nor hot-sale.
                product.setCollected(Boolean.valueOf(item.optBoolean("is_collect_flag")));
                product.setHotSale(Boolean.valueOf(item.optBoolean("is_hot_sale")));
                // optJSONArray returns null when tags is absent, so the item's tags can be null.
                product.setTags(item.optJSONArray("tags"));

                goodsItems.add(product);

            }
            goodsAdapter.notifyDataSetChanged();
        }
    }
}
