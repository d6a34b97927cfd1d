/*
 * Shows one group-buy order and its actions. initView wires the buttons, builds a two-page
 * vertical pager and sends a detail request. The reply, kept in groupBuyData, sets the
 * missing-member text, which button row shows, the optional guide mask and the order info tagged
 * on the grey buttons. The group code from the launching intent is sent as the request's password
 * and appended to the share link. Each share getter returns empty until the reply arrives, so
 * share taps do nothing before load. The info fragment reports scrolling, data loads and SKU
 * changes through the listener methods.
 */
package groupbuy3;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.MainTabFragmentActivity;
import com.drararia.westore.activity.gooddetail.GoodDetailTabs;
import com.drararia.westore.ui.DurationScroller;
import com.drararia.westore.ui.NoScrollViewPager;
import com.drararia.westore.ui.ShareView;
import com.drararia.westore.ui.SharePopup;

import app.model.StringUtils;
import app.model.UrlUtils;
import session.AppSession;
import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 团购详情页面
 */
public class GroupBuyDetailFragment extends BaseFragment implements GoodDetailTabs, ShareView.ShareContent,
		GroupBuyDetailFragment3.ScrollStateListener, GroupBuyDetailFragment3.SkuChangeListener,
		GroupBuyDetailFragment3.DataLoadListener, GroupBuyDetailFragment3.SelectListener {

	/**
	 * Request code for the login screen opened when a logged-out user taps the red list button.
	 */
	private static final int REQUEST_CODE = 100;

	/**
	 * 商品信息Fragment
	 */
	private GroupBuyDetailFragment3 groupInfoFragment = null;
	/**
	 * 评论信息
	 */
	private GoodsIntroFragment commentFragment = null;

	/**
	 * 详情分页控制
	 */
	private NoScrollViewPager viewPager = null;
	/**
	 * Page order matters: index 0 is the info fragment and index 1 the intro fragment, which both
	 * selectTab and the adapter rely on.
	 */
	private List<Fragment> fragments = null;
	private DetailPagerAdapter pagerAdapter = null;

	/**
	 * 分享菜单
	 */
	private DurationScroller shareMenu = null;

	private TextView countView = null;

	/**
	 * 返回，首页，分享按钮及标题文字
	 */
	private ImageView backButton;
	private TextView titleView;
	private ImageButton homeButton;
	private ImageButton shareButton;

	/**
	 * 当前页面
	 */
	private int defaultPage = 1;
	private int currentPage = -1;

	/**
	 * 接口返回数据
	 */
	private JSONObject groupInfo = null;
	private JSONObject groupDetail = null;

	/**
	 * 收藏状态
	 */
	private boolean isFaved = false;

	// 回到顶部button
	private ImageView btnToTop = null;
	private AppSession appSession = null;
	private View loadView;

	private LinearLayout groupBtn ;
	private LinearLayout groupBtnIng;
	private Button btnInvite;
	private Button btnToListRed;
	private Button btnGreyLeft,btnGreyRight;
	private ImageView maskView;

	/**
	 * Starts as an empty string, but initData overwrites it with the intent extra, which is null
	 * when that extra is absent.
	 */
	private String groupCode = ""; // 团购码
	private String classId ;

	@Override
	public void initData(Bundle savedInstanceState) {
		super.initData(savedInstanceState);
		titleBar.setShowTitleBar(false);

		appSession = ((AgentApplication) activity.getApplication()).getAppSession();
		// 获取上一页面传递过来的参数
		groupCode = activity.getIntent().getStringExtra("com.drararia.westore.EXTRA_VALUE");
		classId = activity.getIntent().getStringExtra("com.drararia.westore.EXTRA_CLASS_ID");
		// Used only for status "0" replies, to decide whether the guide mask is shown.
		showMask = activity.getIntent().getBooleanExtra("is_show", false);
	}

	@SuppressLint("InflateParams")
	@Override
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.initView(inflater, container, savedInstanceState);
		// Inflated with a null parent, so the root's XML layout parameters are not resolved
		// against a container.
		contentView = inflater.inflate(R.layout.fragment_groups_status, null);

		/** 创建主页面分页 */
		viewPager = (NoScrollViewPager) contentView.findViewById(R.id.viewPager);

		/** 返回按钮 */
		backButton = (ImageView) findViewById(R.id.detail_main_back);
		backButton.setOnClickListener(this);

		/** 标题 */
		titleView = (TextView) findViewById(R.id.detail_main_title);
		titleView.setText(R.string.tabbar_title3);

		/** 首页按钮 */
		homeButton = (ImageButton) findViewById(R.id.home_back);
		homeButton.setOnClickListener(this);

		/** 分享按钮 */
		shareButton = (ImageButton) findViewById(R.id.share);
		// This listener is replaced further down by an anonymous one, so share taps never reach
		// the share branch of onClick.
		shareButton.setOnClickListener(this);

		loadView = findViewById(R.id.load_view);

		groupBtn = (LinearLayout)findViewById(R.id.group_btn);
		groupBtnIng = (LinearLayout)findViewById(R.id.group_btn_ing);

		btnInvite = (Button)findViewById(R.id.btn_tolist);
		btnToListRed = (Button)findViewById(R.id.btn_tolist_red);
		btnGreyRight = (Button)findViewById(R.id.btn_tolist_grey);

		btnGreyLeft = (Button)findViewById(R.id.btn_tolis_grey);

		maskView = (ImageView) findViewById(R.id.iv_mask);

		// The request is sent before the pager is built. buildRequest shows the loading view, and
		// onResponse fills the button rows, so the views looked up above must already exist.
		ApiTask task = new ApiTask();
		ApiClient.execute(task,new GroupBuyDetailCallback());

		/** info页，包括商品sku等信息 */
		groupInfoFragment = new GroupBuyDetailFragment3(this);
		// Through these setters the info fragment reports load completion, SKU selection, scroll
		// state and product changes back to this fragment.
		groupInfoFragment.setDataLoadListener(this);
		groupInfoFragment.setSelectListener(this);
		groupInfoFragment.setScrollListener(this);
		/** 商品详情 */
		commentFragment = new GoodsIntroFragment(this);

		groupInfoFragment.setDetailListener(this);

		/** 创建tab，并关联页面分页 */
		fragments = new ArrayList<Fragment>();
		fragments.add(groupInfoFragment);
		fragments.add(commentFragment);

		// The child fragment manager makes this fragment, not the activity, the owner of the
		// pages.
		pagerAdapter = new DetailPagerAdapter(getChildFragmentManager());

		/** 设置主页面不可滑动 */
		viewPager.setCanScroll(false);
		viewPager.setAdapter(pagerAdapter);
		// Cancels the pager's default horizontal slide and moves pages vertically instead; pages
		// fully off screen become transparent.
		viewPager.setPageTransformer(true, new ViewPager.PageTransformer() {

			@Override
			public void transformPage(View page, float position) {
				if (position < -1) { // [-Infinity,-1)
					page.setAlpha(0);
				} else if (position <= 1) { // [-1,1]
					page.setAlpha(1);
					// Example: at position 0.5 a page is shifted left by half its width, undoing
					// the normal slide, and moved down by half its height.
					page.setTranslationX(page.getWidth() * -position);
					// 这里Position范围是-1到1，所以上面一张的偏移位置是0到-1，下面一张是1到0
					page.setTranslationY(position * page.getHeight());
				} else { // (1,+Infinity]
					page.setAlpha(0);
				}
			}
		});

		btnToTop = (ImageView) findViewById(R.id.btn_to_top);
		btnToTop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tab 2 is not a real page: it goes back to page 0, scrolls the info fragment to
				// its top and hides this button.
				selectTab(2);
			}
		});

		btnToListRed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A logged-in user opens screen 405 and this screen closes. Otherwise screen 262
				// is started for a result tagged REQUEST_CODE, and this screen stays open.
				if (AgentApplication.getUserInfoFrom(getContext())
						.isLoggedIn()) {
					getContext().startActivity(
							AgentActivity.newIntent(
									getContext(),
									405));
					getActivity().finish();
				} else {
					startActivityForResult(AgentActivity.newIntent(getContext(), 262), REQUEST_CODE);
				}
			}
		});
		btnGreyRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The detail reply sets the tag to the parsed order_info. Before that reply, or
				// when order_info failed to parse, the tag is null and the tap does nothing.
				JSONObject orderInfo = (JSONObject)v.getTag();
				if(orderInfo!=null){
					AgentApplication.getInstance(GroupBuyDetailFragment.this.activity)
							.setData(orderInfo);

					// The order id comes from the top-level reply, not from the tagged order
					// object, and is passed to screen 373 as the class-id extra.
					String order_id = groupBuyData.optString("order_id");
					Intent ins = AgentActivity
									.newIntent(
											GroupBuyDetailFragment.this.activity,
											373)
									.putExtra("com.drararia.westore.EXTRA_CLASS_ID",
											order_id);
					GroupBuyDetailFragment.this.activity.startActivity(ins);

				}


			}
		});
		btnGreyLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Handled the same way as the right grey button; both buttons carry the same order
				// tag.
				JSONObject orderInfo = (JSONObject)v.getTag();
				if(orderInfo!=null){
					AgentApplication.getInstance(GroupBuyDetailFragment.this.activity)
							.setData(orderInfo);

					String order_id = groupBuyData.optString("order_id");
                    Intent ins = AgentActivity
                                    .newIntent(
                                            GroupBuyDetailFragment.this.activity,
                                            373)
                                    .putExtra("com.drararia.westore.EXTRA_CLASS_ID",
                                            order_id);
                    GroupBuyDetailFragment.this.activity.startActivity(ins);
				}


			}
		});
		// 邀请好友
		btnInvite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Invite opens the same share popup, anchored to the share button. It returns
				// early until the reply supplies both a name and an image.
				if (!StringUtils.isNotEmpty(getShareTitle())
						|| !StringUtils.isNotEmpty(getShareImageUrl()))
				return;

				SharePopup share = new SharePopup(activity);
				share.setShareInfo(GroupBuyDetailFragment.this);
				share.showAtView(shareButton);
			
			}
		});
		// 分享
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!StringUtils.isNotEmpty(getShareTitle())
						|| !StringUtils.isNotEmpty(getShareImageUrl()))
					return;

				SharePopup share = new SharePopup(activity);
				share.setShareInfo(GroupBuyDetailFragment.this);
				share.showAtView(shareButton);
			}
		});
	}



	@Override
	public void onResume() {
		super.onResume();

		AgentApplication.getUserInfoFrom(activity).isLoggedIn();
	}

	@Override
	public void selectTab(int position) {
		switch (position) {
		// 商品信息
		case 0:
			viewPager.setCurrentItem(0);
			// The back-to-top button is hidden only if the info page has scrolled less than the
			// screen width converted by dpToPx; otherwise it is left as it was.
			if (groupInfoFragment.getScrollOffset() < StringUtils.dpToPx(activity,
					AgentApplication.screenWidth)) {
				onScrollTop();
			}
			break;
		// 商品详情，显示回到顶部按钮
		case 1:
			viewPager.setCurrentItem(1);
			// The intro page always shows the back-to-top button.
			onScrollPastThreshold();
			break;
		case 2:
			viewPager.setCurrentItem(0);
			groupInfoFragment.scrollToTop();
			onScrollTop();
			break;
		default:
			break;
		}
	}

	/**
	 * 根据详情数据更新收藏状态
	 */
	@Override
	public void onDataLoaded() {
		// Reads the info fragment's detail object. The favourite flag is taken from goods.item
		// only when the top level has no non-null item key.
		groupDetail = groupInfoFragment.getDetailData();
		if (groupDetail != null && groupDetail.isNull("item")) {
			JSONObject itemData = groupDetail.optJSONObject("goods");
			JSONObject goodsItem = itemData == null ? null : itemData.optJSONObject("item");

			if (goodsItem != null) {
				JSONArray skuList = goodsItem.optJSONArray("skus");
				// optJSONObject(0) returns null for an empty skus array, so the flag falls back to
				// an empty string.
				JSONObject sku = skuList == null ? null : skuList.optJSONObject(0);
				String threePostFlag = sku == null ? "" : sku.optString("three_post_flag");
				// A missing is_faved counts as not favourited.
				isFaved = goodsItem.optBoolean("is_faved", false);
			}
		}
	}

	@Override
	public void onScrollTop() {
		if (btnToTop != null)
			btnToTop.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onScrollPastThreshold() {
		if (btnToTop != null)
			btnToTop.setVisibility(View.VISIBLE);
	}

	// 详情页分页适配器
	class DetailPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
		public DetailPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Positions follow the fragments list built in initView.
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}

	@Override
	public void onProductChanged(String productId) {
		if (commentFragment != null) {
			// When the info page switches product, the intro page loads that product's
			// introduction.
			commentFragment.loadIntroForProduct(productId);
		}
	}

	@Override
	public void onSelected(String name, String mktprice, String shopPrice) {
		// Only the selected SKU object is kept; the name and prices passed in are not stored.
		groupInfo = groupInfoFragment.getSelectedSku();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		final int viewId = v.getId();
		if (viewId == R.id.detail_main_back) {
			getActivity().finish();
		} else if (viewId == R.id.home_back) {
			 // The current activity is finished first, then the main tab activity is started from
			 // this fragment.
			 Intent ins = new Intent(activity,
			 MainTabFragmentActivity.class);
			 activity.finish();
			 startActivity(ins);
		} else if (viewId == R.id.share) {
			// Same guard as the share listener: no popup until the reply gives both a title and an
			// image.
			if (!StringUtils.isNotEmpty(getShareTitle())
					|| !StringUtils.isNotEmpty(getShareImageUrl())) {
					return;
			  }

			 SharePopup share = new SharePopup(activity);
			 share.setShareInfo(this);
			 share.showAtView(shareButton);
		}
	}

	/**
	 * 取消收藏callback
	 */
	private class DelFavCallback implements ApiCallback {

		// 需要删除的商品ID
		private String goodsId;

		public DelFavCallback(String gid) {
			super();
			this.goodsId = gid;
		}

		@Override
		public void onResponse(String responseStr) {
			// Called before parsing, so it also runs when the reply is not valid JSON.
			onPageHidden();
			try {
				JSONObject retData = new JSONObject(responseStr);
				// On success the server's data text is shown as a toast, the flag is cleared and
				// the like button gets the plain icon. On failure neither the flag nor the icon
				// changes.
				if (ApiClient.checkResponse(activity, retData)) {
					String msg = retData.optString("data");
					ApiClient.showToast(activity, msg);
					isFaved = false;
					((ImageButton) findViewById(R.id.goods_detail_like)).setImageResource(R.drawable.icon_collection);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public ApiRequest buildRequest() {
			// 取消收藏
			sendStopMessage();
			// The goods id is sent as the gid parameter.
			ApiRequest api = new ApiRequest("mobileapi.member.del_fav");
			api.addParam("gid", goodsId);
			return api;
		}
	}

	/**
	 * 加入收藏callback
	 */
	private class AddFavCallback implements ApiCallback {

		private String goodsId;

		public AddFavCallback(String goodsId) {
			super();
			this.goodsId = goodsId;
		}

		@Override
		public ApiRequest buildRequest() {
			// 加入收藏
			sendStopMessage();
			ApiRequest api = new ApiRequest("mobileapi.member.add_fav");
			api.addParam("gid", goodsId);
			return api;
		}

		@Override
		public void onResponse(String responseStr) {
			// Runs before parsing, as in DelFavCallback.
			onPageHidden();
			try {
				JSONObject retData = new JSONObject(responseStr);
				if (ApiClient.checkResponse(activity, retData)) {
					String msg = retData.optString("data");
					ApiClient.showToast(activity, msg);
					// Mirrors DelFavCallback, but sets the flag and shows the filled icon.
					isFaved = true;
					((ImageButton) findViewById(R.id.goods_detail_like)).setImageResource(R.drawable.icon_collectioned);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String getShareTitle() {
		// A fixed bracketed prefix is joined to the name. An empty or absent name gives an empty
		// string, which blocks the share popup.
		if (groupBuyData != null && StringUtils.isNotEmpty(groupBuyData.optString("name"))) {
			return "【熊团长邀你组团啦】" + groupBuyData.optString("name");
		}
		return "";
	}

	@Override
	public String getShareImagePath() {
		// Unlike the other share getters, this returns null rather than an empty string when there
		// is no image.
		String url = getShareImageUrl();
		if (!TextUtils.isEmpty(url)) {
			return UrlUtils.encode(url);
		}
		return null;
	}

	@Override
	public String getShareImageUrl() {
		if (groupBuyData != null
				&& StringUtils.isNotEmpty(groupBuyData.optString("image"))) {
			return groupBuyData.optString("image");
		}

		return "";
	}

	@Override
	public String getShareUrl() {
		if (groupBuyData != null
				&& StringUtils.isNotEmpty(groupBuyData.optString("goods_id"))) {
			// Example: goods_id "12" and groupCode "AB" give a link ending in
			// goods_id=12&groupbuycode=AB.
			String url = String.format("http://www.shop.example/custom/b2c/view/wap/goods/groupbuy.html?&goods_id=%s", groupBuyData.optString("goods_id"));
			url = url + "&groupbuycode=" + groupCode;
			return url;
		}
		return "";
	}

	@Override
	public String getShareText() {
		if (groupBuyData != null && StringUtils.isNotEmpty(groupBuyData.optString("name"))) {
			// An absent groupBuyPrice becomes an empty string, so the text starts with 【元】 before
			// the name.
			return "【" + groupBuyData.optString("groupBuyPrice") + "元】" + groupBuyData.optString("name");
		}
		return "";
	}

	/**
	 * Posted through runOnUiThread so it can be called from any thread; getActivity must not be
	 * null at that point.
	 */
	private void showLoading() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadView.setVisibility(View.VISIBLE);
			}
		});
	}

	private void hideLoading() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadView.setVisibility(View.GONE);
			}
		});
	}


	/**
	 * Set only by a successful detail reply. It stays null until then, which every share getter
	 * checks.
	 */
	private JSONObject groupBuyData = null;
	private boolean showMask = false;

	private class GroupBuyDetailCallback implements ApiCallback{


		@Override
		public void onResponse(String responseStr) {
			// A reply that comes after the user has left the screen is dropped.
			if (getActivity() == null) {
				return;
			}
			// The loading view is hidden before parsing, so it disappears even when the reply
			// cannot be read.
			GroupBuyDetailFragment.this.hideLoading();

			try {
				JSONObject retData = new JSONObject(responseStr);
				if (ApiClient.checkResponse(activity, retData)) {
					// If the data object is absent this stays null, the next call throws, and the
					// outer catch only logs it, so no button changes.
					groupBuyData = retData.optJSONObject("data");

					JSONArray groupUsers = groupBuyData.optJSONArray("members");

					int need = 0;	// 还差的人数
					int groupPerson = 0;
					try{
						// optString returns an empty string for a missing key, and Integer.valueOf
						// rejects that with NumberFormatException.
						int groupNum = Integer.valueOf(groupBuyData.optString("groupNum"));

						// Members still missing, clamped at zero. For example, groupNum "5" with 3
						// members gives 2, shown as "还差2人"; no members array counts as none. If
						// groupNum fails to parse, need is never assigned and stays 0.
						need = groupNum - (groupUsers == null ? 0 : groupUsers.length());
						if(need<0) need = 0;
						// Parsed only after groupNum succeeds; if either parse fails, groupPerson
						// stays 0.
						groupPerson = Integer.valueOf(groupBuyData.optString("unpay"));
					}catch(NumberFormatException e){

					}

					btnInvite.setText("还差" + need+ "人，邀请好友");

					// For status "0", no missing members shows the groupBtn row and hides the
					// groupBtnIng row. Otherwise groupBtnIng is shown and groupBtn is left as it
					// is. Statuses "1" and "2" show groupBtn; any other status changes neither
					// row.
					if(groupBuyData.optString("status").equals("0")){
						if(need == 0){
							groupBtnIng.setVisibility(View.GONE);
							groupBtn.setVisibility(View.VISIBLE);
						}else{
							groupBtnIng.setVisibility(View.VISIBLE);
						}
						// The mask can appear only here, for status "0" with the is_show extra
						// set, and a tap on it hides it.
						if(showMask){
							maskView.setVisibility(View.VISIBLE);
						}else if(!showMask){
							maskView.setVisibility(View.GONE);
						}
						maskView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								maskView.setVisibility(View.GONE);
							}
						});

					}else if(groupBuyData.optString("status").equals("1")){
						groupBtnIng.setVisibility(View.GONE);
						groupBtn.setVisibility(View.VISIBLE);
					}else if(groupBuyData.optString("status").equals("2")){
						groupBtnIng.setVisibility(View.GONE);
						groupBtn.setVisibility(View.VISIBLE);
					}

					JSONObject orderInfo = null;
					try {
						// optString gives a nested object as its JSON text, so both a string and
						// an object parse here. A missing key gives an empty string, which throws
						// and leaves orderInfo null.
						orderInfo = new JSONObject(groupBuyData.optString("order_info"));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Both grey buttons share the same tag, which their click handlers read back.
					btnGreyLeft.setTag(orderInfo);
					btnGreyRight.setTag(orderInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}


		}

		@Override
		public ApiRequest buildRequest() {
			// Shows the loading view while the request is built; onResponse hides it again unless
			// the activity is already gone.
			GroupBuyDetailFragment.this.showLoading();

			ApiRequest request = new ApiRequest("mobileapi.groupbuy.get_mygroupbuy_detail");
			// The group code from the launching intent is sent as the password parameter.
			request.addParam("password",groupCode);
			return request;
		}
	}

	class OpenActivityListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Opens screen 400 from the host activity.
			startActivity(AgentActivity
					.newIntent(getActivity(),
							400));
		}
	}
}
