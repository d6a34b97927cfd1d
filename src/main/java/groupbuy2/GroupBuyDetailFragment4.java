/*
 * Shows a group-buy product screen with two child pages, a detail page and an intro page, in a
 * ViewPager whose swiping is turned off, so only selectTab changes the page. The detail fragment
 * reports refreshes and changes to price, stock, store count, SKU and scroll back to this fragment
 * through listener callbacks. onRefresh copies the detail JSON into groupBuyInfo, which the share
 * getters and click handlers read later. Buying is a chain of ApiClient tasks: AddGroupBuyCartTask
 * adds the chosen SKU, then CheckoutTask creates the order and opens the checkout screen. Other
 * tasks fetch a share picture, toggle the favorite state and recount the cart.
 */
package groupbuy2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.drararia.westore.DoActivity;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.MainTabFragmentActivity;
import com.drararia.westore.activity.SplashActivity;
import com.drararia.westore.activity.gooddetail.GoodDetailTabs;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;
import com.drararia.westore.ui.DurationScroller;
import com.drararia.westore.ui.NoScrollViewPager;
import com.drararia.westore.ui.ShareView;
import com.drararia.westore.ui.SharePopup;

import app.account.DialogUtil;
import app.model.StringUtils;
import app.model.UrlUtils;
import session.AppSession;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the listener for every callback type the detail fragment offers, and as the
 * share-content source for SharePopup through the ShareView.ShareContent getters.
 */
