/*
 * Shows one product's main detail page. onViewCreated wires every view and starts a page request
 * and a comment request, both keyed by the goods id taken from the host activity's intent. The
 * page response is stored in goodsData, and bindGoodsPage renders it into the gallery, thumbnails,
 * brand block, prices, shipping, spec line, info rows, gifts, coupons, rating grid and brand
 * links. The current SKU lives in selectedSku and selectedSkuId: it starts from the item's default
 * sku, and SpecDetailPopup changes it through onSpecSelected, which redraws the price, name,
 * weight, shipping and gallery. The page, comment and product response handlers return early once
 * viewDestroyed is set. Host code hears about loads, scrolling, tab pulls and SKU changes through
 * the listener interfaces it registers with the setters.
 */
package goodsdetail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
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

import com.handmark.pulltorefresh.library.DetailMainRefreshScrollView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment2;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.gooddetail.GoodDetailTabs;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;
import com.drararia.westore.ui.CustomViewPager;
import com.drararia.westore.ui.ViewPagerIndicator;
import com.drararia.westore.ui.AlertPopup;
import com.drararia.westore.ui.pullableview.Pullable;
import com.drararia.westore.widget.ImageCycleView;

import adapter.FragmentListPagerAdapter;
import adapter.FragmentListAdapter;
import adapter.ItemFragmentPagerAdapter;

import app.filter.SpecDetailPopup;
import app.model.StringUtils;

import api.ApiRequest;
import api.ApiTask;
import api.ApiCallback;

