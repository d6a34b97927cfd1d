/*
 * Shows one group-buy order: the members who joined, how many people are still needed, the order's
 * status, and a live countdown to the end time, with goods-detail binding alongside. onViewCreated
 * finds the views, sends the group detail request with the password, and starts a thread that
 * posts message 1 once a second. GroupDetailCallback fills the views, sets the remain* fields and
 * installs the handler that ticks and renders them. The same fragment binds goods data, SKU
 * choices, comments and price alerts from other callbacks. All of these share goodsJson,
 * selectedSku, skuArray, the banner lists and the paused flag.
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
import android.view.Window;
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
 * Besides its listener interfaces, the class is passed as the click listener for its own views, so
 * every tap arrives in onClick and is routed by view id.
 */
public class GroupBuyDetailFragment2 extends BaseFragment2
		implements DetailMainRefreshScrollView.OnScrollChangedListener, Pullable, SpecSelectPopup.OnSkuSelectedListener {

	/**
	 * The system re-creates fragments through this no-argument constructor. detailHost then stays
	 * null until setDetailHost is called, and loadMore does nothing until then.
	 */
	public GroupBuyDetailFragment2() {

	}

	/**
	 * Keeps the tab host used by loadMore and the intro button. A fragment the system re-creates
	 * does not go through this constructor, so the host has to be supplied again through
	 * setDetailHost.
	 */
	@SuppressLint("ValidFragment")
	public GroupBuyDetailFragment2(GoodDetailTabs pa) {
		detailHost = pa;

	}

	protected WeakReference<View> viewRef;
	private GoodDetailTabs detailHost = null;
	private LayoutInflater inflater = null;

	private ItemFragmentPagerAdapter imagePagerAdapter = null;
	private TextView loadStateText = null;
	private JSONObject goodsJson = null;
	private ImageView brandLogo = null;
	private TextView brandNameText = null;

	/**
	 * Taken from the application in onCreateView. It loads remote images into views through
	 * displayImage(view, url) for brand logos, gifts, comments and grids.
	 */
	private AppSession imageLoader = null;
	private ViewPager bannerPager = null;

	private TextView priceText = null;
	private TextView threePriceText = null;
	private TextView marketPriceText = null;

	private DetailMainRefreshScrollView scrollView = null;
	private TextView titleText = null;
	private ImageView coupon = null;
	private TextView viewpointText = null;
	private LinearLayout goodsInfoLayout = null;
	private TextView warnText = null;
	private LinearLayout giftLayout = null;
	private LinearLayout couponLayout = null;
	private LinearLayout couponSection = null;
	private LinearLayout giftSection = null;
	private TextView descText = null;
	private ImageView expandIcon = null;
	/**
	 * Holds the description's expand state. onClick passes it to toggleDescription, which flips it
	 * before animating.
	 */
	private boolean expanded = false;
	private TextView commentCountText = null;
	private ImageView brandLogoBig = null;
	private TextView brandNameBig = null;

	private CustomViewPager rateViewPager = null;
	private LinearLayout rateSection = null;

	private FragmentListPagerAdapter rateAdapter = null;
	private List<Fragment> rateFragments = null;
	private ImageView brandLogo2 = null;
	private TextView brandName = null;

	private CustomViewPager brandViewPager = null;
	private FragmentListAdapter brandAdapter = null;
	private List<Fragment> brandFragments = null;
	private LinearLayout brandSection = null;
	private GoodsLoadListener loadListener = null;
	private ImageView brandLogo3 = null;
	private TextView brandInfo = null;
	/**
	 * Decides whether a tap on the price-alert view adds or removes the alert. It is loaded from
	 * cheap_warn and updated only after a successful add or delete response.
	 */
	private boolean cheapWarn = false;
	private LinearLayout commentLayout = null;
	private LinearLayout commentLayoutAlt = null;
	private LinearLayout secondCommentLayout = null;
	private TextView firstCommentName = null;
	private TextView secondCommentName = null;

	private TextView firstCommentContent = null;
	private TextView secondCommentContent = null;
	private ImageView firstCommentImage = null;
	private ImageView secondCommentImage = null;
	private TextView firstCommentTime = null;
	private TextView secondCommentTime = null;
	private ScrollListener scrollListener = null;
	private int topCount = 2;
	private ViewPagerIndicator bannerIndicator = null;
	private ViewPagerIndicator rateIndicator = null;
	private ViewPagerIndicator brandIndicator = null;
	private LinearLayout comments = null;
	/**
	 * Set from the size of the comment response. openComments does nothing while it is below 1.
	 */
	private int commentCount = 0;
	private RelativeLayout emptyView = null;
	private ImageView brandGoodsImage1 = null;
	private ImageView brandGoodsImage2 = null;
	/**
	 * Starts as the default SKU from bindGoodsDetail and is replaced by onSkuSelected.
	 * SpecProductCallback writes into it, so it must be non-null before such a response arrives.
	 */
	private JSONObject selectedSku = null;
	private JSONArray skuArray = null;
	private TextView weightText = null;
	private TextView countryText = null;
	private TextView storehouseText = null;
	private TextView shippingFeeText = null;
	private TextView specNameText = null;
	private TextView specValueText = null;

	/**
	 * Banner image URLs, capped at MAX_IMAGE_COUNT. The first entry is what getFirstImageUrl
	 * returns, and the list is only replaced when a new source yields at least one URL.
	 */
	private ArrayList<String> imageUrls = new ArrayList<String>();
	private List<BigImageFragment> bannerItems = new ArrayList<BigImageFragment>();
	private SkuChangeListener skuChangeListener = null;
	/**
	 * Set while the fragment is paused. The goods, comment and spec callbacks return at once while
	 * it is true, so a response that lands during a pause is dropped, not deferred.
	 */
	private boolean paused = false;
	private ImageView previewImage = null;

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	/**
	 * Interrupting the countdown thread wakes it from Thread.sleep with InterruptedException,
	 * which breaks its loop. If the interrupt lands while the thread is between sleeps, the next
	 * sleep throws at once.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (countdownThread != null) {
			countdownThread.interrupt();
		}
	}

	/**
	 * The remaining time split into parts. tickCountdown decrements them on the handler's thread,
	 * once for each message the countdown thread sends.
	 */
	private int remainDays, remainHours, remainMinutes, remainSeconds;
	/**
	 * Milliseconds left, from an end time and a system time given in seconds. For example, an end
	 * 3600 s after the system time gives 3,600,000.
	 */
	private long millis;
	/**
	 * Loop condition of the countdown thread. A handler clears it when the countdown reaches its
	 * end.
	 */
	private boolean isRun = true;
	/**
	 * Read from the is_show extra and false when that extra is absent.
	 */
	private boolean showOnly = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_group_status_main, null);
		// The avatar drawable stands in while loading, for an empty URI and on failure. RGB_565
		// stores two bytes per pixel instead of four.
		options4Pic = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.account_avatar)
				.showImageForEmptyUri(R.drawable.account_avatar).showImageOnFail(R.drawable.account_avatar)
				.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// The intent is read only when goodsId or password is not yet set according to
		// StringUtils.isNotEmpty. Both extras must be present, or neither field changes.
		if (!StringUtils.isNotEmpty(goodsId) || !StringUtils.isNotEmpty(password)) {
			Intent intent = activity.getIntent();
			if (intent.hasExtra("goods_id") && intent.hasExtra("password")) {
				goodsId = intent.getStringExtra("goods_id");
				password = intent.getStringExtra("password");
			}
		}
		showOnly = activity.getIntent().getBooleanExtra("is_show", false);
		// This runs after the block above, so goodsId ends up as the EXTRA_CLASS_ID extra, which
		// is null when that extra is missing. A group detail response may replace it again.
		goodsId = this.getActivity().getIntent().getStringExtra("com.drararia.westore.EXTRA_CLASS_ID");
		goodsJson = new JSONObject();
		imageLoader = ((AgentApplication) activity.getApplication()).getAppSession();
		// Kept for inflating goods-info, coupon and member rows later, after the view exists.
		this.inflater = LayoutInflater.from(activity);
		return view;
	}

	/**
	 * The listener is told that goods data has arrived before the views are bound to it.
	 */
	public void setLoadListener(GoodsLoadListener loadListener) {
		this.loadListener = loadListener;
	}

	/**
	 * Scrolls the inner ScrollView of the pull-to-refresh wrapper. It does nothing before
	 * onViewCreated has found the wrapper.
	 */
	public void scrollToTop() {
		if (scrollView != null) {
			((ScrollView) scrollView.getRefreshableView()).scrollTo(0, 0);
		}
	}

	/**
	 * Returns 0 until onViewCreated has assigned scrollView.
	 */
	public float getScrollOffset() {
		if (scrollView != null) {
			return scrollView.getScrollY();
		}
		return 0;
	}

	/**
	 * 基本信息
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		scrollView = (DetailMainRefreshScrollView) view.findViewById(R.id.scroll_view);

		// The fragment receives scroll changes and forwards them to ScrollListener through
		// onScrollChanged.
		scrollView.setOnScrollChanged(this);
		scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// A pull from the bottom completes the refresh and switches the host to tab 1. A
				// pull from the top only ends the refresh, so nothing is reloaded.
				if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
					loadMore();
				} else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					finishRefresh();
				}
			}
		});

		loadStateText = (TextView) view.findViewById(R.id.loadstate);
		// The hint starts as "pull up for picture-and-text details". showPullUpHint and
		// showReleaseHint swap it while the user pulls.
		loadStateText.setText("上拉查看图文详情");

		priceText = (TextView) view.findViewById(R.id.tv_price);
		marketPriceText = (TextView) view.findViewById(R.id.tv_market_price);

		emptyView = (RelativeLayout) view.findViewById(R.id.empty_view);
		// Starts hidden. The group request's buildRequest shows it, and a successful response
		// hides it again.
		emptyView.setVisibility(View.GONE);

		// 团购相关的控件

		dayText = (TextView) view.findViewById(R.id.day);
		hourText = (TextView) view.findViewById(R.id.hour);
		minuteText = (TextView) view.findViewById(R.id.minute);
		secondText = (TextView) view.findViewById(R.id.second);

		playGoLayout = (LinearLayout) view.findViewById(R.id.play_go);
		playToLayout = (RelativeLayout) view.findViewById(R.id.play_to);
		// Both areas route through onClick to showGroupRuleDialog.
		playGoLayout.setOnClickListener(this);
		playToLayout.setOnClickListener(this);

		timeLastLayout = (LinearLayout) view.findViewById(R.id.time_last);

		groupNameText = (TextView) view.findViewById(R.id.tv_group_purchase_name);
		memberCountText = (TextView) view.findViewById(R.id.tv_member_count);
		groupPicImage = (ImageView) view.findViewById(R.id.iv_group_purchase_pic);
		membersLayout = (LinearLayout) view.findViewById(R.id.ll_members);
		pendingLabelText = (TextView) view.findViewById(R.id.text_fing);
		ingText = (TextView) view.findViewById(R.id.text_ing);
		failLayout = (LinearLayout) view.findViewById(R.id.text_fail);
		failText = (TextView) view.findViewById(R.id.text_fail_red);
		successLayout = (LinearLayout) view.findViewById(R.id.text_scu);
		ingNumText = (TextView) view.findViewById(R.id.text_ing_num);
		failNumText = (TextView) view.findViewById(R.id.text_fail_num);
		statusLayout = (LinearLayout) view.findViewById(R.id.mygroupbuy_status);
		payStatusLayout = (LinearLayout) view.findViewById(R.id.ll_pay_status_text);
		statusBadgeText = (TextView) view.findViewById(R.id.mygroupbuy_status_scu);
		numIcon = (ImageView) view.findViewById(R.id.iv_num);
		timeOverText = (TextView) view.findViewById(R.id.time_over);

		num1Text = (TextView) view.findViewById(R.id.num);
		num1Label = (TextView) view.findViewById(R.id.num_text);
		num2Text = (TextView) view.findViewById(R.id.num2);
		num2Label = (TextView) view.findViewById(R.id.num2_text);
		num3Text = (TextView) view.findViewById(R.id.num3);
		num3Label = (TextView) view.findViewById(R.id.num3_text);

		// The request goes out before the countdown starts. Until its response assigns handler,
		// the thread's ticks are lost, so the display starts from the response's own computed
		// time.
		ApiClient.execute(new ApiTask(), new GroupDetailCallback());

		startCountdown();
	}

	public void setDetailHost(GoodDetailTabs host) {
		this.detailHost = host;
	}

	/**
	 * Completes the refresh before switching tabs. Without a host, neither step runs, so the
	 * refresh indicator is not completed here.
	 */
	public void loadMore() {
		if (detailHost != null) {
			this.scrollView.onRefreshComplete();
			detailHost.selectTab(1);
		}
	}

	/**
	 * Ends a pull-from-top refresh without loading anything.
	 */
	public void finishRefresh() {
		this.scrollView.onRefreshComplete();
	}

	@Override
	public void showPullUpHint() {
		// Shown while the pull is not yet far enough to trigger; showReleaseHint replaces it once
		// releasing would switch tabs.
		loadStateText.setText("上拉查看图文详情");
	}

	@Override
	public void showReleaseHint() {
		loadStateText.setText("释放查看图文详情");
	}

	/**
	 * Callbacks for the host. onScrollChanged sends onScrollPastThreshold while the offset is
	 * above the threshold and onScrollTop otherwise, on every scroll event.
	 */
	public interface ScrollListener {
		public void onScrollTop();

		public void onScrollPastThreshold();
	}

	public void setScrollListener(ScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	/**
	 * 基本信息的滚动监听
	 */
	@Override
	public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
		// The threshold is the screen width run through dpToPx. The listener is called
		// on every scroll change, so it receives repeated onScrollTop or onScrollPastThreshold
		// calls rather than only transitions.
		int threshold = StringUtils.dpToPx(activity, AgentApplication.screenWidth);
		if (scrollListener != null) {
			// The comparison is strict. With a threshold of 1080, t = 1080 still counts as top and
			// t = 1081 counts as past it.
			if (t > threshold) {
				scrollListener.onScrollPastThreshold();
			} else {
				scrollListener.onScrollTop();
			}
		}
	}

	@Override
	public void onPullComplete() {

	}

	@Override
	public void createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	}

	/**
	 * Loads goods detail data for goodsId and binds it through bindGoodsDetail. The showLoading
	 * flag is only stored.
	 */
	class GoodsDetailCallback implements ApiCallback {

		private boolean showLoading = true;

		public GoodsDetailCallback(boolean showLoading) {
			super();
			this.showLoading = showLoading;
		}

		@Override
		public ApiRequest buildRequest() {
			return new ApiRequest("mobileapi.groupbuy.get_goods_detail").addParam("goods_id", goodsId);
		}

		@Override
		public void onResponse(String response) {
			// Runs before the paused check, so it happens even when the response is then ignored.
			onPageHidden();
			if (paused) {
				return;
			}

			try {
				JSONObject json = new JSONObject(response);
				if (ApiClient.checkResponse(activity, json)) {
					// goodsJson is replaced by the data object. The load listener is called before
					// binding, so it can read the new data through getGoodsJson before the views
					// change.
					goodsJson = json.optJSONObject("data");

					if (loadListener != null) {
						loadListener.onGoodsLoaded();
					}
					bindGoodsDetail();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Told the SKU id after onSkuSelected has updated productId and selectedSku.
	 */
	public interface SkuChangeListener {
		public void onProductChanged(String productId);
	}

	public interface GoodsLoadListener {
		public void onGoodsLoaded();
	}

	/**
	 * Holds product_id from the goods data, or the SKU id after the user picks one in the spec
	 * popup.
	 */
	public String getProductId() {
		return productId;
	}

	private String productId;
	private String threeFlag;
	private JSONObject groupJson;
	/**
	 * The product_id from the group detail response; it is kept apart from productId.
	 */
	private String groupProductId;
	/**
	 * First read from the intent in onCreateView. It can be overwritten by the group detail
	 * response, and the goods, comment and detail-link requests read it.
	 */
	private String goodsId;
	private ImageView groupPicImage = null;

	/**
	 * Caps the banner at six images, both when goods data is bound and when a spec response
	 * replaces the banner.
	 */
	private static final int MAX_IMAGE_COUNT = 6;

	@SuppressLint({ "SetTextI18n" })
	private void bindGoodsDetail() {
		// The goods object is read without a null check, so goodsJson must contain it. A missing
		// item ends the method early and leaves every view as it was.
		JSONObject goodsDetail = goodsJson.optJSONObject("goods");
		JSONObject item = goodsDetail.optJSONObject("item");
		if (item == null) {
			return;
		}

		// product_id comes from the top level of goodsJson, while three_flag comes from the item.
		productId = goodsJson.optString("product_id");
		threeFlag = item.optString("three_flag");

		// 品牌信息
		JSONObject brand = item.optJSONObject("brand");
		// With a brand, the logos and name are bound and the description row shows only when
		// brand_desc is non-empty. Without one, the whole brand block and both brand-goods images
		// are hidden.
		if (brand != null) {
			imageLoader.displayImage(brandLogo, brand.optString("logo_src"));
			imageLoader.displayImage(brandLogoBig, brand.optString("logo_src"));
			brandNameText.setText(brand.optString("brand_name"));
			brandNameBig.setText(brand.optString("brand_name"));
			if (!"".equals(brand.optString("brand_desc"))) {
				brandDescText.setVisibility(View.VISIBLE);
				brandDescText.setText(brand.optString("brand_desc"));
			} else {
				brandDescText.setVisibility(View.GONE);
			}
		} else {
			brandLayout.setVisibility(View.GONE);
			brandTitle.setVisibility(View.GONE);
			brandGoodsImage1.setVisibility(View.GONE);
			brandGoodsImage2.setVisibility(View.GONE);
		}

		// 品牌商品
		JSONArray brandGoods = goodsJson.optJSONArray("brand_goods");

		// At most the first two brand goods are shown. Each image opens the goods detail screen
		// for its own goods_id, captured in a final local for the click listener.
		if (brandGoods != null && brandGoods.length() > 0) {
			if (brandGoods.length() > 0) {
				JSONObject firstBrandGoods = brandGoods.optJSONObject(0);
				imageLoader.displayImage(brandGoodsImage1, firstBrandGoods.optString("image_default"));
				final String firstGoodsId = firstBrandGoods.optString("goods_id");
				brandGoodsImage1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(activity, NewGoodsDetailActivity.class);

						intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", firstGoodsId);
						activity.startActivity(intent);
					}
				});
				if (brandGoods.length() > 1) {
					JSONObject secondBrandGoods = brandGoods.optJSONObject(1);
					imageLoader.displayImage(brandGoodsImage2, secondBrandGoods.optString("image_default"));
					final String secondGoodsId = secondBrandGoods.optString("goods_id");
					brandGoodsImage2.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(activity, NewGoodsDetailActivity.class);

							intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", secondGoodsId);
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

		// 商品图片
		JSONArray images = item.optJSONArray("item_imgs");
		ArrayList<String> bigImgUrls = new ArrayList<>();
		if (images != null && images.length() > 0) {
			for (int i = 0; i < images.length(); i++) {
				JSONObject imageObj = images.optJSONObject(i);
				// Collects big_url from at most the first six images. For example, eight images
				// give six URLs, and imageUrls is replaced only when at least one was collected.
				if (bigImgUrls.size() < MAX_IMAGE_COUNT) {
					bigImgUrls.add(imageObj.optString("big_url"));
				}

			}
			if (bigImgUrls.size() > 0) {
				imageUrls.clear();
				imageUrls.addAll(bigImgUrls);
			}

			bannerItems.clear();
			// Builds one banner fragment per image with the same cap of six, so the indicator
			// count matches the adapter's item count.
			for (int i = 0; i < images.length(); i++) {
				if (i < MAX_IMAGE_COUNT) {
					JSONObject imageObj = images.optJSONObject(i);
					BigImageFragment fragment = new BigImageFragment(imageObj.optString("big_url"));
					bannerItems.add(fragment);
				}
			}
			imagePagerAdapter.setItems(bannerItems);
			bannerIndicator.setCount(bannerItems.size());
			bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					bannerIndicator.setSelected(position);
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {

				}

				@Override
				public void onPageScrollStateChanged(int arg0) {

				}
			});
		}

		// 时间
		millis = (goodsJson.optLong("czgroupbuy_end") - goodsJson.optLong("system_time")) * 1000;
		remainDays = TimeUtils.getDays(millis);
		remainHours = TimeUtils.getHours(millis);
		remainMinutes = TimeUtils.getMinutes(millis);
		remainSeconds = TimeUtils.getSeconds(millis);

		// Replaces any earlier handler. The countdown thread sends to whichever handler is
		// current, and this one prints the parts without zero padding, unlike the one in
		// GroupDetailCallback.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					tickCountdown();
					dayText.setText("" + remainDays);
					hourText.setText("" + remainHours);
					minuteText.setText("" + remainMinutes);
					secondText.setText("" + remainSeconds);
					// Stops the thread when days have gone negative or only one second or less is
					// left. For example, 0 d 0 h 0 m 1 s after a tick clears isRun, and the thread
					// exits after its current sleep.
					if (remainDays < 0 || (remainDays == 0 && remainHours == 0 && remainMinutes == 0 && remainSeconds <= 1)) {
						isRun = false;
					}
				}
			}
		};
		// 商品规格
		skuArray = item.optJSONArray("skus");

		if (skuArray != null && skuArray.length() > 0) {

			// If several SKUs are flagged is_default, the last one wins. If none is flagged,
			// selectedSku keeps its previous value.
			for (int i = 0; i < skuArray.length(); i++) {
				boolean isDefault = skuArray.optJSONObject(i).optBoolean("is_default");
				if (isDefault) {
					selectedSku = skuArray.optJSONObject(i);
				}
			}
		}

		if (selectedSku != null) {
			priceText.setText(selectedSku.optString("czgroupbuy_price"));
			if ("yes".equals(selectedSku.optString("three_flag"))
					&& StringUtils.isNotEmpty(selectedSku.optString("three_price"))
					&& StringUtils.isNotEmpty(selectedSku.optString("three_currency_type"))) {
				threePriceText
						.setText("(" + selectedSku.optString("three_currency_type") + selectedSku.optString("three_price") + ")");
				threePriceText.setVisibility(View.GONE);
			} else {
				threePriceText.setVisibility(View.GONE);
			}
			// A missing or non-numeric market_price leaves 0.0, which takes the hidden branch.
			Double mktPrice = 0.0;

			try {
				// 设置市场价格
				mktPrice = Double.valueOf(selectedSku.optString("market_price"));
			} catch (NumberFormatException e) {

			}

			if (mktPrice > 0) {
				marketPriceText.setText("￥" + selectedSku.optString("market_price"));
				marketPriceText.setVisibility(View.GONE);
			} else {
				marketPriceText.setVisibility(View.GONE);
			}

			// 商品重量
			Double weight = 0.0;
			try {
				weight = Double.valueOf(selectedSku.optString("weight"));
			} catch (NumberFormatException e) {

			}
			weightText.setText(StringUtils.formatPrice(weight) + "kg");
			String shipPrice = selectedSku.optString("shipping_price");
			// There are three cases. A non-empty price other than "0" without three_post_flag
			// "true" shows that price, for example "12". A value that is empty but not "0", again
			// without the flag, shows a fixed 10.00 fee. A price of "0" or the flag set shows free
			// shipping and hides the row.
			if (StringUtils.isNotEmpty(shipPrice) && !"0".equals(shipPrice) && !"true".equals(selectedSku.optString("three_post_flag"))) {
				shippingFeeText.setText("运费：￥ " + shipPrice);
				shippingRow.setVisibility(View.VISIBLE);
			} else if (!"0".equals(shipPrice) && !"true".equals(selectedSku.optString("three_post_flag"))) {
				shippingRow.setVisibility(View.VISIBLE);
				shippingFeeText.setText("运费：￥ 10.00");
			} else {
				shippingRow.setVisibility(View.GONE);
				shippingFeeText.setText("运费：包邮");
			}

			JSONArray specDesc = selectedSku.optJSONArray("spec_values");
			if (specDesc != null && specDesc.length() > 0) {
				String specValue = "";
				String specName = "";
				// Names are joined by tabs and values by commas. For example, [{color, red},
				// {size, M}] gives "color\tsize" and "red,M".
				for (int i = 0; i < specDesc.length(); i++) {
					JSONObject spec = specDesc.optJSONObject(i);
					if (i == 0) {
						specName = spec.optString("spec_name");
						specValue = spec.optString("spec_value");
					} else {
						specName += "\t" + spec.optString("spec_name");
						specValue += "," + spec.optString("spec_value");
					}
				}

				if (!TextUtils.isEmpty(specName)) {
					specNameText.setText(specName);
				}
				if (!TextUtils.isEmpty(specValue)) {
					specValueText.setText(specValue);
				}
			} else {
				// Without spec values, both spec rows are hidden and the earlier spec text stays
				// as it was.
				specRow.setVisibility(View.GONE);
				specLayout.setVisibility(View.GONE);
			}

		} else {
			// With no selected SKU, the price shows "unknown" and the SKU-driven rows are left
			// untouched.
			priceText.setText("未知");
		}

		"true".equals(selectedSku != null ? selectedSku.optString("three_post_flag") : "");

		int countryCode = item.optInt("country_code");
		// This runs after the shipping branch. In the domestic case it hides shippingRow again,
		// overriding the visibility chosen above.
		if (StringUtils.isNotEmpty(item.optString("czcountry_name")) && countryCode > 1) {
			countryText.setText(item.optString("czcountry_name") + "至中国");
			countryText.setVisibility(View.VISIBLE);
			shippingInfoText.setText(item.optString("shipping_info"));
		} else {
			countryText.setText("国内");
			domesticShipText.setText("示例商城.3日达满199全国包邮");
			countryText.setVisibility(View.VISIBLE);
			shippingRow.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(item.optString("storehouse_name"))) {
			storehouseText.setText(item.optString("storehouse_name"));
			storehouseText.setVisibility(View.VISIBLE);
		} else {
			storehouseText.setVisibility(View.GONE);
		}

		// 商品标题
		titleText.setText(item.optString("title"));

		String desc = item.optString("viewpoint");
		if (StringUtils.isNotEmpty(desc)) {
			viewpointText.setText(desc);
			viewpointText.setVisibility(View.VISIBLE);
		} else {
			viewpointText.setVisibility(View.GONE);
		}

		// 商品信息，温馨提示，赠品，优惠信息
		JSONArray goodsInfo = goodsJson.optJSONArray("goods_info");
		if (goodsInfo != null && goodsInfo.length() > 0) {
			// The rows are cleared before being inflated again, so binding twice does not
			// duplicate them.
			goodsInfoLayout.removeAllViews();
			for (int i = 0; i < goodsInfo.length(); i++) {
				JSONObject goodsInfoPoint = goodsInfo.optJSONObject(i);
				View info = inflater.inflate(R.layout.layout_goods_info, null);
				TextView groupContent = (TextView) info.findViewById(R.id.tv_group_content);
				groupContent.setText(goodsInfoPoint.optString("group_content"));
				goodsInfoLayout.addView(info);

			}
			goodsInfoLayout.setVisibility(View.VISIBLE);

		} else {
			goodsInfoLayout.setVisibility(View.GONE);
		}

		JSONObject warnInfo = goodsJson.optJSONObject("warn_info");
		// isNull screens out an explicit JSON null, which optString would otherwise turn into
		// text.
		if (warnInfo != null && !warnInfo.isNull("group_content")) {
			String tips = warnInfo.optString("group_content");
			if (!TextUtils.isEmpty(tips)) {
				warnText.setText(tips);
				warnText.setVisibility(View.VISIBLE);
			} else {
				warnText.setVisibility(View.GONE);
			}
		} else {
			warnText.setVisibility(View.GONE);
		}

		// 赠品
		JSONArray gift = goodsJson.optJSONArray("gift");
		if (gift != null && gift.length() > 0) {
			giftLayout.removeAllViews();
			for (int i = 0; i < gift.length(); i++) {
				JSONObject giftObj = gift.optJSONObject(i);

				ImageView img = new ImageView(activity);
				// Each gift is a square a quarter of dpToPx(screenWidth) wide. For example, 1440
				// gives 360 px squares, with a 10 dp left margin from the second image on.
				int width = StringUtils.dpToPx(activity, AgentApplication.screenWidth) / 4;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
				params.width = width;
				params.height = width;

				if (i > 0) {
					params.leftMargin = StringUtils.dpToPx(activity, 10);
				}
				img.setLayoutParams(params);
				img.setScaleType(ImageView.ScaleType.FIT_XY);

				giftLayout.addView(img);
				imageLoader.displayImage(img, giftObj.optString("image_url"));
			}
			giftSection.setVisibility(View.VISIBLE);
		} else {
			giftSection.setVisibility(View.GONE);
		}

		// 优惠券
		JSONArray coupons = goodsJson.optJSONArray("coupons");
		if (coupons != null && coupons.length() > 0) {
			couponLayout.removeAllViews();
			// At most two coupons are shown, each preceded by a 10 by 10 dp spacer view. For
			// example, five coupons add four children: spacer, coupon, spacer, coupon.
			int maxCoupon = 2;
			if (coupons.length() <= maxCoupon) {
				maxCoupon = coupons.length();
			}
			for (int i = 0; i < maxCoupon; i++) {
				JSONObject c = coupons.optJSONObject(i);
				TextView cTView = (TextView) inflater.inflate(R.layout.layout_coupons, null);
				cTView.setBackgroundResource(R.drawable.bg_coupons);
				cTView.setText(c.optString("cpns_name"));

				View margin = new View(activity);
				LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(0, 0);
				l.width = StringUtils.dpToPx(activity, 10);
				l.height = StringUtils.dpToPx(activity, 10);
				margin.setLayoutParams(l);

				couponLayout.addView(margin);
				couponLayout.addView(cTView);
			}
			couponSection.setVisibility(View.VISIBLE);
		} else {
			couponSection.setVisibility(View.GONE);
		}

		// 评价
		JSONObject rate = goodsJson.optJSONObject("rate");
		if (rate != null) {
			JSONArray rateItems = rate.optJSONArray("items");
			if (rateItems != null && rateItems.length() > 0) {
				int max = 16;
				if (rateItems.length() <= max) {
					max = rateItems.length();
				}
				// Up to 16 ratings are split into pages of four by ceiling division. For example,
				// 10 items give 10/4 + 1 = 3 pages holding 4, 4 and 2 items.
				int pages = max % 4 == 0 ? max / 4 : max / 4 + 1;
				// This local list shadows the rateFragments field, which stays unchanged.
				List<Fragment> rateFragments = new ArrayList<>();
				for (int i = 0; i < pages; i++) {
					List<JSONObject> rateList = new ArrayList<>();
					for (int k = 0; k < 4; k++) {
						int index = i * 4 + k;
						if (index >= max) {
							break;
						}
						rateList.add(rateItems.optJSONObject(index));
					}
					GoodsGridFragment fragment = new GoodsGridFragment(rateList, imageLoader);
					rateFragments.add(fragment);
				}
				if (rateFragments.size() > 0) {
					rateSection.setVisibility(View.VISIBLE);
					rateAdapter.setFragments(rateFragments);
					rateIndicator.setCount(rateFragments.size());
					// setOnPageChangeListener replaces the previous listener, so binding again
					// does not stack listeners on the rating pager.
					rateViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

						@Override
						public void onPageSelected(int position) {
							rateIndicator.setSelected(position);
						}

						@Override
						public void onPageScrolled(int arg0, float arg1, int arg2) {

						}

						@Override
						public void onPageScrollStateChanged(int arg0) {

						}
					});
				} else {
					rateSection.setVisibility(View.GONE);
				}
			} else {
				rateSection.setVisibility(View.GONE);
			}
		} else {
			rateSection.setVisibility(View.GONE);
		}

		// 品牌专区
		JSONObject brandLink = goodsJson.optJSONObject("brand_link");
		if (brandLink != null) {
			JSONArray bBrands = brandLink.optJSONArray("brand");
			if (bBrands != null && bBrands.length() > 0) {
				// The fragment list is cleared and refilled in place with one fragment per linked
				// brand. The indicator and its page listener are set up only when there is more
				// than one page.
				brandFragments.clear();
				for (int i = 0; i < bBrands.length(); i++) {
					JSONObject brandObj = bBrands.optJSONObject(i);
					BrandLinkFragment fragment = new BrandLinkFragment(brandObj, imageLoader);
					brandFragments.add(fragment);
				}

				brandAdapter.setFragments(brandFragments);
				if (brandFragments.size() > 1) {
					brandIndicator.setCount(brandFragments.size());
					brandViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

						@Override
						public void onPageSelected(int position) {
							brandIndicator.setSelected(position);
						}

						@Override
						public void onPageScrolled(int arg0, float arg1, int arg2) {

						}

						@Override
						public void onPageScrollStateChanged(int arg0) {

						}
					});
					brandIndicator.setVisibility(View.VISIBLE);
				} else {
					brandIndicator.setVisibility(View.GONE);
				}
				brandSection.setVisibility(View.VISIBLE);
			} else {
				brandSection.setVisibility(View.GONE);
			}
		} else {
			brandSection.setVisibility(View.GONE);
		}

		// Resets the price-alert state from the new data, with false when the key is absent.
		cheapWarn = goodsJson.optBoolean("cheap_warn", false);

		emptyView.setVisibility(View.GONE);
		if (!TextUtils.isEmpty(threeFlag) && "yes".equals(threeFlag)) {
			TextUtils.isEmpty(productId);
		}
	}

	/**
	 * Views of the brand, spec and shipping sections that bindGoodsDetail shows, hides or fills.
	 */
	private RelativeLayout brandLayout;
	private TextView brandTitle;
	private TextView brandDescText;
	private RelativeLayout specRow;
	private LinearLayout specLayout;
	private View shippingRow;
	private TextView shippingInfoText;
	private TextView domesticShipText;

	/**
	 * Countdown digits, rewritten on every handler tick.
	 */
	private TextView dayText;
	private TextView hourText;
	private TextView minuteText;
	private TextView secondText;
	private LinearLayout playGoLayout;
	private RelativeLayout playToLayout;
	private LinearLayout timeLastLayout;
	private TextView groupNameText;
	private TextView memberCountText;
	private LinearLayout membersLayout;
	/**
	 * The pending label, count and text views, and the fail and success blocks, whose visibility
	 * GroupDetailCallback switches by status.
	 */
	private TextView pendingLabelText;
	private TextView ingNumText;
	private TextView ingText;
	private LinearLayout failLayout;
	private TextView failText;
	private LinearLayout successLayout;
	private TextView failNumText;
	private LinearLayout statusLayout;
	private LinearLayout payStatusLayout;
	private TextView statusBadgeText;
	private ImageView numIcon;
	private TextView timeOverText;
	/**
	 * Three step markers with their labels. The step in focus gets the rodot_black background and
	 * the main_red text color, and the others get rodot_normal and secondary_text.
	 */
	private TextView num1Text;
	private TextView num2Text;
	private TextView num3Text;
	private TextView num1Label;

	private TextView num2Label;
	private TextView num3Label;

	/**
	 * An empty JSONObject until a goods detail response arrives. After that it is the response's
	 * data object.
	 */
	public JSONObject getGoodsJson() {
		return goodsJson;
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

	@Override
	public void onClick(View v) {
		// Routes taps by view id, and ids not listed here go to the base class. btn_go_to_intro
		// reads detailHost directly, so the host must be set before that button is tapped.
		switch (v.getId()) {
		case R.id.rl_comment_title:
			openComments();
			break;
		case R.id.iv_brand_logo:
		case R.id.rl_big_brand:
		case R.id.tv_brand_desc:
		case R.id.tv_brand_name:
			openBrand();
			break;
		case R.id.btn_see_all_viewpoint:
			// Passes the state as it is before the tap, which toggleDescription then inverts.
			toggleDescription(expanded);
			break;
		case R.id.btn_go_to_intro:
			detailHost.selectTab(1);
			break;
		case R.id.ll_coupons_main:
			openCoupons();
			break;
		case R.id.tv_price_alert:
			// cheapWarn picks the request. Its value flips only when the server confirms, so a
			// second tap before the reply sends the same request again.
			if (cheapWarn) {
				removePriceAlert();
			} else {
				addPriceAlert();
			}
			break;
		case R.id.tv_fee_msg:
			showTaxDialog();
			break;
		case R.id.select_sp:
			// The popup opens only when SKUs are loaded, and onSkuSelected receives the choice.
			if (skuArray != null && skuArray.length() > 0) {
				SpecSelectPopup popup = new SpecSelectPopup(activity, activity, skuArray, selectedSku, "");
				popup.setOnSkuSelectedListener(this);
				popup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
			break;
		case R.id.play_go:
		case R.id.play_to: {
			showGroupRuleDialog();
		}
			break;

		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * 打品牌
	 */
	private void openBrand() {
		// Needs the goods item and its brand. The screen opened gets the brand name as its title
		// and the brand id.
		JSONObject item = getGoodsItem();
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
	 * 所有评论
	 */
	private void openComments() {
		// Does nothing until comments have loaded with at least one entry. The item's iid is
		// passed as the value.
		JSONObject item = getGoodsItem();
		if (item == null || commentCount < 1) {
			return;
		}
		activity.startActivity(AgentActivity.newIntent(activity, 149).putExtra("com.drararia.westore.EXTRA_VALUE",
				item.optString("iid")));
	}

	/**
	 * 店铺所有优惠券
	 */
	private void openCoupons() {
		JSONObject item = getGoodsItem();
		// Both a JSON null and an empty storehouse_id stop the call.
		if (item == null || item.isNull("storehouse_id") || TextUtils.isEmpty(item.optString("storehouse_id"))) {
			return;
		}
		activity.startActivity(AgentActivity.newIntent(activity, 150).putExtra("com.drararia.westore.EXTRA_VALUE",
				item.optString("storehouse_id")));
	}

	/**
	 * 基本信息里的展开收起
	 */
	private void toggleDescription(boolean isExpand) {
		if (descText == null) {
			return;
		}
		// The flag is flipped before the animation, so a second tap during the 200 ms uses the new
		// state.
		expanded = !isExpand;
		// Cancelling any running animation first makes getHeight return the height where it
		// stopped, so a reversal starts from there.
		descText.clearAnimation();
		final int hPrevious = descText.getHeight();
		int hDiff = 0;
		if (isExpand) {
			// When the flag was true the text grows to every line, otherwise it shrinks to two.
			// For example, line height 40, five lines and a height of 80 give a difference of 120,
			// animating from 80 to 200.
			hDiff = descText.getLineHeight() * descText.getLineCount() - hPrevious;
			expandIcon.setImageResource(R.drawable.icon_minus);
		} else {
			hDiff = descText.getLineHeight() * 2 - hPrevious;
			expandIcon.setImageResource(R.drawable.icon_plus);
		}
		final int height = hPrevious;
		final int hDisctance = hDiff;

		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				descText.setHeight((int) (height + hDisctance * interpolatedTime));
			}
		};
		animation.setDuration(200);
		descText.startAnimation(animation);
	}

	/**
	 * 设置降价提醒的
	 */
	private void addPriceAlert() {
		// Sends nothing unless goodsJson holds a non-empty product_id. The reply sets cheapWarn in
		// AddAlertCallback.
		if (this.goodsJson == null || this.goodsJson.isNull("product_id")) {
			return;
		}
		String productId = this.goodsJson.optString("product_id");
		if (TextUtils.isEmpty(productId)) {
			return;
		}
		ApiClient.execute(new ApiTask(), new AddAlertCallback(productId));
	}

	/**
	 * 设置降价提醒的删除
	 */
	private void removePriceAlert() {
		// Same checks as addPriceAlert. The reply clears cheapWarn in DeleteAlertCallback.
		if (this.goodsJson == null || this.goodsJson.isNull("product_id")) {
			return;
		}
		String productId = this.goodsJson.optString("product_id");
		if (TextUtils.isEmpty(productId)) {
			return;
		}
		ApiClient.execute(new ApiTask(), new DeleteAlertCallback(productId));
	}

	/**
	 * 展示税费
	 */
	private void showTaxDialog() {
		if (this.goodsJson == null) {
			return;
		}
		JSONObject item = getGoodsItem();
		if (item == null) {
			return;
		}
		// The item's cess value is shown as-is in a popup titled "tax", anchored to the bottom of
		// the scroll view.
		String taxStr = item.optString("cess");
		AlertPopup popup = new AlertPopup(activity, "税费", taxStr);
		popup.showAtLocation(scrollView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Null-safe path to goodsJson.goods.item. Callers treat null as "no data yet".
	 */
	private JSONObject getGoodsItem() {
		if (goodsJson == null) {
			return null;
		}
		JSONObject goods = goodsJson.optJSONObject("goods");
		return goods == null ? null : goods.optJSONObject("item");
	}

	// 最新评价
	private void bindComments(List<JSONObject> comment) {
		// The first comment shows both comment layouts. The second is shown only when the list has
		// exactly two entries and is hidden otherwise.
		if (comment.size() > 0) {
			JSONObject comment1 = comment.get(0);
			commentLayout.setVisibility(View.VISIBLE);
			commentLayoutAlt.setVisibility(View.VISIBLE);
			String nickName = comment1.optString("name");
			String time = comment1.optString("created");
			firstCommentName.setText(nickName);
			firstCommentTime.setText(time);
			firstCommentContent.setText(comment1.optString("content"));
			String image = comment1.optString("image");
			if (!TextUtils.isEmpty(image)) {
				firstCommentImage.setVisibility(View.VISIBLE);
				imageLoader.displayImage(firstCommentImage, image);
			} else {
				firstCommentImage.setVisibility(View.GONE);
			}

			if (comment.size() == 2) {
				JSONObject comment2 = comment.get(1);
				secondCommentLayout.setVisibility(View.VISIBLE);
				String nickName2 = comment2.optString("name");
				String time2 = comment2.optString("created");
				secondCommentName.setText(nickName2);
				secondCommentTime.setText(time2);
				secondCommentContent.setText(comment2.optString("content"));
				String image2 = comment2.optString("image");
				if (!TextUtils.isEmpty(image2)) {
					secondCommentImage.setVisibility(View.VISIBLE);
					imageLoader.displayImage(secondCommentImage, image2);
				} else {
					secondCommentImage.setVisibility(View.GONE);
				}
			} else {
				secondCommentLayout.setVisibility(View.GONE);
			}
		} else {
			commentLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * 获取商品评价
	 */
	class CommentsCallback implements ApiCallback {

		@SuppressLint({ "SetTextI18n" })
		@Override
		public void onResponse(String response) {
			if (paused) {
				return;
			}
			try {
				JSONObject json = new JSONObject(response);
				if (ApiClient.checkResponse(activity, json)) {
					JSONArray array = json.optJSONArray("data");
					if (array != null) {
						// The count shown is the full number of comments returned, but at most two
						// are bound. For example, five comments show "(5)" with two entries.
						commentCount = array.length();
						commentCountText.setText("(" + commentCount + ")");
						// The layout is hidden first and bindComments shows it again when there is
						// something to display.
						commentLayout.setVisibility(View.GONE);
						List<JSONObject> comments = new ArrayList<>();
						if (commentCount > 0) {
							comments.add(array.optJSONObject(0));
							if (array.length() > 1) {
								comments.add(array.optJSONObject(1));
							}
						}
						if (comments.size() > 0) {
							bindComments(comments);
						} else {
							commentCountText.setText("(" + 0 + ")");
							commentLayout.setVisibility(View.GONE);
						}
					} else {
						commentCountText.setText("(" + 0 + ")");
						commentLayout.setVisibility(View.GONE);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A parse failure shows a count of 0 and hides the comments.
				commentCountText.setText("(" + 0 + ")");
				commentLayout.setVisibility(View.GONE);
			}
		}

		@Override
		public ApiRequest buildRequest() {
			return new ApiRequest("mobileapi.goods.getcomment").addParam("goods_id", goodsId);
		}
	}

	/**
	 * 添加降价提醒的
	 */
	class AddAlertCallback implements ApiCallback {
		/**
		 * Sends the add request for the given product. cheapWarn becomes true only on a successful
		 * response, and no message is shown.
		 */
		String productId;

		public AddAlertCallback(String productId) {
			super();
			this.productId = productId;
		}

		@Override
		public ApiRequest buildRequest() {
			return new ApiRequest("mobileapi.member.add_cheap_warn").addParam("product_id", productId);
		}

		@Override
		public void onResponse(String response) {
			try {
				JSONObject jo = new JSONObject(response);
				if (ApiClient.checkResponse(activity, jo)) {
					JSONObject data = jo.optJSONObject("data");
					cheapWarn = true;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 删除降价提醒
	 */
	class DeleteAlertCallback implements ApiCallback {
		/**
		 * Clears cheapWarn and shows a toast when the server confirms. The failure toast appears
		 * only when the response cannot be parsed.
		 */
		String productId;

		public DeleteAlertCallback(String productId) {
			super();
			this.productId = productId;
		}

		@Override
		public ApiRequest buildRequest() {
			return new ApiRequest("mobileapi.member.delete_cheap_warn").addParam("product_id", productId);
		}

		@Override
		public void onResponse(String response) {
			try {
				JSONObject jo = new JSONObject(response);
				if (ApiClient.checkResponse(activity, jo)) {
					Toast.makeText(activity, "取消提醒成功", Toast.LENGTH_LONG).show();
					cheapWarn = false;
				}

			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(activity, "订阅提醒失败", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Loads data for one product and updates the store, spec text, banner, prices, title, weight
	 * and shipping fee. The loadImages flag is only stored.
	 */
	class SpecProductCallback implements ApiCallback {
		private String productId;
		private boolean loadImages = true;

		public SpecProductCallback(String type) {
			super();
			this.productId = type;
		}

		public SpecProductCallback(String type, boolean loadImages) {
			super();
			this.productId = type;
			this.loadImages = loadImages;
		}

		@Override
		public ApiRequest buildRequest() {
			return new ApiRequest("mobileapi.goods.get_products_byspec").addParam("product_id", productId);
		}

		@Override
		public void onResponse(String response) {
			if (paused) {
				return;
			}
			try {

				JSONObject json = new JSONObject(response);
				if (ApiClient.checkResponse(getContext(), json)) {
					JSONObject dataObj = json.optJSONObject("data");
					// The stock value is written into selectedSku, so later readers of
					// getSelectedSku see it.
					selectedSku.put("store", dataObj.optString("store"));
					JSONArray specDesc = dataObj.optJSONArray("spec_desc");
					ArrayList<String> bigImgUrls = new ArrayList<>();

					// 用于去重
					HashMap<String, String> tempUrls = new HashMap<>();
					if (specDesc != null && specDesc.length() > 0) {

						String specValue = "";
						String specName = "";
						for (int i = 0; i < specDesc.length(); i++) {
							JSONObject spec = specDesc.optJSONObject(i);
							if (i == 0) {
								specName = spec.optString("spec_name");
								specValue = spec.optString("spec_value");
							} else {
								specName += "\t" + spec.optString("spec_name");
								specValue += "," + spec.optString("spec_value");
							}

							// The texts are set inside the loop, so the last pass leaves the full
							// joined strings on screen.
							if (!TextUtils.isEmpty(specName)) {
								specNameText.setText(specName);
							}
							if (!TextUtils.isEmpty(specValue)) {
								specValueText.setText(specValue);
							}

							JSONArray specImages = spec.optJSONArray("spec_goods_images");
							if (specImages != null && specImages.length() > 0) {
								for (int k = 0; k < specImages.length(); k++) {
									JSONObject imageObj = specImages.optJSONObject(k);

									// 检测有没有key
									if (tempUrls.size() < MAX_IMAGE_COUNT
											&& !tempUrls.containsKey(imageObj.optString("big_url"))) {
										bigImgUrls.add(imageObj.optString("big_url"));
										tempUrls.put(imageObj.optString("big_url"), imageObj.optString("big_url"));
									}

								}
							}
						}

						// 动态更新banner图
						if (bigImgUrls.size() > 0) {
							imageUrls.clear();
							imageUrls.addAll(bigImgUrls);
							bannerItems.clear();

							for (int i = 0; i < bigImgUrls.size(); i++) {
								BigImageFragment fragment = new BigImageFragment(bigImgUrls.get(i));
								bannerItems.add(fragment);
							}

							bannerIndicator.setCount(bannerItems.size());
							imagePagerAdapter.setItems(bannerItems);

							bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

								@Override
								public void onPageSelected(int position) {
									bannerIndicator.setSelected(position);
								}

								@Override
								public void onPageScrolled(int arg0, float arg1, int arg2) {

								}

								@Override
								public void onPageScrollStateChanged(int arg0) {

								}
							});
						}

					}

					priceText.setText(dataObj.optString("czgroupbuy_price")); // 团购价
					marketPriceText.setText("￥" + dataObj.optString("mktprice")); // 市场价
					"true".equals(selectedSku.optString("three_post_flag"));

					// 隐藏或显示三方价格
					if ("yes".equals(dataObj.optString("three_flag"))
							&& StringUtils.isNotEmpty(dataObj.optString("three_price"))
							&& StringUtils.isNotEmpty(dataObj.optString("three_currency_type"))
							&& "true".equals(selectedSku.optString("three_price_display"))) {

						threePriceText.setText(
								"(" + dataObj.optString("three_currency_type") + dataObj.optString("three_price") + ")");
						threePriceText.setVisibility(View.VISIBLE);
					} else {
						threePriceText.setVisibility(View.GONE);
					}

					titleText.setText(dataObj.optString("name"));
					Double weight = 0.0;
					try {
						weight = Double.valueOf(dataObj.optString("weight"));
					} catch (NumberFormatException e) {

					}
					weightText.setText(StringUtils.formatPrice(weight) + "kg");
					String shippingPrice = dataObj.optString("shipping_price");
					// Unlike bindGoodsDetail, there is no three_post_flag check here and the row's
					// visibility is left unchanged. An empty price shows the fixed 10.00 fee.
					if (StringUtils.isNotEmpty(shippingPrice)) {
						shippingFeeText.setText("运费：￥ " + shippingPrice);
					} else {
						shippingFeeText.setText("运费：￥ " + 10 + ".00");
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onSkuSelected(String skuId, JSONObject selectedSku) {
		// The passed SKU object is not used. selectedSku becomes the entry of skuArray whose
		// sku_id matches, the last one if several match. With no match it keeps its old value,
		// though productId has already changed.
		this.productId = skuId;
		for (int i = 0; i < skuArray.length(); i++) {
			JSONObject obj = skuArray.optJSONObject(i);
			String id = obj.optString("sku_id");
			if (this.productId.equals(id)) {
				this.selectedSku = obj;
			}
		}

		if (skuChangeListener != null) {
			skuChangeListener.onProductChanged(skuId);
		}
	}

	public void setSkuListener(SkuChangeListener listener) {
		this.skuChangeListener = listener;
	}

	/**
	 * Callback for a chosen spec; setSelectListener stores it in selectListener.
	 */
	public interface SpecSelectListener {

		public void onSpecSelected(String goodsId, String productId, String specInfo);
	}

	private SpecSelectListener selectListener = null;

	public void setSelectListener(SpecSelectListener selectListener) {
		this.selectListener = selectListener;
	}

	/** 设置定时器 */
	private Handler handler;
	/**
	 * Sent as the only parameter of the group detail request. It is filled from the intent in
	 * onCreateView.
	 */
	private String password = "";
	/**
	 * Built in onCreateView and used for the group picture and member avatars.
	 */
	private DisplayImageOptions options4Pic = null;
	private Context context = null;

	@Override
	public void handleMessage2(int what, Message msg) {

	}

	/**
	 * 加载拼团信息的回调
	 */
	class GroupDetailCallback implements ApiCallback {

		@Override
		public void onResponse(String response) {
			try {
				JSONObject obj = new JSONObject(response);
				// On a rejected response the method returns at once, so the empty view that
				// buildRequest showed stays visible.
				if (!ApiClient.checkResponse(activity, obj)) {
					return;
				}
				if (emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
					emptyView.setVisibility(View.GONE);
				}
				JSONObject resp = obj.optJSONObject("data");
				// The data object must be present, since everything below reads it without a null
				// check. goods_id from it replaces goodsId, which the detail links read when they
				// are tapped.
				groupJson = resp;
				if (resp != null && resp.has("goods_id")) {
					goodsId = resp.optString("goods_id");
				}
				if (resp != null && resp.has("product_id")) {
					groupProductId = resp.optString("product_id");
					if (StringUtils.isNotEmpty(groupProductId)) {
						StringUtils.isNotEmpty(goodsId);
					}
				}
				ImageLoader.getInstance().displayImage(resp.optString("image"), groupPicImage, options4Pic);
				groupNameText.setText(resp.optString("name"));
				memberCountText.setText(resp.optString("groupNum") + "人团");
				priceText.setText("￥ " + resp.optString("groupBuyPrice"));
				marketPriceText.setText("单独买\u00a5" + resp.optString("price"));

				JSONArray array = resp.optJSONArray("members");
				// A malformed order_info is logged and does not stop the rest of the binding.
				try {

					JSONObject order = new JSONObject(resp.optString("order_info"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Member rows are rebuilt from scratch. The last row's divider is INVISIBLE rather
				// than GONE, so it still takes up its space.
				membersLayout.removeAllViews();
				if (array != null && array.length() > 0) {

					for (int i = 0; i < array.length(); i++) {
						// getJSONObject throws on a non-object entry, and the outer catch then
						// skips everything after the member list.
						JSONObject pig = array.getJSONObject(i);
						View item = inflater.inflate(R.layout.item_groupbuy_member, null);
						// 头像
						ImageView iconImage = (ImageView) item.findViewById(R.id.iv_avatar);
						TextView nameText = (TextView) item.findViewById(R.id.tv_member_name);
						TextView timeText = (TextView) item.findViewById(R.id.tv_time);
						TextView leaderText = (TextView) item.findViewById(R.id.tv_is_starter);

						View line = item.findViewById(R.id.line);
						if (i == array.length() - 1) {
							line.setVisibility(View.INVISIBLE);
						} else {
							line.setVisibility(View.VISIBLE);
						}
						ImageLoader.getInstance().displayImage(pig.optString("avatar"), iconImage, options4Pic);
						String nickname = pig.optString("name");
						if (!StringUtils.isNotEmpty(nickname)) {
							nickname = "未设置昵称";
						}
						nameText.setText(nickname);
						String leaderStr = pig.optString("is_starter");
						String pay_status = pig.optString("pay_status");
						// There are three labels: paid non-starter, paid starter, and unpaid. An
						// unpaid member also greys the label and hides payStatusLayout for the
						// whole screen. Every case needs a non-empty is_starter, and all other
						// combinations show "unknown".
						String leader = "未知";
						if (StringUtils.isNotEmpty(leaderStr) && "no".equalsIgnoreCase(leaderStr) && "已付款".equals(pay_status)) {
							leader = "熊骑士";
						} else if (StringUtils.isNotEmpty(leaderStr) && "yes".equalsIgnoreCase(leaderStr) && "已付款".equals(pay_status)) {
							leader = "熊团长";
						} else if (StringUtils.isNotEmpty(leaderStr) && "未付款".equals(pay_status)) {
							leader = "未付款";
							leaderText.setBackgroundResource(R.color.divider_color);
							payStatusLayout.setVisibility(View.GONE);
						}
						leaderText.setText(leader);

						String time = pig.optString("start_time");
						if (!StringUtils.isNotEmpty(time)) {
							time = "未知";
						}
						timeText.setText(time);

						membersLayout.addView(item);
					}
				}

				// 还差的人数和未付款人数
				int query = 0;
				int member = 0;
				try {
					// Places still open are groupNum minus the members listed, clamped at 0, and a
					// non-numeric groupNum gives 0. For example, groupNum "5" with 3 members gives
					// 2, and with 6 members gives 0.
					query = Integer.valueOf(resp.optString("groupNum"));

					query -= array == null ? 0 : array.length();
					if (query < 0) {
						query = 0;
					}
				} catch (NumberFormatException e) {
					query = 0;
				}
				try {
					member = Integer.valueOf(resp.optString("unpay"));
				} catch (NumberFormatException e) {
					member = 0;
				}
				ingNumText.setText(query + "个");
				// A full group reports the unpaid count and marks step three. An open group
				// reports the places still needed and marks step two.
				if (query == 0) {
					pendingLabelText.setText("有");
					ingNumText.setText(member + "个");
					ingText.setText("小伙伴忘记付款啦！");
					failNumText.setText("有" + member + "个小伙伴忘记付款啦！");
					num1Text.setBackgroundResource(R.drawable.rodot_normal);
					num1Label.setTextColor(getResources().getColor(R.color.secondary_text));
					num2Text.setBackgroundResource(R.drawable.rodot_normal);
					num2Label.setTextColor(getResources().getColor(R.color.secondary_text));
					num3Text.setBackgroundResource(R.drawable.rodot_black);
					num3Label.setTextColor(getResources().getColor(R.color.main_red));
				} else {
					failNumText.setText("还差" + query + "人就能用组团价买到手啦！");
					pendingLabelText.setText("再来");
					ingNumText.setText(query + "个");
					ingText.setText("小伙伴，大家一起组团吧！");
					num1Text.setBackgroundResource(R.drawable.rodot_normal);
					num1Label.setTextColor(getResources().getColor(R.color.secondary_text));
					num2Text.setBackgroundResource(R.drawable.rodot_black);
					num2Label.setTextColor(getResources().getColor(R.color.main_red));

					num3Text.setBackgroundResource(R.drawable.rodot_normal);
					num3Label.setTextColor(getResources().getColor(R.color.secondary_text));
				}
				// Each status sets its own layout. "0" is in progress and keeps the markers set
				// above, "1" has failed, "2" has succeeded, and "3" has expired. Any other value
				// leaves the views as they were, and in every branch the price link reads goodsId
				// when it is tapped.
				if (resp.optString("status").equals("0")) {
					statusBadgeText.setBackgroundResource(R.drawable.ddct);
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
					pendingLabelText.setVisibility(View.VISIBLE);
					ingText.setVisibility(View.VISIBLE);
					failLayout.setVisibility(View.GONE);
					failText.setVisibility(View.GONE);
					successLayout.setVisibility(View.GONE);
					failNumText.setVisibility(View.VISIBLE);
					timeLastLayout.setVisibility(View.VISIBLE);
					timeOverText.setVisibility(View.GONE);
					numIcon.setVisibility(View.VISIBLE);
					playGoLayout.setVisibility(View.VISIBLE);
					playToLayout.setVisibility(View.VISIBLE);
				} else if (resp.optString("status").equals("1")) {
					num1Text.setBackgroundResource(R.drawable.rodot_normal);
					num1Label.setTextColor(getResources().getColor(R.color.secondary_text));
					num2Text.setBackgroundResource(R.drawable.rodot_normal);
					num2Label.setTextColor(getResources().getColor(R.color.secondary_text));
					num3Text.setBackgroundResource(R.drawable.rodot_normal);
					num3Label.setTextColor(getResources().getColor(R.color.secondary_text));
					statusBadgeText.setBackgroundResource(R.drawable.ztsb);
					marketPriceText.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(activity, NewGoodsDetailActivity.class);

							intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodsId);
							activity.startActivity(intent);
						}
					});
					if (query == 0) {
						failNumText.setText("有" + member + "个小伙伴忘记付款啦！");
					} else {
						failNumText.setText("还差" + query + "人就能用组团价买到手啦！");
					}

					ingNumText.setVisibility(View.GONE);
					pendingLabelText.setVisibility(View.GONE);
					ingText.setVisibility(View.GONE);
					failLayout.setVisibility(View.VISIBLE);
					failText.setVisibility(View.VISIBLE);
					successLayout.setVisibility(View.GONE);
					failNumText.setVisibility(View.VISIBLE);
					timeLastLayout.setVisibility(View.GONE);
					timeOverText.setVisibility(View.VISIBLE);
					numIcon.setVisibility(View.VISIBLE);
				} else if (resp.optString("status").equals("2")) {
					num1Text.setBackgroundResource(R.drawable.rodot_normal);
					num1Label.setTextColor(getResources().getColor(R.color.secondary_text));
					num2Text.setBackgroundResource(R.drawable.rodot_normal);
					num2Label.setTextColor(getResources().getColor(R.color.secondary_text));
					num3Text.setBackgroundResource(R.drawable.rodot_black);
					num3Label.setTextColor(getResources().getColor(R.color.main_red));
					statusBadgeText.setBackgroundResource(R.drawable.ztcg);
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
					pendingLabelText.setVisibility(View.GONE);
					ingText.setVisibility(View.GONE);
					failLayout.setVisibility(View.GONE);
					failText.setVisibility(View.GONE);
					successLayout.setVisibility(View.VISIBLE);
					failNumText.setVisibility(View.GONE);
					timeLastLayout.setVisibility(View.GONE);
					timeOverText.setVisibility(View.VISIBLE);
					numIcon.setVisibility(View.GONE);
				} else if (resp.optString("status").equals("3")) {
					num1Text.setBackgroundResource(R.drawable.rodot_normal);
					num1Label.setTextColor(getResources().getColor(R.color.secondary_text));
					num2Text.setBackgroundResource(R.drawable.rodot_normal);
					num2Label.setTextColor(getResources().getColor(R.color.secondary_text));
					num3Text.setBackgroundResource(R.drawable.rodot_normal);
					num3Label.setTextColor(getResources().getColor(R.color.secondary_text));
					// Only this branch hides the badge, and no branch shows it again.
					statusBadgeText.setVisibility(View.GONE);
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
					pendingLabelText.setVisibility(View.GONE);
					ingText.setVisibility(View.GONE);
					failLayout.setVisibility(View.GONE);
					failText.setVisibility(View.VISIBLE);
					failText.setText("该团购已过期！");
					successLayout.setVisibility(View.GONE);
					failNumText.setVisibility(View.VISIBLE);
					timeLastLayout.setVisibility(View.GONE);
					timeOverText.setVisibility(View.VISIBLE);
					numIcon.setVisibility(View.VISIBLE);
				}
				// 结束日期，系统日期
				millis = (resp.optLong("groupbuy_end_time") - resp.optLong("system_time")) * 1000;
				remainDays = TimeUtils.getDays(millis);
				remainHours = TimeUtils.getHours(millis);
				remainMinutes = TimeUtils.getMinutes(millis);
				remainSeconds = TimeUtils.getSeconds(millis);
				// This handler hides the day field and pads hours, minutes and seconds to two
				// digits. For example, 7 h 5 m 3 s shows "07", "05" and "03".
				handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						if (msg.what == 1) {
							tickCountdown();
							dayText.setText("" + remainDays);

							dayText.setVisibility(View.GONE);
							if (remainHours < 10) {
								hourText.setText("0" + remainHours);
							} else {
								hourText.setText("" + remainHours);
							}
							if (remainMinutes < 10) {
								minuteText.setText("0" + remainMinutes);
							} else {
								minuteText.setText("" + remainMinutes);
							}
							if (remainSeconds < 10) {
								secondText.setText("0" + remainSeconds);
							} else {
								secondText.setText("" + remainSeconds);
							}

							if (remainDays < 0 || (remainDays == 0 && remainHours == 0 && remainMinutes == 0 && remainSeconds <= 1)) {
								isRun = false;
							}
						}
					}
				};
				ViewGroup.LayoutParams layoutParams = groupPicImage.getLayoutParams();
				// Makes the group picture square, with a side of one third of the screen width
				// after dpToPx.
				layoutParams.width = StringUtils.dpToPx(activity, AgentApplication.screenWidth / 3);
				layoutParams.height = layoutParams.width;
				groupPicImage.setLayoutParams(layoutParams);
			} catch (JSONException e1) {
				e1.printStackTrace();

			}

		}

		@Override
		public ApiRequest buildRequest() {

			// buildRequest shows the empty view while the request runs, and onResponse hides it
			// again. The change is posted with runOnUiThread because views may only be touched on
			// the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (emptyView != null && emptyView.getVisibility() == View.GONE) {
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			});
			// Only the password identifies the group, and goodsId is not sent with this request.
			ApiRequest request = new ApiRequest("mobileapi.groupbuy.get_groupbuy_detail");
			request.addParam("password", password);
			return request;
		}
	}

	/**
	 * Created once per onViewCreated and interrupted in onDestroyView.
	 */
	private Thread countdownThread;

	/**
	 * Starts a background thread that posts message 1 to handler once every 1000 ms for as long as
	 * isRun is true and the view has not been destroyed. The handler does the tick and the display
	 * update. Until a response assigns handler, sendMessage throws, and the catch keeps the loop
	 * running, so ticks sent before the first response are lost.
	 */
	private void startCountdown() {
		countdownThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// isRun is only ever cleared by a handler, when the countdown reaches its end.
				// After that, or once the view is destroyed, the thread exits.
				while (isRun) {
					try {
						Thread.sleep(1000);

						Message message = Message.obtain();
						message.what = 1;
						handler.sendMessage(message);
					} catch (InterruptedException e) {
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
	 * Borrows down the chain when a part goes negative. For example, 1 d 0 h 0 m 0 s becomes 0 d
	 * 23 h 59 m 59 s. Days may go below zero, which the handlers treat as the end of the
	 * countdown.
	 */
	private void tickCountdown() {
		// 整理时间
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
	 * Shows the group-buy rules dialog. The cancel button dismisses it, and a touch outside
	 * cancels it.
	 */
	private void showGroupRuleDialog() {
		final Dialog commDialog = new Dialog(getContext(), R.style.Theme_dialog);
		View dialogview = LayoutInflater.from(getContext()).inflate(R.layout.dialog_group_buy_layout, null);

		dialogview.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commDialog.dismiss();
			}
		});

		commDialog.setContentView(dialogview);
		commDialog.setCanceledOnTouchOutside(true);
		Window dialogWindow = commDialog.getWindow();
		WindowManager.LayoutParams p = dialogWindow.getAttributes();
		// The dialog is the screen width minus 20 wide, and three quarters of the screen height
		// plus 40 high, both through dpToPx. For example, a height of 640 gives 520.
		p.width = StringUtils.dpToPx(getContext(), (AgentApplication.screenWidth - 20));
		p.height = StringUtils.dpToPx(getContext(), (AgentApplication.screenHeight / 4) * 3 + 40);
		dialogWindow.setAttributes(p);

		commDialog.show();
	}

	/**
	 * Clicks on cycle images are ignored, and images are loaded through the shared ImageLoader
	 * with default options.
	 */
	private ImageCycleView.ImageCycleListener imageCycleListener = new ImageCycleView.ImageCycleListener() {
		@Override
		public void onImageClick(int position, View imageView) {

		}

		@Override
		public void displayImage(String url, ImageView iv) {
			ImageLoader.getInstance().displayImage(url, iv);
		}
	};

}
