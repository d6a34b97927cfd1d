/*
 * Shows one goods item's detail page and keeps it in step with the spec the user picks.
 * onViewCreated binds the views and sends a detail request and a comments request. The detail
 * reply stores detailJson and calls bindDetail, which fills the slider, prices, brand, shipping,
 * gifts, coupons, rate pages and brand links, and may start a countdown thread that posts ticks to
 * countdownHandler. Spec picks come back from SpecDetailPopup through onSpecSelected, which
 * reselects the sku and redraws through updateSpecInfo. The destroyed flag, set in onDestroyView
 * and cleared in onResume, makes late replies return without touching views.
 */
package goodsdetail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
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

import goodsdata.SpecImages;

import session.AppSession;

import app.filter.SpecDetailPopup;

import com.daimajia.slider.library.Animations.DescriptionAnimation;

import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;

import app.model.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for the slider pages, the scroll wrapper, the pull hints, the spec
 * popup (data, actions and selection) and the lower tab bar, so each of those widgets calls back
 * into this one object.
 */
public class GoodsDetailFragment extends BaseFragment2 implements ViewPagerEx.OnPageChangeListener, DetailMainRefreshScrollView.OnScrollChangedListener, Pullable, SpecDetailPopup.SpecMapProvider, SpecDetailPopup.SpecActionListener, SpecDetailPopup.SpecSelectListener, GoodsDetailTabFragment.TabChangeListener {
    /**
     * Caps the slider list built in bindDetail and the de-duplicated image lists built from
     * spec_desc in updateSpecInfo and ProductSpecRequest; with ten item images only the first six
     * become slides.
     */
    private static final int MAX_IMAGES = 6;

    private DetailMainRefreshScrollView scrollView = null;
    protected WeakReference<View> viewRef;
    /**
     * Read from the launching intent in onCreateView; sent as "iid" in the detail request and as
     * "goods_id" in the comments request, so both requests need onCreateView to have run first.
     */
    private String goodsId;

    /**
     * Host tab controller; loadMoreDetail only switches tabs when this is set, either through the
     * one-argument constructor or setActivityCallback.
     */
    private GoodDetailTabs activityCallback = null;
    private TextView tuWenTab, canShuTab, faqTab;
    private View tuWenTabLine, canShuTabLine, faqTabLine;
    private OnHeaderScrollListener scrollListener;
    private OnPagerStateListener pagerListener;
    /**
     * True between onDestroyView and the next onResume; the detail, comments and product-spec
     * replies return early while it is set, so they never write into views that are gone.
     */
    private boolean destroyed = false;
    private boolean stopped = false;

    private SliderLayout slider;
    private TextView priceView, marketPriceView, foreignPriceView;
    private TextView dayView, hourView, minuteView, secondView;
    private TextView goodsNameView, weightView, countryView, storehouseNameView;
    private TextView warnInfoView, viewpointView, commentCountView;
    private TextView brandNameBigView, brandDescView, memberNameView;
    private TextView feeTitleView, commentTitle1, commentTitle2, commentInfo1, commentInfo2, commentTime1, commentTime2;
    private TextView czCountryView, specNameView, specValueView;
    private TextView shippingPriceView;
    private RelativeLayout selectSpLayout;

    private LinearLayout endTimeLayout, goodsInfoLayout, giftsLayout, giftsMainLayout, couponsMainLayout;
    private LinearLayout couponsLayout, viewpointLayout, brandMainLayout, commentContentLayout, comment1Layout, comment2Layout;
    private LinearLayout smallImageLayout, rateLayout, brandImageLayout, brandGoodsLayout, newsLayout;
    private ImageView introButton, priceAlertButton, seeAllButton, countryImage, brandLogoView, brandLogoBigView, viewpointImage;
    private ImageView commentImage1, commentImage2, brandGoodsImage1, brandGoodsImage2, gsbtImage, byspImage;
    private HorizontalScrollView smallImagesScroll, brandPagerScroll;

    private RelativeLayout emptyView, bigBrandLayout, sessionsLayout;
    private View shippingInfoLayout, brandView, shippingInfoView, threeDayView;
    private TextView loadStateView, brandTitleView, questionTitleView, shippingInfoText;
    private TextView hotSaleView, sessionsTitleView, noticeRollView;


    private ViewPagerIndicator rateIndicator, brandLinkIndicator;
    private CustomViewPager rateViewPager, brandLinkPager;
    private List<Fragment> rateFragments, brandLinkFragments;
    private FragmentListPagerAdapter rateAdapter;
    private ItemFragmentPagerAdapter goodsAdapter;
    private FragmentListAdapter brandLinkAdapter;
    private List<BigImageFragment> goodsList = null;
    private LinearLayout threeDaysLayout;

    private LinearLayout llView;
    /**
     * viewpointExpanded is flipped by each toggleViewpoint call; cheapWarn mirrors whether a price
     * alert is on for product_id and picks the request sent on the alert button.
     */
    private boolean viewpointExpanded, cheapWarn;
    /**
     * Set when the ticker starts; the countdown handler or onDestroyView clears it to end the
     * ticker thread.
     */
    private volatile boolean countdownRunning = true;
    /**
     * Image helper taken from the application; it shows gift and comment images and is handed to
     * each GoodsGridFragment and BrandLinkFragment.
     */
    private AppSession imageHelper;

    /**
     * Remaining time in milliseconds, derived in bindDetail from min_time minus system_time times
     * 1000.
     */
    private long countdownMillis;
    /**
     * Broken-down countdown parts that tickCountdown decrements once per tick and the handler
     * writes into the four countdown text views.
     */
    private int countdownDays, countdownHours, countdownMinutes, countdownSeconds;
    /**
     * Total comments from the last comments reply; openComments does nothing while it is below 1.
     */
    private int commentCount = 0;

    /**
     * Receives MSG_COUNTDOWN_TICK messages from the ticker thread; created in bindDetail and has
     * its pending ticks removed in onDestroyView.
     */
    private Handler countdownHandler;
    private DisplayImageOptions displayOptions;

    /**
     * Starts as an empty object in onCreateView and is replaced by the "data" object of each
     * successful detail reply; most click handlers read fields from it.
     */
    private JSONObject detailJson;
    /**
     * The sku shown in the header: the last sku flagged is_default in bindDetail, or the sku
     * matched in onSpecSelected. updateSpecInfo and ProductSpecRequest write "store" into it.
     */
    private JSONObject defaultSku;
    /**
     * The item's sku array; updateSkuFromProduct writes product fields into its entries in place.
     */
    private JSONArray skus;

    private OnDetailLoadedListener detailListener;
    private OnSkuSelectedListener skuSelectedListener;
    private OnSkuChangedListener skuChangeListener;
    private OnLoadingListener loadingListener;
    private OnFlagChangeListener flagListener;
    private OnStoreChangeListener storeListener;

    private LayoutInflater inflater;
    /**
     * First the detail reply's product_id, then the spec value id chosen in the popup;
     * getSelectedSkuId exposes it.
     */
    private String selectedSkuId;
    /**
     * Null until a spec is chosen, or set straight to defaultSku when that sku has no spec values;
     * getSkuOrShowPicker returns it and resetSelectedSpec clears it.
     */
    private JSONObject selectedSku;
    /**
     * The item's three_flag; the text "yes" makes bindDetail fetch product spec data for
     * selectedSkuId.
     */
    private String threeFlag;
    /**
     * Special id from the reply's jump_spec object; the sessions row passes it to the next screen.
     */
    private String specialId;
    private String storehouseId;

    private String sceneType;
    private String adId;

    /**
     * URLs currently loaded into the slider; getFirstImage returns entry 0 or an empty string.
     */
    private List<String> imageList = new ArrayList<>();
    /**
     * Images keyed by spec_value_id, filled in bindDetail with the first sku seen for each id;
     * thumbnail clicks load the matching list into the slider.
     */
    private Map<String, SpecImages> specImageMap = new HashMap<>();
    /**
     * Ids mapped to the text "selected". The popup reads it through getSpecValueMap,
     * updateSkuFromProduct skips any id already in it, and onDestroyView clears it.
     */
    private Map<String, String> skuSelectionState;

    /**
     * Attached to every slide; a tap on a slide does nothing.
     */
    private BaseSliderView.OnSliderClickListener bannerCallback = new BaseSliderView.OnSliderClickListener() {
        @Override
        public void onSliderClick(BaseSliderView slide) {
        }
    };

    /**
     * Loads each cycle image URL with the shared ImageLoader instance and ignores image taps.
     */
    private ImageCycleView.ImageCycleListener cycleViewListener = new ImageCycleView.ImageCycleListener() {
        @Override
        public void displayImage(String imageUrl, ImageView imageView) {
            ImageLoader.getInstance().displayImage(imageUrl, imageView);
        }

        @Override
        public void onImageClick(int position, View imageView) {
        }
    };

    /**
     * Leaves activityCallback and skuSelectionState null; bindDetail creates the map when it is
     * missing, and setActivityCallback supplies the host later.
     */
    public GoodsDetailFragment() {
        super();
    }

    /**
     * Keeps the host tab controller and creates the selection map at once, so onSpecSelected can
     * record picks before any detail arrives.
     */
    @SuppressLint("ValidFragment")
    public GoodsDetailFragment(GoodDetailTabs activity2) {
        super();
        activityCallback = activity2;
        skuSelectionState = new HashMap<>();
    }

    /**
     * Left empty because onCreateView inflates the layout itself.
     */
    @Override
    public void createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared here so replies arriving after the view comes back are handled again.
        this.destroyed = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Ends the ticker thread by clearing countdownRunning, drops queued ticks so none reach views
     * that are gone, and empties the spec selection map.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.destroyed = true;
        this.countdownRunning = false;
        if (this.countdownHandler != null) {
            this.countdownHandler.removeMessages(MSG_COUNTDOWN_TICK);
        }
        if (this.skuSelectionState != null) {
            this.skuSelectionState.clear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_new_detail_main, null);

        // Intent extras are read here, before the requests in onViewCreated build their parameters
        // from them.
        goodsId = getActivity().getIntent().getStringExtra("com.drararia.westore.EXTRA_CLASS_ID");
        sceneType = getActivity().getIntent().getStringExtra("scene_type");
        adId = getActivity().getIntent().getStringExtra("ad_id");

