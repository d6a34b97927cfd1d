/*
 * Shows one special-offer collection. It reads the collection id from the launching intent and
 * requests goods from the server one page at a time, filling a title, a description, a banner
 * pager of top goods and a goods list. Pull-to-refresh, load-more and the sort popup all go
 * through loadGoods, which queues a SpecialInfoRequest. Its onResponse fills the shared goodsList,
 * the banner fragments and the share fields, then calls finishLoading to close the pull gesture.
 * The fields pageNo and orderType carry the current page and sort between calls, and the share
 * button opens only after a response has supplied a name and picture.
 */
package com.drararia.westore.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;
import com.drararia.westore.activity.zcgoods.PopupSortAdapter;
import com.drararia.westore.activity.zcgoods.SortOption;
import com.drararia.westore.ui.SharePopup;
import com.drararia.westore.ui.ShareView;
import com.drararia.westore.ui.ViewPagerIndicator;
import com.drararia.westore.ui.pullableview.PullToRefreshLayout;
import com.drararia.westore.ui.pullableview.PullableScrollView;

import app.fragment.SpecialTopGoodsFragment;
import model.GoodsItem;
import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;
import app.model.StringUtils;
import app.model.UrlUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: SpecialInfoFragment 
 * @Description: 专场详情页面
 */
public class SpecialInfoFragment extends BaseFragment implements PopupSortAdapter.SelectListener, ShareView.ShareContent, PullToRefreshLayout.OnRefreshListener{
	/**
	 * Modes 1 and 2 pick which pull gesture finishLoading closes; the order constants use 4 to 6,
	 * so a mode value and an order value never compare equal.
	 */
	private static final int MODE_REFRESH = 1;
	private static final int MODE_LOAD_MORE = 2;
	private static final int MODE_CANCEL = 3;
	/**
	 * Sort orders kept in orderType; buildRequest turns ASC and DESC into server order parameters
	 * and sends none for ORDER_DEFAULT.
	 */
	private static final int ORDER_PRICE_ASC = 4;
	private static final int ORDER_PRICE_DESC = 5;
	private static final int ORDER_DEFAULT = 6;
	private LayoutInflater inflater;
	/**
	 * Banner pages, rebuilt by parseTopGoods on each response and served by BannerPagerAdapter.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	private ViewPager topViewPager = null;
	private ListView goodsListView = null;
	/**
	 * Rows shown by GoodsAdapter; a page 1 response replaces them, later pages append.
	 */
	private List<GoodsItem> goodsList = null;
	private DisplayImageOptions imageOptions = null;
	private GoodsAdapter goodsAdapter = null;
	private PullToRefreshLayout refreshLayout = null;
	private Handler handler = null;
	private List<SortOption> sortItems = null;
	private PopupSortAdapter sortAdapter = null;
	private PopupWindow sortPopup;
	/**
	 * Current page: onRefresh and a sort change reset it to 1, onLoadMore increments it before
	 * requesting, and finishLoading steps it back when a load-more fails.
	 */
	private int pageNo = 1;
	/**
	 * Sent as page_size with every request.
	 */
	private int pageSize = 20;
	/**
	 * Current sort, compared in onItemSelected so that choosing the active option sends no
	 * request.
	 */
	private int orderType = ORDER_DEFAULT;
	private BannerPagerAdapter bannerAdapter = null;
	private LinearLayout orderTypeButton;
	private TextView orderTypeText = null;
	private ImageView sortArrow = null;
	/**
	 * Dimming overlay sized to the screen, visible only while the sort popup is open.
	 */
	private View blackView = null;
	private PullableScrollView scrollView = null;
	
