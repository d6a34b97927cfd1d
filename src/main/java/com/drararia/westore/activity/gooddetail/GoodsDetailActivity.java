/*
 * Shows one product's detail screen and lets the user buy it, favorite it or share it. onCreate
 * reads the goods id, then initViews builds a two-page pager: an info page and a review/intro
 * page. When the info page finishes loading it calls onDataLoaded, which stores its JSON in
 * goodsInfo; the badge, favorite and share methods all read that field, so they return null or do
 * nothing until it is set. The buy panel's confirm step stores the chosen SKU in skuInfo and sends
 * AddToCartTask. On success, cartCallback closes the panel and CartListTask refreshes the cart
 * badge.
 */
package com.drararia.westore.activity.gooddetail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.AnimationEndListener;
import com.drararia.westore.ApiClient;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.MainTabFragmentActivity;
import com.drararia.westore.ui.DurationScroller;
import com.drararia.westore.ui.NoScrollViewPager;
import com.drararia.westore.ui.SharePopup;
import com.drararia.westore.ui.ShareView;

import app.model.StringUtils;
import app.model.UrlUtils;

import goodsdetail.GoodsDetailMainFragment;
import goodsdetail.GoodsDetailTabFragment;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

import session.AppSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 商品详细页面
 */
public class GoodsDetailActivity extends AppCompatActivity implements
		View.OnClickListener, GoodDetailTabs, ShareView.ShareContent,
		GoodsDetailMainFragment.ScrollStateListener,
		GoodsDetailMainFragment.SkuSelectListener,
		GoodsDetailMainFragment.DataLoadedListener {

	// 返回首页
	private ImageButton homeButton;

	// 分享
	private ImageButton shareButton;

	/**
	 * Holds this activity so that inner listeners and tasks can pass it as a Context.
	 */
	private Activity activity;

	private TextView cartCountView;

	private ImageView backView;
	private TextView titleView;

	private GoodsDetailMainFragment goodsInfoPage = null;
	private GoodsDetailTabFragment goodsReviewPage = null;
	private ImageView crossBorderBadge;// 跨境
	private ImageView threePostBadge;// 三包标记

	private NoScrollViewPager viewPager = null;
	private List<Fragment> pages = null;
	private GoodsPagerAdapter pagerAdapter = null;

	private DurationScroller popupDialog = null;

	private TextView quantityView = null;
	/**
	 * Quantity sent with add-to-cart requests. The minus button keeps it at 1 or more, and it
	 * starts at 1 for each new activity instance.
	 */
	private int buyQuantity = 1;
	/**
	 * Upper limit for the plus button, applied only while it is positive. At -1 the quantity can
	 * grow without limit.
	 */
	private int maxQuantity = -1;

	/**
	 * SKU chosen at confirm time. onResume reads it again to resend the cart request while the buy
	 * panel is still open.
	 */
	private JSONObject skuInfo = null;
	/**
	 * Product JSON copied from the info page in onDataLoaded. It stays null until the first load,
	 * and the share and favorite code check for that.
	 */
	private JSONObject goodsInfo = null;

	/**
	 * Mirrors the server's is_faved flag. The like button uses it to choose between the remove
	 * request and the add request.
	 */
	private boolean favorited = false;

	private ImageView backToTopView = null;

	private AppSession appSession = null;

	private DisplayImageOptions displayOptions = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_detail);
		activity = GoodsDetailActivity.this;
		appSession = ((AgentApplication) activity.getApplication())
				.getAppSession();
		// Stays "-1" only when reading the intent data throws, for example when the intent has no
		// data URI. A URI without goods_id yields null instead.
		String mGoodsid = "-1";
		try {
			mGoodsid = this.getIntent().getData().getQueryParameter("goods_id");
		} catch (Exception e) {
			Toast.makeText(this, "商品信息有误", Toast.LENGTH_LONG).show();
		}
		// Replaces the launch intent, so any later getIntent() call sees only this extra and not
		// the original data URI.
		Intent intent = new Intent();
		intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", mGoodsid);
		setIntent(intent);

		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_image)
				.showImageForEmptyUri(R.drawable.default_image)
				.showImageOnFail(R.drawable.default_image)
				.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();// 设置图片的解码类型

		initViews();
	}

	@SuppressLint("InflateParams")
	public void initViews() {
		viewPager = (NoScrollViewPager) findViewById(R.id.viewPager);
		cartCountView = (TextView) findViewById(R.id.goods_detail_topbar_shoppingcar_count);

		backView = (ImageView) findViewById(R.id.detail_main_back);
		backView.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.detail_main_title);
		titleView.setText(R.string.goods_detail);
		homeButton = (ImageButton) findViewById(R.id.home_back);
		homeButton.setOnClickListener(this);
		shareButton = (ImageButton) findViewById(R.id.share);
		crossBorderBadge = (ImageView) findViewById(R.id.gsbt);
		threePostBadge = (ImageView) findViewById(R.id.bysp);

		// Both fragments are built before the adapter, because GoodsPagerAdapter serves pages
		// straight from this list in insertion order: index 0 is the info page and index 1 is the
		// review page.
		goodsInfoPage = new GoodsDetailMainFragment(this);
		goodsInfoPage.setDataLoadedListener(this);
		goodsInfoPage.setScrollListener(this);

		goodsReviewPage = new GoodsDetailTabFragment(this);

		goodsInfoPage.setSkuSelectListener(this);

		pages = new ArrayList<Fragment>();
		pages.add(goodsInfoPage);
		pages.add(goodsReviewPage);

		pagerAdapter = new GoodsPagerAdapter(getSupportFragmentManager());

		// Swiping is turned off, so pages change only through selectTab.
		viewPager.setCanScroll(false);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
			@Override
			public void transformPage(View view, float position) {
				if (position < -1) { // [-Infinity,-1)
					// This page is way off-screen to the left.
					view.setAlpha(0);
				} else if (position <= 1) { // [-1,1]
					view.setAlpha(1);
					// Cancels the pager's normal horizontal slide and moves the page vertically
					// instead. At position 0.5 the page is shifted by -0.5 of its width and by
					// +0.5 of its height, so it appears to move down rather than sideways.
					view.setTranslationX(view.getWidth() * -position);
					view.setTranslationY(position * view.getHeight());
				} else { // (1,+Infinity]
					// This page is way off-screen to the right.
					view.setAlpha(0);
				}
			}
		});

		backToTopView = (ImageView) findViewById(R.id.btn_to_top);
		backToTopView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Index 2 is not a page; selectTab treats it as "scroll the info page to its top".
				selectTab(2);
			}
		});

		findViewById(R.id.goods_detail_addto_shopcar).setOnClickListener(this);
		findViewById(R.id.goods_detail_buy_confirm).setOnClickListener(this);
		findViewById(R.id.goods_detail_buy_cancel).setOnClickListener(this);
		findViewById(R.id.goods_detail_like).setOnClickListener(this);
		findViewById(R.id.goods_detail_topbar_shoppingcar)
				.setOnClickListener(this);

		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Before onDataLoaded runs, both values are null, so tapping share does nothing.
				if (StringUtils.isNotEmpty(getShareTitle())
						&& StringUtils.isNotEmpty(getShareImageUrl())) {
					SharePopup sp = new SharePopup(activity);
					sp.setShareInfo(GoodsDetailActivity.this);
					sp.showAtView(shareButton);
				}
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// The cart count is shown only for logged-in users. It is hidden when the shared count is
		// 0.
		if (AgentApplication.getUserInfoFrom(activity).isLoggedIn()) {
			cartCountView.setVisibility(ApiClient.cartCount == 0 ? View.INVISIBLE
					: View.VISIBLE);
			cartCountView.setText(String.valueOf(ApiClient.cartCount));
			View panel = findViewById(R.id.goods_detail_buy_parent);
			View translucent = findViewById(R.id.translucent);

			// If the buy panel and its overlay are both still showing when the screen resumes and
			// a SKU was already confirmed, the same add-to-cart request is sent again and the
			// panel slides out.
			if (panel.getVisibility() == View.VISIBLE
					&& translucent.getVisibility() == View.VISIBLE) {
				if (skuInfo != null) {
					String id = skuInfo.optString("sku_id");
					// Uses the starbuy promotion price when starbuy_info is present and non-null,
					// and the regular SKU price otherwise.
					String price = skuInfo.isNull("starbuy_info") ? skuInfo.optString("price") : skuInfo.optJSONObject("starbuy_info").optString("promotion_price");
					AddToCartTask addToCartTask = new AddToCartTask(cartCallback, id, buyQuantity,"", price);
					ApiClient.execute(new ApiTask(), addToCartTask);
					Animation slideUpAni = AnimationUtils
							.loadAnimation(activity, R.anim.push_down_out);
					slideUpAni
							.setAnimationListener(new AnimationEndListener() {
								@Override
								public void onAnimationEnd(Animation animation) {
									findViewById(R.id.translucent).setVisibility(View.GONE);
									findViewById(R.id.goods_detail_buy_parent).setVisibility(View.GONE);
								}
							});
					panel.startAnimation(slideUpAni);
				}
			}
		}
	}

	@Override
	public void selectTab(int index) {
		// Case 0 hides the back-to-top button only while the info page's scroll offset is below
		// the screen width converted by dpToPx. Case 1 always shows it. Case 2 returns to page 0
		// and scrolls that page to its top.
		switch (index) {
		case 0:
			viewPager.setCurrentItem(index);
			if (goodsInfoPage.getScrollOffset() < StringUtils.dpToPx(activity,
					AgentApplication.screenWidth)) {
				onScrollBackToBanner();
			}
			break;
		case 1:
			viewPager.setCurrentItem(index);
			onScrollPastBanner();
			break;
		case 2:
			viewPager.setCurrentItem(0);
			goodsInfoPage.scrollToTop();
			onScrollBackToBanner();
			break;
		}
	}

	@Override
	public void onDataLoaded() {
		goodsInfo = goodsInfoPage.getGoodsData();
		// Returns early when the item is absent or is not an object, which leaves the badges and
		// the like icon as the layout set them.
		if (goodsInfo == null || goodsInfo.isNull("item")) {
			return;
		}
		JSONObject object = goodsInfo.optJSONObject("item");
		if (object == null) {
			return;
		}
		JSONArray skus = object.optJSONArray("skus");
		
		/** 跨境商品标记 */
		try {
			// Any failure here falls into the catch and hides the badge, including a null skus
			// array or an empty one. Only the first SKU's price is checked.
			int itemPrice = skus.optJSONObject(0).optInt("price");
			int itemCountryCode = object.optInt("country_code");
			// The badge shows only when both tests pass. For example, price 1500 with country_code
			// 2 shows it, while price 2500, or country_code 1, hides it.
			if ( itemPrice <= 2000 && itemCountryCode > 1 ) {
				crossBorderBadge.setVisibility(View.VISIBLE);
			} else {
				crossBorderBadge.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			crossBorderBadge.setVisibility(View.GONE);
		}
		
		/** 三包标记 */
		String threePostFlag = object.optString("three_post_flag");
		// Only the exact string "true" shows the badge; "TRUE" or "1" hide it.
		if ( StringUtils.isNotEmpty(threePostFlag) && "true".equals(threePostFlag) ) {
			threePostBadge.setVisibility(View.VISIBLE);
		} else {
			threePostBadge.setVisibility(View.GONE);
		}
		
		// 收藏与否改变图标
		favorited = object.optBoolean("is_faved", false);
		if (favorited) {
			((ImageButton) findViewById(R.id.goods_detail_like))
					.setImageResource(R.drawable.icon_collectioned);
		} else {
			((ImageButton) findViewById(R.id.goods_detail_like))
					.setImageResource(R.drawable.icon_collection);
		}
	}

	@Override
	public String getShareTitle() {
		if (goodsInfo == null || goodsInfo.isNull("item")) {
			return null;
		}
		JSONObject object = goodsInfo.optJSONObject("item");
		// Joins the two fields with a hyphen; a missing field becomes an empty string from
		// optString.
		return object.optString("title") + "-" + object.optString("brief");
	}

	@Override
	public String getShareUrl() {
		if (goodsInfo == null || goodsInfo.isNull("item")) {
			return null;
		}
		JSONObject object = goodsInfo.optJSONObject("item");
		if (object == null || object.isNull("iid")) {
			return null;
		}
		// The share link is built from the item's iid. It is null when iid is missing or empty.
		String goodsId = object.optString("iid");
		if (TextUtils.isEmpty(goodsId)) {
			return null;
		}
		return String
						.format("http://www.shop.example/custom/b2c/view/wap/goods/sharegoods.html?goods_id=%s", goodsId);
	}
	
	@Override
	public String getShareImagePath() {
		// Passes the first gallery image URL through UrlUtils.encode, or returns null when there
		// is no image.
		String url = getShareImageUrl();
		if (!TextUtils.isEmpty(url)) {
			return UrlUtils.encode(url);
		}
		return null;
	}

	@Override
	public String getShareText() {
		return null;
	}

	@Override
	public String getShareImageUrl() {
		if (goodsInfo == null || goodsInfo.isNull("item")) {
			return null;
		}
		JSONObject object = goodsInfo.optJSONObject("item");
		if (object == null || object.isNull("item_imgs")) {
			return null;
		}
		JSONArray gallery = object.optJSONArray("item_imgs");
		if (gallery != null && gallery.length() > 0) {
			// Uses the big_url of the first entry in item_imgs.
			return gallery.optJSONObject(0).optString("big_url");
		} else {
			return null;
		}
	}

	@Override
	public void onScrollBackToBanner() {
		if (backToTopView != null) {
			backToTopView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onScrollPastBanner() {
		if (backToTopView != null) {
			backToTopView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSkuSelected(String skuInfo) {
		if (goodsReviewPage != null) {
			// Forwards the selected SKU string so the review page can load the matching intro and
			// FAQ.
			goodsReviewPage.loadWapIntroAndFaq(skuInfo);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// returns the home activity
		case R.id.home_back:
			onBackPressed();
			break;
		case R.id.detail_main_back:
			onBackPressed();
			break;
		case R.id.goods_detail_addto_shopcar:
			// Wires the quantity controls each time the panel opens, then slides the panel up over
			// the translucent overlay. The thumbnail uses the shared image options, so a missing
			// URL shows the default image.
			final View buyPanel = findViewById(R.id.goods_detail_buy_parent);
			buyPanel.findViewById(R.id.goods_detail_buy_qminus).setOnClickListener(
					this);
			buyPanel.findViewById(R.id.goods_detail_buy_qplus).setOnClickListener(
					this);
			quantityView = (TextView) buyPanel
					.findViewById(R.id.goods_detail_buy_quantity);
			quantityView.setOnClickListener(this);
			ImageView thumbView = (ImageView) findViewById(R.id.goods_detail_buy_thumb);
			ImageLoader.getInstance().displayImage(
					goodsInfoPage.getFirstImageUrl(), thumbView, displayOptions);
			// build animation
			buyPanel.setVisibility(View.VISIBLE);
			findViewById(R.id.translucent).setVisibility(View.VISIBLE);
			Animation slideUpAni = AnimationUtils
					.loadAnimation(activity, R.anim.push_up_in);
			buyPanel.startAnimation(slideUpAni);
			break;
		case R.id.goods_detail_buy_confirm:
			if (goodsInfoPage != null) {
				JSONObject goodsData = goodsInfoPage.getGoodsData();
				if (goodsData == null || goodsData.isNull("item")) {
					return;
				}
				goodsData.optJSONObject("item");
				// The selected SKU comes from the info page; without one, a toast asks the user to
				// choose properties and nothing is sent.
				skuInfo = goodsInfoPage.getSelectedSku();
				if (skuInfo == null) {
					ApiClient.showToast(activity,
							R.string.please_choose_goods_properties);
					return;
				}

				// 库存是否充足
				int storage = 0;
				try {
					// A store value that is not numeric, including a missing one, which optString
					// returns as "", leaves storage at 0. Any quantity is then rejected.
					storage = Integer.valueOf(skuInfo.optString("store"));
				} catch (NumberFormatException e) {
				}
				// For example, with store "5" and a quantity of 6, the stock toast shows "5" and
				// nothing is sent; a quantity of 5 passes.
				if (this.buyQuantity > storage) {
					ApiClient
							.showToast(
									activity,
									activity.getString(
											R.string.goods_detail_stock_not_enough,
											skuInfo.optString("store")));
					return;
				}
				if (skuInfo != null) {
					String id = skuInfo.optString("sku_id");
					String price = skuInfo.isNull("starbuy_info") ? skuInfo.optString("price") : skuInfo.optJSONObject("starbuy_info").optString("promotion_price");
					AddToCartTask addToCartTask = new AddToCartTask(cartCallback, id, buyQuantity,"",price);
					ApiClient.execute(new ApiTask(), addToCartTask);
				}
			}
			break;
		case R.id.goods_detail_buy_cancel:
			final View cancelPanel = findViewById(R.id.goods_detail_buy_parent);
			// build animation
			Animation slideDownAni = AnimationUtils
					.loadAnimation(activity, R.anim.push_down_out);
			// Both views are hidden only after the slide-down finishes, so the animation plays on
			// a visible panel.
			slideDownAni.setAnimationListener(new AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					findViewById(R.id.translucent).setVisibility(View.GONE);
					cancelPanel.setVisibility(View.GONE);
				}
			});
			cancelPanel.startAnimation(slideDownAni);
			break;
		case R.id.goods_detail_buy_qminus:

			// Stops at 1: a tap when the quantity is already 1 changes nothing.
			if (this.buyQuantity <= 1) {
				return;
			}
			this.buyQuantity -= 1;
			this.quantityView.setText(String.valueOf(this.buyQuantity));
			break;
		case R.id.goods_detail_buy_qplus:
			// With maxQuantity 3 and a quantity of 3, the tap is ignored; with maxQuantity -1 the
			// quantity always grows by one.
			if (this.maxQuantity > 0) {
				if (this.buyQuantity < this.maxQuantity) {
					this.buyQuantity += 1;
					this.quantityView.setText(String.valueOf(this.buyQuantity));
				}
			} else {
				this.buyQuantity += 1;
				this.quantityView.setText(String.valueOf(this.buyQuantity));
			}

			break;

		case R.id.goods_detail_like:

			if (goodsInfo == null || goodsInfo.isNull("item")) {
				return;
			}
			JSONObject object = goodsInfo.optJSONObject("item");
			if (TextUtils.isEmpty(object.optString("iid"))) {
				return;
			}
			// Chooses remove or add based on the local flag. The flag and the icon change only
			// when the server's response passes checkResponse.
			if (favorited == true) {
				ApiClient.execute(new ApiTask(),
						new DelFavoriteTask(object.optString("iid")));
			} else {
				ApiClient.execute(new ApiTask(),
						new AddFavoriteTask(object.optString("iid")));
			}
			break;
		case R.id.goods_detail_topbar_shoppingcar:
			// Opens AgentActivity using the number this screen passes to AgentActivity.newIntent.
			activity.startActivity(AgentActivity.newIntent(activity, 264));
			break;
		}
	}

	@Override
	public void onBackPressed() {
			// Both back buttons and the system back key land here. Each one starts the main tab
			// activity and closes this screen.
			startActivity(new Intent(this, MainTabFragmentActivity.class));
			GoodsDetailActivity.this.finish();
	}

	/**
	 * Runs only after AddToCartTask has checked the response. It closes the buy panel by reusing
	 * the cancel branch of onClick, shows a success toast, then asks for the cart list so the
	 * badge count is refreshed.
	 */
	private ApiRequest.ResponseListener cartCallback = new ApiRequest.ResponseListener() {
		@Override
		public void onResponse(String response) {
			onClick(findViewById(R.id.goods_detail_buy_cancel));
			ApiClient.showToast(activity, R.string.add_to_shoping_car_success);
			ApiClient.execute(new ApiTask(), new CartListTask());
		}
	};

	/**
	 * Builds one add-to-cart request. The callback runs only after checkResponse accepts the
	 * reply; parse errors and rejected replies are dropped without notice.
	 */
	public class AddToCartTask implements ApiCallback {

		private String productId;
		private int quantity;
		private String buyType;
		private ApiRequest.ResponseListener callback;
		private String price;

		public AddToCartTask(ApiRequest.ResponseListener callback, String productId, int quantity, String type,String price) {
			this.callback = callback;
			this.productId = productId;
			this.quantity = quantity;
			this.buyType = type;
			this.price = price;
		}

		@Override
		public ApiRequest buildRequest() {
			ApiRequest request = new ApiRequest("mobileapi.cart.add")
					.addParam("product_id", productId)
					.addParam("num", String.valueOf(quantity));
			// btype and price are sent only when non-empty. The callers in this class pass "" for
			// the type, so they never send btype.
			if(!TextUtils.isEmpty(buyType)){
				request.addParam("btype", buyType);
			}
			if(!TextUtils.isEmpty(price)){
				request.addParam("price", price);
			}
			return request;
		}

		@Override
		public void onResponse(String response) {
			try {
				JSONObject res = new JSONObject(response);
				if (ApiClient.checkResponse(activity, res)) {
					if (callback != null) {
						callback.onResponse(response);
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Refreshes the cart badge from the server's cart list and stores the total in the shared
	 * ApiClient.cartCount.
	 */
	private class CartListTask implements ApiCallback {
		@Override
		public ApiRequest buildRequest() {
			return new ApiRequest("mobileapi.cart.get_list");
		}

		@Override
		public void onResponse(String response) {
			try {
				JSONObject res = new JSONObject(response);
				if (ApiClient.checkResponse(activity, res)) {
					JSONObject data = res.optJSONObject("data");
					JSONObject object = data.optJSONObject("object");
					JSONArray cartArray = object.optJSONArray("goods");
					// An empty or missing goods list returns early and leaves the badge and the
					// stored count unchanged.
					if (cartArray == null || cartArray.length() <= 0) {
						return;
					}
					cartCountView.setVisibility(View.VISIBLE);
					int s = 0;
					// Adds up item quantities, not lines: two entries with quantities 2 and 3 give
					// 5.
					for (int idx = 0; idx < cartArray.length(); ++idx) {
						s += cartArray.getJSONObject(idx).optInt("quantity");
					}
					ApiClient.cartCount = s;
					cartCountView.setText(String.valueOf(ApiClient.cartCount));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private class AddFavoriteTask implements ApiCallback {
		private String goodsId;

		public AddFavoriteTask(String goodsId) {
			this.goodsId = goodsId;
		}

		@Override
		public ApiRequest buildRequest() {
			return new ApiRequest("mobileapi.member.add_fav").addParam("gid",
					goodsId);
		}

		@Override
		public void onResponse(String response) {
			try {
				JSONObject res = new JSONObject(response);
				if (ApiClient.checkResponse(activity, res)) {
					ApiClient.showToast(activity, res.optString("data"));
					// The like state flips only after a successful response, so a failed request
					// leaves the icon matching the old state.
					favorited = true;
					((ImageButton) findViewById(R.id.goods_detail_like))
							.setImageResource(R.drawable.icon_collectioned);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class DelFavoriteTask implements ApiCallback {
		private String goodsId;

		public DelFavoriteTask(String goodsId) {
			this.goodsId = goodsId;
		}

		@Override
		public void onResponse(String response) {
			try {
				JSONObject res = new JSONObject(response);
				if (ApiClient.checkResponse(activity, res)) {
					ApiClient.showToast(activity, res.optString("data"));
					// Clears the local flag so that the next tap sends an add request.
					favorited = false;
					((ImageButton) findViewById(R.id.goods_detail_like))
							.setImageResource(R.drawable.icon_collection);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public ApiRequest buildRequest() {
			return new ApiRequest("mobileapi.member.del_fav").addParam("gid",
					goodsId);
		}
	}

	class GoodsPagerAdapter extends FragmentPagerAdapter {
		public GoodsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Pages come straight from the list filled in initViews, so positions 0 and 1 are the
			// info page and the review page.
			return pages.get(position);
		}

		@Override
		public int getCount() {
			return pages.size();
		}
	}
}
