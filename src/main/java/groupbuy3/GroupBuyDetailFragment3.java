/*
 * Shows one group-buy order of the current user, with related goods details, inside a
 * pull-to-refresh scroll view. onCreateView reads a password and a goods id from the host
 * activity's intent and prepares image options. onViewCreated binds the views, sends the group-buy
 * detail request and starts a one-second countdown thread. MyGroupBuyDetailTask fills the header,
 * member rows, open-place texts, step dots and status sections, and installs the Handler that the
 * thread messages to tick the shared days, hours, minutes and seconds fields. Other ApiCallback
 * classes bind goods details, SKU changes, comments and price alerts, and most of them drop their
 * response once paused is set.
 */
package groupbuy3;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.DetailMainRefreshScrollView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment2;
import com.drararia.westore.TimeUtils;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.gooddetail.GoodDetailTabs;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;
import com.drararia.westore.ui.AlertPopup;
import com.drararia.westore.ui.CustomViewPager;
import com.drararia.westore.ui.ViewPagerIndicator;
import com.drararia.westore.ui.pullableview.Pullable;
import com.drararia.westore.widget.ImageCycleView;

import adapter.FragmentListAdapter;
import adapter.FragmentListPagerAdapter;
import adapter.ItemFragmentPagerAdapter;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

import app.filter.SpecSelectPopup;

import app.model.StringUtils;

import session.AppSession;

import goodsdetail.BigImageFragment;
import goodsdetail.BrandLinkFragment;
import goodsdetail.GoodsGridFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the three interfaces named here, the fragment also receives view clicks: onViewCreated
 * registers it with setOnClickListener, and onClick hands any id it does not handle to the base
 * class. The scroll callback reports the threshold state, the Pullable callbacks change the footer
 * hint, and the SKU callback takes the choice made in the spec popup.
 */