	/**
	 * Id from the launching intent; loadGoods sends nothing while it is empty, and getShareUrl
	 * builds the share link from it.
	 */
	private String specialId;
	private TextView titleText = null;
	private TextView descriptionText = null;
	private LinearLayout descriptionLayout = null;
	private ViewPagerIndicator bannerIndicator = null;
	/**
	 * Set from each successful response; specialName becomes the share title and picTitle the
	 * share image URL.
	 */
	private String specialName = null;
	private String shareText = null;
	private String picTitle = null;
	private JSONObject specialJson = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = activity.getLayoutInflater();
		// If the extra is missing, specialId stays null and no request is ever made.
		specialId = activity.getIntent().getStringExtra("com.drararia.westore.EXTRA_DATA");
	}
	
	
	@Override
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		titleBar.setShowRightImageButton(true);
		titleBar.setRightImageButton(R.drawable.share, new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both values come only from a response, so before data arrives the button does
				// nothing.
				if (StringUtils.isNotEmpty(getShareTitle()) && StringUtils.isNotEmpty(getShareImageUrl())) {
					SharePopup sharePopup = new SharePopup(activity);
					sharePopup.setShareInfo(SpecialInfoFragment.this);
					sharePopup.showAtView(titleBar);
				}
			}
		});
		rootView = inflater.inflate(R.layout.fragment_special_info, null);
		refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.refresh_view);
		refreshLayout.setOnRefreshListener(this);
		
		orderTypeText = (TextView) rootView.findViewById(R.id.tv_order_type);  
		sortArrow = (ImageView) rootView.findViewById(R.id.iv_sort);
		topViewPager = (ViewPager) rootView.findViewById(R.id.vp_top_goods); 
		bannerIndicator = (ViewPagerIndicator) rootView.findViewById(R.id.vp_big_image_indicator);
		goodsListView = (ListView) rootView.findViewById(R.id.lv_goods);
		goodsListView.setFocusable(false);
		blackView = rootView.findViewById(R.id.view_black); 
		ViewGroup.LayoutParams bparams = blackView.getLayoutParams();
		// AgentApplication.screenWidth and screenHeight go through dpToPx, so they are treated as
		// dp values.
		bparams.width = StringUtils.dpToPx(activity, AgentApplication.screenWidth);
		bparams.height = StringUtils.dpToPx(activity, AgentApplication.screenHeight);
		scrollView = (PullableScrollView) rootView.findViewById(R.id.scroll_view);
		blackView.setLayoutParams(bparams);
		blackView.setVisibility(View.GONE);
		ViewGroup.LayoutParams layputparams = topViewPager.getLayoutParams(); 
		int screenWidth = StringUtils.dpToPx(activity, (float) AgentApplication.screenWidth);
		// The banner is half as tall as it is wide, minus 5 px; e.g. a width of 1080 px gives a
		// height of 535 px.
		int screenHeight = screenWidth/2 - 5;
		layputparams.width = screenWidth;
		layputparams.height = screenHeight;
		topViewPager.setLayoutParams(layputparams);
		
		goodsList = new ArrayList<GoodsItem>();
		goodsAdapter = new GoodsAdapter(); 
		goodsListView.setAdapter(goodsAdapter);
		goodsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				GoodsItem goods=goodsAdapter.getGoods(position);
				
				// Skips rows whose goods id is empty, so the detail screen is never opened without
				// an id.
				if(goods==null||TextUtils.isEmpty(goods.getGoodsId())){
					return;
				}
				Intent intent=new Intent();
				intent.setClass(activity,NewGoodsDetailActivity.class);
				intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID",goods.getGoodsId());
				activity.startActivity(intent);
			}
		});
		
		descriptionText = (TextView) findViewById(R.id.tv_special_info);
		// first page: the current order is passed as mode, no sort order is sent
		loadGoods(1, orderType, 1); 
		orderTypeButton = (LinearLayout) rootView.findViewById(R.id.btn_order_type);
		// The popup must exist before the click listener below can show it; initSortPopup also
		// fills sortItems, which onItemSelected indexes.
		initSortPopup();
		orderTypeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				if (sortPopup != null) {
					if (!sortPopup.isShowing()) {
						scrollView.setSmoothScrollingEnabled(true);
						// Scrolls the page to the button's position so the drop-down opens below a
						// visible button.
						scrollView.smoothScrollTo((int)v.getX(), (int)v.getY());
						sortPopup.showAsDropDown(v, 0, 5);
						sortArrow.setImageResource(R.drawable.sort_up);
						blackView.setVisibility(View.VISIBLE);
					} else {
						sortPopup.dismiss();
						sortArrow.setImageResource(R.drawable.sort_down);
						blackView.setVisibility(View.GONE);
					}
				}
			}
		});
		bannerAdapter = new BannerPagerAdapter(getChildFragmentManager());
		// fragments is still empty here, so the indicator starts with no dots; parseTopGoods
		// resets the count once banners arrive.
		bannerIndicator.setCount(fragments.size());
		topViewPager.setAdapter(bannerAdapter);
		topViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				bannerIndicator.setSelected(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
		});
		descriptionLayout = (LinearLayout) rootView.findViewById(R.id.ll_special_info);
	}

	/**
	 * @Title: loadGoods 
	 * @Description: 加载商品信息
	 * @param page
	 * @param mode
	 * @param sort void
	 */
	private void loadGoods(int page, int mode, int sort) {
		// With no special id nothing is requested and no refresh or load-more gesture is finished.
		if (!TextUtils.isEmpty(specialId)) {
			// The argument order differs from this method's own: the request takes (id, sort,
			// mode, page).
			ApiClient.execute(new ApiTask(), new ApiCallback[]{new SpecialInfoRequest(specialId, sort, mode, page)});
		}
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// Refresh always restarts at page 1 with the current sort, so addGoodsItems replaces the
		// list.
		pageNo = 1;
		loadGoods(pageNo, MODE_REFRESH, orderType);
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// The page is advanced before the request; if the request fails, finishLoading rolls it
		// back.
		pageNo++;
		loadGoods(pageNo, MODE_LOAD_MORE, orderType);
	}

	/*
	 * (non-Javadoc)
	 * @see com.drararia.westore.activity.zcgoods.PopupSortAdapter.SelectListener#onItemSelected(int)
	 * 排序
	 */
	@Override
	public void onItemSelected(int position) {
		// Positions follow the order in which initSortPopup built sortItems: 0 default, 1 price
		// ascending, 2 price descending.
		orderTypeText.setText(sortItems.get(position).getName());
		blackView.setVisibility(View.GONE);
		// Marks only the chosen option as selected and hands the list back to the popup adapter.
		for (int i = 0; i < sortItems.size(); i++) {
			SortOption model = sortItems.get(i);
			if (i == position) {
				model.setSelected(true);
			} else {
				model.setSelected(false);
			}
			sortItems.set(i, model);
		}
		sortAdapter.setItems(sortItems);
		sortPopup.dismiss();
		// Re-selecting the active sort sends nothing; a new sort resets to page 1 and reloads as a
		// refresh so the list is replaced, e.g. choosing position 2 while orderType is 6 requests
		// page 1 with order_type DESC.
		switch (position) {
		case 0: //默认
			if (orderType != ORDER_DEFAULT) {
				pageNo = 1;
				orderType = ORDER_DEFAULT;
				loadGoods(pageNo, MODE_REFRESH, ORDER_DEFAULT);
			}
			break;
		case 1: //价格由低到高
			if (orderType != ORDER_PRICE_ASC) {
				pageNo = 1;
				orderType = ORDER_PRICE_ASC; 
				loadGoods(pageNo, MODE_REFRESH, ORDER_PRICE_ASC);
			}
			break; 
		case 2: //价格由高到低
			if (orderType != ORDER_PRICE_DESC) {
				pageNo = 1;
				orderType = ORDER_PRICE_DESC;
				loadGoods(pageNo, MODE_REFRESH, ORDER_PRICE_DESC);
			}
			break;	
		}
	}
	
	/**
	 * Reads straight from the shared fragments list, so parseTopGoods must call
	 * notifyDataSetChanged after changing it.
	 */
	class BannerPagerAdapter extends FragmentPagerAdapter {
		public BannerPagerAdapter(FragmentManager fm) {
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
	 * Binds goodsList rows. The constructor builds the shared imageOptions, used for both the
	 * goods picture and the country flag, with one placeholder for loading, empty and failed
	 * images and with memory and disk caching.
	 */
	private class GoodsAdapter extends BaseAdapter {
		public GoodsAdapter() {
			imageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.account_avatar)
			.showImageForEmptyUri(R.drawable.account_avatar)
			.showImageOnFail(R.drawable.account_avatar)
			.imageScaleType(ImageScaleType.EXACTLY)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		}
		
		@Override
		public int getCount() {
			return goodsList.size();
		}
		
		public GoodsItem getGoods(int position){
			return goodsList.get(position);
		}
		
		@Override
		public Object getItem(int position) {
			return getGoods(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		@SuppressLint({ "SetTextI18n", "InflateParams" }) 
		public View getView(int position, View view, ViewGroup parent) {
			GoodsViewHolder holder = null;
			// Views are looked up once per inflated row and kept in the tag for reuse when the row
			// is recycled.
			if (view == null) {
				view = inflater.inflate(R.layout.item_main_signle_goods, null);
				holder = new GoodsViewHolder();
				holder.image = (ImageView) view.findViewById(R.id.iv_goods);
				holder.title = (TextView) view.findViewById(R.id.tv_goods_title);
				holder.discount = (TextView) view.findViewById(R.id.tv_goods_discount);
				holder.price = (TextView) view.findViewById(R.id.tv_goods_price); 
				holder.foreignPrice = (TextView) view.findViewById(R.id.tv_goods_foreign_currency);
				holder.countryFlag = (ImageView) view.findViewById(R.id.iv_country);
				holder.storehouse = (TextView) view.findViewById(R.id.tv_storehouse);
				holder.parent = (LinearLayout) view.findViewById(R.id.ll_parent);
				view.setTag(holder);
			} else {
				holder = (GoodsViewHolder) view.getTag();
			}
			final GoodsItem goods = goodsList.get(position);
			// Three square images fit across the screen after 30 dp of margin; e.g. if dpToPx(330)
			// returns 990, each image is 330 by 330 px.
			int itemWidth = StringUtils.dpToPx(activity, AgentApplication.screenWidth - 30) / 3;
			ViewGroup.LayoutParams layputparams = holder.image.getLayoutParams();  
			layputparams.width = itemWidth;
			layputparams.height = itemWidth;
			holder.image.setLayoutParams(layputparams);
			ImageLoader.getInstance().displayImage(goods.getImageDefault(), holder.image, imageOptions);
			holder.title.setText(goods.getName());
			holder.price.setText("￥" + goods.getPrice());
			// An empty or non-numeric discount makes Double.valueOf throw; the exception is caught
			// and discount stays 0, which hides the label.
			Double discount = 0.0;
			try {
				discount = Double.valueOf(goods.getDiscount());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only values strictly between 0 and 10 are shown, e.g. "8.5" becomes "8.5折" while
			// "10" or "0" hides the label; INVISIBLE keeps its space in the layout.
			if (discount > 0.0 && discount < 10.0) {
				holder.discount.setText(goods.getDiscount() + "折");
				holder.discount.setVisibility(View.VISIBLE);
			} else {
				holder.discount.setVisibility(View.INVISIBLE);
			}
			
			// The foreign price shows only when three_flag is "yes", three_price_display is "true"
			// and both price and currency are present, written as currency then price in brackets.
			if (StringUtils.isNotEmpty(goods.getThreeFlag()) && "yes".equals(goods.getThreeFlag()) 
					&& StringUtils.isNotEmpty(goods.getThreePrice()) && StringUtils.isNotEmpty(goods.getThreeCurrencyType()) 
					&& "true".equals(goods.getThreePriceDisplay())) {
				holder.foreignPrice.setText("(" + goods.getThreeCurrencyType() + goods.getThreePrice() + ")");
				holder.foreignPrice.setVisibility(View.VISIBLE);
			} else {
				holder.foreignPrice.setVisibility(View.INVISIBLE);
			}
			holder.storehouse.setText(goods.getStorehouseName());			
			ImageLoader.getInstance().displayImage(goods.getCzPic(), holder.countryFlag, imageOptions);
			// Set on every bind, so a recycled row always opens the goods it currently shows.
			holder.parent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String goodsId = goods.getGoodsId();
					Intent intent = new Intent();
					intent.setClass(activity, NewGoodsDetailActivity.class);
					intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodsId);
					activity.startActivity(intent);
				}
			});
			return view;
		}
		
	}
	
	class GoodsViewHolder {
		ImageView image = null;
		TextView title = null;
		TextView discount = null;
		TextView price = null;
		TextView foreignPrice = null;
		ImageView countryFlag = null;
		TextView storehouse = null;
		LinearLayout parent = null;
	}

	/**
	 * @Title: addGoodsItems 
	 * @Description: 添加商品
	 * @param items void
	 */
	private void addGoodsItems(JSONArray items) {
		// A null or empty array leaves goodsList untouched, even for page 1, so a refresh that
		// returns no items keeps the old rows.
		if (items != null) {
			if (items.length() > 0) {
				// Reads the fragment's pageNo, not the request's; page 1 replaces the list, later
				// pages append.
				if (pageNo == 1) {
					goodsList.clear();
				}
				for (int i = 0; i < items.length(); i++) {
					// optString turns missing keys into empty strings, which the adapter's
					// isNotEmpty checks treat as absent.
					JSONObject itemObject = items.optJSONObject(i);
					GoodsItem item = new GoodsItem();
					item.setPrice(itemObject.optString("price"));
					item.setName(itemObject.optString("name"));
					item.setGoodsId(itemObject.optString("goods_id"));
					item.setProductId(itemObject.optString("product_id"));
					item.setImageDefault(itemObject.optString("image_default"));
					item.setMktPrice(itemObject.optString("mktprice"));
					item.setThreePrice(itemObject.optString("three_price"));
					item.setStorehouseName(itemObject.optString("storehouse_name"));
					item.setCzPic(itemObject.optString("czpic"));
					item.setThreeCurrencyType(itemObject.optString("three_currency_type"));
					item.setThreeFlag(itemObject.optString("three_flag"));
					item.setThreePriceDisplay(itemObject.optString("three_price_display"));
					item.setDiscount(itemObject.optString("discount"));
					goodsList.add(item);
				}
				goodsAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * @Title: parseTopGoods 
	 * @Description: 解析大图信息
	 * @param topGoods void
	 */
	@SuppressLint("SetTextI18n") private void parseTopGoods(JSONArray topGoods) {
		// Banners are rebuilt from scratch on each response; the indicator count is capped at 10,
		// while the adapter count is the full list size.
		fragments.clear();
		for (int i = 0; i < topGoods.length(); i++) {
			JSONObject object = topGoods.optJSONObject(i);
			SpecialTopGoodsFragment fragment = new SpecialTopGoodsFragment(object);
			fragments.add(fragment);
		}
		if (fragments.size() > 10) {
			bannerIndicator.setCount(10);
		} else {
			bannerIndicator.setCount(fragments.size());
		}
		bannerAdapter.notifyDataSetChanged();
	}

	/**
	 * @Title: finishLoading 
	 * @Description: 加载完成 
	 * @param mode
	 * @param type void
	 */
	private void finishLoading(int mode, int type) {
		// Type 0 marks success and 1 failure, as SpecialInfoRequest passes them; any mode other
		// than 1 or 2 closes nothing.
		if (mode == MODE_REFRESH) {
			refreshLayout.finishRefresh(type);
		} else if (mode == MODE_LOAD_MORE) {
			// A failed load-more undoes onLoadMore's increment so the next pull asks for the same
			// page again, e.g. page 3 fails, pageNo drops to 2, and the next pull requests 3. An
			// empty items array still counts as success, so pageNo stays advanced.
			if (type == 1 && pageNo > 1) {
				pageNo--;
			}
			refreshLayout.finishLoadMore(type);
		}
	}
	
	public void initSortPopup() {
		View popview = getLayoutInflater().inflate(R.layout.popview_item, null, false);
		// Full-screen and focusable so it takes touches over the whole page; dismissing it by any
		// path runs the listener below, which restores the arrow and hides the overlay.
		sortPopup = new PopupWindow(popview,ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT,true);
		sortPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				sortArrow.setImageResource(R.drawable.sort_down);  
				blackView.setVisibility(View.GONE);
			}
		});
		sortPopup.setOutsideTouchable(true);
		// Setting a background drawable lets outside touches dismiss the popup on older Android
		// versions.
		sortPopup.setBackgroundDrawable(new BitmapDrawable());
		// Touches that reach the popup's root view rather than the list dismiss it; returning
		// false leaves the event unconsumed.
		popview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (sortPopup != null && sortPopup.isShowing()) {
					sortPopup.dismiss();
					blackView.setVisibility(View.GONE);
				}
				return false;
			}
		});
		ListView selectListView = (ListView) popview.findViewById(R.id.listView_select);
		// The order of these three options must match the position cases in onItemSelected.
		sortItems = new ArrayList<SortOption>();
		SortOption option1 = new SortOption();
		option1.setName("默认排序");
		option1.setSelected(true);
		SortOption option2 = new SortOption();
		option2.setName("价格由低至高");
		option2.setSelected(false);
		SortOption option3 = new SortOption();
		option3.setName("价格由高至低");
		option3.setSelected(false);
		sortItems.add(option1);
		sortItems.add(option2);
		sortItems.add(option3);
		sortAdapter = new PopupSortAdapter(getActivity(), sortItems);
		sortAdapter.setSelectListener(this); 
		selectListView.setAdapter(sortAdapter); 
	}

	/**
	 * One server call for one page; its specialId and pageNo fields shadow the fragment's, so
	 * assignments inside it change only this request.
	 */
	class SpecialInfoRequest implements ApiCallback {
		private String specialId;
		private int order;
		private int mode = MODE_REFRESH;
		private int pageNo = 1;
		public SpecialInfoRequest(String specialId, int order, int mode, int page) {
			this.specialId = specialId;
			this.order = order;
			this.mode = mode;
			this.pageNo = page;
		}

		/**
		 * Whenever there is no data, whether from a failed check, a missing data object or a JSON
		 * error, the fallback title is set and finishLoading reports failure; the toast appears
		 * only for a failed check or a JSON error.
		 */
		@Override
		public void onResponse(String response) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				if (ApiClient.checkResponse(activity, jsonObject)) {
					JSONObject data = jsonObject.optJSONObject("data");
					if (data != null) {
						titleBar.setTitle(data.optString("name"));
						// Assigns the request's own specialId, not the fragment's, so getShareUrl
						// keeps using the id from the intent.
						specialId = data.optString("special_id");
						specialName = data.optString("name");
						// Both picTitle and specialName must be non-empty before the share button
						// opens the popup.
						picTitle = data.optString("picTitle");
						titleBar.setShowTitleBar(true);
						String description = data.optString("description");
						if (TextUtils.isEmpty(description)) {
							descriptionLayout.setVisibility(View.GONE);
						} else {
							descriptionText.setText(description);
							descriptionLayout.setVisibility(View.VISIBLE);
						}
						JSONObject goodsObject = data.optJSONObject("goods");
						if (goodsObject != null) {
							// getJSONArray throws if items is missing, which jumps to the catch
							// block and also skips the banner update below.
							JSONArray items = goodsObject.getJSONArray("items");
							if (items != null) {
								addGoodsItems(items);
								finishLoading(mode, 0);
							} else {
								finishLoading(mode, 1);
							}
						} else {
							finishLoading(mode, 1);
						}
						// Banners are replaced only when top_goods is present; otherwise the
						// previous pages remain.
						JSONArray topGoods = data.optJSONArray("top_goods");
						if (topGoods != null) {
							parseTopGoods(topGoods);
						}
					} else {
						finishLoading(mode, 1);
						titleBar.setTitle("专场详情");
						titleBar.setShowTitleBar(true);
					}
				} else {
					titleBar.setTitle("专场详情");
					titleBar.setShowTitleBar(true); 
					Toast.makeText(activity, "获取数据失败", Toast.LENGTH_LONG).show();
					finishLoading(mode, 1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				titleBar.setTitle("专场详情");
				titleBar.setShowTitleBar(true);
				Toast.makeText(activity, "获取数据失败", Toast.LENGTH_LONG).show();
				finishLoading(mode, 1);
			}
		}
		
		@Override
		public ApiRequest buildRequest() {
			ApiRequest request = new ApiRequest("starbuy.index.getGoodsBySpecial");
			request.addParam("special_id", specialId);
			request.addParam("page_no", "" + pageNo);   
			request.addParam("page_size", "" + pageSize);
			// Maps order to the server sort: 4 sends order_type ASC and 5 sends DESC, both on
			// promotion_price; 6 or any other value sends no order parameters.
			String type = "";
			switch (order) {
			case ORDER_PRICE_ASC:
				type = "ASC";
				break;
			case ORDER_PRICE_DESC:
				type = "DESC";
				break;
			case ORDER_DEFAULT:
				break;
			}
			if (!TextUtils.isEmpty(type)) {
				request.addParam("order", "promotion_price");
				request.addParam("order_type", type); //DESC或者ASC
			}
			return request;
		}
	}


	@Override
	public String getShareTitle() {
		if (StringUtils.isNotEmpty(specialName)) {
			return specialName;
		}
		return "";
	}


	@Override
	public String getShareImagePath() {
		// Encodes the image URL with UrlUtils and returns null, not an empty string, when there is
		// no picture.
		String url = getShareImageUrl();
		if (StringUtils.isNotEmpty(url)) {
			return UrlUtils.encode(url);
		}
		return null;
	} 
	

	@Override
	public String getShareUrl() { 
		// Uses the fragment's specialId from the launching intent; returns an empty string when
		// there is no id.
		if (StringUtils.isNotEmpty(specialId)) {
			return String.format("http://www.shop.example/custom/b2c/view/wap/goods/sharespecial.html?special_id=%s", specialId);
		}
		return "";
	}


	@Override
	public String getShareImageUrl() { 
		if (StringUtils.isNotEmpty(picTitle)) {
			return picTitle;
		}
		return "";
	}


	@Override
	public String getShareText() {  
		return null;
	}
	
}
