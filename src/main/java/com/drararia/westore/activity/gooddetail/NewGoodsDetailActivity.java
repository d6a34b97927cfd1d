/*
 * Shows one product's detail screen. A two-page pager that cannot be swiped holds a product info
 * fragment and a web detail fragment, and the activity takes the info fragment's callbacks to keep
 * the bottom bar, favorite icon, back-to-top button and selected SKU in step. Buying runs through
 * API tasks passed to ApiClient.execute: add-to-cart opens a quantity panel whose confirm posts a
 * cart add, while fast buy posts a cart add with the fast-buy flag and then, from buyNowCallback,
 * a fast-buy checkout whose result is handed to another AgentActivity screen. Click handlers and
 * response listeners share selectedSku, buyQuantity, buyEnabled and addToCartPending. At creation
 * the activity also fetches a share picture, saves it to external storage on a background thread,
 * and shows it in a full-screen dialog on request.
 */
package com.drararia.westore.activity.gooddetail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.AnimationEndListener;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.MainTabFragmentActivity;
import com.drararia.westore.activity.SplashActivity;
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

import goodsdetail.GoodsDetailFragment;
import goodsdetail.GoodsDetailTabFragment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the GoodsDetailFragment listener interfaces that initViews registers, plus the tab
 * and share-content interfaces, so the fragments and the share popup call straight back into this
 * activity.
 */
