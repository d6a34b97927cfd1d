/*
 * Shows the goods of one promotion in a two-column grid, with four drop-down filters, four sort
 * headers, a header image, an optional description, a countdown, sharing and favourite toggling.
 * initView wires the views and starts three requests: the share picture, the filter lists and,
 * through a simulated tap on the default sort header, the first goods page. Filter and sort taps
 * change the shared fields catId, brandId, countryId, storehouseId and orderBy and then call
 * loadPage(0). GoodsListCallback reads those fields when it builds its request and appends the
 * parsed items to goodsItems, the list the adapter shows. A background thread posts a tick every
 * second to countdownHandler, which GoodsListCallback creates and which steps and redraws the
 * remaining time.
 */
package com.drararia.westore.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;
import com.drararia.westore.TimeUtils;
import com.drararia.westore.dropmenu.ConstellationAdapter;
import com.drararia.westore.ui.ShareView;
import com.drararia.westore.ui.SharePopup;

import adapter.SpecialGoodsAdapter;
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
import app.model.StringUtils;
import app.model.UrlUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the share-info source for SharePopup, as the listener for all four filter popups and
 * as the adapter's tag-click listener, so each of those components calls back into the fields of
 * this fragment.
 */
public class SpecialGoodsFragment extends BaseFragment implements
        ShareView.ShareCallback,FilterPopupWindow.OnFilterSelectListener ,SpecialGoodsAdapter.OnTagClickListener{
    private static final int REQ_CODE_CROP = 6;
    private static final int REQ_CODE_PICK = 4;
    private static final int REQ_CODE_SHARE = 5;
    /**
     * One listener is shared by all four sort headers, and initView also calls it directly with
     * sortDefaultView to set the starting order. It sets orderBy from the tapped view, marks only
     * that view as selected and reloads from page 1.
     */
    private View.OnClickListener sortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // While a goods request is running, a tap only cancels that request and is not
            // applied, so the user has to tap again to change the order.
            if (currentTask != null && currentTask.running) {
                currentTask.onCancelled();
                return;
            }
            // Tapping the header that is already selected does nothing and does not reload, except
            // sales, which reverses its order.
            if (selectedSortView != null && selectedSortView == v && v != sortSalesView) {
                return;
            }

            if (selectedSortView != null) {
                selectedSortView.setSelected(false);
            }

            selectedSortView = v;
            // Each header sets the server sort expression that buildRequest sends as the orderby
            // parameter. Every branch clears useDefaultOrderFlag.
            if (selectedSortView == sortDefaultView) {
                useDefaultOrderFlag = false;
                orderBy = "cz_collect_count";
            } else if (selectedSortView == sortHotView) {
                useDefaultOrderFlag = false;
                orderBy = "uptime desc";
            } else if (selectedSortView == sortSalesView) {
                useDefaultOrderFlag = false;
                // Sales toggles its direction. When the current order is buy_count desc it becomes
                // asc; otherwise, including when coming from another header, it starts at desc.
                // Example: the first tap gives desc, the second asc and the third desc again.
                if (TextUtils.equals("buy_count desc", orderBy)) {
                    orderBy = "buy_count asc";
                } else {
                    orderBy = "buy_count desc";
                }

            } else if (selectedSortView == sortPriceView) {
                useDefaultOrderFlag = false;

                if (TextUtils.equals(orderBy, "promotion_price asc")) {
                    orderBy = "promotion_price asc";
                } else {
                    orderBy = "promotion_price asc";
                }
            }

            // The selected flag is set only after the previous header was cleared above, so
            // exactly one header's state drawable shows as active.
            selectedSortView.setSelected(true);

            // Page 0 stands for page 1 here, so the grid is emptied and then refilled in the new
            // order.
            loadPage(0);
        }
    };

    /**
     * loadPage(i) requests page i + 1, so loadPage(0) asks for page 1. While a request is running,
     * further pages return at once: they are dropped, not queued. A reload from page 1, as a
     * filter tap makes, cancels the running request instead.
     */
    private void loadPage(int i) {
        if(currentTask != null && currentTask.running) {
            if(i != 0) {
                return;
            }
            currentTask.onCancelled();
        }

        // GoodsListCallback.buildRequest reads pageNo, so pageNo must be set before the task is
        // started.
        pageNo = i + 1;
        // the first page starts a fresh list
        if(pageNo == 1){
            loadingFlag = false;
            goodsItems.clear();
            goodsAdapter.notifyDataSetChanged();
        }
        // The task is kept in currentTask so that later calls can check its running flag and
        // cancel it.
        currentTask = new ApiTask();
        ApiClient.execute(currentTask, new GoodsListCallback());
    }

    /**
     * A covering overlay that showLoading and hideLoading toggle around favourite requests.
     */
    private RelativeLayout loadView = null;
    private TextView topSpace = null;
    private AppSession appSession;
    /**
     * ARGB colours: selectedColor is used for the label of an open filter, and normalColor is
     * restored when the filter closes.
     */
    private int selectedColor = 0xff890c85;
    private int normalColor = 0xff212121;
    private int grayColor = 0xffcccccc;
    private String[] tabTitles = {"分类", "品牌", "国家", "商城"};
    private List<View> sortViews = new ArrayList<>();

    private ConstellationAdapter catAdapter;
    private ConstellationAdapter brandAdapter;
    private ConstellationAdapter countryAdapter;
    private ConstellationAdapter storehouseAdapter;

    /**
     * The parse*Filter methods fill these lists. Each names list begins with a catch-all label, so
     * names sit one place after their ids: names[i + 1] pairs with ids[i].
     */
    private ArrayList<CategoryItem> catItems = new ArrayList<>();
    private ArrayList<BrandItem> brandItems = new ArrayList<>();
    private ArrayList<CountryItem> countryItems = new ArrayList<>();
    private ArrayList<StorehouseItem> storehouseItems = new ArrayList<>();

    private ArrayList<String> catNames = new ArrayList<>();
    private ArrayList<String> catIds = new ArrayList<>();
    private ArrayList<String> brandNames = new ArrayList<>();
    private ArrayList<String> brandIds = new ArrayList<>();
    private ArrayList<String> countryNames = new ArrayList<>();
    private ArrayList<String> countryIds = new ArrayList<>();
    private ArrayList<String> storehouseNames = new ArrayList<>();
    private ArrayList<String> storehouseIds = new ArrayList<>();
    /**
     * Backing list of the grid adapter, which holds it by reference. Every clear in loadPage and
     * every add in parseGoods is therefore followed by notifyDataSetChanged.
     */
    private ArrayList<GoodsItem> goodsItems = new ArrayList<>();

    private boolean useDefaultOrderFlag = true;
    private boolean loadingFlag = false;
    private boolean requestingFlag = false;
    private boolean unusedFlagH = false;
    private int unusedCountI = 0;
    private int unusedCountJ = 0;

    private LinearLayout filterBarLayout = null;
    private FilterPopupWindow catFilter = null;
    private FilterPopupWindow brandFilter = null;
    private FilterPopupWindow countryFilter = null;
    private FilterPopupWindow storehouseFilter = null;
    private List<FilterPopupWindow> filters = null;

    private RelativeLayout catLayout = null;
    private RelativeLayout brandLayout = null;
    private RelativeLayout countryLayout = null;
    private RelativeLayout storehouseLayout = null;
    private RelativeLayout sortDefaultView ;
    private RelativeLayout sortPriceView ;
    private RelativeLayout sortSalesView ;
    private RelativeLayout sortHotView ;
    /**
     * Raw filter arrays from the get_filter response. Each is handed to its popup on every
     * opening, together with the current id. A field stays null until that response arrives, or
     * when its key is missing.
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
    private ImageView topImageView = null;
    private ImageView shareIconView;

    /**
     * ShareImageCallback sets both fields, and showShareDialog reads share_pic from shareData.
     */
    private String sharePicUrl;
    private JSONObject shareData;
    private Dialog shareDialog;
    View headerView;
    private RecyclerView goodsRecyclerView;
    private SpecialGoodsAdapter goodsAdapter;
    private GridLayoutManager gridLayoutManager;

    //从之前的activit中传递过来的参数
    private String specialId;
    /**
     * onCreate reads both values from the launching intent, and every goods request sends them as
     * type_value and scene_type. Either one is null when the extra is absent.
     */
    private String adId;
    private String sceneType;
    /**
     * Each goods response with data sets these fields. The share getters fall back to an empty
     * string while they are null or empty.
     */
    private String shareTitle = null;
    private String shareImageUrl = null;

    private TextView infoText;
    private View infoView;
    private LinearLayout timeLayout;
    private TextView dayHighText;
    private TextView dayLowText ;
    private TextView hourHighText;
    private TextView hourLowText ;
    private TextView minuteHighText;
    private TextView minuteLowText ;
    private TextView secondHighText;
    private TextView secondLowText ;
    private LayoutInflater inflater;
    /**
     * Countdown state. remainingMillis is computed once per goods response and split into the four
     * remain* fields, which tickCountdown then lowers by one second per tick.
     */
    private long remainingMillis;
    private int remainDays;
    private int remainHours;
    private int remainMinutes;
    private int remainSeconds;
    /**
     * A new handler is built on each goods response and bound to the looper of the thread that
     * runs that response. The countdown thread only posts MSG_TICK to it.
     */
    private Handler countdownHandler;
    private static final int MSG_TICK = 1;
    private boolean unusedFlagQ = false;
    /**
     * The field is volatile because the countdown thread reads it while other code clears it.
     * Without volatile, the loop might never see the change and would keep ticking.
     */
    private volatile boolean countdownRunning = true;


    /**
     * Current filter selections. An empty or null value means no filter, and both buildRequest
     * methods then leave that parameter out.
     */
    private String catId;
    private String brandId;
    private String countryId;
    private String storehouseId;

    private String sortTitle;
    /**
     * Server sort expression set by sortClickListener. It is null until the simulated default tap
     * in initView.
     */
    private String orderBy;
    private int startPageNo = 1;
    /**
     * Number of items requested per page, sent as page_size.
     */
    private int pageSize = 20;
    /**
     * One-based page number that loadPage sets and that the goods and filter requests send as
     * page_no.
     */
    private int pageNo;
    /**
     * The goods-list task, which is the only request loadPage tracks. Favourite, filter and share
     * requests each run on their own untracked task.
     */
    private ApiTask currentTask = null;
    private View selectedSortView;
    private DisplayImageOptions topImageOptions;
    private int useDefaultOrder;
    private int unusedCountK;
    private String extraText;

    private DisplayImageOptions shareImageOptions;

    /**
     * Adds one goods item to favourites. On a successful response it marks the item at position as
     * checked in the adapter and shows the server's message.
     */
    private class AddFavCallback implements ApiCallback {
        private int position = -1;
        private String goodsId;

        public AddFavCallback(String goodsId,int position) {
            this.goodsId = goodsId;
            this.position = position;
        }

        @Override
        public ApiRequest buildRequest() {
            // Both the overlay and the loading dialog are shown here and hidden again in
            // onResponse, so the request runs behind them.
            showLoading();
            showLoadingDialog();
            return new ApiRequest("mobileapi.member.add_fav").addParam("gid", goodsId);
        }

        @Override
        public void onResponse(String response) {
            hideLoading();
            hideLoadingDialog();
            try {

                JSONObject jsonObject = new JSONObject(response);
                if (ApiClient.checkResponse(activity, jsonObject)) {
                    // The item-count check skips the update when the list has become shorter than
                    // position, for example after a reload.
                    if (goodsAdapter != null
                            && goodsAdapter.getItemCount() > position){
                        goodsAdapter.setItemChecked(position,true);
                    }
                    // The server's data field is used as the toast text.
                    ApiClient.showToast(activity, jsonObject.optString("data"));

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The removal counterpart of AddFavCallback: it unchecks the item, also skips position -1, and
     * uses only the overlay without the loading dialog.
     */
    private class DelFavCallback implements ApiCallback {
        private int position = -1;
        private String goodsId;

        public DelFavCallback(String goodsId,int position) {
            this.goodsId = goodsId;
            this.position = position;
        }

        @Override
        public void onResponse(String response) {
            hideLoading();

            try {
                JSONObject jsonObject = new JSONObject(response);
                if (ApiClient.checkResponse(activity, jsonObject)) {
                    if (goodsAdapter != null && position !=-1
                            && goodsAdapter.getItemCount() > position){
                        goodsAdapter.setItemChecked(position,false);
                    }
                    ApiClient.showToast(activity, jsonObject.optString("data"));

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
     * Reads the promotion id and the ad extras from the host activity's intent and builds two
     * image option sets before any view exists. initView and the callbacks rely on specialId and
     * topImageOptions being set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = activity.getLayoutInflater();
        Intent intent = activity.getIntent();
        specialId = intent.getStringExtra("com.drararia.westore.EXTRA_DATA");

        try {
            adId = intent.getStringExtra("ad_id");
            sceneType = intent.getStringExtra("ad_top");
        }catch (Exception e){}
        // Records one view event with the statistics SDK each time the fragment is created.
        StatService.onEvent(activity, "051904", "special_info", 1);

        topImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.account_avatar)            //设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.drawable.account_avatar)        //设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.account_avatar)                 //设置图片加载或解码过程中发生错误显示的图片
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)                    //设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)                         //设置下载的图片是否缓存在SD卡中
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)  //设置图片的解码类型
                .build();
        // Same settings as topImageOptions but without placeholders, so the share dialog's picture
        // stays blank until it has loaded.
        shareImageOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)                    //设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)                         //设置下载的图片是否缓存在SD卡中
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)  //设置图片的解码类型
                .build();
    }

    /**
     * Builds the whole screen and starts its work in this order: share picture request, title bar
     * buttons, view lookups, filter popups, filter request, grid, default sort with the first
     * goods page, and countdown thread. The adapter must exist before the default sort tap,
     * because loadPage calls goodsAdapter.notifyDataSetChanged.
     */
    @Override
    public void initView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.initView(inflater, container, savedInstanceState);
        titleBar.setShowTitleBar(true);
        // The share picture is fetched early so it is already available when the share dialog
        // opens.
        ApiClient.execute(new ApiTask(), new ShareImageCallback());
        titleBar.setRightButton(R.drawable.share, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share popup opens only after a goods response has set a non-empty
                // shareImageUrl; before that the tap does nothing.
                if(!StringUtils.isNotEmpty("www.baidu.com") || !StringUtils.isNotEmpty(getShareImageUrl())){
                    return;
                }
                SharePopup peopup = new SharePopup(activity);
                peopup.setShareInfo(SpecialGoodsFragment.this);
                peopup.showAtView(titleBar);
            }
        });
        titleBar.setSecondRightButton(R.drawable.share_message, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog();
            }
        });
        rootView = inflater.inflate(R.layout.new_special_info, null);
        headerView = rootView.findViewById(R.id.grand_detail_header);
        filterBarLayout = (LinearLayout) rootView.findViewById(R.id.ll_screen);

        loadView = (RelativeLayout) rootView.findViewById(R.id.load_view);
        // swallows touches so the views below the loading overlay stay inactive
        loadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        topImageView = (ImageView) rootView.findViewById(R.id.top_img);
        infoText = (TextView) rootView.findViewById(R.id.tv_info);
        infoView = rootView.findViewById(R.id.tv_info_view);
        catText = (TextView) rootView.findViewById(R.id.tv_cat_name);
        brandText = (TextView) rootView.findViewById(R.id.tv_brand_name);
        countryText = (TextView) rootView.findViewById(R.id.tv_country_name);
        storehouseText = (TextView) rootView.findViewById(R.id.tv_storehouse_name);
        dayHighText =  (TextView) findViewById(R.id.day_g);
        hourHighText =  (TextView) findViewById(R.id.hour_g);
        minuteHighText =  (TextView) findViewById(R.id.minute_g);
        secondHighText =  (TextView) findViewById(R.id.second_g);
        dayLowText =  (TextView) findViewById(R.id.day_s);
        hourLowText =  (TextView) findViewById(R.id.hour_s);
        minuteLowText =  (TextView) findViewById(R.id.minute_s);
        secondLowText =  (TextView) findViewById(R.id.second_s);
        timeLayout = (LinearLayout) findViewById(R.id.time_last);

        // One typeface loaded from the assets is shared by all eight digit views of the countdown.
        Typeface numberTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/Digital-7Mono.ttf");
        dayHighText.setTypeface(numberTypeface);
        hourHighText.setTypeface(numberTypeface);
        minuteHighText.setTypeface(numberTypeface);
        secondHighText.setTypeface(numberTypeface);
        dayLowText.setTypeface(numberTypeface);
        hourLowText.setTypeface(numberTypeface);
        minuteLowText.setTypeface(numberTypeface);
        secondLowText.setTypeface(numberTypeface);

        catArrow = (ImageView) rootView.findViewById(R.id.iv_cat_right_image);
        brandArrow = (ImageView) rootView.findViewById(R.id.iv_brand_right_image);
        countryArrow = (ImageView) rootView.findViewById(R.id.iv_country_right_image);
        storehouseArrow = (ImageView) rootView.findViewById(R.id.iv_storehouse_right_image);

        // Each popup reports the user's choice back to this fragment through
        // OnFilterSelectListener, which ends in one of the on*Selected methods.
        filters = new ArrayList<FilterPopupWindow>();
        catFilter = new FilterPopupWindow(activity, activity, 1);
        brandFilter = new FilterPopupWindow(activity, activity, 2);
        countryFilter = new FilterPopupWindow(activity, activity, 3);
        storehouseFilter = new FilterPopupWindow(activity, activity, 4);
        catFilter.setListener(this);
        brandFilter.setListener(this);
        countryFilter.setListener(this);
        storehouseFilter.setListener(this);
        filters.add(catFilter);
        filters.add(brandFilter);
        filters.add(countryFilter);
        filters.add(storehouseFilter);

        catLayout = (RelativeLayout) rootView.findViewById(R.id.rl_cat);
        brandLayout = (RelativeLayout) rootView.findViewById(R.id.rl_brand);
        countryLayout = (RelativeLayout) rootView.findViewById(R.id.rl_country);
        storehouseLayout = (RelativeLayout) rootView.findViewById(R.id.rl_storehouse);

        // Each filter header toggles its popup. Opening it highlights the label and arrow, loads
        // the latest items and selection, drops the popup below the filter bar and dims the grid.
        // The dismiss listener undoes all three.
        catLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (catFilter.isShowing()) {
                    catFilter.dismiss();
                } else {
                    catText.setTextColor(selectedColor);
                    catArrow.setImageResource(R.drawable.drop_down_selected_icon);
                    // The array is passed again on every opening, so a popup that was opened
                    // before the filter response arrived shows the data on a later opening.
                    catFilter.setItemsAndSelectedValue(catArray, catId);
                    catFilter.showAsDropDown(filterBarLayout, 0, 0);
                    if (goodsRecyclerView != null) {
                        goodsRecyclerView.setAlpha(0.3f);
                    }
                }
            }
        });
        // This runs on every way the popup closes, including dismiss() from the header and a
        // choice made inside it, so the header and grid always return to normal.
        catFilter.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                catText.setTextColor(normalColor);
                catArrow.setImageResource(R.drawable.drop_down_unselected_icon);
                if (goodsRecyclerView != null) {
                    goodsRecyclerView.setAlpha(1f);
                }
            }
        });
        // Same open and close pattern as the category header, using brandArray and brandId.
        brandLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (brandFilter.isShowing()) {
                    brandFilter.dismiss();
                } else {
                    brandText.setTextColor(selectedColor);
                    brandArrow.setImageResource(R.drawable.drop_down_selected_icon);
                    brandFilter.setItemsAndSelectedValue(brandArray, brandId);
                    brandFilter.showAsDropDown(filterBarLayout, 0, 0);
                    if (goodsRecyclerView != null) {
                        goodsRecyclerView.setAlpha(0.3f);
                    }
                }
            }
        });
        brandFilter.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                brandText.setTextColor(normalColor);
                brandArrow.setImageResource(R.drawable.drop_down_unselected_icon);
                if(goodsRecyclerView != null){
                    goodsRecyclerView.setAlpha(1f);
                }
            }
        });
        // Same open and close pattern as the category header, using countryArray and countryId.
        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countryFilter.isShowing()) {
                    countryFilter.dismiss();
                } else {
                    countryText.setTextColor(selectedColor);
                    countryArrow.setImageResource(R.drawable.drop_down_selected_icon);
                    countryFilter.setItemsAndSelectedValue(countryArray, countryId);
                    countryFilter.showAsDropDown(filterBarLayout, 0, 0);
                    if (goodsRecyclerView != null) {
                        goodsRecyclerView.setAlpha(0.3f);
                    }
                }
            }
        });
        countryFilter.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                countryText.setTextColor(normalColor);
                countryArrow.setImageResource(R.drawable.drop_down_unselected_icon);
                if (goodsRecyclerView != null) {
                    goodsRecyclerView.setAlpha(1f);
                }
            }
        });
        // Same open and close pattern as the category header, using storehouseArray and
        // storehouseId.
        storehouseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (storehouseFilter.isShowing()) {
                    storehouseFilter.dismiss();
                } else {
                    storehouseText.setTextColor(selectedColor);
                    storehouseArrow.setImageResource(R.drawable.drop_down_selected_icon);
                    storehouseFilter.setItemsAndSelectedValue(storehouseArray, storehouseId);
                    storehouseFilter.showAsDropDown(filterBarLayout, 0, 0);
                    if (goodsRecyclerView != null) {
                        goodsRecyclerView.setAlpha(0.3f);
                    }
                }
            }
        });
        storehouseFilter.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                storehouseText.setTextColor(normalColor);
                storehouseArrow.setImageResource(R.drawable.drop_down_unselected_icon);
                if (goodsRecyclerView != null) {
                    goodsRecyclerView.setAlpha(1f);
                }
            }
        });
        // All four sort headers share sortClickListener, which tells them apart by object
        // identity.
        sortDefaultView = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_default);
        sortDefaultView.setOnClickListener(sortClickListener);
        sortPriceView = (RelativeLayout) rootView.findViewById(R.id.main_goods_list_topbar_sort_price);
        sortPriceView.setOnClickListener(sortClickListener);
        sortSalesView = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_sales);
        sortSalesView.setOnClickListener(sortClickListener);
        sortHotView = (RelativeLayout) findViewById(R.id.main_goods_list_topbar_sort_hot);
        sortHotView.setOnClickListener(sortClickListener);

        // The filter lists load alongside the goods. The popups have nothing to show until
        // FilterDataCallback fills the arrays.
        ApiClient.execute(new ApiTask(), new FilterDataCallback());

        goodsRecyclerView = (RecyclerView) rootView.findViewById(R.id.main_goods_list_listview);
        gridLayoutManager = new GridLayoutManager(activity, 2);
        goodsRecyclerView.setLayoutManager(gridLayoutManager);
        // The adapter holds goodsItems by reference, and this fragment receives tag taps through
        // onTagClick.
        goodsAdapter = new SpecialGoodsAdapter(activity, goodsItems,specialId);
        goodsAdapter.setOnTagClickListener(this);
        goodsRecyclerView.setAdapter(goodsAdapter);

        // A simulated tap on the default header sets orderBy, selects that header and loads page
        // 1, so it must come after the adapter is set.
        sortClickListener.onClick(sortDefaultView);

        // The thread starts before any goods response, while countdownHandler is still null.
        startCountdown();
    }

    /**
     * Closes the host activity when the back button id is clicked, then passes every click on to
     * BaseFragment.
     */
    @Override
    public void onClick(View v) {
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

    /**
     * Clearing the flag ends the thread's loop at its next check, and removing queued MSG_TICK
     * messages keeps pending ticks from updating views after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        countdownRunning = false;
        if (countdownHandler != null) {
            countdownHandler.removeMessages(MSG_TICK);
        }
        super.onDestroy();
    }

    /**
     * Called by the category popup. An empty cat_id, which optString also returns for a missing
     * key, means the catch-all entry: the header goes back to its default label and catId stops
     * filtering. In every case the list reloads from page 1 and cancels any running page.
     */
    @Override
    public void onCategorySelected(JSONObject catItem) {
        catId = catItem.optString("cat_id");
        if (StringUtils.isNotEmpty(catId)) {
            catText.setText(catItem.optString("cat_name"));
        } else {
            catText.setText("分类");
        }
        loadPage(0);
    }

    @Override
    public void onBrandSelected(JSONObject brandItem) {
        brandId = brandItem.optString("brand_id");
        if (StringUtils.isNotEmpty(brandId)) {
            brandText.setText(brandItem.optString("brand_name"));
        } else {
            brandText.setText("品牌");
        }
        loadPage(0);
    }

    @Override
    public void onCountrySelected(JSONObject countryItem) {
        countryId = countryItem.optString("czcountry_id");
        if (StringUtils.isNotEmpty(countryId)) {
            countryText.setText(countryItem.optString("czcountry_name"));
        } else {
            countryText.setText("国家");
        }
        loadPage(0);
    }

    @Override
    public void onStorehouseSelected(JSONObject storehouseItem) {
        storehouseId = storehouseItem.optString("storehouse_id");
        if(StringUtils.isNotEmpty(storehouseId)) {
            storehouseText.setText(storehouseItem.optString("storehouse_name"));
        } else {
            storehouseText.setText("商城");
        }
        loadPage(0);
    }


    @Override
    public void onTagClick(String gid, boolean collect, int position) {
        if(collect){
            ApiClient.execute(new ApiTask(), new DelFavCallback(gid,position));
        }else{
            ApiClient.execute(new ApiTask(), new AddFavCallback(gid,position));
        }
    }

    /**
     * Fetches one page of the promotion's goods using the current filters and sort. It appends the
     * items to the grid and refreshes the title, header image, description and countdown from the
     * same response. Its specialId field shadows the fragment's field.
     */
    class GoodsListCallback implements ApiCallback {
        private String specialId ;
        private int totalCount;
        private String description;
        private int minPage = 1;
        private int currentPage = 1;


        @Override
        public void onResponse(String response) {
            requestingFlag = false;
            try {
                hideLoadingDialog();
                JSONObject jsonObject = new JSONObject(response);

                if (ApiClient.checkResponse(activity, jsonObject)) {
                    JSONObject goodsJson = jsonObject.optJSONObject("data");
                    if (goodsJson != null) {
                        // Items are appended. For page 1, loadPage already cleared the list, while
                        // later pages extend it.
                        parseGoods(goodsJson);
                        titleBar.setTitle(goodsJson.optString("name"));
                        specialId = goodsJson.optString("special_id");
                        shareTitle = goodsJson.optString("name");
                        shareImageUrl = goodsJson.optString("picTitle");
                        description = goodsJson.optString("description");

                        // The promotion's title picture serves both as the header image and as the
                        // share image.
                        ImageLoader.getInstance().displayImage(
                                shareImageUrl,
                                topImageView, topImageOptions);
                        // The cdown flag decides whether the countdown row is shown.
                        if(goodsJson.optBoolean("cdown")){
                            timeLayout.setVisibility(View.VISIBLE);

                        }else{
                            timeLayout.setVisibility(View.GONE);
                        }
                    }
                    // A new callback is made for each load, so description is null unless this
                    // response carried data.
                    if(StringUtils.isNotEmpty(description)){
                        infoText.setText(description);
                        infoText.setVisibility(View.VISIBLE);
                        infoView.setVisibility(View.VISIBLE);
                    }else{
                        infoText.setVisibility(View.GONE);
                        infoView.setVisibility(View.GONE);
                    }


                    // Remaining time is the difference of two server values in seconds, multiplied
                    // by 1000, so the device clock does not enter into it. Example: end_time 1000
                    // and system_time 910 give 90 seconds, which is 90000 ms.
                    remainingMillis = (goodsJson.optLong("end_time")
                            - goodsJson.optLong("system_time")) * 1000;
                    // Once the flag is cleared here the countdown thread ends. Nothing in this
                    // class sets the flag back to true after its initializer.
                    if (!goodsJson.optBoolean("cdown") || remainingMillis <= 0) {
                        countdownRunning = false;
                    }

                    remainDays = TimeUtils.getDays(remainingMillis);
                    remainHours = TimeUtils.getHours(remainingMillis);
                    remainMinutes = TimeUtils.getMinutes(remainingMillis);
                    remainSeconds = TimeUtils.getSeconds(remainingMillis);

                    // Each page load replaces the handler. The countdown thread reads the field on
                    // every tick, so it always posts to the newest handler.
                    countdownHandler = new Handler() {

                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            if (msg.what == MSG_TICK) {
                                // Each tick first lowers the stored time by one second and then
                                // redraws it.
                                tickCountdown();

                                // Each unit is drawn as two digits in two views. Below 10 the high
                                // digit is 0, so 7 becomes 0 and 7. From 10 up, the first two
                                // characters of the number are used, so 23 becomes 2 and 3.
                                if (remainDays < 10) {
                                    dayHighText.setText("0");
                                    dayLowText.setText(remainDays + "");
                                } else {
                                    String day = remainDays + "";
                                    String day0 = day.substring(0, 1);
                                    String day1 = day.substring(1, 2);

                                    dayHighText.setText(day0);
                                    dayLowText.setText(day1);
                                }

                                if (remainHours < 10) {
                                    hourHighText.setText("0");
                                    hourLowText.setText(remainHours + "");
                                } else {
                                    String day = remainHours + "";

                                    String day0 = day.substring(0, 1);
                                    String day1 = day.substring(1, 2);

                                    hourHighText.setText(day0);
                                    hourLowText.setText(day1);
                                }

                                if (remainMinutes < 10) {
                                    minuteHighText.setText("0");
                                    minuteLowText.setText(remainMinutes + "");
                                } else {
                                    String day = remainMinutes + "";


                                    String day0 = day.substring(0, 1);
                                    String day1 = day.substring(1, 2);

                                    minuteHighText.setText(day0);
                                    minuteLowText.setText(day1);
                                }

                                if (remainSeconds < 10) {
                                    secondHighText.setText("0");
                                    secondLowText.setText(remainSeconds + "");
                                } else {
                                    String day = remainSeconds + "";

                                    String day0 = day.substring(0, 1);
                                    String day1 = day.substring(1, 2);

                                    secondHighText.setText(day0);
                                    secondLowText.setText(day1);
                                }

                                // The run flag is cleared when the remaining time shown is exactly
                                // one second, so the loop ends at its next check.
                                if (remainDays == 0 && remainHours == 0
                                        && remainMinutes == 0
                                        && remainSeconds == 1) {
                                    countdownRunning = false;
                                }
                            }

                        }
                    };
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            ApiRequest apiRequest = new ApiRequest("starbuy.index.getGoodsBySpecial");

            // The qualified name reaches the fragment's specialId from the intent, not this
            // callback's field, which is still null at this point.
            apiRequest.addParam("special_id", SpecialGoodsFragment.this.specialId);
            apiRequest.addParam("type_value", adId);
            apiRequest.addParam("scene_type", sceneType);
            apiRequest.addParam("page_no", String.valueOf(pageNo));
            apiRequest.addParam("page_size", String.valueOf(pageSize));

            if (!TextUtils.isEmpty(catId)) {
                apiRequest.addParam("cat_id", catId);
            }
            if (!TextUtils.isEmpty(brandId)) {
                apiRequest.addParam("brand_id", brandId);
            }
            if (!TextUtils.isEmpty(countryId)) {
                apiRequest.addParam("czcountry_id", countryId);
            }

            if (!TextUtils.isEmpty(storehouseId)) {
                apiRequest.addParam("storehouse_id", storehouseId);
            }

            if (!TextUtils.isEmpty(orderBy)) {
                apiRequest.addParam("orderby", orderBy);
            }
            return apiRequest;
        }
    }

    /**
     * Loads the four filter lists. It stores the raw arrays for the popups and fills the name and
     * id lists through the parse*Filter methods.
     */
    class FilterDataCallback implements ApiCallback {
        private int minPageNo = 1;

        @Override
        public void onResponse(String response) {
            try {
                hideLoadingDialog();
                JSONObject jsonObject = new JSONObject(response);
                if (ApiClient.checkResponse(activity, jsonObject)) {
                    JSONObject filterJson = jsonObject.optJSONObject("data");
                    JSONArray filterCat = filterJson.optJSONArray("cat");
                    JSONArray filterBarnd = filterJson.optJSONArray("brand");
                    JSONArray filterCountry = filterJson.optJSONArray("country");
                    JSONArray filterStorehouse = filterJson.optJSONArray("storehouse");

                    // The arrays are stored before parsing. A key missing from the response stores
                    // null for that dimension.
                    catArray = filterCat;
                    brandArray = filterBarnd;
                    countryArray = filterCountry;
                    storehouseArray = filterStorehouse;

                    if (filterJson != null) {
                        parseCatFilter(filterCat);
                        parseBrandFilter(filterBarnd);
                        parseCountryFilter(filterCountry);
                        parseStorehouseFilter(filterStorehouse);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            // Repeats the goods request's filter and sort parameters and adds the two fixed values
            // below.
            ApiRequest apiRequest = new ApiRequest("starbuy.index.get_filter");
            apiRequest.addParam("special_id", specialId);
            apiRequest.addParam("page_no", String.valueOf(pageNo));
            apiRequest.addParam("page_size", String.valueOf(pageSize));

            if (!TextUtils.isEmpty(catId)) {
                apiRequest.addParam("cat_id", catId);
            }
            if (!TextUtils.isEmpty(brandId)) {
                apiRequest.addParam("brand_id", brandId);
            }
            if (!TextUtils.isEmpty(countryId)) {
                apiRequest.addParam("czcountry_id", countryId);
            }

            if (!TextUtils.isEmpty(storehouseId)) {
                apiRequest.addParam("storehouse_id", storehouseId);
            }
            if (!TextUtils.isEmpty(orderBy)) {
                apiRequest.addParam("orderby", orderBy);
            }
            apiRequest.addParam("son_object", "json");
            apiRequest.addParam("rule_id", "7");
            return apiRequest;
        }
    }

    /**
     * The goods field is itself a JSON string, which is parsed again to reach its items array.
     * Each item becomes a GoodsItem appended to goodsItems. An empty goods string or a missing or
     * empty items array adds nothing and leaves the adapter untouched, and a JSON error in the
     * nested string is printed instead.
     */
    private void parseGoods(JSONObject item) {

        String goods = item.optString("goods");
        if (StringUtils.isNotEmpty(goods)) {
            JSONArray goodsData;
            try {
                goodsData = (new JSONObject(goods)).optJSONArray("items");
                if (goodsData != null && goodsData.length() > 0) {
                    for (int i = 0; i < goodsData.length(); i++) {
                        JSONObject goodsObject = goodsData.optJSONObject(i);
                        GoodsItem goodsItem = new GoodsItem();
                        goodsItem.setPrice(goodsObject.optString("price"));
                        goodsItem.setName(goodsObject.optString("name"));
                        goodsItem.setGoodsId(goodsObject.optString("goods_id"));
                        goodsItem.setProductId(goodsObject.optString("product_id"));
                        goodsItem.setImageDefault(goodsObject.optString("image_default"));
                        goodsItem.setMktPrice(goodsObject.optString("mktprice"));
                        goodsItem.setThreePrice(goodsObject.optString("three_price"));
                        goodsItem.setStorehouseName(goodsObject.optString("storehouse_name"));
                        goodsItem.setCzPic(goodsObject.optString("czpic"));
                        goodsItem.setThreeCurrencyType(goodsObject.optString("three_currency_type"));
                        goodsItem.setThreeFlag(goodsObject.optString("three_flag"));
                        goodsItem.setThreePriceDisplay(goodsObject.optString("three_price_display"));
                        goodsItem.setDiscount(goodsObject.optString("discount"));
                        goodsItem.setHotSale(goodsObject.optBoolean("is_hot_sale"));
                        goodsItem.setCollected(goodsObject.optBoolean("is_collect_flag"));
                        goodsItem.setTags(goodsObject.optJSONArray("tags"));
                        goodsItems.add(goodsItem);
                    }
                    goodsAdapter.notifyDataSetChanged();

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds the catch-all label first, then one entry per category to catItems, catNames and
     * catIds. A null or empty array adds nothing. Example: two categories give catNames a size of
     * 3 and catIds a size of 2. The lists are appended to and never cleared, so a repeated call
     * adds the same entries again.
     */
    private void parseCatFilter(JSONArray items) {
        if (items != null && items.length() > 0) {
            catNames.add("全部");
            for (int i = 0; i < items.length(); i++) {
                JSONObject categoryObject = items.optJSONObject(i);
                CategoryItem categoryItem = new CategoryItem();
                categoryItem.setId(categoryObject.optString("cat_id"));
                categoryItem.setName(categoryObject.optString("cat_name"));
                catItems.add(categoryItem);
                catNames.add(categoryObject.optString("cat_name"));
                catIds.add(categoryObject.optString("cat_id"));
            }
        }

    }

    /**
     * Same as parseCatFilter, using the brand_id and brand_name keys.
     */
    private void parseBrandFilter(JSONArray items) {
        if (items != null && items.length() > 0) {
            brandNames.add("全部");
            for (int i = 0; i < items.length(); i++) {
                JSONObject brandObject = items.optJSONObject(i);
                BrandItem brandItem = new BrandItem();
                brandItem.setId(brandObject.optString("brand_id"));
                brandItem.setName(brandObject.optString("brand_name"));
                brandItems.add(brandItem);
                brandNames.add(brandObject.optString("brand_name"));
                brandIds.add(brandObject.optString("brand_id"));
            }
        }
    }

    /**
     * Same as parseCatFilter, using the czcountry_id and czcountry_name keys.
     */
    private void parseCountryFilter(JSONArray items) {
        if (items != null && items.length() > 0) {
            countryNames.add("全部");
            for (int i = 0; i < items.length(); i++) {
                JSONObject countryObject = items.optJSONObject(i);
                CountryItem countryItem = new CountryItem();
                countryItem.setId(countryObject.optString("czcountry_id"));
                countryItem.setName(countryObject.optString("czcountry_name"));
                countryItems.add(countryItem);
                countryNames.add(countryObject.optString("czcountry_name"));
                countryIds.add(countryObject.optString("czcountry_id"));
            }
        }
    }

    /**
     * Same as parseCatFilter, using the storehouse_id and storehouse_name keys.
     */
    private void parseStorehouseFilter(JSONArray items) {
        if (items != null && items.length() > 0) {
            storehouseNames.add("全部");
            for (int i = 0; i < items.length(); i++) {
                JSONObject storehouseObject = items.optJSONObject(i);
                StorehouseItem storehouseItem = new StorehouseItem();
                storehouseItem.setId(storehouseObject.optString("storehouse_id"));
                storehouseItem.setName(storehouseObject.optString("storehouse_name"));
                storehouseItems.add(storehouseItem);
                storehouseNames.add(storehouseObject.optString("storehouse_name"));
                storehouseIds.add(storehouseObject.optString("storehouse_id"));
            }
        }
    }

    @Override
    public String getShareTitle() {
        return StringUtils.isNotEmpty(shareTitle) ? shareTitle : "";
    }

    @Override
    public String getShareImagePath() {
        String shareLink = getShareImageUrl();
        if (StringUtils.isNotEmpty(shareLink)) {
            return UrlUtils.encode(shareLink);
        }
        return null;
    }

    @Override
    public String getShareImageUrl() {
        return StringUtils.isNotEmpty(shareImageUrl) ? shareImageUrl : "";
    }

    @Override
    public String getShareUrl() {
        return StringUtils.isNotEmpty(specialId) ? String.format("http://www.shop.example/custom" +
                "/b2c/view/wap/goods/sharespecial.html?special_id=%s", specialId) : "";
    }

    @Override
    public String getShareText(){
        return null;
    }

    /**
     * Fetches the share picture's URL and keeps the data object for the share dialog. It then
     * downloads the picture on a new thread into the fixed file share.jpg at the root of external
     * storage.
     */
    public class ShareImageCallback implements ApiCallback {
        @Override
        public ApiRequest buildRequest() {
            return new ApiRequest("mobileapi.goods.getsharepic");
        }

        @Override
        public void onResponse(String response) {
            try {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    shareData = jsonObject.optJSONObject("data");
                    sharePicUrl = shareData.optString("share_pic");
                    if (shareData != null){
                        new Thread(){
                            @Override
                            public void run() {
                                try {
                                    // The download runs on its own thread because network I/O on
                                    // Android's main thread throws an exception.
                                    URL url = new URL(sharePicUrl);
                                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                    // Connect timeout of 6 * 1000 ms. Any status other than 200
                                    // throws an exception, which the catch prints, and no file is
                                    // written.
                                    conn.setConnectTimeout(6 * 1000);
                                    if(conn.getResponseCode() == 200){
                                        InputStream inputStream = conn.getInputStream();
                                        File imgFile = new File(Environment.getExternalStorageDirectory()+"/share.jpg");
                                        saveStream(inputStream,imgFile);
                                    }else{
                                        throw new RuntimeException("请求url失败");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            };
                        }.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
            }
        }
    }

    /**
     * Hands the write to SplashActivity.saveStream and passes on whatever exception it raises.
     */
    public static void saveStream(InputStream inStream, File file) throws Exception {
        SplashActivity.saveStream(inStream, file);
    }

    /**
     * Posts to the UI thread, so request callbacks on any thread can call it. The visibility check
     * skips the post when the overlay is already shown.
     */
    private void showLoading(){
        if(loadView != null && loadView.getVisibility() == View.GONE){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadView.setVisibility(View.VISIBLE);
                }
            });
        }
    }
    /**
     * Counterpart of showLoading: it posts only while the overlay is visible.
     */
    private void hideLoading(){
        if(loadView != null && loadView.getVisibility() == View.VISIBLE){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadView.setVisibility(View.GONE);
                }
            });
        }
    }
    /**
     * Sleeps one second, then posts MSG_TICK, for as long as countdownRunning holds. The tick
     * handler, the goods response (no countdown or already ended) and onDestroy clear that flag.
     * countdownHandler is null until the first goods response arrives.
     * The exception this raises is caught inside the loop, so the thread keeps running and starts
     * ticking once the handler exists.
     */
    private void startCountdown() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (countdownRunning) {
                    try {
                        Thread.sleep(1000);

                        // Message.obtain takes a message from the shared pool rather than
                        // allocating a new one on every tick.
                        Message msg = Message.obtain();
                        msg.what = MSG_TICK;

                        countdownHandler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Subtracts one second with borrows: seconds below 0 wrap to 59 and take a minute, minutes
     * wrap to 59 and take an hour, hours wrap to 23 and take a day. Example: 1 day 0:00:00 becomes
     * 0 days 23:59:59. Days have no lower bound.
     */
    private void tickCountdown() {
        remainSeconds--;
        if (remainSeconds < 0) {
            remainMinutes--;
            remainSeconds = 59;

            if (remainMinutes < 0) {
                remainMinutes = 59;
                remainHours--;

                if (remainHours < 0) {
                    remainHours = 23;
                    remainDays--;
                }
            }
        }
    }

    /**
     * Builds a new dialog from the share layout on every call, sized from AgentApplication's
     * screen width and height through dpToPx. It shows the share picture and closes on a tap of
     * the close button, the picture or the layout's background, as well as on a touch outside the
     * dialog.
     */
    private void showShareDialog() {
        RelativeLayout share = (RelativeLayout) getLayoutInflater().inflate(R.layout.share_sock, null);
        shareDialog = new AlertDialog.Builder(activity, R.style.AppTheme)
                .create();
        WindowManager.LayoutParams params = shareDialog.getWindow().getAttributes();
        params.width = StringUtils.dpToPx(getContext(), (float) AgentApplication.screenWidth);
        params.height = StringUtils.dpToPx(getContext(), (float) AgentApplication.screenHeight);
        shareDialog.getWindow().setAttributes(params);
        shareDialog.show();
        // findViewById below can find the share layout's views only because setContentView has run
        // at this point.
        shareDialog.getWindow().setContentView(share);
        // If shareData is still null, the exception is caught and the dialog opens without a
        // picture. The background tap handler after this block is still set.
        try {
            if (shareData.optString("share_pic") != null) {
                ImageLoader.getInstance().displayImage(
                        shareData.optString("share_pic"),
                        (ImageView) shareDialog.findViewById(R.id.santa_claus), shareImageOptions);
                ImageView btnFork = (ImageView) shareDialog.findViewById(R.id.btn_fork);
                ImageView santa = (ImageView) shareDialog.findViewById(R.id.santa_claus);
                LinearLayout reSantaClaus = (LinearLayout) shareDialog.findViewById(R.id.re_santa_claus);
                RelativeLayout relativelayout = (RelativeLayout) shareDialog.findViewById(R.id.share_relativlayout);

                btnFork.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareDialog.dismiss();
                    }
                });
                santa.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareDialog.dismiss();
                    }
                });
            }

        } catch (Exception e) {
        }
        ((RelativeLayout) shareDialog
                .findViewById(R.id.share_relativlayout))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareDialog.dismiss();
                    }
                });

        shareDialog.setCanceledOnTouchOutside(true);

    }
}
