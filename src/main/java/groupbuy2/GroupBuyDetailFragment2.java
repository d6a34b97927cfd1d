/*
 * Shows a group-buy product detail page inside a pull-to-refresh scroll view. onViewCreated binds
 * every widget, sends the goods-detail and comment requests and starts a one-second countdown
 * thread. The detail response replaces goodsJson, and bindGoodsData fills images, brand, price,
 * SKU, shipping, gifts, coupons, ratings and brand links; the comment response fills up to two
 * comment rows. A SKU chosen in SpecSelectPopup comes back through onSkuSelected, which updates
 * selectedSku, redraws through updateSku and notifies the listeners. The callbacks share
 * goodsJson, selectedSku, skuArray and the image lists, and skip their work once onDestroyView has
 * set paused.
 */
package groupbuy2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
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
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;
import com.drararia.westore.ui.AlertPopup;
import com.drararia.westore.ui.CustomViewPager;
import com.drararia.westore.ui.ViewPagerIndicator;
import com.drararia.westore.ui.pullableview.Pullable;
import com.drararia.westore.widget.ImageCycleView;

import adapter.FragmentListAdapter;
import adapter.FragmentListPagerAdapter;
import adapter.ItemFragmentPagerAdapter;

import app.filter.SpecSelectPopup;
import app.model.StringUtils;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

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
 * Listens to scroll changes of its own scroll view, takes the pull-up hint callbacks as a
 * Pullable, and receives the SKU chosen in the spec popup it opens; taps on most widgets are
 * routed to onClick.
 */
