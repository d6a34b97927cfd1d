/*
 * Shows the detail screen of one group-buy order as a fragment. onCreate takes the goods id and
 * group code from the launching intent, and createContentView wires the buttons, starts the detail
 * request and builds a two-page pager that cannot be swiped. GroupDetailCallback stores the
 * response in groupDetail; the member count and "status" then decide which button bar is shown,
 * and the parsed "order_info" is attached to the detail buttons. Adding to the cart chains
 * AddCartCallback into CheckoutCallback, which opens the checkout screen. The share getters read
 * groupDetail, so they return empty values until the detail has loaded.
 */
package groupbuy3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;
import com.drararia.westore.UserInfo;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.MainTabFragmentActivity;
import com.drararia.westore.activity.gooddetail.GoodDetailTabs;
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
import org.json.JSONException;
import org.json.JSONObject;

public class GroupBuyDetailActivity extends BaseFragment implements
        GoodDetailTabs, ShareView.ShareContent, GroupBuyDetailFragment2.ScrollListener,
        GroupBuyDetailFragment2.SkuChangeListener, GroupBuyDetailFragment2.GoodsLoadListener,
        GroupBuyDetailFragment2.SpecSelectListener {

    private ImageView backButton;                      //商品详情的返回按钮
    private TextView titleView;                        //拼团详情的标题
    private ImageButton shareButton;                   //分享按钮
    private ImageButton homeButton;                    //回首页的按钮
    private ImageView backToTopButton;                 //回到顶部的按钮
    /**
     * Each button sits in one of the three bar layouts below; GroupDetailCallback chooses which
     * bar is visible.
     */
    private Button btnToList, btnJoinGrey, btnJoinRed, btnTake, btnTakeGrey, btnJoinGreyAlt;
    private ImageView maskView;

    private View loadingView;                          //加载的视图
    /**
     * groupBtnLayout holds the join or add-to-cart bar, groupIngLayout the in-progress bar and
     * groupTakeLayout the invite bar; the response handler toggles them so that normally one bar
     * shows.
     */
    private LinearLayout groupBtnLayout, groupIngLayout, groupTakeLayout;

    private GroupPagerAdapter pagerAdapter = null;  //页面的适配器
    private NoScrollViewPager viewPager = null;     //ViewPager 不能滑动的ViewPager

    private AppSession imageCache = null;

    /**
     * groupCode starts as "" and is replaced only by the "password" extra; productId and
     * storehouseId stay null until the detail response fills them, and the add-to-cart request
     * reads them.
     */
    private String goodsId, groupCode = "", productId, storehouseId;

    /**
     * Null until a successful detail response; the share getters check for null before reading it.
     */
    private JSONObject groupDetail = null;          //拼团的json（ 拼团商品的详情部分）
    /**
     * Refreshed from the presenter each time a spec is selected.
     */
    private JSONObject checkoutInfo = null;
    private JSONObject orderDetail = null;

    /**
     * Page 0 of the pager; it calls back into this class through the four listener interfaces.
     */
    private GroupBuyDetailFragment2 presenter = null; //拼团的主要部分，一个Fragment
    private GoodsIntroFragment groupFragment = null;  //一个Fragment
    /**
     * Order matters: index 0 is the presenter and index 1 the intro page, and selectTab uses those
     * positions.
     */
    private List<Fragment> fragments = null; //特别注意  这个列表 是一个列表 列表里面装的是Fragment 不是JSON

    private TextView tipView = null;

    private DurationScroller loadingDialog = null;

    private int quantity = 1, selectedIndex = -1;
    /**
     * Starts false and turns true once a logged-in user's member id is found in the group's member
     * list.
     */
    private Boolean isMemberJoined = false;

    private boolean isFaved = false;
    /**
     * Read from the "is_show" extra, default false; it is applied only while the group status is
     * "0".
     */
    private boolean showMaskFlag = false;

    /**
     * Passed with startActivityForResult whenever a join button is tapped by a user who is not
     * logged in.
     */
    private static final int REQUEST_CODE_LOGIN = 100;

    /**
     * viewPager的Adapter
     */
    class GroupPagerAdapter extends FragmentPagerAdapter {

        /**
         * Serves pages straight from the fragments list, so that list must be filled before
         * setAdapter is called.
         */
        public GroupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int item) {
            return fragments.get(item);  //特别注意  这个列表 是一个列表 列表里面装的是Fragment 不是JSON
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * The title bar is hidden because the inflated layout has its own back, title, home and share
     * controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleBar.setShowTitleBar(false);

        imageCache = ((AgentApplication) activity.getApplication()).getAppSession();
        // The intent is read only when goodsId or groupCode is empty, and only when both extras
        // are present; otherwise groupCode stays "" and the detail request sends an empty
        // password.
        if (!StringUtils.isNotEmpty(goodsId) || !StringUtils.isNotEmpty(groupCode)) {
            Intent intent = activity.getIntent();
            if (intent.hasExtra("goods_id") && intent.hasExtra("password")) {
                goodsId = intent.getStringExtra("goods_id");
                groupCode = intent.getStringExtra("password");
            }
        }

        showMaskFlag = activity.getIntent().getBooleanExtra("is_show",false);
    }

    /**
     * The layout is inflated with a null root, which is what the lint suppression covers;
     * contentView is then the root for all lookups below.
     */
    @SuppressLint("InflateParams")
    @Override
    public void createContentView(LayoutInflater inflater,
                                  ViewGroup container, Bundle savedInstanceState) {
        super.createContentView(inflater, container, savedInstanceState);
        contentView = inflater
                .inflate(R.layout.activity_groups_status, null); //activity_groups_status

        //商品信息适配器
        viewPager = (NoScrollViewPager) contentView.findViewById(R.id.viewPager);
        backButton = (ImageView) contentView.findViewById(R.id.detail_main_back);
        backButton.setOnClickListener(this);

        titleView = (TextView) contentView.findViewById(R.id.detail_main_title);
        titleView.setText(R.string.tabbar_title3);

        homeButton = (ImageButton) contentView.findViewById(R.id.home_back);
        homeButton.setOnClickListener(this);

        shareButton = (ImageButton) contentView.findViewById(R.id.share);
        shareButton.setOnClickListener(this);

        loadingView = contentView.findViewById(R.id.load_view);

        groupBtnLayout = (LinearLayout) contentView.findViewById(R.id.group_btn);
        groupIngLayout = (LinearLayout) contentView.findViewById(R.id.group_btn_ing);
        groupTakeLayout = (LinearLayout) contentView.findViewById(R.id.group_btn_take);
        btnToList = (Button) contentView.findViewById(R.id.btn_tolist);
        btnJoinRed = (Button) contentView.findViewById(R.id.btn_tolist_red);
        btnJoinGrey = (Button) contentView.findViewById(R.id.btn_tolist_grey);
        btnJoinGreyAlt = (Button) contentView.findViewById(R.id.btn_tolis_grey);
        btnTake = (Button) contentView.findViewById(R.id.btn_tolist_take);
        btnTakeGrey = (Button) contentView.findViewById(R.id.btn_tolis_grey_take);

        maskView = (ImageView) contentView.findViewById(R.id.iv_mask);
        // The detail request starts before the pager exists; its callback touches only the views
        // looked up above.
        ApiClient.execute(new ApiTask(), new GroupDetailCallback()); //  获取拼团的详情

        //下面是密集的来处理 fragment
        presenter = new GroupBuyDetailFragment2(this);//拼团的主要部分，一个Fragment
        // The presenter reports goods loading, spec selection, scrolling and sku changes back to
        // this class; the intro page gets this class as its constructor argument.
        presenter.setLoadListener(this);
        presenter.setSelectListener(this);
        presenter.setScrollListener(this);
        groupFragment = new GoodsIntroFragment(this);
        presenter.setSkuListener(this);
        fragments = new ArrayList<Fragment>();
        fragments.add(presenter);   //特别注意  这个列表 是一个列表 列表里面装的是Fragment 不是JSON
        fragments.add(groupFragment);

        // A child fragment manager is used because both pages are nested inside this fragment.
        pagerAdapter = new GroupPagerAdapter(getChildFragmentManager());
        // Swiping is off, so the page changes only through selectTab.
        viewPager.setCanScroll(false);
        viewPager.setAdapter(pagerAdapter);
        // For positions in [-1,1] the X translation of -position*width cancels the normal sideways
        // slide and the Y translation of position*height moves the page vertically instead. For
        // example, at position 0.5 on a 1000px-tall page the page sits 500px down. Pages further
        // out are hidden with alpha 0.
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
        backToTopButton = (ImageView) findViewById(R.id.btn_to_top);
        backToTopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Index 2 returns to page 0, scrolls the presenter to its top and hides this
                // button.
                selectTab(2);
            }
        });

        btnJoinRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-in user is sent to screen 405 and the host activity finishes; otherwise
                // screen 262 opens with REQUEST_CODE_LOGIN.
                if (AgentApplication.getUserInfoFrom(getContext()).isLoggedIn()) {
                    getContext().startActivity(AgentActivity.newIntent(getContext(), 405));
                    getActivity().finish();
                } else {
                    startActivityForResult(AgentActivity.newIntent(getContext(), 262), REQUEST_CODE_LOGIN);
                }
            }
        });

        btnJoinGreyAlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same behaviour as the red join button.
                if (AgentApplication.getUserInfoFrom(getContext()).isLoggedIn()) {
                    getContext().startActivity(AgentActivity.newIntent(getContext(), 405));
                    getActivity().finish();
                } else {
                    startActivityForResult(AgentActivity.newIntent(getContext(), 262), REQUEST_CODE_LOGIN);
                }
            }
        });


        //去详情
        btnJoinGrey.setOnClickListener(new View.OnClickListener() {
            // The tag is the "order_info" object set at the end of GroupDetailCallback. It is null
            // before the detail loads or when order_info did not parse, and then the tap does
            // nothing.
            @Override
            public void onClick(View v) {
                JSONObject jsonObject = (JSONObject)v.getTag();
                if (jsonObject != null){

                    // The order object is stored app-wide, and the order id taken from groupDetail
                    // goes to screen 373 as EXTRA_CLASS_ID.
                    AgentApplication.getInstance(activity).setData(jsonObject);
                    String order_id = groupDetail.optString("order_id");
                    Intent intent = AgentActivity.newIntent(activity, 373)
                            .putExtra("com.drararia.westore.EXTRA_CLASS_ID", order_id);
                    activity.startActivity(intent);
                }
            }
        });

        //分享的转发
        btnTake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup opens only when both a title and an image exist, which means after a
                // detail response that carried "name" and "image".
                if (StringUtils.isNotEmpty(getShareTitle()) && StringUtils.isNotEmpty(getShareImageUrl())) {
                    SharePopup sharePopup = new SharePopup(activity);
                    sharePopup.setShareInfo(GroupBuyDetailActivity.this);
                    sharePopup.showAtView(titleView);
                }
            }
        });

        //去列表（加入购物车）
        btnToList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ids are read when the button is tapped, so the request carries whatever the
                // latest detail response set.
                ApiClient.execute(new ApiTask(), new AddCartCallback(productId, storehouseId, groupCode));
            }

        });

        btnTakeGrey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the grey join button: it needs the order_info tag, and a null tag means
                // the tap does nothing.
                JSONObject jsonObject = (JSONObject)v.getTag();
                if (jsonObject != null){

                    AgentApplication.getInstance(activity).setData(jsonObject);
                    String order_id = groupDetail.optString("order_id");
                    Intent intent = AgentActivity.newIntent(activity, 373)
                            .putExtra("com.drararia.westore.EXTRA_CLASS_ID", order_id);
                    activity.startActivity(intent);
                }
            }
        });

        // This replaces the listener set on the share button in createContentView, so share taps
        // run here rather than through onClick; the guard and popup are the same.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.isNotEmpty(getShareTitle()) && StringUtils.isNotEmpty(getShareImageUrl())){
                    SharePopup sharePopup = new SharePopup(activity);
                    sharePopup.setShareInfo(GroupBuyDetailActivity.this);
                    sharePopup.showAtView(shareButton);
                }
            }
        });

    }

    //拼团的详情
    private class GroupDetailCallback implements ApiCallback {

        /**
         * buildRequest shows the loading view and asks for the group detail by groupCode. This
         * method hides it again, stores the data, derives the remaining member count and picks the
         * visible button bar.
         */
        @Override
        public void onResponse(String res) {
            // Loading is hidden before parsing, so it also clears when the response fails or is
            // malformed.
            hideLoading();
            try {
                JSONObject rsp = new JSONObject(res);
                // A rejected response returns early and leaves groupDetail and the bars as they
                // were.
                if (!ApiClient.checkResponse(activity, rsp)) {
                    return;
                }
                groupDetail = rsp.optJSONObject("data");

                //判断当前用户是否已经参团
                JSONArray array = groupDetail.optJSONArray("members");

                // These ids feed the add-to-cart request, and goods_id also feeds the share URL.
                if (groupDetail != null) {
                    productId = groupDetail.optString("product_id");
                    storehouseId = groupDetail.optString("storehouse_id");
                    goodsId = groupDetail.optString("goods_id");
                }

                // Remaining slots are groupNum minus the member count, clamped at 0. For example,
                // groupNum "5" with 3 members gives 2, and with 6 members gives 0. The count stays
                // 0 if groupNum is not an integer string, because the NumberFormatException is
                // swallowed.
                int leftMenberCount = 0;
                try {
                    int total = Integer.valueOf(groupDetail.optString("groupNum"));
                    leftMenberCount = total - (array == null ? 0 : array.length());
                    if (leftMenberCount < 0) {
                        leftMenberCount = 0;
                    }
                    int order_info = Integer.valueOf(groupDetail.optString("unpay"));
                } catch (NumberFormatException e) {
                }

                // With no members this block is skipped, and the bars keep their layout defaults
                // until the status step below.
                if (array != null && array.length() > 0) {

                    for (int i = 0; i < array.length(); i++) {
                        // Each member is compared with the logged-in user's member id; one match
                        // is enough to set isMemberJoined.
                        String memberId = array.getJSONObject(i).optString("member_id");
                        UserInfo userInfo = AgentApplication.getUserInfoFrom(getContext());
                        if (AgentApplication.getUserInfoFrom(getContext()).isLoggedIn() && userInfo.getMemberId().equals(memberId)) {
                            isMemberJoined = true;

                        }
                    }

                    // A member sees the invite bar and the grey detail button; anyone else sees
                    // the join bar with a red join button.
                    if (isMemberJoined) {
                        btnJoinGrey.setVisibility(View.VISIBLE);

                        groupTakeLayout.setVisibility(View.VISIBLE);
                        groupBtnLayout.setVisibility(View.GONE);
                    } else {
                        groupTakeLayout.setVisibility(View.GONE);
                        groupBtnLayout.setVisibility(View.VISIBLE);
                        btnJoinRed.setBackgroundResource(R.color.main_red);
                        btnJoinGrey.setVisibility(View.GONE);
                    }

                }


                // With groupNum "5" and 3 members this reads "还差2人，邀请好友".
                btnTake.setText("还差" + leftMenberCount + "人，邀请好友");

                // Status "0" with no slots left shows only the join bar; with slots left it adds
                // the in-progress bar to what the membership step chose. Statuses "1", "2" and "3"
                // each show only the join bar, and any other status leaves the bars as the
                // membership step set them.
                if (groupDetail.optString("status").equals("0")) {
                    if (leftMenberCount == 0) {
                        groupIngLayout.setVisibility(View.GONE);
                        groupBtnLayout.setVisibility(View.VISIBLE);
                        groupTakeLayout.setVisibility(View.GONE);
                    } else {
                        groupIngLayout.setVisibility(View.VISIBLE);
                    }

                    // The mask follows the intent flag, and one tap on it hides it.
                    if (showMaskFlag) {
                        maskView.setVisibility(View.VISIBLE);
                    } else if (!showMaskFlag) {
                        maskView.setVisibility(View.GONE);
                    }

                    maskView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            maskView.setVisibility(View.GONE);
                        }
                    });

                } else if (groupDetail.optString("status").equals("1")) {
                    groupIngLayout.setVisibility(View.GONE);
                    groupBtnLayout.setVisibility(View.VISIBLE);
                    groupTakeLayout.setVisibility(View.GONE);
                } else if (groupDetail.optString("status").equals("2")) {
                    groupIngLayout.setVisibility(View.GONE);
                    groupBtnLayout.setVisibility(View.VISIBLE);
                    groupTakeLayout.setVisibility(View.GONE);
                } else if (groupDetail.optString("status").equals("3")) {
                    groupTakeLayout.setVisibility(View.GONE);
                    groupBtnLayout.setVisibility(View.VISIBLE);
                    groupIngLayout.setVisibility(View.GONE);
                }

                // "order_info" arrives as a string and is parsed here; if parsing fails obj stays
                // null, and the three detail buttons then ignore taps.
                JSONObject obj = null;
                try {
                    obj = new JSONObject(groupDetail.optString("order_info"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The same object goes on all three detail buttons, which later send it onward
                // through their click handlers.
                btnJoinGrey.setTag(obj);
                btnJoinGreyAlt.setTag(obj);
                btnTakeGrey.setTag(obj);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            showLoading();
            ApiRequest request = new ApiRequest("mobileapi.groupbuy.get_groupbuy_detail");
            request.addParam("password", groupCode);
            return request;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AgentApplication.getUserInfoFrom(activity).isLoggedIn();
    }

    /**
     * Index 0 shows the goods page, 1 shows the intro page with the back-to-top button visible,
     * and 2 returns to the goods page scrolled to the top; other values do nothing.
     */
    @Override
    public void selectTab(int index) {
        switch (index) {
            case 0:
                viewPager.setCurrentItem(0);
                // Tab 0 hides back-to-top only when the presenter has scrolled less than
                // screenWidth as converted by dpToPx. Otherwise the button keeps its current
                // visibility.
                if (presenter.getScrollOffset() < StringUtils.dpToPx(activity, AgentApplication.screenWidth)) {
                    onScrollTop();
                }
                break;
            case 1:
                viewPager.setCurrentItem(1);
                onScrollPastThreshold();
                break;
            case 2:
                viewPager.setCurrentItem(0);
                presenter.scrollToTop();
                onScrollTop();
                break;
            default:
                break;
        }
    }

    @Override
    public void onGoodsLoaded() {
        orderDetail = presenter.getGoodsJson();
        // It continues only when a goods JSON exists and its top-level "item" is null or absent;
        // the item is then read from under "goods".
        if (orderDetail == null || !orderDetail.isNull("item")) return;
        JSONObject item = orderDetail.optJSONObject("goods")
                .optJSONObject("item");
        if (item != null) {
            item.optJSONArray("skus").optJSONObject(0)
                    .optString("three_post_flag");
            // A missing "is_faved" counts as not favourited.
            isFaved = item.optBoolean("is_faved", false);
        }
    }

    @Override
    public void onScrollTop() {
        if (backToTopButton != null) {
            backToTopButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onScrollPastThreshold() {
        if (backToTopButton != null) {
            backToTopButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onProductChanged(String product) {
        if (groupFragment != null) {
            groupFragment.loadIntroForProduct(product);
        }
    }

    @Override
    public void onSpecSelected(String image, String price, String weight) {
        checkoutInfo = presenter.getSelectedSku();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.detail_main_back:
                getActivity().finish();
                break;
            case R.id.share:
                if (StringUtils.isNotEmpty(getShareTitle()) && StringUtils.isNotEmpty(getShareImageUrl())){
                    SharePopup sharePopup = new SharePopup(activity);
                    sharePopup.setShareInfo(GroupBuyDetailActivity.this);
                    sharePopup.showAtView(shareButton);
                }
                break;

            case R.id.home_back:
                Intent intent = new Intent(activity, MainTabFragmentActivity.class);
                activity.finish();
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    class AddCartCallback implements ApiCallback {

        private String productId;
        private String storehouseId;
        private String password;

        /**
         * The values are fixed at construction, so later changes to the outer fields do not affect
         * a request already made.
         */
        public AddCartCallback(final String productId, final String storehouseId, @Nullable final String password) {
            this.productId = productId;
            this.storehouseId = storehouseId;
            this.password = password;
        }

        @Override
        public void onResponse(String res) {
            try {
                JSONObject json = new JSONObject(res);
                // handleResponse shows any error toast, and it also handles the login case.
                boolean success = handleResponse(activity, json, true);
                if (success) {
                    // Loading stays visible across the chain because CheckoutCallback hides it
                    // when its own response arrives.
                    ApiClient.execute(new ApiTask(), new CheckoutCallback(storehouseId));
                } else {
                    hideLoading();
                }
            } catch (Exception e) {
                e.printStackTrace();
                hideLoading();
                Toast.makeText(activity, "结算失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            showLoading();
            final ApiRequest apiRequest = new ApiRequest("mobileapi.cartgroupbuy.addCart")
                    .addParam("product_id", productId);
            if (TextUtils.isEmpty(password)) {
                apiRequest.addParam("czis_groupbuy", "1");
            } else {
                apiRequest.addParam("czis_groupbuy", "2")
                        .addParam("czgroupbuy_password", password);
            }
            return apiRequest;
        }
    }

    /**
     * Requests a fast-buy checkout for the group code and storehouse, then opens the checkout
     * screen with the returned order data.
     */
    class CheckoutCallback implements ApiCallback {

        private String storehouseId;

        public CheckoutCallback(final String storehouseId) {
            this.storehouseId = storehouseId;
        }

        @Override
        public void onResponse(String res) {
            // Loading is hidden first, so it clears on success, failure and parse errors alike.
            hideLoading();
            try {
                JSONObject json = new JSONObject(res);
                if ("succ".equals(json.optString("rsp"))
                        && !json.isNull("data")) {
                    json = json.optJSONObject("data");
                    // The coupon list is passed on as a JSON string, or as "" when the response
                    // has none.
                    String couponData = "";
                    if (json.optJSONArray("coupon_lists") != null)
                        couponData = json.optJSONArray("coupon_lists").toString();
                    // A one-element "tip" array is added to the data, holding the storehouse id
                    // and an empty name, before the data is forwarded.
                    JSONObject tipObj = new JSONObject();
                    tipObj.put("tip_id", json.optString("storehouse_id"));
                    tipObj.put("tip_name", "");
                    JSONArray tipArray = new JSONArray();
                    tipArray.put(0, tipObj);
                    json.put("tip", tipArray);
                    // The data, coupons and a "true" value go to screen 406 with request code 200.
                    startActivityForResult(AgentActivity
                            .newIntent(
                                    GroupBuyDetailActivity.this.activity,
                                    406)
                            .putExtra("com.drararia.westore.EXTRA_DATA",
                                    json.toString())
                            .putExtra("com.drararia.westore.COUPON_DATA",
                                    couponData)
                            .putExtra("com.drararia.westore.EXTRA_VALUE", "true"), 200);
                } else {
                    // Any non-null "data" is used as the message text.
                    String message = json.isNull("data") ? "" : json
                            .optString("data");
                    // "user_info_error" brings up a dialog that carries OpenMemberListListener;
                    // any other "fail" shows the message as a toast, and other rsp values do
                    // nothing.
                    if ("fail".equals(json.optString("rsp"))
                            && "user_info_error".equals(json.optString("res"))) {
                        DialogUtil.showDialog(activity, message, "Cancel", "OK",
                                null, new OpenMemberListListener(), false, null);
                    } else if ("fail"
                            .equals(json.optString("rsp"))) {
                        Toast.makeText(GroupBuyDetailActivity.this.activity,
                                message, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            // groupCode is read from the outer field here, not from the AddCartCallback that
            // started this request.
            showLoading();
            return new ApiRequest("mobileapi.cartgroupbuy.checkout").addParam(
                    "isfastbuy", "true").addParam("czgroupbuy", groupCode)
                    .addParam("storehouse_id", storehouseId);
        }
    }

    class OpenMemberListListener implements View.OnClickListener {

        /**
         * Used by the checkout error dialog to open screen 400.
         */
        @Override
        public void onClick(View view) {
            startActivity(AgentActivity.newIntent(getActivity(), 400));
        }
    }


    private void showLoading() {
        // The update is posted to the UI thread, so it may be called from any thread;
        // getActivity() must be non-null, which means the fragment must still be attached.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideLoading() {
        // Mirrors showLoading and has the same thread and attachment rules.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    private class DelFavCallback implements ApiCallback {

        private String goodsId;

        public DelFavCallback(final String goodsId) {
            this.goodsId = goodsId;
        }

        @Override
        public void onResponse(String res) {
            onPageHidden();
            try {
                JSONObject json = new JSONObject(res);
                // The flag and icon change only after checkResponse accepts the reply.
                if (ApiClient.checkResponse(activity, json)) {
                    ApiClient.showToast(activity, json.optString("data"));
                    isFaved = false;
                    ((ImageButton) findViewById(R.id.goods_detail_like))
                            .setImageResource(R.drawable.icon_collection);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            sendStopMessage();
            ApiRequest request = new ApiRequest("mobileapi.member.del_fav");
            request.addParam("gid", goodsId);
            return request;
        }

    }


    /**
     * 添加为心愿单
     */
    private class AddFavCallback implements ApiCallback {

        private String goodsId;

        public AddFavCallback(final String goodsId) {
            this.goodsId = goodsId;
        }

        @Override
        public ApiRequest buildRequest() {
            sendStopMessage();
            ApiRequest request = new ApiRequest("mobileapi.member.add_fav");
            request.addParam("gid", goodsId);
            return request;
        }

        @Override
        public void onResponse(String res) {
            onPageHidden();
            try {
                JSONObject json = new JSONObject(res);
                // The flag and icon change only after checkResponse accepts the reply.
                if (ApiClient.checkResponse(activity, json)) {
                    ApiClient.showToast(activity, json.optString("data"));
                    isFaved = true;
                    ((ImageButton) findViewById(R.id.goods_detail_like))
                            .setImageResource(R.drawable.icon_collectioned);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 公共方法,解析response，判断接口是否调用成功
     *
     * @param ctx
     * @param json
     * @param isToast 是否需要弹出toast对话框
     * @return false 失败 true 成功
     */
    public boolean handleResponse(Context ctx, JSONObject json, boolean isToast) {
        // Null fails and rsp "succ" succeeds. A "need_login" result opens screen 262, marks the
        // user logged out, clears the user data and fails without a toast.
        if (json == null) {
            return false;
        }
        if ("succ".equals(json.optString("rsp"))) {
            return true;
        } else {
            if (TextUtils.equals(json.optString("res"), "need_login")) {
                ctx.startActivity(AgentActivity.newIntent(ctx, 262));
                AgentApplication.getUserInfoFrom(ctx).setLoggedIn(false);
                AgentApplication.getUserInfoFrom(ctx).setData((JSONObject) null);
                return false;
            }
            // When toasts are on, JSON data shows its "msg" field: data {"msg":"x"} toasts x,
            // while plain text such as "sold out" is toasted as it is, each passed through
            // formatMessage.
            String errorMsg = json.isNull("data") ? "" : json.optString("data");
            if (!TextUtils.isEmpty(errorMsg) && isToast) {
                try {
                    JSONObject errorJson = new JSONObject(errorMsg);
                    Toast.makeText(ctx, StringUtils.formatMessage(errorJson.optString("msg")),
                            Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(ctx, StringUtils.formatMessage(errorMsg),
                            Toast.LENGTH_LONG).show();
                }
            }

        }
        return false;
    }


    @Override
    public String getShareTitle() {
        // Returns "" until the detail carries a non-empty "name", which keeps the share popup
        // closed.
        if (groupDetail != null && StringUtils.isNotEmpty(groupDetail.optString("name"))) {
            return "【熊团长邀你组团啦】" + groupDetail.optString("name");
        }
        return "";
    }

    @Override
    public String getShareImageUrl() {
        // Returns "" until the detail carries a non-empty "image".
        if (groupDetail != null && StringUtils.isNotEmpty(groupDetail.optString("image"))) {
            return groupDetail.optString("image");
        }
        return "";
    }

    @Override
    public String getShareImagePath() {
        // Returns null rather than "" when there is no image, and otherwise the encoded image URL.
        final String url = getShareImageUrl();
        if (!TextUtils.isEmpty(url)) {
            return UrlUtils.encode(url);
        }
        return null;
    }

    @Override
    public String getShareUrl() {
        // Builds the link from goods_id and appends the group code as groupbuycode; it is "" while
        // goods_id is missing.
        if (groupDetail != null && StringUtils.isNotEmpty(groupDetail.optString("goods_id"))) {
            return String.format("http://www.shop.example/custom/b2c/view/wap/goods/groupbuy.html?&goods_id=%s", groupDetail.optString("goods_id")) + "&groupbuycode=" + groupCode;
        }
        return "";
    }

    @Override
    public String getShareText() {
        // Needs only "name"; for a price of 9.9 the text begins "【9.9元】", and a missing price
        // leaves the brackets around "元" alone.
        if (groupDetail != null && StringUtils.isNotEmpty(groupDetail.optString("name"))) {
            return "【" + groupDetail.optString("groupBuyPrice") + "元】" + groupDetail.optString("name");
        }
        return "";
    }
}
