/*
 * Shows one group-buy order fetched by its password, plus a countdown, the member list and the
 * goods' HTML intro, and lets the user buy, share or open related screens. onCreate reads the
 * goods id and password from the host intent. onStart sends the detail request and starts a
 * one-second tick thread. DetailCallback fills the views, stores detailJson for the share getters
 * and grey buttons, chains IntroCallback, and creates timerHandler, which turns each tick into a
 * tickCountdown call. Buying runs AddCartCallback, then CheckoutCallback, then a checkout screen
 * whose OK result finishes the host.
 */
package com.drararia.westore.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;
import com.drararia.westore.TimeUtils;
import com.drararia.westore.UserInfo;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;
import com.drararia.westore.ui.SharePopup;
import com.drararia.westore.ui.ShareView;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;
import app.account.DialogUtil;
import app.model.StringUtils;
import app.model.UrlUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拼团详情界面
 */

public class GroupBuyDetailActivity extends BaseFragment implements ShareView.ShareContent {


    private ImageView groupImage = null;
    private TextView nameText = null;//商品名
    private TextView memberCountText = null;//XX人团
    private TextView priceText = null;//价格
    private TextView marketPriceText = null;//原价
    private LinearLayout statusLayout = null;//拼团状态表示
    private TextView statusText = null;//拼团状态表示
    private DisplayImageOptions imageOptions = null;
    private ListView selectListView = null;
    private TextView retryText = null;
    private TextView ingNumText = null;
    private TextView ingText = null;
    private TextView failText = null;
    private TextView failRedText = null;
    private TextView successText = null;
    private TextView failNumText = null;
    private LinearLayout numberLayout = null;
    private ImageView statusImage = null;
    private ImageView numImage = null;

    private String goodsId;//商品Id
    private String productId;//货品Id
    private String storehouseId;//仓库Id

    /**
     * Empty until onCreate copies the intent's password. onStart only fetches while it is
     * non-empty, and AddCartCallback switches its request mode on it.
     */
    private String groupbuyPassword = "";//拼团密码
    private RelativeLayout loadView = null;
    private LinearLayout membersLayout = null;
    private LayoutInflater inflater = null;
    private LinearLayout timeLayout = null;
    private LinearLayout footLayout = null;
    private LinearLayout bottomLayout = null;
    private View linesView = null;
    /**
     * The "data" object of the last detail response; it stays null until one arrives. The share
     * getters and the grey-button handlers read it, so they return empty values or skip work
     * before then.
     */
    private JSONObject detailJson = null;
    private LinearLayout groupButtonLayout = null;
    private LinearLayout groupButtonIngLayout = null;
    private LinearLayout groupButtonTakeLayout = null;
    private Button toListButton = null;//拼团购买按钮
    private Button toListTakeButton = null;//邀请好友按钮
    /**
     * Loop condition of the tick thread. Only the handler writes it, setting it to false once the
     * countdown shows all zeros.
     */
    private boolean timerRunning = true;//倒计时是否还在继续
    /**
     * Only read when status is "0": the mask image shows if it is true. With its default of false
     * the mask stays hidden.
     */
    private boolean maskVisible = false;//遮罩是否显示
    private WebView introWebView = null;
    private JSONObject introJson = null;
    private LinearLayout dataLayout = null;
    private TextView emptyText = null;
    /**
     * Copy of the host activity taken in onCreate; the callbacks and click handlers use it as
     * their Context.
     */
    private Context activityContext = null;
    private LinearLayout playGoLayout;
    private LinearLayout playToLayout;
    private TextView dayText;
    private TextView hourText;
    private TextView minuteText;
    private TextView secondText;
    /**
     * days, hours, minutes and seconds are seeded from remainingMillis in DetailCallback, then
     * lowered by one second per tick in tickCountdown.
     */
    private int days;
    private int hours;
    private int minutes;
    private int seconds;
    /**
     * Time left in milliseconds, computed only from the server's end time and system time.
     */
    private long remainingMillis;
    /**
     * Created in DetailCallback.onResponse. The tick thread reads this field each time it sends,
     * so a handler made later, or replaced by a newer response, is picked up.
     */
    private Handler timerHandler;
    private Thread timerThread;
    private ImageView maskImage;
    private RelativeLayout spaceLayout;
    private Button redButton;
    private Button greyButton;
    private Button tolisGreyButton;
    private Button tolisGreyTakeButton;

    /**
     * Request code for the not-logged-in path of the red button; onActivityResult only acts on
     * code 200.
     */
    private static final int REQUEST_CODE_LOGIN = 100;

    private ImageView backImage;
    private TextView titleText;

    private ProgressBar loadingBar = null;
    /**
     * Set to true while building the member rows when the logged-in user's member id matches a
     * row; nothing here sets it back to false.
     */
    private Boolean isMember = false;

