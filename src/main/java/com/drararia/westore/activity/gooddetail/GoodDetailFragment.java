/*
 * Shows a product detail screen as two vertically animated pages, a main SKU panel and a
 * description panel, in a pager that cannot be swiped, and runs the buy sheet, favourite toggle,
 * sharing and cart badge around them. The main panel reports data loads, SKU choice, scrolling and
 * flag changes back through listener callbacks. onDataLoaded caches the panel's JSON in
 * itemDetail, which the share getters and the favourite click then read. Add-to-cart opens a
 * slide-up sheet, and confirming checks the selected SKU's stock and posts an AddToCartTask. On
 * success, that task's callback closes the sheet and reloads the cart list to refresh the shared
 * ApiClient.cartCount badge.
 */
package com.drararia.westore.activity.gooddetail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.AnimationEndListener;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;
import com.drararia.westore.DoActivity;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.MainTabFragmentActivity;
import com.drararia.westore.ui.DurationScroller;
import com.drararia.westore.ui.NoScrollViewPager;
import com.drararia.westore.ui.ShareView;
import com.drararia.westore.ui.SharePopup;

import app.model.StringUtils;
import app.model.UrlUtils;
import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;
import session.AppSession;
import goodsdetail.GoodsDetailMainFragment;
import goodsdetail.GoodsDetailTabFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class GoodDetailFragment extends BaseFragment implements GoodDetailTabs, 
		ShareView.ShareCallback, GoodsDetailMainFragment.ScrollStateListener,
		GoodsDetailMainFragment.SkuSelectListener,
		GoodsDetailMainFragment.LoadStartListener, GoodsDetailMainFragment.PostFlagListener,
		GoodsDetailMainFragment.DataLoadedListener, GoodsDetailMainFragment.ThreeFlagListener {

	/**
	 * First pager page; it supplies the goods data, the selected SKU, the first image URL and the
	 * scroll offset.
	 */
	private GoodsDetailMainFragment skuPanel = null;
	/**
	 * Second pager page; onSkuSelected makes it load the intro and FAQ for the chosen SKU.
	 */
	private GoodsDetailTabFragment descPanel = null;

	private NoScrollViewPager viewPager = null;
	private List<Fragment> fragments = null;
	private DetailPagerAdapter pagerAdapter = null;
	private DurationScroller popupView = null;
	private TextView quantityView = null;
	/**
	 * Quantity shown in the buy sheet; the minus button never takes it below 1, and it keeps its
	 * value between openings of the sheet.
	 */
	private int buyQuantity = 1;
	/**
	 * Cap for the plus button; a value of zero or below means no cap. Confirm checks the SKU's own
	 * store value separately.
	 */
	private int stockLimit = -1;
	/**
	 * Last selected SKU JSON, set by onPostFlagChanged and by confirm; onResume reuses it to
	 * resend a pending add.
	 */
	private JSONObject skuInfo = null;
	/**
	 * Goods data cached by onDataLoaded; its "item" object feeds the share getters and the
	 * favourite toggle.
	 */
	private JSONObject itemDetail = null;
	/**
	 * Decides whether a like click sends an add request or a delete request; it only changes after
	 * a checked server response or a data load.
	 */
	private boolean isFaved = false;

	/**
	 * 返回顶部
	 */
	private ImageView toTopButton = null;

	private AppSession appModule = null;
	private DisplayImageOptions imageOptions = null;
	/**
	 * 购物车
	 */
	private TextView cartCountView;
	private Button addToCartButton;
	private ImageView backButton;
	private TextView titleView;
	private ImageButton shareButton;
	private ImageButton homeBackButton;
	private ImageView overseasTag;
	private ImageView threePostTag;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout draws its own top bar (back, title, share, home), so the base title bar is
		// hidden.
		titleBar.setShowTitleBar(false);
		appModule = ((AgentApplication) activity.getApplication())
				.getAppSession();
		// Every state of a failed or absent image falls back to default_image; RGB_565 uses 2
		// bytes per pixel instead of 4.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_image)
				.showImageForEmptyUri(R.drawable.default_image)
				.showImageOnFail(R.drawable.default_image)
				.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@SuppressLint("InflateParams")
	@Override
	public void initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.initView(inflater, container, savedInstanceState);

		// Inflated without a parent; the findViewById calls below look inside this contentView.
		contentView = inflater.inflate(R.layout.fragment_good_detail_main,
				null);
		viewPager = (NoScrollViewPager) contentView
				.findViewById(R.id.viewPager);
		cartCountView = (TextView) findViewById(R.id.goods_detail_topbar_shoppingcar_count);
		addToCartButton = (Button) findViewById(R.id.goods_detail_addto_shopcar);
		backButton = (ImageView) findViewById(R.id.detail_main_back);
		backButton.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.detail_main_title);
		titleView.setText(R.string.goods_detail);
		homeBackButton = (ImageButton) findViewById(R.id.home_back);
		homeBackButton.setOnClickListener(this);
		shareButton = (ImageButton) findViewById(R.id.share);
		overseasTag=(ImageView)findViewById(R.id.gsbt);
		threePostTag=(ImageView)findViewById(R.id.bysp);

		// Registers this fragment for every callback the main panel raises: data loaded, scroll,
		// post flag, load start, three flag and SKU select.
		skuPanel = new GoodsDetailMainFragment(this);
		skuPanel.setDataLoadedListener(this);
		skuPanel.setScrollListener(this);
		skuPanel.setPostFlagListener(this);
		skuPanel.setLoadingListener(this);
		skuPanel.setThreeFlagListener(this);
		descPanel = new GoodsDetailTabFragment(this);
		skuPanel.setSkuSelectListener(this);

		// List order fixes the page indices: 0 is skuPanel (TAB_PRODUCT) and 1 is descPanel
		// (TAB_DESC).
		fragments = new ArrayList<Fragment>();
		fragments.add(skuPanel);
		fragments.add(descPanel);
		pagerAdapter = new DetailPagerAdapter(getChildFragmentManager());
		// Swiping is off, so pages change only through selectTab.
		viewPager.setCanScroll(false);
		viewPager.setAdapter(pagerAdapter);
		
		// translationX cancels the pager's sideways shift and translationY moves the page by
		// position times its height, so pages slide vertically. For example, at position 0.5 on an
		// 800px-high page the page sits 400px lower. Pages beyond one page away are made
		// transparent.
		viewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
			
			@SuppressLint("NewApi")
			@Override
			public void transformPage(View page, float position) {
				if (position < -1) { 
					page.setAlpha(0);
				} else if (position <= 1) { 
					page.setAlpha(1);
					page.setTranslationX(page.getWidth() * -position);
					float yPosition = position * page.getHeight();
					page.setTranslationY(yPosition);
				} else { 
					page.setAlpha(0);
				}
			}
		});

		toTopButton = (ImageView) findViewById(R.id.btn_to_top);
		toTopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The top button returns to the product page, scrolls it to the top and hides
				// itself.
				selectTab(GoodDetailTabs.TAB_TOP);
			}
		});

		findViewById(R.id.goods_detail_addto_shopcar)
				.setOnClickListener(this);
		findViewById(R.id.goods_detail_buy_confirm).setOnClickListener(
				this);
		findViewById(R.id.goods_detail_buy_cancel).setOnClickListener(
				this);
		findViewById(R.id.goods_detail_like).setOnClickListener(this);
		findViewById(R.id.goods_detail_topbar_shoppingcar)
				.setOnClickListener(this);
		
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The popup opens only when both the title and the image URL exist; both stay null
				// until onDataLoaded has cached itemDetail.
				if(!StringUtils.isNotEmpty(getShareTitle())||!StringUtils.isNotEmpty(getShareImageUrl())){
					return;
				}
				
				SharePopup pop=new SharePopup(activity);
				pop.setShareInfo(GoodDetailFragment.this);	
				pop.showAtView(shareButton);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The badge and the pending-purchase handling run only for logged-in users.
		if (AgentApplication.getUserInfoFrom(activity).isLoggedIn()){
			cartCountView.setVisibility(ApiClient.cartCount != 0 ? View.VISIBLE
					: View.INVISIBLE);
			cartCountView.setText(String.valueOf(ApiClient.cartCount));

			View buyParent = findViewById(R.id.goods_detail_buy_parent);
			View translucent = findViewById(R.id.translucent);
			// If the buy sheet and its overlay are still open on resume, the add request is sent
			// directly with skuInfo and buyQuantity, and the sheet slides away. Nothing happens if
			// no SKU has been stored yet.
			if(buyParent.getVisibility()==View.VISIBLE&&translucent.getVisibility()==View.VISIBLE){
				if(skuInfo==null){
					return;
				}else{
					String sku_id=skuInfo.optString("sku_id");
					String btype="";
					String price="";
					// The starbuy promotion_price wins when starbuy_info is present, otherwise the
					// plain price is used; btype stays empty, so buildRequest leaves it out.
					if(skuInfo.isNull("starbuy_info")){
						price=skuInfo.optString("price");
					}else{
						price=skuInfo.optJSONObject("starbuy_info").optString("promotion_price");
					}
					AddToCartTask addToCartTask = new AddToCartTask(
							(DoActivity) activity, addCartCallback, sku_id, buyQuantity, btype, price);
					ApiClient.execute(new ApiTask(),addToCartTask);
					// The overlay and the sheet are hidden only once the slide-out animation ends.
					Animation anim=AnimationUtils.loadAnimation(activity, R.anim.push_down_out);
					anim.setAnimationListener(new AnimationEndListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							findViewById(R.id.translucent).setVisibility(View.GONE);
							findViewById(R.id.goods_detail_buy_parent).setVisibility(View.GONE);
						}
					});
					buyParent.startAnimation(anim);
				}
			}
		}
	}

	@Override
	public void selectTab(int index) {
		switch (index) {
		case TAB_PRODUCT:
			viewPager.setCurrentItem(TAB_PRODUCT);
			// The top button is hidden only while the main panel's offset is below the dpToPx
			// value of screenWidth; further down it stays as it was.
			if (skuPanel.getScrollOffset() < StringUtils.dpToPx(activity, AgentApplication.screenWidth)) {
				onScrollBackToBanner();
			}
			break;
		case TAB_DESC:
			viewPager.setCurrentItem(TAB_DESC);
			// The description page always shows the top button.
			onScrollPastBanner();
			break;
		case TAB_TOP:
			viewPager.setCurrentItem(TAB_PRODUCT);
			skuPanel.scrollToTop();
			onScrollBackToBanner();
			break;
		}
	}
	
	@Override
	public void onDataLoaded(){
		// Reads the panel's current data on each load, so the tags and the like icon follow the
		// latest item.
		itemDetail = skuPanel.getGoodsData();
		if (itemDetail != null && !itemDetail.isNull("item")) {
			JSONObject item = itemDetail.optJSONObject("item");
			if (item != null) {
				JSONArray array = item.optJSONArray("skus");
				try {
					// Both values are read from the first SKU. The overseas tag shows only when
					// price is at most 2000 and country_code is above 1: price 1500 with country
					// 86 shows it, while price 2500 hides it. A missing skus array throws here and
					// the catch hides the tag.
					int price=array.optJSONObject(0).optInt("price");
					int country=item.optInt("country_code");
					
					if(price>2000||country<=1){
						overseasTag.setVisibility(View.GONE);
					}else{
						overseasTag.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					overseasTag.setVisibility(View.GONE);
				}
				
				// A missing or empty skus array, or a null first SKU, yields "", which hides the
				// tag.
				String is_three=(array!=null&&array.length()>0&&array.optJSONObject(0)!=null)?array.optJSONObject(0).optString("three_post_flag"):"";
				if(StringUtils.isNotEmpty(is_three)&&"true".equals(is_three)){
					threePostTag.setVisibility(View.VISIBLE);
				}else{
					threePostTag.setVisibility(View.GONE);
				}
				
				// is_faved defaults to false, and the value picks the filled or empty like icon.
				isFaved = item.optBoolean("is_faved", false);
				if (isFaved) {
					((ImageButton) findViewById(R.id.goods_detail_like))
							.setImageResource(R.drawable.icon_collectioned);
				} else {
					((ImageButton) findViewById(R.id.goods_detail_like))
							.setImageResource(R.drawable.icon_collection);
				}
			}
		}
	}

	@Override
	public String getShareTitle() {
		if (itemDetail != null && !itemDetail.isNull("item")) {
			JSONObject item = itemDetail.optJSONObject("item");
			// Joins title and brief with "-"; a null return blocks the share button.
			return item.optString("title") + "-" + item.optString("brief");
		}
		return null;
	}

	@Override
	public String getShareImagePath() {
		// Prefixes the same first big_url through UrlUtils.toFullUrl; returns null when there is
		// no image.
		String imageUrl=getShareImageUrl();
		if (!TextUtils.isEmpty(imageUrl)) {
			return UrlUtils.toFullUrl(imageUrl);
		}
		return null;
	}

	@Override
	public String getShareImageUrl() {
		if (itemDetail == null || itemDetail.isNull("item")) {
			return null;
		}
		JSONObject detail = itemDetail.optJSONObject("item");
		if (detail == null || detail.isNull("item_imgs")) {
			return null;
		}
		JSONArray imgs = detail.optJSONArray("item_imgs");

		if (imgs != null && imgs.length() > 0) {
			// Uses only the first image's big_url.
			return imgs.optJSONObject(0).optString("big_url");
		}
		return null;
	}

	@Override
	public String getShareUrl() {
		if (itemDetail == null || itemDetail.isNull("item")) {
			return null;
		}
		JSONObject item = itemDetail.optJSONObject("item");
		if (item == null || item.isNull("iid")) {
			return null;
		}
		String itemId = item.optString("iid");
		// An empty iid gives null; otherwise the id fills the goods_id slot of the fixed share
		// URL.
		if (TextUtils.isEmpty(itemId)) {
			return null;
		}
		return String.format(
				"http://www.shop.example/custom/b2c/view/wap/goods/sharegoods.html?goods_id=%s",
				itemId);
	}
	
	
	@Override
	public String getShareText() {
		// No extra share text is supplied.
		return null;
	}

	@Override
	public void onScrollBackToBanner() {
		if (toTopButton != null) {
			toTopButton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onScrollPastBanner() {
		if (toTopButton != null) {
			toTopButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSkuSelected(String standardSkuId) {
		if (descPanel != null) {
			// Passes the SKU id so the description page shows content for that SKU.
			descPanel.loadWapIntroAndFaq(standardSkuId);
		}
	}

	@Override
	public void onPostFlagChanged(String flag) {
		// Refreshes skuInfo from the panel, and the three-post tag follows the newly selected
		// SKU's flag.
		skuInfo = skuPanel.getSelectedSku(); 
		if("true".equals(skuInfo.optString("three_post_flag"))){
			threePostTag.setVisibility(View.VISIBLE);
		}else{
			threePostTag.setVisibility(View.GONE);
		}
		
	}
	@Override
	public void onThreeFlagChanged(String flag) {
		// "yes" locks the add button with a grey background and the syncing text; any other flag
		// restores the normal button.
		if("yes".equals(flag)){
			addToCartButton.setEnabled(false);
			addToCartButton.setText("价格同步中...");
			addToCartButton.setBackgroundResource(R.drawable.board_round_grey);
		}else{
			addToCartButton.setEnabled(true);
			addToCartButton.setText("加入购物车");
			addToCartButton.setBackgroundResource(R.drawable.btn_addto_shopcar_bg_selector);
		}
		
	}

	@Override
	public void onLoadStart() {
		// Each new load resets the add button to its enabled state.
		addToCartButton.setEnabled(true);
		addToCartButton.setText("加入购物车");
		addToCartButton.setBackgroundResource(R.drawable.btn_addto_shopcar_bg_selector);
	}


	@Override
	public void onClick(View v) {
		super.onClick(v);
		View buyParent = null;
		Animation anim = null;
		switch (v.getId()) {
		case R.id.detail_main_back:
			getActivity().finish();
			break;
		case R.id.goods_detail_addto_shopcar:
			// The minus, plus and quantity listeners are attached each time the sheet opens, and
			// the thumbnail shows the panel's first image.
			buyParent = findViewById(R.id.goods_detail_buy_parent);
			buyParent.findViewById(R.id.goods_detail_buy_qminus)
					.setOnClickListener(this);
			buyParent.findViewById(R.id.goods_detail_buy_qplus)
					.setOnClickListener(this);
			quantityView = (TextView) buyParent
					.findViewById(R.id.goods_detail_buy_quantity);
			quantityView.setOnClickListener(this);

			ImageView productThumb = (ImageView) findViewById(R.id.goods_detail_buy_thumb);
			 ImageLoader.getInstance().displayImage(skuPanel.getFirstImageUrl(),
			 productThumb, imageOptions);
			
			// The sheet and the dim overlay are made visible before the slide-in starts.
			buyParent.setVisibility(View.VISIBLE);
			findViewById(R.id.translucent).setVisibility(View.VISIBLE);
			buyParent.startAnimation(AnimationUtils.loadAnimation(activity,
					R.anim.push_up_in));
			break;
		case R.id.goods_detail_buy_confirm:
			if (skuPanel != null) {
				// This local itemDetail shadows the field and reads fresh data from the panel.
				JSONObject itemDetail = skuPanel.getGoodsData();
				if (itemDetail != null && !itemDetail.isNull("item")) {
					JSONObject item = itemDetail.optJSONObject("item");
					skuInfo = skuPanel.getSelectedSku();
					if (skuInfo == null) {
						ApiClient.showToast(activity, R.string.please_choose_goods_properties);
						return;
					}
					
					// A missing or unparsable store value gives a limit of 0, so any quantity
					// fails the check. Store "3" with quantity 4 shows the stock toast.
					int limit=0;
					try {
						limit=Integer.valueOf(skuInfo.optString("store"));
					} catch (NumberFormatException e) {
						limit=0;
					}
					
					if(buyQuantity>limit){
						ApiClient.showToast(activity, activity.getString(R.string.goods_detail_stock_not_enough,skuInfo.optString("store")));
						return;
					}
					if (skuInfo != null) {
						String sku_id=skuInfo.optString("sku_id");
						String btype="";
						String price="";
						if(skuInfo.isNull("starbuy_info")){
							price=skuInfo.optString("price");
						}else{
							price=skuInfo.optJSONObject("starbuy_info").optString("promotion_price");
						}
						AddToCartTask addToCartTask = new AddToCartTask(
								(DoActivity) activity, addCartCallback, sku_id, buyQuantity, btype, price);
						ApiClient.execute(new ApiTask(),addToCartTask);
						
					}
					
					
				}
			}
			break;
		case R.id.goods_detail_buy_cancel:
			final View buyPanel = findViewById(R.id.goods_detail_buy_parent);
			// Slides the sheet out, then hides it and the overlay when the animation ends.
			anim = AnimationUtils.loadAnimation(activity, R.anim.push_down_out);
			anim.setAnimationListener(new AnimationEndListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					findViewById(R.id.translucent).setVisibility(
							View.GONE);
					buyPanel.setVisibility(View.GONE);
				}
			});
			buyPanel.startAnimation(anim);
			break;
		case R.id.goods_detail_buy_qminus:
			// Never goes below 1.
			if (buyQuantity > 1) {
				buyQuantity--;
				quantityView.setText(String.valueOf(buyQuantity));
			}
			break;
		case R.id.goods_detail_buy_qplus:
			// With stockLimit 5 the plus button stops at 5; with no cap it keeps counting.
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
		case R.id.goods_detail_like:
			// Requires a non-empty iid, and isFaved chooses delete or add; the icon changes only
			// when the task's response arrives.
			if (itemDetail != null && !itemDetail.isNull("item")) {
				JSONObject item = itemDetail.optJSONObject("item");
				if (TextUtils.isEmpty(item.optString("iid"))) {
					return;
				}
				if (isFaved) {
					ApiClient.execute(new ApiTask(), new FavDelTask(item.optString("iid")));
				} else {
					ApiClient.execute(new ApiTask(), new FavAddTask(item.optString("iid")));
				}
			}
			break;
		case R.id.goods_detail_topbar_shoppingcar:
			// The cart icon opens AgentActivity through newIntent with the value 264.
			activity.startActivity(AgentActivity.newIntent(activity, 264));
			break;
		case R.id.home_back:
			// Finishes this activity, then starts the main tab activity.
			Intent i = new Intent(activity, MainTabFragmentActivity.class);
			activity.finish();
			startActivity(i);
			break;
		}
	}

	/**
	 * Serves the fixed fragments list by position, so the count is always 2 here.
	 */
	class DetailPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

		public DetailPagerAdapter(FragmentManager fm) {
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
	 * Runs only after AddToCartTask has checked the response. It reuses the cancel click to slide
	 * the sheet away, shows the success toast, then reloads the cart so the badge is updated.
	 */
	private ApiRequest.ResponseListener addCartCallback = new ApiRequest.ResponseListener() {
		@Override
		public void onResponse(String plaintext) {
			onClick(findViewById(R.id.goods_detail_buy_cancel));
			ApiClient.showToast(activity, R.string.add_to_shoping_car_success);
			
			ApiClient.execute(new ApiTask(), new CartLoadTask());

		}
	};
	
	/**
	 * buildRequest calls sendStopMessage before building the add_fav request, and onResponse calls
	 * onPageHidden. isFaved and the icon change only on a checked success, and parse errors are
	 * printed.
	 */
	private class FavAddTask implements ApiCallback {
		private String goodsId;

		public FavAddTask(String itemId) {
			this.goodsId = itemId;
		}

		@Override
		public ApiRequest buildRequest() {
			sendStopMessage();
			return new ApiRequest("mobileapi.member.add_fav")
					.addParam("gid", goodsId);
		}

		@Override
		public void onResponse(String plaintext) {
			onPageHidden();
			try {
				JSONObject data = new JSONObject(plaintext);
				if (ApiClient.checkResponse(activity, data)) {
					ApiClient.showToast(activity, data.optString("data"));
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
	 * Mirrors FavAddTask with del_fav; a checked success clears isFaved and restores the empty
	 * icon.
	 */
	private class FavDelTask implements ApiCallback {
		private String goodsId;

		public FavDelTask(String itemId) {
			this.goodsId = itemId;
		}

		@Override
		public void onResponse(String plaintext) {
			onPageHidden();
			try {
				JSONObject data = new JSONObject(plaintext);
				if (ApiClient.checkResponse(activity, data)) {
					ApiClient.showToast(activity, data.optString("data"));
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
			return new ApiRequest("mobileapi.member.del_fav")
					.addParam("gid", goodsId);
		}
	}
	
	/**
	 * Static so it can be built from any DoActivity. buildRequest shows a cancelable loading
	 * indicator and onResponse dismisses it. The callback fires only on a checked response, and
	 * parse errors are ignored.
	 */
	public static class AddToCartTask implements ApiCallback{
		private ApiRequest.ResponseListener callback;
		private DoActivity activity;
		private String productId;
		private int quantity;
		private String btype;
		private String price;
		
		public AddToCartTask(DoActivity activity,
				ApiRequest.ResponseListener callback, String productId,
				int quantity,String btype,String price) {
			this.callback = callback;
			this.activity = activity;
			this.productId = productId;
			this.quantity = quantity;
			this.btype=btype;
			this.price=price;
		}
		
		@Override
		public ApiRequest buildRequest() {
			activity.showLoadingCancelable();
			ApiRequest apiRequest= new ApiRequest("mobileapi.cart.add")
					.addParam("product_id", productId)
					.addParam("num", String.valueOf(quantity));
			// An empty btype or price is left out of the request.
			if(!TextUtils.isEmpty(btype)){
				apiRequest.addParam("btype",btype);
			}
			if(!TextUtils.isEmpty(price)){
				apiRequest.addParam("price",price);
			}
			return apiRequest;
		}

		@Override
		public void onResponse(String plaintext) {
			activity.dismissLoading();
			try {
				JSONObject data = new JSONObject(plaintext);
				if (ApiClient.checkResponse(activity, data) && callback != null) {
					callback.onResponse(plaintext);
				}
			} catch (Exception e) {
				// do nothing;
			}
		}
	}

	 /** 加入购物车之后更新购物车数量 */
	 private class CartLoadTask implements ApiCallback {
	
	 @Override
	 public void onResponse(String plaintext) {
	 try {
	 JSONObject data = new JSONObject(plaintext);
	 if (ApiClient.checkResponse(activity, data)) {
	 // Sums the quantity of each cart entry: entries of 2 and 3 set the badge to 5. An empty list
	 // returns early and leaves the badge unchanged, and a missing data or object throws inside
	 // the catch.
	 data=data.optJSONObject("data");
	 JSONObject object = data.optJSONObject("object");
	 JSONArray goods=object.optJSONArray("goods");
	 if(goods==null||goods.length()<=0){
		 return;
	 }
	 cartCountView.setVisibility(View.VISIBLE);
	 int count=0;
	 for (int i = 0; i < goods.length(); i++) {
		 JSONObject good=goods.getJSONObject(i);
		 int num=good.optInt("quantity");
		 count+=num;
	}
	 
	 ApiClient.cartCount = count;
	 cartCountView.setText(String.valueOf(ApiClient.cartCount));
	 }
	 } catch (Exception e) {
	 e.printStackTrace();
	 }
	 }
	
	 @Override
	 public ApiRequest buildRequest() {
	 // Plain cart list request with no parameters.
	 return new ApiRequest("mobileapi.cart.get_list");
	 }
	 }

}
