/*
 * Shows the detail screen for one group-buy order, found by the group-buy code in the launching
 * intent. initView binds the views and click handlers; when the code is not empty, it sends the
 * detail request and starts a worker thread that ticks once a second. GroupDetailCallback fills
 * the header, the member rows and the layout for the current status, and creates the Handler that
 * the worker's ticks reach. When the response carries both a goods id and a product id, it also
 * fires ProductIntroCallback, which loads HTML into the WebView. The response JSON is kept in
 * groupBuyData for the share getters and order buttons, and the volatile timerRunning flag stops
 * the countdown that the worker and the Handler share.
 */
package com.drararia.westore.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;
import com.drararia.westore.TimeUtils;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;
import com.drararia.westore.ui.ShareView;
import com.drararia.westore.ui.SharePopup;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;
import app.model.StringUtils;
import app.model.UrlUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ShareView.ShareContent so that a SharePopup given this fragment through setShareInfo
 * can pull the title, text, image and link from the loaded group-buy data.
 */
public class GroupBuyDetailActivity2 extends BaseFragment implements ShareView.ShareContent {
	
	/**
	 * 登录请求码
	 */
	private static final int REQUEST_LOGIN = 100;
	
	/**
	 * 图片ImageView
	 */
	private ImageView groupPicView = null;
	/**
	 * 团购名称
	 */
	private TextView groupNameView = null;
	/**
	 * 多少人团
	 */
	private TextView memberCountView = null;
	/**
	 * 团购价格
	 */
	private TextView priceView = null;
	/**
	 * 市场价格
	 */
	private TextView marketPriceView = null;
	/**
	 * 团购状态
	 */
	private LinearLayout statusLayout = null;
	private TextView statusText = null;
	/**
	 * 图片显示配置
	 */
	private DisplayImageOptions imageOptions = null;
	/**
	 * 成员展示列表
	 */
	private ListView selectListView = null;
	/**
	 * 开团提示前缀
	 */
	private TextView tvRecruitLabel = null;
	/**
	 * textView 进行中个数
	 */
	private TextView tvIngNum = null;
	/**
	 * textView 进行中标签
	 */
	private TextView tvIngHint = null;
	/**
	 * 未成功layout
	 */
	private LinearLayout failLayout = null;
	/**
	 * 未参团提示
	 */
	private TextView tvFailRed = null;
	/**
	 * 团购成功结构
	 */
	private LinearLayout successLayout = null;
	/**
	 * 还差人数提示
	 */
	private TextView tvFailNum = null;
	/**
	 * 团购状态图标
	 */
	private ImageView statusImage = null;
	/**
	 * 和tvFailNum联动
	 */
	private ImageView numImage = null;
	/**
	 * 页面上下文
	 */
	private Context context = null;
	/**
	 * Starts as the EXTRA_CLASS_ID intent extra and is replaced by the response's goods_id when
	 * present. The market-price click and the intro request read it at the time they run.
	 */
	private String goodsId;
	/**
	 *  团购代码
	 */
	private String groupBuyCode = "";
	/**
	 * 页面标题
	 */
	private TextView titleText;
	/**
	 * 返回图标
	 */
	private ImageView backIcon;
	/**
	 * 分享按钮
	 */
	private ImageButton shareButton;
	/**
	 * 加载中页面
	 */
	private RelativeLayout loadingView = null;
	/**
	 * 成员布局
	 */
	private LinearLayout membersLayout = null;
	/**
	 * Layout升级器
	 */
	private LayoutInflater inflater = null;
	/**
	 * 倒计时时间
	 */
	private LinearLayout lastTimeLayout = null;
	/**
	 * 天
	 */
	private TextView tvDay;
	/**
	 * 小时
	 */
	private TextView tvHour;
	/**
	 * 分
	 */
	private TextView tvMinute;
	/**
	 * 秒
	 */
	private TextView tvSecond;
	/**
	 * 点击弹出团购对话框
	 */
	private LinearLayout playGoLayout;
	/**
	 * 点击弹出团购对话框
	 */
	private RelativeLayout playToLayout;
	/**
	 * 弹出层
	 */
	private ImageView maskView;
	
	private LinearLayout footLayout;// 动态加载 中团购底部布局(包含分割线)
	private View linesView;// 最后一条分割线
	