public class NewGoodsDetailActivity extends AppCompatActivity implements OnClickListener, GoodDetailTabs, ShareView.ShareContent, GoodsDetailFragment.OnHeaderScrollListener, GoodsDetailFragment.OnSkuChangedListener,
		GoodsDetailFragment.OnLoadingListener, GoodsDetailFragment.OnPagerStateListener, GoodsDetailFragment.OnSkuSelectedListener, GoodsDetailFragment.OnDetailLoadedListener,
		GoodsDetailFragment.OnStoreChangeListener, GoodsDetailFragment.OnFlagChangeListener {

	/**
	 * Same object as this, set in onCreate; used as the Context for toasts, intents, image loading
	 * and the API tasks.
	 */
	private Activity activity;

	/**
	 * Page 0 of the pager; it supplies the detail JSON, the selected SKU and the storehouse id
	 * that the buy flows read.
	 */
	private GoodsDetailFragment goodsInfoFragment = null;
	/**
	 * Page 1 of the pager; reloaded with a new SKU's intro and FAQ through onSkuChanged.
	 */
	private GoodsDetailTabFragment detailWebFragment = null;

	// view pager
	private NoScrollViewPager viewPager = null;
	/**
	 * Serves pages straight from the fragments list.
	 */
	private GoodsPagerAdapter pagerAdapter = null;
	/**
	 * The order of entries fixes the pager positions that selectTab uses; set to null in
	 * onDestroy.
	 */
	private List<Fragment> fragments = null;

	private DurationScroller loadingView = null;

	// stock quantity
	private TextView quantityView = null;
	/**
	 * Quantity shown in the buy panel. It starts at 1, the minus button never takes it below 1,
	 * and addToCartCallback resets it to 1 after a successful add.
	 */
	private int buyQuantity = 1;
	/**
	 * Upper bound for the plus button when positive; zero or less, as the initial -1, lets the
	 * count rise without a cap.
	 */
	private int stockLimit = -1;
	/**
	 * SKU JSON last taken from goodsInfoFragment. onResume and buyNowCallback read it after a
	 * request returns, so a later click that replaces it changes what they send.
	 */
	private JSONObject selectedSku = null;

	// shopping cart count
	private TextView cartCountView;

	// goods detail data
	private JSONObject goodsData = null;

	// is in favorite
	private boolean favorited = false;

	// back top
	private ImageView backToTopView = null;
	private ImageView topImageView;

	private AppSession dataManager = null;

	/**
	 * Loading, empty-URI and failure states all show default_image; images are cached in memory
	 * and on disk, and RGB_565 uses two bytes per pixel instead of the four of ARGB_8888.
	 */
	private DisplayImageOptions goodsImageOptions = null;

	private TextView titleView;
	private ImageButton homeBackButton;
	private ImageButton shareButton;
	private ImageButton shareMessageButton;
	private Button addToCartButton;
	private TextView soldOutView;
	private ImageView backView;
	// for checkout check
	private boolean checkoutInProgress = false;
	/**
	 * onDetailLoaded appends to this list on each call, so repeated loads add repeated ids.
	 */
	private ArrayList<String> storehouseIds = new ArrayList<String>();
	// set when add to cart was confirmed in the buy panel
	private boolean addToCartPending = false;

	/**
	 * Builds both image option sets before initViews, because the dialog and the panel thumbnail
	 * rely on them later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_good_detail_new_main);
		activity = NewGoodsDetailActivity.this;
		dataManager = ((AgentApplication) activity.getApplication()).getAppSession();
		goodsImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_image).showImageForEmptyUri(R.drawable.default_image)
				.showImageOnFail(R.drawable.default_image).imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// No placeholder images are set here, so the share dialog image stays blank while loading
		// or after a failure; the field itself is declared further down the class.
		shareImageOptions = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		// Records one statistics event with the given id and label each time the activity is
		// created.
		StatService.onEvent(activity, "051901", "goods_detail", 1);
		initViews();
	}

	/**
	 * Looks up views, starts the share picture request, builds both fragments and wires them into
	 * the pager and the click handlers; it needs the layout set in onCreate, since every
	 * findViewById here reads it.
	 */
	@SuppressLint("InflateParams")
	public void initViews() {

		viewPager = (NoScrollViewPager) findViewById(R.id.viewPager);
		cartCountView = (TextView) findViewById(R.id.goods_detail_topbar_shoppingcar_count);
		soldOutView = (TextView) findViewById(R.id.ll_all_button);
		addToCartButton = (Button) findViewById(R.id.goods_detail_addto_shopcar);
		backView = (ImageView) findViewById(R.id.detail_main_back);
		backView.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.detail_main_title);
		titleView.setText(R.string.goods_detail);
		homeBackButton = (ImageButton) findViewById(R.id.home_back);
		homeBackButton.setOnClickListener(this);
		shareButton = (ImageButton) findViewById(R.id.share);
		shareMessageButton = (ImageButton) findViewById(R.id.share_message);
		// The sold-out view starts visible and disabled; onLoadingStart, onFlagChanged or a
		// nonzero onStoreChanged hide it again.
		soldOutView.setVisibility(View.VISIBLE);
		soldOutView.setEnabled(false);

		// Fetched once per creation; GoodsSharePicTask.onResponse fills shareData, which
		// showSharePicDialog reads.
		ApiClient.execute(new ApiTask(), new GoodsSharePicTask());

		// goodsInfoFragment is handed this activity through its constructor and through each
		// setter below, so all of its events land in the callback methods of this class.
		goodsInfoFragment = new GoodsDetailFragment(this);
		goodsInfoFragment.setDetailListener(this);
		goodsInfoFragment.setScrollListener(this);
		goodsInfoFragment.setSkuSelectedListener(this);
		goodsInfoFragment.setLoadingListener(this);
		goodsInfoFragment.setFlagListener(this);
		goodsInfoFragment.setStoreListener(this);
		goodsInfoFragment.setPagerListener(this);

		detailWebFragment = new GoodsDetailTabFragment(this);
		goodsInfoFragment.setActivityCallback(this);
		// Tab changes in the web page are forwarded to the info fragment, which keeps the two
		// pages' tab state linked.
		detailWebFragment.setTabChangeListener(goodsInfoFragment);

		// Adding the info fragment first and the web fragment second makes them positions 0 and 1.
		fragments = new ArrayList<Fragment>();
		fragments.add(goodsInfoFragment);
		fragments.add(detailWebFragment);

		pagerAdapter = new GoodsPagerAdapter(getSupportFragmentManager());

		// With swiping off, the page changes only through setCurrentItem in selectTab.
		viewPager.setCanScroll(false);
		viewPager.setAdapter(pagerAdapter);
		// For a page in [-1, 1] the X translation cancels the normal sideways slide and the Y
		// translation moves it by position times height, so pages change vertically: at position
		// 0.5 on a 1000 px tall page the view moves up by half its width in X and down 500 px in
		// Y. Pages outside that range get alpha 0.
		viewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
			@Override
			public void transformPage(View view, float position) {
				if (position < -1.0F)
					view.setAlpha(0.0F);
				else if (position <= 1.0F) {
					view.setAlpha(1.0F);
					view.setTranslationX(view.getWidth() * -position);
					view.setTranslationY(position * view.getHeight());
				} else
					view.setAlpha(0.0F);
			}
		});

		backToTopView = (ImageView) findViewById(R.id.btn_to_top);
		// Tab code 2 returns to page 0, scrolls the info fragment to the top and hides this button
		// through onHeaderShown.
		backToTopView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectTab(2);
			}
		});

		// bottom bar buttons
		findViewById(R.id.goods_detail_addto_shopcar).setOnClickListener(this);
		findViewById(R.id.goods_detail_buy_confirm).setOnClickListener(this);
		findViewById(R.id.goods_detail_buy_cancel).setOnClickListener(this);
		findViewById(R.id.goods_detail_like).setOnClickListener(this);
		findViewById(R.id.goods_detail_topbar_shoppingcar).setOnClickListener(this);
		findViewById(R.id.goods_detail_buy).setOnClickListener(this);
		// The popup opens only when both the share title and the image URL are non-empty, which
		// needs onDetailLoaded to have stored an item with at least one image.
		shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (StringUtils.isNotEmpty(getShareTitle()) && StringUtils.isNotEmpty(getShareImageUrl())) {
					SharePopup mPopupWindow = new SharePopup(activity);
					mPopupWindow.setShareInfo(NewGoodsDetailActivity.this);
					mPopupWindow.showAtView(shareButton);
				}
			}
		});
		// Opens the share picture dialog, which reads shareData from the request started in
		// initViews.
		shareMessageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showSharePicDialog();
			}
		});
	}

	/**
	 * When the user is logged in, this re-enables fast buy, refreshes the cart badge from
	 * ApiClient.cartCount and, if an add-to-cart is still pending with the panel open, resends it;
	 * for a logged-out user nothing changes.
	 */
	@Override
	public void onResume() {

		super.onResume();
		if (AgentApplication.getUserInfoFrom(activity).isLoggedIn()) {
			// Resetting here lets fast buy fire again after returning from checkout or another
			// screen.
			buyEnabled = true;
			// INVISIBLE hides the badge for a count of 0 but keeps its layout space.
			cartCountView.setVisibility(ApiClient.cartCount != 0 ? View.VISIBLE : View.INVISIBLE);
			cartCountView.setText(String.valueOf(ApiClient.cartCount));

			View buyParentView = findViewById(R.id.goods_detail_buy_parent);
			View translucent = findViewById(R.id.translucent);

			// All three conditions must hold; addToCartPending is set by the buy confirm click and
			// cleared by cancel or by this branch.
			if (addToCartPending && buyParentView.getVisibility() == View.VISIBLE && translucent.getVisibility() == View.VISIBLE) {
				if (selectedSku != null) {
					addToCartPending = false;
					String productId = selectedSku.optString("sku_id");
					// Price rule shared by every buy path: when starbuy_info is present and not
					// null its promotion_price is sent, otherwise the SKU's own price.
					String price = selectedSku.isNull("starbuy_info") ? selectedSku.optString("price") : selectedSku.optJSONObject("starbuy_info").optString("promotion_price");
					AddToCartTask addToCartTask = new AddToCartTask(activity, addToCartCallback, productId, buyQuantity, "", price);
					ApiClient.execute(new ApiTask(), addToCartTask);
					// The panel and overlay are hidden only when the slide-down animation ends, so
					// they stay drawn while it plays.
					Animation anim = AnimationUtils.loadAnimation(activity, R.anim.push_down_out);
					anim.setAnimationListener(new AnimationEndListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							findViewById(R.id.translucent).setVisibility(View.GONE);
							findViewById(R.id.goods_detail_buy_parent).setVisibility(View.GONE);
						}
					});
					buyParentView.startAnimation(anim);
				}
			}
		}
	}

	/**
	 * Code 0 shows the info page, 1 the web page, 2 the info page scrolled to the top; any other
	 * value does nothing.
	 */
	@Override
	public void selectTab(int tab) {
		switch (tab) {
		case 0:
			viewPager.setCurrentItem(0);
			// The header counts as shown only while the info fragment's scroll offset is below
			// AgentApplication.screenWidth passed through dpToPx; beyond that the back-to-top
			// button stays as it was.
			if (goodsInfoFragment.getScrollOffset() < StringUtils.dpToPx(activity, AgentApplication.screenWidth)) {
				onHeaderShown();
			}
			break;
		case 1:
			viewPager.setCurrentItem(1);
			// The web page has no header, so the back-to-top button is shown there.
			onHeaderHidden();
			break;
		case 2:
			viewPager.setCurrentItem(0);
			goodsInfoFragment.scrollToTop();
			onHeaderShown();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the item title and brief joined by a hyphen; since optString gives an empty string
	 * for a missing key, an item without a brief yields the title followed by a hyphen. Null until
	 * goodsData holds an item.
	 */
	@Override
	public String getShareTitle() {
		if (goodsData == null || goodsData.isNull("item")) {
			return null;
		}
		JSONObject item = goodsData.optJSONObject("item");
		return item.optString("title") + "-" + item.optString("brief");
	}

	@Override
	public String getShareText() {
		return null;
	}

	/**
	 * Same source as getShareImageUrl, passed through UrlUtils.encode; null when that URL is null
	 * or empty.
	 */
	@Override
	public String getShareImagePath() {
		String imageUrl = getShareImageUrl();
		if (!TextUtils.isEmpty(imageUrl)) {
			return UrlUtils.encode(imageUrl);
		}
		return null;
	}

	/**
	 * Takes big_url from the first entry of item_imgs; null when there is no item, image array or
	 * entry, and an empty string when the first entry lacks big_url.
	 */
	@Override
	public String getShareImageUrl() {
		if (goodsData == null || goodsData.isNull("item"))
			return null;
		JSONObject item = goodsData.optJSONObject("item");
		if (item == null || item.isNull("item_imgs")) {
			return null;
		}
		JSONArray photos = item.optJSONArray("item_imgs");
		if (photos != null && photos.length() > 0) {
			JSONObject photo = photos.optJSONObject(0);
			return photo.optString("big_url");
		}
		return null;
	}

	/**
	 * Formats the share page address with the item's iid; null when goodsData, the item or a
	 * non-empty iid is absent.
	 */
	@Override
	public String getShareUrl() {
		if (goodsData == null || goodsData.isNull("item")) {
			return null;
		}
		JSONObject item = goodsData.optJSONObject("item");
		if (item != null && !item.isNull("iid")) {
			String goodId = item.optString("iid");
			if (TextUtils.isEmpty(goodId)) {
				return null;
			} else {
				return String.format("http://www.shop.example/custom/b2c/view/wap/goods/sharegoods.html?goods_id=%s", goodId);
			}
		}

		return null;
	}

	/**
	 * header show callback
	 */
	@Override
	public void onHeaderShown() {
		// backToTopView is assigned in initViews, so the check covers a call that arrives before
		// then.
		if (backToTopView != null)
			backToTopView.setVisibility(View.INVISIBLE);
	}

	/**
	 * header hide callback
	 */
	@Override
	public void onHeaderHidden() {
		if (backToTopView != null)
			backToTopView.setVisibility(View.VISIBLE);
	}

	/**
	 * sku change callback
	 */
	@Override
	public void onSkuChanged(String skuId) {
		// The web page follows SKU changes by reloading its intro and FAQ for the new id.
		if (detailWebFragment != null) {
			detailWebFragment.loadWapIntroAndFaq(skuId);
		}
	}

	@Override
	public void onSkuSelectedCallback(String skuId) {
		selectedSku = goodsInfoFragment.getDefaultSku();
		String threePost = selectedSku.optString("three_post_flag");
		boolean threePostFlag = "true".equals(threePost);
	}

	@Override
	public void onFlagChanged(String flag) {
		if ("yes".equals(flag)) {
			soldOutView.setVisibility(View.GONE);
			addToCartButton.setEnabled(true);
			addToCartButton.setText("加入购物车");
			addToCartButton.setBackgroundColor(0xFFF4A000);
		} else {
			soldOutView.setVisibility(View.GONE);
			addToCartButton.setEnabled(true);
			addToCartButton.setText("加入购物车");
			addToCartButton.setBackgroundColor(0xFFF4A000);
		}
	}

	@Override
	public void onLoadingStart() {
		soldOutView.setVisibility(View.GONE);
		addToCartButton.setEnabled(true);
		addToCartButton.setText("加入购物车");
		addToCartButton.setBackgroundColor(0xFFF4A000);
	}

	@Override
	public void onStoreChanged(int store) {
		if (store == 0) {
			soldOutView.setEnabled(false);
			soldOutView.setVisibility(View.VISIBLE);
			soldOutView.setText("已售罄");
			soldOutView.setBackgroundColor(0xFFE0E0E0);
		} else {
			soldOutView.setVisibility(View.GONE);
			addToCartButton.setEnabled(true);
			addToCartButton.setText("加入购物车");
			addToCartButton.setBackgroundColor(0xFFF4A000);
		}
	}

	@Override
	public void onPagerPageScrolled(int positionOffsetPixels) {
		if (goodsInfoFragment != null) {
			JSONObject jsonObject = goodsInfoFragment.getDetailJson();
			if (jsonObject == null || jsonObject.isNull("item")) {
				return;
			}

			final JSONObject object = jsonObject.optJSONObject("item");
			selectedSku = goodsInfoFragment.getDefaultSku();
			if (selectedSku == null) {
				ApiClient.showToast(activity, R.string.please_choose_goods_properties);
				return;
			}
			// store check

			int store = 0;
			try {
				store = Integer.valueOf(selectedSku.optString("store"));
			} catch (NumberFormatException nfe) {
			}

			// With a store of "5", a quantity of 6 shows the stock toast with 5 and sends nothing,
			// while 5 sends the request.
			if (positionOffsetPixels > store) {
				ApiClient.showToast(activity, activity.getString(R.string.goods_detail_stock_not_enough, selectedSku.optString("store")));
				return;
			}

			if (selectedSku != null) {
				String productId = selectedSku.optString("sku_id");

				String price = selectedSku.isNull("starbuy_info") ? selectedSku.optString("price") : selectedSku.optJSONObject("starbuy_info").optString("promotion_price");
				AddToCartTask addToCartTask = new AddToCartTask(activity, addToCartCallback, productId, positionOffsetPixels, "", price);
				ApiClient.execute(new ApiTask(), addToCartTask);
			}
		}
	}

	/**
	 * Stops duplicate fast-buy requests. Each fast-buy attempt clears it, and it is set again by
	 * onResume, by a failed FastBuyAddToCartTask, or by a failed checkout.
	 */
	private boolean buyEnabled = true;

	@Override
	public void onPagerPageSelected(int i) {
		selectedSku = goodsInfoFragment.getSkuOrShowPicker("fastbuy");
		if (selectedSku == null)
			return;
		int store = 0;
		try {
			store = Integer.valueOf(selectedSku.optString("store"));
		} catch (NumberFormatException nfe) {
		}
		if (i > store) {
			ApiClient.showToast(activity, activity.getString(R.string.goods_detail_stock_not_enough, selectedSku.optString("store")));
			return;
		}
		String productId = selectedSku.optString("sku_id");

		String price = selectedSku.isNull("starbuy_info") ? selectedSku.optString("price") : selectedSku.optJSONObject("starbuy_info").optString("promotion_price");
		FastBuyAddToCartTask addToCartTask = new FastBuyAddToCartTask(activity, buyNowCallback, productId, i, "is_fastbuy", price);
		// The request is sent only while buyEnabled is true, yet the flag is cleared either way,
		// so a second call before it is reset does nothing.
		if (buyEnabled)
			ApiClient.execute(new ApiTask(), addToCartTask);
		buyEnabled = false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// back
		case R.id.detail_main_back:
			activity.finish();
			break;

		// add to cart
		case R.id.goods_detail_addto_shopcar:
			// A null SKU leaves the panel closed; otherwise the panel's quantity buttons are
			// wired, its thumbnail loaded, and it slides up over the translucent overlay.
			selectedSku = goodsInfoFragment.getSkuOrShowPicker("addcart");
			if (selectedSku == null)
				break;

			View buyConfirmView = findViewById(R.id.goods_detail_buy_parent);
			buyConfirmView.findViewById(R.id.goods_detail_buy_qminus).setOnClickListener(this);
			buyConfirmView.findViewById(R.id.goods_detail_buy_qplus).setOnClickListener(this);
			// quantityView is assigned only here, and the minus and plus listeners are registered
			// only here too, so it is set by the time those buttons can fire.
			quantityView = (TextView) buyConfirmView.findViewById(R.id.goods_detail_buy_quantity);
			quantityView.setOnClickListener(this);

			ImageView thumbView = (ImageView) findViewById(R.id.goods_detail_buy_thumb);
			ImageLoader.getInstance().displayImage(goodsInfoFragment.getFirstImage(), thumbView, goodsImageOptions);

			buyConfirmView.setVisibility(View.VISIBLE);
			findViewById(R.id.translucent).setVisibility(View.VISIBLE);

			Animation anim = AnimationUtils.loadAnimation(activity, R.anim.push_up_in);
			buyConfirmView.startAnimation(anim);
			break;

		// fast buy
		case R.id.goods_detail_buy:
			// Fast buy from the bottom bar sends buyQuantity, which is 1 unless the panel changed
			// it and no successful add has reset it.
			this.selectedSku = goodsInfoFragment.getSkuOrShowPicker("fastbuy");
			if (selectedSku == null) {

				break;
			}
			String productId = selectedSku.optString("sku_id");

			String price = selectedSku.isNull("starbuy_info") ? selectedSku.optString("price") : selectedSku.optJSONObject("starbuy_info").optString("promotion_price");
			FastBuyAddToCartTask addToCartTask = new FastBuyAddToCartTask(activity, buyNowCallback, productId, buyQuantity, "is_fastbuy", price);
			if (buyEnabled)
				ApiClient.execute(new ApiTask(), addToCartTask);
			buyEnabled = false;
			break;

		// cancel buy confirm
		case R.id.goods_detail_buy_cancel:
			// addToCartCallback also reaches this branch by calling onClick with the cancel view,
			// so a successful add closes the panel and clears the pending flag.
			final View buyParent = findViewById(R.id.goods_detail_buy_parent);
			Animation pushDown = AnimationUtils.loadAnimation(activity, R.anim.push_down_out);
			pushDown.setAnimationListener(new AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					findViewById(R.id.translucent).setVisibility(View.GONE);
					buyParent.setVisibility(View.GONE);
				}
			});
			buyParent.startAnimation(pushDown);
			addToCartPending = false;
			break;

		// confirm buy
		case R.id.goods_detail_buy_confirm:


			// Confirm checks the detail JSON and SKU, compares buyQuantity with the SKU's stock,
			// then marks the add as pending and sends it.
			if (goodsInfoFragment != null) {
				JSONObject jsonObject = goodsInfoFragment.getDetailJson();
				if (jsonObject == null || jsonObject.isNull("item"))
					break;

				final JSONObject object = jsonObject.optJSONObject("item");
				selectedSku = goodsInfoFragment.getSkuOrShowPicker("addcart");
				if (selectedSku == null) {
					ApiClient.showToast(activity, R.string.please_choose_goods_properties);
					return;
				}

				// store check
				int store = 0;
				try {
					store = Integer.valueOf(selectedSku.optString("store"));
				} catch (NumberFormatException nfe) {
				}
				// With a store of "3" and buyQuantity 4 the toast names 3 and no request is sent;
				// an unreadable store counts as 0.
				if (buyQuantity > store) {
					ApiClient.showToast(activity, activity.getString(R.string.goods_detail_stock_not_enough, selectedSku.optString("store")));
					return;
				}
				if (selectedSku != null) {
					String productId2 = selectedSku.optString("sku_id");
					String price2 = selectedSku.isNull("starbuy_info") ? selectedSku.optString("price") : selectedSku.optJSONObject("starbuy_info").optString("promotion_price");
					AddToCartTask addToCartTask2 = new AddToCartTask(activity, addToCartCallback, productId2, buyQuantity, "", price2);
					// Set before sending, so if the activity resumes while the panel is still
					// open, onResume sends the same add again.
					addToCartPending = true;
					ApiClient.execute(new ApiTask(), addToCartTask2);
				}
			}

			break;

		// minus buy count
		case R.id.goods_detail_buy_qminus:
			// Keeps the quantity at 1 or above.
			if (buyQuantity <= 1)
				break;
			buyQuantity--;
			quantityView.setText(String.valueOf(buyQuantity));
			break;

		// plus buy count
		case R.id.goods_detail_buy_qplus:
			// With stockLimit 5 and buyQuantity 5 the count stays 5; with stockLimit -1 each press
			// adds one.
			if (stockLimit > 0) {
				if (buyQuantity < stockLimit) {
					buyQuantity++;
					quantityView.setText(String.valueOf(buyQuantity));
				}
			} else {
				buyQuantity++;
				quantityView.setText(String.valueOf(buyQuantity));
			}
			break;

		// add/fav
		case R.id.goods_detail_like:
			// Needs a loaded item with a non-empty iid. favorited flips only when the server
			// confirms, inside the favorite tasks, so the icon follows the server's answer.
			if (goodsData == null || goodsData.isNull("item"))
				break;
			JSONObject item = goodsData.optJSONObject("item");
			if (TextUtils.isEmpty(item.optString("iid")))
				break;
			if (favorited) {
				ApiClient.execute(new ApiTask(), new RemoveFavoriteTask(item.optString("iid")));
			} else {
				StatService.onEvent(activity, "051908", "add_favorite", 1);
				ApiClient.execute(new ApiTask(), new AddFavoriteTask(item.optString("iid")));
			}
			break;

		// shop car
		case R.id.goods_detail_topbar_shoppingcar:
			activity.startActivity(AgentActivity.newIntent(activity, 264));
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

	/**
	 * Runs only after AddToCartTask has passed ApiClient.checkResponse. It resets the quantity,
	 * closes the panel through the cancel branch, shows a toast, clears the fragment's selected
	 * spec and refreshes the cart count.
	 */
	private ApiRequest.ResponseListener addToCartCallback = new ApiRequest.ResponseListener() {
		@Override
		public void onResponse(String response) {
			buyQuantity = 1;
			onClick(findViewById(R.id.goods_detail_buy_cancel));
			ApiClient.showToast(activity, R.string.add_to_shoping_car_success);
			goodsInfoFragment.resetSelectedSpec();
			ApiClient.execute(new ApiTask(), new CartCountTask());
		}
	};

	/**
	 * Runs after the fast-buy cart add succeeds and starts checkout with the current selectedSku
	 * and the fragment's storehouse id; buyEnabled stays false until checkout fails or onResume.
	 */
	private ApiRequest.ResponseListener buyNowCallback = new ApiRequest.ResponseListener() {
		@Override
		public void onResponse(String response) {
			goodsInfoFragment.resetSelectedSpec();
			buyEnabled = false;
			String storehouseId = goodsInfoFragment.getStorehouseId();
			ApiClient.execute(new ApiTask(), new FastBuyCheckoutTask(selectedSku.optString("sku_id"), storehouseId));
		}
	};

	/**
	 * Pages come from the fragments list, so the count is 2 and positions match the order they
	 * were added in.
	 */
	class GoodsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

		public GoodsPagerAdapter(FragmentManager fm) {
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

	/**
	 * Task for change fav
	 */
	private class RemoveFavoriteTask implements ApiCallback {

		/**
		 * Item id sent as the gid parameter.
		 */
		private String goodsId;


		@Override
		public void onResponse(String response) {

			try {
				JSONObject json = new JSONObject(response);
				if (ApiClient.checkResponse(activity, json)) {
					String data = json.optString("data");
					ApiClient.showToast(activity, data);
					favorited = false;
					((ImageView) findViewById(R.id.goods_detail_like)).setImageResource(R.drawable.collection);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		public RemoveFavoriteTask(String goodsId) {
			this.goodsId = goodsId;
		}

		@Override
		public ApiRequest buildRequest() {
			ApiRequest request = new ApiRequest("mobileapi.member.del_fav");
			request.addParam("gid", goodsId);
			return request;
		}

	}

	/**
	 * Task for change fav
	 */
	private class AddFavoriteTask implements ApiCallback {

		/**
		 * Item id sent as the gid parameter.
		 */
		private String goodsId;


		@Override
		public void onResponse(String response) {

			try {
				JSONObject json = new JSONObject(response);
				if (ApiClient.checkResponse(activity, json)) {
					String data = json.optString("data");
					ApiClient.showToast(activity, data);
					favorited = true;
					((ImageView) findViewById(R.id.goods_detail_like)).setImageResource(R.drawable.collectioned);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		public AddFavoriteTask(String goodsId) {
			this.goodsId = goodsId;
		}

		@Override
		public ApiRequest buildRequest() {
			ApiRequest request = new ApiRequest("mobileapi.member.add_fav");
			request.addParam("gid", goodsId);
			return request;
		}

	}

	/**
	 * task for get shopping car count
	 */
	private class CartCountTask implements ApiCallback {

		@Override
		public void onResponse(String response) {
			try {
				JSONObject json = new JSONObject(response);
				if (ApiClient.checkResponse(activity, json)) {
					JSONObject data = json.optJSONObject("data");
					JSONObject object = data.optJSONObject("object");
					// get goods json array
					JSONArray goodsArray = object.optJSONArray("goods");
					// goods is not empty
					if (goodsArray != null && goodsArray.length() > 0) {
						cartCountView.setVisibility(View.VISIBLE);
						int count = 0;
						for (int i = 0; i < goodsArray.length(); i++) {
							JSONObject goods = goodsArray.getJSONObject(i);
							count += goods.optInt("quantity");
						}
						ApiClient.cartCount = count;
						cartCountView.setText(String.valueOf(ApiClient.cartCount));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public ApiRequest buildRequest() {
			return new ApiRequest("mobileapi.cart.get_list");
		}

	}

	/**
	 * task for fast buy checkout
	 */
	private class FastBuyCheckoutTask implements ApiCallback {

		/**
		 * Kept from the constructor; the request built below sends only isfastbuy and
		 * storehouse_id.
		 */
		private String skuId;
		private String storehouseId;

		@Override
		public void onResponse(String response) {

			try {
				JSONObject json = new JSONObject(response);
				if (ApiClient.checkResponse(activity, json) && !json.isNull("data")) {
					JSONObject data = json.optJSONObject("data");
					// Coupon list serialized as a JSON string, or an empty string when the list is
					// absent.
					String couponInfo = data.optJSONArray("coupon_lists") != null ? data.optJSONArray("coupon_lists").toString() : "";

					JSONObject tipJsonObject = new JSONObject();
					tipJsonObject.put("tip_id", storehouseId);
					tipJsonObject.put("tip_name", "发货仓库");
					JSONArray tips = new JSONArray();
					tips.put(0, tipJsonObject);
					data.put("tip", tips);

					startActivity(AgentActivity.newIntent(activity, 288).putExtra("com.drararia.westore.EXTRA_DATA", data.toString())
							.putExtra("com.drararia.westore.COUPON_DATA", couponInfo).putExtra("com.drararia.westore.EXTRA_VALUE", "true"));
				} else {
					checkoutInProgress = false;
					buyEnabled = true;
					// The dialog message is the data text, or an empty string when data is null.
					String msg = json.isNull("data") ? "" : json.optString("data");
					if ("fail".equals(json.optString("rsp")) && "user_info_error".equals(json.optString("res"))) {
						DialogUtil.showDialog(activity
								, msg
								, "Cancel", "OK"
								, null
								, new OpenCouponPageClickListener()
								, false
								, null);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// An exception while handling the response also re-enables fast buy.
				checkoutInProgress = false;
				buyEnabled = true;
			}

		}

		@Override
		public ApiRequest buildRequest() {
			ApiRequest request = new ApiRequest("mobileapi.cart.checkout");
			request.addParam("isfastbuy", "true");
			request.addParam("storehouse_id", storehouseId);
			return request;
		}

		public FastBuyCheckoutTask(String skuId, String storehouseId) {
			this.skuId = skuId;
			this.storehouseId = storehouseId;
		}

	}

	/**
	 * Opens the AgentActivity screen for code 400 when the dialog's positive button is pressed.
	 */
	class OpenCouponPageClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			startActivity(AgentActivity.newIntent(activity, 400));
		}
	}

	/**
	 * Static, so it carries its own Activity for checkResponse; other screens can use it too,
	 * since it touches no field of this activity.
	 */
	public static class AddToCartTask implements ApiCallback {

		private Activity activity;
		private String productId;
		private int quantity;
		private String buyType;
		private ApiRequest.ResponseListener callback;
		private String price;

		@Override
		public void onResponse(String response) {

			try {
				JSONObject json = new JSONObject(response);
				if (ApiClient.checkResponse(activity, json)) {
					if (callback != null) {
						callback.onResponse(response);
					}
				}
			} catch (Exception e) {
			}

		}

		@Override
		public ApiRequest buildRequest() {
			ApiRequest request = new ApiRequest("mobileapi.cart.add");
			request.addParam("product_id", productId);
			request.addParam("num", String.valueOf(quantity));
			// btype and price are added only when non-empty; the add-to-cart paths pass an empty
			// buyType, so their requests carry no btype.
			if (!TextUtils.isEmpty(buyType)) {
				request.addParam("btype", buyType);
			}
			if (!TextUtils.isEmpty(price)) {
				request.addParam("price", price);
			}

			return request;
		}

		public AddToCartTask(Activity activity, ApiRequest.ResponseListener callback, String productId, int quantity, String buyType, String price) {
			this.callback = callback;
			this.activity = activity;
			this.productId = productId;
			this.quantity = quantity;
			this.buyType = buyType;
			this.price = price;
		}
	}

	/**
	 * Fast-buy variant of AddToCartTask that always sends is_fastbuy=true and btype, and
	 * re-enables fast buy when the call fails.
	 */
	public static class FastBuyAddToCartTask implements ApiCallback {

		private Activity activity;
		private String productId;
		private int quantity;
		private String buyType;
		private String price;
		private ApiRequest.ResponseListener callback;

		@Override
		public void onResponse(String response) {
			try {
				JSONObject json = new JSONObject(response);
				if (ApiClient.checkResponse(activity, json)) {
					if (callback != null) {
						callback.onResponse(response);
					}
				} else if (activity instanceof NewGoodsDetailActivity) {
					((NewGoodsDetailActivity) activity).buyEnabled = true;
				}
			} catch (Exception e) {
				if (activity instanceof NewGoodsDetailActivity) {
					((NewGoodsDetailActivity) activity).buyEnabled = true;
				}
			}

		}

		@Override
		public ApiRequest buildRequest() {
			ApiRequest request = new ApiRequest("mobileapi.cart.add");
			request.addParam("product_id", productId);
			request.addParam("is_fastbuy", "true");
			request.addParam("num", String.valueOf(quantity));
			request.addParam("btype", buyType);
			if (!TextUtils.isEmpty(price)) {
				request.addParam("price", price);
			}
			return request;
		}

		public FastBuyAddToCartTask(Activity activity, ApiRequest.ResponseListener callback, String productId, int quantity, String buyType, String price) {
			this.callback = callback;
			this.activity = activity;
			this.productId = productId;
			this.quantity = quantity;
			this.buyType = buyType;
			this.price = price;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		setContentView(R.layout.empty_view);
		fragments = null;
	}

	@Override
	public void onDetailLoaded() {

		goodsData = goodsInfoFragment.getDetailJson();
		if (goodsData == null || goodsData.isNull("item")) {
			return;
		}
		JSONObject item = goodsData.optJSONObject("item");
		if (item == null) {
			return;
		}
		JSONArray skuArray = item.optJSONArray("skus");
		storehouseIds.add(item.optString("storehouse_id"));

		int price = 0;
		int countryCode = 0;
		try {
			price = skuArray.optJSONObject(0).optInt("price");
			countryCode = item.optInt("country_code");
		} catch (Exception nfe) {
		}
		String threePost = skuArray != null && skuArray.optJSONObject(0) != null ? skuArray.optJSONObject(0).optString("three_post_flag") : "";
		boolean threePostFlag = "true".equals(threePost);

		// A missing is_faved counts as not favorited.
		favorited = item.optBoolean("is_faved", false);
		if (favorited) {
			((ImageView) findViewById(R.id.goods_detail_like)).setImageResource(R.drawable.collectioned);
		} else {
			((ImageView) findViewById(R.id.goods_detail_like)).setImageResource(R.drawable.collection);
		}
	}

	/**
	 * Delegates the writing of the stream to SplashActivity.saveStream.
	 */
	public static void copyStream(InputStream is, File file) throws Exception {
		SplashActivity.saveStream(is, file);
	}

	/**
	 * Response data from GoodsSharePicTask; null until that response arrives.
	 */
	private JSONObject shareData;
	private Dialog shareDialog;
	private String sharePicUrl = null;

	/**
	 * Builds a dialog sized by AgentApplication.screenWidth and screenHeight through dpToPx, shows
	 * it, then replaces its content with the share layout and wires the close actions.
	 */
	private void showSharePicDialog() {
		RelativeLayout shareLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.share_sock, null);
		shareDialog = new AlertDialog.Builder(activity, R.style.AppTheme).create();
		WindowManager.LayoutParams lp1 = shareDialog.getWindow().getAttributes();
		lp1.width = StringUtils.dpToPx(this, AgentApplication.screenWidth);
		lp1.height = StringUtils.dpToPx(this, AgentApplication.screenHeight);
		shareDialog.getWindow().setAttributes(lp1);
		shareDialog.show();
		// The content is set after show(), because AlertDialog installs its own layout when first
		// shown and that would replace content set earlier.
		shareDialog.getWindow().setContentView(shareLayout);
		try {
			// optString returns an empty string rather than null, so this branch runs whenever
			// shareData exists; when shareData is null the exception is swallowed and the dialog
			// stays open without the picture.
			if (shareData.optString("share_pic") != null) {
				ImageLoader.getInstance().displayImage(shareData.optString("share_pic"), (ImageView) shareDialog.findViewById(R.id.santa_claus), shareImageOptions);

				ImageView cancel = (ImageView) shareDialog.findViewById(R.id.btn_fork);
				ImageView Santa = (ImageView) shareDialog.findViewById(R.id.santa_claus);
				LinearLayout req = (LinearLayout) shareDialog.findViewById(R.id.re_santa_claus);
				RelativeLayout rel = (RelativeLayout) shareDialog.findViewById(R.id.share_relativlayout);
				cancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						shareDialog.dismiss();
					}
				});
				Santa.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						shareDialog.dismiss();
					}
				});

			}
		} catch (Exception e) {

		}

		// Set outside the try block, so tapping the background closes the dialog even when the
		// share data is missing.
		RelativeLayout btn_fork = (RelativeLayout) shareDialog.findViewById(R.id.share_relativlayout);
		btn_fork.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				shareDialog.dismiss();
			}
		});
		shareDialog.setCanceledOnTouchOutside(true);
	}

	private DisplayImageOptions shareImageOptions = null;

	/**
	 * Stores the response's data object and share_pic URL, then downloads that picture on a new
	 * thread to share.jpg at the external storage root.
	 */
	public class GoodsSharePicTask implements ApiCallback {
		@Override
		public void onResponse(String response) {
			try {
				JSONObject json = new JSONObject(response);
				shareData = json.optJSONObject("data");
				sharePicUrl = shareData.optString("share_pic");
				// Any error while parsing or downloading is only printed; shareData and
				// sharePicUrl keep whatever was set before the failure.
				if (shareData != null) {
					// download the share picture to external storage
					new Thread() {
						@Override
						public void run() {
							try {
								HttpURLConnection connection = (HttpURLConnection) new URL(sharePicUrl).openConnection();
								// Waits up to 6000 ms to connect; any status other than 200 throws
								// into the catch, and the file is not written.
								connection.setConnectTimeout(6000);
								if (connection.getResponseCode() != 200)
									throw new RuntimeException("请求url失败");
								copyStream(connection.getInputStream(), new File(Environment.getExternalStorageDirectory() + "/share.jpg"));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public ApiRequest buildRequest() {
			// Carries no parameters; the server chooses the picture.
			ApiRequest request = new ApiRequest("mobileapi.goods.getsharepic");
			return request;
		}
	}
}