public class GroupBuyDetailFragment2 extends BaseFragment2 implements DetailMainRefreshScrollView.OnScrollChangedListener, Pullable,
        SpecSelectPopup.OnSkuSelectedListener {

    /**
     * Told on each scroll event whether the vertical offset is past the square big-image pager,
     * whose side is the screen width in pixels; one of the two methods fires on every event, not
     * only when the boundary is crossed.
     */
    public interface ScrollListener {

        public void onScrolledPastImage();

        public void onScrolledBackToImage();
    }

    /**
     * Receives from updateSku the new SKU's price, czgroupbuy_price and three_post_flag values, in
     * that order, as raw strings.
     */
    public interface PriceListener {

        public void onPriceChanged(String price, String priceOri, String post);
    }

    /**
     * Receives the product id chosen in the spec popup, after selectedSku and the views have been
     * updated.
     */
    public interface SkuSelectListener {

        void onSkuIdChanged(String productId);
    }

    /**
     * Called by the goods-detail callback right after goodsJson is replaced and before
     * bindGoodsData runs, so getGoodsData already returns the new data while the views still show
     * the old state.
     */
    public interface DataLoadedListener {

        public void onDataLoaded();
    }

    protected WeakReference<View> viewReference;

    /**
     * Set from the response's top-level product_id in bindGoodsData and overwritten by
     * onSkuSelected; each later detail response resets it.
     */
    private String productId;// 当前选中的规格的产品id

    private LayoutInflater inflater = null;

    /**
     * Pages over imageItems; that list is cleared and refilled in place and then handed back
     * through setItems.
     */
    private ItemFragmentPagerAdapter imageAdapter = null;

    /**
     * Footer hint below the scroll content; the Pullable callbacks switch it between the pull-up
     * text and the release text.
     */
    private TextView loadStateView = null;


    /**
     * Holds the data object of the latest detail response. Until then it is an empty object, so
     * the click handlers that look up goods.item find nothing and return.
     */
    private JSONObject goodsJson = null;

    private ImageView brandLogoView = null;
    private TextView brandNameView = null;

    /**
     * Taken from the application's session in onCreateView; every image on the page goes through
     * its displayImage(view, url), and it is passed on to the rating and brand-link fragments.
     */
    private AppSession imageLoader = null;
    private ViewPager bigImagePager = null;

    private TextView priceView = null;
    private TextView foreignPriceView = null;// 进口商品外币
    private TextView marketPriceView = null;

    private DetailMainRefreshScrollView scrollView = null;

    private TextView goodsNameView = null;
    private ImageView countryIconView = null;
    private TextView countryView = null;
    private LinearLayout goodsInfoLayout = null;

    private TextView warnInfoView = null;
    private LinearLayout giftsLayout = null;

    private LinearLayout couponsLayout = null;
    private LinearLayout couponsMainLayout = null;
    private LinearLayout giftsMainLayout = null;

    private TextView viewpointView = null;
    private ImageView viewpointToggleButton = null;

    /**
     * Flipped by toggleViewpoint on each tap; its current value is passed back in as the argument
     * on the next tap.
     */
    private boolean viewpointExpanded = false;

    private TextView commentCountView = null;

    private ImageView bigBrandLogoView = null;
    private TextView bigBrandNameView = null;

    private TextView brandDescView = null;

    private CustomViewPager ratePager = null;
    private LinearLayout rateLayout = null;
    private FragmentListPagerAdapter rateAdapter = null;
    private List<Fragment> rateFragments = null;

    private ImageView viewpointImageView = null;

    private TextView memberNameView = null;

    private CustomViewPager brandLinkPager = null;
    private FragmentListAdapter brandLinkAdapter = null;
    private List<Fragment> brandLinkFragments = null;

    private LinearLayout brandLayout = null;

    private DataLoadedListener dataLoadedListener = null;

    private String threeFlag;

    private ImageView priceAlertButton = null;

    private TextView feeTitleView = null;
    /**
     * Whether a price-drop reminder is set for this product: read from cheap_warn in each detail
     * response and changed by the add and cancel callbacks. onClick uses it to choose which
     * request to send.
     */
    private boolean cheapWarn = false;

    private LinearLayout commentContentLayout = null;
    private LinearLayout comment1Layout = null;
    private LinearLayout comment2Layout = null;
    private TextView commentTitle1 = null;
    private TextView commentTitle2 = null;
    private TextView commentInfo1 = null;
    private TextView commentInfo2 = null;
    private ImageView commentImage1 = null;
    private ImageView commentImage2 = null;

    private TextView commentTime1 = null;
    private TextView commentTime2 = null;

    private ScrollListener scrollListener = null;

    private int pageSize = 2;

    private ViewPagerIndicator bigImageIndicator = null;
    private ViewPagerIndicator rateIndicator = null;
    private ViewPagerIndicator brandLinkIndicator = null;

    private LinearLayout viewpointLayout = null;
    /**
     * Number of comments in the last comment response; openCommentList ignores taps while it is
     * below 1.
     */
    private int commentTotal = 0;

    private RelativeLayout emptyView = null;

    private ImageView brandGoodsImage1 = null;
    private ImageView brandGoodsImage2 = null;

    /**
     * The SKU whose price and specs are shown. It is the same JSONObject instance as the matching
     * entry of skuArray, so the store value written by updateSku also changes that entry. It is
     * null until a default or chosen SKU is found.
     */
    private JSONObject selectedSku = null;

    /**
     * The item's skus array from the detail response; onSkuSelected scans it and the spec popup is
     * built from it.
     */
    private JSONArray skuArray = null;

    private TextView weightView = null;//id:tv_goods_weight

    private TextView crossBorderCountryView = null;
    private TextView storehouseNameView = null;
    private TextView shippingPriceView = null;

    private TextView specNameView = null;
    private TextView specValueView = null;

    private GoodDetailTabs detailListener = null;

    /**
     * Big-image URLs in display order, rebuilt by bindGoodsData and by spec updates;
     * getFirstImageUrl reads entry 0.
     */
    private ArrayList<String> imageUrls = new ArrayList<>();

    /**
     * Pages of the big-image pager; imageAdapter holds this same list.
     */
    private List<BigImageFragment> imageItems = null;

    /**
     * Goods id from the host activity's intent extra, sent with both the detail and the comment
     * request.
     */
    private String goodsId;

    private SkuSelectListener skuSelectListener = null;

    private PriceListener priceListener = null;

    /**
     * Caps the number of big images, both for the item images and for the spec images.
     */
    private static final int MAX_IMAGE_COUNT = 6;

    /**
     * Set by onDestroyView and cleared by onResume; the spec, detail and comment callbacks drop
     * their response while it is true, so they leave the views of a destroyed layout alone.
     */
    private boolean paused = false;

    /**
     * Used when the framework re-creates the fragment; detailListener then stays null until
     * setDetailListener is called.
     */
    public GroupBuyDetailFragment2() {

    }

    /**
     * Takes the tab controller directly. A fragment the framework re-creates comes through the
     * no-argument constructor instead, which is why the lint check is suppressed.
     */
    @SuppressLint("ValidFragment")
    public GroupBuyDetailFragment2(GoodDetailTabs listener) {

        detailListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Lets later API responses update the views again.
        paused = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Marks the views as gone so that responses still in flight return early.
        paused = true;
        // Ends this view's countdown thread; onViewCreated starts a new one.
        countdownThread = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        // Inflated with no parent, so the XML layout parameters of the root are not resolved
        // against a container; the fragment machinery attaches the view itself.
        rootView = inflater.inflate(R.layout.fragment_detail_group_main, null);

        // Read each time the view is created; when the extra is missing goodsId is null, and both
        // requests pass that null to addParam.
        goodsId = getActivity().getIntent().getStringExtra("com.drararia.westore.EXTRA_CLASS_ID");

        // Reset so that no data from an earlier view survives, and so that lookups made before the
        // first response find nothing instead of failing.
        goodsJson = new JSONObject();

        imageLoader = ((AgentApplication) activity.getApplication()).getAppSession();


        // Kept for inflating the goods-info and coupon rows in bindGoodsData.
        this.inflater = LayoutInflater.from(activity);

        return rootView;
    }

    @Override
    public void createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    }

    public void setDataLoadedListener(DataLoadedListener listener) {
        dataLoadedListener = listener;
    }

    /**
     * Scrolls the inner ScrollView, not the pull-to-refresh wrapper, to the top; does nothing
     * before onViewCreated has run.
     */
    public void scrollToTop() {
        if (scrollView != null) {
            ScrollView pageContents = scrollView.getRefreshableView();
            pageContents.scrollTo(0, 0);
        }
    }

    /**
     * Returns the wrapper view's vertical scroll offset in pixels as a float, or 0 before the view
     * exists.
     */
    public float getScrollPosition() {
        if (scrollView != null) {
            return scrollView.getScrollY();
        }
        return 0;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        scrollView = (DetailMainRefreshScrollView) v.findViewById(R.id.scroll_view);
        // Scroll changes come back to onScrollChanged, which drives the ScrollListener.
        scrollView.setOnScrollChanged(this);
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Pulling past the bottom switches to the second tab instead of reloading. Pulling
                // from the top only ends the refresh state and sends no new request.
                if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                    // 查看图文详情
                    pullToImageDetail();
                } else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                    finishPullFromTop();
                }
            }
        });

        loadStateView = (TextView) v.findViewById(R.id.loadstate);
        loadStateView.setText("上拉查看图文详情");


        brandLogoView = (ImageView) v.findViewById(R.id.iv_brand_logo);
        brandLogoView.setOnClickListener(this);
        brandNameView = (TextView) v.findViewById(R.id.tv_brand_name);
        brandNameView.setOnClickListener(this);
        bigImagePager = (ViewPager) v.findViewById(R.id.vp_big_image);

        shippingInfoView = v.findViewById(R.id.shipping_info);
        // screenWidth goes through dpToPx, so the big-image pager becomes a square whose side is
        // the screen width in pixels; onScrollChanged uses the same pixel value as its threshold.
        int viewWidth = StringUtils.dpToPx(activity, AgentApplication.screenWidth);
        ViewGroup.LayoutParams lp = bigImagePager.getLayoutParams();
        lp.width = viewWidth;
        lp.height = viewWidth;

        bigImagePager.setLayoutParams(lp);

        priceView = (TextView) v.findViewById(R.id.tv_price);
        foreignPriceView = (TextView) v.findViewById(R.id.tv_foreign_currency_price);
        marketPriceView = (TextView) v.findViewById(R.id.tv_market_price);

        introButton = (ImageView) v.findViewById(R.id.btn_go_to_intro);
        introButton.setOnClickListener(this);

        goodsNameView = (TextView) v.findViewById(R.id.tv_goods_name);
        countryIconView = (ImageView) v.findViewById(R.id.iv_country);
        countryView = (TextView) v.findViewById(R.id.tv_country);
        storehouseNameView = (TextView) v.findViewById(R.id.tv_storehouse_name);

        goodsInfoLayout = (LinearLayout) v.findViewById(R.id.ll_goods_info);

        warnInfoView = (TextView) v.findViewById(R.id.tv_warn_info);

        giftsLayout = (LinearLayout) v.findViewById(R.id.ll_gifts);

        giftsMainLayout = (LinearLayout) v.findViewById(R.id.ll_gifts_main);

        couponsMainLayout = (LinearLayout) v.findViewById(R.id.ll_coupons_main);
        couponsMainLayout.setOnClickListener(this);
        couponsLayout = (LinearLayout) v.findViewById(R.id.ll_coupons);

        viewpointView = (TextView) v.findViewById(R.id.tv_viewpoint);
        viewpointLayout = (LinearLayout) v.findViewById(R.id.ll_viewpoint_main);
        viewpointToggleButton = (ImageView) v.findViewById(R.id.btn_see_all_viewpoint);
        viewpointToggleButton.setOnClickListener(this);

        commentCountView = (TextView) v.findViewById(R.id.tv_comment_count);

        bigBrandLogoView = (ImageView) v.findViewById(R.id.iv_brand_logo_big);
        bigBrandNameView = (TextView) v.findViewById(R.id.tv_brand_name_big);


        brandDescView = (TextView) v.findViewById(R.id.tv_brand_desc);
        brandDescView.setOnClickListener(this);

        ratePager = (CustomViewPager) v.findViewById(R.id.vp_rate);

        rateFragments = new ArrayList<>();
        // The adapter keeps this list; bindGoodsData replaces its pages through setFragments.
        rateAdapter = new FragmentListPagerAdapter(getChildFragmentManager(), rateFragments);
        ratePager.setNestParent(scrollView);
        ratePager.setAdapter(rateAdapter);

        viewpointImageView = (ImageView) v.findViewById(R.id.iv_viewpoint_url);

        memberNameView = (TextView) v.findViewById(R.id.tv_member_name);

        brandLinkPager = (CustomViewPager) v.findViewById(R.id.vp_brand_link);

        brandLinkFragments = new ArrayList<>();
        brandLinkAdapter = new FragmentListAdapter(getChildFragmentManager(), brandLinkFragments);
        brandLinkPager.setAdapter(brandLinkAdapter);
        brandLayout = (LinearLayout) v.findViewById(R.id.ll_brand_main);

        priceAlertButton = (ImageView) v.findViewById(R.id.tv_price_alert);
        priceAlertButton.setOnClickListener(this);

        feeTitleView = (TextView) v.findViewById(R.id.tv_fee_title);
        // OR-ing the flag keeps the existing paint flags and adds only the underline.
        feeTitleView.setPaintFlags(feeTitleView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        v.findViewById(R.id.tv_fee_msg).setOnClickListener(this);

        commentContentLayout = (LinearLayout) v.findViewById(R.id.ll_comment_content);
        comment1Layout = (LinearLayout) v.findViewById(R.id.ll_comment_1);
        comment2Layout = (LinearLayout) v.findViewById(R.id.ll_comment_2);

        commentTitle1 = (TextView) v.findViewById(R.id.tv_comment_title_1);
        commentTitle2 = (TextView) v.findViewById(R.id.tv_comment_title_2);
        commentInfo1 = (TextView) v.findViewById(R.id.tv_comment_info_1);
        commentInfo2 = (TextView) v.findViewById(R.id.tv_comment_info_2);
        commentImage1 = (ImageView) v.findViewById(R.id.iv_comment_img_1);
        commentImage2 = (ImageView) v.findViewById(R.id.iv_comment_img_2);

        commentTime1 = (TextView) v.findViewById(R.id.tv_comment_time_1);
        commentTime2 = (TextView) v.findViewById(R.id.tv_comment_time_2);

        v.findViewById(R.id.rl_big_brand).setOnClickListener(this);

        rateIndicator = (ViewPagerIndicator) v.findViewById(R.id.vp_rate_indicator);
        brandLinkIndicator = (ViewPagerIndicator) v.findViewById(R.id.vp_brand_link_indicator);

        rateLayout = (LinearLayout) v.findViewById(R.id.ll_rate);
        emptyView = (RelativeLayout) v.findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);

        brandGoodsImage1 = (ImageView) v.findViewById(R.id.iv_brand_goods_1);
        brandGoodsImage2 = (ImageView) v.findViewById(R.id.iv_brand_goods_2);

        bigImageIndicator = (ViewPagerIndicator) v.findViewById(R.id.vp_big_image_indicator);

        // The two brand-goods images share one row and one params object: each side is
        // (screenWidth - 20) / 2 dp with integer division, so 375 gives 177 dp, and that value is
        // converted to pixels.
        lp = brandGoodsImage1.getLayoutParams();
        viewWidth = StringUtils.dpToPx(activity, (AgentApplication.screenWidth - 20) / 2);
        lp.height = lp.width = viewWidth;
        brandGoodsImage1.setLayoutParams(lp);
        brandGoodsImage2.setLayoutParams(lp);

        v.findViewById(R.id.rl_comment_title).setOnClickListener(this);

        weightView = (TextView) v.findViewById(R.id.tv_goods_weight);

        crossBorderCountryView = (TextView) v.findViewById(R.id.tv_czcountry_name);
        shippingPriceView = (TextView) v.findViewById(R.id.tv_shipping_price);

        specNameView = (TextView) v.findViewById(R.id.tv_spec_name);
        specValueView = (TextView) v.findViewById(R.id.tv_spec_value);

        brandTitleView = (TextView) v.findViewById(R.id.rl_title_brand);
        questionTitleView = (TextView) v.findViewById(R.id.question_title);

        bigBrandLayout = (RelativeLayout) v.findViewById(R.id.rl_big_brand);

        dayView = (TextView) v.findViewById(R.id.day);
        hourView = (TextView) v.findViewById(R.id.hour);
        minuteView = (TextView) v.findViewById(R.id.minute);
        secondView = (TextView) v.findViewById(R.id.second);
        shippingInfoText = (TextView) v.findViewById(R.id.shipping_info_text);

        playGoLayout = (LinearLayout) v.findViewById(R.id.play_go);
        playToLayout = (LinearLayout) v.findViewById(R.id.play_to);
        playGoLayout.setOnClickListener(this);
        playToLayout.setOnClickListener(this);

        goodsViewLayout = (LinearLayout) v.findViewById(R.id.ll_view);

        skuSelectLayout = (RelativeLayout) v.findViewById(R.id.select_sp);
        skuSelectLayout.setOnClickListener(this);

        questionLayout = (RelativeLayout)v.findViewById(R.id.btn_question);
        // Reads tax_info from goods when tapped, so it follows the latest response. Before any
        // data arrives, or when the value is empty, the tap does nothing.
        v.findViewById(R.id.btn_question).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject goodsObj = goodsJson.optJSONObject("goods");
                String taxInfo = goodsObj == null ? "" : goodsObj.optString("tax_info");
                if(!TextUtils.isEmpty(taxInfo)){
                    startActivity(AgentActivity.newIntent(activity, 408)
                            .putExtra("com.drararia.westore.EXTRA_VALUE", taxInfo));
                }
            }
        });

        // The image list and its adapter must exist before the detail request is sent, because
        // bindGoodsData fills this list.
        imageItems = new ArrayList<>();
        imageAdapter = new ItemFragmentPagerAdapter(getChildFragmentManager(), imageItems);
        bigImagePager.setAdapter(imageAdapter);

        // Both requests are sent without waiting for each other; their callbacks write to separate
        // parts of the page.
        ApiClient.execute(new ApiTask(), new ApiCallback[]{new GoodsDetailCallback(true)});
        ApiClient.execute(new ApiTask(), new ApiCallback[]{new CommentListCallback()});
        startCountdown();
    }

    public void setDetailListener(GoodDetailTabs detailListener) {
        this.detailListener = detailListener;
    }

    @Override
    public void handleMessage2(int what, Message msg) {

    }

    /**
     * Ends the pull-from-top gesture without reloading anything.
     */
    public void finishPullFromTop() {
        scrollView.onRefreshComplete();
    }

    /**
     * Acts only when a tab controller is set: it ends the pull gesture, then selects tab index 1.
     */
    public void pullToImageDetail() {
        if (detailListener != null) {
            scrollView.onRefreshComplete();
            detailListener.selectTab(1);
        }
    }

    @Override
    public void onPullComplete() {

    }

    /**
     * While the user pulls, the footer shows the pull-up text; once releasing would switch to the
     * detail tab, showReleaseHint shows the release text.
     */
    @Override
    public void showPullUpHint() {
        loadStateView.setText("上拉查看图文详情");
    }

    @Override
    public void showReleaseHint() {
        loadStateView.setText("释放查看图文详情");
    }

    /**
     * Registers the receiver of the past-image and back-to-image calls; only one listener is kept.
     */
    public void setScrollThresholdListener(ScrollListener listener) {

        scrollListener = listener;
    }

    // Tells the listener whether the page has scrolled past the big image area
    @Override
    public void onScrollChanged(ScrollView scrollView, int x, int y, int oldX, int oldY) {

        int screenWidth = StringUtils.dpToPx(activity, AgentApplication.screenWidth);

        if (scrollListener != null) {

            // Compares the offset with the big-image height. If the converted width is 720 px, y =
            // 721 reports past and y = 720 reports back.
            if (y > screenWidth) {
                scrollListener.onScrolledPastImage();
            } else {
                scrollListener.onScrolledBackToImage();
            }

        }

    }

    /**
     * Called by SpecSelectPopup with the chosen product id and, when present, that product's data.
     * skuArray is scanned for an entry whose sku_id equals the id; the last match becomes
     * selectedSku, and with no match the previous one stays. The popup opens only when skuArray is
     * non-empty.
     */
    @Override
    public void onSkuSelected(String productId, JSONObject object) {
        this.productId = productId;
        for (int i = 0; i < skuArray.length(); i++) {
            JSONObject skuObj = skuArray.optJSONObject(i);
            String skuId = skuObj.optString("sku_id");
            if (this.productId.equals(skuId)) {

                selectedSku = skuObj;
            }
        }
        // Without product data only the id and selectedSku change; the views keep showing the
        // previous SKU.
        if (object != null) {
            updateSku(object);

        }

        // Listeners are told last, after the views have been redrawn.
        if (skuSelectListener != null) {

            skuSelectListener.onSkuIdChanged(productId);
        }
    }

    public void setSkuSelectListener(SkuSelectListener listener) {

        skuSelectListener = listener;
    }

    /**
     * Fills the whole page from goodsJson after each successful detail response. It reads
     * goods.item for title, brand, images, SKUs and country, and reads top-level keys for
     * product_id, brand_goods, goods_info, warn_info, gift, coupons, rate, brand_link, the
     * countdown times and cheap_warn. Most sections whose data is missing or empty are hidden.
     */
    @SuppressLint("SetTextI18n")
    private void bindGoodsData() {
        JSONObject goodsObj = goodsJson.optJSONObject("goods");
        JSONObject itemObj = goodsObj.optJSONObject("item");
        // Without an item nothing is bound and the page keeps its previous state.
        if (itemObj == null) {
            return;
        }

        // product_id comes from the top level, not from the item, and it replaces any SKU chosen
        // earlier.
        productId = goodsJson.optString("product_id");
        threeFlag = itemObj.optString("three_flag");

        JSONObject brand = itemObj.optJSONObject("brand");

        if (brand != null) {

            imageLoader.displayImage(brandLogoView, brand.optString("logo_src"));
            imageLoader.displayImage(bigBrandLogoView, brand.optString("logo_src"));
            brandNameView.setText(brand.optString("brand_name"));
            bigBrandNameView.setText(brand.optString("brand_name"));
            // An empty description hides the description line, while the brand logo and name stay
            // visible.
            if (!"".equals(brand.optString("brand_desc"))) {

                brandDescView.setVisibility(View.VISIBLE);
                brandDescView.setText(brand.optString("brand_desc"));
            } else {

                brandDescView.setVisibility(View.GONE);
            }
        } else {
            bigBrandLayout.setVisibility(View.GONE);
            brandTitleView.setVisibility(View.GONE);
            brandGoodsImage1.setVisibility(View.GONE);
            brandGoodsImage2.setVisibility(View.GONE);
        }

        // Only the first two related goods are shown. Each image opens the goods-detail activity
        // for its own goods_id, which the click listener captures as a final local.
        JSONArray brandGoodsArray = goodsJson.optJSONArray("brand_goods");
        if (brandGoodsArray != null && brandGoodsArray.length() > 0) {
            if (brandGoodsArray.length() > 0) {
                JSONObject brandObj1 = brandGoodsArray.optJSONObject(0);
                imageLoader.displayImage(brandGoodsImage1, brandObj1.optString("image_default"));
                final String goodsId1 = brandObj1.optString("goods_id");

                brandGoodsImage1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(activity, NewGoodsDetailActivity.class);
                        intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodsId1);
                        activity.startActivity(intent);
                    }
                });

                // With exactly one related item the second image slot is hidden.
                if (brandGoodsArray.length() > 1) {
                    JSONObject brandObj2 = brandGoodsArray.optJSONObject(1);
                    imageLoader.displayImage(brandGoodsImage2, brandObj2.optString("image_default"));
                    final String goodsId2 = brandObj2.optString("goods_id");
                    brandGoodsImage2.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(activity, NewGoodsDetailActivity.class);
                            intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodsId2);
                            activity.startActivity(intent);
                        }
                    });
                } else {
                    brandGoodsImage2.setVisibility(View.GONE);
                }
            } else {

                brandGoodsImage1.setVisibility(View.GONE);
                brandGoodsImage2.setVisibility(View.GONE);
            }
        } else {
            brandGoodsImage1.setVisibility(View.GONE);
            brandGoodsImage2.setVisibility(View.GONE);
        }

        // Collects up to MAX_IMAGE_COUNT big_url values: with 8 item images, 6 URLs are kept and 6
        // pager pages are made. imageUrls is replaced only when at least one URL was found, so
        // this step never empties it.
        JSONArray imageArray = itemObj.optJSONArray("item_imgs");
        ArrayList<String> bigUrls = new ArrayList<>();
        if (imageArray != null && imageArray.length() > 0) {

            for (int i = 0; i < imageArray.length(); i++) {
                JSONObject imageObj = imageArray.optJSONObject(i);
                if (bigUrls.size() < MAX_IMAGE_COUNT) {
                    bigUrls.add(imageObj.optString("big_url"));
                }
            }

            if (bigUrls.size() > 0) {
                imageUrls.clear();
                imageUrls.addAll(bigUrls);
            }

            // The list that imageAdapter holds is rebuilt in place and then passed back so the
            // adapter refreshes.
            imageItems.clear();

            for (int i = 0; i < imageArray.length(); i++) {

                if (i < MAX_IMAGE_COUNT) {
                    JSONObject object3 = imageArray.optJSONObject(i);
                    BigImageFragment fragment = new BigImageFragment(object3.optString("big_url"));
                    imageItems.add(fragment);
                }

            }
            imageAdapter.setItems(imageItems);

            // 图片指示器
            bigImageIndicator.setCount(imageItems.size());
            // Keeps the dot indicator in step with the page shown.
            bigImagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int arg0) {
                    bigImageIndicator.setSelected(arg0);
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {

                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {

                }
            });
        }

        // Both times come from the server in seconds, so the remaining time follows the server
        // clock, not the device clock. For end 1000 and system time 400 the remainder is 600 s, or
        // 600000 ms, which goes to the four TimeUtils getters; a missing key counts as 0.
        long countDownTime = goodsJson.optLong("czgroupbuy_end");
        long systemTime = goodsJson.optLong("system_time");
        countdownMillis = (countDownTime - systemTime) * 1000L;
        daysLeft = TimeUtils.getDays(countdownMillis);
        hoursLeft = TimeUtils.getHours(countdownMillis);
        minutesLeft = TimeUtils.getMinutes(countdownMillis);
        secondsLeft = TimeUtils.getSeconds(countdownMillis);
        // Created with no Looper argument on the thread that runs bindGoodsData, so the countdown
        // thread's messages are handled on that thread. Each message with what == 1 advances the
        // count by one second and redraws all four fields.
        countdownHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    tickCountdown();
                    dayView.setText(daysLeft + "");
                    hourView.setText(hoursLeft + "");
                    minuteView.setText(minutesLeft + "");
                    secondView.setText(secondsLeft + "");
                    // Checked after the tick and the redraw, so the flag is cleared once the
                    // value shown is 1 second or less.
                    if(daysLeft * 86400L + hoursLeft * 3600L + minutesLeft * 60L + secondsLeft <= 1){

                        countdownRunning = false;
                    }
                }
            }

        };

        // The default SKU is the last entry with is_default true. If none is marked, selectedSku
        // keeps its earlier value, which is null on the first load.
        skuArray = itemObj.optJSONArray("skus");
        if (skuArray != null && skuArray.length() > 0) {
            for (int i = 0; i < skuArray.length(); i++) {
                JSONObject skuObject = skuArray.optJSONObject(i);
                if (skuObject.optBoolean("is_default")) {
                    selectedSku = skuArray.optJSONObject(i);
                }
            }

        }

        if (selectedSku != null) {

            // The price shown is the group-buy price of the selected SKU.
            priceView.setText(selectedSku.optString("czgroupbuy_price"));
            JSONArray specArray = selectedSku.optJSONArray("spec_values");

            if ("yes".equals(selectedSku.optString("three_flag"))
                    && StringUtils.isNotEmpty(selectedSku.optString("three_price"))
                    && StringUtils.isNotEmpty(selectedSku.optString("three_currency_type"))) {

                foreignPriceView.setText("(" + selectedSku.optString("three_currency_type")
                        + selectedSku.optString("three_price") + ")");
                foreignPriceView.setVisibility(View.GONE);
            } else {
                foreignPriceView.setVisibility(View.GONE);
            }
            // An empty or non-numeric market_price leaves 0.
            Double mktprice = 0d;

            try {
                mktprice = Double.valueOf(selectedSku.optString("market_price"));
            } catch (NumberFormatException e) {
            }
            if (mktprice > 0) {
                marketPriceView.setText("￥" + selectedSku.optString("market_price"));
                marketPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                marketPriceView.setVisibility(View.GONE);
            } else {

                marketPriceView.setVisibility(View.GONE);
            }

            // A missing or malformed weight shows as 0, formatted by formatPrice, with a kg
            // suffix.
            Double weight = 0d;

            try {
                weight = Double.valueOf(selectedSku.optString("weight"));
            } catch (NumberFormatException e) {
            }
            weightView.setText(StringUtils.formatPrice(weight) + "kg");

            // There are three outcomes. A non-empty value other than "0" with three_post_flag not
            // "true" shows that fee; an empty value with the flag not "true" shows the fixed 10.00
            // fee; a "0" fee or a "true" flag shows free shipping and hides the shipping info. So
            // "12"/"false" shows 12, ""/"false" shows 10.00, and "12"/"true" is free.
            String shippingPrice = selectedSku.optString("shipping_price");
            if (StringUtils.isNotEmpty(shippingPrice) && !"0".equals(shippingPrice)
                    && !"true".equals(selectedSku.optString("three_post_flag"))) {

                shippingPriceView.setText("运费：￥ " + shippingPrice);
                shippingInfoView.setVisibility(View.VISIBLE);
            } else if (!"0".equals(shippingPrice) && !"true".equals(selectedSku.optString("three_post_flag"))) {
                shippingInfoView.setVisibility(View.VISIBLE);
                shippingPriceView.setText("运费：￥ 10.00");
            } else {
                shippingInfoView.setVisibility(View.GONE);
                shippingPriceView.setText("运费：包邮");
            }

            // Spec names are joined with tabs and values with commas, so [{color, red}, {size, L}]
            // gives "color\tsize" and "red,L". A SKU with no specs hides the selector row, so the
            // spec popup cannot be opened from it.
            if (specArray != null && specArray.length() > 0) {

                String specNameString = "";
                String specValueString = "";
                for (int j = 0; j < specArray.length(); j++) {
                    JSONObject specObject = specArray.optJSONObject(j);

                    if (j == 0) {
                        specNameString = specObject.optString("spec_name");
                        specValueString = specObject.optString("spec_value");
                    } else {
                        specNameString = specNameString + "\t" + specObject.optString("spec_name");
                        specValueString = specValueString + "," + specObject.optString("spec_value");
                    }
                }

                if (!TextUtils.isEmpty(specNameString)) {
                    specNameView.setText(specNameString);
                }

                if (!TextUtils.isEmpty(specValueString)) {
                    specValueView.setText(specValueString);
                }
            } else {//没有规格的商品不可选
                skuSelectLayout.setVisibility(View.GONE);
                goodsViewLayout.setVisibility(View.GONE);
            }
        } else {
            // When there is no SKU at all, the price field shows a fixed placeholder and the spec
            // rows are left as they were.
            priceView.setText("未知");
        }

        if (selectedSku != null && "true".equals(selectedSku.optString("three_post_flag"))) {

            questionLayout.setVisibility(View.GONE);
        }else{
            questionLayout.setVisibility(View.GONE);
        }

        // The page counts as cross-border only when czcountry_name is non-empty and country_code
        // is above 1; a code of 0 or 1, or a missing name, takes the domestic branch. This step
        // runs after the shipping step, so the domestic branch hides shippingInfoView even if a
        // fee was shown above.
        int countryCode = itemObj.optInt("country_code");
        if (StringUtils.isNotEmpty(itemObj.optString("czcountry_name")) && countryCode > 1) {

            crossBorderCountryView.setText(itemObj.optString("czcountry_name") + "至中国");
            crossBorderCountryView.setVisibility(View.VISIBLE);
            shippingInfoText.setText(itemObj.optString("shipping_info"));
        } else {

            crossBorderCountryView.setText("国内");
            questionTitleView.setText("示例商城.3日达满199全国包邮");
            crossBorderCountryView.setVisibility(View.VISIBLE);
            shippingInfoView.setVisibility(View.GONE);
        }

        // The storehouse label is shown only for a non-empty storehouse_name.
        if (!TextUtils.isEmpty(itemObj.optString("storehouse_name"))) {

            storehouseNameView.setText(itemObj.optString("storehouse_name"));

            storehouseNameView.setVisibility(View.VISIBLE);
        } else {
            storehouseNameView.setVisibility(View.GONE);
        }

        goodsNameView.setText(itemObj.optString("title"));
        // countryView is filled from the item's viewpoint value and hidden when that value is
        // empty.
        String country = itemObj.optString("viewpoint");


        if (StringUtils.isNotEmpty(country)) {
            countryView.setText(country);
            countryView.setVisibility(View.VISIBLE);

        } else {
            countryView.setVisibility(View.GONE);
        }

        // Old rows are removed first so that a repeated response does not add duplicates; each
        // entry gets one inflated row showing its group_content.
        JSONArray goodsInfoArray = goodsJson.optJSONArray("goods_info");
        if (goodsInfoArray != null && goodsInfoArray.length() > 0) {

            goodsInfoLayout.removeAllViews();
            for (int i = 0; i < goodsInfoArray.length(); i++) {

                JSONObject infoObject = goodsInfoArray.optJSONObject(i);
                View inflate = inflater.inflate(R.layout.layout_goods_info, null);

                ((TextView) inflate.findViewById(R.id.tv_group_content)).setText(infoObject
                        .optString("group_content"));

                goodsInfoLayout.addView(inflate);
            }
            goodsInfoLayout.setVisibility(View.VISIBLE);
        } else {

            goodsInfoLayout.setVisibility(View.GONE);
        }

        JSONObject warnInfo = goodsJson.optJSONObject("warn_info");
        // An explicit JSON null is caught by isNull before optString is read.
        if (warnInfo != null && !warnInfo.isNull("group_content")) {

            String warnString = warnInfo.optString("group_content");
            if (!TextUtils.isEmpty(warnString)) {
                warnInfoView.setText(warnString);
                warnInfoView.setVisibility(View.VISIBLE);
            } else {

                warnInfoView.setVisibility(View.GONE);
            }
        } else {
            warnInfoView.setVisibility(View.GONE);
        }

        // Each gift is a square ImageView one quarter of the screen width in pixels, with a 10 dp
        // left margin from the second one on, and FIT_XY stretches the image to that square. Old
        // gift views are removed first.
        JSONArray giftArray = goodsJson.optJSONArray("gift");
        if (giftArray != null && giftArray.length() > 0) {

            giftsLayout.removeAllViews();
            for (int i = 0; i < giftArray.length(); i++) {

                JSONObject giftObject = giftArray.optJSONObject(i);
                ImageView giftImage = new ImageView(activity);

                int giftWidth = StringUtils.dpToPx(activity, AgentApplication.screenWidth) / 4;
                LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(0, 0);
                vlp.width = giftWidth;

                vlp.height = giftWidth;

                if (i > 0) {

                    vlp.leftMargin = StringUtils.dpToPx(activity, 10);
                }

                giftImage.setLayoutParams(vlp);

                giftImage.setScaleType(ImageView.ScaleType.FIT_XY);

                giftsLayout.addView(giftImage);

                imageLoader.displayImage(giftImage, giftObject.optString("image_url"));
            }
            giftsMainLayout.setVisibility(View.VISIBLE);
        } else {

            giftsMainLayout.setVisibility(View.GONE);
        }

        // At most two coupons are shown, each preceded by a 10 dp square spacer, so five coupons
        // give two labels and four child views.
        JSONArray couponsArray = goodsJson.optJSONArray("coupons");
        if (couponsArray != null && couponsArray.length() > 0) {
            couponsLayout.removeAllViews();
            int count = couponsArray.length() <= 2 ? couponsArray.length() : 2;
            for (int i = 0; i < count; i++) {

                JSONObject couponObject = couponsArray.optJSONObject(i);
                TextView couponTv = (TextView) inflater.inflate(R.layout.layout_coupons, null);
                couponTv.setBackgroundResource(R.drawable.bg_coupons);

                couponTv.setText(couponObject.optString("cpns_name"));

                View spaceView = new View(activity);
                LinearLayout.LayoutParams viewLP = new LinearLayout.LayoutParams(0, 0);
                viewLP.width = StringUtils.dpToPx(activity, 10);
                viewLP.height = StringUtils.dpToPx(activity, 10);
                spaceView.setLayoutParams(viewLP);

                couponsLayout.addView(spaceView);

                couponsLayout.addView(couponTv);
            }
            couponsMainLayout.setVisibility(View.VISIBLE);
        } else {
            couponsMainLayout.setVisibility(View.GONE);
        }

        // Up to 16 rating items are split into pages of four, and the page count rounds up: 10
        // items give pages of 4, 4 and 2, while 20 items are cut to 16 and give 4 pages.
        JSONObject rateObject = goodsJson.optJSONObject("rate");
        if (rateObject != null) {
            JSONArray rateItems = rateObject.optJSONArray("items");
            if (rateItems != null && rateItems.length() > 0) {

                // 我们这里限制展示评分数目，每个分评分的位置
                int max = 16;
                int num = rateItems.length() <= max ? rateItems.length() : max;
                // Ceiling division: for 9 items, 9 / 4 = 2, plus one page for the remainder, gives
                // 3.
                int loopCount = num % 4 != 0 ? num / 4 + 1 : num / 4;
                List<Fragment> fragments = new ArrayList<>();
                List<JSONObject> objects;
                for (int i = 0; i < loopCount; i++) {
                    objects = new ArrayList<>();
                    for (int j = 0; j < 4; j++) {

                        int index = i * 4 + j;
                        // The last page stops at num, so it can hold fewer than four items.
                        if (index >= num) {

                            break;
                        }
                        JSONObject rateItem = rateItems.optJSONObject(index);
                        objects.add(rateItem);
                    }
                    fragments.add(new GoodsGridFragment(objects, imageLoader));

                }
                if (fragments.size() > 0) {
                    rateLayout.setVisibility(View.VISIBLE);
                    rateAdapter.setFragments(fragments);
                    // 评分指示器
                    rateIndicator.setCount(fragments.size());
                    ratePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                        @Override
                        public void onPageSelected(int arg0) {
                            rateIndicator.setSelected(arg0);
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

        // Each brand entry becomes one page, and the list is cleared first. The indicator is set
        // up and shown only when there are two or more pages.
        JSONObject brandLinkObject = goodsJson.optJSONObject("brand_link");
        if (brandLinkObject != null) {

            JSONArray brandLinkArray = brandLinkObject.optJSONArray("brand");
            if (brandLinkArray != null && brandLinkArray.length() > 0) {

                brandLinkFragments.clear();
                for (int i = 0; i < brandLinkArray.length(); i++) {

                    JSONObject linkObject = brandLinkArray.optJSONObject(i);
                    BrandLinkFragment linkFragment = new BrandLinkFragment(linkObject, imageLoader);
                    brandLinkFragments.add(linkFragment);
                }

                brandLinkAdapter.setFragments(brandLinkFragments);
                if (brandLinkFragments.size() > 1) {

                    brandLinkIndicator.setCount(brandLinkFragments.size());
                    brandLinkPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                        @Override
                        public void onPageSelected(int arg0) {
                            brandLinkIndicator.setSelected(arg0);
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

                brandLayout.setVisibility(View.VISIBLE);
            } else {
                brandLayout.setVisibility(View.GONE);
            }
        } else {

            brandLayout.setVisibility(View.GONE);
        }

        // 降价提醒
        cheapWarn = goodsJson.optBoolean("cheap_warn", false);

        emptyView.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(threeFlag) && "yes".equals(threeFlag)) {

            TextUtils.isEmpty(productId);

        }

    }


    /**
     * The remaining time as displayed by the countdown. bindGoodsData sets it from the server
     * times, and tickCountdown lowers it by one second per tick on the handler's thread.
     */
    private int daysLeft;
    private int hoursLeft;
    private int minutesLeft;
    private int secondsLeft;
    private long countdownMillis;
    /**
     * volatile because the handler clears it on one thread while the countdown loop reads it on
     * another; startCountdown sets it back to true.
     */
    private volatile boolean countdownRunning = true;


    /**
     * The product id chosen most recently, or the response's top-level product_id when no SKU has
     * been picked since the last detail load; null before the first load.
     */
    public String getProductId() {

        return productId;
    }

    /**
     * 获取 产品第一张图片
     */
    public String getFirstImageUrl() {

        // Returns the first big-image URL, or an empty string when none has been collected yet.
        if (imageUrls.size() > 0) {

            return imageUrls.get(0);
        }

        return "";
    }

    public JSONObject getSelectedSku() {

        // Returns the selected SKU object itself, not a copy, or null before a default or chosen
        // SKU exists.
        return selectedSku;
    }


    @Override
    public void onClick(View v) {

        // Routes taps from the widgets registered in onViewCreated; any id not listed goes to the
        // base class.
        switch (v.getId()) {

            case R.id.rl_big_brand:
            case R.id.iv_brand_logo:
            case R.id.tv_brand_name:
            case R.id.tv_brand_desc:
                openBrandDetail();
                break;

            case R.id.ll_coupons_main:

                openStorehouse();
                break;

            case R.id.btn_see_all_viewpoint:
                // Passes the current expanded flag; toggleViewpoint then flips it.
                toggleViewpoint(viewpointExpanded);
                break;

            case R.id.play_go:
            case R.id.play_to:
                // 拼团须知
                showGroupBuyDialog();
                break;



            case R.id.rl_comment_title:
                // 全部评论
                openCommentList();
                break;

            case R.id.btn_go_to_intro:

                // Opens tab index 1, as a pull from the bottom does.
                detailListener.selectTab(1);

                break;
            case R.id.select_sp:
                // 规格选择

                if (skuArray != null && skuArray.length() > 0) {

                    // Opens the spec popup with the full skus array and the current selection; the
                    // choice comes back through onSkuSelected.
                    SpecSelectPopup selectPopup = new SpecSelectPopup(activity, activity, skuArray, selectedSku, "");
                    selectPopup.setOnSkuSelectedListener(this);
                    selectPopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }

                break;

            case R.id.tv_price_alert:

                // The choice uses cheap_warn from the last detail response, updated by each
                // successful add or cancel.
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


    private void openBrandDetail() {

        JSONObject goodsObj = goodsJson.optJSONObject("goods");
        JSONObject iobj = goodsObj == null ? null : goodsObj.optJSONObject("item");

        // Reads goods.item from goodsJson and returns quietly when it is absent.
        if (iobj == null) {
            return;
        }

        JSONObject brand = iobj.optJSONObject("brand");

        // Opens the brand page through AgentActivity, with the brand name as title and brand_id as
        // value; without a brand object nothing opens.
        if (brand != null) {
            activity.startActivity(AgentActivity.newIntent(activity, 353)
                    .putExtra("com.drararia.westore.EXTRA_TITLE", brand.optString("brand_name"))
                    .putExtra("com.drararia.westore.DETAIL_BRAND", brand.optString("brand_id")));
        }
    }

    private void openCommentList() {
        JSONObject goodsObj = goodsJson.optJSONObject("goods");
        JSONObject itemObject = goodsObj == null ? null : goodsObj.optJSONObject("item");
        // Needs goods.item and at least one loaded comment; otherwise the tap is ignored.
        if (itemObject == null || commentTotal < 1) {
            return;
        }
        // Opens the full comment list for the item's iid.
        activity.startActivity(AgentActivity.newIntent(activity, 149)
                .putExtra("com.drararia.westore.EXTRA_VALUE", itemObject.optString("iid")));
    }

    /**
     * 我们需要从详情中获取店铺id去往店铺
     */
    private void openStorehouse() {

        // Opens the storehouse page for storehouse_id when the coupons row is tapped; a missing,
        // null or empty id opens nothing.
        JSONObject goodsObj = goodsJson.optJSONObject("goods");
        JSONObject itemObj = goodsObj == null ? null : goodsObj.optJSONObject("item");

        if (itemObj == null) {
            return;
        }
        if (itemObj.isNull("storehouse_id") || TextUtils.isEmpty(itemObj.optString("storehouse_id"))) {

            return;
        }

        activity.startActivity(AgentActivity.newIntent(activity, 150)
                .putExtra("com.drararia.westore.EXTRA_VALUE", itemObj.optString("storehouse_id")));
    }


    /**
     * Animates the viewpoint text height over 200 ms. With argument true the target is the full
     * text (line height × line count) and the icon becomes minus; with false the target is two
     * lines and the icon becomes plus. The flag becomes the opposite of the argument, so taps
     * alternate, and starting from false the first tap shrinks the text to two lines. For line
     * height 40, 6 lines and a current height of 80, true animates 80 → 240.
     */
    private void toggleViewpoint(boolean hiding) {
        if (viewpointView == null) {
            return;
        }
        viewpointExpanded = !hiding;

        // Stops any running animation first, so getHeight reads the height it had reached.
        viewpointView.clearAnimation();

        int initialHeight = viewpointView.getHeight();
        int deltaHeight;
        if (hiding) {
            deltaHeight = viewpointView.getLineHeight() * viewpointView.getLineCount() - initialHeight;
            viewpointToggleButton.setImageResource(R.drawable.icon_minus);
        } else {
            deltaHeight = viewpointView.getLineHeight() * 2 - initialHeight;
            viewpointToggleButton.setImageResource(R.drawable.icon_plus);
        }
        final int fDeltaHeight = deltaHeight;

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Each frame sets the start height plus the interpolated share of the change: at
                // interpolatedTime 0.5 with a delta of 160, the height is the start plus 80.
                viewpointView.setHeight((int) (initialHeight + fDeltaHeight * interpolatedTime));
            }
        };
        animation.setDuration(200);
        viewpointView.startAnimation(animation);
    }

    /**
     * Sends the add-reminder request for the response's top-level product_id, not for a SKU picked
     * later; without that id nothing is sent.
     */
    private void addCheapWarn() {
        if (goodsJson == null || goodsJson.isNull("product_id")) {
            return;
        }
        String productId = goodsJson.optString("product_id");
        if (TextUtils.isEmpty(productId)) {
            return;
        }

        ApiClient.execute(new ApiTask(), new ApiCallback[]{new AddCheapWarnCallback(productId)});
    }

    /**
     * Uses the same guard as addCheapWarn, then sends the cancel request for that id.
     */
    private void removeCheapWarn() {
        if (goodsJson == null || goodsJson.isNull("product_id")) {
            return;
        }
        String productId = goodsJson.optString("product_id");
        if (TextUtils.isEmpty(productId)) {
            return;
        }

        ApiClient.execute(new ApiTask(), new ApiCallback[]{new CancelCheapWarnCallback(productId)});
    }

    private void showTaxDialog() {
        // A missing goods.item means no popup is shown. The popup text is the item's cess value as
        // given.
        JSONObject goodsObj = goodsJson == null ? null : goodsJson.optJSONObject("goods");
        JSONObject itemJson = goodsObj == null ? null : goodsObj.optJSONObject("item");
        if (itemJson != null) {
            String cess = itemJson.optString("cess");
            AlertPopup alertPopup = new AlertPopup(activity, "税费", cess);
            alertPopup.showAtLocation(scrollView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    /**
     * 进行评论信息的绑定
     */
    private void bindComments(List<JSONObject> commentList) {
        // Shows the first comment and, only when exactly two are given, the second as well;
        // callers pass at most two. Each comment shows its name, created time and content, and
        // shows its image only when the image URL is non-empty. An empty list hides the whole
        // block.
        if (commentList.size() > 0) {

            JSONObject commentObj = commentList.get(0);

            commentContentLayout.setVisibility(View.VISIBLE);

            comment1Layout.setVisibility(View.VISIBLE);

            String title = commentObj.optString("name");
            String time = commentObj.optString("created");

            commentTitle1.setText(title);
            commentTime1.setText(time);
            commentInfo1.setText(commentObj.optString("content"));

            String image = commentObj.optString("image");

            if (!TextUtils.isEmpty(image)) {
                commentImage1.setVisibility(View.VISIBLE);
                imageLoader.displayImage(commentImage1, image);
            } else {
                commentImage1.setVisibility(View.GONE);
            }

            if (commentList.size() == 2) {

                JSONObject commentObj2 = commentList.get(1);

                comment2Layout.setVisibility(View.VISIBLE);

                String title2 = commentObj2.optString("name");
                String time2 = commentObj2.optString("created");

                commentTitle2.setText(title2);
                commentTime2.setText(time2);
                commentInfo2.setText(commentObj2.optString("content"));

                String image2 = commentObj2.optString("image");

                if (!TextUtils.isEmpty(image2)) {
                    commentImage2.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(commentImage2, image2);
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

    public JSONObject getGoodsData() {

        // Returns the fragment's own goodsJson reference, which is an empty object before the
        // first response.
        return goodsJson;
    }

    /**
     * Redraws the page for the SKU data from the spec popup. It stores the new store value in
     * selectedSku, rebuilds the spec text and images from spec_values, then sets price, name,
     * weight and shipping and passes the prices to priceListener. selectedSku must be non-null
     * here.
     */
    public void updateSku(JSONObject object) {

        try {
            selectedSku.put("store", object.optString("store"));
        } catch (JSONException e) {

            e.printStackTrace();
        }
        JSONArray specArray = object.optJSONArray("spec_values");
        ArrayList<String> bigUrls = new ArrayList<>();
        HashMap<String, String> bigUrls2 = new HashMap<>();

        // The text views are set on every pass, so after the loop they show the fully joined names
        // and values.
        if (specArray != null && specArray.length() > 0) {

            String specNameString = "";
            String specValueString = "";
            for (int j = 0; j < specArray.length(); j++) {
                JSONObject specObject = specArray.optJSONObject(j);

                if (j == 0) {
                    specNameString = specObject.optString("spec_name");
                    specValueString = specObject.optString("spec_value");
                } else {
                    specNameString = specNameString + "\t" + specObject.optString("spec_name");
                    specValueString = specValueString + "," + specObject.optString("spec_value");
                }

                if (!TextUtils.isEmpty(specNameString)) {
                    specNameView.setText(specNameString);
                }

                if (!TextUtils.isEmpty(specValueString)) {
                    specValueView.setText(specValueString);
                }

                // 以下开始取图片
                JSONArray specGoodsImages = specObject.optJSONArray("spec_goods_images");

                if (specGoodsImages != null && specGoodsImages.length() > 0) {

                    for (int i = 0; i < specGoodsImages.length(); i++) {
                        String imageUrl = specGoodsImages.optString(i);

                        // Keeps up to MAX_IMAGE_COUNT distinct URLs across all specs in first-seen
                        // order, and the map keys drop repeats, so the values a, b, a, c give a,
                        // b, c.
                        if (bigUrls2.size() < MAX_IMAGE_COUNT && !bigUrls2.containsKey(imageUrl)) {

                            bigUrls.add(imageUrl);
                            bigUrls2.put(imageUrl, imageUrl);
                        }
                    }
                }
            }

            // If no spec carries images, the pager keeps the images it had.
            if (bigUrls.size() > 0) {

                imageUrls.clear();
                imageUrls.addAll(bigUrls);

                imageItems.clear();
                for (int i = 0; i < bigUrls.size(); i++) {

                    BigImageFragment fragment = new BigImageFragment(bigUrls.get(i));
                    imageItems.add(fragment);
                }

                bigImageIndicator.setCount(imageItems.size());
                imageAdapter.setItems(imageItems);
                bigImagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrollStateChanged(int arg0) {

                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {

                    }

                    @Override
                    public void onPageSelected(int arg0) {
                        bigImageIndicator.setSelected(arg0);

                    }
                });
            }
        }
        priceView.setText(object.optString("czgroupbuy_price"));
        marketPriceView.setText("￥" + object.optString("mktprice"));
        if ("true".equals(object.optString("three_post_flag"))) {

            questionLayout.setVisibility(View.GONE);
        }else{
            questionLayout.setVisibility(View.GONE);
        }

        // Passed to the PriceListener as (price, priceOri, post).
        String modulus = object.optString("price");
        String modulus2 = object.optString("czgroupbuy_price");
        String modulus3 = object.optString("three_post_flag");
        if (priceListener != null) {

            priceListener.onPriceChanged(modulus, modulus2, modulus3);
        }

        // The foreign-currency price needs three_flag yes and a non-empty price and currency in
        // the new data, plus three_price_display true on selectedSku; then USD and 12 show as
        // (USD12).
        if ("yes".equals(object.optString("three_flag"))
                && StringUtils.isNotEmpty(object.optString("three_price"))
                && StringUtils.isNotEmpty(object.optString("three_currency_type"))
                && "true".equals(selectedSku.optString("three_price_display"))) {

            foreignPriceView.setText("(" + object.optString("three_currency_type") + object.optString("three_price")
                    + ")");
            foreignPriceView.setVisibility(View.VISIBLE);
        } else {
            foreignPriceView.setVisibility(View.GONE);
        }
        goodsNameView.setText(object.optString("name"));

        Double weight = 0d;
        try {
            weight = Double.valueOf(object.optString("weight"));
        } catch (NumberFormatException e) {
        }

        weightView.setText(StringUtils.formatPrice(weight) + "kg");
        // three_post_flag is not read here: a fee other than "0" is shown, "0" means free shipping
        // with the info hidden, and an empty value shows the fixed 10.00 fee.
        String shipping = object.optString("shipping_price");
        if (StringUtils.isNotEmpty(shipping) && !"0".equals(shipping)) {
            shippingPriceView.setText("运费：￥ " + shipping);
            shippingInfoView.setVisibility(View.VISIBLE);
        } else if ("0".equals(shipping)) {

            shippingInfoView.setVisibility(View.GONE);
            shippingPriceView.setText("运费：包邮");
        } else {
            shippingInfoView.setVisibility(View.VISIBLE);
            shippingPriceView.setText("运费：￥ 10.00");
        }
    }

    /**
     * Fetches one product's data by id and, while the view is alive, applies it to the page as
     * updateSku does, reading specs from spec_desc and images from each entry's big_url.
     */
    class SpecFetchCallback implements ApiCallback {
        private boolean cacheable = true;
        private String productId;

        public SpecFetchCallback(String id) {
            productId = id;
        }

        public SpecFetchCallback(String id, boolean cacheable) {
            productId = id;
            this.cacheable = cacheable;
        }

        @Override
        public void onResponse(String responseString) {

            if (paused) {
                return;
            }

            try {
                JSONObject result = new JSONObject(responseString);
                if (ApiClient.checkResponse(getContext(), result)) {

                    JSONObject dataObj = result.optJSONObject("data");

                    // selectedSku must be set; the store value is written into it, and so into the
                    // matching skus entry.
                    selectedSku.put("store", dataObj.optString("store"));
                    JSONArray specArray = dataObj.optJSONArray("spec_desc");
                    ArrayList<String> bigUrls = new ArrayList<>();
                    HashMap<String, String> bigUrls2 = new HashMap<>();

                    if (specArray != null && specArray.length() > 0) {

                        String specNameString = "";
                        String specValueString = "";
                        for (int j = 0; j < specArray.length(); j++) {
                            JSONObject specObject = specArray.optJSONObject(j);

                            if (j == 0) {
                                specNameString = specObject.optString("spec_name");
                                specValueString = specObject.optString("spec_value");
                            } else {
                                specNameString = specNameString + "\t" + specObject.optString("spec_name");
                                specValueString = specValueString + "," + specObject.optString("spec_value");
                            }

                            if (!TextUtils.isEmpty(specNameString)) {
                                specNameView.setText(specNameString);
                            }

                            if (!TextUtils.isEmpty(specValueString)) {
                                specValueView.setText(specValueString);
                            }

                            // 以下开始取图片
                            JSONArray specGoodsImages = specObject.optJSONArray("spec_goods_images");

                            if (specGoodsImages != null && specGoodsImages.length() > 0) {

                                for (int i = 0; i < specGoodsImages.length(); i++) {
                                    JSONObject imageObject = specGoodsImages.optJSONObject(i);

                                    // Same rule as in updateSku: at most MAX_IMAGE_COUNT distinct
                                    // big_url values, in first-seen order.
                                    if (bigUrls2.size() < MAX_IMAGE_COUNT
                                            && !bigUrls2.containsKey(imageObject.optString("big_url"))) {

                                        bigUrls.add(imageObject.optString("big_url"));
                                        bigUrls2.put(imageObject.optString("big_url"), imageObject.optString("big_url"));
                                    }
                                }
                            }
                        }

                        if (bigUrls.size() > 0) {

                            imageUrls.clear();
                            imageUrls.addAll(bigUrls);

                            imageItems.clear();
                            for (int i = 0; i < bigUrls.size(); i++) {

                                BigImageFragment fragment = new BigImageFragment(bigUrls.get(i));
                                imageItems.add(fragment);
                            }

                            bigImageIndicator.setCount(imageItems.size());
                            imageAdapter.setItems(imageItems);
                            bigImagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                                @Override
                                public void onPageScrollStateChanged(int arg0) {

                                }

                                @Override
                                public void onPageScrolled(int arg0, float arg1, int arg2) {

                                }

                                @Override
                                public void onPageSelected(int arg0) {
                                    bigImageIndicator.setSelected(arg0);

                                }
                            });
                        }
                    }
                    priceView.setText(dataObj.optString("czgroupbuy_price"));
                    marketPriceView.setText("￥" + dataObj.optString("mktprice"));
                    if ("true".equals(selectedSku.optString("three_post_flag"))) {

                        questionLayout.setVisibility(View.GONE);
                    }else{
                        questionLayout.setVisibility(View.GONE);
                    }

                    if ("yes".equals(dataObj.optString("three_flag"))
                            && StringUtils.isNotEmpty(dataObj.optString("three_price"))
                            && StringUtils.isNotEmpty(dataObj.optString("three_currency_type"))
                            && "true".equals(selectedSku.optString("three_price_display"))) {

                        foreignPriceView.setText("(" + dataObj.optString("three_currency_type")
                                + dataObj.optString("three_price") + ")");
                        foreignPriceView.setVisibility(View.VISIBLE);
                    } else {
                        foreignPriceView.setVisibility(View.GONE);
                    }
                    goodsNameView.setText(dataObj.optString("name"));

                    Double weight = 0d;
                    try {
                        weight = Double.valueOf(dataObj.optString("weight"));
                    } catch (NumberFormatException e) {
                    }

                    weightView.setText(StringUtils.formatPrice(weight) + "kg");
                    String shipping = dataObj.optString("shipping_price");
                    // Any non-empty value is shown as the fee, including "0"; only an empty value
                    // falls back to 10.00, and the shipping info keeps its visibility.
                    if (StringUtils.isNotEmpty(shipping)) {

                        shippingPriceView.setText("运费：￥ " + shipping);
                    } else {
                        shippingPriceView.setText("运费：￥ 10.00");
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

    ;

    /**
     * Handles the group-buy detail response for goodsId: on success it replaces goodsJson with the
     * data object, tells the data listener, then binds the page.
     */
    class GoodsDetailCallback implements ApiCallback {

        private boolean refresh = true;

        public GoodsDetailCallback(boolean refresh) {
            this.refresh = refresh;
        }

        @Override
        public void onResponse(String responseString) {

            onPageHidden();

            if (paused) {
                return;
            }

            try {
                JSONObject result = new JSONObject(responseString);
                // A failed check leaves goodsJson and the page unchanged.
                if (ApiClient.checkResponse(activity, result)) {

                    goodsJson = result.optJSONObject("data");

                    if (dataLoadedListener != null) {

                        dataLoadedListener.onDataLoaded();
                    }

                    bindGoodsData();

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public ApiRequest buildRequest() {

            return new ApiRequest("mobileapi.groupbuy.get_goods_detail").addParam("goods_id", goodsId);
        }

    }

    ;

    /**
     * Loads the comment list for goodsId and shows the count and the first two comments.
     */
    class CommentListCallback implements ApiCallback {

        @SuppressLint("SetTextI18n")
        @Override
        public void onResponse(String responseString) {

            if (paused) {

                return;
            }

            try {
                JSONObject result = new JSONObject(responseString);
                if (ApiClient.checkResponse(activity, result)) {
                    JSONArray commentArray = result.optJSONArray("data");
                    if (commentArray != null) {

                        int count = commentArray.length();
                        // The count is the length of the returned array, and openCommentList also
                        // reads it.
                        commentTotal = count;
                        commentCountView.setText("(" + count + ")");

                        commentContentLayout.setVisibility(View.GONE);
                        List<JSONObject> jsonObjects = new ArrayList<>();

                        // At most two comments go to bindComments; with a count of 0 the block
                        // stays hidden and the count reads (0).
                        if (count > 0) {
                            jsonObjects.add(commentArray.optJSONObject(0));
                            if (commentArray.length() > 1) {

                                jsonObjects.add(commentArray.optJSONObject(1));
                            }
                        }

                        if (jsonObjects.size() > 0) {
                            bindComments(jsonObjects);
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

                // A response that cannot be parsed resets the count text and hides the block,
                // while commentTotal keeps its earlier value.
                commentCountView.setText("(0)");
                commentContentLayout.setVisibility(View.GONE);
            }

        }

        @Override
        public ApiRequest buildRequest() {

            return new ApiRequest("mobileapi.goods.getcomment").addParam("goods_id", goodsId);
        }

    }

    ;

    /**
     * Sends the add-reminder request for the product id it was built with.
     */
    class AddCheapWarnCallback implements ApiCallback {

        String productId = null;

        public AddCheapWarnCallback(String id) {
            productId = id;
        }

        @Override
        public void onResponse(String responseString) {

            try {

                JSONObject result = new JSONObject(responseString);
                if (ApiClient.checkResponse(activity, result)) {

                    // The data object is read but not used; success records the reminder as set.
                    result.optJSONObject("data");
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

    public void setPriceListener(PriceListener listener) {

        priceListener = listener;
    }

    /**
     * Cancels the reminder: on success it clears cheapWarn and shows a toast, while a failed
     * response check shows nothing.
     */
    class CancelCheapWarnCallback implements ApiCallback {

        String productId = null;

        public CancelCheapWarnCallback(String productId) {
            this.productId = productId;
        }

        @Override
        public void onResponse(String responseString) {

            try {
                JSONObject result = new JSONObject(responseString);
                if (ApiClient.checkResponse(activity, result)) {

                    cheapWarn = false;
                    Toast.makeText(activity, "取消提醒成功", Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();

                // Only a parse failure reaches this toast.
                Toast.makeText(activity, "订阅提醒失败", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public ApiRequest buildRequest() {

            return new ApiRequest("mobileapi.member.delete_cheap_warn").addParam("product_id", productId);
        }

    }

    ;


    /**
     * Created in bindGoodsData; receives the what == 1 tick messages that the countdown thread
     * posts.
     */
    private Handler countdownHandler;
    /**
     * The thread that owns the countdown now. It is volatile so that the running loop sees the
     * change when onDestroyView clears it or startCountdown replaces it.
     */
    private volatile Thread countdownThread;

    private TextView brandTitleView;
    private TextView questionTitleView;
    private RelativeLayout bigBrandLayout;
    private TextView dayView;
    private TextView hourView;
    private TextView minuteView;
    private TextView secondView;
    private RelativeLayout questionLayout;
    private RelativeLayout skuSelectLayout;
    private ImageView introButton;

    private View shippingInfoView;
    private LinearLayout playGoLayout;
    private LinearLayout playToLayout;
    private LinearLayout goodsViewLayout;
    private TextView shippingInfoText;

    /**
     * Loads images through the Universal Image Loader singleton; image clicks do nothing.
     */
    private ImageCycleView.ImageCycleListener imageCycleListener = new ImageCycleView.ImageCycleListener() {

        @Override
        public void displayImage(String imgUrl, ImageView iOverlookView) {
            ImageLoader.getInstance().displayImage(imgUrl, iOverlookView);
        }

        @Override
        public void onImageClick(int i, View view) {

        }


    };

    private void startCountdown() {
        // Resets the running flag first, so a countdown that ended earlier does not stop the new
        // thread, then starts a thread that posts one tick per second.
        countdownRunning = true;
        countdownThread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The loop ends when the handler clears countdownRunning, which it does
                        // once the display reaches 1 second or less, or when this thread is no
                        // longer countdownThread because the view was destroyed or recreated.
                        while(countdownRunning && countdownThread == Thread.currentThread()){
                            try {
                                // Sleeps before each post, so the first tick arrives about a
                                // second after start. An interrupt or any other exception is
                                // printed, and the loop goes on while both of its conditions hold.
                                Thread.sleep(1000);
                                // Message.obtain takes a message from the shared pool instead of
                                // allocating a new one each second.
                                Message msg = Message.obtain();
                                msg.what = 1;
                                countdownHandler.sendMessage(msg);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
        );
        countdownThread.start();
    }

    // Counts the remaining time down by one second
    private void tickCountdown() {
        // Borrows across units like a clock: 1 day 0 h 0 m 0 s becomes 0 days 23 h 59 m 59 s, and
        // 0 h 5 m 0 s becomes 0 h 4 m 59 s. It does not stop at zero itself; the handler's check
        // ends the countdown.
        secondsLeft--;
        if (secondsLeft < 0) {
            minutesLeft--;
            secondsLeft = 59;
            if (minutesLeft < 0) {
                minutesLeft = 59;
                hoursLeft--;
                if (hoursLeft < 0) {
                    hoursLeft = 23;
                    daysLeft--;
                }
            }
        }
    }

    private void showGroupBuyDialog() {

        // Shows the group-buy notes dialog, which the cancel button or a touch outside closes.
        final Dialog dialog = new Dialog(getContext(), R.style.Theme_dialog);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.dialog_group_buy_layout, null);
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Sizes are given in dp and converted. The width is the screen width minus 20 dp. The
        // height uses integer division, so a screen height of 640 gives 640 / 3 = 213, × 2 = 426,
        // + 20 = 446 dp.
        params.width = StringUtils.dpToPx(getContext(), AgentApplication.screenWidth - 20);
        params.height = StringUtils.dpToPx(getContext(), AgentApplication.screenHeight /3*2+20);
        dialog.getWindow().setAttributes(params);
        dialog.show();
    }



}