public class GroupBuyDetailFragment4 extends BaseFragment implements GoodDetailTabs, ShareView.ShareContent,
        GoodsDetailFragment.ScrollListener, GoodsDetailFragment.SkuChangeListener, GoodsDetailFragment.StockListener,GoodsDetailFragment.RefreshListener,GoodsDetailFragment.PriceListener,GoodsDetailFragment.StoreCountListener {
    private TextView cartCountText;
    private ImageView overseasIcon;
    private ImageView threePostIcon;
    private ImageButton homeButton;
    private ImageButton shareButton;
    private ImageButton shareMessageButton;

    /**
     * Address of the share picture taken from the ShareImageTask response. The background download
     * thread reads it.
     */
    private String sharePicUrl = null;



    /**
     * The detail page at pager position 0. It owns the product JSON and the SKU selection, which
     * this fragment reads through getDetailData, getCurrentSku and getSelectedSkuOrPick.
     */
    private GoodsDetailFragment groupInfoFragment = null;
    private GoodsIntroFragment groupIntroFragment = null;

    private NoScrollViewPager viewPager = null;
    private ImageView backButton;
    private TextView titleText;
    private TextView numGroupText;//几人成团人数
    private TextView groupBuyText;//拼团价
    private TextView singleBuyText;//单独购买价格

    private List<Fragment> fragments = null;
    private GroupPagerAdapter pagerAdapter = null;


    private DurationScroller loadingDialog = null;
    /**
     * Number of units checked against the chosen SKU's "store" value before adding to the cart. It
     * starts at 1.
     */
    private int quantity = 1;

    private int selectedSkuIndex = -1;
    /**
     * Holds the SKU JSON most recently fetched from groupInfoFragment. getShareUrl, onPriceChanged
     * and the add-to-cart click each overwrite it.
     */
    private JSONObject cartInfo = null;
    /**
     * Detail JSON captured in onRefresh. It stays null until the first refresh, and the share
     * getters return null while it is null.
     */
    private JSONObject groupBuyInfo = null;
    /**
     * Mirrors the server's is_faved flag and decides whether the like button sends an add request
     * or a remove request.
     */
    private boolean isFavorite = false;
    private ImageView loadingViewHolder;
    private AppSession shopConfig = null;

    private View loadingView = null;
    /**
     * 回到顶部的按钮
     */
    private ImageView backToTopButton = null;

    private TextView titleLabel = null;
    private LinearLayout addToCartLayout;
    private Button storeButton;
    /**
     * Gate that lets only one group-buy add request go out. The add-to-cart click and
     * AddGroupBuyCartTask set it to false, and onResume sets it back to true only for a logged-in
     * user.
     */
    private Boolean canAddToCart = true;
    /**
     * Image options built once in onCreate and reused when the share dialog loads its picture.
     */
    private DisplayImageOptions displayImageOptions = null;
    /**
     * The current share dialog. Each showShareDialog call replaces it, and the dialog's click
     * handlers dismiss it.
     */
    private Dialog shareDialog;

    /**
     * Runs before the view is built. The base title bar is hidden because the inflated layout has
     * its own top bar with back, home and share buttons.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleBar.setShowTitleBar(false);
        shopConfig = ((AgentApplication) activity.getApplication()).getAppSession();

        // EXACTLY scaling plus RGB_565, which stores 2 bytes per pixel instead of the 4 of
        // ARGB_8888, keeps the decoded share picture small. Images are cached in memory and on
        // disk so reopening the dialog does not fetch them again.
        displayImageOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Records an analytics event each time the fragment is created.
        StatService.onEvent(activity, "051911", "group_detail", 1);
    }

    /**
     * Inflates the layout, binds the top bar and bottom bar views, creates both child pages and
     * wires this fragment in as their listener. The loading overlay starts visible and stays up
     * until the first onRefresh hides it.
     */
    @SuppressLint("InflateParams")
    @Override
    public void createContentView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.createContentView(inflater, container, savedInstanceState);

        contentView = inflater.inflate(R.layout.fragment_groups_detail_newmain, null);
        viewPager = (NoScrollViewPager) contentView.findViewById(R.id.viewPager);
        cartCountText = (TextView) findViewById(R.id.goods_detail_topbar_shoppingcar_count);
        backButton = (ImageView) findViewById(R.id.detail_main_back);
        backButton.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.detail_main_title);
        titleText.setText(R.string.groups_detail);
        homeButton = (ImageButton) findViewById(R.id.home_back);
        homeButton.setOnClickListener(this);
        shareButton = (ImageButton) findViewById(R.id.share);
        shareButton.setOnClickListener(this);
        shareMessageButton = (ImageButton) findViewById(R.id.share_message);
        shareMessageButton.setOnClickListener(this);
        overseasIcon = (ImageView) findViewById(R.id.gsbt);
        threePostIcon = (ImageView) findViewById(R.id.bysp);
        loadingView = findViewById(R.id.load_view);
        loadingView.setVisibility(View.VISIBLE);
        numGroupText = (TextView) findViewById(R.id.num_group);
        singleBuyText = (TextView) findViewById(R.id.single_buy);
        groupBuyText = (TextView) findViewById(R.id.group_buy);
        addToCartLayout = (LinearLayout) findViewById(R.id.goods_detail_addto_shopcar);
        storeButton = (Button) findViewById(R.id.store_btn);

        // The share picture is requested right away so that shareData is usually filled before the
        // user opens the share dialog.
        ApiClient.execute(new ApiTask(), new ShareImageTask());


        // All six listener setters point back at this fragment. Without a listener, the matching
        // bar update (price labels, stock, store button, back-to-top) would not happen.
        groupInfoFragment = new GoodsDetailFragment(this);
        groupInfoFragment.setRefreshListener(this);
        groupInfoFragment.setPriceListener(this);
        groupInfoFragment.setScrollListener(this);
        groupInfoFragment.setStoreCountListener(this);
        groupInfoFragment.setStockListener(this);
        groupIntroFragment = new GoodsIntroFragment(this);
        groupInfoFragment.setSkuChangeListener(this);

        // List order fixes the page index: 0 is the detail page and 1 is the intro page, the same
        // indexes selectTab uses.
        fragments = new ArrayList<Fragment>();
        fragments.add(groupInfoFragment);
        fragments.add(groupIntroFragment);


        pagerAdapter = new GroupPagerAdapter(getChildFragmentManager());
        // Swiping is off, so page changes come only from setCurrentItem calls in selectTab.
        viewPager.setCanScroll(false);
        viewPager.setAdapter(pagerAdapter);
        // Turns the pager's horizontal slide into a vertical one. A page outside the range from -1
        // to 1 is fully transparent.
        viewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
            private static final float MINALPHA = 0.0f;
            private static final float MAXALPHA = 1.0f;

            @Override
            public void transformPage(View page, float index) {
                if (index < -1.0f) {
                    page.setAlpha(MINALPHA);
                } else if (index <= 1.0f) {
                    page.setAlpha(MAXALPHA);
                    // Moving the page by width times -position cancels the pager's own horizontal
                    // offset, and the Y shift slides it vertically instead. For example, at
                    // position 0.5 the page moves -0.5 widths on X and +0.5 heights on Y.
                    page.setTranslationX(page.getWidth() * -index);
                    float yPosition = index * page.getHeight();
                    page.setTranslationY(yPosition);
                } else {
                    page.setAlpha(MINALPHA);
                }
            }
        });


        backToTopButton = (ImageView) findViewById(R.id.btn_to_top);
        backToTopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Index 2 is not a page. It tells selectTab to show page 0, scroll it to the top
                // and hide this button.
                selectTab(2);
            }
        });

        findViewById(R.id.goods_detail_single_shopcar).setOnClickListener(this);
        findViewById(R.id.goods_detail_addto_shopcar).setOnClickListener(this);
        findViewById(R.id.goods_detail_like).setOnClickListener(this);
        findViewById(R.id.goods_detail_topbar_shoppingcar).setOnClickListener(this);




        //分享弹窗
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup opens only when both a share title and an image URL exist, which means
                // groupBuyInfo must hold goods.item with at least one item_imgs entry. This
                // listener replaces the fragment-wide one set on the same button earlier.
                if (StringUtils.isNotEmpty(getShareTitle()) && StringUtils.isNotEmpty(getShareImageUrl())) {
                    final SharePopup popbox = new SharePopup(activity);
                    popbox.setShareInfo(GroupBuyDetailFragment4.this);
                    popbox.showAtView(shareButton);
                }

            }
        });
        //分享对话框
        shareMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full-screen picture dialog built from shareData instead of the
                // SharePopup.
                showShareDialog();

            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();

        // Runs only when isLoggedIn() is true. It re-arms purchasing and redraws the cart badge
        // from the count shared in ApiClient.
        if (AgentApplication.getUserInfoFrom(activity).isLoggedIn()) {
            canAddToCart = true;
            cartCountText.setVisibility(ApiClient.cartCount == 0 ? View.INVISIBLE : View.VISIBLE);
            cartCountText.setText(String.valueOf(ApiClient.cartCount));
        }
    }

    /**
     * Static task for a plain cart add. It shows a cancelable loading view on the given DoActivity
     * while the request runs, and calls the caller's listener only when ApiClient.checkResponse
     * accepts the reply.
     */
    public static class AddCartTask implements ApiCallback {
        private ApiRequest.ResponseListener callback;
        private String productId;

        private int quantity;
        private DoActivity activity;
        private String btype;
        private String price;


        /**
         * amiId becomes the request's product_id. btype and price are optional and are sent only
         * when they are not empty.
         */
        public AddCartTask(DoActivity activity, ApiRequest.ResponseListener callback, String amiId, int quantity, String btype, String price) {

            this.callback = callback;
            this.activity = activity;
            this.productId = amiId;
            this.quantity = quantity;
            this.btype = btype;
            this.price = price;

        }

        @Override
        public ApiRequest buildRequest() {
            // The loading view is shown here and dismissed as the first step of onResponse, so the
            // two calls always come as a pair for each request.
            activity.showLoadingCancelable();
            ApiRequest request = new ApiRequest("mobileapi.cart.add")
                    .addParam("product_id", productId)
                    .addParam("num", String.valueOf(quantity));

            if (!TextUtils.isEmpty(btype)) {
                request.addParam("btype", btype);
            }
            if (!TextUtils.isEmpty(price)) {
                request.addParam("price", price);
            }
            return request;
        }

        @Override
        public void onResponse(String response) {
            activity.dismissLoading();
            try {
                JSONObject rsp = new JSONObject(response);
                // A reply that fails to parse is swallowed, and a rejected reply never reaches the
                // callback. In both cases the caller hears nothing.
                if (ApiClient.checkResponse(activity, rsp)) {
                    if (callback != null) {
                        callback.onResponse(response);
                    }
                }
            } catch (Exception e) {
                //
            }
        }
    }

    /**
     * 商品加入购物车
     */
    private ApiRequest.ResponseListener addCartCallback = new ApiRequest.ResponseListener() {

        // After a plain cart add succeeds, this passes the buy-cancel view to this fragment's
        // onClick, which hands it to super.onClick before its own switch. It then shows a success
        // toast and recounts the cart so the badge catches up.
        @Override
        public void onResponse(String response) {
            GroupBuyDetailFragment4.this.onClick(findViewById(R.id.goods_detail_buy_cancel));
            ApiClient.showToast(activity, R.string.add_to_shoping_car_success);
            ApiClient.execute(new ApiTask(), new CartCountTask());
        }
    };

    /**
     * Switches the visible page and keeps the back-to-top button in step. Index 1 always shows the
     * button, and index 2 always hides it after scrolling to the top.
     */
    @Override
    public void selectTab(int index) {
        switch (index) {
            case 0:
                viewPager.setCurrentItem(0);
                // Back-to-top is hidden only while the info page is scrolled less than
                // StringUtils.dpToPx of the screen width. Otherwise the button keeps its current
                // visibility.
                if (groupInfoFragment.getScrollPosition() < StringUtils.dpToPx(activity, AgentApplication.screenWidth)) {
                    onScrollWithinHeader();
                }
                break;
            case 1:
                viewPager.setCurrentItem(1);
                onScrollPastHeader();
                break;
            case 2: // 回到顶部代理
                viewPager.setCurrentItem(0);
                groupInfoFragment.scrollToTop();
                onScrollWithinHeader();
                break;
            default:
                break;
        }
    }

    /**
     * Called when the detail page has new data. It hides the loading overlay, then fills the group
     * size, group price, single price, badge icons and favorite state from the detail JSON.
     */
    @Override
    public void onRefresh() {
        hideLoading();

        groupBuyInfo = groupInfoFragment.getDetailData();
        // The labels are filled only when the top-level object has no "item" value, either missing
        // or JSON null. The product itself is read from goods.item.
        if (groupBuyInfo != null && groupBuyInfo.isNull("item")) {
            numGroupText.setText(groupBuyInfo.optString("czgroupbuy_num") + "人拼团");
            groupBuyText.setText(groupBuyInfo.optString("czgroupbuy_price"  ));
            JSONObject object = groupBuyInfo.optJSONObject("goods");
            JSONObject item = object.optJSONObject("item");

            if (item != null) {
                JSONArray jsonArray = item.optJSONArray("skus");
                try {
                    // The first SKU's price sets the single-buy label. Its integer form drives the
                    // overseas icon. If skus is absent, the null access lands in the catch and the
                    // icon is hidden.
                    int new_price = jsonArray.optJSONObject(0).optInt("price");
                    String new_price_string = jsonArray.optJSONObject(0).optString("price");

                    singleBuyText.setText(new_price_string);

                    int country_code = item.optInt("country_code");
                    // The overseas icon shows only when the price is at most 2000 and country_code
                    // is above 1. For example, price 1500 with code 2 shows it, while price 2500
                    // or code 1 hides it.
                    if (new_price <= 2000 && country_code > 1) {
                        overseasIcon.setVisibility(View.VISIBLE);
                    } else {
                        overseasIcon.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    overseasIcon.setVisibility(View.GONE);
                }

                // Falls back to an empty flag when there is no SKU array or no first SKU. Only the
                // exact string "true" shows the three-post icon.
                String three_post_flag_string = jsonArray == null || jsonArray.optJSONObject(0) == null
                        ? "" : jsonArray.optJSONObject(0).optString("three_post_flag");
                if (StringUtils.isNotEmpty(three_post_flag_string) && "true".equals(three_post_flag_string)) {
                    threePostIcon.setVisibility(View.VISIBLE);
                } else {
                    threePostIcon.setVisibility(View.GONE);
                }

                // A missing is_faved counts as not favorited, which sets both the state field and
                // the like button icon.
                isFavorite = item.optBoolean("is_faved", false);
                if (isFavorite) {
                    ((ImageButton) findViewById(R.id.goods_detail_like)).setImageResource(R.drawable.icon_collectioned);
                } else {
                    ((ImageButton) findViewById(R.id.goods_detail_like)).setImageResource(R.drawable.icon_collection);
                }
            }
        }

    }

    /**
     * Share title made of a fixed prefix, the item title, a dash and the item brief. It is null
     * until onRefresh has stored goods.item.
     */
    @Override
    public String getShareTitle() {
        JSONObject basic = null;
        if (groupBuyInfo == null || groupBuyInfo.optJSONObject("goods").isNull("item")) {
            return null;
        }

        basic = groupBuyInfo.optJSONObject("goods").optJSONObject("item");
        return "【熊团长邀你组团啦】" + basic.optString("title") + "-" + basic.optString("brief");
    }

    /**
     * Returns the share image URL passed through UrlUtils.encode, or null when getShareImageUrl
     * gives null or an empty string.
     */
    @Override
    public String getShareImagePath() {
        String url = getShareImageUrl();
        if (!TextUtils.isEmpty(url)) {
            return UrlUtils.encode(url);
        }
        return null;
    }

    /**
     * Uses the big_url of the first item_imgs entry. It returns null when groupBuyInfo, goods.item
     * or item_imgs is missing, or when the image array is empty.
     */
    @Override
    public String getShareImageUrl() {
        JSONObject basic = null;
        if (groupBuyInfo == null || groupBuyInfo.optJSONObject("goods").isNull("item")) {
            return null;
        }

        basic = groupBuyInfo.optJSONObject("goods").optJSONObject(
                "item");
        if (basic == null || basic.isNull("item_imgs")) {
            return null;
        }

        JSONArray itemImgs = basic.optJSONArray("item_imgs");
        if (itemImgs != null && itemImgs.length() > 0) {
            return itemImgs.optJSONObject(0).optString("big_url");
        }
        return null;
    }

    /**
     * Also updates cartInfo with the current SKU as a side effect of building the link.
     */
    @Override
    public String getShareUrl() {
        // Built from the current SKU's iid. Null when there is no SKU or its iid is null or empty.
        cartInfo = groupInfoFragment.getCurrentSku();
        if (cartInfo != null && !cartInfo.isNull("iid")) {
            String sku_iid = cartInfo.optString("iid");
            if (!TextUtils.isEmpty(sku_iid)) {
                return String.format("http://www.shop.example/custom/b2c/view/wap/goods/sharegroupbuydetail.html?&goods_id=%s", sku_iid);
            }
            return null;
        }
        return null;
    }

    /**
     * Builds "【price元】 title brief" from the group price and goods.item. For example, price "99",
     * title "Cup" and brief "Blue" give "【99元】 Cup Blue".
     */
    @Override
    public String getShareText() {
        if (groupBuyInfo == null || groupBuyInfo.optJSONObject("goods").isNull("item")) {
            return null;
        }

        String singlePrice = groupBuyInfo.optString("czgroupbuy_price");
        String result = "";
        JSONObject basic = groupBuyInfo.optJSONObject("goods").optJSONObject("item");

        // With an empty group price the price and title part is skipped, so the text is only " "
        // plus the brief, or "" when the brief is empty too.
        if (StringUtils.isNotEmpty(singlePrice)) {
            result = "【" + singlePrice + "元】 " + basic.optString("title");
        }

        String memo = basic.optString("brief");
        if (StringUtils.isNotEmpty(memo)) {
            result += " " + memo;
        }

        return result;
    }

    /**
     * Both scroll callbacks check for null because the detail page may call them before
     * createContentView has found the button.
     */
    @Override
    public void onScrollWithinHeader() {
        if (backToTopButton != null) {
            backToTopButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onScrollPastHeader() {
        if (backToTopButton != null) {
            backToTopButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Forwards the SKU string to the intro page so its content follows the chosen SKU.
     */
    @Override
    public void onSkuChanged(String products) {
        if (groupIntroFragment != null) {
            groupIntroFragment.loadDetail(products);
        }
    }

    /**
     * Updates both price labels from the values passed in. It then re-reads the current SKU and
     * shows the three-post icon only when its flag is exactly "true".
     */
    @Override
    public void onPriceChanged(String singleBuy, String groupBuy, String marketPrice) {
        singleBuyText.setText(singleBuy);
        groupBuyText.setText(groupBuy);
        cartInfo = groupInfoFragment.getCurrentSku();
        // Assumes the detail page has a current SKU when it reports a price. A null SKU would
        // throw here.
        String three_post_flag_string = cartInfo.optString("three_post_flag");
        if ("true".equals(three_post_flag_string)) {
            threePostIcon.setVisibility(View.VISIBLE);
        } else {
            threePostIcon.setVisibility(View.GONE);
        }

    }

    /**
     * A store count of 0 swaps the add-to-cart bar for the store button. Any other value,
     * including a negative one, shows the add-to-cart bar.
     */
    @Override
    public void onStoreCountChanged(int storeCount) {
        if (storeCount == 0) {
            addToCartLayout.setVisibility(View.GONE);
            storeButton.setVisibility(View.VISIBLE);
        } else {
            addToCartLayout.setVisibility(View.VISIBLE);
            storeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Any stock report runs the add-to-cart click path. The canAddToCart gate keeps repeated
     * reports from sending more add requests.
     */
    @Override
    public void onStockChanged(int stock) {
        onClick(addToCartLayout);
    }

    /**
     * Central click handler. The base class gets each click first, then the view id chooses
     * navigation, sharing, buying, favoriting or opening the single-buy detail.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.detail_main_back:
                getActivity().finish();
                break;

            case R.id.home_back:
                Intent intent1 = new Intent(activity, MainTabFragmentActivity.class);
                // The current activity is finished before the main tab activity starts, so Back
                // from home does not come back to this screen.
                activity.finish();
                startActivity(intent1);
                break;

            case R.id.share:
                if (StringUtils.isNotEmpty(getShareTitle()) && StringUtils.isNotEmpty(getShareImageUrl())) {
                    final SharePopup popbox = new SharePopup(activity);
                    popbox.setShareInfo(this);
                    popbox.showAtView(shareButton);
                }
                break;


            case R.id.goods_detail_addto_shopcar:
                JSONObject pitem = groupBuyInfo.optJSONObject("goods");
                JSONObject item = pitem.optJSONObject("item");

                // Uses the selected SKU, or one picked by the detail page. Without a SKU, the
                // click ends before the gate is touched.
                cartInfo = groupInfoFragment.getSelectedSkuOrPick();
                if (cartInfo == null) {
                    return;
                }
                int storeCount = 0;
                try {
                    // A missing or non-numeric "store" is treated as 0 stock. Quantity 1 is then
                    // more than 0, so the user gets the not-enough-stock toast. For example, "3"
                    // passes and "" is refused.
                    storeCount = Integer.valueOf(cartInfo.optString("store"));
                } catch (NumberFormatException e) {
                }
                if (quantity > storeCount) {
                    ApiClient.showToast(activity, activity.getString(R.string.goods_detail_stock_not_enough,
                            cartInfo.optString("store")));
                    return;
                }
                //skus
                JSONArray skuArray = item.optJSONArray("skus");
                // The add goes ahead only when the item lists at least one SKU. The group-buy
                // product_id sent is the chosen SKU's sku_id, not the goods product_id.
                if (skuArray != null && skuArray.length() > 0) {
                    JSONObject object = skuArray.optJSONObject(0);

                    String productId = pitem.optString("product_id");
                    String storehouseId = item.optString("storehouse_id");
                    if (cartInfo != null) {
                        String skuId = cartInfo.optString("sku_id");
                        String price;

                        // The price is the SKU's plain price, or the starbuy_info promotion_price
                        // when that object is present.
                        if (cartInfo.isNull("starbuy_info")) {
                            price = cartInfo.optString("price");
                        } else {
                            price = cartInfo.optJSONObject("starbuy_info").optString("promotion_price");
                        }


                        // The null password makes AddGroupBuyCartTask send czis_groupbuy 1, which
                        // starts a new group rather than joining one with a password.
                        if (canAddToCart) {
                            ApiClient.execute(new ApiTask(), new AddGroupBuyCartTask(skuId, storehouseId, null));
                        }
                    }
                }
                // The gate closes after every click that gets past the stock check, even when no
                // SKU request was sent. It reopens only in onResume for a logged-in user.
                canAddToCart = false;
                break;

            case R.id.goods_detail_like:
                JSONObject itemObject = null;
                // Favoriting needs goods.item and a non-empty iid. Otherwise the click does
                // nothing.
                if (groupBuyInfo == null || groupBuyInfo.optJSONObject("goods").isNull("item")) {
                    return;
                }

                itemObject = groupBuyInfo.optJSONObject("goods").optJSONObject("item");
                if (!TextUtils.isEmpty(itemObject.optString("iid"))) {
                    // The current isFavorite chooses between a remove request and an add request.
                    // The flag itself changes only when that request succeeds.
                    if (isFavorite) {
                        ApiClient.execute(new ApiTask(),
                                new RemoveFavoriteTask(itemObject.optString("iid")));
                    } else {
                        ApiClient.execute(new ApiTask(),
                                new AddFavoriteTask(itemObject.optString("iid")));
                    }
                }
                break;
            case R.id.goods_detail_single_shopcar:

                // Opens the ordinary goods detail screen for the same iid so the user can buy a
                // single unit outside the group deal.
                JSONObject goodsObject = groupBuyInfo.optJSONObject("goods");
                JSONObject jitem = goodsObject.optJSONObject("item");
                Intent intent3 = new Intent();
                intent3.setClass(activity, NewGoodsDetailActivity.class);
                intent3.putExtra("com.drararia.westore.EXTRA_CLASS_ID", jitem.optString("iid"));
                activity.startActivity(intent3);
                break;
            case R.id.goods_detail_topbar_shoppingcar:
                activity.startActivity(AgentActivity
                        .newIntent(activity, 264));
                break;

            default:
                break;
        }
    }

    /**
     * Delegates to SplashActivity.saveStream, which writes the downloaded share picture to the
     * given file.
     */
    public static void saveStream(InputStream is, File file) throws Exception {
        SplashActivity.saveStream(is, file);
    }


    /**
     * Fetches the share picture data. It stores the response's data object in shareData for
     * showShareDialog, then downloads the picture itself on a background thread.
     */
    public class ShareImageTask implements ApiCallback {

        @Override
        public ApiRequest buildRequest() {
            return new ApiRequest("mobileapi.goods.getsharepic");
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject rsp = new JSONObject(response);
                JSONObject object = rsp.optJSONObject("data");
                // shareData and sharePicUrl are written before the null check below. If "data" is
                // missing, the optString call throws into the outer catch and no download starts.
                shareData = object;
                sharePicUrl = shareData.optString("share_pic");
                if (shareData != null) {
                    // The download runs on its own thread because Android does not allow network
                    // I/O on the main thread. Its errors are printed rather than shown to the
                    // user.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                URL url = new URL(sharePicUrl);
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                // Waits up to 6000 ms to connect. Only HTTP 200 saves the picture.
                                // Any other status throws into the catch just below.
                                conn.setConnectTimeout(6000);
                                if (conn.getResponseCode() == 200) {
                                    InputStream is = conn.getInputStream();
                                    // Writes the picture to share.jpg at the root of external
                                    // storage. Each download overwrites the previous file.
                                    saveStream(is, new File(Environment.getExternalStorageDirectory() + "/" + "share.jpg"));
                                } else {
                                    throw new RuntimeException("请求url失败");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();


                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * 生成订单
     */
    class CheckoutTask implements ApiCallback {
        /**
         * Storehouse id carried over from AddGroupBuyCartTask. It is sent with the checkout
         * request.
         */
        private String storehouseId;


        public CheckoutTask(String storehouseId) {
            this.storehouseId = storehouseId;
        }

        @Override
        public ApiRequest buildRequest() {
            // The overlay may already be visible from AddGroupBuyCartTask, which leaves it up on
            // success. onResponse below hides it in every case.
            showLoading();
            return new ApiRequest("mobileapi.cartgroupbuy.checkout")
                    .addParam("isfastbuy", "true")
                    .addParam("czgroupbuy", "1")
                    .addParam("storehouse_id", storehouseId);
        }

        @Override
        public void onResponse(String response) {
            GroupBuyDetailFragment4.this.hideLoading();
            try {
                JSONObject root = new JSONObject(response);
                // Success needs rsp equal to "succ" and a non-null data object. That data is
                // passed to the order screen.
                if ("succ".equals(root.optString("rsp")) && !root.isNull("data")) {

                    // Clears the SKU choice on the detail page so that returning to this screen
                    // starts without a selection.
                    groupInfoFragment.resetSelectedSku();

                    JSONObject data = root.optJSONObject("data");
                    String coupon = "";
                    if (data.optJSONArray("coupon_lists") != null) {
                        coupon = data.optJSONArray("coupon_lists").toString();
                    }

                    // Adds a one-element tip array to the order data. Its entry uses the reply's
                    // storehouse_id as tip_id and an empty tip_name.
                    JSONObject tipObject = new JSONObject();
                    tipObject.put("tip_id", data.optString("storehouse_id"));
                    tipObject.put("tip_name", "");
                    JSONArray tipArray = new JSONArray();
                    tipArray.put(0, tipObject);
                    data.put("tip", tipArray);
                    startActivity(AgentActivity.newIntent(getActivity(), 406)
                            .putExtra("com.drararia.westore.EXTRA_DATA", data.toString())
                            .putExtra("com.drararia.westore.COUPON_DATA", coupon)
                            .putExtra("com.drararia.westore.EXTRA_VALUE", "true"));

                } else {
                    // On failure the data value, if any, becomes the dialog text.
                    String message = root.isNull("data") ? "" : root.optString("data");

                    // Only a fail reply with res "user_info_error" shows the login dialog. Any
                    // other failure only hides the loading view.
                    if ("fail".equals(root.optString("rsp")) && "user_info_error".equals(root.optString("res"))) {
                        DialogUtil.showDialog(getActivity(), message, "Cancel", "OK", null, new LoginRedirectListener(), false, null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Positive button of the login dialog. It opens AgentActivity with the page code that
     * CheckoutTask uses for login.
     */
    class LoginRedirectListener implements
            View.OnClickListener {
        @Override
        public void onClick(View v) {
            startActivity(AgentActivity.newIntent(getActivity(), 400));
        }
    }

    /**
     * First step of group checkout. It adds the SKU to the group-buy cart and, on success, starts
     * CheckoutTask with the same storehouse id.
     */
    class AddGroupBuyCartTask implements ApiCallback {
        private String productId;
        private String storehouseId;
        private String groupPassword;

        public AddGroupBuyCartTask(String productId, String storehouseId, @Nullable String groupPassword) {
            this.productId = productId;
            this.storehouseId = storehouseId;
            this.groupPassword = groupPassword;
        }

        @Override
        public ApiRequest buildRequest() {
            showLoading();
            ApiRequest apiRequest = new ApiRequest("mobileapi.cartgroupbuy.addCart")
                    .addParam("product_id", productId);
            // An empty or null password sends czis_groupbuy 1 alone. A password sends
            // czis_groupbuy 2 together with czgroupbuy_password.
            if (TextUtils.isEmpty(groupPassword)) {
                apiRequest.addParam("czis_groupbuy","1");
            } else {
                apiRequest.addParam("czis_groupbuy","2")
                        .addParam("czgroupbuy_password", groupPassword);
            }
            return apiRequest;
        }

        @Override
        public void onResponse(String response) {
            // Closes the purchase gate again whatever the reply, so a second tap before onResume
            // does not add the item twice.
            canAddToCart = false;
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (ApiClient.checkResponse(getContext(), jsonObject)) {
                    // On success the loading overlay stays visible, and CheckoutTask hides it when
                    // its own reply arrives.
                    ApiClient.execute(new ApiTask(), new CheckoutTask(storehouseId));
                } else {
                    GroupBuyDetailFragment4.this.hideLoading();
                }
            } catch (Exception e) {
                e.printStackTrace();
                GroupBuyDetailFragment4.this.hideLoading();
                Toast.makeText(getContext(), "结算失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 加入收藏
    private class AddFavoriteTask implements ApiCallback {
        /**
         * Item iid sent as gid to the add-favorite API.
         */
        private String goodsId;

        public AddFavoriteTask(String goodsId) {
            this.goodsId = goodsId;
        }

        @Override
        public ApiRequest buildRequest() {
            // Calls sendStopMessage on the outer fragment before the request. onResponse calls
            // onPageHidden, also on the outer fragment.
            GroupBuyDetailFragment4.this.sendStopMessage();
            return new ApiRequest("mobileapi.member.add_fav").addParam("gid", goodsId);
        }

        @Override
        public void onResponse(String response) {
            GroupBuyDetailFragment4.this.onPageHidden();
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (ApiClient.checkResponse(activity, jsonObject)) {
                    ApiClient.showToast(activity, jsonObject.optString("data"));
                    // The flag and the filled icon change only after checkResponse accepts the
                    // reply, so a failed request leaves the previous state.
                    isFavorite = true;
                    ((ImageButton) findViewById(R.id.goods_detail_like)).setImageResource(R.drawable.icon_collectioned);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 删除收藏
    private class RemoveFavoriteTask implements ApiCallback {
        private String goodsId;

        public RemoveFavoriteTask(String goodsId) {
            this.goodsId = goodsId;
        }

        /**
         * On success, shows the server's message, clears the favorite flag and switches back to
         * the empty icon. A failure leaves both unchanged.
         */
        @Override
        public void onResponse(String response) {
            GroupBuyDetailFragment4.this.onPageHidden();
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (ApiClient.checkResponse(activity, jsonObject)) {
                    ApiClient.showToast(activity, jsonObject.optString("data"));
                    isFavorite = false;
                    ((ImageButton) findViewById(R.id.goods_detail_like)).setImageResource(R.drawable.icon_collection);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            GroupBuyDetailFragment4.this.sendStopMessage();
            ApiRequest request = new ApiRequest("mobileapi.member.del_fav");
            request.addParam("gid", goodsId);
            return request;
        }
    }

    // 获取购物车商品数
    private class CartCountTask implements ApiCallback {

        /**
         * Adds up the quantity of every cart line and shares the total through
         * ApiClient.cartCount, which onResume reads to draw the badge.
         */
        @Override
        public void onResponse(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (ApiClient.checkResponse(activity, jsonObject)) {

                    // Expects data.object.goods in the reply. A missing data object throws into
                    // the catch, which leaves the badge as it was.
                    JSONObject data = jsonObject.optJSONObject("data").optJSONObject("object");
                    JSONArray goodsArray = data.optJSONArray("goods");
                    if (goodsArray != null && goodsArray.length() > 0) {

                        cartCountText.setVisibility(View.VISIBLE);
                        int count = 0;
                        // The badge counts units, not lines. For example, lines with quantity 2
                        // and 3 give 5. An empty goods list leaves both the count and the badge
                        // unchanged.
                        for (int i = 0; i < goodsArray.length(); i++) {
                            count += goodsArray.getJSONObject(i).optInt("quantity");
                        }
                        ApiClient.cartCount = count;
                        cartCountText.setText(String.valueOf(ApiClient.cartCount));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {

            return new ApiRequest("mobileapi.cart.get_list");
        }
    }

    /**
     * 展现等待框
     */
    private void showLoading() {
        // Posts the change to the UI thread so the method can be called from any thread, including
        // from ApiClient task callbacks.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * 去除加载框
     */
    private void hideLoading() {
        // UI-thread counterpart of showLoading. It hides the overlay with GONE, so it takes no
        // layout space.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
            }
        });
    }


    /**
     * 显示分享对话框
     */
    private void showShareDialog() {
        // Builds a new dialog on every call. The window is sized to the screen width and height
        // passed through StringUtils.dpToPx.
        RelativeLayout dialog_share = (RelativeLayout) getInflater().inflate(R.layout.share_sock, null);
        shareDialog = new AlertDialog.Builder(activity, R.style.AppTheme).create();
        WindowManager.LayoutParams attributes = shareDialog.getWindow().getAttributes();
        attributes.width = StringUtils.dpToPx(getContext(), AgentApplication.screenWidth);
        attributes.height = StringUtils.dpToPx(getContext(), AgentApplication.screenHeight);
        shareDialog.getWindow().setAttributes(attributes);
        shareDialog.show();
        // The content view is set after show(), which replaces the layout AlertDialog installs
        // when it is first shown.
        shareDialog.getWindow().setContentView(dialog_share);

        try {
            // Loads the share picture into the dialog and makes both the close icon and the
            // picture dismiss it. If shareData is still null, the exception is swallowed and the
            // picture is left blank.
            if (shareData.optString("share_pic") != null) {
                ImageLoader.getInstance().displayImage(shareData.optString("share_pic"), (ImageView) shareDialog.findViewById(R.id.santa_claus), displayImageOptions);
                ImageView btn_fork = (ImageView) shareDialog.findViewById(R.id.btn_fork);
                ImageView ivSantaClaus = (ImageView) shareDialog.findViewById(R.id.santa_claus);
                LinearLayout reSantaClaus = (LinearLayout) shareDialog.findViewById(R.id.re_santa_claus);
                RelativeLayout shareRelativeLayout = (RelativeLayout) shareDialog.findViewById(R.id.share_relativlayout);
                btn_fork.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareDialog.dismiss();
                    }
                });
                ivSantaClaus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareDialog.dismiss();
                    }
                });
            }

        } catch (Exception e) {
            //
        }
        // The outer layout closes the dialog too, whether or not the picture branch above ran.
        RelativeLayout shareRelativeLayout = (RelativeLayout) shareDialog.findViewById(R.id.share_relativlayout);
        shareRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.dismiss();
            }
        });

        shareDialog.setCanceledOnTouchOutside(true);
    }
    /**
     * Data object from the share-picture response. It stays null until ShareImageTask succeeds.
     */
    private JSONObject shareData;

    /**
     * Serves the two fixed child pages from the fragments list, so the page count is always the
     * list size.
     */
    class GroupPagerAdapter extends FragmentPagerAdapter {

        public GroupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

}