    /**
     * Builds shared image options and hides the title bar. The intent extras are read only when
     * goodsId or the password is still empty.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = activity;
        // The same avatar drawable covers loading, empty URI and failure. RGB_565 stores 2 bytes
        // per pixel instead of ARGB_8888's 4, halving bitmap memory.
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.account_avatar)
                .showImageForEmptyUri(R.drawable.account_avatar).showImageOnFail(R.drawable.account_avatar)
                .imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        inflater = LayoutInflater.from(activityContext);
        titleBar.setShowTitleBar(false);
        if (!StringUtils.isNotEmpty(goodsId) || !StringUtils.isNotEmpty(groupbuyPassword)) {
            Intent _intent = activity.getIntent();
            // Both extras must be present. If either is missing, the password stays empty and
            // onStart sends no request.
            if (_intent.hasExtra("goods_id") && _intent.hasExtra("password")) {
                goodsId = _intent.getStringExtra("goods_id");
                groupbuyPassword = _intent.getStringExtra("password");
            }
        }


    }

    /**
     * Inflates the layout, binds every view field and sets up the intro WebView. It also wires the
     * click handlers, which read fields that DetailCallback fills later.
     */
    @Override
    public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_group_kinds, null);
        groupImage = (ImageView) rootView.findViewById(R.id.iv_group_purchase_pic);
        nameText = (TextView) rootView.findViewById(R.id.tv_group_purchase_name);
        memberCountText = (TextView) rootView.findViewById(R.id.tv_member_count);
        priceText = (TextView) rootView.findViewById(R.id.tv_price);
        marketPriceText = (TextView) rootView.findViewById(R.id.tv_market_price);
        statusLayout = (LinearLayout) rootView.findViewById(R.id.mygroupbuy_status);
        statusText = (TextView) rootView.findViewById(R.id.mygroupbuy_status_scu);
        selectListView = (ListView) rootView.findViewById(R.id.listView_select);
        loadView = (RelativeLayout) rootView.findViewById(R.id.load_view);
        titleText = (TextView) rootView.findViewById(R.id.detail_main_title);
        titleText.setText("熊团长");
        backImage = (ImageView) rootView.findViewById(R.id.detail_main_back);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });

        retryText = (TextView) rootView.findViewById(R.id.text_fing);
        ingText = (TextView) rootView.findViewById(R.id.text_ing);
        failText = (TextView) rootView.findViewById(R.id.text_fail);
        failRedText = (TextView) rootView.findViewById(R.id.text_fail_red);
        successText = (TextView) rootView.findViewById(R.id.text_scu);
        ingNumText = (TextView) rootView.findViewById(R.id.text_ing_num);
        numberLayout = (LinearLayout) rootView.findViewById(R.id.text_number);
        statusImage = (ImageView) rootView.findViewById(R.id.iv_img);
        failNumText = (TextView) rootView.findViewById(R.id.text_fail_num);
        numImage = (ImageView) rootView.findViewById(R.id.iv_num);
        membersLayout = (LinearLayout) rootView.findViewById(R.id.ll_members);
        timeLayout = (LinearLayout) rootView.findViewById(R.id.time_last);
        footLayout = (LinearLayout) rootView.findViewById(R.id.linear_foot);
        linesView = (View) rootView.findViewById(R.id.lines);
        groupButtonLayout = (LinearLayout) rootView.findViewById(R.id.group_btn);
        groupButtonIngLayout = (LinearLayout) rootView.findViewById(R.id.group_btn_ing);
        groupButtonTakeLayout = (LinearLayout) rootView.findViewById(R.id.group_btn_take);
        toListButton = (Button) rootView.findViewById(R.id.btn_tolist);
        toListTakeButton = (Button) rootView.findViewById(R.id.btn_tolist_take);
        redButton = (Button) rootView.findViewById(R.id.btn_tolist_red);
        greyButton = (Button) rootView.findViewById(R.id.btn_tolist_grey);
        tolisGreyButton = (Button) rootView.findViewById(R.id.btn_tolis_grey);
        tolisGreyTakeButton = (Button) rootView.findViewById(R.id.btn_tolis_grey_take);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.loading);
        bottomLayout = (LinearLayout) rootView.findViewById(R.id.ll_bottom);
        introWebView = (WebView) findViewById(R.id.wv_tu_wen);
        dataLayout = (LinearLayout) findViewById(R.id.data_view);
        dataLayout.setVisibility(View.VISIBLE);
        emptyText = (TextView) findViewById(R.id.empty_view);
        emptyText.setVisibility(View.GONE);
        // Starts as an empty object so introJson is non-null before any intro response replaces
        // it.
        introJson = new JSONObject();
        (introWebView.getSettings()).setJavaScriptEnabled(true);
        (introWebView.getSettings()).setSupportZoom(false);
        (introWebView.getSettings()).setBuiltInZoomControls(true);
        (introWebView.getSettings()).setUseWideViewPort(true);
        (introWebView.getSettings()).setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        (introWebView.getSettings()).setLoadWithOverviewMode(true);
        // A default chrome client lets the WebView use standard JavaScript dialogs and progress
        // hooks.
        introWebView.setWebChromeClient(new WebChromeClient() {
        });
        dayText = (TextView) rootView.findViewById(R.id.day);
        hourText = (TextView) rootView.findViewById(R.id.hour);
        minuteText = (TextView) rootView.findViewById(R.id.minute);
        secondText = (TextView) rootView.findViewById(R.id.second);
        playGoLayout = (LinearLayout) rootView.findViewById(R.id.play_go);
        playToLayout = (LinearLayout) rootView.findViewById(R.id.play_to);

        spaceLayout = (RelativeLayout) rootView.findViewById(R.id.rl_space);

        maskImage = (ImageView) rootView.findViewById(R.id.iv_mask);

        // playGoLayout and playToLayout open the same dialog; both are made visible only in the
        // status "0" branch.
        playGoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGroupBuyDialog();
            }
        });

        playToLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGroupBuyDialog();
            }
        });

        // A logged-in user goes to screen 405 and the host activity finishes. Otherwise screen 262
        // starts for a result, the same code handleResponse uses on need_login. That result falls
        // through to super.onActivityResult, since only code 200 is handled here.
        redButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AgentApplication.getUserInfoFrom(getContext()).isLoggedIn()) {
                    getContext().startActivity(AgentActivity.newIntent(getContext(), 405));
                    getActivity().finish();
                } else {
                    startActivityForResult(AgentActivity.newIntent(getContext(), 262), REQUEST_CODE_LOGIN);

                }
            }
        });

        // The tag is the order_info object set by DetailCallback, so a click is ignored before the
        // detail loads or when order_info did not parse. The object is handed to the application
        // via setData, and the order id from detailJson goes to screen 373 as an extra. A tag is
        // only set in the same pass that assigns detailJson.
        tolisGreyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject jsonObject = (JSONObject) view.getTag();
                if (jsonObject != null) {
                    AgentApplication.getInstance(activityContext).setData(jsonObject);
                    String name = detailJson.optString("order_id");
                    Intent intent = AgentActivity.newIntent(activityContext, 373)
                            .putExtra("com.drararia.westore.EXTRA_CLASS_ID", name);
                    activityContext.startActivity(intent);
                }
            }
        });

        // Same behaviour as the tolisGreyButton handler: a non-null order_info tag is stored, then
        // screen 373 opens with the order id.
        greyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject jsonObject = (JSONObject) view.getTag();
                if (jsonObject != null) {
                    AgentApplication.getInstance(activityContext).setData(jsonObject);
                    String name = detailJson.optString("order_id");
                    Intent intent = AgentActivity.newIntent(activityContext, 373)
                            .putExtra("com.drararia.westore.EXTRA_CLASS_ID", name);
                    activityContext.startActivity(intent);
                }

            }
        });

        // Third copy of the grey-button handler, for the invite-state layout.
        tolisGreyTakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject jsonObject = (JSONObject) view.getTag();
                if (jsonObject != null) {
                    AgentApplication.getInstance(activityContext).setData(jsonObject);
                    String name = detailJson.optString("order_id");
                    Intent intent = AgentActivity.newIntent(activityContext, 373)
                            .putExtra("com.drararia.westore.EXTRA_CLASS_ID", name);
                    activityContext.startActivity(intent);
                }

            }
        });

        //邀请好友分享
        toListTakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup only opens once both the share title and the image URL are non-empty,
                // which needs a loaded detail with a name and an image. It takes this fragment as
                // its ShareContent and anchors on the title text.
                if (StringUtils.isNotEmpty(getShareTitle()) && StringUtils.isNotEmpty(getShareImageUrl())) {
                    SharePopup sharePopup = new SharePopup(activity);
                    sharePopup.setShareInfo(GroupBuyDetailActivity.this);
                    sharePopup.showAtView(titleText);
                }

            }
        });

        //拼团购买
        toListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Passes the current productId, storehouseId and password to AddCartCallback; the
                // two ids stay null until a detail response sets them. A successful add chains
                // CheckoutCallback.
                ApiClient.execute(new ApiTask(), new ApiCallback[]{
                        new AddCartCallback(productId, storehouseId, groupbuyPassword)});

            }
        });


    }

    @Override
    public String getShareTitle() {

        // Example: a name of "Tea" returns the fixed Chinese prefix followed by "Tea". A missing
        // or empty name returns "", which also blocks the share popup.
        if (detailJson != null && StringUtils.isNotEmpty(detailJson.optString("name"))) {
            return "【熊团长邀你组团啦】" + detailJson.optString("name");
        }
        return "";
    }

    @Override
    public String getShareText() {
        return null;
    }

    @Override
    public String getShareImagePath() {
        // Reuses getShareImageUrl, so it returns null rather than "" when there is no image, and
        // otherwise the URL passed through UrlUtils.encode.
        String shareImage = getShareImageUrl();
        if (!TextUtils.isEmpty(shareImage)) {
            return UrlUtils.encode(shareImage);
        }
        return null;
    }

    @Override
    public String getShareImageUrl() {

        if (detailJson != null && StringUtils.isNotEmpty(detailJson.optString("image"))) {
            return detailJson.optString("image");
        }
        return "";
    }

    @Override
    public String getShareUrl() {

        // Returns "" without a goods_id. Otherwise the goods id goes into the format template and
        // the password is appended. Example: goods_id 12 and password abc give a query ending in
        // goods_id=12&groupbuycode=abc.
        return detailJson == null || !StringUtils.isNotEmpty(detailJson.optString("goods_id")) ? "" :
                String.format("http://www.shop.example/custom/b2c/view/wap/goods/groupbuy.html?&goods_id=%s",
                        detailJson.optString("goods_id"))
                        + "&groupbuycode=" + groupbuyPassword;
    }

    /**
     * Each start sends the detail request again and starts a new tick thread, but only when a
     * password is known.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (StringUtils.isNotEmpty(groupbuyPassword)) {
            ApiClient.execute(new ApiTask(), new ApiCallback[]{
                    new DetailCallback()});


            // Started before the response arrives; ticks only reach tickCountdown once
            // DetailCallback has created timerHandler.
            startTimer();
        }
    }

    /**
     * interrupt ends the thread through its InterruptedException return, even when the flag is
     * raised outside sleep, because the next sleep throws at once. removeMessages drops ticks
     * already queued, so the countdown does not change while stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (timerThread != null) {
            timerThread.interrupt();
        }
        if (timerHandler != null) {
            timerHandler.removeMessages(1);
        }
    }

    //开始计时
    private void startTimer() {
        // Each loop sleeps one second, then posts a what=1 message. An interrupt ends the thread;
        // any other exception is printed and the loop goes on.
        timerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (timerRunning) {
                    try {
                        Thread.sleep(1000);
                        Message message = Message.obtain();
                        message.what = 1;
                        timerHandler.sendMessage(message);
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        timerThread.start();
    }


    //倒计时减一秒
    private void tickCountdown() {
        seconds--;
        if (seconds < 0) {//小于0就借1分
            minutes--;
            seconds = 59;
            if (minutes < 0) {//如果小于0
                minutes = 59;
                hours--;
                if (hours < 0) {
                    hours = 23;
                    days--;
                }
            }

        }


    }


    //状态码
    public boolean handleResponse(Context context, JSONObject jsonObject, boolean resNeedLogin) {
        if (jsonObject == null) {
            return false;
        }
        String rsp = jsonObject.optString("rsp");
        if ("succ".equals(rsp)) {
            return true;
        } else {
            if (TextUtils.equals(jsonObject.optString("res"), "need_login")) {
                //需要重新登录
                context.startActivity(AgentActivity.newIntent(context, 262));
                AgentApplication.getUserInfoFrom(context).setLoggedIn(false);
                AgentApplication.getUserInfoFrom(context).setData((JSONObject) null);
                return false;
            }

            // isNull is true for both a missing key and a JSON null, so either yields "" and no
            // toast.
            String res = jsonObject.isNull("data") ? "" : jsonObject.optString("data");
            if (!TextUtils.isEmpty(res) && resNeedLogin) {
                try {
                    // When data holds an object, its msg is shown. If data is not a JSON object,
                    // the constructor throws and the catch shows the raw data text instead.
                    String msg = (new JSONObject(res)).optString("msg");
                    Toast.makeText(context, StringUtils.formatMessage(msg),
                            Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(context, StringUtils.formatMessage(res), Toast.LENGTH_LONG).show();
                }
            }
            return false;
        }

    }

    /**
     * Fetches the group-buy detail by password. The response sets the ids, detailJson, the member
     * rows, the status-dependent views and the countdown, then sizes the goods image.
     */
    class DetailCallback implements ApiCallback {

        @Override
        public void onResponse(String json) {
            try {
                JSONObject object = new JSONObject(json);
                // A failed check returns early, so the loading view shown by buildRequest stays
                // visible.
                if (!ApiClient.checkResponse(activityContext, object)) {
                    return;
                }

                if (loadView != null && loadView.getVisibility() == View.VISIBLE) {
                    loadView.setVisibility(View.GONE);
                }

                JSONObject jsonObject = object.optJSONObject("data");
                detailJson = jsonObject;

                // goods_id is stored before the product_id block, so the check and the intro
                // request, which reads goodsId when it builds, see the new value.
                if (jsonObject != null && jsonObject.has("goods_id")) {
                    goodsId = jsonObject.optString("goods_id");
                }
                if (jsonObject != null && jsonObject.has("product_id")) {
                    productId = jsonObject.optString("product_id");
                    if (StringUtils.isNotEmpty(productId) && StringUtils.isNotEmpty(goodsId)) {
                        // The intro request only goes out when both ids are non-empty.
                        ApiClient.execute(new ApiTask(), new ApiCallback[]{
                                new IntroCallback(true, productId)});
                    }
                }


                if (jsonObject != null && jsonObject.has("storehouse_id")) {
                    storehouseId = jsonObject.optString("storehouse_id");
                }

                //商品图片
                ImageLoader.getInstance().displayImage(jsonObject.optString("image"), groupImage, imageOptions);
                //获取商品名称
                nameText.setText(jsonObject.optString("name"));
                //XX人团
                memberCountText.setText(jsonObject.optString("groupNum") + "人团");
                //拼团价格
                priceText.setText("￥ " + jsonObject.optString("groupBuyPrice"));
                //原价
                marketPriceText.setText(jsonObject.optString("price"));

                //参团人员
                JSONArray jsonArray = jsonObject.optJSONArray("members");

                // order_info is read as a string and parsed again. A missing key yields "", which
                // fails to parse and leaves orderInfo null, so the grey buttons ignore clicks.
                JSONObject orderInfo = null;
                try {
                    orderInfo = new JSONObject(jsonObject.optString("order_info"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                greyButton.setTag(orderInfo);
                tolisGreyButton.setTag(orderInfo);
                tolisGreyTakeButton.setTag(orderInfo);

                // Cleared first so a fetch repeated by a later onStart does not stack duplicate
                // rows.
                membersLayout.removeAllViews();
                if (jsonArray != null && jsonArray.length() > 0) {


                    // Each member gets a freshly inflated row. The last row's divider is made
                    // INVISIBLE rather than GONE, so its space is kept and only the line is
                    // hidden.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);

                        View view = inflater.inflate(R.layout.item_groupbuy_member, null);
                        ImageView avatarImage = (ImageView) view.findViewById(R.id.iv_avatar);//参团人的头像
                        TextView memberNameText = (TextView) view.findViewById(R.id.tv_member_name);//名字
                        TextView timeText = (TextView) view.findViewById(R.id.tv_time);//时间
                        TextView starterText = (TextView) view.findViewById(R.id.tv_is_starter);//判断团长还是骑士
                        View lineView = (View) view.findViewById(R.id.line);//线条
                        //最后一条不显示分割线
                        if (i == jsonArray.length() - 1) {
                            lineView.setVisibility(View.INVISIBLE);
                        } else {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        ImageLoader.getInstance().displayImage(item.optString("avatar"), avatarImage, imageOptions);
                        String name = item.optString("name");
                        if (!StringUtils.isNotEmpty(name)) {
                            name = "未设置昵称";
                        }
                        memberNameText.setText(name);
                        String starter = item.optString("is_starter");
                        String memberId = item.optString("member_id");
                        //判断是否是当前的参团人
                        UserInfo userInfo = AgentApplication.getUserInfoFrom(getContext());
                        // Only a logged-in user can match. The stored member id is compared
                        // against the row's member_id string.
                        if (AgentApplication.getUserInfoFrom(getContext()).isLoggedIn()) {
                            if (userInfo.getMemberId().equals(memberId)) {
                                isMember = true;
                            }
                        }

                        //判断是团长还是骑士
                        if (StringUtils.isNotEmpty(starter) && "no".equalsIgnoreCase(starter)) {
                            starterText.setText("熊骑士");
                        } else if (StringUtils.isNotEmpty(starter) && "yes".equalsIgnoreCase(starter)) {
                            starterText.setText("熊团长");
                        } else {
                            starterText.setText("未知");
                        }
                        String time = item.optString("start_time");
                        if (!StringUtils.isNotEmpty(time)) {
                            time = "未知";
                        }
                        timeText.setText(time);

                        membersLayout.addView(view);
                    }
                    // This button choice is made only when the member list is non-empty. The
                    // status branches below override it for statuses 0 to 3.
                    if (isMember) {
                        groupButtonTakeLayout.setVisibility(View.VISIBLE);
                        groupButtonLayout.setVisibility(View.GONE);
                    } else {
                        groupButtonTakeLayout.setVisibility(View.GONE);
                        groupButtonLayout.setVisibility(View.VISIBLE);

                    }

                }
                // Example: groupNum "5" with 3 members gives 2 still needed. More members than
                // groupNum is clamped to 0. If groupNum is not a number, the missing count stays 0;
                // unpay is parsed on its own and stays 0 if it is not a number.
                int needNumber = 0;//还差几人成团
                int needFailNumber = 0;//待支付人数
                try {
                    int fullNumber = Integer.valueOf(jsonObject.optString("groupNum"));//总共需要的人数
                    needNumber = fullNumber - (jsonArray == null ? 0 : jsonArray.length());
                    if (needNumber < 0) {
                        needNumber = 0;
                    }
                } catch (NumberFormatException e) {
                    needNumber = 0;
                }
                try {
                    needFailNumber = Integer.valueOf(jsonObject.optString("unpay"));
                } catch (NumberFormatException e) {
                }
                // Example: needNumber 2 shows "2个". When it is 0, the same view is rewritten with
                // the unpaid count instead.
                String num = needNumber + "个";

                ingNumText.setText(num);
                // A full group switches every message to the unpaid count. Example: unpay "2" puts
                // "2个" in the count view and puts the number 2 in the failure line.
                if (needNumber == 0) {
                    retryText.setText("有");
                    ingNumText.setText(needFailNumber + "个");
                    ingText.setText("小伙伴忘记付款啦！");
                    failNumText.setText("有" + needFailNumber + "个小伙伴忘记付款啦！");
                } else {
                    failNumText.setText("还差" + needNumber + "人就能用组团价买到手啦！");
                    retryText.setText("再来");
                    ingNumText.setText(needNumber + "个");
                    ingText.setText("小伙伴，大家一起组团吧！");
                }

                // Example: needNumber 2 makes the invite button text mention 2 people still
                // missing.
                String lastNum = needNumber + "人";

                toListTakeButton.setText("还差" + lastNum + "，邀请好友");


                // Status "0" is the only branch that shows the countdown layout and the two dialog
                // layouts, and it hides the join-button layout. A status outside "0" to "3"
                // matches no branch and leaves these views as they were.
                if (jsonObject.optString("status").equals("0")) {

                    statusLayout.setBackgroundResource(R.drawable.board_circle_green_bold);
                    statusText.setBackgroundResource(R.drawable.board_circle_green_normal);
                    statusText.setTextColor(0xff87D156);
                    statusText.setText("等待成团");
                    // The click reads the goodsId field at click time, so it opens the goods page
                    // for the latest loaded id.
                    marketPriceText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent _intent = new Intent();
                            _intent.setClass(GroupBuyDetailActivity.this.activity, NewGoodsDetailActivity.class);
                            _intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodsId);
                            GroupBuyDetailActivity.this.activity.startActivity(_intent);
                        }
                    });
                    ingNumText.setVisibility(View.VISIBLE);
                    retryText.setVisibility(View.VISIBLE);
                    ingText.setVisibility(View.VISIBLE);
                    failText.setVisibility(View.GONE);
                    failRedText.setVisibility(View.GONE);
                    successText.setVisibility(View.GONE);
                    statusImage.setImageResource(R.drawable.mygroup_ing);
                    failNumText.setVisibility(View.VISIBLE);
                    numImage.setVisibility(View.VISIBLE);
                    timeLayout.setVisibility(View.VISIBLE);
                    groupButtonLayout.setVisibility(View.GONE);
                    if (maskVisible) {
                        maskImage.setVisibility(View.VISIBLE);
                    } else if (!maskVisible) {
                        maskImage.setVisibility(View.GONE);
                    }

                    // Any tap on the mask hides it; nothing in this class shows it again except a
                    // new status "0" response with maskVisible set.
                    maskImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            maskImage.setVisibility(View.GONE);
                        }
                    });

                    playGoLayout.setVisibility(View.VISIBLE);
                    playToLayout.setVisibility(View.VISIBLE);

                    spaceLayout.setVisibility(View.VISIBLE);


                } else if (jsonObject.optString("status").equals("1")) {
                    statusLayout.setBackgroundResource(R.drawable.board_circle_grey_bold);
                    statusText.setBackgroundResource(R.drawable.board_circle_grey_normal);
                    statusText.setTextColor(0xffB6B6B6);
                    statusText.setText("组团失败");
                    groupButtonTakeLayout.setVisibility(View.GONE);
                    groupButtonLayout.setVisibility(View.VISIBLE);
                    marketPriceText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent _intent = new Intent();
                            _intent.setClass(activity, NewGoodsDetailActivity.class);
                            _intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodsId);
                            activity.startActivity(_intent);

                        }
                    });

                    ingNumText.setVisibility(View.GONE);
                    retryText.setVisibility(View.GONE);
                    ingText.setVisibility(View.GONE);
                    failText.setVisibility(View.VISIBLE);
                    failRedText.setVisibility(View.VISIBLE);
                    successText.setVisibility(View.GONE);
                    statusImage.setImageResource(R.drawable.mygroup_fail);
                    failNumText.setVisibility(View.VISIBLE);
                    numImage.setVisibility(View.VISIBLE);
                    timeLayout.setVisibility(View.GONE);
                    groupButtonIngLayout.setVisibility(View.GONE);
                    spaceLayout.setVisibility(View.GONE);
                } else if (jsonObject.optString("status").equals("2")) {
                    statusLayout.setBackgroundResource(R.drawable.board_circle_red_bold);
                    statusText.setBackgroundResource(R.drawable.board_circle_red_normal);
                    statusText.setTextColor(0xffF6B5C3);
                    statusText.setText("组团成功");
                    groupButtonTakeLayout.setVisibility(View.GONE);
                    groupButtonLayout.setVisibility(View.VISIBLE);
                    marketPriceText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent _intent = new Intent();
                            _intent.setClass(activity, NewGoodsDetailActivity.class);
                            _intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodsId);
                            activity.startActivity(_intent);

                        }
                    });
                    ingNumText.setVisibility(View.GONE);
                    retryText.setVisibility(View.GONE);
                    ingText.setVisibility(View.GONE);
                    failText.setVisibility(View.GONE);
                    failRedText.setVisibility(View.GONE);
                    successText.setVisibility(View.VISIBLE);
                    statusImage.setImageResource(R.drawable.mygroup_suc);
                    failNumText.setVisibility(View.GONE);
                    numImage.setVisibility(View.GONE);
                    timeLayout.setVisibility(View.GONE);
                    footLayout.setVisibility(View.GONE);
                    linesView.setVisibility(View.GONE);
                    groupButtonIngLayout.setVisibility(View.GONE);
                    spaceLayout.setVisibility(View.GONE);


                } else if (jsonObject.optString("status").equals("3")) {
                    statusLayout.setBackgroundResource(R.drawable.board_circle_grey_bold);
                    statusText.setBackgroundResource(R.drawable.board_circle_grey_normal);
                    statusText.setTextColor(0xffB6B6B6);
                    statusText.setText("团购过期");
                    groupButtonTakeLayout.setVisibility(View.GONE);
                    groupButtonLayout.setVisibility(View.VISIBLE);
                    marketPriceText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent _intent = new Intent();
                            _intent.setClass(activity, NewGoodsDetailActivity.class);
                            _intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodsId);
                            activity.startActivity(_intent);
                        }
                    });
                    statusImage.setVisibility(View.GONE);
                    numberLayout.setVisibility(View.GONE);
                    failText.setText("该团购已过期！");
                    successText.setVisibility(View.GONE);
                    failRedText.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.GONE);
                    groupButtonIngLayout.setVisibility(View.GONE);
                }

                // Both values are read as seconds and missing fields give 0. Example: end 1000 and
                // system 910 leave 90 s, which is 90000 ms. Taking both times from the server
                // keeps the device clock out of the result.
                long system_time = jsonObject.optLong("system_time");
                long end_time = jsonObject.optLong("groupbuy_end_time");
                remainingMillis = (end_time - system_time) * 1000;

                days = TimeUtils.getDays(remainingMillis);
                hours = TimeUtils.getHours(remainingMillis);
                minutes = TimeUtils.getMinutes(remainingMillis);
                seconds = TimeUtils.getSeconds(remainingMillis);


                // Handler() binds to the looper of the thread that runs onResponse. Each what=1
                // message ticks once and then redraws all four views.
                timerHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        if (msg.what == 1) {
                            tickCountdown();
                            // A countdown that has run past zero, or started negative, is pinned
                            // to all zeros.
                            if (days < 0) {
                                days = 0;
                                hours = 0;
                                minutes = 0;
                                seconds = 0;
                            }
                            //天数
                            dayText.setText(days + "");
                            // The day count is written but kept hidden, so only hours, minutes and
                            // seconds show.
                            dayText.setVisibility(View.GONE);
                            //小时
                            if (hours < 10) {
                                hourText.setText("0" + hours);
                            } else {
                                hourText.setText(hours + "");
                            }
                            //分
                            if (minutes < 10) {
                                minuteText.setText("0" + minutes);
                            } else {
                                minuteText.setText(minutes + "");
                            }
                            //秒
                            if (seconds < 10) {
                                secondText.setText("0" + seconds);
                            } else {
                                secondText.setText(seconds + "");
                            }
                            // The check runs after the tick, so the loop is told to stop when the
                            // shown time reaches 00:00:00. A passed end time is shown as zero.
                            if (days == 0 && hours == 0 && minutes == 0 && seconds == 0) {
                                timerRunning = false;
                            }

                        }
                    }
                };

                // Both sides of the image get the same value, dpToPx of a fifth of
                // AgentApplication.screenWidth, which gives a square.
                ViewGroup.LayoutParams params = groupImage.getLayoutParams();
                int pxvalue = StringUtils.dpToPx(
                        activityContext, AgentApplication.screenWidth / 5);

                params.height = params.width = pxvalue;
                //商品图片宽高为屏幕宽度的五分之一
                groupImage.setLayoutParams(params);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        /**
         * Shows the loading view through runOnUiThread so this works on whichever thread ApiClient
         * calls buildRequest. The request carries only the password.
         */
        @Override
        public ApiRequest buildRequest() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadView != null && loadView.getVisibility() == View.GONE) {
                        loadView.setVisibility(View.VISIBLE);
                    }
                }
            });

            ApiRequest request = new ApiRequest("mobileapi.groupbuy.get_groupbuy_detail");
            request.addParam("password", groupbuyPassword);
            return request;
        }
    }

    //弹出dialog
    private void showGroupBuyDialog() {
        final Dialog dialog = new Dialog(getContext(), R.style.Theme_dialog);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_group_buy_layout, null);
        View cancelView = view.findViewById(R.id.btn_cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        // The window is sized from AgentApplication's screen values passed through dpToPx: the
        // width is 20 less than screenWidth, and the height is two thirds of screenHeight plus 20,
        // dividing before multiplying.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = StringUtils.dpToPx(
                getContext(), AgentApplication.screenWidth - 20);
        lp.height = StringUtils.dpToPx(
                getContext(), AgentApplication.screenHeight / 3 * 2 + 20);
        dialog.getWindow().setAttributes(lp);
        dialog.show();
    }

    class ViewHolder {
        private ImageView avatarImage;
        private TextView memberNameText;//名字
        private TextView timeText;//时间
        private LinearLayout rowLayout;
    }

    /**
     * Only RESULT_OK for request 200, the checkout screen started by CheckoutCallback, finishes
     * the host activity. Every other result goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 200) {
            activity.finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Second step of buying: asks the server for a fast-buy checkout, then opens checkout screen
     * 406 for result 200.
     */
    class CheckoutCallback implements ApiCallback {

        private String storehouseId;

        public CheckoutCallback(String storehouseId) {
            this.storehouseId = storehouseId;
        }

        @Override
        public void onResponse(String json) {
            // Hides the spinner that AddCartCallback.buildRequest showed and that a successful add
            // left visible.
            hideLoading();
            try {
                JSONObject response = new JSONObject(json);
                if ("succ".equals(response.optString("rsp"))
                        && !response.isNull("data")) {
                    JSONObject data = response.optJSONObject("data");
                    // Missing coupon lists become "", so the extra is always a string.
                    String couponsList = data.optJSONArray("coupon_lists") != null ? data.optJSONArray("coupon_lists").toString()
                            : "";

                    // A one-entry tip array is added to data before it is passed on. Its id is the
                    // response's storehouse_id and its name is empty.
                    JSONObject object = new JSONObject();
                    object.put("tip_id", data.optString("storehouse_id"));
                    object.put("tip_name", "");
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(0, object);
                    data.put("tip", jsonArray);
                    startActivityForResult(
                            AgentActivity.newIntent(activityContext, 406)
                                    .putExtra("com.drararia.westore.EXTRA_DATA", data.toString())
                                    .putExtra("com.drararia.westore.COUPON_DATA", couponsList)
                                    .putExtra("com.drararia.westore.EXTRA_VALUE", "true"),
                            200);
                } else {
                    String res = response.isNull("data") ? "" : response
                            .optString("data");
                    // user_info_error opens a dialog whose confirm button goes to screen 400. Any
                    // other fail shows the data text as a toast, and a non-fail rsp without data
                    // does nothing.
                    if ("fail".equals(response.optString("rsp"))
                            && "user_info_error".equals(response.optString("res"))) {
                        DialogUtil.showDialog(
                                activityContext, res, "Cancel", "OK", null,
                                new StartAgentClickListener(), false, null);
                    } else if ("fail".equals(response.optString("rsp"))) {
                        Toast.makeText(activity, res, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            // The password comes from the field, but the storehouse id comes from the constructor
            // value captured when the buy button was clicked.
            showLoading();
            return new ApiRequest("mobileapi.cartgroupbuy.checkout")
                    .addParam("isfastbuy", "true")
                    .addParam("czgroupbuy", groupbuyPassword)
                    .addParam("storehouse_id", storehouseId);
        }

    }

    /**
     * First step of buying: adds the product to the group-buy cart with the values captured at
     * click time, and on success starts CheckoutCallback.
     */
    class AddCartCallback implements ApiCallback {
        private String productId;
        private String storehouseId;
        private String password;

        public AddCartCallback(String productId, String storehouseId, @Nullable String password) {
            this.productId = productId;
            this.storehouseId = storehouseId;
            this.password = password;
        }

        @Override
        public void onResponse(String json) {
            try {
                JSONObject response = new JSONObject(json);
                // With resNeedLogin true, a failure shows the server message. On success the
                // spinner stays up until CheckoutCallback hides it.
                if (handleResponse(activityContext, response, true)) {
                    ApiClient.execute(new ApiTask(), new ApiCallback[]{
                            new CheckoutCallback(storehouseId)});
                } else {
                    hideLoading();
                }
            } catch (Exception e) {
                e.printStackTrace();
                hideLoading();
                // Any parse or runtime error hides the spinner and shows a short failure toast.
                Toast.makeText(activityContext, "结算失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            showLoading();
            ApiRequest request = new ApiRequest("mobileapi.cartgroupbuy.addCart")
                    .addParam("product_id", productId);
            // TextUtils.isEmpty treats null as empty. Example: no password sends czis_groupbuy=1
            // alone, while password abc sends czis_groupbuy=2 and czgroupbuy_password=abc.
            if (TextUtils.isEmpty(password)) {
                request.addParam("czis_groupbuy", "1");
            } else {
                request.addParam("czis_groupbuy", "2")
                        .addParam("czgroupbuy_password", password);
            }

            return request;
        }
    }

    /**
     * Confirm action for the user_info_error dialog in CheckoutCallback; starts screen 400 through
     * the fragment.
     */
    class StartAgentClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startActivity(AgentActivity.newIntent(activityContext, 400));
        }
    }

    /**
     * Posted to the UI thread because the callbacks' buildRequest and onResponse call it.
     */
    private void showLoading() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Posted to the UI thread for the same reason as showLoading; both toggle the same progress
     * bar.
     */
    private void hideLoading() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingBar.setVisibility(View.GONE);
            }
        });
    }

    class IntroCallback implements ApiCallback {

        private boolean autoLoad = true;//加载图文默认为true
        /**
         * Stays empty when built with the one-argument constructor, and then buildRequest sends no
         * product_id.
         */
        private String productId = "";//货品Id

        public IntroCallback(boolean autoLoad) {
            this.autoLoad = autoLoad;
        }

        public IntroCallback(boolean autoLoad, String productId) {
            this.autoLoad = autoLoad;
            this.productId = productId;
        }

        @Override
        public void onResponse(String json) {

            try {
                JSONObject response = new JSONObject(json);
                // A successful response with a non-null wapintro is loaded as HTML with the shop
                // base URL, so relative links in it resolve. Every other outcome, including a
                // parse error, hides the data view and shows the empty text.
                if (ApiClient.checkResponse(activityContext, response)) {
                    introJson = response.optJSONObject("data");
                    if (!introJson.isNull("wapintro")) {
                        introWebView
                                .loadDataWithBaseURL(
                                        "http://www.shop.example/index.php/",
                                        introJson.optString("wapintro"),
                                        "text/html", "utf8", "");
                    } else {
                        dataLayout.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                    }
                } else {
                    dataLayout.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                dataLayout.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public ApiRequest buildRequest() {
            // goodsId is read from the outer field when the request is built, so it reflects the
            // value DetailCallback stored just before sending it.
            ApiRequest request = new ApiRequest("mobileapi.goods.get_wapintro_and_faq");
            request.addParam("goods_id", goodsId);
            request.addParam("platform", "android");
            if (StringUtils.isNotEmpty(productId)) {
                request.addParam("product_id", productId);
            }
            return request;
        }
    }
}
