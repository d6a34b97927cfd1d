/*
 * Shows a group-buy product in a two-page pager and lets the user join the group by password, join
 * it directly, or fetch a group password and share it. Joining runs a chain of API tasks: a
 * password is first resolved to product and storehouse ids by GetGoodsByPasswordTask,
 * AddGroupCartTask adds the item, and on success CheckoutTask opens checkout screen 406. Sharing
 * runs GetPasswordTask, which stores groupData and password before the share dialog opens;
 * ShareClickListener then reads that state through the getShare helpers. The join and share
 * buttons read goodInfo, which onDetailLoaded sets, so the goods page has to finish loading before
 * those buttons are used.
 */
package groupbuy2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;
import com.drararia.westore.DoActivity;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.gooddetail.GoodDetailTabs;
import com.drararia.westore.ui.DurationScroller;
import com.drararia.westore.ui.NoScrollViewPager;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

import app.account.DialogUtil;
import app.model.StringUtils;
import app.model.UrlUtils;

import session.AppSession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 团购商品详情（口令参团、分享口令）
 */
public class GroupDetailFragment extends BaseFragment implements GoodDetailTabs, GroupBuyDetailFragment.ScrollThresholdListener, GroupBuyDetailFragment.OnDetailLoadedListener {
    /**
     * First pager page (index 0). It loads the goods info and reports scroll-threshold crossings
     * back to this fragment; rulesPage is index 1.
     */
    private GroupBuyDetailFragment goodsPage = null;
    private GoodsIntroFragment rulesPage = null;

    private NoScrollViewPager viewPager = null;
    private List<Fragment> pages = null;
    private GroupPagerAdapter pagerAdapter = null;

    private DurationScroller loadingDialog = null;
    private TextView titleView = null;

    private int defaultPage = 1;
    private int selectedPage = -1;

    private JSONObject cachedInfo = null;
    /**
     * Snapshot of the goods JSON copied from goodsPage in onDetailLoaded. The take-join and
     * share-more handlers read its "skus" and "storehouse_id".
     */
    private JSONObject goodInfo = null;

    /**
     * Set to true by AddFavoriteTask and to false by RemoveFavoriteTask, only after the server
     * accepts the change.
     */
    private boolean isFavorite = false;

    private ImageView backToTopButton = null;

    private LinearLayout toolbar;
    private LinearLayout checkoutButton;

    private TextView cartCountView;

    private AppSession appSession = null;

    private ProgressBar loadingProgress = null;
    private EditText passwordEdit = null;

    //团购口令
    private TextView groupNumView;
    private LinearLayout getNumJoinButton;
    private LinearLayout takeJoinButton;
    private LinearLayout shareMoreButton;
    /**
     * Password passed in through the launching intent. It is shown on groupNumView, sent by the
     * checkout button, and becomes the shared password when that label is tapped.
     */
    private String groupPassword;
    /**
     * Set only by a successful GetPasswordTask. Until then every getShare helper returns null.
     */
    private JSONObject groupData = null;
    /**
     * Password currently offered for sharing. GetPasswordTask and a tap on the group-number label
     * both overwrite it, and the last writer decides what the share dialog shows.
     */
    private String password;
    /**
     * Written by GetGoodsByPasswordTask. The button handlers declare locals with the same names,
     * which hide these fields inside them.
     */
    private String productId = "";
    private String storehouseId = "";

