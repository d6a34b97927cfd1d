/*
 * A group-buy goods detail screen. onViewCreated finds its views, sends the goods-detail and
 * comment requests, and starts a worker thread that posts a tick every second. A successful detail
 * response replaces detailData, notifies the flag, refresh and store listeners, and then calls
 * bindGoodsDetail to fill the price, shipping, spec, image, coupon, rating and brand sections.
 * Picking a spec in SpecSelectPopup runs onSkuSelected, which updates currentSku and selectedSku,
 * redraws through applySkuData and tells the sku listener. The paused flag lets response callbacks
 * that arrive after onDestroyView be dropped.
 */
package groupbuy2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Paint;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment2;
import com.drararia.westore.TimeUtils;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.gooddetail.GoodDetailTabs;
import com.drararia.westore.ui.AlertPopup;
import com.drararia.westore.ui.ViewPagerIndicator;
import com.drararia.westore.widget.ImageCycleView;
import com.drararia.westore.ui.pullableview.Pullable;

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
import goodsdetail.GoodsDetailFragment.OnFlagChangeListener;
import goodsdetail.GoodsGridFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 交易-商品详情-详情
 */
public class GoodsDetailFragment extends
        BaseFragment2 implements DetailMainRefreshScrollView.OnScrollChangedListener, Pullable,
        SpecSelectPopup.OnConfirmListener, SpecSelectPopup.OnSkuSelectedListener {

	/**
	 * Caps the banner pages that bindGoodsDetail builds and the distinct spec images that
	 * applySkuData and SpecRequestCallback collect. For example, an item with 9 images gets 6
	 * banner pages.
	 */
	private static final int MAX_BANNER_IMAGES = 6;
    /**
     * Milliseconds left in the group buy, computed in bindGoodsDetail as (czgroupbuy_end -
     * system_time) * 1000 with both values read from the response. For example, a gap of 3600
     * gives 3,600,000. It is only used to seed the day, hour, minute and second fields below, and
     * tickCountdown then steps those fields down directly.
     */
    private long countdownMillis;
    private Handler countdownHandler;
    private int lastDays;
    private int lastHours;
    private int minutesLeft;
    private int secondsLeft;
    private int daysLeft;
    private int hoursLeft;
    /**
     * Starts true and is set to false only by the countdown handler when the countdown ends. The
     * worker loop in startCountdown checks it before each one-second sleep.
     */
    private boolean countdownRunning = true;
    /**
     * Volatile so the worker thread sees the null that onDestroyView writes. Its loop condition
     * compares itself against this field, so clearing or replacing the field stops the loop.
     */
    private volatile Thread countdownThread;
    /**
     * Set from product_id on every bindGoodsDetail and from the chosen sku_id in onSkuSelected.
     * getSelectedProductId returns it.
     */
    private String selectedSkuId;
    protected WeakReference<View> headerRef;
    private SkuChangeListener skuChangeListener;

    private LinearLayout playGoLayout;
    private LinearLayout priceLayout;
    private RelativeLayout playToLayout;

    private TextView questionTitle;
    /**
     * Called with the new sku_id at the end of onSkuSelected, after currentSku, selectedSku and,
     * when data came with the selection, the displayed prices have been updated.
     */
    public static interface SkuChangeListener {
        void onSkuChanged(String skuId);
    }
    
    private GoodDetailTabs tabListener = null;
    private LayoutInflater inflater = null;


    private TextView loadStateText = null;

    /**
     * Loads each banner URL through the universal image loader's shared instance. Clicks on an
     * image do nothing.
     */
    private ImageCycleView.ImageCycleListener imageCycleListener = new ImageCycleView.ImageCycleListener() {
        @Override
        public void displayImage(String imageUrl, ImageView imageView) {
            ImageLoader.getInstance().displayImage(imageUrl, imageView);
        }

        @Override
        public void onImageClick(int position, View imageView) {
        }
    };

    /**
     * Set to false by onResume and to true by onDestroyView. GoodsDetailCallback, CommentCallback
     * and SpecRequestCallback all read it before touching any view.
     */
    private boolean paused;
    private TextView dayText;
    private TextView hourText;
    private TextView minuteText;
    private TextView secondText;
    private TextView shippingInfoText;
    private View shippingInfoLayout;
    /**
     * Read from the launching intent's extras and sent as type_value and scene_type in the detail
     * request. getStringExtra returns null for an absent extra, so these may be null.
     */
    private String adId;
    private String adTop;

    /**
     * Keeps the tab host used to switch to tab 1. With the no-argument constructor it stays null
     * until setTabListener is called, and switchToDetailTab does nothing until then.
     */
    @SuppressLint("ValidFragment")
    public GoodsDetailFragment(GoodDetailTabs tabListener) {
        this.tabListener = tabListener;
    }

    public GoodsDetailFragment() {}
    
    @Override
    public void handleMessage2(int what, Message msg) {
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        paused = true;
        // Clearing the thread reference ends the worker loop at its next check. Removing the
        // queued what == 1 messages keeps the handler from writing into the text views of a
        // destroyed view.
        countdownThread = null;
        if (countdownHandler != null) {
            countdownHandler.removeMessages(1);
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_detail_group_newmain, null);
		
		// The goods id extra keys both requests that onViewCreated sends, as goods_id.
		goodsId = getActivity().getIntent().getStringExtra(
				"com.drararia.westore.EXTRA_CLASS_ID");
		
		try {
			adId = getActivity().getIntent().getStringExtra("ad_id");
			adTop = getActivity().getIntent().getStringExtra("ad_top");
		} catch (Exception e) {
		}
		
		// Starts as an empty object so that getDetailData never returns null. goodsItem finds no
		// "goods" in it, so the brand, storehouse and tax click handlers return early until the
		// response arrives.
		detailData = new JSONObject();
		// The application's AppSession is used as an image loader, for the brand logo and the gift
		// images, and is handed to the rating grid and brand link fragments.
		imageHelper = ((AgentApplication) activity.getApplication()).getAppSession();
		
		this.inflater = LayoutInflater.from(activity);
	    
	    return view;

	}
    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void scrollToTop() {
        if (scrollView != null) {
            scrollView.getRefreshableView().scrollTo(0, 0);
        }
    }
    /**
     * 返回滚动条距离顶部的距离
     */
	public float getScrollPosition() {
		// Returns 0 when the scroll view is not yet bound, before onViewCreated or on a fragment
		// without a view.
		return 	scrollView != null ? scrollView.getScrollY() : 0;
	}
    public static interface RefreshListener {
        void onRefresh();
    }
    private RefreshListener refreshListener;
	private String goodsId;
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
		scrollView = (DetailMainRefreshScrollView) view.findViewById(R.id.scroll_view);
        scrollView.setOnScrollChanged(this);
        // Pulling up from the end opens the picture-and-text tab through switchToDetailTab.
        // Pulling down from the start only closes the refresh indicator and does not reload
        // anything.
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView> () {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                if(refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END){
                    switchToDetailTab();
                } else if(refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START){
                    finishRefreshing();
                }
            }
        });
		loadStateText = (TextView) view.findViewById(R.id.loadstate);
		// Sets the initial pull-up hint. The Pullable callbacks showPullUpHint and showReleaseHint
		// switch this label between the pull text and the release text as the drag crosses the
		// threshold.
		loadStateText.setText("上拉查看图文详情");
		
		//品牌Logo
		brandLogo = (ImageView) view.findViewById(R.id.iv_brand_logo);
		brandLogo.setOnClickListener(this);
		//品牌名称
		brandNameText = (TextView) view.findViewById(R.id.tv_brand_name);
		brandNameText.setOnClickListener(this);
		//大图
		bigImagePager = (ViewPager) view.findViewById(R.id.vp_big_image);
		shippingInfoLayout = view.findViewById(R.id.shipping_info);
		
		// The banner width uses the same dpToPx(screenWidth) value that onScrollChanged uses as
		// its header threshold. The height is dpToPx of 250.
		int width = StringUtils.dpToPx(activity, AgentApplication.screenWidth);
		ViewGroup.LayoutParams params = bigImagePager.getLayoutParams();
		params.width = width;
		params.height = StringUtils.dpToPx(activity, 250f);
		threeDayView = view.findViewById(R.id.three_day_view);
		bigImagePager.setLayoutParams(params);
		//价格
		priceText = (TextView) view.findViewById(R.id.tv_price);
		foreignPriceText = (TextView) view.findViewById(R.id.tv_foreign_currency_price);
		//市场价
		marketPriceText = (TextView) view.findViewById(R.id.tv_market_price);
		//跳转图文详情的按钮
		goToIntroButton = (ImageView) view.findViewById(R.id.btn_go_to_intro);
		goToIntroButton.setOnClickListener(this);
		
		gsbtIcon = (ImageView) view.findViewById(R.id.gsbt);
		bysIcon = (ImageView) view.findViewById(R.id.bysp);
		
		groupBuyButton = (TextView) view.findViewById(R.id.detail_groupbuy);
		threeDaysLayout = (LinearLayout) view.findViewById(R.id.three_days);
		
		//商品名称
		goodsNameText = (TextView) view.findViewById(R.id.tv_goods_name);
		
		//国家图标
		countryIcon = (ImageView) view.findViewById(R.id.iv_country);
		//国家信息
		countryText = (TextView) view.findViewById(R.id.tv_country);
		storehouseText = (TextView) view.findViewById(R.id.tv_storehouse_name);
		//商品特别说明
		goodsInfoLayout = (LinearLayout) view.findViewById(R.id.ll_goods_info);
		//警告信息
		warnInfoText = (TextView) view.findViewById(R.id.tv_warn_info);
		//赠品
		giftsLayout = (LinearLayout) view.findViewById(R.id.ll_gifts);
		giftsMainLayout = (LinearLayout) view.findViewById(R.id.ll_gifts_main);
		
		//优惠劵
		couponsMainLayout = (LinearLayout) view.findViewById(R.id.ll_coupons_main);
		couponsMainLayout.setOnClickListener(this);
		couponsLayout = (LinearLayout) view.findViewById(R.id.ll_coupons);
		//口水
		viewpointText = (TextView) view.findViewById(R.id.tv_viewpoint);
		viewpointMainLayout = (LinearLayout) view.findViewById(R.id.ll_viewpoint_main);
		//评论分页
		viewpointFragments = new ArrayList<Fragment>();
        viewpointAdapter = new FragmentListPagerAdapter(getChildFragmentManager(), viewpointFragments);
        
        //会员头像
        viewpointImage = (ImageView) view.findViewById(R.id.iv_viewpoint_url);
        //会员名称
        memberNameText = (TextView) view.findViewById(R.id.tv_member_name);
        
        //品牌系列
        brandLinkFragments = new ArrayList<Fragment>();
        brandLinkAdapter = new FragmentListAdapter(getChildFragmentManager(), brandLinkFragments);
        
        //降价提醒
        priceAlertIcon = (ImageView) view.findViewById(R.id.tv_price_alert);
        priceAlertIcon.setOnClickListener(this);
        //关税
        feeTitleText = (TextView) view.findViewById(R.id.tv_fee_title);
        // The underline flag is ORed into the existing paint flags, so the other flags on the fee
        // title stay set.
        feeTitleText.setPaintFlags(feeTitleText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        View feeMsg = view.findViewById(R.id.tv_fee_msg);
        feeMsg.setOnClickListener(this);
        
        //评论
        rateIndicator = (ViewPagerIndicator) view.findViewById(R.id.vp_rate_indicator);
        //品牌系列
        brandLinkIndicator = (ViewPagerIndicator) view.findViewById(R.id.vp_brand_link_indicator);
        emptyView = (RelativeLayout) view.findViewById(R.id.empty_view);
        // The placeholder covers the content until the detail response arrives.
        // GoodsDetailCallback hides it on the UI thread, and bindGoodsDetail hides it again at the
        // end.
        emptyView.setVisibility(View.VISIBLE);
        bigImageIndicator = (ViewPagerIndicator) view.findViewById(R.id.vp_big_image_indicator);
        StringUtils.dpToPx(activity, (AgentApplication.screenWidth - 20) / 2);
        
        weightText = (TextView) view.findViewById(R.id.tv_goods_weight);
        czCountryText = (TextView) view.findViewById(R.id.tv_czcountry_name);
        shippingPriceText = (TextView) view.findViewById(R.id.tv_shipping_price);
        specNameText = (TextView) view.findViewById(R.id.tv_spec_name);
        specValueText = (TextView) view.findViewById(R.id.tv_spec_value);
        questionTitle = (TextView) view.findViewById(R.id.question_title);
        
        dayText = (TextView) view.findViewById(R.id.day);
        hourText = (TextView) view.findViewById(R.id.hour);
        minuteText = (TextView) view.findViewById(R.id.minute);
        secondText = (TextView) view.findViewById(R.id.second);
        
        shippingInfoText = (TextView) view.findViewById(R.id.shipping_info_text);
        shippingInfoView = view.findViewById(R.id.shipping_info_view);
        playGoLayout = (LinearLayout) view.findViewById(R.id.play_go);
        playToLayout = (RelativeLayout) view.findViewById(R.id.play_to);
        playGoLayout.setOnClickListener(this);
        playToLayout.setOnClickListener(this);
        viewContainer = (LinearLayout) view.findViewById(R.id.ll_view);
        selectSpecLayout = (RelativeLayout) view.findViewById(R.id.select_sp);
        selectSpecLayout.setOnClickListener(this);
        
		// The same list instance is shared with the pager adapter. bindGoodsDetail, applySkuData
		// and SpecRequestCallback clear and refill it, then pass it back through setItems.
		bannerItems = new ArrayList<BigImageFragment>();
		bannerAdapter = new ItemFragmentPagerAdapter(getChildFragmentManager(), bannerItems);
		bigImagePager.setAdapter(bannerAdapter);
		
		
		//加载详情数据
        ApiClient.execute(new ApiTask(), new ApiCallback[] { new GoodsDetailCallback(true) });
        //加载评论
        ApiClient.execute(new ApiTask(), new ApiCallback[] { new CommentCallback() });
        
        // Started with the view, before any detail data exists. The thread lives until
        // onDestroyView clears countdownThread or the handler ends the countdown.
        startCountdown();
	}

	public void setTabListener(GoodDetailTabs tabListener) {
	    this.tabListener = tabListener;
	}
	
	public void setSkuChangeListener(SkuChangeListener listener) {
	    skuChangeListener = listener;
	}

    /**
     * Closes the pull-down refresh indicator without loading anything again.
     */
    public void finishRefreshing() {
        scrollView.onRefreshComplete();
    }

    /**
     * Tab index 1 is the picture-and-text tab that the pull-up hint text refers to. Without a tab
     * listener the refresh indicator is not completed either.
     */
    public void switchToDetailTab() {
        if (tabListener != null) {
            scrollView.onRefreshComplete();
            tabListener.selectTab(1);
        }
    }

    @Override
    public void showPullUpHint() {
        loadStateText.setText("上拉查看图文详情");
    }

    @Override
    public void showReleaseHint() {
        loadStateText.setText("释放查看图文详情");
    }

    @Override
    public void onPullComplete() {

    }

    public static interface ScrollListener {
        void onScrollPastHeader();

        void onScrollWithinHeader();
    }

    public void setScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    /**
     * The threshold is recomputed on every scroll event from the screen width, as the banner width
     * is. For example, with a threshold of 1080, y = 1200 reports past the header and y = 500
     * reports within it. The listener is called again on every scroll change, not only when the
     * side changes.
     */
    @Override
    public void onScrollChanged(ScrollView who, int x, int y, int oldx, int oldy) {
        int width = StringUtils.dpToPx(activity, AgentApplication.screenWidth);
        
        if (scrollListener != null) {
            if (y > width) {
                scrollListener.onScrollPastHeader();
            } else {
                scrollListener.onScrollWithinHeader();
            }
        }
    }
    /**
     * Scans every entry in skus and sets currentSku and selectedSku to the entry whose sku_id
     * matches, so the last match wins if ids repeat. skus must be non-null here, and it is
     * whenever a popup exists, because both places that build the popup first check that skus is
     * non-empty.
     */
    @Override
    public void onSkuSelected(String skuId, JSONObject skuData) {
        selectedSkuId = skuId;
        for (int i = 0; i < skus.length(); i++) {
            JSONObject sku = skus.optJSONObject(i);
            if (selectedSkuId.equals(sku.optString("sku_id"))) {
                currentSku = sku;
                selectedSku = sku;

            }
        }

        // A null skuData still updates currentSku and selectedSku and notifies the listener, but
        // leaves the displayed prices, specs and images as they were.
        if (skuData != null) {
            applySkuData(skuData);
        }

        if (skuChangeListener != null) {
            skuChangeListener.onSkuChanged(skuId);
        }
    }

    /**
     * Passes the stock count from the popup's confirm to stockListener. Only the popup opened by
     * getSelectedSkuOrPick registers this callback, not the one opened by the select_sp click.
     */
    @Override
    public void onConfirm(int store) {
        if (stockListener != null) {
            stockListener.onStockChanged(store);
        }
    }
    public static interface StockListener {
        void onStockChanged(int stock);
    }
    private StockListener stockListener;

    public void setStockListener(StockListener stockListener) {
        this.stockListener = stockListener;
    }
	@Override
	public void createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	}
	/**
	 * Runs after each successful detail response and rewrites every section from detailData. It
	 * expects a "goods" object and returns early when goods.item is absent, leaving the views as
	 * they were.
	 */
	@SuppressLint("SetTextI18n")
    private void bindGoodsDetail() {
	    JSONObject goodsObject = this.detailData.optJSONObject("goods");
		JSONObject itemObject = goodsObject.optJSONObject("item");
		if (itemObject == null) {
		    return;
		}
		
		// product_id overwrites any sku id chosen earlier, so a reload resets getSelectedProductId
		// to the response's product.
		selectedSkuId = detailData.optString("product_id");
		
		threeFlag = itemObject.optString("three_flag");
		
		//品牌
		JSONObject brandObject = itemObject.optJSONObject("brand");
		if (brandObject != null) {
			imageHelper.displayImage(brandLogo, brandObject.optString("logo_src"));
			brandNameText.setText(brandObject.optString("brand_name"));
			"".equals(brandObject.optString("brand_desc"));
		}

		JSONArray brandArray = detailData.optJSONArray("brand_goods");
        String brandGoodsId1 = "";
        String brandGoodsId2 = "";
		if (brandArray != null && brandArray.length() > 0) {
			if (brandArray.length() > 0) {
			    JSONObject brandGood = brandArray.optJSONObject(0);
			    brandGoodsId1 = brandGood.optString("goods_id");
			}
			if (brandArray.length() > 1) {
                JSONObject brandGood = brandArray.optJSONObject(1);
                brandGoodsId2 = brandGood.optString("goods_id");
            }
		}
		
		//图片
		JSONArray imagesItems = itemObject.optJSONArray("item_imgs");
		List<String> bigImages = new ArrayList<String>();
		// Takes big_url from at most the first six item images. For example, with 8 images,
		// imageUrls and the banner both get entries 0 to 5, and the indicator count becomes 6.
		if (imagesItems != null && imagesItems.length() > 0) {
		    for (int i = 0; i < imagesItems.length(); i++) {
		        JSONObject image = imagesItems.optJSONObject(i);
                if (bigImages.size() < MAX_BANNER_IMAGES) {
                    bigImages.add(image.optString("big_url"));
                }
		    }
		    if (bigImages.size() > 0) {
		        imageUrls.clear();
		        imageUrls.addAll(bigImages);
		    }
		    bannerItems.clear();
			for (int i = 0; i < imagesItems.length(); i++) {
				if (i < MAX_BANNER_IMAGES) {
					JSONObject image = imagesItems.optJSONObject(i);
					BigImageFragment banner = new BigImageFragment(image.optString("big_url"));
					bannerItems.add(banner);
				}
			}
			bannerAdapter.setItems(bannerItems);
			bigImageIndicator.setCount(bannerItems.size());
			bigImagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int index) {
                    bigImageIndicator.setSelected(index);
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {

                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {

                }
            });
		}
		
		

		//倒计时
		
		countdownMillis = (detailData.optLong("czgroupbuy_end") - detailData.optLong("system_time")) * 1000;
		lastDays = TimeUtils.getDays(countdownMillis);
		lastHours = TimeUtils.getHours(countdownMillis);
		minutesLeft = TimeUtils.getMinutes(countdownMillis);
		secondsLeft = TimeUtils.getSeconds(countdownMillis);
		// A new Handler is made on every bind, bound to the Looper of the thread running
		// bindGoodsDetail, and it replaces the one the worker posts to. Each bind also reseeds the
		// four fields, so the display restarts from the newly reported remaining time.
		countdownHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    tickCountdown();
                    dayText.setText("" + lastDays);
                    hourText.setText("" + lastHours);
                    minuteText.setText("" + minutesLeft);
                    secondText.setText("" + secondsLeft);
                    // This is checked after the display update, so 1 second is the last value a
                    // running countdown shows. An expired one stops once the days drop below zero.
                    if (lastDays < 0 || (lastDays == 0 && lastHours == 0 && minutesLeft == 0 && secondsLeft <= 1)) {
                        countdownRunning = false;
                    }
                }
            }
		};

		
        //规格
        skus = itemObject.optJSONArray("skus");
        // currentSku becomes the last sku marked is_default. If none is marked it keeps its
        // earlier value, which is null on the first bind, and the price then shows 未知.
        if (skus != null && skus.length() > 0) {
            for (int i = 0; i < skus.length(); i++) {
                JSONObject sku = skus.optJSONObject(i);
                if (sku.optBoolean("is_default")) {
                    currentSku = skus.optJSONObject(i);
                }
            }
        }

        if (currentSku != null) {
            priceText.setText(currentSku.optString("czgroupbuy_price"));
            String foreignCurrencyPrice = "";
            if ("yes".equals(currentSku.optString("three_flag"))
                    && StringUtils.isNotEmpty(currentSku.optString("three_price"))
                    && StringUtils.isNotEmpty(currentSku.optString("three_currency_type"))) {
                foreignCurrencyPrice = currentSku.optString("three_currency_type")
                        + currentSku.optString("three_price");
                foreignPriceText.setText("(" + foreignCurrencyPrice + ")");
                foreignPriceText.setVisibility(View.GONE);
            } else {
                foreignPriceText.setVisibility(View.GONE);
            }
            // An empty or non-numeric market_price throws NumberFormatException and leaves 0, so
            // the strike-through price setup is skipped. weight below falls back to 0 the same way
            // and shows as formatPrice(0) followed by kg.
            Double marketPrice = 0d;
            try {
                marketPrice = Double.valueOf(currentSku.optString("market_price"));
            } catch (NumberFormatException e) {
            }
            if (marketPrice > 0) {
                marketPriceText.setText("￥" + currentSku.optString("market_price"));
                marketPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                marketPriceText.setVisibility(View.GONE);
            } else {
                marketPriceText.setVisibility(View.GONE);
            }
            Double weight = 0d;
            try {
                weight = Double.valueOf(currentSku.optString("weight"));
            } catch (NumberFormatException e) {
            }
            weightText.setText(StringUtils.formatPrice(weight) + "kg");
            String shippingPrice = currentSku.optString("shipping_price");
            // There are three cases. A non-empty value other than "0" with three_post_flag not
            // "true" shows that price, for example ￥15. An empty value falls through to the fixed
            // ￥10.00 text. "0", or three_post_flag "true", hides the block and shows 包邮.
            if (StringUtils.isNotEmpty(shippingPrice) && !"0".equals(shippingPrice)
                    && !"true".equals(currentSku.optString("three_post_flag"))) {
                shippingPriceText.setText("￥" + shippingPrice);
                shippingInfoLayout.setVisibility(View.VISIBLE);
            } else if (!"0".equals(shippingPrice)
                    && !"true".equals(currentSku.optString("three_post_flag"))) {
                shippingInfoLayout.setVisibility(View.VISIBLE);
                shippingPriceText.setText("运费：￥10.00");
            } else {
                shippingInfoLayout.setVisibility(View.GONE);
                threeDaysLayout.setVisibility(View.GONE);
                shippingPriceText.setText("包邮");
            }

            // 读取规格
            JSONArray specs = currentSku.optJSONArray("spec_values");
            String specNames = "";
            String specValues = "";
            if (specs != null && specs.length() > 0) {
                for (int j = 0; j < specs.length(); j++) {
                    JSONObject specObject = specs.optJSONObject(j);
                    if (j == 0) {
                        specNames = specObject.optString("spec_name");
                        specValues = specObject.optString("spec_value");
                    } else {
                        specNames += "\t" + specObject.optString("spec_name");
                        specValues += "," + specObject.optString("spec_value");
                    }
                }
                if (!TextUtils.isEmpty(specNames)) {
                    specNameText.setText(specNames);
                }
                specValueText.setText("请选择");
            } else {
                // 如果没有规格就隐藏选择框
                selectSpecLayout.setVisibility(View.GONE);
                viewContainer.setVisibility(View.GONE);
                // 没有规格的商品 默认SKU是selected
                selectedSku = currentSku;
            }
            // End 读取规格
        } else {
            priceText.setText("未知");
        }
        // 运费信息
        boolean isThreePostFlag = currentSku != null && "true".equals(currentSku.optString("three_post_flag"));
        int countryCode = itemObject.optInt("country_code");
        // The case depends on country_code, and only applies when czcountry_name is non-empty.
        // Above 1 it shows the name followed by 至中国： with the shipping details. Below 1, including
        // a missing code because optInt returns 0, it shows 国内 and hides the shipping block.
        // Exactly 1 only hides the three-day views. An empty name changes none of these views.
        if (StringUtils.isNotEmpty(itemObject.optString("czcountry_name")) && countryCode > 1) {
            czCountryText.setText(itemObject.optString("czcountry_name") + "至中国：");
            czCountryText.setVisibility(View.VISIBLE);
            String shippingPrice = itemObject.optString("shipping_price");
            if (StringUtils.isNotEmpty(shippingPrice) && !"0".equals(shippingPrice)
                    && !isThreePostFlag) {
                shippingInfoLayout.setVisibility(View.VISIBLE);
                shippingInfoView.setVisibility(View.GONE);
            } else if (!"0".equals(shippingPrice)
                    && !isThreePostFlag) {
                shippingInfoLayout.setVisibility(View.VISIBLE);
            } else {
                shippingInfoLayout.setVisibility(View.GONE);
                threeDaysLayout.setVisibility(View.GONE);
                shippingInfoView.setVisibility(View.VISIBLE);
            }
            shippingInfoText.setText(itemObject.optString("shipping_info"));
        } else if (StringUtils.isNotEmpty(itemObject.optString("czcountry_name")) && countryCode < 1) {
            czCountryText.setText("国内");
            questionTitle.setText("示例商城.3日达满199全国包邮");
            czCountryText.setVisibility(View.VISIBLE);
            shippingInfoLayout.setVisibility(View.GONE);
        } else if (StringUtils.isNotEmpty(itemObject.optString("czcountry_name")) && countryCode == 1) {
            threeDaysLayout.setVisibility(View.GONE);
            threeDayView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(itemObject.optString("storehouse_name"))) {
            storehouseText.setText(itemObject.optString("storehouse_name"));
            storehouseText.setVisibility(View.VISIBLE);
        } else {
            storehouseText.setVisibility(View.GONE);
        }

        // 商品名称
        goodsNameText.setText(itemObject.optString("title"));
        // 看点
        String viewpoint = itemObject.optString("viewpoint");
        if (StringUtils.isNotEmpty(viewpoint)) {
            countryText.setText(viewpoint);
            countryText.setVisibility(View.VISIBLE);
        } else {
            countryText.setVisibility(View.GONE);
        }
        
        //商品信息
        JSONArray goodsInfoArray = detailData.optJSONArray("goods_info");
        // The info rows are rebuilt from scratch on every bind and shown; without rows the block
        // is hidden.
        if (goodsInfoArray != null && goodsInfoArray.length() > 0) {
            goodsInfoLayout.removeAllViews();
            for (int i = 0; i < goodsInfoArray.length(); i++) {
                JSONObject infoObject = goodsInfoArray.optJSONObject(i);
                View infoView = inflater.inflate(R.layout.layout_goods_info, null);
                TextView textView = (TextView) infoView.findViewById(R.id.tv_group_content);
                textView.setText(infoObject.optString("group_content"));
                goodsInfoLayout.addView(infoView);
            }
            goodsInfoLayout.setVisibility(View.VISIBLE);
        } else {
            goodsInfoLayout.setVisibility(View.GONE);
        }
        
        
        //特别警告
        JSONObject warnInfoObject = detailData.optJSONObject("warn_info");
        if (warnInfoObject != null && !warnInfoObject.isNull("group_content")) {
            String warnInfo = warnInfoObject.optString("group_content");
            if (!TextUtils.isEmpty(warnInfo)) {
                warnInfoText.setText(warnInfo);
                warnInfoText.setVisibility(View.VISIBLE);
            }else{
                warnInfoText.setVisibility(View.GONE);
            }
        }else {
            warnInfoText.setVisibility(View.GONE);
        }
        
        
        //赠品
        JSONArray giftArray = detailData.optJSONArray("gift");
        // Gift images are cleared from and added to giftsLayout, inside giftsMainLayout.
        if (giftArray != null && giftArray.length() > 0) {
            giftsLayout.removeAllViews();
            for (int i = 0; i < giftArray.length(); i++) {
                JSONObject giftObject = giftArray.optJSONObject(i);
                ImageView giftImageView = new ImageView(activity);
                int width = StringUtils.dpToPx(activity, AgentApplication.screenWidth) / 4;
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, 0);
                param.width = width;
                param.height = width;
                if (i > 0) {
                    param.leftMargin = StringUtils.dpToPx(activity, 10f);
                }
                giftImageView.setLayoutParams(param);
                giftImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                giftsLayout.addView(giftImageView);
                imageHelper.displayImage(giftImageView, giftObject.optString("image_url"));
            }
            giftsMainLayout.setVisibility(View.VISIBLE);
        }else {
            giftsMainLayout.setVisibility(View.GONE);
        }
        
        //优惠劵
        JSONArray couponsArray = detailData.optJSONArray("coupons");
        // At most couponLimit coupons are shown, each after a 10 dp spacer view. For example, 5
        // coupons give 2 chips, laid out as spacer, chip, spacer, chip.
        if (couponsArray != null && couponsArray.length() > 0) {
            couponsLayout.removeAllViews();
            int count = couponsArray.length() <= couponLimit ? couponsArray.length() : couponLimit;
            for (int i = 0; i < count; i++) {
                JSONObject couponObject = couponsArray.optJSONObject(i);
                TextView couponView = (TextView) inflater.inflate(R.layout.layout_coupons, null);
                couponView.setBackgroundResource(R.drawable.bg_coupons);
                couponView.setText(couponObject.optString("cpns_name"));
                View view = new View(activity);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, 0);
                param.width = StringUtils.dpToPx(activity, 10f);
                param.height = StringUtils.dpToPx(activity, 10f);
                view.setLayoutParams(param);
                couponsLayout.addView(view);
                couponsLayout.addView(couponView);
            }
            couponsMainLayout.setVisibility(View.VISIBLE);
         
        } else {
            couponsMainLayout.setVisibility(View.GONE);
        }

        //评论
        JSONObject rate = detailData.optJSONObject("rate");
        if (rate != null) {
            JSONArray rateItmes = rate.optJSONArray("items");
            if (rateItmes != null && rateItmes.length() > 0) {
                // Uses at most 16 ratings, split into pages of 4 using ceiling division. For
                // example, 10 ratings give 3 pages holding 4, 4 and 2.
                int count = rateItmes.length() <= 16 ? rateItmes.length() : 16;
                int pages = count % 4 != 0 ? count / 4 + 1 : count / 4;
                List<Fragment> fragments = new ArrayList<Fragment>();
                for (int i = 0; i < pages; i++) {
                    List<JSONObject> subRates = new ArrayList<JSONObject>();
                    for (int j = 0; j < 4; j++) {
                        int k = i * 4 + j;
                        if (k < count) {
                            subRates.add(rateItmes.optJSONObject(k));
                        } else {
                            break;
                        }
                    }
                    Fragment fragment = new GoodsGridFragment(subRates, imageHelper);
                    fragments.add(fragment);
                }
                if (fragments.size() > 0) {
                    viewpointAdapter.setFragments(fragments);
                    rateIndicator.setCount(fragments.size());
                }
            }
        }
        
        //品牌系列
        JSONObject brandLinkObject = detailData.optJSONObject("brand_link");
        // Builds one BrandLinkFragment per brand entry. The indicator is hidden when there is only
        // one page, since there is nothing to page between.
        if (brandLinkObject != null) {
            JSONArray brandLinkArray = brandLinkObject.optJSONArray("brand");
            if (brandLinkArray != null && brandLinkArray.length() > 0) {
                brandLinkFragments.clear();
                for (int i = 0; i < brandLinkArray.length(); i++) {
                    JSONObject brandLinkItem = brandLinkArray.optJSONObject(i);
                    BrandLinkFragment fragment = new BrandLinkFragment(brandLinkItem, imageHelper);
                    brandLinkFragments.add(fragment);
                }
                brandLinkAdapter.setFragments(brandLinkFragments);
                if (brandLinkFragments.size() <= 1) {
                    brandLinkIndicator.setVisibility(View.GONE);
                }
            }
        }
        
        // Missing cheap_warn reads as false. The price-alert click uses this value to decide
        // whether to send the add request or the delete request.
        cheapWarn = detailData.optBoolean("cheap_warn", false);
        emptyView.setVisibility(View.GONE);
        
        // The sizing in showGroupBuyDialog uses getContext(), while the rest of this class uses activity.
        if (!TextUtils.isEmpty(threeFlag) && "yes".equals(threeFlag)) {
            TextUtils.isEmpty(selectedSkuId);
        }
        
    }
	public String getSelectedProductId() {
	    return selectedSkuId;
	}
    /**
     * Returns an empty string before any image URL has been collected.
     */
    public String getFirstImageUrl() {
        if (imageUrls.size() > 0) {
            return imageUrls.get(0);
        }
        return "";
    }
	/**
	 * Null until a bind finds a default sku or a selection matches one.
	 */
	public JSONObject getCurrentSku() {
	    return currentSku;
	}
	
	@Override
    public void onClick(View v) {
		switch (v.getId()) {
		// 跳转到图文详情页面
		case R.id.btn_go_to_intro:
			tabListener.selectTab(1);
			break;
			
		// 品牌列表
		case R.id.tv_brand_name:
		case R.id.iv_brand_logo:
		    openBrand();
			break;
			
        
		// 查看供应商
		case R.id.ll_coupons_main:
		    openStorehouse();
            break;
            
		// This popup registers only the sku listener, so selecting a spec here updates the display
		// but never reaches stockListener.
		case R.id.select_sp:
		    JSONArray skus = this.skus;
            if (skus != null && skus.length() > 0) {
                String sizeImg = this.detailData.optString("sizeImg");
                SpecSelectPopup popup = new SpecSelectPopup(activity,
                        activity, skus, selectedSku, sizeImg);
                popup.setOnSkuSelectedListener(this);
                popup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
		    break;
		
		// 开团
		case R.id.play_go:
		case R.id.play_to:
			showGroupBuyDialog();
			break;
		// When cheapWarn is true it sends the delete request, otherwise the add request. The flag
		// flips only after a successful response, so a failed request leaves it unchanged.
		case R.id.tv_price_alert:
		    if (cheapWarn) {
		        removeCheapWarn();
		    } else {
		        addCheapWarn();
		    }
		    break;
		case R.id.tv_fee_msg:
		    showTaxDialog();
		    break;
		default:
			super.onClick(v);
			break;
		}
	}
	
	/**
	 * Reads goods.item, as bindGoodsDetail does; the 407 reply has no top-level item.
	 */
	private JSONObject goodsItem() {
	    JSONObject goodsObject = detailData == null ? null : detailData.optJSONObject("goods");
	    return goodsObject == null ? null : goodsObject.optJSONObject("item");
	}
	/**
	 * Opens AgentActivity screen 353 with the brand name as its title and the brand id as extras.
	 * It does nothing when the item or the brand object is missing.
	 */
	private void openBrand(){
	    JSONObject itemObject = goodsItem();
        if (itemObject == null) {
            return;
        }
        JSONObject brandObject = itemObject.optJSONObject("brand");
        if (brandObject != null) {
            activity.startActivity(AgentActivity
                    .newIntent(activity, 353)
                    .putExtra("com.drararia.westore.EXTRA_TITLE", brandObject.optString("brand_name"))
                    .putExtra("com.drararia.westore.DETAIL_BRAND", brandObject.optString("brand_id")));
        }
	}
	private void openItemDetail(){
        JSONObject itemObject = goodsItem();
        if (itemObject != null && commentCount >= 1) {
            activity.startActivity(AgentActivity.newIntent(activity, 149).putExtra(
                    "com.drararia.westore.EXTRA_VALUE", itemObject.optString("iid")));
        }
	}
	/**
	 * Reached from a click on the coupons row. It needs a storehouse_id that is neither JSON null
	 * nor empty, and passes it to screen 150.
	 */
	private void openStorehouse(){
        JSONObject itemObject = goodsItem();
        if (itemObject != null && !itemObject.isNull("storehouse_id")
                && !TextUtils.isEmpty(itemObject.optString("storehouse_id"))) {
            activity.startActivity(AgentActivity.newIntent(activity, 150).putExtra(
                    "com.drararia.westore.EXTRA_VALUE", itemObject.optString("storehouse_id")));
        }
	}
	
	private void toggleViewpointExpanded(final boolean expand) {
	    if (viewpointText == null) {
	        return;
	    }
	    viewpointExpanded = !expand;
	    viewpointText.clearAnimation();
	    final int start = viewpointText.getHeight();
        int target = 0;
        if (expand) {
            target = viewpointText.getLineHeight() * viewpointText.getLineCount() - start;
        } else {
            target = viewpointText.getLineHeight() * 2 - start;
        }
        final int end = target;
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                viewpointText.setHeight((int) (start + end * interpolatedTime));
            }
        };
        animation.setDuration(200);
        viewpointText.startAnimation(animation);
	}

    /**
     * Needs a product_id that is present and non-empty. The callback it sends builds the
     * add_cheap_warn request and, on success, sets cheapWarn to true.
     */
    private void addCheapWarn() {
        if (detailData == null || detailData.isNull("product_id")) {
            return;
        }
        String productId = detailData.optString("product_id");
        if(TextUtils.isEmpty(productId)){
            return;
        }
        ApiClient.execute(new ApiTask(), new ApiCallback[] { new CheapWarnRemoveCallback(productId) });
    }
    /**
     * Uses the same guards as addCheapWarn. This callback builds delete_cheap_warn and, on
     * success, sets cheapWarn to false.
     */
    private void removeCheapWarn() {
        if (detailData == null || detailData.isNull("product_id")) {
            return;
        }
        String productId = detailData.optString("product_id");
        if(TextUtils.isEmpty(productId)){
            return;
        }
        ApiClient.execute(new ApiTask(), new ApiCallback[] { new CheapWarnAddCallback(productId) });
    }
    /**
     * Sends delete_cheap_warn for the product. A response that passes checkResponse clears
     * cheapWarn and shows a toast. A body that does not parse as JSON shows the failure toast
     * instead.
     */
    class CheapWarnAddCallback implements ApiCallback {
        
        String productId;
        
        public CheapWarnAddCallback(String productId) {
            this.productId = productId;
        }
        
        @Override
        public void onResponse(String data) {
            try {
                JSONObject json = new JSONObject(data);
                if (ApiClient.checkResponse(activity, json)) {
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
            return new ApiRequest("mobileapi.member.delete_cheap_warn")
            .addParam("product_id", productId);
        }
        
    }
    
    /**
     * Sends add_cheap_warn. On a response that passes checkResponse it sets cheapWarn to true
     * without a toast. A parse error is only logged.
     */
    class CheapWarnRemoveCallback implements ApiCallback {
        
        String productId;
        
        public CheapWarnRemoveCallback(String productId) {
            this.productId = productId;
        }

        @Override
        public void onResponse(String data) {

            try {
                JSONObject json = new JSONObject(data);
                if (ApiClient.checkResponse(activity, json)) {
                    JSONObject dataObject = json.optJSONObject("data");
                    cheapWarn = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            return new ApiRequest("mobileapi.member.add_cheap_warn")
                .addParam("product_id", productId);
        }
        
    }
    /**
     * Shows the item's cess text in an AlertPopup at the bottom of the scroll view. Before the
     * detail response it does nothing.
     */
    private void showTaxDialog() {
        JSONObject itemObject = goodsItem();
        if (itemObject == null) {
            return;
        }
        String cess = itemObject.optString("cess");
        AlertPopup popup = new AlertPopup(activity, "税费", cess);
        popup.showAtLocation(scrollView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
    
    private boolean cheapWarn = false;
    private ScrollListener scrollListener;
    private int couponLimit = 2;
    private ViewPagerIndicator bigImageIndicator;
    private ViewPagerIndicator rateIndicator;
    private ViewPagerIndicator brandLinkIndicator;
    private LinearLayout viewpointMainLayout;
    
    /**
     * Drops the response when paused. Otherwise it stores the full comment count and passes at
     * most the first two comments to bindComments. An empty array records 0 and skips binding.
     */
    class CommentCallback implements ApiCallback{

        @Override
        @SuppressLint("SetTextI18n")
        public void onResponse(String data) {
            if (paused) {
                return;
            }
            try {
                JSONObject jObject = new JSONObject(data);
                if (ApiClient.checkResponse(activity, jObject)) {
                    JSONArray commentArray = jObject.optJSONArray("data");
                    if (commentArray != null) {
                        int count = commentArray.length();
                        commentCount = count;
                        List<JSONObject> comments = new ArrayList<JSONObject>();
                        if (count > 0) {
                            comments.add(commentArray.optJSONObject(0));
                            if (commentArray.length() > 1) {
                                comments.add(commentArray.optJSONObject(1));
                            }
                        }
                        if (comments.size() > 0) {
                            bindComments(comments);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            return new ApiRequest("mobileapi.goods.getcomment")
                .addParam("goods_id", goodsId);
        }
        
    }
    private void bindComments(List<JSONObject> comments) {
        if ( comments.size() > 0) {
            JSONObject commentObject = comments.get(0);
            String userName = commentObject.optString("name");
            String date = commentObject.optString("created");
            String avatarUrl = commentObject.optString("image");
            if (comments.size() == 2) {
                JSONObject commentObject2 = comments.get(1);
                String userName2 = commentObject2.optString("name");
                String date2 = commentObject2.optString("created");
                String avatarUrl2 = commentObject2.optString("image");
            }
        }
    }
    private int commentCount = 0;

    public JSONObject getDetailData() {
        return detailData;
    }

    
    class GoodsDetailCallback implements ApiCallback {
        /**
         * Set by the constructor but not read anywhere in this callback.
         */
        private boolean showLoading = true;
        
        public GoodsDetailCallback(boolean showLoading) {
            this.showLoading = showLoading;
        }
        
        /**
         * The empty view is hidden on the UI thread before the paused check, so even a dropped
         * response removes the placeholder.
         */
        @Override
        public void onResponse(String data) {
            onPageHidden();
            activity.runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    if (emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
                        emptyView.setVisibility(View.GONE);
                    }
                }
            });
            // paused is true between onDestroyView() and onResume(), and responses arriving in that window are
            // dropped.
            if (paused) {
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(data);
                if (ApiClient.checkResponse(activity, jsonObject)) {
                    // detailData is replaced as a whole, not merged, so sections are always bound
                    // from this response alone.
                    detailData = jsonObject.optJSONObject("data");
                    JSONObject goodsObject = detailData.optJSONObject("goods");
                    String threeFlag = goodsObject.optString("three_flag");
                    JSONObject itemObject = goodsObject.optJSONObject("item");
                    if (itemObject != null) {
                        JSONArray skusArray = itemObject.optJSONArray("skus");
                            // If skusArray is null, the call on it throws NullPointerException,
                            // which the catch below absorbs.
                            try {
                                if (skusArray.optJSONObject(0).optInt("price") <= 2000
                                        && itemObject.optInt("country_code") > 1) {

                                    gsbtIcon.setVisibility(View.GONE);
                                } else {
                                    gsbtIcon.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                gsbtIcon.setVisibility(View.GONE);
                            }

                        // Only the first sku decides the free-post icon, the group-buy button and
                        // the initial stock count sent to storeCountListener.
                        JSONObject firstSku = skusArray != null ? skusArray.optJSONObject(0) : null;
                        String threePostFlag = firstSku != null ? firstSku.optString("three_post_flag") : "";
                        if(StringUtils.isNotEmpty(threePostFlag) && "true".equals(threePostFlag)){
                            bysIcon.setVisibility(View.VISIBLE);
                            groupBuyButton.setVisibility(View.VISIBLE);
                        }else{
                            bysIcon.setVisibility(View.GONE);
                            groupBuyButton.setVisibility(View.GONE);
                        }
                        int store = firstSku != null ? firstSku.optInt("store") : 0;
                        if (firstSku != null && storeCountListener != null) {
                            storeCountListener.onStoreCountChanged(store);
                        }
                    }

                    // The flag passed on is goods.three_flag, while bindGoodsDetail reads
                    // item.three_flag. Both listeners run before bindGoodsDetail, so they run
                    // while the views still show the previous data.
                    if (favoriteHelper != null) {
                        favoriteHelper.onFlagChanged(threeFlag);
                    }
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                    bindGoodsDetail();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Sends goods_id from the intent, with adId and adTop as type_value and scene_type.
         */
        @Override
        public ApiRequest buildRequest() {
        	
            return new ApiRequest("mobileapi.groupbuy.get_goods_detail")
                .addParam("goods_id", goodsId)
                .addParam("type_value", adId)
                .addParam("scene_type", adTop);
        }

    }

    private DetailMainRefreshScrollView scrollView;
    
    private TextView brandNameText;
    private ImageView brandLogo;
    private AppSession imageHelper;
    
    //条图
    private ViewPager bigImagePager;
    private ItemFragmentPagerAdapter bannerAdapter;
    
    //价角
    private TextView priceText;
    private TextView marketPriceText;
    private TextView foreignPriceText;
    private ImageView goToIntroButton;
    private ImageView gsbtIcon;
    private ImageView bysIcon;
    private TextView groupBuyButton;
    private LinearLayout threeDaysLayout;
    private TextView goodsNameText;
    private TextView countryText;
    private TextView storehouseText;
    private LinearLayout goodsInfoLayout;
    private TextView warnInfoText;
    private LinearLayout giftsLayout;
    private LinearLayout couponsLayout;
    private LinearLayout couponsMainLayout;
    private LinearLayout giftsMainLayout;
    private TextView viewpointText;
    private boolean viewpointExpanded = false;
    // 评论分页
    private FragmentListPagerAdapter viewpointAdapter;
    private List<Fragment> viewpointFragments;
    private ImageView viewpointImage;
    private TextView memberNameText;
    
    //品牌系列
    private FragmentListAdapter brandLinkAdapter;
    private List<Fragment> brandLinkFragments;
    private ImageView priceAlertIcon;
    private TextView feeTitleText;
    private RelativeLayout emptyView;
    
    //规格
    private JSONObject detailData = null; 
    private JSONObject currentSku;
    
    private JSONObject selectedSku;
    private JSONArray skus;
    private TextView weightText;
    private ImageView countryIcon;
    private TextView czCountryText;
    private TextView shippingPriceText;
    private TextView specNameText;
    private TextView specValueText;
    private LinearLayout viewContainer;
    private RelativeLayout selectSpecLayout;
    
    /**
     * Holds the URLs of the current banner. bindGoodsDetail and the spec updates replace it only
     * when they have at least one URL, and getFirstImageUrl reads its first entry.
     */
    private ArrayList<String> imageUrls = new ArrayList<String>();
    private View threeDayView;
    private View shippingInfoView;
    private List<BigImageFragment> bannerItems = null;
    private String threeFlag;
    private StoreCountListener storeCountListener;
    private PriceListener priceListener;
    private OnFlagChangeListener favoriteHelper;
    
    /**
     * Receives stock counts from three places: the first sku in the detail response, applySkuData,
     * and SpecRequestCallback.
     */
    public static interface StoreCountListener {
        void onStoreCountChanged(int store);
    }
    public static interface PriceListener {

        /**
         * applySkuData passes the sku's price field as marketPrice, czgroupbuy_price as price, and
         * three_post_flag as a raw string.
         */
        void onPriceChanged(String marketPrice, String price, String isThreePostFlag);
    }
    public void setPriceListener(PriceListener priceListener) {
        this.priceListener = priceListener;
    }
    public void setStoreCountListener(StoreCountListener storeCountListener) {
        this.storeCountListener = storeCountListener;
    }
    /**
     * Requires currentSku to be non-null, because the store value is first written into it as a
     * string. onSkuSelected meets this when the chosen id matches a sku.
     */
    public void applySkuData(JSONObject skuData) {

        try {
            currentSku.put("store", skuData.optString("store"));
            int store = skuData.optInt("store");
            if (storeCountListener != null) {
                storeCountListener.onStoreCountChanged(store);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray specs = skuData.optJSONArray("spec_values");
        List<String> imageList = new ArrayList<String>();
        Map<String, String> imageMap = new HashMap<String, String>();
        // The name and value labels are updated on every pass, so by the end they hold the full
        // joined text. For example, [{color, red}, {size, M}] ends as "color\tsize" and "red,M".
        if (specs != null && specs.length() > 0) {
            String specNames = "";
            String specValues = "";
            for (int j = 0; j < specs.length(); j++) {
                JSONObject specObject = specs.optJSONObject(j);
                if (j == 0) {
                    specNames = specObject.optString("spec_name");
                    specValues = specObject.optString("spec_value");
                } else {
                    specNames += "\t" + specObject.optString("spec_name");
                    specValues += "," + specObject.optString("spec_value");
                }

                if (!TextUtils.isEmpty(specNames)) {
                    specNameText.setText(specNames);
                }
                if (!TextUtils.isEmpty(specValues)) {
                    specValueText.setText(specValues);
                }
                JSONArray imageUrlArray = specObject.optJSONArray("spec_goods_images");
                if (imageUrlArray != null && imageUrlArray.length() > 0) {
                    for (int i = 0; i < imageUrlArray.length(); i++) {
                        String url = imageUrlArray.optString(i);
                        // The map keeps the first six distinct URLs across all specs. For example,
                        // the URLs a, b, a, c give the banner a, b, c.
                        if (imageMap.size() < MAX_BANNER_IMAGES && !imageMap.containsKey(url)) {
                            imageList.add(url);
                            imageMap.put(url, url);
                        }
                    }
                }
            }
            // The banner and imageUrls are replaced only when the selection carries images, so a
            // spec without images keeps the current pictures.
            if (imageList.size() > 0) {
                imageUrls.clear();
                imageUrls.addAll(imageList);
                bannerItems.clear();
                for (int i = 0; i < imageList.size(); i++) {
                    BigImageFragment banner = new BigImageFragment(imageList.get(i));
                    bannerItems.add(banner);
                }
                bigImageIndicator.setCount(bannerItems.size());
                bannerAdapter.setItems(bannerItems);
                bigImagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int index) {
                        bigImageIndicator.setSelected(index);
                    }

                    @Override
                    public void onPageScrollStateChanged(int arg0) {

                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {

                    }
                });
            }
        }

        priceText.setText(skuData.optString("czgroupbuy_price"));
        marketPriceText.setText("￥" + skuData.optString("mktprice"));

        boolean isThreePostFlag = "true".equals(skuData.optString("three_post_flag"));

        String marketPrice = skuData.optString("price");
        String price = skuData.optString("czgroupbuy_price");
        String isThreePostFlagStr = skuData.optString("three_post_flag");
        if (priceListener != null) {
            priceListener.onPriceChanged(marketPrice, price, isThreePostFlagStr);
        }

        String foreignCurrencyPrice = "";
		// The foreign price needs three_flag "yes", a non-empty price and currency, and
		// three_price_display "true" on currentSku. onSkuSelected has just pointed currentSku at
		// the matching sku.
		if ("yes".equals(skuData.optString("three_flag"))
				&& StringUtils.isNotEmpty(skuData.optString("three_price"))
				&& StringUtils.isNotEmpty(skuData.optString("three_currency_type"))
				&& "true".equals(currentSku.optString("three_price_display"))) {
			foreignCurrencyPrice = skuData.optString("three_currency_type")
					+ skuData.optString("three_price");
			foreignPriceText.setText("(" + foreignCurrencyPrice + ")");
			foreignPriceText.setVisibility(View.VISIBLE);
		} else {
			foreignPriceText.setVisibility(View.GONE);
		}
        goodsNameText.setText(skuData.optString("name"));
        Double weight = 0d;
        try {
            weight = Double.valueOf(skuData.optString("weight"));
        } catch (NumberFormatException e) {
        }
        weightText.setText(StringUtils.formatPrice(weight) + "kg");
        // Uses the same three shipping cases as bindGoodsDetail, but takes three_post_flag from
        // currentSku, not from skuData.
        String shippingPrice = skuData.optString("shipping_price");
        if (StringUtils.isNotEmpty(shippingPrice) && !"0".equals(shippingPrice)
                && !"true".equals(currentSku.optString("three_post_flag"))) {
            shippingPriceText.setText("￥" + shippingPrice);
            shippingInfoLayout.setVisibility(View.VISIBLE);
        } else if (!"0".equals(shippingPrice)
                && !"true".equals(currentSku.optString("three_post_flag"))) {
            shippingInfoLayout.setVisibility(View.VISIBLE);
            shippingPriceText.setText("运费：￥10.00");
        } else {
            shippingInfoLayout.setVisibility(View.GONE);
            shippingPriceText.setText("包邮");

            threeDaysLayout.setVisibility(View.GONE);
        }
    
    }

    // 每秒向 countdownHandler 发送一次消息，驱动倒计时
    private void startCountdown() {
        // The thread posts one message per second for as long as countdownRunning is true and it
        // is still the current countdownThread.
        // countdownHandler is only assigned in bindGoodsDetail, after the detail response arrives.
        // Until then sendMessage throws NullPointerException, the catch below swallows it, and
        // those ticks are lost.
        countdownThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends once the handler stops the countdown, or once this thread is
                // replaced or cleared when the view is destroyed.
                while (countdownRunning && Thread.currentThread() == countdownThread) {
                    try {
                        // The sleep comes before the send, so the first tick arrives about one
                        // second after the thread starts.
                        Thread.sleep(1000);
                        Message message = Message.obtain();
                        message.what = 1;
                        countdownHandler.sendMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        countdownThread.start();
    }

    /**
     * Borrows from the next larger unit whenever a field drops below zero. For example, 0 days 1 h
     * 0 min 0 s becomes 0 days 0 h 59 min 59 s. At 0:0:0:0 one more tick makes lastDays -1, which
     * stops the handler.
     */
    private void tickCountdown() {
        secondsLeft--;
        if (secondsLeft < 0) {
            minutesLeft--;
            secondsLeft = 59;
            if (minutesLeft < 0) {
                minutesLeft = 59;
                lastHours--;
                if (lastHours < 0) {
                    lastHours = 23;
                    lastDays--;
                }
            }
        }
    }

	/**
	 * Builds a new dialog on each click. The cancel button and touches outside the dialog close
	 * it. Its size comes from the screen dimensions: width screenWidth - 20 and height
	 * screenHeight / 3 * 2 + 20, each passed through dpToPx.
	 */
	private void showGroupBuyDialog() {
		final Dialog dialog;
        dialog = new Dialog(getContext(), R.style.Theme_dialog);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_group_buy_layout, null);
        view.findViewById(R.id.btn_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = StringUtils.dpToPx(getContext(), AgentApplication.screenWidth - 20f);
        params.height = StringUtils.dpToPx(getContext(), AgentApplication.screenHeight / 3 * 2 + 20f);
        dialog.getWindow().setAttributes(params);
		dialog.show();
	}

    /**
     * Returns the chosen sku or, when none is chosen yet, opens the picker and returns null.
     * Callers must handle null and wait for onSkuSelected or onConfirm. For goods without specs,
     * bindGoodsDetail has already set selectedSku, so the sku is returned directly.
     */
    public JSONObject getSelectedSkuOrPick() {
        if (selectedSku == null) {
            JSONArray skus = this.skus;
            if (skus != null && skus.length() > 0) {
                String sizeImg = this.detailData.optString("sizeImg");
                SpecSelectPopup popup = new SpecSelectPopup(activity,
                        activity, skus, selectedSku, sizeImg);
                popup.setOnSkuSelectedListener(this);
                popup.setOnConfirmListener(this);
                popup.showAtLocation(selectSpecLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
            return null;
            
        }
        return selectedSku;
    }

    /**
     * Clears the choice only when there is more than one sku. A single-sku product keeps its
     * selection and label.
     */
    public void resetSelectedSku() {
        try {
            if (skus != null && skus.length() > 1) {
                if (selectedSku != null) {
                    selectedSku = null;
                }
                if (specValueText != null) {
                    specValueText.setText("请选择");
                }
            }
        } catch (Exception e) {
            
        }
    }
    /**
     * Loads one product's spec data by product_id and redraws the price, name, weight, shipping
     * and spec images, and reports the stock count.
     */
    class SpecRequestCallback implements ApiCallback {

        private String goodsId;
        private boolean autoRefresh = true;

        public SpecRequestCallback(String goodsId) {
            this.goodsId = goodsId;
        }

        public SpecRequestCallback(String goodsId, boolean autoRefresh) {
            this.goodsId = goodsId;
            this.autoRefresh = autoRefresh;
        }

        @Override
        public ApiRequest buildRequest() {
            return new ApiRequest("mobileapi.goods.get_products_byspec").addParam(
                    "product_id", goodsId);
        }

        @Override
        public void onResponse(String data) {
            if (paused) {
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(data);
                if (ApiClient.checkResponse(getContext(), jsonObject)) {
                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    // As in applySkuData, currentSku must be non-null, because the store value is
                    // written into it as a string.
                    currentSku.put("store", dataObject.optString("store"));
                    int store = dataObject.optInt("store");
                    if (storeCountListener != null) {
                        storeCountListener.onStoreCountChanged(store);
                    }
                    JSONArray specs = dataObject.optJSONArray("spec_desc");
                    List<String> imageList = new ArrayList<String>();
                    Map<String, String> imageMap = new HashMap<String, String>();
                    if (specs != null && specs.length() > 0) {
                        String specNames = "";
                        String specValues = "";
                        for (int j = 0; j < specs.length(); j++) {
                            JSONObject specObject = specs.optJSONObject(j);
                            if (j == 0) {
                                specNames = specObject.optString("spec_name");
                                specValues = specObject.optString("spec_value");
                            } else {
                                specNames += "\t" + specObject.optString("spec_name");
                                specValues += "," + specObject.optString("spec_value");
                            }

                            if (!TextUtils.isEmpty(specNames)) {
                                specNameText.setText(specNames);
                            }
                            if (!TextUtils.isEmpty(specValues)) {
                                specValueText.setText(specValues);
                            }
                            JSONArray imageUrlArray = specObject.optJSONArray("spec_goods_images");
                            if (imageUrlArray != null && imageUrlArray.length() > 0) {
                                for (int i = 0; i < imageUrlArray.length(); i++) {
                                    // Here each image entry is an object read through big_url,
                                    // whereas applySkuData reads plain URL strings.
                                    JSONObject urlObject = imageUrlArray.optJSONObject(i);
                                    if (imageMap.size() < MAX_BANNER_IMAGES && !imageMap.containsKey(urlObject.optString("big_url"))) {
                                        imageList.add(urlObject.optString("big_url"));
                                        imageMap.put(urlObject.optString("big_url"), urlObject.optString("big_url"));
                                    }
                                }
                            }
                        }
                        if (imageList.size() > 0) {
                            imageUrls.clear();
                            imageUrls.addAll(imageList);
                            bannerItems.clear();
                            for (int i = 0; i < imageList.size(); i++) {
                                BigImageFragment banner = new BigImageFragment(imageList.get(i));
                                bannerItems.add(banner);
                            }
                            bigImageIndicator.setCount(bannerItems.size());
                            bannerAdapter.setItems(bannerItems);
                            bigImagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageSelected(int index) {
                                    bigImageIndicator.setSelected(index);
                                }

                                @Override
                                public void onPageScrollStateChanged(int arg0) {
                                }

                                @Override
                                public void onPageScrolled(int arg0, float arg1, int arg2) {
                                }
                            });
                        }
                    }
                    priceText.setText(dataObject.optString("czgroupbuy_price"));
                    marketPriceText.setText("￥" + dataObject.optString("mktprice"));

                    boolean isThreePostFlag = "true".equals(currentSku.optString("three_post_flag"));

                    if ("yes".equals(dataObject.optString("three_flag"))
							&& StringUtils.isNotEmpty(dataObject.optString("three_price"))
							&& StringUtils.isNotEmpty(dataObject.optString("three_currency_type"))
							&& "true".equals(currentSku.optString("three_price_display"))) {
						foreignPriceText.setText("("
								+ dataObject.optString("three_currency_type")
								+ dataObject.optString("three_price") + ")");
						foreignPriceText.setVisibility(View.VISIBLE);
					} else {
						foreignPriceText.setVisibility(View.GONE);
					}
                    goodsNameText.setText(dataObject.optString("name"));
                    Double weight = 0d;
                    try {
                        weight = Double.valueOf(dataObject.optString("weight"));
                    } catch (NumberFormatException e) {
                    }
                    weightText.setText(StringUtils.formatPrice(weight) + "kg");
                    String shippingPrice = dataObject.optString("shipping_price");
                    // Only the text changes here. An empty value shows the ￥ 10.00 default, and
                    // shipping visibility is not touched.
                    if (StringUtils.isNotEmpty(shippingPrice)) {
                        shippingPriceText.setText("￥ " + shippingPrice);
                    } else {
                        shippingPriceText.setText("运费：￥ 10.00");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