import session.AppSession;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsDetailMainFragment extends BaseFragment2 implements
		DetailMainRefreshScrollView.OnScrollChangedListener, Pullable, SpecDetailPopup.SpecMapProvider,
		SpecDetailPopup.SpecSelectListener {
	/**
	 * Caps how many gallery images are kept, both in bindGoodsPage and in the spec-image merges of
	 * updateSkuInfo and SkuProductRequest. For example, eight item images yield six gallery pages.
	 */
	private static final int MAX_IMAGE_COUNT = 6;

	protected WeakReference<View> parentViewRef;
	private GoodDetailTabs detailActivity = null;
	private LayoutInflater inflater = null;
	private ItemFragmentPagerAdapter imageAdapter = null;
	private TextView loadStateText = null;
	private JSONObject goodsData = null;
	private ImageView brandLogoImage = null;
	private TextView brandNameText = null;
	/**
	 * Taken from the application in onCreateView. It loads brand logos, gift and comment images
	 * here, and it is handed to every GoodsGridFragment and BrandLinkFragment.
	 */
	private AppSession imageHelper = null;
	private ViewPager bigImagePager = null;
	private TextView priceText = null;
	private TextView foreignPriceText = null;
	private TextView marketPriceText = null;
	private ImageView introButton = null;
	private DetailMainRefreshScrollView scrollView = null;
	private TextView goodsNameText = null;
	private ImageView countryFlagImage = null;
	private TextView countryText = null;
	private LinearLayout goodsInfoLayout = null;
	private TextView warnInfoText = null;
	private LinearLayout giftsLayout = null;
	private LinearLayout couponsLayout = null;
	private LinearLayout couponsMainLayout = null;
	private LinearLayout giftsMainLayout = null;
	private TextView viewpointText = null;
	private ImageView viewpointToggleButton = null;
	/**
	 * Passed into toggleViewpoint on each tap, which then stores its negation, so the value
	 * alternates between taps.
	 */
	private boolean viewpointExpanded = false;
	private TextView commentCountText = null;
	private ImageView bigBrandLogoImage = null;
	private TextView bigBrandNameText = null;
	private TextView brandDescText = null;
	private CustomViewPager ratePager = null;
	private LinearLayout ratePanel = null;
	private FragmentListPagerAdapter rateAdapter = null;
	private List<Fragment> rateFragments = null;
	private ImageView viewpointAvatarImage = null;
	private TextView memberNameText = null;
	private CustomViewPager brandLinkPager = null;
	private FragmentListAdapter brandLinkAdapter = null;
	private List<Fragment> brandLinkFragments = null;
	private LinearLayout brandMainLayout = null;
	private DataLoadedListener dataLoadedListener = null;
	private ImageView priceAlertButton = null;
	private TextView feeTitleText = null;
	/**
	 * Seeded from the page's cheap_warn flag at the end of bindGoodsPage, then set by the add and
	 * remove callbacks. onClick uses it to decide which of the two price-alert requests to send.
	 */
	private boolean hasPriceAlert = false;
	private LinearLayout commentContentLayout = null;
	private LinearLayout commentOneLayout = null;
	private LinearLayout commentTwoLayout = null;
	private TextView commentTitleOne = null;
	private TextView commentTitleTwo = null;
	private TextView commentInfoOne = null;
	private TextView commentInfoTwo = null;
	private ImageView commentImageOne = null;
	private ImageView commentImageTwo = null;
	private TextView commentTimeOne = null;
	private TextView commentTimeTwo = null;
	private ScrollStateListener scrollListener = null;
	private int pageCount = 2;
	private ViewPagerIndicator bigImageIndicator = null;
	private ViewPagerIndicator rateIndicator = null;
	private ViewPagerIndicator brandLinkIndicator = null;
	private LinearLayout viewpointLayout = null;
	/**
	 * Number of comments returned by CommentListRequest. openCommentPage refuses to open the
	 * comment page while it is below 1, which includes the time before that response arrives.
	 */
	private int commentCount = 0;
	private RelativeLayout emptyView = null;
	private ImageView brandGoodsImageOne = null;
	private ImageView brandGoodsImageTwo = null;
	/**
	 * Starts as the last sku in skuArray whose is_default is true. onSpecSelected later replaces
	 * it with the sku whose sku_id matches the chosen one. It stays null when no sku is marked
	 * default, and bindGoodsPage then shows the unknown price text.
	 */
	private JSONObject selectedSku = null;
	/**
	 * The item's skus array. onClick hands it to SpecDetailPopup, and updateSkuFromProduct writes
	 * product fields back into its entries in place.
	 */
	private JSONArray skuArray = null;
	private TextView weightText = null;
	private TextView originCountryText = null;
	private TextView storehouseNameText = null;
	private TextView shippingPriceText = null;
	private TextView specNameText = null;
	private TextView specValueText = null;
	/**
	 * URLs behind the current gallery pages. bindGoodsPage and updateSkuInfo replace its contents
	 * only when they found at least one image, and getFirstImageUrl returns its head.
	 */
	private ArrayList<String> bigImageUrls = new ArrayList<String>();
	private List<BigImageFragment> galleryItems = null;
	private SkuSelectListener skuSelectListener = null;
    /**
     * Set in onDestroyView and cleared in onResume. The page, comment and product callbacks read
     * it to drop responses that would otherwise write into views of a torn-down layout.
     */
    private boolean viewDestroyed = false;
	/**
	 * Keys are sku ids that were ever selected, each with the value "selected". It is handed to
	 * the popup by getSpecValueMap, and updateSkuFromProduct skips products whose id is already a
	 * key.
	 */
	private Map<String, String> skuSelectionMap = new HashMap<String, String>();
	/**
	 * Starts as the page's top-level product_id and is replaced by each popup selection.
	 * bindGoodsPage sends it in the product request when the item's three_flag is yes.
	 */
	private String selectedSkuId;
	private String goodsId;
	private String threeFlag;
	private HorizontalScrollView smallImagesScroll = null;
	private LinearLayout smallImagesLayout = null;
	private DisplayImageOptions imageOptions = null;
	private PostFlagListener postFlagListener = null;
	/**
	 * Filled by bindGoodsPage with the first spec image of each sku. When it is non-empty, it,
	 * rather than the gallery URLs, drives the thumbnail strip.
	 */
	private List<String> smallImageUrls = null;
	private RelativeLayout questionButton;
	private RelativeLayout selectSpecLayout;
	private LinearLayout viewContainer;
	private RelativeLayout bigBrandLayout;
	private View shippingInfoView;
	private TextView shippingInfoText;
	private TextView questionTitleText;
	private TextView brandTitleText;
	private LinearLayout brandGoodsLayout;
	private LoadStartListener loadingListener;
	private ThreeFlagListener threeFlagListener;

	/**
	 * Hands every image URL to the ImageLoader singleton with default display options; taps on an
	 * image do nothing.
	 */
	private ImageCycleView.ImageCycleListener imageCycleListener = new ImageCycleView.ImageCycleListener() {

		@Override
		public void displayImage(String imageURL, ImageView imageView) {
			ImageLoader.getInstance().displayImage(imageURL, imageView);
		}

		@Override
		public void onImageClick(int index, View imageView) {
		}

	};

	/**
	 * No-argument constructor of the kind the framework uses to re-create fragments. In that case
	 * detailActivity stays null until setDetailActivity is called.
	 */
	public GoodsDetailMainFragment() {
	}

	/**
	 * Keeps the host so a pull-up or the intro button can switch its tab. Lint's
	 * fragment-constructor check is silenced because a fragment re-created by the system goes
	 * through the no-argument constructor instead and loses this reference.
	 */
	@SuppressLint("ValidFragment")
	public GoodsDetailMainFragment(GoodDetailTabs root) {

		detailActivity = root;
		skuSelectionMap = new HashMap<String, String>();
	}

	/**
	 * Lets response callbacks update views again once the fragment is back in front.
	 */
	@Override
	public void onResume() {
		super.onResume();
		viewDestroyed = false;
	}

	/**
	 * Marks the view as gone before anything else, so callbacks still in flight return early. It
	 * also forgets every recorded sku selection.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		viewDestroyed = true;
		skuSelectionMap.clear();
	}

	/**
	 * Inflates the layout only; views are looked up later in onViewCreated. The goods id read here
	 * may be null when the extra is absent, and it is sent unchanged in the page and comment
	 * requests.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// inflate layout
		View rootView = inflater.inflate(R.layout.fragment_detail_main, null);
		goodsId = getActivity().getIntent().getStringExtra(
				"com.drararia.westore.EXTRA_CLASS_ID");
		// An empty object instead of null, so getGoodsData and the click handlers can call opt
		// methods before the page response arrives, and find no item.
		goodsData = new JSONObject();
		// Relies on the activity field and the application type provided by the base class.
		imageHelper = ((AgentApplication) activity.getApplication())
				.getAppSession();
		this.inflater = LayoutInflater.from(activity);
		// Shared by thumbnails, brand goods images and gifts. The default image is shown while
		// loading, for an empty URL and on failure; images are scaled to exactly fit, cached in
		// memory and on disk, EXIF orientation is honoured, and RGB_565 uses two bytes per pixel.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_image)
				.showImageForEmptyUri(R.drawable.default_image)
				.showImageOnFail(R.drawable.default_image).imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)  
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		return rootView;
	}

	/**
	 * Called by GoodsPageRequest after a successful response but before bindGoodsPage runs. The
	 * listener therefore sees the new goodsData while selectedSku and the views still hold earlier
	 * state.
	 */
	public void setDataLoadedListener(DataLoadedListener listener) {
		this.dataLoadedListener = listener;
	}

	public interface DataLoadedListener {
		public void onDataLoaded();
	}

	/**
	 * The pull-to-refresh wrapper's inner view is a ScrollView, hence the cast. Before
	 * onViewCreated has run, this does nothing.
	 */
	public void scrollToTop() {
		if (scrollView != null) {
			((ScrollView) scrollView.getRefreshableView()).scrollTo(0, 0);
		}
	}

	/**
	 * Reads scrollY of the pull-to-refresh wrapper itself, not of the inner ScrollView that
	 * scrollToTop moves. It returns 0 before the views exist.
	 */
	public float getScrollOffset() {
		if (scrollView != null) {
			return scrollView.getScrollY();
		}
		return 0;
	}

	/**
	 * Every view reference and click target must be set before the two requests at the end are
	 * started. Their callbacks write straight into these fields, and into the adapters and lists
	 * created here.
	 */
	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState) {
		super.onViewCreated(rootView, savedInstanceState);
		// initialize views
		scrollView = (DetailMainRefreshScrollView) rootView
				.findViewById(R.id.scroll_view);
		// Each scroll event goes to onScrollChanged, which compares the offset with the banner
		// height.
		scrollView.setOnScrollChanged(this);
		scrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// Pulling up from the end switches the host to tab 1, as the "释放查看图文详情"
						// (release to view details) hint promises. Pulling from the top only calls
						// scrollView.onRefreshComplete().
						if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
							onPullToRefreshBottom();
						} else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
							onPullToRefreshTop();
						}
					}

				});

		loadStateText = (TextView) rootView
				.findViewById(R.id.loadstate);
		// Initial footer hint; showPullUpHint and showReleaseHint swap this text as the user
		// pulls.
		loadStateText.setText("上拉查看图文详情");
		brandLogoImage = (ImageView) rootView
				.findViewById(R.id.iv_brand_logo);
		brandLogoImage.setOnClickListener(this);
		brandNameText = (TextView) rootView
				.findViewById(R.id.tv_brand_name);
		brandNameText.setOnClickListener(this);
		brandGoodsLayout = ((LinearLayout)rootView.findViewById(R.id.iv_brand_goods));
        bigImagePager = (ViewPager)rootView.findViewById(R.id.vp_big_image);
        shippingInfoView = rootView.findViewById(R.id.shipping_info);
        // The screen width is treated as a dp value and converted, which makes the banner pager a
        // square as wide as the screen. onScrollChanged repeats this same computation as its
        // threshold.
        int size = StringUtils.dpToPx(activity, AgentApplication.screenWidth);
        ViewGroup.LayoutParams layoutParams = bigImagePager.getLayoutParams();
        layoutParams.width = size;
        layoutParams.height = size;
        bigImagePager.setLayoutParams(layoutParams);
        
		priceText = (TextView) rootView
				.findViewById(R.id.tv_price);
		foreignPriceText = (TextView) rootView.findViewById(R.id.tv_foreign_currency_price);
		marketPriceText = (TextView) rootView
				.findViewById(R.id.tv_market_price);
		introButton = (ImageView) rootView
				.findViewById(R.id.btn_go_to_intro);
		introButton.setOnClickListener(this);
		goodsNameText = (TextView) rootView
				.findViewById(R.id.tv_goods_name);
		countryFlagImage = (ImageView) rootView
				.findViewById(R.id.iv_country);
		countryText = (TextView) rootView
				.findViewById(R.id.tv_country);
		storehouseNameText = (TextView) rootView.findViewById(R.id.tv_storehouse_name);
		goodsInfoLayout = (LinearLayout) rootView
				.findViewById(R.id.ll_goods_info);
		warnInfoText=(TextView) rootView.findViewById(R.id.tv_warn_info);
		giftsLayout = (LinearLayout) rootView.findViewById(R.id.ll_gifts);
		giftsMainLayout = (LinearLayout) rootView.findViewById(R.id.ll_gifts_main);
		couponsMainLayout=(LinearLayout)rootView.findViewById(R.id.ll_coupons_main);
		couponsMainLayout.setOnClickListener(this);
		couponsLayout = (LinearLayout) rootView.findViewById(R.id.ll_coupons);
		viewpointText = (TextView) rootView.findViewById(R.id.tv_viewpoint);
		viewpointLayout = (LinearLayout) rootView.findViewById(R.id.ll_viewpoint_main);
		viewpointToggleButton = (ImageView) rootView.findViewById(R.id.btn_see_all_viewpoint);
		viewpointToggleButton.setOnClickListener(this);
		commentCountText = (TextView) rootView
				.findViewById(R.id.tv_comment_count);
		bigBrandLogoImage = (ImageView) rootView
				.findViewById(R.id.iv_brand_logo_big);
		bigBrandNameText = (TextView) rootView
				.findViewById(R.id.tv_brand_name_big);
		brandDescText = (TextView) rootView
				.findViewById(R.id.tv_brand_desc);
		brandDescText.setOnClickListener(this);
		ratePager = (CustomViewPager) rootView
				.findViewById(R.id.vp_rate);
		rateFragments = new ArrayList<Fragment>();
		rateAdapter = new FragmentListPagerAdapter(getChildFragmentManager(),
				rateFragments);
		// Links the rating pager to the outer scroll view through the custom pager's own API.
		ratePager.setNestParent(scrollView);
		ratePager.setAdapter(rateAdapter);
		viewpointAvatarImage = (ImageView) rootView
				.findViewById(R.id.iv_viewpoint_url);
		memberNameText = (TextView) rootView
				.findViewById(R.id.tv_member_name);
		brandLinkPager = (CustomViewPager) rootView
				.findViewById(R.id.vp_brand_link);
		brandLinkFragments = new ArrayList<Fragment>();
		brandLinkAdapter = new FragmentListAdapter(getChildFragmentManager(),
				brandLinkFragments);
		brandLinkPager.setAdapter(brandLinkAdapter);
		brandMainLayout = (LinearLayout) rootView
				.findViewById(R.id.ll_brand_main);
		priceAlertButton = (ImageView) rootView
				.findViewById(R.id.tv_price_alert);
		priceAlertButton.setOnClickListener(this);
		feeTitleText = (TextView) rootView
				.findViewById(R.id.tv_fee_title);
		// ORs the underline bit into the existing paint flags, so flags already set on the fee
		// title are kept.
		feeTitleText.setPaintFlags(feeTitleText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		rootView.findViewById(R.id.tv_fee_msg).setOnClickListener(this);
		commentContentLayout = (LinearLayout) rootView
				.findViewById(R.id.ll_comment_content);
		commentOneLayout = (LinearLayout) rootView
				.findViewById(R.id.ll_comment_1);
		commentTwoLayout = (LinearLayout) rootView
				.findViewById(R.id.ll_comment_2);
		commentTitleOne = (TextView) rootView
				.findViewById(R.id.tv_comment_title_1);
		commentTitleTwo = (TextView) rootView
				.findViewById(R.id.tv_comment_title_2);
		commentInfoOne = (TextView) rootView
				.findViewById(R.id.tv_comment_info_1);
		commentInfoTwo = (TextView) rootView
				.findViewById(R.id.tv_comment_info_2);
		commentImageOne = (ImageView) rootView
				.findViewById(R.id.iv_comment_img_1);
		commentImageTwo = (ImageView) rootView
				.findViewById(R.id.iv_comment_img_2);
		commentTimeOne = (TextView) rootView
				.findViewById(R.id.tv_comment_time_1);
		commentTimeTwo = (TextView) rootView
				.findViewById(R.id.tv_comment_time_2);
		smallImagesScroll = (HorizontalScrollView) rootView.findViewById(R.id.hs_small_images);
		smallImagesLayout = (LinearLayout) rootView.findViewById(R.id.ll_small_image);
		rootView.findViewById(R.id.rl_big_brand).setOnClickListener(this);
		rateIndicator = (ViewPagerIndicator) rootView.findViewById(R.id.vp_rate_indicator);
		brandLinkIndicator = (ViewPagerIndicator) rootView.findViewById(R.id.vp_brand_link_indicator);
		ratePanel = (LinearLayout) rootView.findViewById(R.id.ll_rate);
		emptyView = (RelativeLayout) rootView.findViewById(R.id.empty_view);
		// The empty view covers the page until bindGoodsPage hides it as its last view change. A
		// page response without an item, or a failed one, leaves it showing.
		emptyView.setVisibility(View.VISIBLE);
		brandGoodsImageOne = (ImageView) rootView.findViewById(R.id.iv_brand_goods_1);
		brandGoodsImageTwo = (ImageView) rootView.findViewById(R.id.iv_brand_goods_2);
		bigImageIndicator = (ViewPagerIndicator) rootView.findViewById(R.id.vp_big_image_indicator);
		// Each brand-goods thumbnail is a square a third of (screen width minus 20) dp. For
		// example, width 380 gives 120 dp, and 361 gives 113 because of integer division. One
		// params object is shared by both image views.
		ViewGroup.LayoutParams lp = brandGoodsImageOne.getLayoutParams();
		int widthHeight = (AgentApplication.screenWidth - 20) / 3;
		widthHeight = StringUtils.dpToPx(activity, widthHeight);
		lp.height = lp.width = widthHeight;
		brandGoodsImageOne.setLayoutParams(lp);
		brandGoodsImageTwo.setLayoutParams(lp);
		rootView.findViewById(R.id.rl_comment_title).setOnClickListener(this);
		weightText = (TextView) rootView.findViewById(R.id.tv_goods_weight);
		originCountryText = (TextView) rootView.findViewById(R.id.tv_czcountry_name);
		shippingPriceText = (TextView) rootView.findViewById(R.id.tv_shipping_price);
		specNameText = (TextView) rootView.findViewById(R.id.tv_spec_name);
		specValueText = (TextView) rootView.findViewById(R.id.tv_spec_value);
		brandTitleText = (TextView)rootView.findViewById(R.id.rl_title_brand);
		questionTitleText = (TextView) rootView.findViewById(R.id.question_title);
		shippingInfoText = (TextView)rootView.findViewById(R.id.shipping_info_text);
		bigBrandLayout = (RelativeLayout)rootView.findViewById(R.id.rl_big_brand);
		viewContainer = (LinearLayout)rootView.findViewById(R.id.ll_view);
		selectSpecLayout = (RelativeLayout)rootView.findViewById(R.id.select_sp);
		questionButton = (RelativeLayout)rootView.findViewById(R.id.btn_question);
		// Routed through onClick, where the select_sp case opens the spec popup.
		selectSpecLayout.setOnClickListener(GoodsDetailMainFragment.this);
		rootView.findViewById(R.id.btn_question).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// Reads tax_info from the top level of the page data; showTaxInfo instead
						// reads cess from the item. Nothing opens until the page has loaded with a
						// non-empty value.
						final String taxInfo = goodsData.optString("tax_info");
						if (!TextUtils.isEmpty(taxInfo)) {
							// Opens AgentActivity with code 408 and passes the tax text as the
							// value extra.
							startActivity(AgentActivity.newIntent(activity, 408)
									.putExtra("com.drararia.westore.EXTRA_VALUE",
											taxInfo));
						}
					}
				});
		// The same list object is later refilled and handed to the adapter through setItems.
		// Clearing and refilling it is how the gallery gets replaced.
		galleryItems = new ArrayList<BigImageFragment>();
		smallImageUrls = new ArrayList<String>();
		imageAdapter = new ItemFragmentPagerAdapter(getChildFragmentManager(), galleryItems);
		bigImagePager.setAdapter(imageAdapter);
		// The page request is the one that fills goodsData and triggers bindGoodsPage.
		ApiClient.execute(new ApiTask(), new GoodsPageRequest(true));
		// The comment request depends only on goodsId, so it does not wait for the page response.
		// Its handler touches only the comment views and commentCount.
		ApiClient.execute(new ApiTask(), new CommentListRequest());
	}

	/**
	 * Drops every thumbnail view. showSmallImages calls it first, so a rebind never stacks a
	 * second set of thumbnails.
	 */
	private void clearSmallImages() {
		smallImagesLayout.removeAllViews();
	}
	
	/**
	 * Adds one 66 dp square per URL, each with a 5 dp left margin, and gives only the last one an
	 * extra 5 dp right margin so the strip ends with the same gap it starts with. The strip is
	 * made visible only after it has been filled. No click handling is attached to the thumbnails.
	 */
	private void showSmallImages(List<String> images) {
		clearSmallImages();
		for (int index = 0; index < images.size(); index++) {
			ImageView imageView = new ImageView(activity);
			int width = StringUtils.dpToPx(activity, 66);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					width, width);
			lp.leftMargin = StringUtils.dpToPx(activity, 5);
			if (index == images.size() - 1) {
				lp.rightMargin = StringUtils.dpToPx(activity, 5);
			}
			imageView.setLayoutParams(lp);
			smallImagesLayout.addView(imageView);
			ImageLoader.getInstance().displayImage(images.get(index), imageView, imageOptions);
		}
		smallImagesScroll.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Needed when the fragment was built with the no-argument constructor; otherwise pull-up and
	 * the intro button have no host tab to switch.
	 */
	public void setDetailActivity(GoodDetailTabs detailActivity) {
		this.detailActivity = detailActivity;
	}

	/**
	 * A top pull has nothing to reload, so the refresh state ends at once.
	 */
	public void onPullToRefreshTop() {
		scrollView.onRefreshComplete();
	}

	/**
	 * Acts only when a host is set. It first ends the refresh state and then switches the host to
	 * its second tab.
	 */
	public void onPullToRefreshBottom() {
		if (detailActivity != null) {
			scrollView.onRefreshComplete();
			detailActivity.selectTab(1);
		}
	}

	/**
	 * Pullable callbacks change only the footer text between the pull-up hint and the release
	 * hint.
	 */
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

	public void setScrollListener(ScrollStateListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	/**
	 * Fires on every scroll event, not only when the threshold is crossed, so the listener gets
	 * repeated calls. For example, with a 720 px banner, a y of 721 reports past the banner and a
	 * y of 720 reports back on it.
	 */
	@Override
	public void onScrollChanged(ScrollView scrollView, int currentX,
			int currentY, int oldX, int oldY) {
		int size = StringUtils.dpToPx(activity, AgentApplication.screenWidth);
		if (scrollListener != null) {
			if (currentY > size) {
				scrollListener.onScrollPastBanner();
			} else {
				scrollListener.onScrollBackToBanner();
			}
		}
	}

	/**
	 * Lets the host react to the square banner leaving or re-entering the view.
	 */
	public interface ScrollStateListener {
		public void onScrollPastBanner();

		public void onScrollBackToBanner();
	}

	@Override
	public void handleMessage2(int what, Message msg) {

	}

	@SuppressLint("SetTextI18n")
	private void bindGoodsPage() {
		JSONObject data = goodsData.optJSONObject("item");
		if (data == null) {
			return;
		}
		// The top-level product_id becomes the initial selection and is recorded in
		// skuSelectionMap, so the popup starts with it marked. It also stops updateSkuFromProduct
		// from ever rewriting that sku.
		selectedSkuId = goodsData.optString("product_id");
		skuSelectionMap.put(selectedSkuId, "selected");
		threeFlag = data.optString("three_flag");
		skuArray = data.optJSONArray("skus");
		// For each sku, the first image of its first spec value feeds the thumbnail strip, and the
		// default sku is found in the same pass. If several skus are marked default, the last one
		// wins.
		if (skuArray != null && skuArray.length() > 0) {
			for (int i = 0; i < skuArray.length(); i++) {
				JSONObject sku = skuArray.optJSONObject(i);
				if (sku != null) {
					JSONArray specValues = sku.optJSONArray("spec_values");
					if (specValues != null && specValues.length() > 0) {
						JSONObject temp = specValues.optJSONObject(0);
						if (temp != null) {
							JSONArray images = temp.optJSONArray("spec_goods_images");
							if (images != null && images.length() > 0) {
								String smallImage = images.optString(0);
								smallImageUrls.add(smallImage);
							}
						}
					}
				}
				if (sku.optBoolean("is_default")) {
					selectedSku = sku;
				}
			}
		}
		
		JSONObject brand = data.optJSONObject("brand");
		if (brand != null) {
			// The same logo and name fill both the small header and the large brand block.
			imageHelper.displayImage(brandLogoImage, brand.optString("logo_src"));
			imageHelper.displayImage(bigBrandLogoImage, brand.optString("logo_src"));
			brandNameText.setText(brand.optString("brand_name"));
			bigBrandNameText.setText(brand.optString("brand_name"));
			// For brand_id "1244" the small name becomes invisible but keeps its space, and the
			// brand title, big block, description and brand goods row are removed from layout. For
			// any other brand all of them are shown, with the description shown only when
			// non-empty.
			if ("1244".equals(brand.optString("brand_id"))) {
				brandNameText.setVisibility(View.INVISIBLE);
				brandTitleText.setVisibility(View.GONE);
				bigBrandLayout.setVisibility(View.GONE);
				brandDescText.setVisibility(View.GONE);
				brandGoodsLayout.setVisibility(View.GONE);
			} else {
				brandNameText.setVisibility(View.VISIBLE);
				brandTitleText.setVisibility(View.VISIBLE);
				bigBrandLayout.setVisibility(View.VISIBLE);
				brandGoodsLayout.setVisibility(View.VISIBLE);
				if(!"".equals(brand.optString("brand_desc"))) {
				    brandDescText.setVisibility(View.VISIBLE);
				    brandDescText.setText(brand.optString("brand_desc"));
				} else {
					brandDescText.setVisibility(View.GONE);
				}
			}
		} else {
			// With no brand object, only the big block, title and both thumbnails are hidden; the
			// small logo and name keep whatever they showed before.
			bigBrandLayout.setVisibility(View.GONE);
			brandTitleText.setVisibility(View.GONE);
			brandGoodsImageOne.setVisibility(View.GONE);
			brandGoodsImageTwo.setVisibility(View.GONE);
		}
		JSONArray brandGoods = goodsData.optJSONArray("brand_goods");
		// Shows at most two brand goods. A single entry makes the second image INVISIBLE rather
		// than GONE, so the first keeps its place in the row. Each tap opens another detail screen
		// with that goods id under the same extra key onCreateView reads.
		if (brandGoods != null && brandGoods.length() > 0) {
			if (brandGoods.length() > 0) {
				JSONObject temp = brandGoods.optJSONObject(0);
				ImageLoader.getInstance().displayImage(temp.optString("image_default"), brandGoodsImageOne, imageOptions);
				final String brandGoodId = temp.optString("goods_id");
				brandGoodsImageOne.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(activity, NewGoodsDetailActivity.class);
						intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", brandGoodId);
						activity.startActivity(intent);
					}
				});
				if (brandGoods.length() > 1) {
					temp = brandGoods.optJSONObject(1);
					ImageLoader.getInstance().displayImage(temp.optString("image_default"), brandGoodsImageTwo, imageOptions);
					final String goodId = temp.optString("goods_id");
					brandGoodsImageTwo.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(activity, NewGoodsDetailActivity.class);
							intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodId);
							activity.startActivity(intent);
						}
					});
				} else {
					brandGoodsImageTwo.setVisibility(View.INVISIBLE);
				}
			} else {
				brandGoodsImageOne.setVisibility(View.GONE);
				brandGoodsImageTwo.setVisibility(View.GONE);
			}
		} else {
			brandGoodsImageOne.setVisibility(View.GONE);
			brandGoodsImageTwo.setVisibility(View.GONE);
		}
		// 展示图片
		JSONArray itemImages = data.optJSONArray("item_imgs");
		ArrayList<String> displayImages = new ArrayList<String>();
		boolean hasChildren = "true".equals(data
				.optString("has_childer"));
		// Item images are used only when has_childer is exactly the text false. An absent key
		// reads as an empty string and falls to the sku branch.
		if (itemImages != null && itemImages.length() > 0
				&& "false".equals(data.optString("has_childer"))) {
			for (int i = 0; i < itemImages.length(); i++) {
				JSONObject image = itemImages.optJSONObject(i);
				if (displayImages.size() < MAX_IMAGE_COUNT) {
					displayImages.add(image.optString("big_url"));
				}
			}
		} else {
			// Other case: the default sku's first spec value supplies its image URLs, skipping
			// empty ones. For example, has_childer true with three sku images gives three pages;
			// if the sku has none and the item has eight images, the fallback below takes six of
			// them.
			JSONArray tempArray = selectedSku != null ? selectedSku.optJSONArray("spec_values") : null;
			if (tempArray != null && tempArray.length() > 0) {
				JSONObject temp = tempArray.optJSONObject(0);
				JSONArray tempImageArray = temp
						.optJSONArray("spec_goods_images");
				if (tempImageArray != null && tempImageArray.length() > 0) {
					for (int i = 0; i < tempImageArray.length(); i++) {
						String imageUrl = tempImageArray.optString(i);
						if (StringUtils.isNotEmpty(imageUrl) && displayImages.size() < MAX_IMAGE_COUNT) {
							displayImages.add(imageUrl);
						}
					}
				}
			}
			if (displayImages.size() == 0 && itemImages != null
					&& itemImages.length() > 0) {
				for (int i = 0; i < itemImages.length(); i++) {
					JSONObject image = itemImages.optJSONObject(i);
					if (displayImages.size() < MAX_IMAGE_COUNT) {
						displayImages.add(image.optString("big_url"));
					}
				}
			}
		}
		displayImages.size();
		// When no image was found at all, the gallery, URLs and thumbnails keep their previous
		// contents.
		if (displayImages.size() > 0) {
			bigImageUrls.clear();
			bigImageUrls.addAll(displayImages);
			galleryItems.clear();
			for (int i = 0; i < displayImages.size(); i++) {
				if (i < MAX_IMAGE_COUNT) {
					BigImageFragment fragment = new BigImageFragment(
							displayImages.get(i));
					galleryItems.add(fragment);
				}
			}
			// Per-sku thumbnails take priority over the gallery URLs. For example, four skus with
			// images give four thumbnails even when the gallery holds six pages.
			if(smallImageUrls != null && smallImageUrls.size() > 0) {
				showSmallImages(smallImageUrls);
			} else {
				if(displayImages.size() > 0) {
					showSmallImages(displayImages);
				} else {
					clearSmallImages();
				}
			}
			imageAdapter.setItems(galleryItems);
			bigImageIndicator.setCount(galleryItems.size());
			// Keeps the indicator dot on the visible page. addOnPageChangeListener adds a listener
			// rather than replacing one, so each successful bind registers another.
			bigImagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int index) {
					bigImageIndicator.setSelected(index);
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {

				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});
		}
		double weight = 0;
		if (selectedSku != null) {
			// Price comes from the default sku; the market line is first set from mktprice and
			// then redone from market_price below.
			priceText.setText(selectedSku.optString("price"));
			marketPriceText.setText("￥" + selectedSku.optString("mktprice"));
			if ("yes".equals(selectedSku.optString("three_flag"))
					&& StringUtils.isNotEmpty(selectedSku
							.optString("three_price"))
					&& StringUtils.isNotEmpty(selectedSku
							.optString("three_currency_type"))) {
				// The foreign price is shown only when the sku's three_flag is yes, three_price
				// and the currency are non-empty, and the item's three_price_display is true. For
				// example, currency USD and price 12.5 show (USD12.5).
				if("true".equals(data.optString("three_price_display"))) {
					foreignPriceText.setText("("
						+ selectedSku.optString("three_currency_type")
						+ selectedSku.optString("three_price") + ")");
					foreignPriceText.setVisibility(View.VISIBLE);
				} else {
					foreignPriceText.setVisibility(View.GONE);
				}
			} else {
				foreignPriceText.setVisibility(View.GONE);
			}
			weight = 0;
			try {
			    Double marketPrice = 0.0;
			    try {
			    	// A missing or non-numeric market_price throws NumberFormatException here and
			    	// leaves 0.0, which hides the market price line instead of aborting the rest
			    	// of the block.
			    	marketPrice = Double.valueOf(selectedSku.optString("market_price"));
			    } catch (NumberFormatException e) {
			    }
				if (marketPrice > 0) {
					marketPriceText.setText("￥" + selectedSku.optString("market_price"));
					// setFlags replaces the paint's flags with just strike-through rather than
					// adding it to the ones already set.
					marketPriceText.getPaint().setFlags(
							Paint.STRIKE_THRU_TEXT_FLAG);
					marketPriceText.setVisibility(View.VISIBLE);
				} else {
					marketPriceText.setVisibility(View.GONE);
				}
				// A weight that fails to parse is caught by the outer handler, after the market
				// price has already been handled, so the weight then shows the formatted value of
				// 0.
				weight = Double.valueOf(selectedSku.optString("weight"));
			} catch (NumberFormatException e) {
			}
			weightText.setText(StringUtils.formatPrice(weight) + "kg");
			String shippingPrice = selectedSku.optString("shipping_price");
			// Comparison is on the exact text. A price of 0 hides the shipping block and shows the
			// free-shipping label, while 0.00 is not 0 and is shown as a charge. An empty value
			// shows a fixed 10.00 charge.
			if (StringUtils.isNotEmpty(shippingPrice) && !"0".equals(shippingPrice)) {
				shippingPriceText.setText("运费：￥ " + shippingPrice);
				shippingInfoView.setVisibility(View.VISIBLE);
			} else if ("0".equals(shippingPrice)) {
				shippingInfoView.setVisibility(View.GONE);
				shippingPriceText.setText("运费：包邮");
			} else {
				shippingInfoView.setVisibility(View.VISIBLE);
				shippingPriceText.setText("运费：￥ 10.00");
			}
			JSONArray specValues = selectedSku.optJSONArray("spec_values");
			if (specValues != null && specValues.length() > 0) {
				String specValue = "";
				String specName = "";
				// Spec names are joined with tabs and values with commas. For example, color red
				// and size M give the name "color\tsize" and the value "red,M".
				for (int i = 0; i < specValues.length(); i++) {
					JSONObject temp = specValues.optJSONObject(i);
					if (i == 0) {
						specName = temp.optString("spec_name");
						specValue = temp.optString("spec_value");
					} else {
						specName += "\t" + temp.optString("spec_name");
						specValue += "," + temp.optString("spec_value");
					}
				}
				if (!TextUtils.isEmpty(specName)) {
					specNameText.setText(specName);
				}
				if (!TextUtils.isEmpty(specValue)) {
					specValueText.setText(specValue);
				}
			} else {
				// A default sku with no spec values removes the spec selector and its container,
				// so the popup cannot be opened from here.
				selectSpecLayout.setVisibility(View.GONE);
				viewContainer.setVisibility(View.GONE);
			}
		} else {
			// Without a default sku, only the price reads as unknown; weight, shipping and spec
			// views keep their layout defaults.
			priceText.setText("未知");
		}
		if (selectedSku != null && "true".equals(selectedSku.optString("three_post_flag"))) {
			questionButton.setVisibility(View.GONE);
		} else {
			questionButton.setVisibility(View.VISIBLE);
		}
		int countryCode = data.optInt("country_code");
		// Runs after the shipping price block, so the domestic branch always ends with the
		// shipping info view hidden, whatever the sku's shipping price set. The origin line is
		// shown only for a non-empty origin name and a country_code above 1.
		if (StringUtils.isNotEmpty(data.optString("czcountry_name")) && countryCode > 1) {
			originCountryText.setText(data.optString("czcountry_name") + "至中国");
			originCountryText.setVisibility(View.VISIBLE);
			shippingInfoText.setText(data.optString("shipping_info"));
		} else {
			originCountryText.setText("国内");
			questionTitleText.setText("示例商城.3日达满199全国包邮");
			originCountryText.setVisibility(View.VISIBLE);
			shippingInfoView.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(data.optString("storehouse_name"))) {
			storehouseNameText.setText(data.optString("storehouse_name"));
			storehouseNameText.setVisibility(View.VISIBLE);
		} else {
			storehouseNameText.setVisibility(View.GONE);
		}
		goodsNameText.setText(data.optString("title"));
		// The item's viewpoint text is placed in countryText and hidden when empty.
		String viewpoint = data.optString("viewpoint");
		if (StringUtils.isNotEmpty(viewpoint)) {
			countryText.setText(viewpoint);
			countryText.setVisibility(View.VISIBLE);
		} else {
			countryText.setVisibility(View.GONE);
		}
		JSONArray goodsInfo = goodsData.optJSONArray("goods_info");
		// The rows are cleared before inflating one row per entry, each showing its group_content,
		// so a rebind replaces rather than appends.
		if (goodsInfo != null && goodsInfo.length() > 0) {
			goodsInfoLayout.removeAllViews();
			for (int index = 0; index < goodsInfo.length(); index++) {
				JSONObject info = goodsInfo.optJSONObject(index);
				View view = inflater.inflate(
						R.layout.layout_goods_info, null);
				TextView titleText = (TextView) view
						.findViewById(R.id.tv_group_content);
				titleText
						.setText(info.optString("group_content"));
				goodsInfoLayout.addView(view);
			}
			goodsInfoLayout.setVisibility(View.VISIBLE);
		} else {
			goodsInfoLayout.setVisibility(View.GONE);
		}
		JSONObject warnInfo = goodsData.optJSONObject("warn_info");
		// The isNull check catches a JSON null, which optString would otherwise return as the text
		// null.
		if (warnInfo != null && !warnInfo.isNull("group_content")) {
			String warnString = warnInfo.optString("group_content");
			if (!TextUtils.isEmpty(warnString)) {
				warnInfoText.setText(warnString);
				warnInfoText.setVisibility(View.VISIBLE);
			} else {
				warnInfoText.setVisibility(View.GONE);
			}
		} else {
			warnInfoText.setVisibility(View.GONE);
		}
		JSONArray gifts = goodsData.optJSONArray("gift");
		// Each gift is a square a quarter of the banner width, with a 10 dp gap before every gift
		// after the first; FIT_XY stretches the image to fill the square.
		if (gifts != null && gifts.length() > 0) {
			giftsLayout.removeAllViews();
			for (int index = 0; index < gifts.length(); index++) {
				JSONObject gift = gifts.optJSONObject(index);
				ImageView view = new ImageView(activity);
				int width = StringUtils.dpToPx(activity,
						AgentApplication.screenWidth) / 4;
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						0, 0);
				lp.width = width;
				lp.height = width;
				if (index > 0) {
					lp.leftMargin = StringUtils.dpToPx(activity, 10);
				}
				view.setLayoutParams(lp);
				view.setScaleType(ImageView.ScaleType.FIT_XY);
				giftsLayout.addView(view);
				imageHelper
						.displayImage(view, gift.optString("image_url"));
			}
			giftsMainLayout.setVisibility(View.VISIBLE);
		} else {
			giftsMainLayout.setVisibility(View.GONE);
		}
		JSONArray coupons = goodsData.optJSONArray("coupons");
		// At most two coupons are shown, each preceded by a 10 dp spacer, so the row also starts
		// with a gap. For example, five coupons show the first two.
		if (coupons != null && coupons.length() > 0) {
			couponsLayout.removeAllViews();
			int maxCount = 2;
			if (coupons.length() <= maxCount) {
				maxCount = coupons.length();
			}
			for (int i = 0; i < maxCount; i++) {
				JSONObject coupon = coupons.optJSONObject(i);
				TextView tvCoupon = (TextView) inflater.inflate(
						R.layout.layout_coupons, null);
				tvCoupon.setBackgroundResource(R.drawable.bg_coupons);
				tvCoupon.setText(coupon.optString("cpns_name"));
				View placeHolder = new View(activity);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
						0);
				lp.width = StringUtils.dpToPx(activity, 10);
				lp.height = StringUtils.dpToPx(activity, 10);
				placeHolder.setLayoutParams(lp);
				couponsLayout.addView(placeHolder);
				couponsLayout.addView(tvCoupon);
			}
			couponsMainLayout.setVisibility(View.VISIBLE);
		} else {
			couponsMainLayout.setVisibility(View.GONE);
		}
		JSONObject rates = goodsData.optJSONObject("rate");
		if (rates != null) {
			JSONArray rateItems = rates.optJSONArray("items");
			if (rateItems != null && rateItems.length() > 0) {
				// At most 16 ratings are split into pages of four. For example, ten ratings give
				// max 10 and maxPage 3, with pages of 4, 4 and 2, and twenty ratings are cut to 16
				// and give four pages.
				int max = 16;
				if (rateItems.length() <= max) {
					max = rateItems.length();
				}
				int maxPage = max % 4 == 0 ? max / 4 : max / 4 + 1;
				List<Fragment> fragmentList = new ArrayList<Fragment>();
				for (int i = 0; i < maxPage; i++) {
					List<JSONObject> fragmentItems = new ArrayList<JSONObject>();
					for (int j = 0; j < 4; j++) {
						int realIndex = i * 4 + j;
						if (realIndex >= max) {
							break;
						}
						fragmentItems.add(rateItems.optJSONObject(realIndex));
					}
					Fragment fragment = new GoodsGridFragment(
							fragmentItems, imageHelper);
					fragmentList.add(fragment);
				}
				if (fragmentList.size() > 0) {
					ratePanel.setVisibility(View.VISIBLE);
					rateAdapter.setFragments(fragmentList);
					rateIndicator.setCount(fragmentList.size());
					// setOnPageChangeListener replaces the pager's previous listener, so repeated
					// binds keep a single one.
					ratePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

						@Override
						public void onPageSelected(int position) {
							rateIndicator.setSelected(position);
						}

						@Override
						public void onPageScrollStateChanged(int state) {
						}

						@Override
						public void onPageScrolled(int position, float positionOffset,
								int positionOffsetPixels) {
						}

					});
				} else {
					ratePanel.setVisibility(View.GONE);
				}
			} else {
				ratePanel.setVisibility(View.GONE);
			}
		} else {
			ratePanel.setVisibility(View.GONE);
		}
		JSONObject brandLink = goodsData.optJSONObject("brand_link");
		if (brandLink != null) {
			// One BrandLinkFragment per brand entry. The page indicator appears only when there is
			// more than one page to swipe.
			JSONArray brandArray = brandLink.optJSONArray("brand");
			if (brandArray != null && brandArray.length() > 0) {
				brandLinkFragments.clear();
				for (int index = 0; index < brandArray.length(); index++) {
					JSONObject brandObject = brandArray.optJSONObject(index);
					BrandLinkFragment fragment = new BrandLinkFragment(
							brandObject, imageHelper);
					brandLinkFragments.add(fragment);
				}
				brandLinkAdapter.setFragments(brandLinkFragments);
				if (brandLinkFragments.size() > 1) {
					brandLinkIndicator.setCount(brandLinkFragments.size());
					brandLinkPager
							.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
								@Override
								public void onPageSelected(int position) {
									brandLinkIndicator.setSelected(position);
								}

								@Override
								public void onPageScrollStateChanged(int state) {
								}

								@Override
								public void onPageScrolled(int position,
										float positionOffset,
										int positionOffsetPixels) {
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
		// Missing cheap_warn counts as no alert, so a tap then sends the add request.
		hasPriceAlert = goodsData.optBoolean("cheap_warn", false);
		// Hiding the empty view last means it only disappears after a bind that reached this
		// point.
		emptyView.setVisibility(View.GONE);
		// When the item's three_flag is yes, the selected product is fetched, and
		// SkuProductRequest then redraws price, name, weight and shipping from that product.
		if(!TextUtils.isEmpty(threeFlag) && "yes".equals(threeFlag) && !TextUtils.isEmpty(selectedSkuId)) {
			ApiClient.execute(new ApiTask(), new SkuProductRequest(selectedSkuId, false));
		}
	}

	public String getSelectedSkuId() {
		return selectedSkuId;
	}
	
	/**
	 * Returns an empty string until a gallery has been built.
	 */
	public String getFirstImageUrl() {
		if (bigImageUrls.size() > 0) {
			return bigImageUrls.get(0);
		}
		return "";
	}

	/**
	 * May be null before the page loads or when no sku is marked default.
	 */
	public JSONObject getSelectedSku() {
		return selectedSku;
	}

	/**
	 * Dispatches every click registered with this. Any id not listed here goes to the base class.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_brand_logo:
		case R.id.tv_brand_name:
		case R.id.tv_brand_desc:
		case R.id.rl_big_brand:
			openBrandPage();
			break;
		
		case R.id.rl_comment_title:
			openCommentPage();
			break;
		
		case R.id.ll_coupons_main:
			openStorehousePage();
			break;
		
		case R.id.btn_go_to_intro:
			// Uses detailActivity directly, with no null check as there is in
			// onPullToRefreshBottom.
			detailActivity.selectTab(1);
			break;

		case R.id.btn_see_all_viewpoint:
			toggleViewpoint(viewpointExpanded);
			break;
			
		case R.id.select_sp:
			// The popup gets the full sku array, the current sku and the item's sizeImg. It
			// reports back to onSpecSelected and reads skuSelectionMap through getSpecValueMap.
			// Nothing opens when there are no skus.
			if (skuArray != null && skuArray.length() > 0) {
			    String sizeImg = goodsData.optString("sizeImg");
				SpecDetailPopup specDetailPopup = new SpecDetailPopup(
						activity, activity, skuArray, selectedSku, sizeImg);
				specDetailPopup.setSelectListener(this);
				specDetailPopup.setSpecMapProvider(this);
				specDetailPopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
			break;
		
		case R.id.tv_price_alert:
			// The stored flag, not the button state, decides which request is sent.
			if (hasPriceAlert) {
				removePriceAlert();
			} else {
				addPriceAlert();
			}
			break;
			
		case R.id.tv_fee_msg:
			showTaxInfo();
			break;

		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * Needs the item's brand object. It opens AgentActivity with code 353, the brand name as title
	 * and the brand id, and does nothing before the page has loaded.
	 */
	private void openBrandPage() {
		JSONObject jsonItem = goodsData.optJSONObject("item");
		if(jsonItem == null) {
			return;
		}
		JSONObject brandObject = jsonItem.optJSONObject("brand");
		if (brandObject != null) {
			activity.startActivity(AgentActivity
					.newIntent(activity, 353)
					.putExtra("com.drararia.westore.EXTRA_TITLE",
							brandObject.optString("brand_name"))
					.putExtra("com.drararia.westore.DETAIL_BRAND",
							brandObject.optString("brand_id")));
		}
	}
	
	/**
	 * Opens the comment list with code 149 for the item's iid. It requires both the page data and
	 * at least one loaded comment.
	 */
	private void openCommentPage() {
		JSONObject data = goodsData.optJSONObject("item");
		if(data == null || commentCount < 1) {
			return;
		}
        activity.startActivity(AgentActivity
                .newIntent(activity, 149)
                .putExtra("com.drararia.westore.EXTRA_VALUE",
                        data.optString("iid")));
	}
	
	/**
	 * Opens code 150 with the item's storehouse_id. A JSON null or an empty id stops it, since
	 * optString would turn a JSON null into the text null.
	 */
	private void openStorehousePage() {
		JSONObject data = goodsData.optJSONObject("item");
		if(data == null || data.isNull("storehouse_id") || TextUtils.isEmpty(data.optString("storehouse_id"))) {
			return;
		}
        activity.startActivity(AgentActivity
                .newIntent(activity, 150)
                .putExtra("com.drararia.westore.EXTRA_VALUE",
                        data.optString("storehouse_id")));
	}
	
	/**
	 * With folded true the text grows to its full height, lineHeight times lineCount, and the
	 * button shows minus; otherwise it shrinks to two lines and shows plus. targetHeight is a
	 * change, not an end height. For example, starting at 40 px with 20 px lines and 5 lines gives
	 * +60, animating from 40 to 100 px.
	 */
	private void toggleViewpoint(final boolean folded) {
		if (viewpointText == null) {
			return;
		}
		viewpointExpanded = !(folded);
		// Clearing first stops a running animation, so the new one starts from the height actually
		// on screen.
		viewpointText.clearAnimation();
		final int targetHeight;
		final int startHeight = viewpointText.getHeight();
		if (folded) {
			targetHeight = viewpointText.getLineHeight()
					* viewpointText.getLineCount() - startHeight;
			viewpointToggleButton.setImageResource(R.drawable.icon_minus);
		} else {
			targetHeight = viewpointText.getLineHeight() * 2 - startHeight;
			viewpointToggleButton.setImageResource(R.drawable.icon_plus);
		}
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				// interpolatedTime runs from 0 to 1 over the 200 ms, so the height moves linearly
				// from startHeight to startHeight plus targetHeight.
				viewpointText
						.setHeight((int) (startHeight + (targetHeight)
								* interpolatedTime));
			}
		};
		animation.setDuration(200);
		viewpointText.startAnimation(animation);
	}

	private void addPriceAlert() {
		// Uses the page's top-level product_id, not selectedSkuId, so the alert follows the
		// product the page opened with, whatever sku is chosen later.
		if (goodsData == null || goodsData.isNull("product_id")) {
			return;
		}
		String productId = goodsData.optString("product_id");
		if (!TextUtils.isEmpty(productId)) {
			ApiClient.execute(new ApiTask(),
					new AddPriceAlertRequest(productId));
		}
	}

	/**
	 * On a response that checkResponse accepts, only the flag is set; no message is shown and the
	 * button icon is left as it was.
	 */
	class AddPriceAlertRequest implements ApiCallback {
		String productId;

		public AddPriceAlertRequest(String productId) {
			this.productId = productId;
		}

		@Override
		public void onResponse(String responseString) {
			try {
				JSONObject responseObject = new JSONObject(responseString);
				if (ApiClient.checkResponse(activity, responseObject)) {
					JSONObject data = responseObject.optJSONObject("data");
					hasPriceAlert = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public ApiRequest buildRequest() {
			// Calls the add_cheap_warn method with the product id as its single parameter.
			ApiRequest result = new ApiRequest(
					"mobileapi.member.add_cheap_warn").addParam("product_id", productId);
			return result;
		}
	}

	/**
	 * Mirrors addPriceAlert with the same product_id rule.
	 */
	private void removePriceAlert() {
		if (goodsData == null || goodsData.isNull("product_id")) {
			return;
		}
		String productId = goodsData.optString("product_id");
		if (!TextUtils.isEmpty(productId)) {
			ApiClient.execute(new ApiTask(),
					new RemovePriceAlertRequest(productId));
		}
	}

	/**
	 * Clears the flag and shows a success toast when checkResponse accepts. A body that fails to
	 * parse shows the failure toast and leaves the flag as it was.
	 */
	class RemovePriceAlertRequest implements ApiCallback {
		String productId;

		public RemovePriceAlertRequest(String productId) {
			this.productId = productId;
		}

		@Override
		public void onResponse(String responseString) {
			try {
				JSONObject responseObject = new JSONObject(responseString);
				if (ApiClient.checkResponse(activity, responseObject)) {
					hasPriceAlert = false;
					Toast.makeText(activity, "取消提醒成功", Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(activity, "订阅提醒失败", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public ApiRequest buildRequest() {
			ApiRequest result = new ApiRequest(
					"mobileapi.member.delete_cheap_warn").addParam("product_id", productId);
			return result;
		}
	}
	
	/**
	 * Shows the item's cess text in a popup anchored to the bottom of the scroll view; nothing
	 * happens before the page has loaded.
	 */
	private void showTaxInfo() {
		if (goodsData == null || goodsData.isNull("item")) {
			return;
		}
		JSONObject itemObject = goodsData.optJSONObject("item");
		if (itemObject != null) {
			String taxInfo = itemObject.optString("cess");
			AlertPopup alert = new AlertPopup(activity, "税费", taxInfo);
			alert.showAtLocation(scrollView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}

	/**
	 * The count shown is the length of the returned array, while only the first two entries are
	 * drawn. For example, seven comments show (7) and two cards, and an empty array shows (0) with
	 * the comment area hidden.
	 */
	class CommentListRequest implements ApiCallback {

		@SuppressLint("SetTextI18n")
		@Override
		public void onResponse(String responseString) {
            // Late responses after onDestroyView() are ignored, as in GoodsPageRequest.
            if (viewDestroyed) {
                return;
            }
			try {
				JSONObject responseObject = new JSONObject(responseString);
				if (ApiClient.checkResponse(activity, responseObject)) {
					JSONArray data = responseObject.optJSONArray("data");
					if (data != null) {
						int defaultMax = data.length();
						commentCount = defaultMax;
						commentCountText.setText("(" + commentCount + ")");
						// Hidden first; showComments shows it again only when at least one comment
						// exists.
						commentContentLayout.setVisibility(View.GONE);
						List<JSONObject> comments = new ArrayList<JSONObject>();
						if (defaultMax > 0) {
							comments.add(data.optJSONObject(0));
							if(data.length() > 1) {
							    comments.add(data.optJSONObject(1));
							}
						}
						if (comments.size() > 0) {
							showComments(comments);
						} else {
							commentCountText.setText("(0)");
							commentContentLayout.setVisibility(View.GONE);
						}
					} else {
						commentCountText.setText("(0)");
						commentContentLayout.setVisibility(View.GONE);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				commentCountText.setText("(0)");
				commentContentLayout.setVisibility(View.GONE);
			}
		}

		@Override
		public ApiRequest buildRequest() {
			// Requests the comments by goodsId alone, which is why this can start together with
			// the page request.
			ApiRequest result = new ApiRequest(
					"mobileapi.goods.getcomment").addParam("goods_id", goodsId);
			return result;
		}

	}

	/**
	 * The first comment always gets the first card. The second card is filled only when exactly
	 * two are passed, which is all the caller ever passes. Each card's image view is removed when
	 * its comment has no image URL.
	 */
	private void showComments(List<JSONObject> comments) {
		if (comments.size() > 0) {
			JSONObject comment = comments.get(0);
			commentContentLayout.setVisibility(View.VISIBLE);
			commentOneLayout.setVisibility(View.VISIBLE);
			String memberName = comment.optString("name");
			String commentTime = comment.optString("created");
			commentTitleOne.setText(memberName);
			commentTimeOne.setText(commentTime);
			commentInfoOne.setText(comment.optString("content"));
			String imageUrl = comment.optString("image");
			if (!TextUtils.isEmpty(imageUrl)) {
				commentImageOne.setVisibility(View.VISIBLE);
				imageHelper.displayImage(commentImageOne, imageUrl);
			} else {
				commentImageOne.setVisibility(View.GONE);
			}
			if (comments.size() == 2) {
				comment = comments.get(1);
				commentTwoLayout.setVisibility(View.VISIBLE);
				memberName = comment.optString("name");
				commentTime = comment.optString("created");
				commentTitleTwo.setText(memberName);
				commentTimeTwo.setText(commentTime);
				commentInfoTwo.setText(comment.optString("content"));
				imageUrl = comment.optString("image");
				if (!TextUtils.isEmpty(imageUrl)) {
					commentImageTwo.setVisibility(View.VISIBLE);
					imageHelper.displayImage(commentImageTwo, imageUrl);
				} else {
					commentImageTwo.setVisibility(View.GONE);
				}
			} else {
				commentTwoLayout.setVisibility(View.GONE);
			}
		} else {
			commentContentLayout.setVisibility(View.GONE);
		}
	}

	public JSONObject getGoodsData() {
		return goodsData;
	}

	/**
	 * Finds the sku whose sku_id matches; when several match, the last wins, and when none do,
	 * selectedSku keeps its previous value. updateSkuFromProduct runs before the id is recorded
	 * below, so only the first selection of an id caches product fields into skuArray.
	 */
	@Override
	public void onSpecSelected(String skuId, JSONObject product) {
		selectedSkuId = skuId;
		for (int index = 0; index < skuArray.length(); index++) {
			JSONObject itemSku = skuArray.optJSONObject(index);
			if (selectedSkuId.equals(itemSku.optString("sku_id"))) {
				selectedSku = itemSku;
			}
		}
		if (product != null) {
			updateSkuInfo(product);
			updateSkuFromProduct(product);
		}
		// Every sku id ever picked stays in skuSelectionMap. The popup reads the map through
		// getSpecValueMap, and the map is emptied only in onDestroyView().
		skuSelectionMap.put(skuId, "selected");
		if (skuSelectListener != null) {
			skuSelectListener.onSkuSelected(skuId);
		}
	}

	/**
	 * Expects selectedSku to be set, since it first copies the product's store into it. It then
	 * redraws the gallery, spec value, prices, name, weight and shipping from this product, and
	 * passes three_post_flag to the post-flag listener.
	 */
	public void updateSkuInfo(JSONObject skuObject) {
		try {
			selectedSku.put("store", skuObject.optString("store"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray specs = skuObject.optJSONArray("spec_desc");
		ArrayList<String> bigImages = new ArrayList<String>();
		Map<String, String> urls = new HashMap<String, String>();
		// Here spec_goods_images holds objects with a big_url, not plain strings as in the item's
		// skus. The map removes duplicates: for example, images a, b, a, c give a, b, c, stopping
		// at six.
		if (specs != null && specs.length() > 0) {
			String specValue = "";
			for (int index = 0; index < specs.length(); index++) {
				JSONObject specObject = specs.optJSONObject(index);
				if (index == 0) {
					specValue = specObject.optString("spec_value");
				} else {
					specValue += "," + specObject.optString("spec_value");
				}
				JSONArray images = specObject
						.optJSONArray("spec_goods_images");
				if (images != null && images.length() > 0) {
					for (int imageIndex = 0; imageIndex < images.length(); imageIndex++) {
						JSONObject image = images.optJSONObject(imageIndex);
						if (urls.size() < MAX_IMAGE_COUNT
								&& !urls.containsKey(image
										.optString("big_url"))) {
							bigImages.add(image
									.optString("big_url"));
							urls.put(
									image.optString("big_url"),
									image.optString("big_url"));
						}
					}
				}
			}
			// The gallery is replaced only when the product brought images; otherwise the previous
			// pages stay.
			if (bigImages.size() > 0) {
				bigImageUrls.clear();
				bigImageUrls.addAll(bigImages);
				galleryItems.clear();
				for (int i = 0; i < bigImages.size(); i++) {
					BigImageFragment fragment = new BigImageFragment(
							bigImages.get(i));
					galleryItems.add(fragment);
				}
				bigImageIndicator.setCount(galleryItems.size());
				imageAdapter.setItems(galleryItems);
				bigImagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int index) {
						bigImageIndicator.setSelected(index);
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {

					}

					@Override
					public void onPageScrollStateChanged(int state) {

					}
				});
			}
			String spec1 = "";
			if (!TextUtils.isEmpty(spec1)) {
				specNameText.setText("");
			}
			if (!TextUtils.isEmpty(specValue)) {
				specValueText.setText(specValue);
			}
		}
		priceText.setText(skuObject.optString("price"));
		// The market line is set from mktprice here, without the parse and strike-through logic
		// used in bindGoodsPage.
		marketPriceText.setText("￥" + skuObject.optString("mktprice"));
		if ("true".equals(skuObject.optString("three_post_flag"))) {
			questionButton.setVisibility(View.GONE);
		} else {
			questionButton.setVisibility(View.VISIBLE);
		}
		String threeFlag = skuObject.optString("three_post_flag");
		if (postFlagListener != null) {
			postFlagListener.onPostFlagChanged(threeFlag);
		}
		if ("yes".equals(skuObject.optString("three_flag"))
				&& StringUtils.isNotEmpty(skuObject.optString("three_price"))
				&& StringUtils.isNotEmpty(skuObject
						.optString("three_currency_type"))) {
			if("true".equals(skuObject.optString("three_price_display"))) {
			    foreignPriceText.setText("("
				+ skuObject.optString("three_currency_type")
				+ skuObject.optString("three_price") + ")");
			    foreignPriceText.setVisibility(View.VISIBLE);
			} else {
				foreignPriceText.setVisibility(View.GONE);
			}
		} else {
			foreignPriceText.setVisibility(View.GONE);
		}
		goodsNameText.setText(skuObject.optString("name"));
		double weight = 0;
		try {
			weight = Double.valueOf(skuObject.optString("weight"));
		} catch (NumberFormatException e) {
		}
		weightText.setText(StringUtils.formatPrice(weight) + "kg");
		String shippingPrice = skuObject.optString("shipping_price");
		// Same shipping rules as bindGoodsPage: exactly 0 means free and hides the block, an empty
		// value shows a fixed 10.00.
		if (StringUtils.isNotEmpty(shippingPrice) && !"0".equals(shippingPrice)) {
			shippingPriceText.setText("运费：￥ " + shippingPrice);
			shippingInfoView.setVisibility(View.VISIBLE);
		} else if ("0".equals(shippingPrice)) {
			shippingInfoView.setVisibility(View.GONE);
			shippingPriceText.setText("运费：包邮");
		} else {
			shippingInfoView.setVisibility(View.VISIBLE);
			shippingPriceText.setText("运费：￥ 10.00");
		}
	}

	/**
	 * Returns the live map itself, so the popup reads the current selections and any change it
	 * makes is seen here.
	 */
	@Override
	public Map<String, String> getSpecValueMap() {
		return skuSelectionMap;
	}

	public void setSkuSelectListener(SkuSelectListener listener) {
		skuSelectListener = listener;
	}

	public interface SkuSelectListener {
		public void onSkuSelected(String skuId);
	}

	/**
	 * Caches product fields into the matching skuArray entry, with mktprice stored as market_price
	 * and the spec_desc array carried over, so later reads of that sku see the fetched values. Ids
	 * already in skuSelectionMap are skipped. A JSONException from put stops the loop and is only
	 * logged.
	 */
	private void updateSkuFromProduct(JSONObject product) {
		if (product == null) {
			return;
		}
		try {
			String selectedId = product.optString("product_id");
			if (skuSelectionMap.containsKey(selectedId)) {
				return;
			}
			for (int index = 0; index < skuArray.length(); index++) {
				JSONObject skuObject = skuArray.optJSONObject(index);
				if (StringUtils.isNotEmpty(skuObject.optString("sku_id"))
						&& selectedId.equals(skuObject.optString("sku_id"))) {
					skuObject.put("price", product.optString("price"));
					skuObject.put("market_price", product
							.optString("mktprice"));
					skuObject.put("name", product.optString("name"));
					skuObject.put("store", product.optString("store"));
					skuObject
							.put("weight", product.optString("weight"));
					skuObject.put("three_price", product
							.optString("three_price"));
					skuObject.put(
							"spec_desc",
							product.optJSONArray("spec_desc"));
					skuObject.put("three_currency_type",
							product.optString("three_currency_type"));
					skuObject.put("shipping_price",
							product.optString("shipping_price"));
					skuArray.put(index, skuObject);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the whole page by iid. On an accepted response it replaces goodsData, notifies the
	 * three-flag and data-loaded listeners, and then binds the views.
	 */
	class GoodsPageRequest implements ApiCallback {
		private boolean forceRefresh = true;

		public GoodsPageRequest(boolean forceRefresh) {
			this.forceRefresh = forceRefresh;
		}

		@Override
		public void onResponse(String responseString) {
			// Runs before the destroyed check, so it happens even for a response that is then
			// ignored.
			onPageHidden();
            // Responses that arrive after onDestroyView() has set viewDestroyed are dropped, so they never
            // touch views of a destroyed layout.
            if (viewDestroyed) {
                return;
            }
			try {
				JSONObject responseObject = new JSONObject(responseString);
				if (ApiClient.checkResponse(activity, responseObject)) {
					goodsData = responseObject.optJSONObject("data");
					
					// The listener gets the page's top-level three_flag, whereas bindGoodsPage
					// decides on the product request with the item's own three_flag.
					String threeFlag = goodsData.optString("three_flag");
					if (threeFlagListener != null) {
						threeFlagListener.onThreeFlagChanged(threeFlag);
					}
					if (dataLoadedListener != null) {
						dataLoadedListener.onDataLoaded();
					}
					bindGoodsPage();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public ApiRequest buildRequest() {
			ApiRequest result = new ApiRequest(
					"mobileapi.goods.get_goods_page1").addParam("iid", goodsId);
			return result;
		}
	}

	/**
	 * Fetches one product by id through get_products_byspec and redraws price, name, weight and
	 * shipping from it, following the same rules as updateSkuInfo.
	 */
	class SkuProductRequest implements ApiCallback {
		private String productId;
		private boolean includeDetail = true;

		public SkuProductRequest(String productId) {
			this.productId = productId;
		}
		
		public SkuProductRequest(String productId, boolean includeDetail) {
			this.productId = productId;
			this.includeDetail = includeDetail;
		}

		@Override
		public void onResponse(String responseString) {
            // Late responses after onDestroyView() are ignored, as in GoodsPageRequest.
            if (viewDestroyed) {
                return;
            }
			try {
				// The loading listener is told when the response arrives, before it is parsed.
				if(loadingListener != null) {
				    loadingListener.onLoadStart();
				}
				JSONObject responseObject = new JSONObject(responseString);
				if (ApiClient.checkResponse(getContext(), responseObject)) {
					JSONObject output = responseObject.optJSONObject("data");
					// Requires selectedSku to be set; bindGoodsPage sends this request whether or
					// not a default sku was found.
					selectedSku.put("store", output.optString("store"));
					JSONArray specs = output.optJSONArray("spec_desc");
					ArrayList<String> bigImages = new ArrayList<String>();
					Map<String, String> urls = new HashMap<String, String>();
					if (specs != null && specs.length() > 0) {
						String specValue = "";
						for (int index = 0; index < specs.length(); index++) {
							JSONObject specObject = specs.optJSONObject(index);
							if (index == 0) {
								specValue = specObject.optString("spec_value");
							} else {
								specValue += ","
										+ specObject.optString("spec_value");
							}
							JSONArray images = specObject
									.optJSONArray("spec_goods_images");
							if (images != null && images.length() > 0) {
								for (int imageIndex = 0; imageIndex < images
										.length(); imageIndex++) {
									JSONObject image = images
											.optJSONObject(imageIndex);
									if (urls.size() < MAX_IMAGE_COUNT
											&& !urls.containsKey(image
													.optString("big_url"))) {
										bigImages.add(image
												.optString("big_url"));
										urls.put(
												image.optString("big_url"),
												image.optString("big_url"));
									}
								}
							}
						}
						String spec1 = "";
						if (!TextUtils.isEmpty(spec1)) {
							specNameText.setText("");
						}
						if (!TextUtils.isEmpty(specValue)) {
							specValueText.setText(specValue);
						}
					}
					priceText.setText(output.optString("price"));
					marketPriceText.setText("￥"
							+ output.optString("mktprice"));
					// The question button follows the stored sku's three_post_flag, while the
					// other fields use the fetched product.
					if ("true".equals(selectedSku.optString("three_post_flag"))) {
						questionButton.setVisibility(View.GONE);
					} else {
						questionButton.setVisibility(View.VISIBLE);
					}
					if ("yes".equals(output.optString("three_flag"))
							&& StringUtils.isNotEmpty(output.optString("three_price"))
							&& StringUtils.isNotEmpty(output
									.optString("three_currency_type"))) {
						if("true".equals(output.optString("three_price_display"))) {
						    foreignPriceText.setText("("
							+ output.optString("three_currency_type")
							+ output.optString("three_price") + ")");
						    foreignPriceText.setVisibility(View.VISIBLE);
						} else {
							foreignPriceText.setVisibility(View.GONE);
						}
					} else {
						foreignPriceText.setVisibility(View.GONE);
					}
					goodsNameText.setText(output.optString("name"));
					double weight = 0;
					try {
						weight = Double.valueOf(output.optString("weight"));
					} catch (NumberFormatException e) {
					}
					weightText.setText(StringUtils.formatPrice(weight) + "kg");
					String shippingPrice = output.optString("shipping_price");
					// Same shipping rules as bindGoodsPage: exactly 0 means free and hides the
					// block, an empty value shows a fixed 10.00.
					if (StringUtils.isNotEmpty(shippingPrice) && !"0".equals(shippingPrice)) {
						shippingPriceText.setText("运费：￥ " + shippingPrice);
						shippingInfoView.setVisibility(View.VISIBLE);
					} else if ("0".equals(shippingPrice)) {
						shippingInfoView.setVisibility(View.GONE);
						shippingPriceText.setText("运费：包邮");
					} else {
						shippingInfoView.setVisibility(View.VISIBLE);
						shippingPriceText.setText("运费：￥ 10.00");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public ApiRequest buildRequest() {
			ApiRequest result = new ApiRequest(
					"mobileapi.goods.get_products_byspec").addParam("product_id",
					productId);
			return result;
		}
	}

	/**
	 * The listener receives the three_post_flag of each product passed to updateSkuInfo.
	 */
	public void setPostFlagListener(PostFlagListener listener) {
		postFlagListener = listener;
	}

	public interface PostFlagListener {
		public void onPostFlagChanged(String postFlag);
	}
	
	/**
	 * The listener is called when a SkuProductRequest response arrives.
	 */
	public void setLoadingListener(LoadStartListener listener) {
		loadingListener = listener;
	}

	public interface LoadStartListener {
		public void onLoadStart();
	}
	
	/**
	 * The listener receives the page's top-level three_flag from each accepted page response.
	 */
	public void setThreeFlagListener(ThreeFlagListener listener) {
		threeFlagListener = listener;
	}
	
	public interface ThreeFlagListener {
		public void onThreeFlagChanged(String threeFlag);
	}

	/**
	 * Left empty; the view is built in onCreateView and wired in onViewCreated.
	 */
	@Override
	public void createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
	}
}