	/**
	 * Null until a successful detail response arrives. While it is null, the share getters return
	 * empty values, so both share buttons do nothing.
	 */
	private JSONObject groupBuyData = null; // 团购信息对象
	private LinearLayout groupBtnLayout = null;// “我也开团”布局(成功或是失败显示)
	private LinearLayout groupBtnIngLayout = null;// “邀请好友”布局(进行中显示)
	private Button  btnInvite = null; // 左右活动邀请按钮(已参加)
	/**
	 * Created only inside GroupDetailCallback.onResponse, so it is still null for any ticks the
	 * worker sends before the detail response arrives.
	 */
	private Handler timerHandler;
	private long countdownMillis; // 团购结束-系统(毫秒)
	/**
	 * These four fields are seeded from countdownMillis by TimeUtils and then decremented once per
	 * tick by tickCountdown on the Handler.
	 */
	private int days; // 天
	private int hours; // 小时
	private int minutes; // 分
	private int seconds; // 秒
	/**
	 * Starts true so the worker loops as soon as startCountdown runs. It is cleared by the
	 * one-second check in handleMessage, by a failed or already-ended detail, and in onDestroy.
	 */
	private volatile boolean timerRunning = true; // 计时器是否运行
	/**
	 * Read from the is_show extra, and applied only when the status is "0"; the other statuses
	 * leave the mask view as it is.
	 */
	private boolean showMask = false; // 是否显示弹出层
	private WebView webView = null;
	private JSONObject introData = null;
	private LinearLayout dataView = null; // 商品图文数据
	private TextView emptyView = null; // 商品图文显示为空
	/**
	 * Set from the response's product_id and passed to ProductIntroCallback, which sends it only
	 * when it is not empty.
	 */
	private String productId;
	
	/**
	 * 按用户资格跳转的按钮
	 */
	private Button btnToListRed; 
	/**
	 * 带团购订单信息的按钮
	 */
	private Button btnToListGrey;
	/**
	 * 带团购订单信息的按钮
	 */
	private Button btnToListGreyAlt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// BaseFragment supplies activity; later code uses context both for inflating and for
		// starting activities.
		context = activity;
		// The layout brings its own title text and back icon, so the shared title bar is hidden.
		titleBar.setShowTitleBar(false);