    // 加入购物车成功后关闭购买面板并刷新购物车数量
    private ApiRequest.ResponseListener addCartListener = new ApiRequest.ResponseListener() {
        @Override
        public void onResponse(String response) {
            GroupDetailFragment.this.onClick(findViewById(R.id.goods_detail_buy_cancel));
            ApiClient.showToast(activity, R.string.add_to_shoping_car_success);
            ApiClient.execute(new ApiTask(), new LoadCartCountTask());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared title bar is hidden; this layout has its own back control, detail_main_back,
        // wired below.
        titleBar.setShowTitleBar(false);
        // Casts the application to AgentApplication, so the host app must use that Application
        // class.
        appSession = ((AgentApplication) activity.getApplication()).getAppSession();
    }

    @Override
    @SuppressLint("InflateParams")
    public void createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.createContentView(inflater, container, savedInstanceState);
        contentView = inflater.inflate(R.layout.fragment_groups_detail_for_password, null);
        viewPager = (NoScrollViewPager) contentView.findViewById(R.id.viewPager);

        groupNumView = (TextView) contentView.findViewById(R.id.this_group_num);
        getNumJoinButton = (LinearLayout) contentView.findViewById(R.id.get_num_join);
        takeJoinButton = (LinearLayout) contentView.findViewById(R.id.take_join);
        shareMoreButton = (LinearLayout) contentView.findViewById(R.id.share_more);

        loadingProgress = (ProgressBar) contentView.findViewById(R.id.load_view);
        toolbar = (LinearLayout) contentView.findViewById(R.id.groups_detail_toolbar);
        checkoutButton = (LinearLayout) contentView.findViewById(R.id.btn_check_out);

        // Password route: the dialog collects a password, and a non-empty one starts
        // GetGoodsByPasswordTask.
        getNumJoinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPasswordDialog();
            }
        });

        // Join without a password: takes product_id from the first SKU and storehouse_id from the
        // goods. AddGroupCartTask then gets a null password, so it sends czis_groupbuy=1. If there
        // are no SKUs or either id is empty, nothing happens.
        takeJoinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject data = goodInfo;
                JSONArray skusArray = data.optJSONArray("skus");
                if (skusArray != null && skusArray.length() > 0) {
                    JSONObject skuObject = skusArray.optJSONObject(0);
                    //商品的产品id  便于加入购物车
                    String productId = skuObject.optString("product_id");
                    //商品的仓库id  便于加入购物车
                    String storehouseId = data.optString("storehouse_id");

                    if (!TextUtils.isEmpty(productId)
                            && !TextUtils.isEmpty(storehouseId)) {
                        ApiClient.execute(new ApiTask(),
                                new AddGroupCartTask(productId, storehouseId, null));
                    }
                }
            }
        });
        // Uses the same id extraction as take-join, but only product_id is sent. storehouseId just
        // has to be non-empty for the request to run.
        shareMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject data = goodInfo;
                JSONArray skusArray = data.optJSONArray("skus");
                if (skusArray != null && skusArray.length() > 0) {
                    JSONObject skuObject = skusArray.optJSONObject(0);
                    //商品的产品id  便于取口令
                    String productId = skuObject.optString("product_id");
                    //商品的仓库id
                    String storehouseId = data.optString("storehouse_id");

                    if (!TextUtils.isEmpty(productId)
                            && !TextUtils.isEmpty(storehouseId)) {
                        ApiClient.execute(new ApiTask(), new GetPasswordTask(productId));
                    }

                }
            }
        });

        // Page order matters: selectTab relies on goodsPage being item 0 and rulesPage being item
        // 1.
        goodsPage = new GroupBuyDetailFragment(this);
        goodsPage.setDetailLoadedListener(this);
        goodsPage.setScrollThresholdListener(this);

        rulesPage = new GoodsIntroFragment(this);
        pages = new ArrayList<Fragment>();
        pages.add(goodsPage);
        pages.add(rulesPage);
        pagerAdapter = new GroupPagerAdapter(getChildFragmentManager());

        // Swiping is off, so pages change only through setCurrentItem calls in selectTab.
        viewPager.setCanScroll(false);
        viewPager.setAdapter(pagerAdapter);
        // For pages in [-1,1], translationX = width * -position cancels the pager's own horizontal
        // offset, and translationY = position * height moves the page vertically instead. For
        // example, at position 0.5 on a 1000 px tall page the view sits 500 px down and has no net
        // sideways shift. Pages outside that range are made transparent.
        viewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View view, float position) {
                if (position < -1) { // [-Infinity,-1)
                    // This page is way off-screen to the left.
                    view.setAlpha(0);
                } else if (position <= 1) { // [-1,1]
                    view.setAlpha(1);
                    view.setTranslationX(view.getWidth() * -position);
                    view.setTranslationY(position * view.getHeight());
                } else { // (1,+Infinity]
                    // This page is way off-screen to the right.
                    view.setAlpha(0);
                }
            }
        });

        // Back-to-top goes through selectTab(2): it switches to page 0, scrolls it to the top and
        // hides this button.
        backToTopButton = (ImageView) findViewById(R.id.btn_to_top);
        backToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(2);
            }
        });
        findViewById(R.id.detail_main_back).setOnClickListener(this);

        checkoutButton.setOnClickListener(this);

        // If the extra is missing or empty, the password label is hidden. It still gets a click
        // listener below.
        groupPassword = activity.getIntent().getStringExtra("com.drararia.westore.EXTRA_VALUE");
        if (!TextUtils.isEmpty(groupPassword)) {
            groupNumView.setText("本团口令：" + groupPassword);
            groupNumView.setVisibility(View.VISIBLE);
        } else {
            groupNumView.setVisibility(View.GONE);
        }
        // Tapping the label shares groupPassword; see the this_group_num case in onClick.
        groupNumView.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void selectTab(int pageIndex) {
        switch (pageIndex) {
            case 2:
                viewPager.setCurrentItem(0);
                goodsPage.scrollToTop();
                onBelowThreshold();
                break;

            case 1:
                viewPager.setCurrentItem(1);
                onPastThreshold();
                break;

            case 0:
                viewPager.setCurrentItem(0);
                // When the scroll is at or past the threshold, the button keeps whatever
                // visibility it already had.
                if (goodsPage.getScrollPosition() < StringUtils.dpToPx(activity, AgentApplication.screenWidth)) {
                    onBelowThreshold();
                }
                break;
        }
    }

    @Override
    public void onDetailLoaded() {
        // Keeps the goods-page info for the join and share handlers. Making the toolbar visible is
        // what exposes the join, share and checkout controls once the detail has loaded.
        goodInfo = goodsPage.getGoodsInfo();
        //获取商品信息成功

        Log.d("GroupsDetail", "goodInfo:" + goodInfo);

        goodInfo.optJSONObject("czgroupbuy_state").optString("state");
        goodInfo.optJSONArray("skus");
        toolbar.setVisibility(View.VISIBLE);
    }

    /**
     * 获取分享时的标题
     */
    public String getShareTitle() {
        // Builds "title-brief" from groupData; for example, title "Tea" and brief "500g" give
        // "Tea-500g". optString returns an empty string for missing keys, so a groupData with
        // neither key gives just "-".
        if (groupData != null) {
            return groupData.optString("title") + "-" + groupData.optString("brief");
        } else {
            return null;
        }
    }

    /**
     * 获取分享时的小图标
     */
    public String getShareImagePath() {
        // Passes the image URL through UrlUtils.encode. ShareClickListener treats the result as a
        // local file path to copy. An empty or null URL gives null.
        String shareImage = getShareImageUrl();
        if (!TextUtils.isEmpty(shareImage)) {
            return UrlUtils.encode(shareImage);
        } else {
            return null;
        }

    }

    /**
     * 分享图片的url
     */
    public String getShareImageUrl() {
        // isNull is true both for a missing key and for JSON null, so either case returns null.
        if (groupData != null && !groupData.isNull("share_image")) {
            return groupData.optString("share_image");
        }
        return null;
    }

    /**
     * 分享的链接url
     */
    public String getShareUrl(String password) {
        // Returns null if groupData is unset or product_id is missing or null. An empty product_id
        // yields the site's wap home link. Otherwise the product id fills goods_id in the
        // group-buy page link.
        if (groupData != null && !groupData.isNull("product_id")) {
            String productId = groupData.optString("product_id");
            if (TextUtils.isEmpty(productId)) {
                return "http://www.shop.example/index.php/wap";
            } else {
                return String.format("http://www.shop.example/custom/b2c/view/wap/goods/groupbuy.html?" +
                        "&goods_id=%s", productId, password);
            }
        }
        return null;
    }

    @Override
    public void onBelowThreshold() {
        // Null-guarded because the field is assigned only in createContentView.
        if (backToTopButton != null) {
            backToTopButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPastThreshold() {
        if (backToTopButton != null) {
            backToTopButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds the goods to favourites. buildRequest calls sendStopMessage before sending gid;
     * onResponse calls onPageHidden first whatever the result. On an accepted response it saves
     * the returned data, sets isFavorite and switches the like icon to the filled state.
     */
    private class AddFavoriteTask implements ApiCallback {
        private String goodsId;

        public AddFavoriteTask(String goodsId) {
            this.goodsId = goodsId;
        }

        public ApiRequest buildRequest() {
            sendStopMessage();
            return new ApiRequest("mobileapi.member.add_fav").addParam("gid", goodsId);
        }

        public void onResponse(String apiResponse) {
            onPageHidden();
            try {
                JSONObject result = new JSONObject(apiResponse);
                if (ApiClient.checkResponse(activity, result)) {
                    ApiClient.saveData(activity, result.optString("data"));
                    isFavorite = true;
                    ((ImageButton) findViewById(R.id.goods_detail_like)).setImageResource(R.drawable.icon_collectioned);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /* 删除收藏 */
    private class RemoveFavoriteTask implements ApiCallback {
        /**
         * Mirror of AddFavoriteTask using del_fav. On success it clears isFavorite and restores
         * the outline like icon.
         */
        private String goodsId;

        public RemoveFavoriteTask(String goodsId) {
            this.goodsId = goodsId;
        }

        public void onResponse(String apiResponse) {
            onPageHidden();
            try {
                JSONObject result = new JSONObject(apiResponse);
                if (ApiClient.checkResponse(activity, result)) {
                    ApiClient.saveData(activity, result.optString("data"));
                    isFavorite = false;
                    ((ImageButton) findViewById(R.id.goods_detail_like)).setImageResource(R.drawable.icon_collection);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public ApiRequest buildRequest() {
            sendStopMessage();
            return new ApiRequest("mobileapi.member.del_fav").addParam("gid", goodsId);
        }
    }

    /**
     * 打开页面 400
     */
    class OpenActivityClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Used as the positive action of the user_info_error dialog shown by CheckoutTask.
            startActivity(AgentActivity.newIntent(getHostActivity(), 400));
        }
    }

    /**
     * 加入购物车
     */
    class AddGroupCartTask implements ApiCallback {
        /**
         * Step one of the join chain. Only product_id and the group flags are sent. storehouseId
         * is carried along to the CheckoutTask started on success. A rejected response only hides
         * the progress bar; a parse failure also shows a toast.
         */
        private String productId;
        private String storehouseId;
        private String password;

        /**
         * @param productId    商品的productID
         * @param storehouseId
         * @param password     团购口令，可为空
         */
        public AddGroupCartTask(String productId, String storehouseId, @Nullable String password) {
            this.productId = productId;
            this.storehouseId = storehouseId;
            this.password = password;
        }

        @Override
        public void onResponse(String apiResponse) {
            try {
                JSONObject result = new JSONObject(apiResponse);
                if (ApiClient.checkResponse(getContext(), result)) {
                    ApiClient.execute(new ApiTask(), new CheckoutTask(storehouseId));
                } else {
                    hideLoading();
                }
            } catch (Exception e) {
                e.printStackTrace();
                hideLoading();
                Toast.makeText(getContext(), "结算失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            showLoading();
            ApiRequest request = new ApiRequest("mobileapi.cartgroupbuy.addCart");
            request.addParam("product_id", productId);
            // A null or empty password sends czis_groupbuy=1. Otherwise it sends czis_groupbuy=2
            // plus the password itself.
            if (TextUtils.isEmpty(password)) {
                request.addParam("czis_groupbuy", "1");
            } else {
                request.addParam("czis_groupbuy", "2");
                request.addParam("czgroupbuy_password", password);
            }
            return request;
        }

    }

    /**
     * Step two of the join chain. It requests a fast-buy group checkout for the storehouse, then
     * opens screen 406 with the checkout JSON, the coupon list and EXTRA_VALUE "true". When rsp is
     * "fail" and res is "user_info_error", it shows the server message in a dialog whose OK opens
     * screen 400. Any other failure is silent.
     */
    class CheckoutTask implements ApiCallback {
        private String storehouseId;

        public CheckoutTask(String storehouseId) {
            this.storehouseId = storehouseId;
        }

        @Override
        public void onResponse(String apiResponse) {
            // The progress bar is hidden first, so it clears on every path, including a parse
            // failure.
            hideLoading();
            try {

                JSONObject try_json = new JSONObject(apiResponse);

                if (("succ".equals(try_json.optString("rsp")))
                        && (!try_json.isNull("data"))) {
                    JSONObject checkout_data = try_json.optJSONObject("data");

                    // Stays an empty string when the response has no coupon_lists array.
                    String couponData = "";
                    if (checkout_data.optJSONArray("coupon_lists") != null) {
                        couponData = checkout_data.optJSONArray("coupon_lists").toString();
                    }
                    // Adds a one-entry "tip" array to the checkout data before it is serialised.
                    // The entry's tip_id is the storehouse id and its tip_name is empty.
                    JSONObject mTip = new JSONObject();
                    mTip.put("tip_id", checkout_data.optString("storehouse_id"));
                    mTip.put("tip_name", "");
                    JSONArray mTips = new JSONArray();
                    mTips.put(0, mTip);
                    checkout_data.put("tip", mTips);
                    GroupDetailFragment.this.startActivity(AgentActivity.newIntent(getHostActivity(), 406)
                            .putExtra("com.drararia.westore.EXTRA_DATA", checkout_data.toString())
                            .putExtra("com.drararia.westore.COUPON_DATA", couponData)
                            .putExtra("com.drararia.westore.EXTRA_VALUE", "true"));

                } else {
                    // The server message is empty when "data" is null or missing.
                    String mess = try_json.isNull("data") ? "" : try_json.optString("data");
                    if ("fail".equals(try_json.optString("rsp")) && "user_info_error".equals(try_json.optString("res"))) {

                        DialogUtil.showDialog(getHostActivity(),
                                mess, "Cancel", "OK",
                                null, new OpenActivityClickListener(), false, null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            showLoading();
            return new ApiRequest("mobileapi.cartgroupbuy.checkout")
                    .addParam("isfastbuy", "true")
                    .addParam("czgroupbuy", "1")
                    .addParam("storehouse_id", storehouseId);
        }
    }

    /**
     * Posts to the UI thread, so API callbacks on any thread can call it. getHostActivity must not
     * be null at that point; hideLoading follows the same rule.
     */
    private void showLoading() {
        getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingProgress.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideLoading() {
        getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingProgress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Opens the password dialog. OK with non-empty text dismisses it and starts
     * GetGoodsByPasswordTask; empty text leaves it open and shows a toast. The width is two thirds
     * of screenWidth before dpToPx, using integer division: 360 gives 360/3*2 = 240. The keyboard
     * is requested visible so typing can start at once.
     */
    private void showPasswordDialog() {
        final Dialog dialog = new Dialog(getContext(), R.style.Theme_dialog);
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_group_buy_layout, null);
        // Reassigned on every open, so the OK handler reads the field of the dialog shown most
        // recently.
        passwordEdit = (EditText) view.findViewById(R.id.et_group_password);
        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (passwordEdit != null && !TextUtils.isEmpty(passwordEdit.getText())) {
                    dialog.dismiss();
                    ApiClient.execute(new ApiTask(), new GetGoodsByPasswordTask(passwordEdit.getText().toString()));
                } else {
                    Toast.makeText(getContext(), "口令有误", Toast.LENGTH_SHORT).show();
                }

            }
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = StringUtils.dpToPx(getContext(), (2 * (AgentApplication.screenWidth / 3)));
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Shows the current password with four platform buttons. Each button gets its own
     * ShareClickListener bound to this dialog. Callers set password first. The title, image and
     * URL come from groupData, which may still be null when the dialog opens from the group-number
     * label.
     */
    private void showShareDialog() {
        final Dialog dialog = new Dialog(getContext(), R.style.Theme_dialog);
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_share_password, null);
        TextView textView = (TextView) view.findViewById(R.id.tv_password);
        textView.setText(this.password);
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.account_shared_wechat).setOnClickListener(new ShareClickListener(dialog));
        view.findViewById(R.id.account_shared_qq).setOnClickListener(new ShareClickListener(dialog));
        view.findViewById(R.id.account_shared_xinlang).setOnClickListener(new ShareClickListener(dialog));
        view.findViewById(R.id.account_shared_wechat_circle).setOnClickListener(new ShareClickListener(dialog));

        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = StringUtils.dpToPx(getContext(), (2 * (AgentApplication.screenWidth / 3)));
        dialog.getWindow().setAttributes(params);
        dialog.show();
    }

    /**
     * 获取取团参团口令
     */
    private class GetPasswordTask implements ApiCallback {
        private String productId;

        public GetPasswordTask(String productId) {
            this.productId = productId;
        }

        public void onResponse(String apiResponse) {
            onPageHidden();
            try {
                JSONObject result = new JSONObject(apiResponse);
                if (ApiClient.checkResponse(activity, result)) {
                    JSONObject data = result.optJSONObject("data");
                    if (data != null) {
                        // Both values are stored before showShareDialog, because the dialog text
                        // and ShareClickListener read these fields.
                        groupData = data;
                        password = data.optString("password");
                        showShareDialog();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public ApiRequest buildRequest() {
            sendStopMessage();
            ApiRequest request = new ApiRequest("mobileapi.groupbuy.get_password_by_productid");
            request.addParam("product_id", productId);
            return request;
        }
    }

    /**
     * 通过口令获取商品   可以结算的
     */
    class GetGoodsByPasswordTask implements ApiCallback {

        private String password;

        public GetGoodsByPasswordTask(String password) {
            this.password = password;
        }

        @Override
        public void onResponse(String apiResponse) {
            try {
                JSONObject result = new JSONObject(apiResponse);
                if (ApiClient.checkResponse(getContext(), result)) {
                    JSONObject data = result.optJSONObject("data");
                    storehouseId = data.optString("storehouse_id");
                    // With no skus array or an empty one, this line throws, and the catch below
                    // shows the wrong-password toast.
                    JSONObject dataJSONObject = data.optJSONArray("skus").optJSONObject(0);
                    productId = dataJSONObject.optString("product_id");

                    if (!TextUtils.isEmpty(productId) && !TextUtils.isEmpty(storehouseId)) {
                        ApiClient.execute(new ApiTask(), new AddGroupCartTask(productId, storehouseId, password));
                    } else {
                        hideLoading();
                        Toast.makeText(getContext(), "口令有误", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    hideLoading();
                }

            } catch (Exception e) {
                e.printStackTrace();
                hideLoading();
                Toast.makeText(getContext(), "口令有误", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            showLoading();
            ApiRequest request = new ApiRequest("mobileapi.groupbuy.get_goods_bypwd");
            request.addParam("password", password);
            return request;
        }

    }

    /* 查询购物车 */
    private class LoadCartCountTask implements ApiCallback {
        public void onResponse(String apiResponse) {
            try {
                JSONObject result = new JSONObject(apiResponse);
                if (ApiClient.checkResponse(activity, result)) {
                    JSONObject data = result.optJSONObject("data");
                    JSONObject object = data.optJSONObject("object");
                    JSONArray goods = object.optJSONArray("goods");
                    if (goods != null && goods.length() > 0) {
                        cartCountView.setVisibility(View.VISIBLE);
                        int count = 0;
                        for (int i = 0; i < goods.length(); i++) {
                            count += goods.getJSONObject(i).optInt("quantity");
                        }
                        ApiClient.cartCount = count;
                        cartCountView.setText(String.valueOf(ApiClient.cartCount));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public ApiRequest buildRequest() {
            return new ApiRequest("mobileapi.cart.get_list");
        }
    }

    // 添加购物车任务
    public static class AddToCartTask implements ApiCallback {
        private ApiRequest.ResponseListener callback;
        private DoActivity activity;
        private String productId, buyType;
        private String price;
        private int quantity;

        public AddToCartTask(DoActivity activity, ApiRequest.ResponseListener callback, String productId, int quantity, String buyType, String price) {
            this.callback = callback;
            this.activity = activity;
            this.productId = productId;
            this.quantity = quantity;
            this.buyType = buyType;
            this.price = price;
        }

        public ApiRequest buildRequest() {
            activity.showLoadingCancelable();
            ApiRequest request = new ApiRequest("mobileapi.cart.add").addParam("product_id", productId).addParam("num", String.valueOf(quantity));
            if (!TextUtils.isEmpty(buyType)) {
                request.addParam("btype", buyType);
            }
            if (!TextUtils.isEmpty(price)) {
                request.addParam("price", price);
            }
            return request;
        }

        public void onResponse(String apiResponse) {
            activity.dismissLoading();
            try {
                JSONObject result = new JSONObject(apiResponse);
                if (ApiClient.checkResponse(activity, result)) {
                    if (callback != null) {
                        callback.onResponse(apiResponse);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * 分享的功能
     */
    class ShareClickListener implements View.OnClickListener {
        private Dialog dialog = null;

        public ShareClickListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            String imagePathUrl = getShareImageUrl();
            String imagePath = getShareImagePath();
            String title = getShareTitle();

            // With neither title nor image path, it returns early and the dialog stays open.
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(imagePath)) {
                return;
            }

            File bm = null;
            if (!TextUtils.isEmpty(imagePath)) {
                // Copies the image into the cache directory as share_image.jpg, overwriting it on
                // each share. If the copy throws, bm keeps pointing at the original path.
                bm = new File(getShareImagePath());

                File targetFile = new File(ApiClient.CACHE_DIR, "share_image.jpg");
                try {
                    org.apache.commons.io.FileUtils.copyFile(bm, targetFile);
                    bm = targetFile;
                } catch (Exception e) {

                }
            }
            // url is null when groupData is unset. The text is the "参团口令:" prefix followed by the
            // current password.
            String url = getShareUrl(password);
            String text = "参团口令:" + password;
            switch (v.getId()) {
                case R.id.account_shared_wechat:
                    // 微信分享
                    Platform platform = ShareSDK.getPlatform(getContext(),
                            Wechat.NAME);
                    Wechat.ShareParams wechat = new Wechat.ShareParams();
                    if (bm != null) {
                        wechat.setImagePath(bm.getAbsolutePath());
                    }
                    // WeChat uses the webpage type when a URL exists. Without a URL it uses the
                    // image type only if a file is available; otherwise no share type is set.
                    if (!TextUtils.isEmpty(url)) {
                        wechat.setShareType(Platform.SHARE_WEBPAGE);
                    } else {
                        if (bm != null) {
                            //没有链接   可以分享图片
                            wechat.setShareType(Platform.SHARE_IMAGE);
                        }
                    }

                    wechat.setTitle(title);
                    wechat.setText(text);
                    wechat.setTitleUrl(url);
                    wechat.setImageUrl(imagePathUrl);
                    wechat.setUrl(url);
                    platform.share(wechat);
                    break;
                case R.id.account_shared_qq:
                    // QQ分享
                    Platform qq = ShareSDK
                            .getPlatform(getContext(), QQ.NAME);
                    QQ.ShareParams qqParams = new QQ.ShareParams();
                    if (bm != null) {
                        qqParams.setImagePath(bm.getAbsolutePath());
                    }
                    qqParams.setTitle(title);
                    qqParams.setText(text);
                    qqParams.setTitleUrl(url);
                    qqParams.setSiteUrl(url);
                    qqParams.setUrl(url);
                    qq.share(qqParams);
                    break;
                case R.id.account_shared_xinlang:
                    // 新浪微博

                    Platform sinaPlatform = ShareSDK.getPlatform(getContext(),
                            SinaWeibo.NAME);
                    SinaWeibo.ShareParams sina = new SinaWeibo.ShareParams();
                    if (bm != null) {
                        sina.setImagePath(bm.getAbsolutePath());
                    }
                    if (url != null) {
                        // Weibo gets everything in one text with no separators, for example
                        // "参团口令:abc" + "Tea-500g" + url.
                        sina.setText(text + title + url);
                    } else {
                        sina.setText(text + title);
                    }
                    sina.setUrl(url);
                    sinaPlatform.share(sina);
                    break;

                case R.id.account_shared_wechat_circle:
                    // 微信朋友圈
                    Platform wxCirlce = ShareSDK.getPlatform(getContext(),
                            WechatMoments.NAME);
                    WechatMoments.ShareParams wcParams = new WechatMoments.ShareParams();
                    // For Moments the image path is attached in both branches. The share type
                    // becomes webpage when a URL exists, or image when only a file exists.
                    if (!TextUtils.isEmpty(url)) {
                        wcParams.setShareType(Platform.SHARE_WEBPAGE);
                        if (bm != null) {
                            wcParams.setImagePath(bm.getAbsolutePath());
                        }
                        wcParams.setUrl(url);
                    } else {
                        if (bm != null) {
                            wcParams.setImagePath(bm.getAbsolutePath());
                            wcParams.setShareType(Platform.SHARE_IMAGE);
                        }
                    }

                    // Moments has a single title line, so the password text and title are joined
                    // as "text-title".
                    wcParams.setTitle(text + "-" + title);
                    wxCirlce.share(wcParams);
                    break;
                default:
                    break;
            }
            // Reached for every view id, including unmatched ones, so any button in the dialog
            // closes it.
            dialog.dismiss();
        }
    }

    /**
     * Serves the fragment-owned pages list. The list has to be filled before setAdapter, because
     * getCount reads its size.
     */
    class GroupPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        public GroupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.detail_main_back:
                getHostActivity().finish();
                break;
            case R.id.btn_check_out:
                ApiClient.execute(new ApiTask(), new GetGoodsByPasswordTask(groupPassword));
                break;
            case R.id.this_group_num:
                password = groupPassword;
                showShareDialog();
                break;

            default:
                break;
        }
    }
}