        detailJson = new JSONObject();
        // activity is the host held by the base fragment; it must already be attached, as it also
        // feeds the inflater below.
        imageHelper = ((AgentApplication) activity.getApplication()).getAppSession();
        this.inflater = LayoutInflater.from(activity);
        // Shared options for thumbnails, brand goods and the big brand logo: one default drawable
        // while loading, for an empty URL and on failure, cached in memory and on disk, and
        // decoded as RGB_565, which uses two bytes per pixel instead of four.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_image)
                .showImageForEmptyUri(R.drawable.default_image)
                .showImageOnFail(R.drawable.default_image)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        return mainView;
    }

    public void setDetailListener(OnDetailLoadedListener listener) {
        detailListener = listener;
    }

    /**
     * Scrolls the inner ScrollView, not the pull-to-refresh wrapper, back to the top; does nothing
     * before the view is bound.
     */
    public void scrollToTop() {
        if (this.scrollView != null) {
            ((ScrollView) this.scrollView.getRefreshableView()).scrollTo(0, 0);
        }
    }

    /**
     * Returns the wrapper's vertical scroll in pixels, or 0 before onViewCreated has set
     * scrollView.
     */
    public float getScrollOffset() {
        if (this.scrollView != null) {
            return this.scrollView.getScrollY();
        }
        return 0.0f;
    }

    @Override
    public void onPullComplete() {
    }

    private static final int MSG_COUNTDOWN_TICK = 1;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.scrollView = (DetailMainRefreshScrollView) view.findViewById(com.ichengsi.kutexiong.R.id.scroll_view);
        this.scrollView.setOnScrollChanged(this);
        // A pull from the bottom hands over to the detail tab through loadMoreDetail; a pull from
        // the top only ends the refresh animation.
        this.scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                    loadMoreDetail();
                } else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                    finishRefreshTop();
                }
            }
        });

        this.loadStateView = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.loadstate);
        // Starts with the pull-up hint; showPullUpHint and showReleaseHint swap it while the user
        // drags.
        this.loadStateView.setText("继续上拉查看详情");

        brandLogoView = (ImageView) view.findViewById(com.ichengsi.kutexiong.R.id.iv_brand_logo);
        brandLogoView.setOnClickListener(this);
        tuWenTab = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.rbn_tu_wen);
        tuWenTabLine = view.findViewById(com.ichengsi.kutexiong.R.id.rbn_tu_wen_view);
        faqTab = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.rbn_faq);
        faqTabLine = view.findViewById(com.ichengsi.kutexiong.R.id.rbn_faq_view);
        canShuTabLine = view.findViewById(com.ichengsi.kutexiong.R.id.rbn_can_shu_view);
        canShuTab = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.rbn_can_shu);

        // Sets the first tab as selected, the same colors onTabSelected(1) applies, so the bar is
        // right before any tab event.
        tuWenTab.setTextColor(0xFF6A337B);
        tuWenTabLine.setBackgroundColor(0xFF6A337B);
        canShuTab.setTextColor(0xFF999999);
        canShuTabLine.setBackgroundColor(0xFFffffff);
        faqTab.setTextColor(0xFF999999);
        faqTabLine.setBackgroundColor(0xFFffffff);

        threeDaysLayout = (LinearLayout) view.findViewById(com.ichengsi.kutexiong.R.id.three_days);
        brandGoodsLayout = (LinearLayout) view.findViewById(com.ichengsi.kutexiong.R.id.iv_brand_goods);
        this.slider = (SliderLayout) view.findViewById(com.ichengsi.kutexiong.R.id.slider);
        threeDayView = view.findViewById(com.ichengsi.kutexiong.R.id.three_day_view);
        // The slider spans the screen width after passing AgentApplication.screenWidth through
        // dpToPx and is 250 dp tall.
        int width = StringUtils.dpToPx((Context) this.activity, (float) AgentApplication.screenWidth);
        ViewGroup.LayoutParams lp = this.slider.getLayoutParams();
        lp.width = width;
        lp.height = StringUtils.dpToPx(this.activity, 250.0f);
        this.slider.setLayoutParams(lp);
        this.slider.setPresetTransformer(SliderLayout.Transformer.Default);
        this.slider.setCustomIndicator((PagerIndicator) view.findViewById(com.ichengsi.kutexiong.R.id.custom_indicator));
        this.slider.setCustomAnimation(new DescriptionAnimation());
        // Page events of the slider come to this fragment's onPage* methods, which are all empty.
        this.slider.addOnPageChangeListener(this);

        this.shippingInfoLayout = view.findViewById(com.ichengsi.kutexiong.R.id.shipping_info);
        priceView = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.tv_price);
        foreignPriceView = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.tv_foreign_currency_price);
        marketPriceView = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.tv_market_price);
        this.introButton = (ImageView) view.findViewById(com.ichengsi.kutexiong.R.id.btn_go_to_intro);
        this.introButton.setOnClickListener(this);

        endTimeLayout = (LinearLayout) view.findViewById(com.ichengsi.kutexiong.R.id.end_time_liner);
        dayView = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.day);
        hourView = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.hour);
        minuteView = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.minute);
        secondView = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.second);
        gsbtImage = (ImageView) view.findViewById(com.ichengsi.kutexiong.R.id.gsbt);
        byspImage = (ImageView) view.findViewById(com.ichengsi.kutexiong.R.id.bysp);

        newsLayout = (LinearLayout) view.findViewById(com.ichengsi.kutexiong.R.id.ll_detail_news);
        noticeRollView = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.notice_roll);

        goodsNameView = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.tv_goods_name);
        countryImage = (ImageView) view.findViewById(com.ichengsi.kutexiong.R.id.iv_country);
        countryView = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.tv_country);
        storehouseNameView = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.tv_storehouse_name);
        goodsInfoLayout = (LinearLayout) view.findViewById(com.ichengsi.kutexiong.R.id.ll_goods_info);
        warnInfoView = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.tv_warn_info);
        giftsLayout = (LinearLayout) view.findViewById(com.ichengsi.kutexiong.R.id.ll_gifts);
        giftsMainLayout = (LinearLayout) view.findViewById(com.ichengsi.kutexiong.R.id.ll_gifts_main);
        couponsMainLayout = (LinearLayout) view.findViewById(com.ichengsi.kutexiong.R.id.ll_coupons_main);
        this.couponsMainLayout.setOnClickListener(this);
        couponsLayout = (LinearLayout) view.findViewById(com.ichengsi.kutexiong.R.id.ll_coupons);
        viewpointView = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.tv_viewpoint);
        viewpointLayout = (LinearLayout) view.findViewById(com.ichengsi.kutexiong.R.id.ll_viewpoint_main);
        seeAllButton = (ImageView) view.findViewById(com.ichengsi.kutexiong.R.id.btn_see_all_viewpoint);
        this.seeAllButton.setOnClickListener(this);
        commentCountView = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.tv_comment_count);

        brandLogoBigView = (ImageView) view.findViewById(com.ichengsi.kutexiong.R.id.iv_brand_logo_big);
        this.brandNameBigView = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.tv_brand_name_big);
        this.brandDescView = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.tv_brand_desc);
        this.brandDescView.setOnClickListener(this);
        rateViewPager = (CustomViewPager) view.findViewById(com.ichengsi.kutexiong.R.id.vp_rate);

        rateFragments = new ArrayList<>();
        // Both pagers use the child fragment manager so their pages live and die with this
        // fragment; the rate pager also gets the scroll view as nesting parent.
        rateAdapter = new FragmentListPagerAdapter(getChildFragmentManager(), rateFragments);
        rateViewPager.setNestParent(this.scrollView);
        rateViewPager.setAdapter(rateAdapter);

        viewpointImage = (ImageView) view.findViewById(com.ichengsi.kutexiong.R.id.iv_viewpoint_url);
        memberNameView = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.tv_member_name);

        brandLinkPager = (CustomViewPager) view.findViewById(com.ichengsi.kutexiong.R.id.vp_brand_link);
        brandLinkFragments = new ArrayList<>();
        brandLinkAdapter = new FragmentListAdapter(getChildFragmentManager(), brandLinkFragments);
        brandLinkPager.setAdapter(brandLinkAdapter);

        brandMainLayout = (LinearLayout) view.findViewById(com.ichengsi.kutexiong.R.id.ll_brand_main);
        priceAlertButton = (ImageView) view.findViewById(com.ichengsi.kutexiong.R.id.tv_price_alert);
        this.priceAlertButton.setOnClickListener(this);
        feeTitleView = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.tv_fee_title);
        feeTitleView.setPaintFlags(feeTitleView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        view.findViewById(com.ichengsi.kutexiong.R.id.tv_fee_msg).setOnClickListener(this);
        commentContentLayout = (LinearLayout) view.findViewById(com.ichengsi.kutexiong.R.id.ll_comment_content);
        comment1Layout = (LinearLayout) view.findViewById(com.ichengsi.kutexiong.R.id.ll_comment_1);
        comment2Layout = (LinearLayout) view.findViewById(com.ichengsi.kutexiong.R.id.ll_comment_2);
        commentTitle1 = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.tv_comment_title_1);
        commentTitle2 = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.tv_comment_title_2);
        commentInfo1 = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.tv_comment_info_1);
        commentInfo2 = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.tv_comment_info_2);
        commentImage1 = (ImageView) view.findViewById(com.ichengsi.kutexiong.R.id.iv_comment_img_1);
        commentImage2 = (ImageView) view.findViewById(com.ichengsi.kutexiong.R.id.iv_comment_img_2);
        commentTime1 = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.tv_comment_time_1);
        commentTime2 = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.tv_comment_time_2);
        smallImagesScroll = (HorizontalScrollView) view.findViewById(com.ichengsi.kutexiong.R.id.hs_small_images);
        smallImageLayout = (LinearLayout) view.findViewById(com.ichengsi.kutexiong.R.id.ll_small_image);
        brandPagerScroll = (HorizontalScrollView) view.findViewById(com.ichengsi.kutexiong.R.id.brand_pager);
        brandView = view.findViewById(com.ichengsi.kutexiong.R.id.brand_view);
        brandImageLayout = (LinearLayout) view.findViewById(com.ichengsi.kutexiong.R.id.img_brand);
        view.findViewById(com.ichengsi.kutexiong.R.id.rl_big_brand).setOnClickListener(this);
        rateIndicator = (ViewPagerIndicator) view.findViewById(com.ichengsi.kutexiong.R.id.vp_rate_indicator);
        brandLinkIndicator = (ViewPagerIndicator) view.findViewById(com.ichengsi.kutexiong.R.id.vp_brand_link_indicator);
        rateLayout = (LinearLayout) view.findViewById(com.ichengsi.kutexiong.R.id.ll_rate);
        emptyView = (RelativeLayout) view.findViewById(com.ichengsi.kutexiong.R.id.empty_view);
        // Stays visible until bindDetail finishes with a usable "item" object.
        emptyView.setVisibility(View.VISIBLE);
        brandGoodsImage1 = (ImageView) view.findViewById(com.ichengsi.kutexiong.R.id.iv_brand_goods_1);
        brandGoodsImage2 = (ImageView) view.findViewById(com.ichengsi.kutexiong.R.id.iv_brand_goods_2);
        ViewGroup.LayoutParams vl = brandGoodsImage1.getLayoutParams();

        // Both brand goods images are square; with an int screen width of 360, (360 - 20) / 3
        // gives 113 before the conversion.
        vl.height = vl.width = StringUtils.dpToPx((Context) this.activity, (float) ((AgentApplication.screenWidth - 20) / 3));

        brandGoodsImage1.setLayoutParams(vl);
        brandGoodsImage2.setLayoutParams(vl);
        view.findViewById(com.ichengsi.kutexiong.R.id.rl_comment_title).setOnClickListener(this);
        weightView = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.tv_goods_weight);
        czCountryView = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.tv_czcountry_name);
        shippingPriceView = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.tv_shipping_price);
        specNameView = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.tv_spec_name);
        specValueView = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.tv_spec_value);
        this.brandTitleView = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.rl_title_brand);
        questionTitleView = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.question_title);
        shippingInfoText = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.shipping_info_text);
        shippingInfoView = view.findViewById(com.ichengsi.kutexiong.R.id.shipping_info_view);
        bigBrandLayout = (RelativeLayout) view.findViewById(com.ichengsi.kutexiong.R.id.rl_big_brand);

        hotSaleView = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.detail_hot_sale);
        sessionsLayout = (RelativeLayout) view.findViewById(com.ichengsi.kutexiong.R.id.sessions_goin);
        sessionsTitleView = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.sessions_title);
        llView = (LinearLayout) view.findViewById(com.ichengsi.kutexiong.R.id.ll_view);
        selectSpLayout = (RelativeLayout) view.findViewById(com.ichengsi.kutexiong.R.id.select_sp);
        this.selectSpLayout.setOnClickListener(this);
        // Opens the FAQ screen with the reply's "faq" text; a tap before the detail arrives, or
        // with no faq, does nothing.
        view.findViewById(com.ichengsi.kutexiong.R.id.shipping_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String faq = GoodsDetailFragment.this.detailJson.optString("faq");
                if (!TextUtils.isEmpty(faq)) {
                    startActivity(AgentActivity.newIntent(GoodsDetailFragment.this.activity, 408)
                            .putExtra("com.drararia.westore.EXTRA_VALUE", faq));
                }
            }
        });

        goodsList = new ArrayList<>();
        goodsAdapter = new ItemFragmentPagerAdapter(getChildFragmentManager(), goodsList);
        // The detail and comments requests run independently; either reply may arrive first, and
        // each writes only its own views.
        ApiClient.execute(new ApiTask(), new ApiCallback[]{
                new GoodsDetailRequest(true)});

        ApiClient.execute(new ApiTask(), new ApiCallback[]{
                new CommentsRequest()});

        sessionsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records a statistics event before opening the special page with specialId from
                // the last detail reply.
                StatService.onEvent(activity, "051903", "banner_special", 1);
                startActivity(AgentActivity.newIntent(GoodsDetailFragment.this.activity, 152).putExtra("com.drararia.westore.EXTRA_DATA", specialId));

            }
        });

    }

    private void clearSmallImages() {
        smallImageLayout.removeAllViews();
    }

    private void clearBrandImages() {
        brandImageLayout.removeAllViews();
    }

    /**
     * Rebuilds the thumbnail strip: one 63 dp bordered image per entry with a 5 dp left margin,
     * the last also getting a 5 dp right margin. Each tap swaps the slider to that spec value's
     * full image list.
     */
    private void showSpecImages(List<HashMap<String, String>> smallImages) {
        clearSmallImages();

        for (int i = 0; i < smallImages.size(); i++) {
            final String imgUrl = smallImages.get(i).get("image");
            final String specValueId = smallImages.get(i).get("spec_value_id");

            ImageView iv = new ImageView(this.activity);
            int size = StringUtils.dpToPx(this.activity, 63.0f);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.leftMargin = StringUtils.dpToPx(this.activity, 5.0f);

            iv.setBackgroundResource(R.drawable.detail_small_img_border);
            iv.setPadding(5, 5, 5, 5);

            if (i == smallImages.size() - 1) {
                lp.rightMargin = StringUtils.dpToPx(this.activity, 5.0f);
            }
            iv.setLayoutParams(lp);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looks up the images captured for this thumbnail's spec value; when none
                    // exist the slider is left as it was.
                    if (specImageMap != null && specImageMap.size() > 0) {
                        SpecImages specs = specImageMap.get(specValueId);
                        if (specs != null) {
                            List<String> bigImages = specs.getImages();
                            if (bigImages != null && bigImages.size() > 0) {
                                if (bigImages.size() > 0) {
                                    // imageList follows the slider so getFirstImage matches the
                                    // first slide shown.
                                    imageList.clear();
                                    imageList.addAll(bigImages);

                                    slider.removeAllSliders();

                                    for (int i = 0; i < bigImages.size(); i++) {
                                        if (StringUtils.isNotEmpty(bigImages.get(i))) {
                                            DefaultSliderView sliderView = new DefaultSliderView(activity);
                                            sliderView.image(bigImages.get(i)).setScaleType(BaseSliderView.ScaleType.CenterInside).setOnSliderClickListener(bannerCallback);
                                            sliderView.bundle(new Bundle());
                                            sliderView.getBundle().putString("extra", "");

                                            slider.addSlider(sliderView);
                                        }
                                    }
                                    // Jumps back to the first slide of the new set, only when at
                                    // least one slide was added.
                                    if (slider.getChildCount() > 0) {
                                        slider.setCurrentPosition(0);
                                    }
                                }
                            }
                        }
                    }
                }
            });
            smallImageLayout.addView(iv);

            ImageLoader.getInstance().displayImage(imgUrl, iv, displayOptions);
        }
        smallImagesScroll.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the brand strip with one card per item in brandGoods, each showing name, "￥" price and
     * market price, and opening that item's detail on tap.
     */
    private void showBrandGoods(JSONArray brandGoods) {
        clearBrandImages();

        if (brandGoods.length() > 0 && brandGoods != null) {
            for (int i = 0; i < brandGoods.length(); i++) {
                final JSONObject item = brandGoods.optJSONObject(i);
                View view = inflater.inflate(R.layout.double_goods, null);
                LinearLayout parentLayout = (LinearLayout) view.findViewById(com.ichengsi.kutexiong.R.id.ll_parent);
                RelativeLayout imageLayout = (RelativeLayout) view.findViewById(R.id.ll_good_image);
                ImageView iv = (ImageView) view.findViewById(com.ichengsi.kutexiong.R.id.iv_goods);
                TextView goodsTitle = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.tv_goods_title);
                TextView costPrice = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.tv_goods_price);
                TextView foreignPrice = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.tv_goods_foreign_currency);

                goodsTitle.setText(item.optString("name"));
                goodsTitle.setTextSize(StringUtils.scaleTextSize(activity, 4.0f));
                costPrice.setText("￥" + item.optString("price"));
                costPrice.setTextSize(StringUtils.scaleTextSize(activity, 4.0f));
                foreignPrice.setText(item.optString("mktprice"));
                foreignPrice.setTextSize(StringUtils.scaleTextSize(activity, 3.0f));

                // Image side is screenWidth / 4 and card width (screenWidth - 20) / 2.4 truncated;
                // a width of 360 gives 90 and 141 before conversion.
                int w = StringUtils.dpToPx((Context) this.activity, (float) (AgentApplication.screenWidth / 4));
                int parentW = StringUtils.dpToPx((Context) this.activity, (float) (int) ((AgentApplication.screenWidth - 20) / 2.4));
                StringUtils.dpToPx((Context) this.activity, (float) (AgentApplication.screenHeight / 4));
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, w);
                RelativeLayout.LayoutParams parenParams = new RelativeLayout.LayoutParams(parentW, RelativeLayout.LayoutParams.WRAP_CONTENT);

                iv.setLayoutParams(params);
                parentLayout.setLayoutParams(parenParams);
                ImageLoader.getInstance().displayImage(item.optString("image_default"), iv, displayOptions);

                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(w, w);
                new ViewGroup.LayoutParams(w, w);
                imageLayout.setLayoutParams(linearParams);
                brandImageLayout.addView(view);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(activity, NewGoodsDetailActivity.class);
                        intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", item.optString("goods_id"));
                        activity.startActivity(intent);
                    }
                });
            }
        }
        // The strip is shown after every call, even when no card was added.
        brandPagerScroll.setVisibility(View.VISIBLE);
    }

    public void setActivityCallback(GoodDetailTabs activity) {
        this.activityCallback = activity;
    }

    /**
     * Ends the top refresh animation; needs scrollView from onViewCreated.
     */
    public void finishRefreshTop() {
        this.scrollView.onRefreshComplete();
    }

    /**
     * Ends the pull animation and asks the host to show tab 1; without a host the pull is not
     * ended here.
     */
    public void loadMoreDetail() {
        if (this.activityCallback != null) {
            this.scrollView.onRefreshComplete();
            this.activityCallback.selectTab(1);
        }
    }

    /**
     * Pull-up hint text shown while the drag has not passed the release point.
     */
    @Override
    public void showPullUpHint() {
        this.loadStateView.setText("继续上拉查看详情");
    }

    /**
     * Text shown once releasing will open the picture-and-text detail.
     */
    @Override
    public void showReleaseHint() {
        this.loadStateView.setText("释放查看图文详情");
    }

    public void setScrollListener(OnHeaderScrollListener listener) {
        scrollListener = listener;
    }

    /**
     * Tells the listener the header is hidden once the scroll passes the converted screen width;
     * if that width converts to 1080, y of 1081 hides it and 1080 shows it.
     */
    @Override
    public void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy) {
        int width = StringUtils.dpToPx((Context) this.activity, (float) AgentApplication.screenWidth);

        if (scrollListener != null) {
            if (y > width) {
                scrollListener.onHeaderHidden();
            } else {
                scrollListener.onHeaderShown();
            }
        }
    }

    /**
     * Called by the popup with the picked id and, when present, its product data. An empty id is
     * ignored. Every sku whose sku_id equals the id becomes both defaultSku and selectedSku; with
     * duplicates the last one wins.
     */
    @Override
    public void onSpecSelected(String specValId, JSONObject product) {
        if (!StringUtils.isNotEmpty(specValId)) {
            return;
        }

        selectedSkuId = specValId;
        for (int i = 0; i < skus.length(); i++) {
            JSONObject sku = skus.optJSONObject(i);
            if (selectedSkuId.equals(sku.optString("sku_id"))) {
                defaultSku = sku;
                selectedSku = sku;
            }
        }

        if (product != null) {
            updateSpecInfo(product);
            updateSkuFromProduct(product);
        }
        // Recorded after updateSkuFromProduct, which checks this map first.
        skuSelectionState.put(specValId, "selected");

        if (skuChangeListener != null) {
            skuChangeListener.onSkuChanged(specValId);
        }
    }

    // Writes the product data returned for a spec back into the matching sku
    private void updateSkuFromProduct(JSONObject product) {
        // A null product leaves skus unchanged.
        if (product == null) {
            return;
        }
        try {
            String productId = product.optString("product_id");
            // Product ids already present in skuSelectionState are left untouched. Only an id seen
            // for the first time has its product fields copied into the matching sku.
            if (skuSelectionState.containsKey(productId)) {
                return;
            }
            // Copies the product's price, mktprice (stored as market_price), name, store, weight,
            // foreign price fields, spec_desc and shipping_price into every sku whose non-empty
            // sku_id equals product_id.
            for (int i = 0; i < skus.length(); ++i) {
                JSONObject sku = skus.optJSONObject(i);
                if (StringUtils.isNotEmpty(sku.optString("sku_id")) && productId.equals(sku.optString("sku_id"))) {
                    sku.put("price", product.optString("price"));
                    sku.put("market_price", product.optString("mktprice"));
                    sku.put("name", product.optString("name"));
                    sku.put("store", product.optString("store"));
                    sku.put("weight", product.optString("weight"));
                    sku.put("three_price", product.optString("three_price"));
                    sku.put("spec_desc", product.optJSONArray("spec_desc"));
                    sku.put("three_currency_type", product.optString("three_currency_type"));
                    sku.put("shipping_price", product.optString("shipping_price"));
                    skus.put(i, sku);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setSkuChangeListener(OnSkuChangedListener listener) {
        this.skuChangeListener = listener;
    }

    /**
     * Hands the popup the live map, so ids it marks or reads are the same entries this fragment
     * records.
     */
    @Override
    public Map<String, String> getSpecValueMap() {
        return skuSelectionState;
    }

    /**
     * Recolors the three tab labels so only the chosen one (1, 2 or 3) uses the accent color and
     * underline; any other index leaves the colors unchanged.
     */
    @Override
    public void onTabSelected(int index) {
        if (index == 1) {
            tuWenTab.setTextColor(0xFF6A337B);
            tuWenTabLine.setBackgroundColor(0xFF6A337B);
            canShuTab.setTextColor(0xFF999999);
            canShuTabLine.setBackgroundColor(0xFFffffff);
            faqTab.setTextColor(0xFF999999);
            faqTabLine.setBackgroundColor(0xFFffffff);
        } else if (index == 2) {
            tuWenTab.setTextColor(0xFF999999);
            tuWenTabLine.setBackgroundColor(0xFFffffff);
            canShuTab.setTextColor(0xFF6A337B);
            canShuTabLine.setBackgroundColor(0xFF6A337B);
            faqTab.setTextColor(0xFF999999);
            faqTabLine.setBackgroundColor(0xFFffffff);
        } else if (index == 3) {
            tuWenTab.setTextColor(0xFF999999);
            tuWenTabLine.setBackgroundColor(0xFFffffff);
            canShuTab.setTextColor(0xFF999999);
            canShuTabLine.setBackgroundColor(0xFFffffff);
            faqTab.setTextColor(0xFF6A337B);
            faqTabLine.setBackgroundColor(0xFF6A337B);
        }
    }

    /**
     * Forwards the popup's add-to-cart position to onPagerPageScrolled; with no listener the
     * action is dropped.
     */
    @Override
    public void onAddToCart(int position) {
        if (pagerListener != null) {
            pagerListener.onPagerPageScrolled(position);
        }
    }

    /**
     * Forwards the popup's buy-now position to onPagerPageSelected; with no listener the action is
     * dropped.
     */
    @Override
    public void onBuyNow(int position) {
        if (pagerListener != null) {
            pagerListener.onPagerPageSelected(position);
        }
    }

    public void setPagerListener(OnPagerStateListener listener) {
        pagerListener = listener;
    }

    @SuppressLint("SetTextI18n")
    private void bindDetail() {
        // Without an "item" object nothing is bound and the empty view stays up.
        JSONObject item = detailJson.optJSONObject("item");
        if (item == null) {
            return;
        }

        // Marking the reply's own product_id as selected means updateSkuFromProduct will not
        // overwrite that sku's fields later.
        selectedSkuId = detailJson.optString("product_id");
        if (skuSelectionState == null) {
            skuSelectionState = new HashMap<>();
        }
        if (StringUtils.isNotEmpty(selectedSkuId)) {
            skuSelectionState.put(selectedSkuId, "selected");
        }

        threeFlag = item.optString("three_flag");
        storehouseId = item.optString("storehouse_id");
        // Both times are in seconds; min_time 1000100 with system_time 1000000 gives 100 000 ms.
        // The parts come from TimeUtils.
        countdownMillis = (detailJson.optLong("min_time") - detailJson.optLong("system_time")) * 1000L;
        countdownDays = TimeUtils.getDays(countdownMillis);
        countdownHours = TimeUtils.getHours(countdownMillis);
        countdownMinutes = TimeUtils.getMinutes(countdownMillis);
        countdownSeconds = TimeUtils.getSeconds(countdownMillis);
        // Ticking starts only for time left and cdown_detail being the text "true"; otherwise the
        // countdown row is hidden.
        if (countdownMillis > 0L && "true".equals(detailJson.optString("cdown_detail"))) {
            startCountdown();
        } else {
            endTimeLayout.setVisibility(View.GONE);
        }
        countdownHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Each tick first steps the parts down by one second, then shows them, so the
                // first value shown is one second below the computed start.
                if (msg.what == MSG_COUNTDOWN_TICK) {
                    tickCountdown();
                    dayView.setText("" + countdownDays);
                    hourView.setText("" + countdownHours);
                    minuteView.setText("" + countdownMinutes);
                    secondView.setText("" + countdownSeconds);
                    // Clearing the flag ends the worker's while loop at its next check. The flag
                    // is cleared once the display reads 0 days, 0 hours, 0 minutes and 1 second or
                    // less, or once the days drop below zero.
                    if (countdownDays < 0 || (countdownDays == 0 && countdownHours == 0 && countdownMinutes == 0 && countdownSeconds <= 1)) {
                        countdownRunning = false;
                    }
                }
            }
        };
        // Scans every sku once to collect images per spec value and find the default sku.
        skus = item.optJSONArray("skus");
        if (skus != null && skus.length() > 0) {
            for (int i = 0; i < skus.length(); ++i) {
                JSONObject sku = skus.optJSONObject(i);
                if (sku != null) {
                    JSONArray specValues = sku.optJSONArray("spec_values");
                    if (specValues != null && specValues.length() > 0) {
                        for (int j = 0; j < specValues.length(); ++j) {
                            JSONObject specValue = specValues.optJSONObject(j);
                            // Only spec values whose spec_id is the text "5" contribute image
                            // lists.
                            if (specValue != null && "5".equals(specValue.optString("spec_id"))) {
                                JSONArray specImages = specValue.optJSONArray("spec_goods_images");
                                // The first sku that carries a given spec_value_id supplies its
                                // images; later skus with the same id are skipped.
                                if (specImages != null && specImages.length() > 0 && !this.specImageMap.containsKey(specValue.optString("spec_value_id"))) {
                                    SpecImages images = new SpecImages();
                                    images.setSkuId(sku.optString("sku_id"));
                                    images.setSpecValueId(specValue.optString("spec_value_id"));
                                    List<String> urls = new ArrayList<>();
                                    for (int k = 0; k < specImages.length(); ++k) {
                                        urls.add(specImages.optString(k));
                                    }
                                    images.setImages(urls);
                                    specImageMap.put(specValue.optString("spec_value_id"), images);
                                }
                            }
                        }
                    }
                }
                // With several skus flagged is_default, the last one scanned wins.
                if (sku.optBoolean("is_default")) {
                    defaultSku = sku;
                }
            }
        }
        JSONObject brand = item.optJSONObject("brand");

        if (brand != null) {
            ImageLoader.getInstance().displayImage(brand.optString("logo_src"), brandLogoView);
            ImageLoader.getInstance().displayImage(brand.optString("logo_src"), brandLogoBigView, displayOptions);
            brandNameBigView.setText(brand.optString("brand_name"));
            // A brand_id of "1244" or an empty one hides every brand section; any other id shows
            // the big brand block and strip, with the description only when brand_desc is
            // non-empty.
            if ("1244".equals(brand.optString("brand_id")) || !StringUtils.isNotEmpty(brand.optString("brand_id"))) {
                brandTitleView.setVisibility(View.GONE);
                bigBrandLayout.setVisibility(View.GONE);
                brandPagerScroll.setVisibility(View.GONE);
                brandView.setVisibility(View.GONE);
                brandDescView.setVisibility(View.GONE);
                brandGoodsLayout.setVisibility(View.GONE);
            } else {
                brandTitleView.setVisibility(View.GONE);
                bigBrandLayout.setVisibility(View.VISIBLE);
                brandPagerScroll.setVisibility(View.VISIBLE);
                brandView.setVisibility(View.VISIBLE);
                brandGoodsLayout.setVisibility(View.GONE);
                if (!"".equals(brand.optString("brand_desc"))) {
                    this.brandDescView.setVisibility(View.VISIBLE);
                    this.brandDescView.setText(brand.optString("brand_desc"));
                } else {
                    this.brandDescView.setVisibility(View.GONE);
                }
            }
        } else {
            bigBrandLayout.setVisibility(View.GONE);
            this.brandPagerScroll.setVisibility(View.GONE);
            brandTitleView.setVisibility(View.GONE);
            this.brandGoodsImage1.setVisibility(View.GONE);
            this.brandGoodsImage2.setVisibility(View.GONE);
        }

        JSONArray brandGoods = detailJson.optJSONArray("brand_goods");

        // Brand goods cards appear only under the same brand rules as above; otherwise both images
        // are hidden and the strip is emptied.
        if (brandGoods != null && brandGoods.length() > 0 && brand != null && StringUtils.isNotEmpty(brand.optString("brand_id"))
                && !"1244".equals(brand.optString("brand_id"))) {
            showBrandGoods(brandGoods);
        } else {
            brandGoodsImage1.setVisibility(View.GONE);
            brandGoodsImage2.setVisibility(View.GONE);
            clearBrandImages();
        }

        JSONArray itemImages = item.optJSONArray("item_imgs");
        List<String> cacheImages = new ArrayList<>();

        // Items whose "has_childer" is the text "false" use the item images. Any other value,
        // including a missing key, uses the images of the default sku's first spec value, and
        // falls back to the item images when that list is empty. Without a sku flagged is_default,
        // the else branch goes straight to the item images.
        if (itemImages != null && itemImages.length() > 0 && "false".equals(item.optString("has_childer"))) {
            for (int i = 0; i < itemImages.length(); ++i) {
                JSONObject itemImage = itemImages.optJSONObject(i);
                // Keeps at most MAX_IMAGES URLs, empty big_url entries included.
                if (cacheImages.size() < MAX_IMAGES) {
                    cacheImages.add(itemImage.optString("big_url"));
                }
            }

        } else {
            JSONArray defaultSpecValues = defaultSku != null ? defaultSku.optJSONArray("spec_values") : null;
            if (defaultSpecValues != null && defaultSpecValues.length() > 0) {
                // Only the first spec value of the default sku supplies images, and empty URLs are
                // skipped.
                JSONArray skuImages = defaultSpecValues.optJSONObject(0).optJSONArray("spec_goods_images");
                if (skuImages != null && skuImages.length() > 0) {
                    for (int i = 0; i < skuImages.length(); ++i) {
                        String imageUrl = skuImages.optString(i);
                        if (StringUtils.isNotEmpty(imageUrl) && cacheImages.size() < MAX_IMAGES) {
                            cacheImages.add(imageUrl);
                        }
                    }
                }
            }

            // Fall back to the item images when the default sku has none
            if (cacheImages.size() == 0) {
                if (itemImages != null && itemImages.length() > 0) {
                    for (int i = 0; i < itemImages.length(); ++i) {
                        JSONObject itemImage = itemImages.optJSONObject(i);
                        if (cacheImages.size() < MAX_IMAGES) {
                            cacheImages.add(itemImage.optString("big_url"));
                        }
                    }
                }
            }
        }

        // The slider, imageList and thumbnails are rebuilt only when some image was found;
        // otherwise the previous slides stay.
        if (cacheImages.size() > 0) {
            imageList.clear();
            imageList.addAll(cacheImages);
            slider.removeAllSliders();
            for (int i = 0; i < cacheImages.size(); i++) {
                if (i < 6) {
                    if (StringUtils.isNotEmpty(cacheImages.get(i))) {
                        DefaultSliderView sliderView = new DefaultSliderView(activity);
                        sliderView.image(cacheImages.get(i)).setScaleType(BaseSliderView.ScaleType.CenterInside).setOnSliderClickListener(bannerCallback);
                        sliderView.bundle(new Bundle());
                        sliderView.getBundle().putString("extra", "");
                        slider.addSlider(sliderView);
                    }
                }
            }
            // Builds one thumbnail per spec value from its first image; the map is a HashMap, so
            // thumbnail order does not follow sku order.
            if (specImageMap != null && specImageMap.size() > 0) {
                List<HashMap<String, String>> smallImages = new ArrayList<>();
                for (Map.Entry<String, SpecImages> child : specImageMap.entrySet()) {
                    String specValueId = child.getKey().toString();
                    List<String> images = child.getValue().getImages();

                    if (StringUtils.isNotEmpty(specValueId) && images != null && images.size() >= 1) {

                        if (StringUtils.isNotEmpty(images.get(0)) && images != null && images.size() > 0) {
                            HashMap<String, String> imageMap = new HashMap<>();
                            imageMap.put("spec_value_id", specValueId);
                            imageMap.put("image", images.get(0));

                            smallImages.add(imageMap);
                        }
                    }
                }

                if (smallImages.size() > 0) {
                    showSpecImages(smallImages);
                } else {
                    clearSmallImages();
                }
            } else {
                clearSmallImages();
            }
        }
        if (defaultSku != null) {
            // Header price and market price follow the default sku; without one the price reads
            // the fixed unknown text.
            priceView.setText(defaultSku.optString("price"));
            marketPriceView.setText("￥" + defaultSku.optString("mktprice"));
            if ("yes".equals(defaultSku.optString("three_flag"))
                    && StringUtils.isNotEmpty(defaultSku.optString("three_price"))
                    && StringUtils.isNotEmpty(defaultSku.optString("three_currency_type"))
                    && "true".equals(item.optString("three_price_display"))) {
                // The foreign price shows, as "(currency price)", only when the sku's three_flag
                // is "yes", both values are non-empty and the item's three_price_display is
                // "true".
                foreignPriceView.setText("(" + defaultSku.optString("three_currency_type") + defaultSku.optString("three_price") + ")");
                foreignPriceView.setVisibility(View.VISIBLE);
            } else {
                foreignPriceView.setVisibility(View.GONE);
            }

            // market_price, not mktprice, decides the struck-through line; a non-number or a value
            // of 0 or less hides it.
            Double marketPrice = 0.0;

            try {
                marketPrice = Double.valueOf(defaultSku.optString("market_price"));
            } catch (NumberFormatException e) {
            }
            if (marketPrice > 0.0) {
                marketPriceView.setText("￥" + defaultSku.optString("market_price"));
                // setFlags replaces the paint flags with strike-through alone.
                marketPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                marketPriceView.setVisibility(View.VISIBLE);
            } else {
                marketPriceView.setVisibility(View.GONE);
            }


            // When weight does not parse, the weight view keeps its earlier text.
            Double weight = 0.0;

            try {
                weight = Double.valueOf(defaultSku.optString("weight"));
                weightView.setText(StringUtils.formatPrice(weight) + "kg");
            } catch (NumberFormatException e) {

            }

            int countryCode = item.optInt("country_code");
            // A country_code above 1 with a country name shows the "to China" label and rewrites
            // the weight, which reads 0 when parsing failed.
            if (StringUtils.isNotEmpty(item.optString("czcountry_name")) && countryCode > 1) {
                czCountryView.setText(item.optString("czcountry_name") + "至中国：");
                czCountryView.setVisibility(View.VISIBLE);
                weightView.setText(StringUtils.formatPrice(weight) + "kg");
            }

            // "25" shows as "￥25", "0" shows the free-shipping text, and an empty value falls back
            // to a fixed "￥10.00".
            String shippingPrice = defaultSku.optString("shipping_price");
            if (StringUtils.isNotEmpty(shippingPrice) && !"0".equals(shippingPrice)) {
                shippingPriceView.setText("￥" + shippingPrice);
            } else if ("0".equals(shippingPrice)) {
                shippingPriceView.setText("包邮");
            } else {
                shippingPriceView.setText("￥" + "10" + ".00");
            }

            // Spec names are joined with tabs, so "Color" and "Size" become "Color\tSize" in the
            // name view, while the value view shows the select prompt.
            JSONArray specValues = defaultSku.optJSONArray("spec_values");

            if (specValues != null && specValues.length() > 0) {
                String specName = "";
                String specVal = "";
                for (int i = 0; i < specValues.length(); ++i) {
                    JSONObject specValue = specValues.optJSONObject(i);
                    if (i == 0) {
                        specName = specValue.optString("spec_name");
                        specVal = specValue.optString("spec_value");
                    } else {
                        specName = specName + "\t" + specValue.optString("spec_name");
                        specVal = specVal + "," + specValue.optString("spec_value");
                    }
                }
                if (!TextUtils.isEmpty(specName)) {
                    specNameView.setText(specName);
                }
                String selectHint = "请选择";
                if (!TextUtils.isEmpty(selectHint)) {
                    specValueView.setText(selectHint);
                }
            } else {
                // A default sku with no spec values needs no choice, so it counts as selected and
                // the picker row is hidden.
                selectedSku = defaultSku;
                selectSpLayout.setVisibility(View.GONE);
                llView.setVisibility(View.GONE);
            }

        } else {
            priceView.setText("未知");
        }

        int countryCode = item.optInt("country_code");
        // Whether post-free shipping applies is read from the first sku's boolean three_post_flag.
        Boolean isPost = skus != null && skus.optJSONObject(0) != null && skus.optJSONObject(0).optBoolean("three_post_flag");

        // country_code above 1 shows shipping_info and a choice between two shipping rows,
        // country_code 1 shows the domestic rows; 0 or a missing country name leaves these rows as
        // they were.
        if (StringUtils.isNotEmpty(item.optString("czcountry_name")) && countryCode > 1) {
            czCountryView.setText(item.optString("czcountry_name") + "至中国：");
            czCountryView.setVisibility(View.VISIBLE);
            shippingInfoText.setText(item.optString("shipping_info"));
            threeDaysLayout.setVisibility(View.GONE);
            if (isPost == true) {
                shippingInfoLayout.setVisibility(View.GONE);
                shippingInfoView.setVisibility(View.VISIBLE);
            } else {
                shippingInfoLayout.setVisibility(View.VISIBLE);
                shippingInfoView.setVisibility(View.GONE);
            }
            threeDayView.setVisibility(View.VISIBLE);
        } else if (StringUtils.isNotEmpty(item.optString("czcountry_name")) && countryCode == 1) {
            czCountryView.setText("国内运费：");
            questionTitleView.setText("示例商城.3日达满199全国包邮");
            czCountryView.setVisibility(View.VISIBLE);
            shippingInfoLayout.setVisibility(View.GONE);
            threeDaysLayout.setVisibility(View.VISIBLE);
            threeDayView.setVisibility(View.GONE);
            shippingInfoView.setVisibility(View.VISIBLE);
        }


        if (!TextUtils.isEmpty(item.optString("storehouse_name"))) {
            storehouseNameView.setText(item.optString("storehouse_name"));
            storehouseNameView.setVisibility(View.VISIBLE);
        } else {
            storehouseNameView.setVisibility(View.GONE);
        }
        goodsNameView.setText(item.optString("title"));
        // The viewpoint text is shown in countryView and hidden when empty.
        String viewpoint = item.optString("viewpoint");
        if (StringUtils.isNotEmpty(viewpoint)) {
            countryView.setText(viewpoint);
            countryView.setVisibility(View.VISIBLE);
        } else {
            countryView.setVisibility(View.GONE);
        }
        JSONArray goodsInfos = detailJson.optJSONArray("goods_info");
        if (goodsInfos != null && goodsInfos.length() > 0) {
            // Old rows are removed first so a second detail reply does not stack rows.
            goodsInfoLayout.removeAllViews();
            for (int i = 0; i < goodsInfos.length(); ++i) {
                JSONObject goodsInfo = goodsInfos.optJSONObject(i);
                View view = inflater.inflate(R.layout.layout_goods_info, null);
                TextView textView = (TextView) view.findViewById(com.ichengsi.kutexiong.R.id.tv_group_content);
                textView.setText(goodsInfo.optString("group_content"));
                goodsInfoLayout.addView(view);
            }
            goodsInfoLayout.setVisibility(View.VISIBLE);

        } else {
            goodsInfoLayout.setVisibility(View.GONE);
        }

        JSONObject warnInfoObj = detailJson.optJSONObject("warn_info");
        // A JSON null group_content counts as absent and hides the warning.
        if (warnInfoObj != null && !warnInfoObj.isNull("group_content")) {
            String warnInfoContent = warnInfoObj.optString("group_content");
            if (!TextUtils.isEmpty(warnInfoContent)) {
                warnInfoView.setText(warnInfoContent);
                warnInfoView.setVisibility(View.VISIBLE);
            } else {
                warnInfoView.setVisibility(View.GONE);
            }
        } else {
            warnInfoView.setVisibility(View.GONE);
        }
        JSONArray gifts = detailJson.optJSONArray("gift");
        if (gifts != null && gifts.length() > 0) {
            giftsLayout.removeAllViews();
            for (int i = 0; i < gifts.length(); ++i) {
                JSONObject gift = gifts.optJSONObject(i);
                ImageView image = new ImageView(activity);
                // Gift images are a quarter of the converted screen width; a converted 720 gives
                // 180 by 180, with 10 dp between them.
                int w = StringUtils.dpToPx((Context) this.activity, (float) AgentApplication.screenWidth) / 4;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
                params.width = w;
                params.height = w;
                if (i > 0) {
                    params.leftMargin = StringUtils.dpToPx(activity, 10.0f);
                }
                image.setLayoutParams(params);
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                giftsLayout.addView(image);
                imageHelper.displayImage(image, gift.optString("image_url"));
            }
            giftsMainLayout.setVisibility(View.VISIBLE);
        } else {
            giftsMainLayout.setVisibility(View.GONE);
        }

        JSONArray coupons = detailJson.optJSONArray("coupons");
        if (coupons != null && coupons.length() > 0) {
            couponsLayout.removeAllViews();
            // At most two coupons are shown, each preceded by a 10 dp spacer.
            for (int i = 0, len = coupons.length() > 2 ? 2 : coupons.length(); i < len; ++i) {
                JSONObject coupon = coupons.optJSONObject(i);

                TextView textView = (TextView) inflater.inflate(R.layout.layout_coupons, null);
                textView.setBackgroundResource(R.drawable.bg_coupons);
                textView.setText(coupon.optString("cpns_name"));
                View space = new View(activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
                params.width = StringUtils.dpToPx(activity, 10.0f);
                params.height = StringUtils.dpToPx(activity, 10.0f);
                space.setLayoutParams(params);
                couponsLayout.addView(space);
                couponsLayout.addView(textView);
            }
            couponsMainLayout.setVisibility(View.VISIBLE);
        } else {
            couponsMainLayout.setVisibility(View.GONE);
        }

        JSONObject rate = detailJson.optJSONObject("rate");

        JSONArray rateItems;
        if (rate != null) {
            rateItems = rate.optJSONArray("items");
            if (rateItems != null && rateItems.length() > 0) {
                // Up to 16 rated items go four to a page with ceiling division: 10 items give 3
                // pages of 4, 4 and 2, 16 give 4.
                int total = rateItems.length() > 16 ? 16 : rateItems.length();
                int pageCount = total % 4 != 0 ? total / 4 + 1 : total / 4;
                List<Fragment> fs = new ArrayList<>();
                for (int i = 0; i < pageCount; ++i) {
                    List<JSONObject> jsons = new ArrayList<>();
                    for (int j = 0; j < 4; ++j) {
                        int index = i * 4 + j;
                        if (index >= total) {
                            break;
                        }
                        jsons.add(rateItems.optJSONObject(index));
                    }
                    GoodsGridFragment f = new GoodsGridFragment(jsons, imageHelper);
                    fs.add(f);
                }
                if (fs.size() > 0) {
                    rateLayout.setVisibility(View.VISIBLE);
                    // The indicator count equals the page count and follows the selected page.
                    rateAdapter.setFragments(fs);
                    rateIndicator.setCount(fs.size());
                    rateViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageSelected(int pos) {
                            rateIndicator.setSelected(pos);
                        }

                        @Override
                        public void onPageScrollStateChanged(int arg0) {
                        }

                        @Override
                        public void onPageScrolled(int arg0, float arg1, int arg2) {
                        }
                    });
                } else {
                    rateLayout.setVisibility(View.GONE);
                }
            } else {
                rateLayout.setVisibility(View.GONE);
            }
        } else {
            rateLayout.setVisibility(View.GONE);
        }

        JSONObject brandLink = detailJson.optJSONObject("brand_link");
        if (brandLink != null) {
            JSONArray brandLinks = brandLink.optJSONArray("brand");
            if (brandLinks != null && brandLinks.length() > 0) {
                // The list the adapter was built with is cleared and refilled, so old pages are
                // replaced rather than added to.
                brandLinkFragments.clear();
                for (int i = 0; i < brandLinks.length(); ++i) {
                    JSONObject bl = brandLinks.optJSONObject(i);
                    BrandLinkFragment f = new BrandLinkFragment(bl, imageHelper);
                    brandLinkFragments.add(f);
                }
                brandLinkAdapter.setFragments(brandLinkFragments);
                // The indicator is shown only with more than one brand link page.
                if (brandLinkFragments.size() > 1) {
                    brandLinkIndicator.setCount(brandLinkFragments.size());
                    brandLinkPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageSelected(int pos) {
                            brandLinkIndicator.setSelected(pos);
                        }

                        @Override
                        public void onPageScrollStateChanged(int arg0) {
                        }

                        @Override
                        public void onPageScrolled(int arg0, float arg1, int arg2) {
                        }
                    });
                    brandLinkIndicator.setVisibility(View.VISIBLE);
                } else {
                    brandLinkIndicator.setVisibility(View.GONE);
                }
                brandMainLayout.setVisibility(View.VISIBLE);
            } else {
                brandMainLayout.setVisibility(View.GONE);
            }


        } else {
            brandMainLayout.setVisibility(View.GONE);
        }


        // cheapWarn is set here and updated after each successful add or remove request.
        cheapWarn = detailJson.optBoolean("cheap_warn", false);
        // Hidden only here, after everything above is bound.
        emptyView.setVisibility(View.GONE);

        // Fetches product data for the selected id only when three_flag is "yes"; the reply
        // updates stock and prices.
        if (!TextUtils.isEmpty(threeFlag) && "yes".equals(threeFlag) && !TextUtils.isEmpty(selectedSkuId)) {
            ApiClient.execute(new ApiTask(), new ApiCallback[]{new ProductSpecRequest(selectedSkuId, false)});
        }

    }

    public String getSelectedSkuId() {
        return selectedSkuId;
    }

    /**
     * Returns the first slide URL, or an empty string before any slides were built.
     */
    public String getFirstImage() {
        if (imageList.size() > 0) {
            return imageList.get(0);
        }
        return "";
    }

    public JSONObject getDefaultSku() {
        return defaultSku;
    }

    /**
     * Returns selectedSku when set; otherwise opens the picker with the given action and returns
     * null, so callers must wait for onSpecSelected. With no skus nothing opens.
     */
    public JSONObject getSkuOrShowPicker(String spec) {
        if (selectedSku == null) {
            if (skus != null && skus.length() > 0) {
                String sizeImg = detailJson.optString("sizeImg");
                SpecDetailPopup specDetailPopup = new SpecDetailPopup(this.activity, this.activity, skus, selectedSku, sizeImg);
                specDetailPopup.setAction(spec);
                specDetailPopup.setSelectListener((SpecDetailPopup.SpecSelectListener) this);
                specDetailPopup.setSpecMapProvider((SpecDetailPopup.SpecMapProvider) this);
                specDetailPopup.setActionListener((SpecDetailPopup.SpecActionListener) this);
                specDetailPopup.showAtLocation(this.selectSpLayout, 81, 0, 0);
            }
            return null;
        } else {
            return selectedSku;
        }
    }

    /**
     * Clears the choice only for items with more than one sku, so a single-sku item keeps its
     * selection; any exception is ignored.
     */
    public void resetSelectedSpec() {
        try {
            if (skus != null && skus.length() > 1) {
                if (selectedSku != null) {
                    selectedSku = null;
                }
                if (specValueView != null) {
                    specValueView.setText("请选择");
                }
            }
        } catch (Exception e) {
        }
    }

    public String getStorehouseId() {
        return storehouseId;
    }

    /**
     * Routes taps from the views registered in onViewCreated; other ids go to the base fragment.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case com.ichengsi.kutexiong.R.id.btn_go_to_intro:
                // Opens the size page with sizeImg, which is empty before the detail arrives.
                activity.startActivity(AgentActivity.newIntent(activity, 548).putExtra("com.drararia.westore.EXTRA_HTML", detailJson.optString("sizeImg")));
                break;
            case com.ichengsi.kutexiong.R.id.btn_see_all_viewpoint:
                toggleViewpoint(viewpointExpanded);
                break;
            case com.ichengsi.kutexiong.R.id.iv_brand_logo:
            case com.ichengsi.kutexiong.R.id.rl_big_brand:
            case com.ichengsi.kutexiong.R.id.tv_brand_desc:
            case com.ichengsi.kutexiong.R.id.tv_brand_name:
                // The brand logo, big brand block and description all open the same brand listing.
                openBrand();
                break;
            case com.ichengsi.kutexiong.R.id.ll_coupons_main:
                // The coupon row opens the storehouse page, not a coupon page.
                openStorehouse();
                break;
            case com.ichengsi.kutexiong.R.id.rl_comment_title:
                openComments();
                break;
            case com.ichengsi.kutexiong.R.id.select_sp:
                JSONArray skus1 = this.skus;
                if (skus1 != null && skus1.length() > 0) {
                    String sizeImg = detailJson.optString("sizeImg");
                    // Unlike getSkuOrShowPicker, the picker opens here without an action and even
                    // when a spec is already selected.
                    SpecDetailPopup specDetailPopup = new SpecDetailPopup(this.activity, this.activity, skus, selectedSku, sizeImg);
                    specDetailPopup.setSelectListener((SpecDetailPopup.SpecSelectListener) this);
                    specDetailPopup.setSpecMapProvider((SpecDetailPopup.SpecMapProvider) this);
                    specDetailPopup.setActionListener((SpecDetailPopup.SpecActionListener) this);
                    specDetailPopup.showAtLocation(view, 81, 0, 0);
                }

                break;
            case com.ichengsi.kutexiong.R.id.tv_fee_msg:
                showTaxDialog();
                break;
            case com.ichengsi.kutexiong.R.id.tv_price_alert:
                // cheapWarn decides which request is sent; it is set in bindDetail and by the
                // add and remove replies.
                if (cheapWarn) {
                    removeCheapWarn();
                } else {
                    addCheapWarn();
                }
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    /**
     * Opens the brand listing with its name as title and brand_id; does nothing until a detail
     * with a brand arrived.
     */
    private void openBrand() {
        JSONObject item = detailJson.optJSONObject("item");
        if (item == null) {
            return;
        }
        JSONObject brand = item.optJSONObject("brand");
        if (brand != null) {
            activity.startActivity(AgentActivity.newIntent(activity, 353)
                    .putExtra("com.drararia.westore.EXTRA_TITLE", brand.optString("brand_name"))
                    .putExtra("com.drararia.westore.DETAIL_BRAND", brand.optString("brand_id")));
        }
    }

    /**
     * Opens the comments list by the item's iid only after the comments reply counted at least
     * one.
     */
    private void openComments() {
        JSONObject item = detailJson.optJSONObject("item");
        if (item == null || commentCount < 1) {
            return;
        }
        activity.startActivity(AgentActivity.newIntent(activity, 149).putExtra("com.drararia.westore.EXTRA_VALUE", item.optString("iid")));
    }

    /**
     * Needs a non-null, non-empty storehouse_id in the item; otherwise the tap is ignored.
     */
    private void openStorehouse() {
        JSONObject item = detailJson.optJSONObject("item");
        if (item == null || item.isNull("storehouse_id") || TextUtils.isEmpty(item.optString("storehouse_id"))) {
            return;
        }
        activity.startActivity(AgentActivity.newIntent(activity, 150).putExtra("com.drararia.westore.EXTRA_VALUE", item.optString("storehouse_id")));
    }

    private void toggleViewpoint(boolean expanded) {
        if (viewpointView == null) {
            return;
        }
        viewpointExpanded = !expanded;
        viewpointView.clearAnimation();
        final int startHeight = viewpointView.getHeight();
        int targetDeltaHeight;
        if (expanded) {
            targetDeltaHeight = viewpointView.getLineHeight() * viewpointView.getLineCount() - startHeight;
            seeAllButton.setImageResource(R.drawable.icon_minus);
        } else {
            targetDeltaHeight = viewpointView.getLineHeight() * 2 - startHeight;
            seeAllButton.setImageResource(R.drawable.icon_plus);
        }
        final int deltaHeight = targetDeltaHeight;
        Animation a = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Sets the height for each frame, moving from the start height to start plus delta
                // over 200 ms.
                viewpointView.setHeight((int) (startHeight + deltaHeight * interpolatedTime));
            }

        };
        a.setDuration(200);
        viewpointView.startAnimation(a);
    }

    /**
     * Uses the reply's product_id, not the spec picked in the popup; a missing or empty id sends
     * nothing.
     */
    private void addCheapWarn() {
        if (detailJson == null || detailJson.isNull("product_id")) {
            return;
        }
        String productId = detailJson.optString("product_id");
        if (TextUtils.isEmpty(productId)) {
            return;
        }
        ApiClient.execute(new ApiTask(), new ApiCallback[]{new AddCheapWarnRequest(productId)});
    }

    /**
     * Same checks as addCheapWarn; the cancel reply clears cheapWarn on success.
     */
    private void removeCheapWarn() {
        if (detailJson == null || detailJson.isNull("product_id")) {
            return;
        }
        String productId = detailJson.optString("product_id");
        if (TextUtils.isEmpty(productId)) {
            return;
        }
        ApiClient.execute(new ApiTask(), new ApiCallback[]{new CancelCheapWarnRequest(productId)});
    }

    /**
     * Shows the item's cess text in a popup titled with the tax label; nothing before the detail
     * arrives.
     */
    private void showTaxDialog() {
        if (detailJson == null || detailJson.isNull("item")) {
            return;
        }
        JSONObject item = detailJson.optJSONObject("item");
        if (item == null) {
            return;
        }
        String cess = item.optString("cess");
        new AlertPopup(activity, "税费", cess).showAtLocation(scrollView, 81, 0, 0);
    }

    /**
     * Takes one or two comments: the first fills slot one; a second fills slot two, else slot two
     * is hidden. Each image shows only when its URL is non-empty.
     */
    private void showComments(List<JSONObject> oneOrTwo) {
        if (oneOrTwo.size() > 0) {
            JSONObject oneTitle = oneOrTwo.get(0);
            commentContentLayout.setVisibility(View.VISIBLE);
            comment1Layout.setVisibility(View.VISIBLE);
            String title1 = oneTitle.optString("name");
            String time1 = oneTitle.optString("created");
            commentTitle1.setText(title1);
            commentTime1.setText(time1);
            commentInfo1.setText(oneTitle.optString("content"));
            String image1 = oneTitle.optString("image");
            if (!TextUtils.isEmpty(image1)) {
                commentImage1.setVisibility(View.VISIBLE);
                imageHelper.displayImage(commentImage1, image1);
            } else {
                commentImage1.setVisibility(View.GONE);
            }
            if (oneOrTwo.size() == 2) {
                JSONObject twoTitle = oneOrTwo.get(1);
                comment2Layout.setVisibility(View.VISIBLE);
                String title2 = twoTitle.optString("name");
                String time2 = twoTitle.optString("created");
                commentTitle2.setText(title2);
                commentTime2.setText(time2);
                commentInfo2.setText(twoTitle.optString("content"));
                String image2 = twoTitle.optString("image");
                if (!TextUtils.isEmpty(image2)) {
                    commentImage2.setVisibility(View.VISIBLE);
                    imageHelper.displayImage(commentImage2, image2);
                } else {
                    commentImage2.setVisibility(View.GONE);
                }
            } else {
                comment2Layout.setVisibility(View.GONE);
            }
        } else {
            commentContentLayout.setVisibility(View.GONE);
        }
    }

    public JSONObject getDetailJson() {
        return detailJson;
    }

    /**
     * Refreshes the header from a product object: writes store into defaultSku and reports it,
     * replaces the slider with up to MAX_IMAGES distinct non-empty big_url images, and updates
     * price, name, weight and shipping.
     */
    public void updateSpecInfo(JSONObject data) {
        try {
            defaultSku.put("store", data.optString("store"));
            int store = data.optInt("store");
            if (storeListener != null) {
                storeListener.onStoreChanged(store);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray skuImages = data.optJSONArray("spec_desc");
        List<String> cacheImages = new ArrayList<>();
        Map<String, String> imagesMap = new HashMap<>();

        if (skuImages != null && skuImages.length() > 0) {
            // Spec values are joined with commas, so "Red" and "L" show as "Red,L" in the value
            // view.
            String skuDesc = "";
            for (int i = 0; i < skuImages.length(); ++i) {
                JSONObject image = skuImages.optJSONObject(i);
                if (i != 0) {
                    skuDesc = skuDesc + "," + image.optString("spec_value");
                } else {
                    skuDesc = image.optString("spec_value");
                }
                JSONArray sImages = image.optJSONArray("spec_goods_images");
                if (sImages != null && sImages.length() > 0) {
                    for (int j = 0, jl = sImages.length(); j < jl; ++j) {
                        JSONObject imageJson = sImages.optJSONObject(j);
                        // The map drops repeated URLs, so an image shared by two spec values is
                        // added once.
                        if (imagesMap.size() < MAX_IMAGES
                                && !imagesMap.containsKey(imageJson.optString("big_url"))
                                && StringUtils.isNotEmpty(imageJson.optString("big_url"))) {
                            cacheImages.add(imageJson.optString("big_url"));
                            imagesMap.put(imageJson.optString("big_url"), imageJson.optString("big_url"));
                        }
                    }
                }
            }
            if (cacheImages.size() > 0) {
                imageList.clear();
                imageList.addAll(cacheImages);

                slider.removeAllSliders();
                for (int i = 0; i < cacheImages.size(); i++) {
                    if (StringUtils.isNotEmpty(cacheImages.get(i))) {
                        DefaultSliderView sliderView = new DefaultSliderView(activity);
                        sliderView.image(cacheImages.get(i)).setScaleType(BaseSliderView.ScaleType.CenterInside).setOnSliderClickListener(bannerCallback);
                        sliderView.bundle(new Bundle());
                        sliderView.getBundle().putString("extra", "");
                        slider.addSlider(sliderView);
                    }
                }

            }

            String specTitle = "";
            if (!TextUtils.isEmpty(specTitle)) {
                specNameView.setText(specTitle);
            }
            if (!TextUtils.isEmpty(skuDesc)) {
                specValueView.setText(skuDesc);
            }
        }

        priceView.setText(data.optString("price"));

        marketPriceView.setText("￥" + data.optString("mktprice"));
        // The post-free mark follows defaultSku's three_post_flag, which onSpecSelected has just
        // set to the picked sku.
        if ("true".equals(defaultSku.optString("three_post_flag"))) {
            byspImage.setVisibility(View.VISIBLE);
        } else {
            byspImage.setVisibility(View.GONE);
        }
        if ("yes".equals(data.optString("three_flag"))
                && StringUtils.isNotEmpty(data.optString("three_price"))
                && StringUtils.isNotEmpty(data.optString("three_currency_type"))
                && "true".equals(data.optString("three_price_display"))) {
            foreignPriceView.setText("(" + data.optString("three_currency_type") + data.optString("three_price")
                    + ")");
            foreignPriceView.setVisibility(View.VISIBLE);
        } else {
            foreignPriceView.setVisibility(View.GONE);
        }
        goodsNameView.setText(data.optString("name"));
        // A weight that does not parse shows as 0 formatted in kg.
        Double weight = 0.0;
        try {
            weight = Double.valueOf(data.optString("weight"));
        } catch (NumberFormatException e) {
        }
        weightView.setText(StringUtils.formatPrice(weight) + "kg");
        String shippingPrice = data.optString("shipping_price");
        if (StringUtils.isNotEmpty(shippingPrice) && !"0".equals(shippingPrice)) {
            shippingPriceView.setText("￥" + shippingPrice);
        } else if ("0".equals(shippingPrice)) {
            shippingPriceView.setText("包邮");
        } else {
            shippingPriceView.setText("￥" + "10" + ".00");
        }
    }

    /**
     * Runs a thread that sends one tick a second until countdownRunning is cleared by the handler
     * or onDestroyView.
     */
    private void startCountdown() {
        countdownRunning = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (countdownRunning) {
                    try {
                        Thread.sleep(1000L);
                        // Rechecks after sleeping so a stop during the sleep sends no further
                        // tick; an exception is printed and the loop goes on.
                        if (!countdownRunning) {
                            break;
                        }

                        Message message = Message.obtain();
                        message.what = MSG_COUNTDOWN_TICK;
                        countdownHandler.sendMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Steps the time down one second, borrowing down the chain: 1 day 0:00:00 becomes 0 days
     * 23:59:59, and 0 days 0:00:00 becomes days -1, which the handler treats as the end.
     */
    private void tickCountdown() {
        --countdownSeconds;
        if (countdownSeconds < 0) {
            --countdownMinutes;
            countdownSeconds = 59;
            if (countdownMinutes < 0) {
                countdownMinutes = 59;
                --countdownHours;
                if (countdownHours < 0) {
                    countdownHours = 23;
                    --countdownDays;
                }
            }
        }

    }

    public void setSkuSelectedListener(OnSkuSelectedListener listener) {
        this.skuSelectedListener = listener;
    }

    public void setLoadingListener(OnLoadingListener listener) {
        this.loadingListener = listener;
    }

    public void setFlagListener(OnFlagChangeListener listener) {
        this.flagListener = listener;
    }

    public void setStoreListener(OnStoreChangeListener listener) {
        this.storeListener = listener;
    }

    @Override
    public void onStop() {
        // Stops the slider's auto cycle while the fragment is not visible.
        if (this.slider != null) {
            this.slider.stopAutoCycle();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void handleMessage2(int what, Message message) {
    }

    @Override
    public void onPageSelected(int arg0) {
    }

    /**
     * Receives stock counts taken from the detail reply's first sku, from product spec replies and
     * from updateSpecInfo.
     */
    public interface OnStoreChangeListener {
        void onStoreChanged(int store);
    }

    /**
     * Receives the reply's three_flag text each time a detail reply succeeds.
     */
    public interface OnFlagChangeListener {
        void onFlagChanged(String flag);
    }

    /**
     * Called before a product spec reply is parsed.
     */
    public interface OnLoadingListener {
        void onLoadingStart();
    }

    public interface OnSkuSelectedListener {
        void onSkuSelectedCallback(String skuId);
    }

    /**
     * Receives each non-empty spec id picked in the popup, after the views were updated.
     */
    public interface OnSkuChangedListener {
        void onSkuChanged(String id);
    }

    /**
     * Fetches product data for one product id and writes stock, prices, name, weight and, for
     * country_code above 1, shipping into the header.
     */
    class ProductSpecRequest implements ApiCallback {
        private boolean showLoading = true;
        private String productId;

        public ProductSpecRequest(String pid) {
            productId = pid;
        }

        public ProductSpecRequest(String pid, boolean show) {
            productId = pid;
            showLoading = show;
        }

        /**
         * Responses that arrive after onDestroyView() are dropped through the destroyed flag.
         */
        @Override
        public void onResponse(String response) {
            // Late replies after onDestroyView leave views and defaultSku untouched.
            if (destroyed) {
                return;
            }
            try {
                if (loadingListener != null) {
                    loadingListener.onLoadingStart();
                }
                JSONObject rootObj = new JSONObject(response);
                if (ApiClient.checkResponse(getContext(), rootObj)) {
                    JSONObject jsonItem = rootObj.optJSONObject("data");

                    // Stock goes into defaultSku before the listener hears the new count.
                    defaultSku.put("store", jsonItem.optString("store"));
                    int store = jsonItem.optInt("store");
                    if (storeListener != null) {
                        storeListener.onStoreChanged(store);
                    }

                    JSONArray skuImages = jsonItem.optJSONArray("spec_desc");
                    List<String> cacheImages = new ArrayList<>();
                    Map<String, String> imagesMap = new HashMap<>();

                    if (skuImages != null && skuImages.length() > 0) {
                        String skuDesc = "";
                        for (int i = 0; i < skuImages.length(); ++i) {
                            JSONObject image = skuImages.optJSONObject(i);
                            if (i != 0) {
                                skuDesc = skuDesc + "," + image.optString("spec_value");
                            } else {
                                skuDesc = image.optString("spec_value");
                            }
                            JSONArray sImages = image.optJSONArray("spec_goods_images");
                            if (sImages != null && sImages.length() > 0) {
                                for (int j = 0, jl = sImages.length(); j < jl; ++j) {
                                    JSONObject imageJson = sImages.optJSONObject(j);
                                    if (imagesMap.size() < MAX_IMAGES
                                            && !imagesMap.containsKey(imageJson.optString("big_url"))
                                            && StringUtils.isNotEmpty(imageJson.optString("big_url"))) {
                                        cacheImages.add(imageJson.optString("big_url"));
                                        imagesMap.put(imageJson.optString("big_url"), imageJson.optString("big_url"));
                                    }
                                }
                            }
                        }
                        if (!TextUtils.isEmpty("")) {
                            specNameView.setText("");
                        }
                        // The value view shows the select prompt, not the joined values, when any
                        // spec value text was present.
                        if (!TextUtils.isEmpty(skuDesc)) {
                            specValueView.setText("请选择");
                        }
                    }


                    priceView.setText(jsonItem.optString("price"));
                    marketPriceView.setText("￥" + jsonItem.optString("mktprice"));

                    if ("yes".equals(jsonItem.optString("three_flag"))
                            && StringUtils.isNotEmpty(jsonItem.optString("three_price"))
                            && StringUtils.isNotEmpty(jsonItem.optString("three_currency_type"))
                            && "true".equals(jsonItem.optString("three_price_display"))) {
                        foreignPriceView.setText("(" + jsonItem.optString("three_currency_type") + jsonItem.optString("three_price")
                                + ")");
                        foreignPriceView.setVisibility(View.VISIBLE);
                    } else {
                        foreignPriceView.setVisibility(View.GONE);
                    }
                    goodsNameView.setText(jsonItem.optString("name"));
                    Double weight = 0.0;
                    try {
                        weight = Double.valueOf(jsonItem.optString("weight"));
                        weightView.setText(StringUtils.formatPrice(weight) + "kg");
                    } catch (NumberFormatException e) {
                    }
                    int countryCode = jsonItem.optInt("country_code");
                    // The country label and shipping price change only for country_code above 1;
                    // other codes keep the earlier text.
                    if (StringUtils.isNotEmpty(jsonItem.optString("czcountry_name")) && countryCode > 1) {
                        czCountryView.setText(jsonItem.optString("czcountry_name") + "至中国：");
                        czCountryView.setVisibility(View.VISIBLE);
                        weightView.setText(StringUtils.formatPrice(weight) + "kg");

                        String shippingPrice = jsonItem.optString("shipping_price");
                        if (StringUtils.isNotEmpty(shippingPrice) && !"0".equals(shippingPrice)) {
                            shippingPriceView.setText("￥" + shippingPrice);
                        } else if ("0".equals(shippingPrice)) {
                            shippingPriceView.setText("包邮");
                        } else {
                            shippingPriceView.setText("￥" + "10" + ".00");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            // Asks for product data by product_id.
            ApiRequest request = new ApiRequest("mobileapi.goods.get_products_byspec");
            request.addParam("product_id", productId);
            return request;
        }
    }

    /**
     * On success clears cheapWarn and shows a cancel toast; an unparsable reply shows the
     * subscribe-failed toast.
     */
    class CancelCheapWarnRequest implements ApiCallback {
        String productId;

        public CancelCheapWarnRequest(String prodcutId) {
            this.productId = prodcutId;
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject rootObj = new JSONObject(response);
                if (ApiClient.checkResponse(activity, rootObj)) {
                    cheapWarn = false;
                    Toast.makeText(activity, "取消提醒成功", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity, "订阅提醒失败", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            return new ApiRequest("mobileapi.member.delete_cheap_warn").addParam("product_id", productId);
        }

    }

    /**
     * On success sets cheapWarn so the next tap cancels; it shows no toast and ignores the data
     * object.
     */
    class AddCheapWarnRequest implements ApiCallback {
        String productId;

        public AddCheapWarnRequest(String prodcutId) {
            this.productId = prodcutId;
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject rootObj = new JSONObject(response);
                if (ApiClient.checkResponse(activity, rootObj)) {
                    rootObj.optJSONObject("data");
                    cheapWarn = true;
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
     * Called after a detail reply succeeds and before bindDetail runs, so defaultSku, skus and the
     * sku views still hold earlier values then.
     */
    public interface OnDetailLoadedListener {
        void onDetailLoaded();
    }

    /**
     * Shows the comment count as "(n)" and previews the first one or two; an empty list, missing
     * data or unparsable reply shows "(0)".
     */
    class CommentsRequest implements ApiCallback {
        @Override
        @SuppressLint("SetTextI18n")
        public void onResponse(String response) {
            if (destroyed) {
                return;
            }
            try {
                JSONObject rootObj = new JSONObject(response);
                if (ApiClient.checkResponse(activity, rootObj)) {
                    JSONArray data = rootObj.optJSONArray("data");
                    if (data != null) {
                        int total = data.length();
                        commentCount = total;
                        commentCountView.setText("(" + total + ")");
                        commentContentLayout.setVisibility(View.GONE);
                        List<JSONObject> oneOrTwo = new ArrayList<>();
                        if (total > 0) {
                            oneOrTwo.add(data.optJSONObject(0));
                            if (data.length() > 1) {
                                oneOrTwo.add(data.optJSONObject(1));
                            }
                        }
                        if (oneOrTwo.size() > 0) {
                            showComments(oneOrTwo);
                        } else {
                            commentCountView.setText("(0)");
                            commentContentLayout.setVisibility(View.GONE);
                        }
                    } else {
                        commentCountView.setText("(0)");
                        commentContentLayout.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                commentCountView.setText("(0)");
                commentContentLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public ApiRequest buildRequest() {
            ApiRequest request = new ApiRequest("mobileapi.goods.getcomment");
            request.addParam("goods_id", goodsId);
            return request;
        }
    }

    class GoodsDetailRequest implements ApiCallback {

        /**
         * Stored from the constructor; onResponse does not read it.
         */
        private boolean firstLoad = true;

        public GoodsDetailRequest(boolean firstLoad) {
            this.firstLoad = firstLoad;
        }

        @Override
        public void onResponse(String response) {
            if (destroyed) {
                return;
            }
            try {
                JSONObject rootObj = new JSONObject(response);
                if (ApiClient.checkResponse(activity, rootObj)) {
                    // Replaces detailJson before anything is bound.
                    detailJson = rootObj.optJSONObject("data");
                    String threeFlag = detailJson.optString("three_flag");
                    // The size button is hidden only when sizeImg reads as the text "null"; an
                    // empty sizeImg still shows it.
                    if (!detailJson.optString("sizeImg").equals("null")) {
                        introButton.setVisibility(View.VISIBLE);
                    } else {
                        introButton.setVisibility(View.GONE);
                    }
                    JSONObject specObject = detailJson.optJSONObject("jump_spec");
                    // The sessions row shows only with a non-empty special_id; without jump_spec
                    // it keeps its earlier state.
                    if (specObject != null) {
                        specialId = specObject.optString("special_id");
                        String specialTitle = specObject.optString("special_name");
                        if (StringUtils.isNotEmpty(specialId)) {
                            sessionsLayout.setVisibility(View.VISIBLE);
                        } else {
                            sessionsLayout.setVisibility(View.GONE);
                        }
                        sessionsTitleView.setText(specialTitle);
                    }
                    JSONObject itemObject = detailJson.optJSONObject("item");
                    if (itemObject != null) {
                        JSONArray skus = itemObject.optJSONArray("skus");
                        JSONArray tags = itemObject.optJSONArray("tags");
                        String notice = itemObject.optString("cznotice");
                        // The notice row is only shown here, never hidden, so an empty notice
                        // leaves it as it was.
                        if (StringUtils.isNotEmpty(notice)) {
                            newsLayout.setVisibility(View.VISIBLE);
                            noticeRollView.setText(notice);
                        }
                        // The first tag's name becomes the hot-sale label; no tags hides it.
                        if (tags != null && tags.length() > 0) {
                            JSONObject tag = tags.optJSONObject(0);
                            String tagName = tag.optString("tag_name");
                            hotSaleView.setVisibility(View.VISIBLE);
                            hotSaleView.setText(tagName);
                        } else {
                            hotSaleView.setVisibility(View.GONE);
                        }


                        // gsbtImage ends hidden on every path here, including a missing sku or
                        // price.
                        try {
                            int price = skus.optJSONObject(0).optInt("price");
                            int countryId = itemObject.optInt("country_code");

                            if (price <= 2000 && countryId > 1) {
                                gsbtImage.setVisibility(View.GONE);
                            } else {
                                gsbtImage.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            gsbtImage.setVisibility(View.GONE);
                        }
                        JSONObject firstSku = skus != null ? skus.optJSONObject(0) : null;
                        String pinYouFlag = firstSku != null ? firstSku.optString("three_post_flag") : "";

                        // The post-free mark shows only when the first sku's three_post_flag is
                        // the text "true".
                        if (StringUtils.isNotEmpty(pinYouFlag) && "true".equals(pinYouFlag)) {

                            byspImage.setVisibility(View.VISIBLE);
                        } else {
                            byspImage.setVisibility(View.GONE);
                        }

                        int store = firstSku != null ? firstSku.optInt("store") : 0;
                        // Reports the first sku's stock before bindDetail picks the default sku.
                        if (firstSku != null && storeListener != null) {
                            storeListener.onStoreChanged(store);
                        }
                    }
                    // Listeners run before bindDetail, so a listener reading getDefaultSku or
                    // getSelectedSkuId sees values from before this reply.
                    if (flagListener != null) {
                        flagListener.onFlagChanged(threeFlag);
                    }
                    if (detailListener != null) {
                        detailListener.onDetailLoaded();
                    }

                    bindDetail();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            // Always sends iid; scene_type and type_value are added only when the intent carried
            // non-empty values.
            ApiRequest request = new ApiRequest("mobileapi.goods.get_goods_page1");
            request.addParam("iid", goodsId);
            if (StringUtils.isNotEmpty(sceneType)) {
                request.addParam("scene_type", sceneType);
            }

            if (StringUtils.isNotEmpty(adId)) {
                request.addParam("type_value", adId);
            }

            return request;
        }
    }

    /**
     * Tells the host whether the scroll is above or below the converted screen width.
     */
    public interface OnHeaderScrollListener {

        void onHeaderShown();

        void onHeaderHidden();

    }

    /**
     * Receives popup actions: add-to-cart positions as onPagerPageScrolled and buy-now positions
     * as onPagerPageSelected.
     */
    public interface OnPagerStateListener {

        void onPagerPageScrolled(int pos);

        void onPagerPageSelected(int pos);

    }

}