		// 默认图片,加载图片,加载失败图片
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.account_avatar)
				.showImageForEmptyUri(R.drawable.account_avatar)
				.showImageOnFail(R.drawable.account_avatar)
				.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// 获取Intent 中的 intentValue
		groupBuyCode = activity.getIntent().getStringExtra("com.drararia.westore.EXTRA_VALUE");
		// The code may be missing from the intent; initView only requests data when StringUtils
		// reports it as not empty.
		showMask = activity.getIntent().getBooleanExtra("is_show", false);

		// Layout升级器
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){

		// Inflated with no parent, so any layout params the root element declares are not applied
		// against a container.
		rootView = inflater.inflate(R.layout.fragment_group_kinds, null);
		
		// 初始化页面信息
		groupPicView = (ImageView) findViewById(R.id.iv_group_purchase_pic);//团购图片id
		groupNameView = (TextView) findViewById(R.id.tv_group_purchase_name);//团购主题 id
		memberCountView = (TextView) findViewById(R.id.tv_member_count);//几人团 id
		priceView = (TextView) findViewById(R.id.tv_price);//团购价 id
		marketPriceView = (TextView) findViewById(R.id.tv_market_price);//<<单独 id
		statusLayout = (LinearLayout) findViewById(R.id.mygroupbuy_status);//团购状态图标所在LinearLayout
		statusText = (TextView) findViewById(R.id.mygroupbuy_status_scu);//团购状态图标所在TextView的id
		selectListView = (ListView) findViewById(R.id.listView_select);//成员展示集合
		loadingView = (RelativeLayout) rootView.findViewById(R.id.load_view);//加载框
		titleText = (TextView) findViewById(R.id.detail_main_title);
		titleText.setText("熊团长");
		backIcon = (ImageView) findViewById(R.id.detail_main_back);
		backIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		shareButton = (ImageButton) findViewById(R.id.share);
		
		tvRecruitLabel = (TextView) findViewById(R.id.text_fing);// 开团提示前缀
		tvIngHint = (TextView) findViewById(R.id.text_ing);// 进行中提示语
		failLayout = (LinearLayout) findViewById(R.id.text_fail); // 团购失败
		tvFailRed = (TextView) findViewById(R.id.text_fail_red);// 未参团提示语
		successLayout = (LinearLayout) findViewById(R.id.text_scu); // 团购成功
		tvIngNum = (TextView) findViewById(R.id.text_ing_num);// 进行中个数
		statusImage = (ImageView) findViewById(R.id.iv_img);// 状态变化图片
		tvFailNum = (TextView) findViewById(R.id.text_fail_num);// 实际未成功个数
		numImage = (ImageView) findViewById(R.id.iv_num);// 失败个数图片
		membersLayout = (LinearLayout) rootView.findViewById(R.id.ll_members); // 动态加载成员布局
		lastTimeLayout = (LinearLayout) rootView.findViewById(R.id.time_last);// 时间倒计时布局
		footLayout = (LinearLayout) findViewById(R.id.linear_foot);// 动态加载 中团购底部布局(包含分割线)
		linesView = findViewById(R.id.lines);// 最后一条分割线
		groupBtnLayout = (LinearLayout) findViewById(R.id.group_btn);// “我也开团”布局(成功或是失败显示)
		groupBtnIngLayout = (LinearLayout) findViewById(R.id.group_btn_ing);// “邀请好友”布局(进行中显示)
		btnInvite = (Button) findViewById(R.id.btn_tolist);// 左右活动邀请按钮(已参加)
		btnToListRed = (Button) findViewById(R.id.btn_tolist_red);
		btnToListGrey = (Button) findViewById(R.id.btn_tolist_grey);
		btnToListGreyAlt = (Button) findViewById(R.id.btn_tolis_grey);
		webView = (WebView) findViewById(R.id.wv_tu_wen);
		dataView = (LinearLayout) findViewById(R.id.data_view);
		// The intro area starts visible with the empty view hidden; ProductIntroCallback swaps
		// them when the intro fails or has no content.
		dataView.setVisibility(View.VISIBLE);
		emptyView = (TextView) findViewById(R.id.empty_view);
		emptyView.setVisibility(View.GONE);
		introData = new JSONObject();//商品图文数据
		// Default goods id from the intent; a successful detail response overwrites it before the
		// intro request is built.
		goodsId = this.getActivity().getIntent().getStringExtra("com.drararia.westore.EXTRA_CLASS_ID");//商品ID
		// JavaScript and wide-viewport settings let the server's wapintro HTML render at full
		// width in one column.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.getSettings().setLoadWithOverviewMode(true);
        webView.setWebChromeClient(new WebChromeClient());
        
        tvDay = (TextView) findViewById(R.id.day);
        tvHour = (TextView) findViewById(R.id.hour);
        tvMinute = (TextView) findViewById(R.id.minute);
        tvSecond = (TextView) findViewById(R.id.second);
        playGoLayout = (LinearLayout) findViewById(R.id.play_go);
        playToLayout = (RelativeLayout) findViewById(R.id.play_to);
        maskView = (ImageView) findViewById(R.id.iv_mask);

		// 团购码不为空时请求数据并开始倒计时
		if(StringUtils.isNotEmpty(groupBuyCode)){
			// 请求团购数据
			ApiClient.execute(new ApiTask(), new ApiCallback[]{new GroupDetailCallback()});
			// Started right after the request is queued, before the response creates timerHandler.
			// Until then each tick's send throws, the worker's catch prints the error, and the
			// loop keeps going.
			startCountdown();
		}

		// 弹出团购对话框
		playGoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInviteDialog();
			}
		});

		// 弹出团购对话框
		playToLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInviteDialog();
			}
		});

		// 按用户资格打开不同页面
		btnToListRed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The user's isLoggedIn flag decides which AgentActivity page opens. Only the
				// first branch closes this screen; the other waits for a result under
				// REQUEST_LOGIN.
				if (AgentApplication.getUserInfoFrom(getContext()).isLoggedIn()) { // 用户
					// 有活动资格
					getContext().startActivity(
							AgentActivity.newIntent(getContext(),
									405));
                    // 这样,在点击后,结束当前活动. 
                    getActivity().finish(); 
				} else {
					startActivityForResult(//请求码是 REQUEST_LOGIN (100)
							AgentActivity.newIntent(getContext(),
									262),
							REQUEST_LOGIN);
				}
			}
		});

		// Shares its behaviour with btnToListGrey: both read the order_info object that onResponse
		// stores as their tag.
		btnToListGreyAlt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The tag is null before a response arrives or when order_info did not parse, and
				// in that case a click does nothing.
				JSONObject jsonObject = (JSONObject) view.getTag();// 团购订单信息
				if (jsonObject != null) {
					// The parsed order object goes to the application through setData, while the
					// order id travels as an intent extra.
					AgentApplication.getInstance(context).setData(jsonObject);
					// The id comes from groupBuyData, not from the tag object. A non-null tag is
					// only set by onResponse, after groupBuyData has been assigned.
					String orderId = groupBuyData.optString("order_id");
					Intent intent = AgentActivity.newIntent(context,
							373);
					intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", orderId);
					context.startActivity(intent);
				}
			}
		});

		btnToListGrey.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				JSONObject jsonObject = (JSONObject) view.getTag();// 团购订单信息
				if (jsonObject != null) {
					AgentApplication.getInstance(context).setData(jsonObject);
					String orderId = groupBuyData.optString("order_id");
					Intent intent = AgentActivity.newIntent(context,
							373);
					intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", orderId);
					context.startActivity(intent);
				}
			}
		});

		// =========================== 点击分享 ========================================
		shareButton.setOnClickListener(new View.OnClickListener() {
			// Both the title and the image must be present, so the popup only opens once the
			// detail has loaded with a name and an image.
			@Override
			public void onClick(View v) {

				// 弹出分享窗口
				if(StringUtils.isNotEmpty(getShareTitle()) && StringUtils.isNotEmpty(getShareImageUrl())){
					SharePopup popup = new SharePopup(activity);
					popup.setShareInfo(GroupBuyDetailActivity2.this);
					popup.showAtView(shareButton);
				}
			}
		});

		// =========================== 邀请好友 ========================================
		btnInvite.setOnClickListener(new View.OnClickListener() {
			// Same check as the share button, and the popup is anchored at shareButton, not at
			// btnInvite.
			@Override
			public void onClick(View v) {
				// 弹出分享窗口
				if(StringUtils.isNotEmpty(getShareTitle()) && StringUtils.isNotEmpty(getShareImageUrl())){
					SharePopup popup = new SharePopup(activity);
					popup.setShareInfo(GroupBuyDetailActivity2.this);
					popup.showAtView(shareButton);
				}
			}
		});
		
	}
	
	@Override
	public String getShareTitle() {
		String title = "";
		// For a name "X" the title is the fixed prefix followed by "X"; with no data or an empty
		// name it is "".
		if (groupBuyData != null && StringUtils.isNotEmpty(groupBuyData.optString("name"))) {
			title = "【熊团长邀你组团啦】"+groupBuyData.optString("name");
		}
		return  title;
	}

	@Override
	public String getShareImagePath() {
		// Gives the UrlUtils-encoded image URL, or null when getShareImageUrl returned "".
		String image = getShareImageUrl();
		if(!TextUtils.isEmpty(image)){
			return UrlUtils.encode(image);
		}
		return null;
	}

	@Override
	public String getShareImageUrl() {
		String image = "";
		if (groupBuyData != null && StringUtils.isNotEmpty(groupBuyData.optString("image"))) {
			image = groupBuyData.optString("image");
		}
		return image;
	}

	@Override
	public String getShareUrl() {
		// With goods_id "12" and code "ab", the base, which ends in "?&", becomes
		// "...?&goods_id=12&groupbuycode=ab". Without goods_id the whole link is "".
		String adr = "http://www.shop.example/custom/b2c/view/wap/goods/groupbuy.html?&";
		if (groupBuyData != null && StringUtils.isNotEmpty(groupBuyData.optString("goods_id"))) {
			adr += "goods_id="+groupBuyData.optString("goods_id");
			adr += "&groupbuycode="+groupBuyCode;
		}else{
			adr = "";
		}
		return adr;
	}

	@Override
	public String getShareText() {
		String desc = "";
		if (groupBuyData != null && StringUtils.isNotEmpty(groupBuyData.optString("name"))) {
			// The price comes from groupBuyPrice but is only added when name is present; a missing
			// price gives "【元】" before the name.
			desc = "【" +groupBuyData.optString("groupBuyPrice")+ "元】"+groupBuyData.optString("name");
		}
		return  desc;
	}

	/**
	 * 成员视图持有类
	 */
	class MemberViewHolder{
		private LinearLayout rootLayout;
		private ImageView avatarView;//成员头像
		private TextView nameView;//成员名字
		private TextView timeView;//成员参与时间
	}
	
	/**
	 * 团购详细回调函数
	 * 
	 */
	class GroupDetailCallback implements ApiCallback{

		@Override
		public void onResponse(String rawData) {
			
			try {
				// The JSONException catch at the end also covers this parse, so a body that is not
				// JSON skips every step below, including hiding the loading view.
				JSONObject json = new JSONObject(rawData);
				// On failure this hides the loading view and stops the countdown, then returns
				// before groupBuyData is set.
				if (!ApiClient.checkResponse(activity, json)) {
					// On failure the loading view is hidden, the countdown stops, and groupBuyData
					// keeps its earlier value.
					if(null != loadingView && loadingView.getVisibility() == View.VISIBLE)
						loadingView.setVisibility(View.GONE);
					timerRunning = false;
					return;
				}
				
				// 隐藏加载中图片
				if(null != loadingView && loadingView.getVisibility() == View.VISIBLE)
					loadingView.setVisibility(View.GONE);
				
				final JSONObject dataObject = json.optJSONObject("data");
				// Stored before any view is filled, so share actions reflect this response from
				// now on.
				groupBuyData = dataObject;

				// 团购的商品Id
				if(dataObject != null && dataObject.has("goods_id")){
					goodsId = dataObject.optString("goods_id");
				}
				// The intro request runs only when both product_id and goodsId are non-empty, and
				// goodsId was already updated from the response just above.
				if(dataObject != null && dataObject.has("product_id")){
					productId = dataObject.optString("product_id");
					if(StringUtils.isNotEmpty(productId) && StringUtils.isNotEmpty(goodsId)){
						ApiClient.execute(new ApiTask(), new ApiCallback[]{new ProductIntroCallback(true, productId)});
					}
				}

				// 加载团购图片
				ImageLoader.getInstance().displayImage(dataObject.optString("image"), groupPicView, imageOptions);

				// 团购名称
				groupNameView.setText(dataObject.optString("name"));

				// 多少人团
				memberCountView.setText(dataObject.optString("groupNum") + "人团");

				// 价格
				priceView.setText("￥ " + dataObject.optString("groupBuyPrice"));
				marketPriceView.setText("单独买\u00a5" +dataObject.optString("price"));

				// 设置成员
				final JSONArray nodeArray = dataObject.optJSONArray("members");

				// 获取团购订单信息
				JSONObject jsonObject;
				try {
					// order_info holds a JSON string. When it is missing, optString gives "", the
					// parse throws, and the tag becomes null, which turns both grey buttons into
					// no-ops.
					jsonObject = new JSONObject(dataObject.optString("order_info"));
				} catch (JSONException e) {
					e.printStackTrace();
					jsonObject = null;
				}
				btnToListGrey.setTag(jsonObject);//这儿绑定数据操作
				btnToListGreyAlt.setTag(jsonObject);
                

				// 如果子节点存在
				membersLayout.removeAllViews();
				// The layout is cleared first, so a repeated response replaces the member rows
				// instead of adding to them.
				if(nodeArray != null && nodeArray.length() > 0){
					for (int i = 0; i < nodeArray.length(); i++) {
						final JSONObject node = nodeArray.getJSONObject(i);
						// 同一个XML获取每一个团购成员
						View itemView = inflater.inflate(R.layout.item_groupbuy_member, null);

						// 获取子布局
						ImageView avatarView = (ImageView) itemView.findViewById(R.id.iv_avatar);
						TextView nameView = (TextView) itemView.findViewById(R.id.tv_member_name);
						TextView timeView = (TextView) itemView.findViewById(R.id.tv_time);
						TextView isStarterView = (TextView) itemView.findViewById(R.id.tv_is_starter);
						View lineView = itemView.findViewById(R.id.line);

						// 最后一条线隐藏
						if(i == (nodeArray.length() - 1)){
							// INVISIBLE keeps the row height, so the last row matches the others
							// without showing its divider.
							lineView.setVisibility(View.INVISIBLE);
						}else{
							lineView.setVisibility(View.VISIBLE);
						}

						// 头像
						ImageLoader.getInstance().displayImage(node.optString("avatar"), avatarView, imageOptions);
						// 昵称
						String nickName = node.optString("name");
						if(!StringUtils.isNotEmpty(nickName)){
							nickName = "未设置昵称";
						}
						nameView.setText(nickName);
						// 是否团长
						String isStarter = node.optString("is_starter");
						String starter = "未知";
						// Matched case-insensitively: "yes" maps to the leader label, "no" to the
						// member label, and anything else, empty included, to the unknown label.
						if(StringUtils.isNotEmpty(isStarter) && "no".equalsIgnoreCase(isStarter)){
							starter = "熊骑士";
						}else if(StringUtils.isNotEmpty(isStarter) && "yes".equalsIgnoreCase(isStarter)){
							starter = "熊团长";
						}
						isStarterView.setText(starter);

						// 时间
						String startTime = node.optString("start_time");
						if(!StringUtils.isNotEmpty(startTime)){
							startTime = "未知";
						}
						timeView.setText(startTime);
						membersLayout.addView(itemView);
					}
				}

				// ====================== 团购页面状态信息设置 ================================
				int groupNum;//团购设定的人数
				int joinNum = 0;// 未付款的人数
				int resNum;//还差多少人
				try {
					// optString gives "" for a missing key, and Integer.valueOf("") throws. A bad
					// groupNum leaves resNum at 0, which sends the page into the "forgot to pay"
					// wording below. unpay is parsed on its own below and joinNum stays 0 if it fails.
					groupNum = Integer.valueOf(dataObject.optString("groupNum"));
					// For example, groupNum "5" with 3 members gives resNum 2. Six members would
					// give -1, which is clamped to 0.
					resNum = groupNum - (nodeArray != null ? nodeArray.length() : 0);
					if(resNum < 0){
						resNum = 0;
					}
				} catch (NumberFormatException e) {
					resNum = 0;
				}
				try {
					// A missing or non-numeric unpay value leaves joinNum at 0.
					joinNum = Integer.valueOf(dataObject.optString("unpay"));
				} catch (NumberFormatException e) {
				}

				// --------------------------------------------------------------------
				//进行中的数量.
				tvIngNum.setText(resNum + "个");
				// A resNum of 0 means the member count is at or over groupNum (or groupNum failed
				// to parse), so the wording switches to unpaid members: joinNum 2 shows "有2个…".
				if(resNum == 0){
					// 未付款个数
					tvRecruitLabel.setText("有");
					tvIngNum.setText(joinNum+"个");
					tvIngHint.setText("小伙伴忘记付款啦！");
					tvFailNum.setText("有"+joinNum+"个小伙伴忘记付款啦！");
				}else{
					// 还差多少人
					tvFailNum.setText("还差"+ resNum +"人就能用组团价买到手啦！");
					tvRecruitLabel.setText("再来");
					tvIngNum.setText(resNum+"个");
					tvIngHint.setText("小伙伴，大家一起组团吧！");
				}
				// 邀请好友按钮
				btnInvite.setText("还差" + resNum + "人，邀请好友");

				// --------------------------------------------------------------------
				// 团购状态：
				// 进行中 status=0, 团购失败 status=1, 团购成功 status=2
				if(dataObject.optString("status").equals("0")){//团购进行中
					// 绿色线框、绿色背景、绿色文字
					statusLayout.setBackgroundResource(R.drawable.board_circle_green_bold);// 绿线框
					statusText.setBackgroundResource(R.drawable.board_circle_green_normal);// 绿背景
					statusText.setTextColor(0xff87d156);//绿字提示语
					statusText.setText("等待成团");//团购状态
					
					// 点击跳转到商品详情页面
					marketPriceView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.setClass(activity, NewGoodsDetailActivity.class);
							intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodsId);
							activity.startActivity(intent);
						}
					});

					// 显示开团显示
					tvIngNum.setVisibility(View.VISIBLE);
					tvRecruitLabel.setVisibility(View.VISIBLE);
					tvIngHint.setVisibility(View.VISIBLE);

					// 隐藏失败,成功的显示...
					failLayout.setVisibility(View.GONE);
					tvFailRed.setVisibility(View.GONE);
					successLayout.setVisibility(View.GONE);

					statusImage.setImageResource(R.drawable.mygroup_ing);// “进行中”图片

					// 显示：“还差多少人能买到手” 这个和数量直接相关
					tvFailNum.setVisibility(View.VISIBLE);
					numImage.setVisibility(View.VISIBLE);

					// 显示：团购倒计时,
					lastTimeLayout.setVisibility(View.VISIBLE);

					// 底部按钮布局
					if (resNum == 0) { //如果团购已成团
						// While waiting, the invite footer only shows if people are still needed;
						// with resNum 0 there is nothing to invite for.
						groupBtnIngLayout.setVisibility(View.GONE);
					}else{
						groupBtnIngLayout.setVisibility(View.VISIBLE);
					}
					groupBtnLayout.setVisibility(View.GONE);


					// The mask stays until tapped; the click handler below only hides it.
					if (showMask) {
						maskView.setVisibility(View.VISIBLE);
					}else if (!showMask) {
						maskView.setVisibility(View.GONE);
					}

					maskView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							maskView.setVisibility(View.GONE);
						}
					});

					// The two dialog triggers are made visible only here; the other statuses leave
					// them in their current state.
					playGoLayout.setVisibility(View.VISIBLE);
					playToLayout.setVisibility(View.VISIBLE);
					
				}else if(dataObject.optString("status").equals("1")){// 失败，设置灰色图标

					// Failure reuses the same counts in grey: the shortfall or unpaid line stays
					// visible, and the countdown and invite footer are hidden.
					statusLayout.setBackgroundResource(R.drawable.board_circle_grey_bold);
                    statusText.setBackgroundResource(R.drawable.board_circle_grey_normal);
					statusText.setTextColor(0xffb6b6b6);// 字体更灰
					statusText.setText("组团失败");

					// 点击跳转到商品详情页面
					marketPriceView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.setClass(activity, NewGoodsDetailActivity.class);
							intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodsId);
							activity.startActivity(intent);
						}
					});

                    // Repeats the wording chosen above for the same resNum, so this branch shows
                    // the same sentence as the shared logic.
                    if(resNum==0){
					tvFailNum.setText("有"+joinNum+"个小伙伴忘记付款啦！");
                    }else{
                        tvFailNum.setText("还差"+resNum+"人就能用组团价买到手啦！");
                    }

					// 隐藏开团信息
					tvIngNum.setVisibility(View.GONE);
					tvRecruitLabel.setVisibility(View.GONE);
					tvIngHint.setVisibility(View.GONE);

                    // 失败图标展示
					failLayout.setVisibility(View.VISIBLE);
					tvFailRed.setVisibility(View.VISIBLE);
					successLayout.setVisibility(View.GONE);

					statusImage.setImageResource(R.drawable.mygroup_fail);// 设置失败图片
					tvFailNum.setVisibility(View.VISIBLE);

					numImage.setVisibility(View.VISIBLE);// 显示预览

					// 隐藏倒计时布局
					lastTimeLayout.setVisibility(View.GONE);

					// 按钮布局
					groupBtnIngLayout.setVisibility(View.GONE);
					// The "start my own group" footer replaces the invite footer once the group is
					// no longer in progress.
					groupBtnLayout.setVisibility(View.VISIBLE);

				}else if(dataObject.optString("status").equals("2")){// 成功，设置红色图标

					// 设置红色线框
					statusLayout.setBackgroundResource(R.drawable.board_circle_red_bold);// 红线框
					// Success hides both the shortfall text and the countdown.
					statusText.setBackgroundResource(R.drawable.board_circle_red_normal);// 红背景
					statusText.setTextColor(0xfff6b5c3);// 组团成功字体
					statusText.setText("组团成功");

					// 点击跳转到商品详情页面
					marketPriceView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent();
							intent.setClass(activity, NewGoodsDetailActivity.class);
							intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodsId);
							activity.startActivity(intent);
						}
					});

					// 隐藏开团人数信息
					tvIngNum.setVisibility(View.GONE);
					tvRecruitLabel.setVisibility(View.GONE);
					tvIngHint.setVisibility(View.GONE);

					// 失败提醒
					failLayout.setVisibility(View.GONE);
					tvFailRed.setVisibility(View.GONE);

					// 成功提醒
					successLayout.setVisibility(View.VISIBLE);
					statusImage.setImageResource(R.drawable.mygroup_suc);// 更新状态图片

					// 隐藏进行中显示
					tvFailNum.setVisibility(View.GONE);

					numImage.setVisibility(View.GONE);

					// 团购倒计时
					lastTimeLayout.setVisibility(View.GONE);

					// 隐藏底部布局和分割线
					footLayout.setVisibility(View.GONE);
					// The foot layout and last divider are hidden only in this branch; the other
					// statuses leave them as they are.
					linesView.setVisibility(View.GONE);

					// 底部按钮布局
					groupBtnIngLayout.setVisibility(View.GONE);// 隐藏“邀请好友” 布局
					groupBtnLayout.setVisibility(View.VISIBLE);
				}

				// 组团倒计时
				// 团购结束时间与服务端当前时间的差值
				long endTime = dataObject.optLong("groupbuy_end_time");
				long systemTime = dataObject.optLong("system_time");
				// Both times come from the response, so the device clock does not enter. For
				// example, end 1000 and system 400 give (1000-400)*1000 = 600000 ms, ten minutes.
				countdownMillis = (endTime - systemTime) * 1000;
				// A deadline already passed stops the worker loop, but the fields below are still
				// derived from the non-positive value.
				if (countdownMillis <= 0) {
					timerRunning = false;
				}
				days = TimeUtils.getDays(countdownMillis);
				hours = TimeUtils.getHours(countdownMillis);
				minutes = TimeUtils.getMinutes(countdownMillis);
				seconds = TimeUtils.getSeconds(countdownMillis);

				// Any tick the worker sends after this point is handled here. If this runs again,
				// the field points to the new Handler and the worker uses it from its next send.
				timerHandler = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						if (msg.what ==1 ) {
							//倒计时进行中
							tickCountdown();
							// tickCountdown lets days reach -1 when it decrements from all zeros
							// (0:00:00:00 becomes -1 days, 23:59:59). Resetting everything to zero
							// makes the stop check below hold.
							if (days < 0) {
								days = 0;
								hours = 0;
								minutes = 0;
								seconds = 0;
							}

							// The day count is written but the view is hidden each tick, so only
							// hours, minutes and seconds are shown.
							tvDay.setText(days + "");
							tvDay.setVisibility(View.GONE);
							// Pads to two digits, so 7 hours, 5 minutes and 30 seconds reads "07"
							// "05" "30".
							if (hours<10) {
								tvHour.setText("0"+hours);
							}else {
								tvHour.setText(hours+"");
							}
							if (minutes<10) {
								tvMinute.setText("0"+minutes);
							}else {
								tvMinute.setText(minutes+"");
							}
							if (seconds<10) {
								tvSecond.setText("0"+seconds);
							}else {
								tvSecond.setText(seconds+"");
							}

							//当前时间到0停止计时操作
							if(days == 0 && hours == 0 && minutes ==0 && seconds == 0){
								// The worker sees the cleared flag after its current sleep and
								// ends without sending more ticks.
								timerRunning = false;
							}
						}
					}
				};
				

				

				// --------------------------------------------------------------------
				// 设置团购图片大小
				// 通过dp 设置大小

				ViewGroup.LayoutParams layoutParams = groupPicView.getLayoutParams();
				// The side is a fifth of AgentApplication.screenWidth, converted by dpToPx and set
				// as both width and height: 360 gives dpToPx(72).
				int windowWidth = StringUtils.dpToPx(context, AgentApplication.screenWidth/5);
				layoutParams.height = layoutParams.width = windowWidth;
				groupPicView.setLayoutParams(layoutParams);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * The loading view shown here is hidden again in onResponse, on both the success and the
		 * failure path.
		 */
		@Override
		public ApiRequest buildRequest() {

			// Shows the loading view as the request is built. The response hides it again, whether
			// it succeeds or fails.
			if(null != loadingView && loadingView.getVisibility() == View.GONE)
				loadingView.setVisibility(View.VISIBLE);

			// The group-buy code is sent under the parameter name "password".
			ApiRequest request = new ApiRequest("mobileapi.groupbuy.get_mygroupbuy_detail");
			request.addParam("password", groupBuyCode);//此处接收的是团购码
			return request;
		}
	}

	/**
	 * 获取商品图文回调
	 */
	class ProductIntroCallback implements ApiCallback{

		private boolean showLoading = true;
		private String productId = "";

		public ProductIntroCallback(boolean showLoading){
			this.showLoading = showLoading;
		}

		/**
		 * The two-argument form also carries a product id; buildRequest adds it only when it is
		 * not empty.
		 */
		public ProductIntroCallback(boolean showLoading, String productId){
			this.showLoading = showLoading;
			this.productId = productId;
		}
		@Override
		public void onResponse(String rawData) {

			// Called on every response, even when showLoading was false and no dialog was shown.
			hideLoadingDialog();

			try {
				JSONObject json = new JSONObject(rawData);
				// A failed response swaps the intro area for the empty view and leaves introData
				// unchanged.
				if (!ApiClient.checkResponse(activity, json)) {
					dataView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					return ;
				}
				introData = json.optJSONObject("data");
				// A null wapintro gets the same empty view; otherwise the HTML is loaded as UTF-8
				// against a fixed base URL, so relative links and images resolve against the shop.
				if(introData.isNull("wapintro")){
					dataView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}else{
					webView.loadDataWithBaseURL("http://www.shop.example/index.php/", introData.optString("wapintro"),	"text/html", "utf8", "");
				}

			} catch (JSONException e) {
				e.printStackTrace();
				dataView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public ApiRequest buildRequest() {

			// 是否需要显示加载中页面
			if(showLoading)
				showLoadingDialog();
			ApiRequest request = new ApiRequest("mobileapi.goods.get_wapintro_and_faq");
			// goodsId at build time already holds the detail response's goods_id when
			// GroupDetailCallback started this request.
			request.addParam("goods_id", goodsId);
			// 获取平台和 品牌
			request.addParam("platform", "android");
			// The platform name and device brand from Build.BRAND go with every intro request.
			String phone = Build.BRAND;
			request.addParam("phone_brand", phone);

			if(StringUtils.isNotEmpty(productId)){
				request.addParam("product_id", productId);
			}

			return request;
		}

		
	}

	private boolean isHttpUrl(String url) {
		if (!TextUtils.isEmpty(url)&& url.length()>4) {
			if (("http").equals(url.substring(0, 4))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onDestroy() {
		// Clearing the flag lets the worker thread end after its current sleep; it may still send
		// one more message.
		timerRunning = false;
		super.onDestroy();
	}

	//开启计时倒计时方法
	private void startCountdown(){

		// Each call starts a new thread that loops while timerRunning is true, sleeping one second
		// before each tick message with what = 1.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (timerRunning){
					try {
						Thread.sleep(1000);
						Message message = Message.obtain();
						message.what = 1;
						// Message.obtain reuses a pooled message; the Handler acts only on what ==
						// 1.
						timerHandler.sendMessage(message);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	//进行中时间倒计时，计算当前时间
	private void tickCountdown() {
		// Borrows down through the units: 0d 1h 0m 0s becomes 0d 0h 59m 59s, and all zeros becomes
		// days -1, which the Handler clamps.
		seconds--;
		if(seconds < 0){
			minutes--;
			seconds = 59;

			if(minutes < 0){
				minutes = 59;
				hours--;

				if(hours < 0){
					hours = 23;
					days--;
				}
			}
		}
	}

	//团购弹出框
	private void showInviteDialog() {
		// Uses the Theme_dialog style; the cancel button and outside touches both dismiss it.
		final Dialog dialog = new Dialog(getContext(), R.style.Theme_dialog);
		View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_group_buy_layout, null);
		dialogView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(dialogView);
		dialog.setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// Sizes come from the AgentApplication screen values through dpToPx. The height uses
		// integer division first: 900 gives 900/3*2+20 = 620 before conversion.
		lp.width = StringUtils.dpToPx(getContext(), (float)(AgentApplication.screenWidth-20));
		lp.height = StringUtils.dpToPx(getContext(), (float)(AgentApplication.screenHeight/3*2+20));
		dialog.getWindow().setAttributes(lp);
		dialog.show();
	}
}