public class GroupBuyDetailFragment3 extends BaseFragment2 implements DetailMainRefreshScrollView.OnScrollChangedListener, Pullable,
        SpecSelectPopup.OnSkuSelectedListener {
    protected WeakReference<View> viewRef;
    /**
     * Target of selectTab(1), called from loadMore and from the intro button. It is set through
     * the one-argument constructor or setDetailListener. loadMore checks it for null, but the
     * intro button case in onClick does not.
     */
    private GoodDetailTabs listener = null;
    private LayoutInflater inflater = null;

    private ItemFragmentPagerAdapter imageAdapter = null;
    private TextView loadStateText = null;
    /**
     * onCreateView sets this to an empty object, so getDetailData and the click helpers see a
     * non-null value before any goods response arrives. GoodsDetailTask then replaces it with the
     * response's "data" node.
     */
    private JSONObject detailData = null;
    private ImageView brandLogo = null;
    private TextView brandNameText = null;
    /**
     * The application's AppSession is used here as an image loader through displayImage(view,
     * url). It is also handed to the grid and brand-link fragments so that they load their images
     * the same way.
     */
    private AppSession imageLoader = null;
    private ViewPager imagePager = null;
    private TextView priceText = null;
    private TextView threePriceText = null;
    private TextView marketPriceText = null;
    private DetailMainRefreshScrollView scrollView = null;
    private TextView titleText = null;
    private ImageView viewpointIcon = null;
    private TextView viewpointText = null;
    private LinearLayout goodsInfoLayout = null;
    private TextView warnText = null;
    private LinearLayout giftImageLayout = null;
    private LinearLayout couponLayout = null;
    private LinearLayout couponSection = null;
    private LinearLayout giftSection = null;
    private TextView descText = null;
    private ImageView expandIcon = null;
    /**
     * Holds the description state that toggleDescription flips. onClick passes in the current
     * value, and the method stores its opposite before the animation runs.
     */
    private boolean expanded = false;
    private TextView commentCountText = null;
    private ImageView brandLogo2 = null;
    private TextView brandTitleText = null;
    private TextView brandDescText = null;
    private CustomViewPager rateViewPager = null;
    private LinearLayout rateLayout = null;
    private FragmentListPagerAdapter rateAdapter = null;
    private List<Fragment> rateFragments = null;
    private ImageView brandImageIcon = null;
    private TextView brandCountText = null;
    private CustomViewPager brandViewPager = null;
    private FragmentListAdapter brandAdapter = null;
    private List<Fragment> brandFragments = null;
    private LinearLayout brandSection = null;
    private DataLoadListener dataLoadListener = null;
    private ImageView commentIcon = null;
    private TextView commentTitleText = null;
    /**
     * Copied from the goods data's "cheap_warn" with a default of false. The price-alert click
     * reads it to choose between the delete request and the add request. Neither request writes it
     * back.
     */
    private boolean cheapWarn = false;
    private LinearLayout commentLayout = null;
    private LinearLayout commentLayout2 = null;
    private LinearLayout commentSection2 = null;
    private TextView commentNameText = null;
    private TextView commentName2Text = null;
    private TextView commentContentText = null;
    private TextView commentContent2Text = null;
    private ImageView commentImage = null;
    private ImageView commentImage2 = null;
    private TextView commentTimeText = null;
    private TextView commentTime2Text = null;
    private ScrollStateListener scrollListener = null;
    private int pageSize = 2;
    private ViewPagerIndicator goodsIndicator = null;
    private ViewPagerIndicator rateIndicator = null;
    private ViewPagerIndicator brandIndicator = null;
    private LinearLayout promoLayout = null;
    /**
     * Set by CommentsTask to the number of comments returned. openCommentList does nothing while
     * this is below 1.
     */
    private int commentCount = 0;
    private RelativeLayout emptyView = null;
    /**
     * Caps the banner at six pictures. bindGoodsData counts the goods images against it, and
     * SpecProductTask counts distinct spec image URLs against it.
     */
    private static final int MAX_IMAGES = 6;
    private ImageView brandImage1 = null;
    private ImageView brandImage2 = null;
    /**
     * The SKU whose prices, weight, shipping and specs are shown. bindGoodsData sets it to the SKU
     * flagged is_default, onSkuSelected sets it to the one matching the chosen key, and
     * SpecProductTask writes "store" into it.
     */
    private JSONObject selectedSku = null;
    private JSONArray skuArray = null;
    private TextView weightText = null;
    private TextView countryText = null;
    private TextView storehouseText = null;
    private TextView shippingPriceText = null;
    private RelativeLayout specLayout;
    private LinearLayout specLabelLayout;
    private TextView specNameText = null;
    private TextView specValueText = null;
    /**
     * Starts as the goods data's product_id. onSkuSelected overwrites it with the chosen key, and
     * getProductId returns whichever value came last.
     */
    private String productId;
    private String threeFlag;
    /**
     * The current banner URLs, in display order. They are replaced as a whole, and only when a new
     * non-empty list is built, so getFirstImageUrl keeps the older first URL if a response has no
     * images.
     */
    private ArrayList<String> imageUrls = new ArrayList<String>();
    private List<BigImageFragment> bannerItems = null;
    private SkuChangeListener skuListener = null;
    /**
     * Set in onDestroyView and cleared in onResume. While it is true, the response handlers that
     * check it return before touching views that belong to a destroyed layout.
     */
    private boolean paused = false;
    private ImageView extraIcon = null;
    private TextView shippingInfoText;
    private TextView shippingNoteText;
    private View shippingLayout;
    private TextView brandLabel;
    private RelativeLayout brandLayout;


    /**
     * The framework needs a public no-argument constructor to re-create the fragment. An instance
     * built this way has no listener until setDetailListener is called.
     */
    public GroupBuyDetailFragment3() {
    }

    /**
     * The listener is kept only in a field and not in the fragment's arguments, so an instance the
     * system re-creates through the no-argument constructor starts without it. The annotation
     * silences the lint check for that.
     */
    @SuppressLint("ValidFragment")
    public GroupBuyDetailFragment3(GoodDetailTabs listener) {
        this.listener = listener;
    }

    /**
     * Clearing paused lets the response handlers that check it bind data again.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    /**
     * Marking the fragment paused keeps late responses away from views that are being torn down.
     * Interrupting the thread wakes it from Thread.sleep with InterruptedException, and
     * startCountdown's loop breaks on that. An interrupt that arrives between sleeps leaves the
     * flag set, so the next sleep throws at once.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        paused = true;
        if (countdownThread != null) {
            countdownThread.interrupt();
        }
    }

    /**
     * Only inflation and state setup happen here; the views are looked up in onViewCreated. The
     * image options give the group picture and member avatars the account avatar as their loading,
     * empty-URI and failure image, cache in memory and on disk, honour EXIF rotation and decode as
     * RGB_565.
     */
    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container,
                                          android.os.Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_group_status_main, null);
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.account_avatar)
                .showImageForEmptyUri(R.drawable.account_avatar)// 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.account_avatar) // 设置图片加载或解码过程中发生错误显示的图片
                .imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
                .considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
                .build();
        // The password extra is the only parameter MyGroupBuyDetailTask sends. The goods id read
        // from the intent is a starting value, and the group-buy response replaces it when the
        // response carries goods_id.
        password = activity.getIntent().getStringExtra("com.drararia.westore.EXTRA_VALUE");
        isShow = activity.getIntent().getBooleanExtra("is_show", false);
        this.goodsId = getActivity().getIntent().getStringExtra("com.drararia.westore.EXTRA_CLASS_ID");
        detailData = new JSONObject();
        // This must run before any bind code. bindGoodsData, the comment views and the grid
        // fragments all display images through this session object.
        imageLoader = ((AgentApplication) activity.getApplication()).getAppSession();
        this.inflater = LayoutInflater.from(activity);
        return view;

    }

    @Override
    public void createContentView(android.view.LayoutInflater inflater, android.view.ViewGroup container,
                                  android.os.Bundle savedInstanceState) {

    }

    public void setDataLoadListener(DataLoadListener dataLoadListener) {
        this.dataLoadListener = dataLoadListener;
    }

    /**
     * Moves the inner refreshable ScrollView, not the pull-to-refresh wrapper. Before
     * onViewCreated, scrollView is null and the call does nothing.
     */
    public void scrollToTop() {
        if (this.scrollView != null) {
            this.scrollView.getRefreshableView().scrollTo(0, 0);
        }
    }

    /**
     * Reads getScrollY of the wrapper view itself, while scrollToTop moves the inner refreshable
     * view. Before onViewCreated it returns 0.
     */
    public float getScrollOffset() {
        return (this.scrollView != null) ? this.scrollView.getScrollY() : 0;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This fragment becomes the scroll listener, so onScrollChanged drives scrollListener. The
        // refresh listener below routes the two pull directions.
        this.scrollView = (DetailMainRefreshScrollView) view.findViewById(R.id.scroll_view);
        this.scrollView.setOnScrollChanged(this);
        this.scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Pulling from the end switches the listener to tab 1. Pulling from the start
                // issues no request; reloadDetail only calls onRefreshComplete() on the scroll view.
                if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                    loadMore();
                } else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                    reloadDetail();
                }
            }

        });
        // This is the footer hint that showPullUpHint puts back after showReleaseHint has changed
        // it.
        this.loadStateText = (TextView) view.findViewById(R.id.loadstate);
        this.loadStateText.setText("上拉查看图文详情");

        this.priceText = (TextView) view.findViewById(R.id.tv_price);

        this.marketPriceText = (TextView) view.findViewById(R.id.tv_market_price);

        this.emptyView = (RelativeLayout) view.findViewById(R.id.empty_view);
        // The empty view starts hidden. MyGroupBuyDetailTask.buildRequest shows it while the
        // request runs, and a response that passes checkResponse hides it again.
        this.emptyView.setVisibility(View.GONE);

        // These four texts are written only by the timer handler that a group-buy response
        // installs, once per tick.
        this.dayText = (TextView) view.findViewById(R.id.day);
        this.hourText = (TextView) view.findViewById(R.id.hour);
        this.minuteText = (TextView) view.findViewById(R.id.minute);
        this.secondText = (TextView) view.findViewById(R.id.second);

        playGoLayout = (LinearLayout) view.findViewById(R.id.play_go);
        playToLayout = (RelativeLayout) view.findViewById(R.id.play_to);
        // Both play areas go through onClick to showGroupBuyDialog.
        playGoLayout.setOnClickListener(this);
        playToLayout.setOnClickListener(this);

        lastTimeLayout = (LinearLayout) view.findViewById(R.id.time_last);
        groupNameText = (TextView) view.findViewById(R.id.tv_group_purchase_name);
        memberCountText = (TextView) view.findViewById(R.id.tv_member_count);
        groupImage = (ImageView) view.findViewById(R.id.iv_group_purchase_pic);
        membersLayout = (LinearLayout) view.findViewById(R.id.ll_members);

        pendingText = (TextView) view.findViewById(R.id.text_fing);
        ingText = (TextView) view.findViewById(R.id.text_ing);

        failLayout = (LinearLayout) view.findViewById(R.id.text_fail);
        failRedText = (TextView) view.findViewById(R.id.text_fail_red);
        successLayout = (LinearLayout) view.findViewById(R.id.text_scu);
        ingNumText = (TextView) view.findViewById(R.id.text_ing_num);
        failNumText = (TextView) view.findViewById(R.id.text_fail_num);
        statusLayout = (LinearLayout) view.findViewById(R.id.mygroupbuy_status);
        payStatusLayout = (LinearLayout) view.findViewById(R.id.ll_pay_status_text);



        statusText = (TextView) view.findViewById(R.id.mygroupbuy_status_scu);
        numIcon = (ImageView) view.findViewById(R.id.iv_num);
        overTimeText = (TextView) view.findViewById(R.id.time_over);

        step1Dot = (TextView) view.findViewById(R.id.num);
        step1Text = (TextView) view.findViewById(R.id.num_text);
        step2Dot = (TextView) view.findViewById(R.id.num2);
        step2Text = (TextView) view.findViewById(R.id.num2_text);
        step3Dot = (TextView) view.findViewById(R.id.num3);
        step3Text = (TextView) view.findViewById(R.id.num3_text);

        // MyGroupBuyDetailTask both builds the request, through buildRequest, and handles the
        // reply, through onResponse. This is the only request this method starts.
        ApiClient.execute(new ApiTask(), new ApiCallback[]{new MyGroupBuyDetailTask()});
        // The thread starts before the response has set timerHandler. Until then each tick fails
        // inside the thread's generic catch and the loop carries on, so the display starts
        // updating with the first tick after the response arrives.
        startCountdown();

    }

    public void setDetailListener(GoodDetailTabs listener) {
        this.listener = listener;
    }

    public void reloadDetail() {
        this.scrollView.onRefreshComplete();
    }

    /**
     * Without a listener nothing happens, and onRefreshComplete() is not called either.
     */
    public void loadMore() {
        if (this.listener != null) {
            // The pull state is ended before the tab switch, so the footer does not stay in its
            // refreshing state when the user comes back to this tab.
            this.scrollView.onRefreshComplete();
            this.listener.selectTab(1);
        }
    }

    /**
     * Pullable callback that sets the pull-up text, the same text set in onViewCreated.
     * showReleaseHint below swaps in the release text once the pull has gone far enough.
     */
    @Override
    public void showPullUpHint() {
        this.loadStateText.setText("上拉查看图文详情");
    }

    @Override
    public void showReleaseHint() {
        this.loadStateText.setText("释放查看图文详情");
    }

    @Override
    public void handleMessage2(int what, Message msg) {
    }

    public void setScrollListener(ScrollStateListener listener) {
        this.scrollListener = listener;
    }

    /**
     * The threshold is dpToPx(screenWidth), which treats the width as dp. Past it,
     * onScrollPastThreshold fires on every scroll event, not only when the threshold is crossed.
     */
    @Override
    public void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy) {
        // The threshold is worked out again on every scroll event. The listener receives
        // onScrollTop when y is at or below the threshold, and onScrollPastThreshold when y is
        // above it.
        int headHeight = StringUtils.dpToPx(activity, (float) AgentApplication.screenWidth);
        if (this.scrollListener != null) {
            if (y > headHeight) {
                this.scrollListener.onScrollPastThreshold();
            } else {
                this.scrollListener.onScrollTop();
            }
        }
    }

    /**
     * Handles the goods detail reply. It hides the page through the base class, drops the result
     * if paused, keeps the "data" node, notifies dataLoadListener and then binds the views. The
     * refresh flag is stored but onResponse does not read it.
     */
    class GoodsDetailTask implements ApiCallback {
        private boolean refresh = true;

        public GoodsDetailTask(boolean refresh) {
            this.refresh = refresh;
        }

        @Override
        public void onResponse(String json) {
            // onPageHidden runs before the paused check, so it is called even for a reply that is
            // then dropped.
            onPageHidden();
            if (paused)
                return;
            try {
                JSONObject respJson = new JSONObject(json);
                if (ApiClient.checkResponse(activity, respJson)) {
                    detailData = respJson.optJSONObject("data");
                    // The listener runs before bindGoodsData, so at that point detailData already
                    // holds the new node while the views still show the old values.
                    if (GroupBuyDetailFragment3.this.dataLoadListener != null) {
                        dataLoadListener.onDataLoaded();
                    }
                    bindGoodsData();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            // goodsId may already have been replaced by the group-buy response's goods_id, so that
            // is the value this request sends.
            ApiRequest request = new ApiRequest("mobileapi.groupbuy.get_goods_detail");
            request.addParam("goods_id", goodsId);
            return request;
        }
    }

    public JSONObject getDetailData() {
        return detailData;
    }

    public void setSkuListener(SkuChangeListener listener) {
        this.skuListener = listener;
    }

    /**
     * Binds one goods detail node onto the page, section by section. It reads goods.item and
     * returns at once when that item is missing, leaving every view and productId as they were.
     * Each later section handles its own missing or empty data, mostly by hiding its views. The
     * sections run in order: brand, brand goods, banner, countdown, default SKU, origin and
     * storehouse, title, info rows, warning, gifts, coupons, rate pages and brand links, ending
     * with the cheap_warn flag.
     */
    @SuppressLint("SetTextI18n")
    private void bindGoodsData() {
        JSONObject goodsNode = this.detailData.optJSONObject("goods");
        JSONObject item = goodsNode.optJSONObject("item");
        if (item == null)
            return;

        // product_id comes from the top level of detailData, not from the item. addPriceAlert and
        // removePriceAlert read the same key again.
        this.productId = this.detailData.optString("product_id");
         this.threeFlag = item.optString("three_flag");

        // With a brand node, both logos and both name texts are filled and the description shows
        // only when non-empty; optString returns "" for a missing key, so a missing description is
        // hidden too. Without a brand node, the brand block, its label and both thumbnails are
        // hidden.
        JSONObject brand = item.optJSONObject("brand");
        if (brand != null) {
            this.imageLoader.displayImage(this.brandLogo, brand.optString("logo_src"));
            this.imageLoader.displayImage(this.brandLogo2, brand.optString("logo_src"));
            this.brandNameText.setText(brand.optString("brand_name"));
            this.brandTitleText.setText(brand.optString("brand_name"));
            if (!"".equals(brand.optString("brand_desc"))) {
                brandDescText.setVisibility(View.VISIBLE);
                brandDescText.setText(brand.optString("brand_desc"));
            } else {
                brandDescText.setVisibility(View.GONE);
            }
        } else {
            brandLayout.setVisibility(View.GONE);
            brandLabel.setVisibility(View.GONE);
            this.brandImage1.setVisibility(View.GONE);
            this.brandImage2.setVisibility(View.GONE);
        }

        // 品牌的商品
        JSONArray brand_goods = detailData.optJSONArray("brand_goods");
        // Fills up to two thumbnails from brand_goods. With one entry, the first thumbnail shows
        // it and the second is hidden. With two or more, both show and any further entries are
        // ignored. Tapping a thumbnail opens NewGoodsDetailActivity with that entry's goods_id as
        // the class id extra.
        if (brand_goods != null && brand_goods.length() > 0) {
            if (brand_goods.length() > 0) {
                JSONObject imgNode1 = brand_goods.optJSONObject(0);
                this.imageLoader.displayImage(this.brandImage1, imgNode1.optString("image_default"));

                final String url1 = imgNode1.optString("goods_id");

                this.brandImage1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(activity, NewGoodsDetailActivity.class);
                        intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", url1);
                        activity.startActivity(intent);
                    }
                });

                if (brand_goods.length() > 1) {
                    JSONObject imgNode2 = brand_goods.optJSONObject(1);
                    this.imageLoader.displayImage(this.brandImage2, imgNode2.optString("image_default"));
                    final String url2 = imgNode2.optString("goods_id");

                    this.brandImage2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(activity, NewGoodsDetailActivity.class);
                            intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", url2);
                            activity.startActivity(intent);
                        }
                    });
                } else {
                    this.brandImage2.setVisibility(View.GONE);
                }
            } else {
                this.brandImage1.setVisibility(View.GONE);
                this.brandImage2.setVisibility(View.GONE);
            }
        } else {
            this.brandImage1.setVisibility(View.GONE);
            this.brandImage2.setVisibility(View.GONE);
        }

        // Collects up to MAX_IMAGES big_url values and builds the same number of banner fragments.
        // With 8 images, 6 URLs and 6 fragments are kept. imageUrls changes only when the
        // collected list is non-empty.
        JSONArray imageArray = item.optJSONArray("item_imgs");
        ArrayList<String> list = new ArrayList<String>();
        if (imageArray != null && imageArray.length() > 0) {
            for (int i = 0; i < imageArray.length(); i++) {
                JSONObject imgNode = imageArray.optJSONObject(i);
                if (list.size() < MAX_IMAGES) {
                    list.add(imgNode.optString("big_url"));
                }
            }
            if (list.size() > 0) {
                imageUrls.clear();
                imageUrls.addAll(list);
            }

            bannerItems.clear();

            for (int i = 0; i < imageArray.length(); i++) {
                if (i < MAX_IMAGES) {
                    JSONObject imgNode = imageArray.optJSONObject(i);
                    BigImageFragment bf = new BigImageFragment(imgNode.optString("big_url"));
                    bannerItems.add(bf);
                }
            }

            this.imageAdapter.setItems(bannerItems);
            this.goodsIndicator.setCount(bannerItems.size());
            // addOnPageChangeListener adds to the pager's listeners, so each bind adds one more.
            // They all set the same indicator page, so the extra ones repeat the same setSelected
            // call.
            this.imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int currentItem) {
                    goodsIndicator.setSelected(currentItem);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float offset, int offsetPixels) {
                }
            });
        }

        // The end time and the server time share one unit, and the difference is multiplied by
        // 1000 before TimeUtils splits it into the four fields that tickCountdown decrements. The
        // server's own time is used rather than the device clock.
        remainingMillis = (detailData.optLong("czgroupbuy_end") - detailData.optLong("system_time")) * 1000;
        days = TimeUtils.getDays(remainingMillis);
        hours = TimeUtils.getHours(remainingMillis);
        minutes = TimeUtils.getMinutes(remainingMillis);
        seconds = TimeUtils.getSeconds(remainingMillis);

        // Replaces timerHandler, and the countdown thread reads the field on every pass, so ticks
        // go to this handler from then on. It shows the values without padding. It stops the
        // thread at 0 days, 0 hours, 0 minutes and 1 second or less, or once the days drop below
        // zero.
        timerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    tickCountdown();
                    GroupBuyDetailFragment3.this.dayText.setText(days + "");
                    GroupBuyDetailFragment3.this.hourText.setText(hours + "");
                    GroupBuyDetailFragment3.this.minuteText.setText(minutes + "");
                    GroupBuyDetailFragment3.this.secondText.setText(seconds + "");

                    if (days < 0 || (days == 0 && hours == 0 && minutes == 0 && seconds <= 1)) {
                        timerRunning = false;
                    }
                }
            }
        };

        // Every SKU flagged is_default is assigned in turn, so the last flagged one wins. If none
        // is flagged, selectedSku keeps its earlier value, which is null on the first bind.
        this.skuArray = item.optJSONArray("skus");
        if (this.skuArray != null && this.skuArray.length() > 0) {
            for (int i = 0; i < skuArray.length(); i++) {
                JSONObject skuNode = skuArray.optJSONObject(i);
                if (skuNode.optBoolean("is_default")) {
                    this.selectedSku = skuArray.optJSONObject(i);
                }
            }
        }

        if (selectedSku != null) {
            this.priceText.setText(selectedSku.optString("czgroupbuy_price"));
            // The bracketed text joins currency type and price, for example "(" + currency + price
            // + ")". It is written only when three_flag is "yes" and both parts are non-empty, and
            // the view ends up hidden in both branches here. SpecProductTask is where it can
            // become visible.
            if ("yes".equals(this.selectedSku.optString("three_flag")) && StringUtils.isNotEmpty(selectedSku.optString("three_price"))
                    && StringUtils.isNotEmpty(selectedSku.optString("three_currency_type"))) {
                threePriceText.setText("(" + this.selectedSku.optString("three_currency_type") + selectedSku.optString("three_price") + ")");
                threePriceText.setVisibility(View.GONE);
            } else {
                threePriceText.setVisibility(View.GONE);
            }
            // A market_price that is not a number, including an empty string, leaves 0, so the "￥"
            // text is not written. The view is hidden in both branches.
            Double marketPrice = 0.0d;
            try {
                marketPrice = Double.valueOf(selectedSku.optString("market_price"));
            } catch (NumberFormatException nfe) {
            }
            if (marketPrice > 0) {
                marketPriceText.setText("￥" + selectedSku.optString("market_price"));
                marketPriceText.setVisibility(View.GONE);
            } else {
                marketPriceText.setVisibility(View.GONE);
            }
            // A weight that cannot be parsed is shown as formatPrice(0) followed by "kg".
            Double weight = 0.0d;
            try {
                weight = Double.valueOf(selectedSku.optString("weight"));
            } catch (NumberFormatException nfe) {
            }
            this.weightText.setText(StringUtils.formatPrice(weight) + "kg");
            // Three cases. A non-empty price other than "0", with three_post_flag not "true",
            // shows that price: "0.00" is not "0", so it is shown as ￥ 0.00. An empty price with
            // the flag not "true" shows the fixed 10.00 text. A price of "0", or a flag of "true",
            // hides the block and sets the free-shipping text.
            String shippingPrice = selectedSku.optString("shipping_price");
            if (StringUtils.isNotEmpty(shippingPrice) && !"0".equals(shippingPrice) && !"true".equals(selectedSku.optString("three_post_flag"))) {
                this.shippingPriceText.setText("运费：￥ " + shippingPrice);
                this.shippingLayout.setVisibility(View.VISIBLE);

            } else if (!"0".equals(shippingPrice) && !"true".equals(selectedSku.optString("three_post_flag"))) {
                this.shippingLayout.setVisibility(View.VISIBLE);
                this.shippingPriceText.setText("运费：￥ 10.00");
            } else {
                this.shippingLayout.setVisibility(View.GONE);
                this.shippingPriceText.setText("运费：包邮");
            }
            // Spec names are joined with tabs and values with commas. For example, [{color, red},
            // {size, L}] gives "color\tsize" and "red,L". With no spec values, both spec rows are
            // hidden instead.
            JSONArray sepcValueArray = selectedSku.optJSONArray("spec_values");
            if (sepcValueArray != null && sepcValueArray.length() > 0) {
                String valueText = "";
                String nameText = "";
                for (int i = 0; i < sepcValueArray.length(); i++) {
                    JSONObject specNode = sepcValueArray.optJSONObject(i);
                    if (i == 0) {
                        nameText = specNode.optString("spec_name");
                        valueText = specNode.optString("spec_value");
                    } else {
                        nameText = nameText + "\t" + specNode.optString("spec_name");
                        valueText = valueText + "," + specNode.optString("spec_value");
                    }
                }
                if (!TextUtils.isEmpty(nameText)) {
                    this.specNameText.setText(nameText);
                }
                if (!TextUtils.isEmpty(valueText)) {
                    this.specValueText.setText(valueText);
                }
            } else {
                this.specLayout.setVisibility(View.GONE);
                this.specLabelLayout.setVisibility(View.GONE);
            }
        } else {
            // With no SKU at all, the price shows a fixed "unknown" text, and the weight, shipping
            // and spec views keep their earlier content.
            priceText.setText("未知");
        }
        boolean postThree = selectedSku != null && "true".equals(selectedSku.optString("three_post_flag"));
        // Foreign origin needs a non-empty czcountry_name and a country_code above 1; the name is
        // shown followed by a "to China" suffix, together with shipping_info. Any other case shows
        // the domestic text and hides the shipping block. That step comes after the SKU shipping
        // step, so it overrides a shipping block made visible there.
        int countryCode = item.optInt("country_code");
        if (StringUtils.isNotEmpty(item.optString("czcountry_name")) && countryCode > 1) {
            this.countryText.setText(item.optString("czcountry_name") + "至中国");
            this.countryText.setVisibility(View.VISIBLE);
            this.shippingInfoText.setText(item.optString("shipping_info"));
        } else {
            this.countryText.setText("国内");
            this.shippingNoteText.setText("优品汇.3日达满199全国包邮");
            this.countryText.setVisibility(View.VISIBLE);
            this.shippingLayout.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(item.optString("storehouse_name"))) {
            this.storehouseText.setText(item.optString("storehouse_name"));
            this.storehouseText.setVisibility(View.VISIBLE);
        } else {
            this.storehouseText.setVisibility(View.GONE);
        }

        this.titleText.setText(item.optString("title"));
        String viewpoint = item.optString("viewpoint");
        if (StringUtils.isNotEmpty(viewpoint)) {
            this.viewpointText.setText(viewpoint);
            this.viewpointText.setVisibility(View.VISIBLE);
        } else {
            this.viewpointText.setVisibility(View.GONE);
        }
        JSONArray goodsInfo = detailData.optJSONArray("goods_info");
        if (goodsInfo != null && goodsInfo.length() > 0) {
            this.goodsInfoLayout.removeAllViews();
            for (int i = 0; i < goodsInfo.length(); i++) {
                JSONObject infoNode = goodsInfo.optJSONObject(i);
                View goodsInfoItem = inflater.inflate(R.layout.layout_goods_info, null);
                ((TextView) goodsInfoItem.findViewById(R.id.tv_group_content)).setText(infoNode.optString("group_content"));
                this.goodsInfoLayout.addView(goodsInfoItem);
            }
            this.goodsInfoLayout.setVisibility(View.GONE);
        } else {
            this.goodsInfoLayout.setVisibility(View.GONE);
        }
        // isNull catches an explicit JSON null before optString would turn it into the text
        // "null". An empty string is hidden as well.
        JSONObject warnInfo = detailData.optJSONObject("warn_info");
        if (warnInfo != null && !warnInfo.isNull("group_content")) {
            String content = warnInfo.optString("group_content");
            if (!TextUtils.isEmpty(content)) {
                warnText.setText(content);
                warnText.setVisibility(View.VISIBLE);
            } else {
                warnText.setVisibility(View.GONE);
            }
        } else {
            warnText.setVisibility(View.GONE);
        }
        JSONArray gifts = detailData.optJSONArray("gift");
        if (gifts != null && gifts.length() > 0) {
            this.giftSection.removeAllViews();
            for (int i = 0; i < gifts.length(); i++) {
                JSONObject giftNode = gifts.optJSONObject(i);
                ImageView giftImageView = new ImageView(activity);
                // Each gift image is a square a quarter of dpToPx(screenWidth) wide, which treats
                // screenWidth as a dp value. Every image after the first gets a 10 dp left margin.
                int width = StringUtils.dpToPx(activity, (float) AgentApplication.screenWidth) / 4;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
                params.width = width;
                params.height = width;
                if (i > 0) {
                    params.leftMargin = StringUtils.dpToPx(activity, 10);
                }
                giftImageView.setLayoutParams(params);
                giftImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                this.giftImageLayout.addView(giftImageView);
                imageLoader.displayImage(giftImageView, giftNode.optString("image_url"));
            }
            this.giftSection.setVisibility(View.VISIBLE);
        } else {
            this.giftSection.setVisibility(View.GONE);
        }
        // Shows at most two coupons, each preceded by a 10 dp square spacer. Five coupons give two
        // spacer and coupon pairs, so four child views.
        JSONArray coupons = detailData.optJSONArray("coupons");
        if (coupons != null && coupons.length() > 0) {
            this.couponLayout.removeAllViews();
            int count = coupons.length() > 2 ? 2 : coupons.length();
            for (int i = 0; i < count; i++) {
                JSONObject couponNode = coupons.optJSONObject(i);
                TextView couponView = (TextView) inflater.inflate(R.layout.layout_coupons, null);
                couponView.setBackgroundResource(R.drawable.bg_coupons);
                couponView.setText(couponNode.optString("cpns_name"));
                View space = new View(activity);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
                lp.width = StringUtils.dpToPx(activity, 10);
                lp.height = StringUtils.dpToPx(activity, 10);
                space.setLayoutParams(lp);
                this.couponLayout.addView(space);
                this.couponLayout.addView(couponView);
            }
            this.couponSection.setVisibility(View.VISIBLE);
        } else {
            this.couponSection.setVisibility(View.GONE);
        }
        // Caps the rate items at 16 and groups them four per GoodsGridFragment page. Ten items
        // give 3 pages holding 4, 4 and 2 items. Twenty items are cut to 16, giving 4 full pages.
        int pageCount = 0;
        JSONObject rate = detailData.optJSONObject("rate");
        if (rate != null) {
            JSONArray rateItems = rate.optJSONArray("items");
            if (rateItems != null && rateItems.length() > 0) {
                int count = rateItems.length() > 16 ? 16 : rateItems.length();
                pageCount = count % 4 == 0 ? count / 4 : count / 4 + 1;
                List<Fragment> fragments = new ArrayList<Fragment>();
                for (int i = 0; i < pageCount; i++) {
                    List<JSONObject> jsonItems = new ArrayList<JSONObject>();
                    for (int j = 0; j < 4 && (i * 4 + j) < count; j++) {
                        jsonItems.add(rateItems.optJSONObject(i * 4 + j));
                    }
                    fragments.add(new GoodsGridFragment(jsonItems, imageLoader));
                }
                if (fragments.size() > 0) {
                    this.rateLayout.setVisibility(View.VISIBLE);
                    this.rateAdapter.setFragments(fragments);
                    this.rateIndicator.setCount(fragments.size());
                    // setOnPageChangeListener keeps a single listener, so rebinding replaces the
                    // previous one instead of stacking them.
                    this.rateViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageSelected(int currentItem) {
                            rateIndicator.setSelected(currentItem);
                        }

                        @Override
                        public void onPageScrollStateChanged(int position) {
                        }

                        @Override
                        public void onPageScrolled(int position, float flag, int offsetPixels) {
                        }
                    });

                } else {
                    this.rateLayout.setVisibility(View.GONE);
                }
            } else {
                this.rateLayout.setVisibility(View.GONE);
            }
        } else {
            this.rateLayout.setVisibility(View.GONE);
        }
        // Builds one BrandLinkFragment per brand entry into the shared brandFragments list, after
        // clearing it. The page indicator is shown only when there are two or more brands. A
        // missing or empty brand array hides the whole section.
        JSONObject brandLink = detailData.optJSONObject("brand_link");
        if (brandLink != null) {
            JSONArray brandInfos = brandLink.optJSONArray("brand");
            if (brandInfos != null && brandInfos.length() > 0) {
                this.brandFragments.clear();
                for (int i = 0; i < brandInfos.length(); i++) {
                    JSONObject brandNode = brandInfos.optJSONObject(i);
                    BrandLinkFragment blink = new BrandLinkFragment(brandNode, imageLoader);
                    this.brandFragments.add(blink);
                }
                this.brandAdapter.setFragments(this.brandFragments);

                if (this.brandFragments.size() > 1) {
                    this.brandIndicator.setCount(this.brandFragments.size());
                    this.brandViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageSelected(int currentItem) {
                            brandIndicator.setSelected(currentItem);
                        }

                        @Override
                        public void onPageScrollStateChanged(int position) {
                        }

                        @Override
                        public void onPageScrolled(int position, float flag, int offsetPixels) {
                        }
                    });
                    this.brandIndicator.setVisibility(View.VISIBLE);
                } else {
                    this.brandIndicator.setVisibility(View.GONE);
                }
                this.brandSection.setVisibility(View.VISIBLE);
            } else {
                this.brandSection.setVisibility(View.GONE);
            }
        } else {
            this.brandSection.setVisibility(View.GONE);
        }

        // Defaults to false when the key is missing, which makes the next price-alert tap send the
        // add request.
        this.cheapWarn = detailData.optBoolean("cheap_warn", false);

        this.emptyView.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(threeFlag) && "yes".equals(threeFlag)) {
            TextUtils.isEmpty(productId);
        }
    }

    /**
     * Returns detailData's product_id, or the key from the latest onSkuSelected call, whichever
     * was set last. It is null before either has happened.
     */
    public String getProductId() {
        return productId;
    }

    /**
     * Returns "" when no banner URL has been collected yet.
     */
    public String getFirstImageUrl() {
        if (imageUrls.size() > 0) {
            return imageUrls.get(0);
        }
        return "";
    }

    public JSONObject getSelectedSku() {
        return selectedSku;
    }

    /**
     * Records the chosen key as productId and points selectedSku at the SKU whose sku_id equals
     * it; if none matches, the previous SKU stays selected. Only state and the listener change
     * here, and no view is rebound. skuArray must be non-null, which the select_sp click
     * guarantees before it opens the popup.
     */
    @Override
    public void onSkuSelected(String key, JSONObject skuNode) {
        this.productId = key;

        for (int i = 0; i < skuArray.length(); i++) {
            JSONObject jo = skuArray.optJSONObject(i);
            if (productId.equals(jo.optString("sku_id"))) {
                selectedSku = jo;
            }
        }
        if (skuListener != null) {
            skuListener.onProductChanged(key);
        }
    }

    /**
     * Writes the same field as setSkuListener, so either setter replaces the other's listener.
     */
    public void setSkuChangeListener(SkuChangeListener listener) {
        this.skuListener = listener;
    }

    /**
     * Receives the raw key passed to onSkuSelected, which is also stored as productId.
     */
    public interface SkuChangeListener {
        public void onProductChanged(String productId);
    }

    /**
     * Dispatches by view id. Several ids on the brand block lead to the same brand page, both play
     * areas open the same dialog, and any id not listed goes to the base class.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_go_to_intro:
                listener.selectTab(1);
                break;
            case R.id.btn_see_all_viewpoint:
                // The current state is passed in and toggleDescription stores its opposite, so
                // repeated taps alternate between the two target heights.
                toggleDescription(expanded);
                break;
            case R.id.iv_brand_logo:
            case R.id.rl_big_brand:
            case R.id.tv_brand_desc:
            case R.id.tv_brand_name:
                openBrandDetail();
                break;
            case R.id.ll_coupons_main:
                openStorehouse();
                break;
            case R.id.play_go:
            case R.id.play_to:
                showGroupBuyDialog();
                break;
            case R.id.rl_comment_title:
                openCommentList();
                break;
            case R.id.tv_fee_msg:
                showTaxDialog();
                break;
            case R.id.select_sp:
                // The selector is opened only when there are SKUs.
                if (this.skuArray != null && this.skuArray.length() > 0) {
                    // The popup receives the SKU list and the current selection, and reports the
                    // choice back through onSkuSelected on this fragment.
                    SpecSelectPopup gssp = new SpecSelectPopup(activity, activity, skuArray, selectedSku, "");
                    gssp.setOnSkuSelectedListener(this);
                    gssp.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
                break;
            // cheapWarn is set only in bindGoodsData, so it keeps its value after either request;
            // two taps in a row send the same request twice.
            case R.id.tv_price_alert:
                if (this.cheapWarn) {
                    removePriceAlert();
                } else {
                    addPriceAlert();
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Looks for item directly under detailData, reads its brand and opens AgentActivity with 353,
     * the brand name as title and the brand id. Without an item or a brand it does nothing.
     */
    private void openBrandDetail() {
        JSONObject item = detailData.optJSONObject("item");
        if (item == null)
            return;
        JSONObject brandNode = item.optJSONObject("brand");
        if (brandNode != null) {
            activity.startActivity(AgentActivity.newIntent(activity, 353)
                    .putExtra("com.drararia.westore.EXTRA_TITLE", brandNode.optString("brand_name"))
                    .putExtra("com.drararia.westore.DETAIL_BRAND", brandNode.optString("brand_id")));
        }
    }

    /**
     * Opens the comment list only when an item exists and CommentsTask has reported at least one
     * comment, passing the item's iid.
     */
    private void openCommentList() {
        JSONObject item = detailData.optJSONObject("item");
        if (item == null || this.commentCount < 1)
            return;
        activity.startActivity(AgentActivity.newIntent(activity, 149).putExtra(
                "com.drararia.westore.EXTRA_VALUE", item.optString("iid")));
    }

    /**
     * isNull rejects an explicit JSON null and isEmpty rejects a missing or empty id. Only a real
     * storehouse_id opens the storehouse page.
     */
    private void openStorehouse() {
        JSONObject item = detailData.optJSONObject("item");
        if (item == null || item.isNull("storehouse_id") || TextUtils.isEmpty(item.optString("storehouse_id")))
            return;
        activity.startActivity(AgentActivity.newIntent(activity, 150).putExtra(
                "com.drararia.westore.EXTRA_VALUE", item.optString("storehouse_id")));
    }

    /**
     * Animates descText from its current height to a target height over 200 ms. Passing true
     * targets the full text, lineHeight × lineCount, and sets the minus icon. Passing false
     * targets two lines and sets the plus icon. With a line height of 40, five lines and a height
     * of 80, true gives a delta of 200 − 80 = 120, so the view grows from 80 to 200.
     */
    private void toggleDescription(boolean currentExpanded) {
        if (this.descText == null) {
            return;
        }
        this.expanded = !currentExpanded;
        // Stopping a running animation first means getHeight below reads the height the view has
        // reached, so a second tap mid-animation starts from there.
        this.descText.clearAnimation();
        final int startHeight = this.descText.getHeight();
        final int heightDelta;
        if (currentExpanded) {
            heightDelta = this.descText.getLineHeight() * this.descText.getLineCount() - startHeight;
            this.expandIcon.setImageResource(R.drawable.icon_minus);
        } else {
            heightDelta = this.descText.getLineHeight() * 2 - startHeight;
            this.expandIcon.setImageResource(R.drawable.icon_plus);
        }

        // applyTransformation receives interpolatedTime from 0 to 1. In the example above, 0.5
        // gives 80 + 120 × 0.5 = 140 px.
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                descText.setHeight((int) (startHeight + heightDelta * interpolatedTime));
            }
        };
        a.setDuration(200);
        this.descText.startAnimation(a);

    }

    /**
     * Uses detailData's product_id, not the productId field, so an SKU chosen later does not
     * change which product the alert is for. A missing, null or empty id sends nothing.
     */
    private void addPriceAlert() {
        if (detailData == null || detailData.isNull("product_id")) {
            return;
        }
        String productId = detailData.optString("product_id");
        if (!TextUtils.isEmpty(productId)) {
            AddCheapWarnTask alertTask = new AddCheapWarnTask(productId);
            ApiClient.execute(new ApiTask(), new ApiCallback[]{alertTask});
        }
    }

    /**
     * Follows the same rules as addPriceAlert but sends the delete request.
     */
    private void removePriceAlert() {
        if (detailData == null || detailData.isNull("product_id")) {
            return;
        }
        String productId = detailData.optString("product_id");
        if (!TextUtils.isEmpty(productId)) {
            DeleteCheapWarnTask alertTask = new DeleteCheapWarnTask(productId);
            ApiClient.execute(new ApiTask(), new ApiCallback[]{alertTask});
        }
    }

    /**
     * Shows the item's cess text in an AlertPopup titled for tax. Nothing is shown without an
     * item, and the popup is anchored to the scroll view.
     */
    private void showTaxDialog() {
        if (detailData == null || detailData.isNull("item")) {
            return;
        }
        JSONObject item = detailData.optJSONObject("item");
        if (item != null) {
            String cess = item.optString("cess");
            AlertPopup ap = new AlertPopup(activity, "税费", cess);
            ap.showAtLocation(this.scrollView, 81, 0, 0);
        }
    }

    /**
     * Fetches one product by spec and rebinds the SKU-dependent views from it: store, spec texts,
     * banner, prices, title, weight and shipping. It writes into selectedSku, so a SKU must
     * already be selected. The reload flag is stored but not read.
     */
    class SpecProductTask implements ApiCallback {
        private boolean reload = true;
        private String productId;

        public SpecProductTask(String productId) {
            this.productId = productId;
        }

        public SpecProductTask(String productId, boolean reload) {
            this.productId = productId;
            this.reload = reload;
        }

        @Override
        public void onResponse(String json) {
            if (paused)
                return;
            try {
                JSONObject respJson = new JSONObject(json);
                if (ApiClient.checkResponse(getContext(), respJson)) {
                    JSONObject data = respJson.optJSONObject("data");
                    // selectedSku is the same object held in skuArray, so the new store value can
                    // be seen through both getSelectedSku and the array.
                    selectedSku.put("store", data.optString("store"));
                    JSONArray specDesc = data.optJSONArray("spec_desc");
                    ArrayList<String> urls = new ArrayList<String>();
                    HashMap<String, String> urlMap = new HashMap<String, String>();
                    if (specDesc != null && specDesc.length() > 0) {
                        String valueText = "";
                        String nameText = "";
                        for (int i = 0; i < specDesc.length(); i++) {
                            JSONObject specNode = specDesc.optJSONObject(i);
                            if (i == 0) {
                                nameText = specNode.optString("spec_name");
                                valueText = specNode.optString("spec_value");
                            } else {
                                nameText = nameText + "\t" + specNode.optString("spec_name");
                                valueText = valueText + "," + specNode.optString("spec_value");
                            }
                            // The spec texts are written inside the loop, so after the last node
                            // they hold the full joins built from every node.
                            if (!TextUtils.isEmpty(nameText)) {
                                specNameText.setText(nameText);
                            }
                            if (!TextUtils.isEmpty(valueText)) {
                                specValueText.setText(valueText);
                            }
                            JSONArray specImages = specNode.optJSONArray("spec_goods_images");
                            if (specImages != null && specImages.length() > 0) {
                                for (int k = 0; k < specImages.length(); k++) {
                                    JSONObject imgNode = specImages.optJSONObject(k);
                                    // keep at most MAX_IMAGES distinct image urls
                                    if (urlMap.size() < MAX_IMAGES && !urlMap.containsKey(imgNode.optString("big_url"))) {
                                        urls.add(imgNode.optString("big_url"));
                                        urlMap.put(imgNode.optString("big_url"), imgNode.optString("big_url"));
                                    }
                                }
                            }
                        }
                        // The banner is rebuilt only when at least one image was found; otherwise
                        // the goods images stay. As in bindGoodsData, each rebuild adds another
                        // page listener.
                        if (urls.size() > 0) {
                            imageUrls.clear();
                            imageUrls.addAll(urls);
                            bannerItems.clear();
                            for (int i = 0; i < urls.size(); i++) {
                                BigImageFragment bf = new BigImageFragment(urls.get(i));
                                bannerItems.add(bf);
                            }
                            goodsIndicator.setCount(bannerItems.size());
                            imageAdapter.setItems(bannerItems);
                            imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageSelected(int currentItem) {
                                    goodsIndicator.setSelected(currentItem);
                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {
                                }

                                @Override
                                public void onPageScrolled(int position, float offset, int offsetPixels) {
                                }
                            });
                        }
                    }
                    priceText.setText(data.optString("czgroupbuy_price"));
                    marketPriceText.setText("￥" + data.optString("mktprice"));
                    "true".equals(selectedSku.optString("three_post_flag"));
                    // Unlike bindGoodsData, this path makes the bracketed price visible. It needs
                    // three_flag "yes", a non-empty price and currency in the response, and a
                    // three_price_display of "true" on the selected SKU.
                    if ("yes".equals(data.optString("three_flag")) && StringUtils.isNotEmpty(data.optString("three_price"))
                            && StringUtils.isNotEmpty(data.optString("three_currency_type"))
                            && "true".equals(selectedSku.optString("three_price_display"))) {
                        threePriceText.setText("(" + data.optString("three_currency_type")
                                + data.optString("three_price") + ")");
                        threePriceText.setVisibility(View.VISIBLE);
                    } else {
                        threePriceText.setVisibility(View.GONE);
                    }
                    titleText.setText(data.optString("name"));
                    Double weight = 0.0d;
                    try {
                        weight = Double.valueOf(data.optString("weight"));
                    } catch (NumberFormatException nfe) {
                    }
                    weightText.setText(StringUtils.formatPrice(weight) + "kg");
                    String shippingPrice = data.optString("shipping_price");
                    // Unlike bindGoodsData, any non-empty shipping_price, "0" included, is shown
                    // as an amount here. Only an empty value falls back to the 10.00 text, and the
                    // block's visibility is not changed.
                    if (StringUtils.isNotEmpty(shippingPrice)) {
                        shippingPriceText.setText("运费：￥ " + shippingPrice);
                    } else {
                        shippingPriceText.setText("运费：￥ 10.00");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            return new ApiRequest("mobileapi.goods.get_products_byspec").addParam("product_id", productId);
        }
    }

    /**
     * Sends the delete request for the given product id. onResponse parses the reply and checks it
     * with ApiClient.checkResponse.
     */
    class DeleteCheapWarnTask implements ApiCallback {

        String productId;

        public DeleteCheapWarnTask(String productId) {
            this.productId = productId;
        }

        @Override
        public void onResponse(String json) {
            try {
                JSONObject jsonResp = new JSONObject(json);
                if (ApiClient.checkResponse(activity, jsonResp)) {
                    Toast.makeText(activity, "订阅提醒成功", Toast.LENGTH_LONG);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity, "订阅提醒失败", Toast.LENGTH_LONG);
            }
        }

        @Override
        public ApiRequest buildRequest() {
            return new ApiRequest("mobileapi.member.delete_cheap_warn").addParam("product_id", productId);
        }
    }

    /**
     * Sends the add request for the given product id. On a valid reply it reads the data node, and
     * nothing else is done with it.
     */
    class AddCheapWarnTask implements ApiCallback {

        String productId;

        public AddCheapWarnTask(String productId) {
            this.productId = productId;
        }

        @Override
        public void onResponse(String json) {
            try {
                JSONObject jsonResp = new JSONObject(json);
                if (ApiClient.checkResponse(activity, jsonResp)) {
                    jsonResp.optJSONObject("data");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            return new ApiRequest("mobileapi.member.add_cheap_warn").addParam("product_id", productId);
        }
    }

    /**
     * Fills the first comment block from the first entry, and the second block only when exactly
     * two entries are given. CommentsTask passes at most two. An empty list takes the else branch.
     */
    private void bindComments(List<JSONObject> comments) {
        if (comments.size() > 0) {
            JSONObject comment = comments.get(0);
            commentLayout.setVisibility(View.GONE);
            commentLayout2.setVisibility(View.GONE);
            String commentName = comment.optString("name");
            String commentTime = comment.optString("created");
            commentNameText.setText(commentName);
            commentTimeText.setText(commentTime);
            commentContentText.setText(comment.optString("content"));
            String imgUrl = comment.optString("image");
            if (!TextUtils.isEmpty(imgUrl)) {
                commentImage.setVisibility(View.GONE);
                imageLoader.displayImage(commentImage, imgUrl);
            } else {
                commentImage.setVisibility(View.GONE);
            }

            if (comments.size() == 2) {
                JSONObject comment2 = comments.get(1);
                commentSection2.setVisibility(View.GONE);
                String commentName2 = comment2.optString("name");
                String commentTime2 = comment2.optString("created");
                commentName2Text.setText(commentName2);
                commentTime2Text.setText(commentTime2);
                commentContent2Text.setText(comment2.optString("content"));
                String imgUrl2 = comment2.optString("image");
                if (!TextUtils.isEmpty(imgUrl2)) {
                    commentImage2.setVisibility(View.GONE);
                    imageLoader.displayImage(commentImage2, imgUrl2);
                } else {
                    commentImage2.setVisibility(View.GONE);
                }
            } else {
                commentSection2.setVisibility(View.GONE);
            }
        } else {
            this.commentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * onScrollTop fires while y is at or below the threshold in onScrollChanged, and
     * onScrollPastThreshold fires above it, on every scroll event either way.
     */
    public interface ScrollStateListener {
        public void onScrollTop();

        public void onScrollPastThreshold();
    }

    /**
     * Counts the returned comments, shows the count in brackets and binds at most the first two.
     * Five comments give "(5)", two bound comments and a commentCount of 5, which lets
     * openCommentList open. A reply with no data array, or one that fails to parse, shows "(0)".
     */
    class CommentsTask implements ApiCallback {
        @SuppressLint("SetTextI18n")
        @Override
        public void onResponse(String json) {
            if (paused)
                return;
            try {
                JSONObject respJson = new JSONObject(json);
                if (ApiClient.checkResponse(activity, respJson)) {
                    JSONArray data = respJson.optJSONArray("data");
                    if (data != null) {
                        int count = data.length();
                        commentCount = count;
                        commentCountText.setText("(" + count + ")");
                        commentLayout.setVisibility(View.GONE);
                        List<JSONObject> comments = new ArrayList<JSONObject>();
                        if (count > 0) {
                            comments.add(data.optJSONObject(0));
                            if (data.length() > 1) {
                                comments.add(data.optJSONObject(1));
                            }
                        }
                        if (comments.size() > 0) {
                            bindComments(comments);
                        } else {
                            commentCountText.setText("(0)");
                            commentLayout.setVisibility(View.GONE);
                        }
                    } else {
                        commentCountText.setText("(0)");
                        commentLayout.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                commentCountText.setText("(0)");
                commentLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public ApiRequest buildRequest() {
            return new ApiRequest("mobileapi.goods.getcomment").addParam("goods_id", goodsId);
        }
    }

    /**
     * Called by GoodsDetailTask after detailData has been replaced and before bindGoodsData runs.
     */
    public interface DataLoadListener {
        public void onDataLoaded();
    }


    private ImageView groupImage;
    /**
     * The countdown value in parts. A response sets the parts from TimeUtils, and tickCountdown
     * takes one second off them on each message on the main thread.
     */
    private int days;
    private int hours;
    private int minutes;
    private int seconds;
    private TextView dayText;
    private TextView hourText;
    private TextView minuteText;
    private TextView secondText;
    /**
     * Read by the countdown thread on each loop and cleared only by the timer handlers. Nothing
     * sets it back to true, so a countdown thread started after it was cleared ends without
     * sending a message.
     */
    private boolean timerRunning = true;
    /**
     * Milliseconds left, computed from server timestamps in each response. The four parts are
     * derived from it once, and tickCountdown does not read it again.
     */
    private long remainingMillis;
    private JSONObject groupData = null;
    private LinearLayout membersLayout = null;
    private TextView overTimeText;
    /**
     * Written by each response that starts a countdown and read by the countdown thread on every
     * pass, so the most recent handler receives the ticks.
     */
    private Handler timerHandler;
    private LinearLayout lastTimeLayout;
    private LinearLayout playGoLayout;
    private RelativeLayout playToLayout;
    private TextView pendingText = null;
    private TextView ingNumText = null;
    private TextView ingText = null;
    private LinearLayout failLayout = null;
    private TextView failRedText = null;
    private LinearLayout successLayout = null;
    private TextView failNumText = null;
    private LinearLayout statusLayout = null;
    private LinearLayout payStatusLayout = null;
    private TextView statusText = null;
    private ImageView numIcon = null;
    private TextView step1Dot;
    private TextView step1Text;
    private TextView step2Dot;
    private TextView step2Text;
    private TextView step3Dot;
    private TextView step3Text;

    /**
     * Kept so that onDestroyView can interrupt the loop.
     */
    private Thread countdownThread;

    /**
     * Starts a background thread that posts a message with what = 1 every second for as long as
     * timerRunning is true. timerHandler is read again on each pass, so whichever handler was
     * assigned last receives the tick. Until a response assigns timerHandler it is null, and
     * sendMessage throws. The catch prints that and the loop keeps going. Only the two handlers
     * set timerRunning to false, when they see 0 d 0 h 0 m 1 s or less after a tick; the thread
     * also ends when onDestroyView interrupts it.
     */
    private void startCountdown() {
        // The thread only posts messages and touches no views; the text updates run in the handler
        // on the main thread.
        countdownThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (timerRunning) {
                    try {
                        Thread.sleep(1000); // 每秒更新一次
                        Message msg = Message.obtain();
                        msg.what = 1;
                        timerHandler.sendMessage(msg);

                    } catch (InterruptedException e) {
                        // The interrupt has to be caught here. The generic catch below would
                        // swallow it, and since the throw clears the interrupt flag, the loop
                        // would keep running after onDestroyView.
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        countdownThread.start();
    }

    /**
     * Borrows down the units one at a time. One day, zero hours, zero minutes and zero seconds
     * becomes 0 days, 23 hours, 59 minutes and 59 seconds. From 0 days, 0 hours, 0 minutes and 0
     * seconds, days becomes −1, which the handlers treat as finished.
     */
    private void tickCountdown() {
        seconds--;
        if (seconds < 0) {
            minutes--;
            seconds = 59;
            if (minutes < 0) {
                minutes = 59;
                hours--;
                if (hours < 0) {
                    hours = 23;
                    days--;
                }
            }
        }
    }

    /**
     * 点击立即拼团弹窗
     */
    private void showGroupBuyDialog() {
        // Opens the group-buy dialog, which closes on its cancel button or on a touch outside. Its
        // size is dpToPx(screenWidth − 20) by dpToPx(screenHeight / 4 × 3 + 40). A width of 360
        // and a height of 640 give 340 and 520 before conversion.
        final Dialog dialog = new Dialog(getContext(), R.style.Theme_dialog);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_group_buy_layout, null);
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);

        // The window attributes are changed after setContentView and written back before show, so
        // the dialog opens at this size.
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = StringUtils.dpToPx(getContext(), (float) ((AgentApplication.screenWidth - 20)));
        layoutParams.height = StringUtils.dpToPx(getContext(), (float) ((AgentApplication.screenHeight / 4 * 3) + 40));
        dialog.getWindow().setAttributes(layoutParams);
        dialog.show();
    }





    private TextView groupNameText;
    private TextView memberCountText;
    /**
     * Built in onCreateView and used for the group picture and member avatars, which load through
     * the ImageLoader singleton rather than AppSession.
     */
    private DisplayImageOptions imageOptions = null;
    private Context context = null;
    /**
     * The intent value sent as the "password" parameter of the group-buy detail request. It starts
     * as "" and is set in onCreateView.
     */
    private String password = "";
    private ImageCycleView.ImageCycleListener imageCycleListener = new ImageCycleView.ImageCycleListener() {

        @Override
        public void displayImage(String imageURL, ImageView imageView) {
            ImageLoader.getInstance().displayImage(imageURL, imageView);
        }

        @Override
        public void onImageClick(int viewID, View imageView) {

        }
    };
    private SelectListener selectListener = null;
    private boolean isShow = false;
    /**
     * Set from the group-buy response's product_id when present.
     */
    private String skuProductId;
    /**
     * Read from the intent in onCreateView and replaced by the group-buy response's goods_id when
     * present. GoodsDetailTask, CommentsTask and the buy-alone tap send this value.
     */
    private String goodsId;

    public interface SelectListener {
        void onSelected(String imageUrl, String name, String num);
    }

    public void setSelectListener(SelectListener listener) {
        this.selectListener = listener;
    }

    /**
     * buildRequest shows the empty view as a loading state and sends the password. onResponse
     * hides it, then fills the header, prices, member rows, open-place texts and status sections.
     * It ends by starting the padded countdown and sizing the picture. A reply that fails
     * checkResponse leaves the empty view showing.
     */
    class MyGroupBuyDetailTask implements ApiCallback {

        @Override
        public void onResponse(String json) {
            if (paused)
                return;
            try {
                JSONObject respJename = new JSONObject(json);
                if (ApiClient.checkResponse(activity, respJename)) {
                    if (emptyView != null) {
                        if (emptyView.getVisibility() == View.VISIBLE) {
                            emptyView.setVisibility(View.GONE);
                        }
                    }
                    JSONObject data = respJename.optJSONObject("data");
                    groupData = data;
                    // goodsId and skuProductId change only when the data node has those keys, so a
                    // reply without them keeps the intent's goods id.
                    if (data != null && data.has("goods_id")) {
                        goodsId = data.optString("goods_id");
                    }
                    if (data != null && data.has("product_id")) {
                        skuProductId = data.optString("product_id");
                        if (StringUtils.isNotEmpty(skuProductId)) {
                            StringUtils.isNotEmpty(goodsId);
                        }
                    }
                    ImageLoader.getInstance().displayImage(data.optString("image"), groupImage, imageOptions);
                    groupNameText.setText(data.optString("name"));
                    // The member count comes from groupNum followed by a "person group" suffix.
                    // The market price text becomes a "buy alone" label with the plain price.
                    memberCountText.setText(data.optString("groupNum") + "人团");
                    priceText.setText("￥ " + data.optString("groupBuyPrice"));
                    marketPriceText.setText("单独买¥" + data.optString("price"));
                    JSONArray members = data.optJSONArray("members");
                    JSONObject orderInfo = null;
                    // order_info arrives as a string and is parsed on its own, so a bad value only
                    // prints the error and leaves orderInfo null while the rest still binds.
                    try {
                        orderInfo = new JSONObject(data.optString("order_info"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    // Clearing first keeps a repeated response from adding the member rows twice.
                    membersLayout.removeAllViews();
                    if (members != null && members.length() > 0) {
                        for (int i = 0; i < members.length(); i++) {
                            JSONObject member = members.getJSONObject(i);
                            View memberView = inflater.inflate(R.layout.item_groupbuy_member, null);
                            ImageView avatarView = (ImageView) memberView.findViewById(R.id.iv_avatar);
                            TextView nameView = (TextView) memberView.findViewById(R.id.tv_member_name);
                            TextView timeView = (TextView) memberView.findViewById(R.id.tv_time);
                            TextView tvIsStarter = (TextView) memberView.findViewById(R.id.tv_is_starter);
                            View line = memberView.findViewById(R.id.line);
                            // The last row hides its divider with INVISIBLE, so the row keeps the
                            // same height as the others.
                            if (i == members.length() - 1) {
                                line.setVisibility(View.INVISIBLE);
                            } else {
                                line.setVisibility(View.VISIBLE);
                            }
                            ImageLoader.getInstance().displayImage(member.optString("avatar"), avatarView, imageOptions);
                            String name = member.optString("name");
                            if (!StringUtils.isNotEmpty(name)) {
                                name = "未设置昵称";
                            }
                            nameView.setText(name);


                            // Sets the member's badge. A paid member with is_starter "no" gets the
                            // member badge, and a paid member with "yes" gets the leader badge,
                            // both matched ignoring case. A member marked unpaid gets the unpaid
                            // badge with a divider-coloured background, which also hides
                            // payStatusLayout. An empty is_starter or any other pay status shows
                            // the unknown text.
                            String isStarter = member.optString("is_starter");
                            String payStatus = member.optString("pay_status");
                            String starter = "未知";
                            if (StringUtils.isNotEmpty(isStarter) && ("no".equalsIgnoreCase(isStarter) && "已付款".equals(payStatus))) {
                                starter = "熊骑士";
                            } else if ((StringUtils.isNotEmpty(isStarter) && "yes".equalsIgnoreCase(isStarter) && "已付款".equals(payStatus))) {
                                starter = "熊团长";
                            } else if (StringUtils.isNotEmpty(isStarter) && "未付款".equals(payStatus)) {
                                starter = "未付款";
                                tvIsStarter.setBackgroundResource(R.color.divider_color);
                                payStatusLayout.setVisibility(View.GONE);
                            }
                            tvIsStarter.setText(starter);
                            String time = member.optString("start_time");
                            if (!StringUtils.isNotEmpty(time)) {
                                time = "未知";
                            }
                            timeView.setText(time);
                            membersLayout.addView(memberView);
                        }
                    }
                    int groupNum = 0;
                    int unpay = 0;
                    String ingGroupNum;
                    try {
                        groupNum = Integer.valueOf(data.optString("groupNum"));
                        // Open places are groupNum minus the member rows, floored at "0". A
                        // 5-person group with 3 members gives "2", and one with 6 members gives
                        // "0". No members array counts as none. If groupNum fails to parse, the
                        // result is also "0"; unpay is parsed on its own and stays 0 if it fails.
                        int memberCount = members == null ? 0 : members.length();
                        ingGroupNum = (groupNum - memberCount) > 0 ? (groupNum - memberCount) + "" : "0";
                    } catch (NumberFormatException nfe) {
                        ingGroupNum = "0";
                    }
                    try {
                        unpay = Integer.valueOf(data.optString("unpay"));
                    } catch (NumberFormatException nfe) {
                        unpay = 0;
                    }
                    // The count written first is overwritten in the zero case. Zero open places
                    // shows the number of unpaid members and highlights step 3. Otherwise the
                    // open-place count is shown and step 2 is highlighted. With groupNum 5 and 3
                    // members, the text asks for 2 more people.
                    ingNumText.setText(ingGroupNum + "个");
                    if ("0".equals(ingGroupNum)) {
                        ingNumText.setText("还差" + unpay + "个小伙伴未付款，");
                        ingText.setText("就可以组团成功啦！");
                        failNumText.setText("有" + unpay + "个小伙伴忘记付款啦！");
                        step1Dot.setBackgroundResource(R.drawable.rodot_normal);
                        step1Text.setTextColor(getResources().getColor(R.color.secondary_text));
                        step2Dot.setBackgroundResource(R.drawable.rodot_normal);
                        step2Text.setTextColor(getResources().getColor(R.color.secondary_text));
                        step3Dot.setBackgroundResource(R.drawable.rodot_black);
                        step3Text.setTextColor(getResources().getColor(R.color.main_red));

                    } else {
                        failNumText.setText("还差" + ingGroupNum + "人就能用组团价买到手啦！");
                        pendingText.setText("再来");
                        ingNumText.setText(ingGroupNum + "个");
                        ingText.setText("小伙伴，大家一起组团吧！");
                        step1Dot.setBackgroundResource(R.drawable.rodot_normal);
                        step1Text.setTextColor(getResources().getColor(R.color.secondary_text));
                        step2Dot.setBackgroundResource(R.drawable.rodot_black);
                        step2Text.setTextColor(getResources().getColor(R.color.main_red));
                        step3Dot.setBackgroundResource(R.drawable.rodot_normal);
                        step3Text.setTextColor(getResources().getColor(R.color.secondary_text));
                    }
                    // Status "0" shows the pending texts, the countdown and both play areas, and
                    // keeps the step dots chosen above. Status "1" greys every step, shows the
                    // fail layouts and the over-time text, and hides the countdown. Status "2"
                    // highlights step 3 and shows only the success layout. Any other status leaves
                    // visibility as it was.
                    if (data.optString("status").equals("0")) {
                        statusText.setBackgroundResource(R.drawable.ddct);
                        // goodsId is read when the tap happens, not when the listener is made, so
                        // the tap opens the goods id this response set.
                        marketPriceText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setClass(activity, NewGoodsDetailActivity.class);
                                intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodsId);
                                activity.startActivity(intent);
                            }
                        });
                        ingNumText.setVisibility(View.VISIBLE);
                        pendingText.setVisibility(View.VISIBLE);

                        ingText.setVisibility(View.VISIBLE);
                        failLayout.setVisibility(View.GONE);
                        failRedText.setVisibility(View.GONE);
                        successLayout.setVisibility(View.GONE);
                        failNumText.setVisibility(View.VISIBLE);
                        lastTimeLayout.setVisibility(View.VISIBLE);
                        overTimeText.setVisibility(View.GONE);
                        numIcon.setVisibility(View.VISIBLE);
                        playGoLayout.setVisibility(View.VISIBLE);
                        playToLayout.setVisibility(View.VISIBLE);

                    } else if (data.optString("status").equals("1")) {

                        step1Dot.setBackgroundResource(R.drawable.rodot_normal);
                        step1Text.setTextColor(getResources().getColor(R.color.secondary_text));
                        step2Dot.setBackgroundResource(R.drawable.rodot_normal);
                        step2Text.setTextColor(getResources().getColor(R.color.secondary_text));
                        step3Dot.setBackgroundResource(R.drawable.rodot_normal);
                        step3Text.setTextColor(getResources().getColor(R.color.secondary_text));
                        statusText.setBackgroundResource(R.drawable.ztsb);
                        marketPriceText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setClass(activity, NewGoodsDetailActivity.class);
                                intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodsId);
                                activity.startActivity(intent);
                            }
                        });

                        if ("0".equals(ingGroupNum)) {
                            failNumText.setText("有" + unpay + "个小伙伴忘记付款啦！");
                        } else {
                            failNumText.setText("还差" + ingGroupNum + "人就能用组团价买到手啦！");
                        }
                        ingNumText.setVisibility(View.GONE);
                        pendingText.setVisibility(View.GONE);
                        ingText.setVisibility(View.GONE);
                        failLayout.setVisibility(View.VISIBLE);
                        failRedText.setVisibility(View.VISIBLE);
                        successLayout.setVisibility(View.GONE);
                        failNumText.setVisibility(View.VISIBLE);
                        lastTimeLayout.setVisibility(View.GONE);
                        overTimeText.setVisibility(View.VISIBLE);
                        numIcon.setVisibility(View.VISIBLE);
                    } else if (data.optString("status").equals("2")) {
                        step1Dot.setBackgroundResource(R.drawable.rodot_normal);
                        step1Text.setTextColor(getResources().getColor(R.color.secondary_text));
                        step2Dot.setBackgroundResource(R.drawable.rodot_normal);
                        step2Text.setTextColor(getResources().getColor(R.color.secondary_text));
                        step3Dot.setBackgroundResource(R.drawable.rodot_black);
                        step3Text.setTextColor(getResources().getColor(R.color.main_red));
                        statusText.setBackgroundResource(R.drawable.ztcg);
                        marketPriceText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setClass(activity, NewGoodsDetailActivity.class);
                                intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodsId);
                                activity.startActivity(intent);
                            }
                        });

                        ingNumText.setVisibility(View.GONE);
                        pendingText.setVisibility(View.GONE);
                        ingText.setVisibility(View.GONE);
                        failLayout.setVisibility(View.GONE);
                        failRedText.setVisibility(View.GONE);
                        successLayout.setVisibility(View.VISIBLE);
                        failNumText.setVisibility(View.GONE);
                        lastTimeLayout.setVisibility(View.GONE);
                        overTimeText.setVisibility(View.VISIBLE);
                        numIcon.setVisibility(View.GONE);
                    }
                    // This countdown uses groupbuy_end_time, whereas bindGoodsData uses
                    // czgroupbuy_end. The values are split the same way.
                    remainingMillis = (data.optLong("groupbuy_end_time") - data.optLong("system_time")) * 1000;
                    days = TimeUtils.getDays(remainingMillis);
                    hours = TimeUtils.getHours(remainingMillis);
                    minutes = TimeUtils.getMinutes(remainingMillis);
                    seconds = TimeUtils.getSeconds(remainingMillis);
                    // This handler replaces any earlier one. It hides the day text and pads hours,
                    // minutes and seconds to two digits, so 7 hours shows as "07" and 12 shows as
                    // "12".
                    timerHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            if (msg.what == 1) {
                                tickCountdown();
                                GroupBuyDetailFragment3.this.dayText.setText(days + "");
                                dayText.setVisibility(View.GONE);
                                if (hours < 10) {
                                    GroupBuyDetailFragment3.this.hourText.setText("0" + hours);
                                } else {
                                    GroupBuyDetailFragment3.this.hourText.setText(hours + "");
                                }
                                if (minutes < 10) {
                                    GroupBuyDetailFragment3.this.minuteText.setText("0" + minutes);
                                } else {
                                    GroupBuyDetailFragment3.this.minuteText.setText(minutes + "");
                                }
                                if (seconds < 10) {
                                    GroupBuyDetailFragment3.this.secondText.setText("0" + seconds);
                                } else {
                                    GroupBuyDetailFragment3.this.secondText.setText(seconds + "");
                                }
                                // Stops at 0/0/0/1 or below; an expired countdown stops once the
                                // days drop below zero.
                                if (days < 0 || (days == 0 && hours == 0 && minutes == 0 && seconds <= 1)) {
                                    timerRunning = false;
                                }
                            }
                        }
                    };


                    ViewGroup.LayoutParams ps = groupImage.getLayoutParams();
                    // The group image is made square at dpToPx(screenWidth / 3). A width of 360
                    // gives 120 dp before conversion.
                    ps.height = ps.width = StringUtils.dpToPx(GroupBuyDetailFragment3.this.activity, (float) (AgentApplication.screenWidth / 3));
                    groupImage.setLayoutParams(ps);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {

            // The empty view is shown here while the request is in flight, and a response that
            // passes checkResponse hides it again.
            if (emptyView != null) {
                if (emptyView.getVisibility() == View.GONE) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
            ApiRequest request = new ApiRequest("mobileapi.groupbuy.get_mygroupbuy_detail");
            request.addParam("password", password);
            return request;
        }

    }


    @Override
    public void onPullComplete() {

    }


}
