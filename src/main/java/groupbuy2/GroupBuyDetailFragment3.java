package groupbuy2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.ApiClient;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.BaseFragment;
import com.drararia.westore.DoActivity;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.MainTabFragmentActivity;
import com.drararia.westore.activity.gooddetail.GoodDetailTabs;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;
import com.drararia.westore.ui.DurationScroller;
import com.drararia.westore.ui.NoScrollViewPager;
import com.drararia.westore.ui.ShareView;
import com.drararia.westore.ui.SharePopup;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

import app.account.DialogUtil;
import app.model.StringUtils;
import app.model.UrlUtils;

import session.AppSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts a two-page pager for a group-buy item: the group-buy detail fragment on page 0 and the
 * intro fragment on page 1. It listens to the detail fragment for loaded data, price, SKU and
 * scroll changes and mirrors them in the header and bottom bar. It supplies share content, toggles
 * favourites, and runs the purchase chain of add-to-group-cart followed by checkout.
 */
public class GroupBuyDetailFragment3 extends BaseFragment
        implements GoodDetailTabs, ShareView.ShareContent,
        GroupBuyDetailFragment2.ScrollListener, GroupBuyDetailFragment2.SkuSelectListener,
        GroupBuyDetailFragment2.DataLoadedListener, GroupBuyDetailFragment2.PriceListener{

    private ImageView backButton;
    private TextView titleText;
    private ImageButton homeButton;
    private ImageButton shareButton;
    /**
     * Swiping is turned off in initView, so pages change only through selectTab.
     */
    private NoScrollViewPager pager; // 上下活动页的
    private DurationScroller progressDialog;
    private TextView cartCountText;

    /**
     * Created once in initView. It supplies the goods data, the selected SKU and the scroll
     * position that this fragment reads.
     */
    private GroupBuyDetailFragment2 groupFragment = null;  // 上面商品详情的fragment
    /**
     * Page 1. It reloads through loadDetail whenever the detail fragment reports a new SKU id.
     */
    private GoodsIntroFragment reviewFragment = null;
    /**
     * List order sets the page indices, 0 for the detail page and 1 for the intro page, that
     * selectTab and the adapter rely on.
     */
    private List<Fragment> fragments = null;
    private DetailPagerAdapter pagerAdapter = null;

    private TextView topBarView = null;
    /**
     * Starts at 1. The add-to-cart branch compares it against the selected SKU's store count.
     */
    private int quantity = 1;   // 商品数量
    private int currentPosition = -1;

    private ImageView backToTopButton = null;
    /**
     * Null until onDataLoaded runs. The add-to-cart, like and share paths check it for null before
     * reading "goods" from it.
     */
    private JSONObject goodsDetail = null;
	/**
	 * Chooses between the add-favourite and delete-favourite requests. It is seeded from is_faved
	 * and flipped only when a favourite request succeeds.
	 */
	private boolean isFaved = false;
    private ImageView crossBorderBadge;
    private ImageView freeShippingBadge;
    /**
     * Taken from the application in onCreate.
     */
    private AppSession sessionManager = null;
    /**
     * Shown and hidden from request callbacks through showLoading and hideLoading.
     */
    private View loadView = null;
    private TextView groupNumText, singlePriceText, groupPriceText;

    // 加入购物车成功后关闭购买面板并刷新购物车数量
    private ApiRequest.ResponseListener addToCartListener = new ApiRequest.ResponseListener() {
        @Override
        public void onResponse(String result) {
            // Routes a click for the cancel view through onClick. The switch there has no case for
            // that id, so only super.onClick handles it.
            GroupBuyDetailFragment3.this.onClick(findViewById(R.id.goods_detail_buy_cancel));
            ApiClient.showToast(activity, R.string.add_to_shoping_car_success);
            // Refreshes the cart badge. CartListCallback recomputes ApiClient.cartCount from the
            // server's cart list.
            ApiClient.execute(new ApiTask(), new ApiCallback[]{new CartListCallback()});
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		titleBar.setShowTitleBar(false);
        sessionManager = ((AgentApplication) activity.getApplication()).getAppSession();
    }

    @SuppressLint("InflateParams")
    @Override
    public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.initView(inflater, container, savedInstanceState);

        // Inflated without a parent. The result is kept as contentView, the root this fragment's
        // views come from.
        contentView = inflater.inflate(R.layout.fragment_groups_detail_main, null);
        pager = (NoScrollViewPager) contentView.findViewById(R.id.viewPager);
        cartCountText = (TextView) findViewById(R.id.goods_detail_topbar_shoppingcar_count);

        backButton = (ImageView) findViewById(R.id.detail_main_back);
        backButton.setOnClickListener(this);

        titleText = (TextView) findViewById(R.id.detail_main_title);
        titleText.setText(R.string.groups_detail);

        homeButton = (ImageButton) findViewById(R.id.home_back);
        homeButton.setOnClickListener(this);

        shareButton = (ImageButton) findViewById(R.id.share);
        shareButton.setOnClickListener(this);

        crossBorderBadge = (ImageView) findViewById(R.id.gsbt);
        freeShippingBadge = (ImageView) findViewById(R.id.bysp);
        loadView = findViewById(R.id.load_view);

        groupNumText = (TextView) findViewById(R.id.num_group);
        singlePriceText = (TextView) findViewById(R.id.single_buy);
        groupPriceText = (TextView) findViewById(R.id.group_buy);


        // Listeners are registered on the detail fragment here, before the pager attaches it, so
        // its data, price, SKU and scroll callbacks reach this host.
        groupFragment = new GroupBuyDetailFragment2(this);
        groupFragment.setDataLoadedListener(this);
        groupFragment.setPriceListener(this);
        groupFragment.setScrollThresholdListener(this);

        reviewFragment = new GoodsIntroFragment(this);

        groupFragment.setSkuSelectListener(this);
        fragments = new ArrayList<Fragment>();
        fragments.add(groupFragment);
        fragments.add(reviewFragment);

        // Uses the child fragment manager because both pages are nested inside this fragment.
        pagerAdapter = new DetailPagerAdapter(getChildFragmentManager());
        pager.setCanScroll(false);
        pager.setAdapter(pagerAdapter);
        // For positions from -1 to 1 the translation cancels the pager's sideways slide and moves
        // the page vertically instead. At position 0.5 the page gets translationX of -0.5 × width
        // and translationY of 0.5 × height, so it sits half a height lower. Pages further off are
        // made fully transparent.
        pager.setPageTransformer(true,new ViewPager.PageTransformer(){  // 动画

            @Override
            public void transformPage(View page, float position) {
                // 动画
                if (position < -1F) {
                    page.setAlpha(0F);
                } else if (position <= 1F) {
                    page.setAlpha(1);
                    page.setTranslationX(page.getWidth() * -position);
                    page.setTranslationY(position * page.getHeight());
                } else {
                    page.setAlpha(0);
                }
            }
        });

        backToTopButton = (ImageView) findViewById(R.id.btn_to_top);
        backToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tab 2 means return to page 0 and scroll the detail back to its top.
                selectTab(2);
            }
        });

        findViewById(R.id.goods_detail_single_shopcar).setOnClickListener(this);
        findViewById(R.id.goods_detail_addto_shopcar).setOnClickListener(this);
        findViewById(R.id.goods_detail_like).setOnClickListener(this);
        findViewById(R.id.goods_detail_topbar_shoppingcar).setOnClickListener(this);

        // Replaces the listener set on the share button above. The popup opens only once both a
        // share title and a share image URL exist, which is only after goods data has loaded.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.isNotEmpty(getShareTitle()) && StringUtils.isNotEmpty(getShareImageUrl())) {
                    SharePopup sharePopup = new SharePopup(activity);
                    sharePopup.setShareInfo(GroupBuyDetailFragment3.this);
                    sharePopup.showAtView(shareButton);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The badge is refreshed only for a logged-in user. It shows the shared
        // ApiClient.cartCount, and INVISIBLE keeps its layout space when the count is 0.
        if (AgentApplication.getUserInfoFrom(activity).isLoggedIn()) {
            // 不为零
            cartCountText.setVisibility(ApiClient.cartCount != 0 ? View.VISIBLE : View.INVISIBLE);
            cartCountText.setText(String.valueOf(ApiClient.cartCount));
        }
    }

    @Override
    public void selectTab(int position) {
        switch (position) {
            case 0:
                pager.setCurrentItem(0);
                if (groupFragment.getScrollPosition() < StringUtils.dpToPx(activity, (float) AgentApplication.screenWidth)) {
                    onScrolledBackToImage();
                }
                break;
            case 1:
                pager.setCurrentItem(1);
                onScrolledPastImage();
                break;
            case 2:
                pager.setCurrentItem(0);
                groupFragment.scrollToTop();
                onScrolledBackToImage();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDataLoaded() {
        goodsDetail = groupFragment.getGoodsData();
        // Proceeds only when data exists and its top-level "item" is missing or null. The item
        // fields below are read from goods.item instead.
        if (goodsDetail != null && goodsDetail.isNull("item")) {
            // The group size gets a fixed suffix, and the group price gets a yen sign.
            groupNumText.setText(goodsDetail.optString("czgroupbuy_num") + "人团");
            groupPriceText.setText("¥ " + goodsDetail.optString("czgroupbuy_price"));
            JSONObject item = goodsDetail.optJSONObject("goods").optJSONObject("item");
            if (item != null) {
                JSONArray skus = item.optJSONArray("skus");
                // The try covers a missing or empty skus array. optJSONObject(0) then yields null,
                // the resulting exception hides the cross-border badge, and the single price is
                // left unchanged.
                try {
                    // optInt turns a numeric string into an int by truncating it. A price of
                    // "1999.9" reads as 1999.
                    int price = skus.optJSONObject(0).optInt("price");
                    String priceText = skus.optJSONObject(0).optString("price");
                    singlePriceText.setText("¥ " + priceText);
                    int countryCode = item.optInt("country_code");
                    // For example, price 1500 with country_code 2 shows the badge, while price
                    // 2500 or country_code 1 hides it.
                    if (price <= 2000 && countryCode > 1) {  // 价格不超过2000
                        crossBorderBadge.setVisibility(View.VISIBLE);
                    } else {
                        crossBorderBadge.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    crossBorderBadge.setVisibility(View.GONE);
                }

                // Falls back to an empty string when there is no first SKU, which hides the
                // free-shipping badge.
                String threePostFlag = (skus != null && skus.optJSONObject(0) != null) ? skus.optJSONObject(0).optString("three_post_flag") : "";
                // Only the exact string "true" shows the badge.
                if (StringUtils.isNotEmpty(threePostFlag) && "true".equals(threePostFlag)) {
                    freeShippingBadge.setVisibility(View.VISIBLE);
                } else {
                    freeShippingBadge.setVisibility(View.GONE);
                }
                // A missing is_faved counts as not favourited. The like icon is set to match.
                isFaved = item.optBoolean("is_faved", false);
                if (isFaved) {
                    ((ImageButton) findViewById(R.id.goods_detail_like)).setImageResource(R.drawable.icon_collectioned);
                } else {
                    ((ImageButton) findViewById(R.id.goods_detail_like)).setImageResource(R.drawable.icon_collection);
                }
            }
        }
    }

    @Override
    public String getShareTitle() {
        if (goodsDetail != null && !goodsDetail.optJSONObject("goods").isNull("item")) {
            JSONObject item = goodsDetail.optJSONObject("goods").optJSONObject("item");
            return "【熊团长邀你组团啦】" + item.optString("title") + "-" + item.optString("brief");
        }
        return null;
    }

    @Override
    public String getShareImagePath() {
        String imgUrl = getShareImageUrl();
        if (!TextUtils.isEmpty(imgUrl)) {
            return UrlUtils.toFullUrl(imgUrl);
        }
        return null;
    }

    @Override
    public String getShareImageUrl() {
        if (goodsDetail != null && !goodsDetail.optJSONObject("goods").isNull("item")) {
            JSONObject JObj = goodsDetail.optJSONObject("goods");
            JSONObject item;

            if (JObj != null && !JObj.isNull("item")) {
                item = JObj.optJSONObject("item");
            } else {
                return null;
            }
            if (item != null) {
                JSONArray itemImgs = item.optJSONArray("item_imgs");
                if (itemImgs != null && itemImgs.length() > 0) {
                    return itemImgs.optJSONObject(0).optString("big_url");
                }
            } else {
                return null;
            }
        }
        return null;
    }

    @Override
    public String getShareUrl() {
        // Also refreshes the selectedSku field as a side effect. Returns null when no SKU is
        // selected or its iid is empty.
        selectedSku = groupFragment.getSelectedSku();
        if (selectedSku != null && !selectedSku.isNull("iid")) {
            String goodsId = selectedSku.optString("iid");
            if (!TextUtils.isEmpty(goodsId)) {
                // The %s is replaced by the SKU's iid.
                return String.format("http://www.shop.example/custom/b2c/view/wap/goods/sharegroupbuydetail.html?" + "&goods_id=%s", goodsId);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public String getShareText() {
        if (goodsDetail != null && !goodsDetail.optJSONObject("goods").isNull("item")) {
            String price = goodsDetail.optString("czgroupbuy_price");
            String shareTextTitle = "";
            JSONObject item = goodsDetail.optJSONObject("goods").optJSONObject("item");
            if (StringUtils.isNotEmpty(price)) {
                shareTextTitle = "【" + price + "元】 " + item.optString("title");
            }
            String brief = item.optString("brief");
            if (StringUtils.isNotEmpty(brief)) {
                return shareTextTitle + " " + brief;
            }
            return shareTextTitle;
        } else {
            return null;
        }

    }

    /**
     * Serves pages straight from the fragments list, so it has two pages, in list order.
     */
    class DetailPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        public DetailPagerAdapter(FragmentManager fm) {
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

    @Override
    public void onScrolledBackToImage() {
        if (backToTopButton != null) {
            backToTopButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onScrolledPastImage() {
        if (backToTopButton != null) {
            backToTopButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSkuIdChanged(String goodsId) {
        if (reviewFragment != null) {
            reviewFragment.loadDetail(goodsId);
        }
    }

    /**
     * Last SKU read from the detail fragment. It is refreshed in getShareUrl, onPriceChanged and
     * the add-to-cart branch.
     */
    private JSONObject selectedSku = null;

    @Override
    public void onPriceChanged(String normalPrice, String groupPrice, String groupNum) {
        singlePriceText.setText(normalPrice);
        groupPriceText.setText(groupPrice);
        selectedSku = groupFragment.getSelectedSku();
        if ("true".equals(selectedSku.optString("three_post_flag"))) {
            freeShippingBadge.setVisibility(View.VISIBLE);
        } else {
            freeShippingBadge.setVisibility(View.GONE);
        }
    }

    // 点击事件
    @Override
    public void onClick(View v) {
        // The base class handles the click first, then the switch below handles this screen's ids.
        super.onClick(v);
        switch (v.getId()) {
            // Ignored until data loads, and prompts for properties when no SKU is chosen.
            // Otherwise it checks stock and starts the add-to-cart request, whose success leads
            // into checkout.
            case R.id.goods_detail_addto_shopcar:
                // 加入购物车
                if (goodsDetail == null) {
                    return;
                }
                final JSONObject goodsBaseInfo = goodsDetail.optJSONObject("goods");
                JSONObject item = goodsBaseInfo.optJSONObject("item");
                selectedSku = groupFragment.getSelectedSku();
                if (selectedSku != null) {
                    int storeNum;
                    try {
                        // An empty or non-numeric store counts as 0. For example, "3" lets a
                        // quantity of 1 through, while "abc" becomes 0 and shows the stock toast.
                        storeNum = Integer.valueOf(selectedSku.optString("store"));
                    } catch (NumberFormatException e) {
                        storeNum = 0;
                    }
                    if (quantity > storeNum) {
                        // The toast text is formatted with the raw store string.
                        String tipMsg = activity.getString(R.string.goods_detail_stock_not_enough, selectedSku.optString("store"));
                        ApiClient.showToast(activity, tipMsg);
                        return;
                    }
                    // Nothing is sent when the item has no SKUs.
                    JSONArray skus = item.optJSONArray("skus");
                    if (skus != null && skus.length() > 0) {
                        JSONObject firstSku = skus.optJSONObject(0);
                        String goodsId = goodsBaseInfo.optString("product_id");
                        String storehouseId = item.optString("storehouse_id");
                        if (selectedSku != null) {
                            String skuId = selectedSku.optString("sku_id");
                            String activityPriceText = "";
                            if (selectedSku.isNull("starbuy_info")) {
                                activityPriceText = selectedSku.optString("price");
                            } else {
                                activityPriceText = selectedSku.optJSONObject("starbuy_info").optString("promotion_price");
                            }
                            // The selected SKU's sku_id is sent as product_id. A null password
                            // makes AddToCartCallback mark this as group-buy type 1.
                            ApiClient.execute(new ApiTask(), new ApiCallback[]{new AddToCartCallback(skuId, storehouseId, null)});
                        }
                    }

                } else {
                    ApiClient.showToast(activity, R.string.please_choose_goods_properties);
                    return;
                }
                break;
            case R.id.goods_detail_single_shopcar:
                // Opens the ordinary goods detail screen for the item's iid, where the item is
                // bought alone.
                final JSONObject goodsBase = goodsDetail.optJSONObject("goods");
                final JSONObject goodsItem = goodsBase.optJSONObject("item");

                Intent intent = new Intent();
                intent.setClass(activity, NewGoodsDetailActivity.class);
                intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodsItem.optString("iid"));
                activity.startActivity(intent);
                break;
            case R.id.goods_detail_topbar_shoppingcar:
                // Opens the screen that AgentActivity.newIntent builds for 264.
                activity.startActivity(AgentActivity.newIntent(activity, 264));
                break;
            case R.id.share:
                if (StringUtils.isNotEmpty(getShareTitle()) && StringUtils.isNotEmpty(getShareImageUrl())) {
                    SharePopup sharePopup = new SharePopup(activity);
                    sharePopup.setShareInfo(this);
                    sharePopup.showAtView(shareButton);
                }
                break;
            case R.id.home_back:
                // This screen is finished before MainTabFragmentActivity is started with the
                // prepared intent.
                Intent intentBack = new Intent(activity, MainTabFragmentActivity.class);
                activity.finish();
                startActivity(intentBack);
                break;
            case R.id.detail_main_back:
                getActivity().finish();
                break;
            case R.id.goods_detail_like:
                // The request sent depends on isFaved. The flag itself flips only in the favourite
                // callbacks after the server confirms.
                JSONObject likeGoods = goodsDetail == null ? null : goodsDetail.optJSONObject("goods");
                if (likeGoods == null || likeGoods.isNull("item")) {
                    return;
                }
                JSONObject itemDetail = likeGoods.optJSONObject("item");
                if (!TextUtils.isEmpty(itemDetail.optString("iid"))) {
                    if (isFaved) {
                        ApiClient.execute(new ApiTask(), new ApiCallback[]{new DelFavCallback(itemDetail.optString("iid"))});
                    } else {
                        ApiClient.execute(new ApiTask(), new ApiCallback[]{new AddFavCallback(itemDetail.optString("iid"))});
                    }
                }
                break;
            default:
                break;

        }
    }

    /**
     * Used as the confirming button of the dialog CheckoutCallback shows for a user_info_error
     * response. It opens AgentActivity for 400.
     */
    class ActivityLaunchClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            startActivity(AgentActivity.newIntent(getActivity(), 400));
        }
    }

    /**
     * Posts to the UI thread so it can be called from request callbacks whatever thread they run
     * on.
     */
    private void showLoading() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideLoading() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Requests a fast group-buy checkout for one storehouse and, on success, opens the order
     * screen with the returned data.
     */
    class CheckoutCallback implements ApiCallback {

        private String storehouseId;

        public CheckoutCallback(String storehouseId) {
            this.storehouseId = storehouseId;
        }

        @Override
        public void onResponse(String t) {
            // Clears the loading view that buildRequest, or the preceding add-to-cart request,
            // showed.
            hideLoading();
            try {

                JSONObject jsonRet = new JSONObject(t);
                // Success requires both rsp equal to "succ" and a non-null data object.
                if ("succ".equals(jsonRet.optString("rsp")) && !jsonRet.isNull("data")) {
                    JSONObject jsonData = jsonRet.optJSONObject("data");
                    //处理可使用优惠券值
                    JSONArray array = null;
                    String result = "";
                    // Coupons are passed on as a JSON string, or as "" when the list is absent.
                    array = jsonData.optJSONArray("coupon_lists");
                    if (array != null) {
                        result = array.toString();
                    }

                    // Adds a one-entry tip array, whose tip_id is the storehouse_id, to the data
                    // before handing it to the next screen.
                    JSONObject tip = new JSONObject();
                    tip.put("tip_id", jsonData.optString("storehouse_id"));
                    tip.put("tip_name", "");
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(0, tip);
                    jsonData.put("tip", jsonArray);
                    startActivity(AgentActivity.newIntent(getActivity(), 406)
                            .putExtra("com.drararia.westore.EXTRA_DATA", jsonData.toString())
                            .putExtra("com.drararia.westore.COUPON_DATA", result)
                            .putExtra("com.drararia.westore.EXTRA_VALUE", "true"));

                } else {
                    // Other failures are silent unless rsp is "fail" and res is "user_info_error".
                    // In that case the data text is shown in a dialog.
                    String msg = jsonRet.isNull("data") ? "" : jsonRet.optString("data");
                    if ("fail".equals(jsonRet.optString("rsp")) && "user_info_error".equals(jsonRet.optString("res"))) {
                        DialogUtil.showDialog(getActivity(), msg, "Cancel", "OK", null, new ActivityLaunchClickListener(), false, null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            // Shown before the request is built and cleared at the start of onResponse.
            showLoading();// 展示加载条
            return new ApiRequest("mobileapi.cartgroupbuy.checkout").addParam("isfastbuy", "true")
                    .addParam("czgroupbuy", "1").addParam("storehouse_id", storehouseId);
        }

    }

    // 加入购物车
    class AddToCartCallback implements ApiCallback {

        private String productId;
        private String storehouseId;
        private String password;

        public AddToCartCallback(String productId, String storehouseId, @Nullable String password) {
            this.productId = productId;
            this.storehouseId = storehouseId;
            this.password = password;
        }

        @Override
        public void onResponse(String t) {
            try {
                JSONObject responseObj = new JSONObject(t);
                if (ApiClient.checkResponse(getContext(), responseObj)) {
                    ApiClient.execute(new ApiTask(), new ApiCallback[]{new CheckoutCallback(storehouseId)});
                } else {
                    // An invalid response ends the chain here, so the loading view must be hidden
                    // now.
                    hideLoading();
                }
            } catch (Exception e) {
                e.printStackTrace();
                hideLoading();
                // A parse error also hides the loading view, then shows a short failure toast.
                Toast.makeText(getContext(), "结算失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            showLoading();
            ApiRequest request = new ApiRequest("mobileapi.cartgroupbuy.addCart").addParam("product_id", productId);
            // An empty or null password means group-buy type 1. Otherwise type 2 is sent together
            // with the password.
            if (TextUtils.isEmpty(password)) {
                request.addParam("czis_groupbuy", "1");
            } else {
                request.addParam("czis_groupbuy", "2").addParam("czgroupbuy_password", password);
            }
            return request;
        }

    }
    /*
     * 加入普通购物车
     * */
    public static class AddCartRequest implements ApiCallback {
        private DoActivity activity;
        private ApiRequest.ResponseListener listener;
        private int quantity;
        private String productId;
        private String btype;
        private String price;
        public AddCartRequest(DoActivity activity, ApiRequest.ResponseListener listener, String productId, int quantity, String btype, String price) {
            this.listener = listener;
            this.activity = activity;
            this.productId = productId; // product_Id
            this.quantity = quantity;
            this.btype = btype;
            this.price = price;
        }

        @Override
        public ApiRequest buildRequest() {
            // Loading starts when the request is built and is dismissed first thing in onResponse,
            // whatever the outcome.
            this.activity.showLoadingCancelable();
            ApiRequest request = new ApiRequest("mobileapi.cart.add")
                    .addParam("product_id", productId).addParam("num", String.valueOf(quantity));
            // btype and price are sent only when non-empty.
            if (!TextUtils.isEmpty(btype)) {
                request.addParam("btype", btype);
            }
            if (!TextUtils.isEmpty(price)) {
                request.addParam("price", price);
            }
            return request;
        }

        @Override
        public void onResponse(String t) {
            this.activity.dismissLoading();
            try {
                JSONObject resultData = new JSONObject(t);
                if (ApiClient.checkResponse(activity, resultData)) {
                    if (listener != null) {
                        listener.onResponse(t);
                    }
                }
            } catch (Exception e) {
            }
        }
    }


	/**
	 * 收藏
	 */
	private class AddFavCallback implements ApiCallback {

		/**
		 * Item id sent as gid.
		 */
		private String goodsId;

		public AddFavCallback(String goodsId) {
			this.goodsId = goodsId;
		}

		@Override
		public ApiRequest buildRequest() {
			// Shown before the request and hidden first thing in onResponse.
			showLoadingDialog();
			return new ApiRequest("mobileapi.member.add_fav").addParam("gid", goodsId);
		}

		@Override
		public void onResponse(String t) {
			hideLoadingDialog();
			try {
				JSONObject jsonRet = new JSONObject(t);
				if (ApiClient.checkResponse(activity, jsonRet)) {
					ApiClient.showToast(activity, jsonRet.optString("data"));
					// The flag and the icon change only after the server accepts, so a failed
					// request keeps the old state.
					isFaved = true;
					((ImageButton) findViewById(R.id.goods_detail_like)).setImageResource(R.drawable.icon_collectioned);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 取消收藏
	 */
	private class DelFavCallback implements ApiCallback {

		private String goodsId;

		public DelFavCallback(String goodsId) {
			this.goodsId = goodsId;
		}

		@Override
		public void onResponse(String t) {
			hideLoadingDialog();
			try {
				JSONObject jsonRet = new JSONObject(t);
				if (ApiClient.checkResponse(activity, jsonRet)) {
					ApiClient.showToast(activity, jsonRet.optString("data"));
					// Mirrors AddFavCallback: the toast shows the server's data text, and the icon
					// reverts to the empty state.
					isFaved = false;
					((ImageButton) findViewById(R.id.goods_detail_like)).setImageResource(R.drawable.icon_collection);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public ApiRequest buildRequest() {
			showLoadingDialog();
			// Sends the same gid parameter that the add-favourite request uses.
			ApiRequest request = new ApiRequest("mobileapi.member.del_fav");
			request.addParam("gid", this.goodsId);
			return request;
		}

	}

    /**
     * Fetches the cart and sets ApiClient.cartCount to the sum of item quantities. For example,
     * quantities 2 and 3 give 5.
     */
    private class CartListCallback implements ApiCallback {

        @Override
        public void onResponse(String t) {

            try {

                JSONObject jsonRet = new JSONObject(t);
                if (ApiClient.checkResponse(activity, jsonRet)) {
                    JSONObject jsonObject = jsonRet.optJSONObject("data").optJSONObject("object");
                    JSONArray cartItemJsonArray = jsonObject.optJSONArray("goods");

                    // An empty or missing goods list leaves both the stored count and the badge
                    // unchanged.
                    if (cartItemJsonArray != null && cartItemJsonArray.length() > 0) {
                        // 购物车有
                        cartCountText.setVisibility(View.VISIBLE);
                        int totalQuantity = 0;
                        for (int i = 0; i < cartItemJsonArray.length(); i++) {
                            JSONObject cartItem = cartItemJsonArray.getJSONObject(i);
                            // A missing quantity adds 0.
                            int mainQuantity = cartItem.optInt("quantity"); // 数量
                            totalQuantity += mainQuantity;
                        }
                        ApiClient.cartCount = totalQuantity;
                        cartCountText.setText(String.valueOf(ApiClient.cartCount));
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            // Takes no parameters and returns the current user's cart list.
            return new ApiRequest("mobileapi.cart.get_list");
        }

    }

}
