/*
 * Shows one product's details as a two-page pager that slides vertically: a main detail fragment
 * and a secondary tab fragment. This fragment registers itself for every callback of the detail
 * fragment, then reads that fragment's detail JSON and default SKU to drive sharing, favoriting,
 * the stock state and a quantity panel. Add-to-cart, buy-now and favorite actions are ApiCallback
 * tasks run through ApiClient.execute. A successful add closes the panel and refreshes the cart
 * badge, while a successful buy-now starts a checkout request whose data opens another screen.
 * initView must run before onResume or any click, since both use the views and fragments it sets
 * up.
 */
package com.drararia.westore.activity.gooddetail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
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

import com.baidu.mobstat.StatService;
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
import com.drararia.westore.ui.SharePopup;
import com.drararia.westore.ui.ShareView;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;
import app.account.DialogUtil;
import goodsdetail.GoodsDetailFragment;
import goodsdetail.GoodsDetailTabFragment;
import session.AppSession;
import app.model.StringUtils;
import app.model.UrlUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the tab controller, the share content source and the listener for the detail fragment's
 * header, SKU, loading, detail, store and flag events. All of these are registered in initView.
 */
public class GoodDetailFragment2 extends BaseFragment implements
        GoodDetailTabs, ShareView.ShareContent, GoodsDetailFragment.OnHeaderScrollListener,
        GoodsDetailFragment.OnSkuChangedListener, GoodsDetailFragment.OnLoadingListener,
        GoodsDetailFragment.OnSkuSelectedListener, GoodsDetailFragment.OnDetailLoadedListener,
        GoodsDetailFragment.OnStoreChangeListener, GoodsDetailFragment.OnFlagChangeListener {
    /**
     * Page 0 of the pager. It supplies the detail JSON, the default SKU, the first image, the
     * storehouse id and the scroll offset. It stays null until initView creates it.
     */
    private GoodsDetailFragment detailPresenter = null;
    /**
     * Page 1 of the pager. Its tab changes go to detailPresenter rather than to this fragment, and
     * onSkuChanged passes it new intro URLs.
     */
    private GoodsDetailTabFragment secondaryPresenter = null;

    /**
     * Swiping is turned off in initView, so pages change only through selectTab.
     */
    private NoScrollViewPager viewPager = null;

    /**
     * Backs DetailPagerAdapter: index 0 is detailPresenter and index 1 is secondaryPresenter.
     */
    private List<Fragment> fragments = null;
    
    private DetailPagerAdapter pagerAdapter = null;
    private DurationScroller scroller = null;
    /**
     * Assigned only when the add-to-cart panel opens. The minus and plus listeners are attached at
     * the same moment, so those handlers only run after this is set.
     */
    private TextView quantityView = null;
    /**
     * Quantity used by confirm, buy-now and the onResume resend. The minus handler keeps it at 1
     * or more, and it is not reset when the panel reopens.
     */
    private int buyQuantity = 1;
    /**
     * Upper bound for the plus button. A value of 0 or below means the plus button has no cap.
     */
    private int stockLimit = -1;
    /**
     * Most recent SKU taken from detailPresenter.getDefaultSku(). onResume and buyNowCallback read
     * it without fetching it again.
     */
    private JSONObject skuJson = null;
    /**
     * Set in onDetailLoaded. The share getters and the favorite click all read its "item" object.
     */
    private JSONObject goodsJson = null;
    /**
     * Starts visible and disabled. The loading and flag callbacks hide it, and onStoreChanged
     * shows it again with the sold-out text when stock is 0.
     */
    private TextView soldOutButton;
    private ImageView backButton;
    private TextView titleView;
    private ImageButton homeButton;
    private ImageButton shareButton;
    /**
     * Chooses between del_fav and add_fav on the like click. It is seeded from "is_faved" and
     * flipped only by a successful favorite response.
     */
    private boolean isFaved = false;
    private ImageView toTopButton = null;
    private AppSession appSession = null;
    private DisplayImageOptions displayImageOptions = null;
    private Button addToCartButton;
    private boolean isCheckoutPending = false;
    /**
     * Each onDetailLoaded call appends, so repeated loads add repeated entries.
     */
    private ArrayList<String> storehouseIds = new ArrayList<String>();
    /**
     * Guards the buy-now request. The first tap clears it. A failed buy-now or checkout reply sets
     * it back to true, and so does onResume when the user info's isLoggedIn() is true.
     */
    private boolean canBuy = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title bar is hidden because the layout inflated in initView has its own back, title,
        // home and share controls.
        super.onCreate(savedInstanceState);
        titleBar.setShowTitleBar(false);
        appSession = ((AgentApplication) activity.getApplication())
                .getAppSession();
        // Used only for the thumbnail in the buy panel. default_image covers the loading, empty
        // and failed cases, and RGB_565 stores 2 bytes per pixel instead of 4.
        displayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_image)
                .showImageForEmptyUri(R.drawable.default_image)
                .showImageOnFail(R.drawable.default_image)
                .imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        // Records a statistics event with a count of 1 each time the fragment is created.
        StatService.onEvent(activity, "051901", "goods_detail", 1);

    }
    /**
     * Cart badge. It is shown only for a nonzero ApiClient.cartCount, refreshed in onResume and
     * rewritten by CartCountTask.
     */
    private TextView cartCountView;

    @SuppressLint("InflateParams")
    @Override
    public void initView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.initView(inflater, container, savedInstanceState);

        // Inflated without a parent, which is why the method carries the InflateParams
        // suppression. contentView has to be assigned before the lookups below.
        contentView = inflater.inflate(
                R.layout.fragment_good_detail_new_main, null);
        viewPager = (NoScrollViewPager) contentView
                .findViewById(R.id.viewPager);
        cartCountView = (TextView) findViewById(R.id.goods_detail_topbar_shoppingcar_count);
        soldOutButton = (TextView) findViewById(R.id.ll_all_button);
        addToCartButton = (Button) findViewById(R.id.goods_detail_addto_shopcar);
        backButton = (ImageView) findViewById(R.id.detail_main_back);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.detail_main_title);
        titleView.setText(R.string.goods_detail);
        homeButton = (ImageButton) findViewById(R.id.home_back);
        homeButton.setOnClickListener(this);
        shareButton = (ImageButton)findViewById(R.id.share);
        // Starts visible and disabled so no purchase control works until onLoadingStart,
        // onFlagChanged or onStoreChanged sets the real state.
        soldOutButton.setVisibility(View.VISIBLE);
        soldOutButton.setEnabled(false);
        
        // Every listener is attached before the fragment goes into the adapter, so events from its
        // lifecycle already reach this fragment.
        detailPresenter = new GoodsDetailFragment(this);
        detailPresenter.setDetailListener(this);
        detailPresenter.setScrollListener(this);
        detailPresenter.setSkuSelectedListener(this);
        detailPresenter.setLoadingListener(this);
        detailPresenter.setFlagListener(this);
        detailPresenter.setStoreListener(this);
        secondaryPresenter = new GoodsDetailTabFragment(this);
        detailPresenter.setActivityCallback(this);
        // Tab switches made inside the secondary page are forwarded to the detail page, not to
        // selectTab here.
        secondaryPresenter.setTabChangeListener(detailPresenter);

        fragments = new ArrayList<Fragment>();
        fragments.add(detailPresenter);
        fragments.add(secondaryPresenter);

        // Uses the child fragment manager because both pages are nested inside this fragment.
        pagerAdapter = new DetailPagerAdapter(getChildFragmentManager());
        viewPager.setCanScroll(false);
        viewPager.setAdapter(pagerAdapter);

        
        // Makes page changes look vertical. For position in [-1,1], translationX of width *
        // -position cancels the pager's sideways shift, and translationY of position * height
        // moves the page down. For example, at position 0.5 on a 1000 px tall page, the page sits
        // 500 px lower with no horizontal offset. Pages beyond one width are hidden with alpha 0.
        viewPager.setPageTransformer(true,new ViewPager.PageTransformer() {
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

        toTopButton = (ImageView) findViewById(R.id.btn_to_top);
        toTopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Index 2 returns to the detail page, scrolls it to the top and hides this button
                // again.
                selectTab(2);
            }
        });
        // 加入购物车
        findViewById(R.id.goods_detail_addto_shopcar).setOnClickListener(this);
        // 购买确定
        findViewById(R.id.goods_detail_buy_confirm).setOnClickListener(this);
        // 购买取消
        findViewById(R.id.goods_detail_buy_cancel).setOnClickListener(this);
        // 收藏
        findViewById(R.id.goods_detail_like).setOnClickListener(this);
        // 购物车列表
        findViewById(R.id.goods_detail_topbar_shoppingcar).setOnClickListener(this);
        // 立即购买
        findViewById(R.id.goods_detail_buy).setOnClickListener(this);
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // getShareTitle is null until the detail loads, so tapping before then does
                // nothing. Once an item exists, the title always contains "-", so the check mainly
                // depends on the image URL.
                String title = getShareTitle();
				if(StringUtils.isNotEmpty(title) && StringUtils.isNotEmpty(getShareImageUrl())){
	                SharePopup share = new SharePopup(activity);
	                share.setShareInfo(GoodDetailFragment2.this);
	                share.showAtView(shareButton);
                }
            }
        });
    }

    @Override
    public void onResume() {
        // The work below runs only for a logged-in user. That is also the one place, outside
        // failed replies, where canBuy is re-armed.
        super.onResume();
        if(AgentApplication.getUserInfoFrom(activity).isLoggedIn()){
        	canBuy = true;
        	  // 更新购物车数量
            cartCountView.setVisibility(ApiClient.cartCount != 0 ? View.VISIBLE : View.INVISIBLE);
            cartCountView.setText(String.valueOf(ApiClient.cartCount));
            final View buyParent = findViewById(R.id.goods_detail_buy_parent);
            final View translucent = findViewById(R.id.translucent);
            // Both the buy panel and the overlay still showing means the panel was left open. In
            // that case, with a SKU already chosen, the add-to-cart request is sent again with the
            // current buyQuantity and no btype, and the panel slides away.
            if (buyParent.getVisibility() == View.VISIBLE
                    && translucent.getVisibility() == View.VISIBLE) {
            	if (skuJson!=null) {
            		String pId = skuJson.optString("sku_id");
                    // Price rule shared with confirm and buy-now: starbuy_info.promotion_price
                    // when starbuy_info is present and not null, otherwise the SKU's "price".
                    String price = !skuJson.isNull("starbuy_info") ?
                            skuJson.optJSONObject("starbuy_info").optString("promotion_price")
                            : skuJson.optString("price");
                    AddToCartTask addToCartTask = new AddToCartTask((DoActivity) activity,
                            addToCartCallback, pId,
                            buyQuantity, "", price);
                    ApiClient.execute(new ApiTask(), new ApiCallback[]{addToCartTask});
                    Animation anim = AnimationUtils.loadAnimation(activity, R.anim.push_down_out);
                    // The panel and overlay are hidden only when the animation ends, so the
                    // slide-out stays visible while it plays.
                    anim.setAnimationListener(new AnimationEndListener() {

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            findViewById(R.id.translucent) .setVisibility(View.GONE);
                            findViewById(R.id.goods_detail_buy_parent) .setVisibility(View.GONE);
                        }
                    });
                    buyParent.startAnimation(anim);
                }
            }
        }
    }

    @Override
    public void selectTab(int index) {
        // Indexes other than 0, 1 and 2 are ignored.
        switch (index) {
            case 0:
                viewPager.setCurrentItem(0);
                // The header counts as shown only while the detail page's scroll offset is below
                // screenWidth passed through dpToPx. For example, an offset of 500 against a
                // threshold of 720 hides the to-top button, while 800 leaves it as it was.
                if (detailPresenter.getScrollOffset() < StringUtils.dpToPx(activity,
                        (float) AgentApplication.screenWidth)) {

                    onHeaderShown();
                }
                break;

            case 1:
                viewPager.setCurrentItem(1);
                // The second page has no header, so the to-top button is made visible.
                onHeaderHidden();
                break;

            case 2:
                viewPager.setCurrentItem(0);
                detailPresenter.scrollToTop();
                onHeaderShown();
                break;
        }
    }

    @Override
    public void onDetailLoaded() {
        // Caches the detail JSON for the share getters and the like click, then sets the like icon
        // from "is_faved", which defaults to false.
        goodsJson = detailPresenter.getDetailJson();
        if (goodsJson != null && !goodsJson.isNull("item")) {
            JSONObject jsonObject = goodsJson.optJSONObject("item");
            if (jsonObject != null) {
                JSONArray skuArray = jsonObject.optJSONArray("skus");
                // An absent "storehouse_id" appends an empty string.
                storehouseIds.add(jsonObject.optString("storehouse_id"));
                try {
                    skuArray.optJSONObject(0).optInt("price");
                    jsonObject.optInt("country_code");
                } catch (Exception e) {
                }
                if (skuArray != null && skuArray.optJSONObject(0) != null) {
                    skuArray.optJSONObject(0).optString("three_post_flag");
                }
                isFaved = jsonObject.optBoolean("is_faved", false);
                if (isFaved) {
                    ((ImageView) findViewById(R.id.goods_detail_like))
                            .setImageResource(R.drawable.collectioned);
                } else {
                    ((ImageView) findViewById(R.id.goods_detail_like))
                            .setImageResource(R.drawable.collection);
                }
            }
        }
    }

    @Override
    public String getShareTitle() {
        // Builds "title-brief"; for example, title "Tea" and brief "500g" give "Tea-500g". Missing
        // fields become empty strings, so the result is at least "-". It is null until the detail
        // loads.
        if (goodsJson != null && !goodsJson.isNull("item")) {
            JSONObject jsonObject = goodsJson.optJSONObject("item");
            String result = jsonObject.optString("title")
                    + "-"
                    + jsonObject.optString("brief");
            return result;
        }
        return null;
    }
    
    @Override
    public String getShareText() {
        return null;
    }

    @Override
    public String getShareImagePath() {
        // Percent-encodes the image URL via UrlUtils.encode. It is null whenever getShareImageUrl
        // is null or empty.
        String url = getShareImageUrl();
        if (!TextUtils.isEmpty(url)) {
            return UrlUtils.encode(url);
        }
        return null;
    }

    @Override
    public String getShareImageUrl() {
        // Returns the "big_url" of the first entry in item_imgs. It is null before the detail
        // loads, when item_imgs is absent or null, or when the array is empty.
        if (goodsJson != null && !goodsJson.isNull("item")) {
            JSONObject jsonObject = goodsJson.optJSONObject("item");
            if (jsonObject!=null&&!jsonObject.isNull("item_imgs")) {
				JSONArray imgArray = jsonObject.optJSONArray("item_imgs");
				if(imgArray != null && imgArray.length()>0){
					String url = imgArray.optJSONObject(0).optString("big_url");
					return url;
				}
			}
        }
        return null;
	}

    @Override
    public String getShareUrl() {
        // Puts the item's "iid" into a fixed share page address. It is null before loading or when
        // iid is absent, null or empty.
        if (goodsJson != null && !goodsJson.isNull("item")) {
            JSONObject jsonObject = goodsJson.optJSONObject("item");
            if (jsonObject!=null&&!jsonObject.isNull("iid")) {
				String iid = jsonObject.optString("iid");
				if (TextUtils.isEmpty(iid)) {
					return null;
				} else {
					return String.format("http://www.shop.example/custom/b2c/view/wap/goods/sharegoods.html?goods_id=%s", iid);
				}
			}
        }
        return null;
    }

    @Override
    public void onHeaderShown() {
        // The null check covers calls that arrive before initView looks up the button.
        if (toTopButton != null)
            toTopButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onHeaderHidden() {
        if (toTopButton != null)
            toTopButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSkuChanged(String url) {
        // A new SKU URL makes the secondary page reload its intro and FAQ content.
        if (secondaryPresenter != null)
            secondaryPresenter.loadWapIntroAndFaq(url);
    }

    @Override
    public void onSkuSelectedCallback(String sourceUri) {
        // Keeps skuJson in step with the presenter's default SKU, which onResume and
        // buyNowCallback later read.
        skuJson = detailPresenter.getDefaultSku();
        "true".equals(skuJson.optString("three_post_flag"));
    }
    
	@Override
	public void onFlagChanged(String flag) {
		// Either flag value hides the sold-out bar and restores the enabled add-to-cart button
		// with its label and background color.
		if ("yes".equals(flag)) {
			soldOutButton.setVisibility(View.GONE);
	        addToCartButton.setEnabled(true);
	        addToCartButton.setText("加入购物车");
	        addToCartButton.setBackgroundColor(0xfff4a000);
	        
		} else {
			soldOutButton.setVisibility(View.GONE);
	        addToCartButton.setEnabled(true);
	        addToCartButton.setText("加入购物车");
	        addToCartButton.setBackgroundColor(0xfff4a000);
		}
	}
    @Override
    public void onLoadingStart() {
        // Each load starts in the purchasable state. A later onStoreChanged(0) can switch it back
        // to sold out.
        soldOutButton.setVisibility(View.GONE);
        addToCartButton.setEnabled(true);
        addToCartButton.setText("加入购物车");
        addToCartButton.setBackgroundColor(0xfff4a000);
    }
    /**
     * 库存
     */
	@Override
	public void onStoreChanged(int store) {
		// Only exactly 0 shows the disabled sold-out bar. Any other value, including a negative
		// one, restores add-to-cart.
		if (store==0) {
			soldOutButton.setEnabled(false);
			soldOutButton.setVisibility(View.VISIBLE);
			soldOutButton.setText("已售罄");
			soldOutButton.setBackgroundColor(0xffe0e0e0);
		} else {
			soldOutButton.setVisibility(View.GONE);
	        addToCartButton.setEnabled(true);
	        addToCartButton.setText("加入购物车");
	        addToCartButton.setBackgroundColor(0xfff4a000);
		}
	}

    @Override
    public void onClick(View v) {
        // The base class handles the click first, then the view id picks the action below.
        super.onClick(v);
        switch (v.getId()) {
        case R.id.detail_main_back:
            getActivity().finish();
            break;
        case R.id.home_back:
            // Finishes this activity before starting the main tab screen, so back does not return
            // here.
            Intent i = new Intent(activity,MainTabFragmentActivity.class);
            activity.finish();
            startActivity(i);
            break;
        case R.id.goods_detail_addto_shopcar:
            
            // Listeners are rebound every time the panel opens. The quantity text is not reset, so
            // it keeps the last buyQuantity.
            final View buyParent = findViewById(R.id.goods_detail_buy_parent);
            buyParent.findViewById(R.id.goods_detail_buy_qminus).setOnClickListener(this);
            buyParent.findViewById(R.id.goods_detail_buy_qplus).setOnClickListener(this);
            quantityView = (TextView) buyParent.findViewById(R.id.goods_detail_buy_quantity);
            quantityView.setOnClickListener(this);
            // 更新缩略图
            ImageView thumb = (ImageView) findViewById(R.id.goods_detail_buy_thumb);
            // Shows the detail page's first image as the panel thumbnail, with the placeholder
            // rules from onCreate.
            ImageLoader.getInstance().displayImage(detailPresenter.getFirstImage(), thumb, displayImageOptions);
            // 显示购买控件
            buyParent.setVisibility(View.VISIBLE);
            findViewById(R.id.translucent).setVisibility(View.VISIBLE);
            Animation anim2 = AnimationUtils.loadAnimation(activity, R.anim.push_up_in);
            buyParent.startAnimation(anim2);
            break;
        case R.id.goods_detail_buy:
                // Sent with btype "is_fastbuy". Without a default SKU the user is asked to choose
                // properties. Otherwise canBuy is cleared even when no request goes out,
                // so further taps send nothing until a failed reply or onResume sets it back.
                skuJson = detailPresenter.getDefaultSku();
                if (skuJson == null) {
                    ApiClient.showToast(activity, R.string.please_choose_goods_properties);
                    break;
                }
                String pId1 = skuJson.optString("sku_id");
                String price1 = !skuJson.isNull("starbuy_info") ?
                        skuJson.optJSONObject("starbuy_info").optString("promotion_price")
                        : skuJson.optString("price");
                FastBuyTask fastBuyTask = new FastBuyTask((DoActivity) activity,
                		buyNowCallback, pId1,
                            buyQuantity, "is_fastbuy", price1);
                if (canBuy) {
                	ApiClient.execute(new ApiTask(), new ApiCallback[]{fastBuyTask});
				}
                canBuy =false;
                break;
        case R.id.goods_detail_buy_cancel:
            // Slides the panel out and hides it with the overlay when the animation ends.
            // addToCartCallback also calls this after a successful add.
            final View buyParent3 = findViewById(R.id.goods_detail_buy_parent);
            Animation anim3 = AnimationUtils.loadAnimation(activity, R.anim.push_down_out);
            anim3.setAnimationListener(new AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.translucent) .setVisibility(View.GONE);
                    buyParent3.setVisibility(View.GONE);
                }
            });
            buyParent3.startAnimation(anim3);
            break;
        case R.id.goods_detail_buy_confirm:
            // Confirm needs a loaded item and a default SKU. Without a SKU it shows a toast and
            // returns, leaving the panel open.
            if (detailPresenter != null ) {
                final JSONObject detailJson = detailPresenter.getDetailJson();
                if (detailJson!=null && !detailJson.isNull("item")) {
                	detailJson.optJSONObject("item");
                    skuJson = detailPresenter.getDefaultSku();
                    if (skuJson==null) {
                    	ApiClient.showToast(activity, R.string.please_choose_goods_properties);
                		return;
					} 
                    int goods_stock = 0;
                    // A missing or non-numeric "store" counts as 0, so any quantity then fails the
                    // stock check. For example, with store "3" and quantity 4 the message is
                    // shown with the same "store" value.
                    try {
                    	goods_stock =  Integer.valueOf(skuJson.optString("store"));
					} catch (java.lang.NumberFormatException e) {
						goods_stock = 0;
					}
                    // The check is strict: quantity 3 with store "3" passes, quantity 4 fails.
                    if (buyQuantity>goods_stock) {
                    	ApiClient.showToast(activity,activity.getString(R.string.goods_detail_stock_not_enough, skuJson.optString("store")));
            			return;
					} 
                    if (skuJson!=null) {
                    	String pId = skuJson.optString("sku_id");
                        String price = !skuJson.isNull("starbuy_info") ?
                                skuJson.optJSONObject("starbuy_info").optString("promotion_price")
                                : skuJson.optString("price");
                        AddToCartTask addToCartTask = new AddToCartTask((DoActivity) activity,
                                addToCartCallback, pId,
                                buyQuantity, "", price);
                        // Sent with an empty btype, so AddToCartTask leaves btype out of the
                        // request.
                        ApiClient.execute(new ApiTask(), new ApiCallback[]{addToCartTask});
					}
                }
            }
            break;
        case R.id.goods_detail_buy_qminus: 
            {
                // Keeps the quantity at 1 or more; at 1 the tap does nothing.
                if (buyQuantity <= 1) {
                    return;
                }
                buyQuantity -= 1;
                quantityView.setText(String.valueOf(buyQuantity));
            }
            break;
        case R.id.goods_detail_buy_qplus: 
            {
                // With a positive stockLimit the quantity stops at the limit; for example, a limit
                // of 3 at quantity 3 stays 3. Without a limit it grows freely, and confirm's stock
                // check catches any excess.
                if (stockLimit > 0) {
                    if (buyQuantity < stockLimit) {
                        buyQuantity += 1;
                        quantityView.setText(String.valueOf(buyQuantity));
                    }
                    break;
                }
                buyQuantity += 1;
                quantityView.setText(String.valueOf(buyQuantity));
                break;
            }
        case R.id.goods_detail_like:
        	// Does nothing before the detail loads or when "iid" is empty. isFaved and the icon
        	// change only on a successful response, not on the tap itself.
        	if (goodsJson != null && !goodsJson.isNull("item")) {
        		JSONObject goodsObject = goodsJson.optJSONObject("item");
				if (!TextUtils.isEmpty(goodsObject.optString("iid"))) {
					if (isFaved) {
						ApiClient.execute(new ApiTask(),
								new ApiCallback[]{new DelFavTask(goodsObject.optString("iid"))});
					} else {
						ApiClient.execute(new ApiTask(),
								new ApiCallback[]{new AddFavTask(goodsObject.optString("iid"))});
					}
				}
			}
			break;
	
		case R.id.goods_detail_topbar_shoppingcar:
		    // Opens an AgentActivity screen chosen by the number passed to newIntent.
		    activity.startActivity(AgentActivity.newIntent(activity, 264));
			break;
        }

    }
    
    /**
     * AddToCartTask runs this only after checkResponse accepts the reply.
     */
    private ApiRequest.ResponseListener addToCartCallback = new ApiRequest.ResponseListener() {

        @Override
        public void onResponse(final String content) {
            // Reuses the cancel handler to slide the panel out, then requests the cart list so the
            // badge shows the new total.
            onClick(findViewById(R.id.goods_detail_buy_cancel));
            ApiClient.showToast(activity, R.string.add_to_shoping_car_success);
            ApiClient.execute(new ApiTask(), new ApiCallback[]{new CartCountTask()});
        }
    };

    /**
     * Runs after a fast-buy add succeeds. It uses the skuJson set by the buy click and the
     * presenter's storehouse id.
     */
    private ApiRequest.ResponseListener buyNowCallback = new ApiRequest.ResponseListener() {

        @Override
        public void onResponse(String content) {
        	String storehouseId = detailPresenter.getStorehouseId();
        	// canBuy stays false across checkout, and only a failed checkout reply or onResume
        	// sets it back to true.
        	canBuy = false;
        	ApiClient.execute(new ApiTask(), new ApiCallback[]{new CheckoutCallbackTask(skuJson.optString("sku_id"),storehouseId)});
        }
    };

    /**
     * Rebuilds the cart count by summing "quantity" over data.object.goods; for example, entries
     * of 2 and 3 give 5. The result is stored in the static ApiClient.cartCount. An empty or
     * missing list leaves both the count and the badge unchanged, and parse errors are only
     * printed.
     */
    private class CartCountTask implements ApiCallback {

        @Override
        public void onResponse(String content) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                if (ApiClient.checkResponse(activity, jsonObject)) {
                    JSONArray goodsArray = jsonObject.optJSONObject("data").optJSONObject("object")
                            .optJSONArray("goods");
                    if (goodsArray != null && goodsArray.length() > 0) {
                        cartCountView.setVisibility(View.VISIBLE);
                        int count = 0;
                        for (int i = 0; i < goodsArray.length(); i++) {
                            count += goodsArray.getJSONObject(i).optInt("quantity");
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
     * Marks the item as a favorite. The loading dialog opens in buildRequest and closes in
     * onResponse, and the reply's "data" text is shown as a toast.
     */
    private class AddFavTask implements ApiCallback {

        private String goodsId;

        public AddFavTask(String goodsId) {
            this.goodsId = goodsId;
        }

        @Override
        public ApiRequest buildRequest() {
            showLoadingDialog();
            return new ApiRequest("mobileapi.member.add_fav").addParam("gid", goodsId);
        }

        @Override
        public void onResponse(String content) {
            hideLoadingDialog();
            try {
                JSONObject jsonObject = new JSONObject(content);
                if (ApiClient.checkResponse(activity, jsonObject)) {
                    ApiClient.showToast(activity, jsonObject.optString("data"));
                    isFaved = true;
                    ((ImageView) findViewById(R.id.goods_detail_like))
                            .setImageResource(R.drawable.collectioned);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counterpart of AddFavTask: a success clears isFaved and switches the icon back to the
     * outline drawable.
     */
    private class DelFavTask implements ApiCallback {

        private String goodsId;

        public DelFavTask(String goodsId) {
            this.goodsId = goodsId;
        }

        @Override
        public void onResponse(String content) {
            hideLoadingDialog();
            try {
                JSONObject jsonObject = new JSONObject(content);
                if (ApiClient.checkResponse(activity, jsonObject)) {
                    ApiClient.showToast(activity, jsonObject.optString("data"));
                    isFaved = false;
                    ((ImageView) findViewById(R.id.goods_detail_like))
                            .setImageResource(R.drawable.collection);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            showLoadingDialog();
            ApiRequest req = new ApiRequest("mobileapi.member.del_fav");
            req.addParam("gid", goodsId);
            return req;
        }

    }

    /**
     * Static, so it holds its own DoActivity instead of the fragment and can be built from
     * outside. It drives the "mobileapi.cart.add" call.
     */
    public static class AddToCartTask implements ApiCallback {
        private ApiRequest.ResponseListener callback;

        private DoActivity activity;

        private String productId;

        private int quantity;

        private String buyType;

        private String price;

        public AddToCartTask(DoActivity activity, ApiRequest.ResponseListener callback,
                String productId, int quantity, String buyType, String price) {
            this.callback = callback;
            this.activity = activity;
            this.productId = productId;
            this.quantity = quantity;
            this.buyType = buyType;
            this.price = price;
        }

        @Override
        public ApiRequest buildRequest() {
            // Shows a loading indicator that the activity's dismissLoading call at the start of
            // onResponse hides.
            activity.showLoadingCancelable();
            ApiRequest req = new ApiRequest("mobileapi.cart.add")
                    .addParam("product_id", productId)
                    .addParam("num", String.valueOf(quantity));
            // btype and price are sent only when non-empty, so callers pass "" to leave them out.
            if (!TextUtils.isEmpty(buyType)) {
                req.addParam("btype", buyType);
            }
            if (!TextUtils.isEmpty(price)) {
                req.addParam("price", price);
            }
            return req;
        }

        @Override
        public void onResponse(String content) {
            // The callback runs only when checkResponse accepts the reply. Parse errors and
            // rejected replies end silently.
            activity.dismissLoading();
            try {
                JSONObject jsonObject = new JSONObject(content);
                if (ApiClient.checkResponse(activity, jsonObject)) {
                    if (callback != null) {
                        callback.onResponse(content);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    
    /**
     * Inner class rather than static because a failure must re-arm the enclosing fragment's
     * canBuy. It sends the same cart-add call marked with is_fastbuy=true.
     */
    public class FastBuyTask implements ApiCallback {
        private ApiRequest.ResponseListener callback;

        private DoActivity activity;

        private String productId;

        private int quantity;

        private String buyType;

        private String price;

        public FastBuyTask(DoActivity activity, ApiRequest.ResponseListener callback,
                           String productId, int quantity, String buyType, String price) {
            this.callback = callback;
            this.activity = activity;
            this.productId = productId;
            this.quantity = quantity;
            this.buyType = buyType;
            this.price = price;
        }

        @Override
        public ApiRequest buildRequest() {
            activity.showLoadingCancelable();
            ApiRequest req = new ApiRequest("mobileapi.cart.add")
                    .addParam("product_id", productId).addParam("is_fastbuy", "true")
                    .addParam("num", String.valueOf(quantity));
            // btype is always sent here, unlike in AddToCartTask.
            req.addParam("btype", buyType);
            if (!TextUtils.isEmpty(price)) {
                req.addParam("price", price);
            }
            return req;
        }

        @Override
        public void onResponse(String content) {
            activity.dismissLoading();
            try {
                JSONObject jsonObject = new JSONObject(content);
                if (ApiClient.checkResponse(activity, jsonObject)) {
                    if (callback != null) {
                        callback.onResponse(content);
                    }
                } else {
                    // A rejected reply or a parse failure sets canBuy to true so the buy button
                    // works again.
                    canBuy = true;
                }
            } catch (Exception e) {
                canBuy = true;
            }
        }
    }

    /**
     * Requests a fast-buy checkout for one storehouse. On success it opens an AgentActivity screen
     * with the checkout data. On failure it re-arms canBuy, and for a user_info_error reply it
     * also shows a dialog.
     */
    private class CheckoutCallbackTask implements ApiCallback {
        private String skuId;
		private String storehouseId;

        public CheckoutCallbackTask(String skuId,String storehouseId) {
            this.skuId = skuId;
            this.storehouseId =storehouseId;
        }

		@Override
		public ApiRequest buildRequest() {
			ApiRequest req = new ApiRequest("mobileapi.cart.checkout");
			req.addParam("isfastbuy", "true");
			// Only storehouseId and the fast-buy flag are sent; skuId is stored but not added to
			// the request.
			req.addParam("storehouse_id", storehouseId);
			return req;
		}

        @Override
        public void onResponse(String content) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                if (ApiClient.checkResponse(activity, jsonObject) && !jsonObject.isNull("data")) {
                    JSONObject data = jsonObject.optJSONObject("data");
                    String infoTemp = "";
                    JSONObject strTip = new JSONObject();
                    // The coupon list goes to the next screen as a separate JSON string, and as ""
                    // when it is absent.
                    if (data.optJSONArray("coupon_lists")!=null) {
						infoTemp = data.optJSONArray("coupon_lists").toString();
					}
                    // Adds a one-entry "tip" array to the data, pairing the storehouse id with a
                    // fixed warehouse label, before the data is serialized into the intent.
                    strTip.put("tip_id", storehouseId);
                    strTip.put("tip_name", "发货仓库");
                    JSONArray jsonlist = new JSONArray();
                    jsonlist.put(0, strTip);
                    data.put("tip", jsonlist);
                    startActivity(AgentActivity.newIntent(activity, 288)
                    		.putExtra("com.drararia.westore.EXTRA_DATA",
                    				data.toString())
                    				.putExtra("com.drararia.westore.COUPON_DATA",
                    				infoTemp)
                                    .putExtra("com.drararia.westore.EXTRA_VALUE",
											 "true"));
                } else {
                	isCheckoutPending = false;
                	canBuy = true;
                	// The message is empty when "data" is null. It is used only in the login
                	// dialog below.
                	String msg= jsonObject.isNull("data") ? "" : jsonObject.optString("data");
                    if("fail".equals(jsonObject.optString("rsp"))&&"user_info_error".equals(jsonObject.optString("res"))){
                        // Only the rsp "fail" plus res "user_info_error" pair shows the dialog,
                        // and its confirm button uses LoginClickListener. Other failures end
                        // silently once canBuy has been re-armed.
                        DialogUtil.showDialog(activity,msg, "Cancel","OK", null, new LoginClickListener(),false,null);
                        hideLoadingDialog();
                        return;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                isCheckoutPending = false;
                canBuy = true;
            }
        }
    }
    
    /**
     * Confirm handler of the user_info_error dialog. It opens an AgentActivity screen selected by
     * its number.
     */
    class LoginClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startActivity(AgentActivity.newIntent(activity, 400));
        }
    }

    /**
     * Serves the fixed fragments list, so getCount is 2 and each position maps straight to its
     * list index.
     */
    class DetailPagerAdapter extends FragmentPagerAdapter {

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
}
