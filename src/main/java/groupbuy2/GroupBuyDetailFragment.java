/*
 * Shows a group-buy product detail page inside a pull-to-refresh scroll view, with a live
 * countdown to the deal's end. onViewCreated binds the views, starts a GoodsDetailTask for the
 * goods id taken from the host activity's intent, and starts a background thread that ticks once a
 * second. GoodsDetailTask.onResponse stores the response "data" in goodsInfo, notifies the loaded
 * listener and calls bindGoodsDetail, which fills the texts, picks the state labels and builds
 * countdownHandler; from then on the thread's messages reach that handler, which steps the
 * days/hours/minutes/seconds fields through tickCountdown and redraws them. A pull-up or the intro
 * button asks the GoodDetailTabs listener to select tab 1, and the price alert icon adds or
 * removes a cheap-price warning on the server, with cheapWarn tracking the result.
 */
package groupbuy2;

import android.annotation.SuppressLint;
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
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment2;
import com.drararia.westore.TimeUtils;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.gooddetail.GoodDetailTabs;
import com.drararia.westore.ui.AlertPopup;
import com.drararia.westore.ui.CustomViewPager;
import com.drararia.westore.ui.ViewPagerIndicator;
import com.drararia.westore.ui.pullableview.DetailMainPullToRefreshLayout;
import com.drararia.westore.ui.pullableview.Pullable;
import com.drararia.westore.ui.pullableview.PullableNoDownScrollView;

import adapter.FragmentListAdapter;
import adapter.FragmentListPagerAdapter;
import adapter.ItemFragmentPagerAdapter;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

import app.model.StringUtils;

import session.AppSession;

import goodsdetail.BigImageFragment;
import goodsdetail.BrandLinkFragment;
import goodsdetail.GoodsGridFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 团购详情
 */
public class GroupBuyDetailFragment extends BaseFragment2 implements DetailMainPullToRefreshLayout.PullRefreshListener,
        PullableNoDownScrollView.ScrollViewListener, Pullable {
    protected WeakReference<View> rootViewRef;

    private TextView groupsSucText;
    private TextView limitText;
    private TextView waitStateText;
    private TextView state1Text;
    private TextView okStateText;
    private TextView endStateText;
    private TextView groupsImage1;
    private TextView freeMailText;

    private TextView joinMessage;
    private TextView dayText;
    private TextView hourText;
    private TextView minuteText;
    private TextView secondText;


    private int itemCount;
    private int spareCount;
    private long createTime;
    private long updateTime;


    /**
     * Time left in milliseconds, set once per bind from the server's end and current times in
     * seconds; e.g. end 1700 and system time 1000 give 700000. The ticks do not change it, so it
     * tells whether the deal had already ended when the detail was loaded.
     */
    private long countdownMillis;
    /**
     * Countdown parts, first split from countdownMillis by TimeUtils, then counted down by
     * tickCountdown; days drops below zero once every part has run out, and the handler clamps
     * that to all zeros.
     */
    private int days;
    private int hours;
    private int minutes;
    private int seconds;


    /**
     * Tab host; selectTab(1) is called on pull-up and from the intro button.
     */
    private GoodDetailTabs detailListener = null;
    private LayoutInflater inflater = null;

    private DetailMainPullToRefreshLayout refreshLayout = null;
    private TextView loadStateText = null;

    /**
     * Holds the detail "data" object; onCreateView starts it as an empty object so lookups made
     * before the response arrive find no keys instead of a null field.
     */
    private JSONObject goodsInfo = null;
    /**
     * The "czgroupbuy_state" object whose "state" string chooses which status labels
     * bindGoodsDetail shows.
     */
    private JSONObject groupState = null;

    /**
     * The application's session object, used to load images here and handed to each grid and brand
     * page fragment.
     */
    private AppSession imageLoader = null;

    private ImageView bigImage = null;
    private ItemFragmentPagerAdapter imageAdapter = null;
    private List<BigImageFragment> imageList = null;

    private TextView priceText = null;

    private PullableNoDownScrollView scrollView = null;
    private TextView goodsNameText = null;
    private TextView briefText = null;

    private LinearLayout goodsInfoLayout = null;
    private TextView infoLabel = null;

    private LinearLayout giftsLayout = null;
    private LinearLayout couponsLayout = null;
    private LinearLayout commentLayout = null;
    private LinearLayout feeLayout = null;

    private TextView descriptionText = null;
    private ImageView toggleIcon = null;

    /**
     * Description state passed to toggleBrief, which stores its inverse after each click.
     */
    private boolean expanded = false;


    private ImageView shareIcon = null;

    private TextView unusedText1 = null;

    private TextView unusedText2 = null;

    private CustomViewPager rateViewPager = null;
    private LinearLayout rateLayout = null;
    private FragmentListPagerAdapter rateAdapter = null;
    private List<Fragment> rateFragments = null;


    private ImageView unusedIcon = null;

    private TextView unusedText3 = null;

    private CustomViewPager brandViewPager = null;
    private FragmentListAdapter brandAdapter = null;
    private List<Fragment> brandFragments = null;
    private LinearLayout brandLayout = null;

    private OnDetailLoadedListener detailLoadedListener = null;

    private ImageView priceAlertIcon = null;
    private TextView unusedText4 = null;

    /**
     * Whether a cheap-price warning is set for this product; the price alert click reads it to
     * pick add or remove. It is set from "cheap_warn" on load and changed only after the server
     * accepts an add or cancel request.
     */
    private boolean cheapWarn = false;

    /**
     * Told on every scroll change whether the scroll offset is past the screen-width threshold.
     */
    private ScrollThresholdListener scrollListener = null;
    /**
     * The bindSections method declares a local of the same name, which hides this field there.
     */
    private int pageSize = 2;
    private ViewPagerIndicator unusedIndicator = null;
    private ViewPagerIndicator rateIndicator = null;
    private ViewPagerIndicator brandIndicator = null;

    private LinearLayout extraLayout = null;

    /**
     * openItemDetail opens the comment page only when this is at least 1.
     */
    private int commentCount = 0;

    /**
     * Loading cover, made visible by showLoading when a detail request is built and hidden again
     * by hideLoading when its response is handled.
     */
    private RelativeLayout emptyView = null;

    private ImageView introButton = null;


    // 构造函数
    public GroupBuyDetailFragment() {
    }

    /**
     * Android re-creates fragments through the no-argument constructor, so the listener passed
     * here is not restored then; setDetailListener can supply it again.
     */
    @SuppressLint("ValidFragment")
    public GroupBuyDetailFragment(GoodDetailTabs listener) {
        detailListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout params are not applied to the root
        // view.
        View layout = inflater.inflate(R.layout.fragment_groups_main, null);

        // The goods id is later sent as "goods_id" by GoodsDetailTask.buildRequest.
        goodsId = getActivity().getIntent().getStringExtra("com.drararia.westore.EXTRA_CLASS_ID");
        goodsInfo = new JSONObject();

        imageLoader = ((AgentApplication) activity.getApplication()).getAppSession();
        this.inflater = LayoutInflater.from(activity);

        return layout;
    }

    public void setDetailLoadedListener(OnDetailLoadedListener listener) {
        detailLoadedListener = listener;
    }

    /**
     * Does nothing before onViewCreated has bound scrollView.
     */
    public void scrollToTop() {
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Returns 0 until scrollView has been bound.
     */
    public float getScrollPosition() {
        if (scrollView != null) {
            return scrollView.getScrollY();
        }
        return 0f;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshLayout = (DetailMainPullToRefreshLayout) view.findViewById(R.id.refresh_view);
        // This fragment is both the refresh callback and the status listener that swaps the
        // pull-up hint text.
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setChangeStatusListener(this);

        scrollView = (PullableNoDownScrollView) view.findViewById(R.id.scroll_view);
        scrollView.setScrollViewListener(this);

        loadStateText = (TextView) view.findViewById(R.id.loadstate);
        loadStateText.setText("上拉查看图文详情");

        // 详情跳转按钮
        introButton = (ImageView) view.findViewById(R.id.btn_go_to_intro);
        // Clicks on this button and on the price alert icon go to onClick, which switches on the
        // view id.
        introButton.setOnClickListener(this);

        // 处理商品大图
        bigImage = (ImageView) view.findViewById(R.id.vp_big_image);
        // The image is sized to a 16:9 box with integer division: a width of 1080 gives 1080 / 16
        // = 67, then 67 * 9 = 603 in height.
        int width = StringUtils.dpToPx(activity, AgentApplication.screenWidth);
        int height = width / 16 * 9;
        ViewGroup.LayoutParams layoutParams3 = bigImage.getLayoutParams();
        layoutParams3.width = width;
        layoutParams3.height = height;
        bigImage.setLayoutParams(layoutParams3);

        imageList = new ArrayList<>();
        imageAdapter = new ItemFragmentPagerAdapter(getChildFragmentManager(), imageList);

        // 商品价格
        priceText = (TextView) view.findViewById(R.id.tv_price);

        goodsNameText = (TextView) view.findViewById(R.id.tv_goods_name);
        briefText = (TextView) view.findViewById(R.id.groups_brief);

        giftsLayout = (LinearLayout) view.findViewById(R.id.ll_gifts);

        // 团购星级
        rateViewPager = (CustomViewPager) view.findViewById(R.id.vp_rate);
        rateFragments = new ArrayList<Fragment>();
        rateAdapter = new FragmentListPagerAdapter(getChildFragmentManager(), rateFragments);
        rateViewPager.setNestParent(refreshLayout);
        rateViewPager.setAdapter(rateAdapter);

        // 品牌关联
        brandViewPager = (CustomViewPager) view.findViewById(R.id.vp_brand_link);
        brandFragments = new ArrayList<Fragment>();
        brandAdapter = new FragmentListAdapter(getChildFragmentManager(), brandFragments);
        brandViewPager.setAdapter(brandAdapter);

        brandLayout = (LinearLayout) view.findViewById(R.id.ll_brand_main);

        priceAlertIcon = (ImageView) view.findViewById(R.id.tv_price_alert);
        priceAlertIcon.setOnClickListener(this);


        rateIndicator = (ViewPagerIndicator) view.findViewById(R.id.vp_rate_indicator);
        brandIndicator = (ViewPagerIndicator) view.findViewById(R.id.vp_brand_link_indicator);

        rateLayout = (LinearLayout) view.findViewById(R.id.ll_rate);

        emptyView = (RelativeLayout) view.findViewById(R.id.empty_view);
        // Hidden at first; buildRequest shows it once the detail request starts.
        emptyView.setVisibility(View.GONE);

        groupsSucText = (TextView) view.findViewById(R.id.num_groups_suc);
        limitText = (TextView) view.findViewById(R.id.num_limit);
        waitStateText = (TextView) view.findViewById(R.id.state);
        state1Text = (TextView) view.findViewById(R.id.state1);
        okStateText = (TextView) view.findViewById(R.id.state2);
        endStateText = (TextView) view.findViewById(R.id.state3);
        joinMessage = (TextView) view.findViewById(R.id.join_group_message);
        groupsImage1 = (TextView) view.findViewById(R.id.groups_image1);
        freeMailText = (TextView) view.findViewById(R.id.groups_image2);
        dayText = (TextView) view.findViewById(R.id.day);
        hourText = (TextView) view.findViewById(R.id.hour);
        minuteText = (TextView) view.findViewById(R.id.minute);
        secondText = (TextView) view.findViewById(R.id.second);
        timeLastLayout = (LinearLayout) view.findViewById(R.id.time_last);
        // The request is started before the countdown thread. The thread sleeps one second before
        // its first message, but countdownHandler exists only once bindGoodsDetail has run for a
        // response.
        ApiClient.execute(new ApiTask(), new GoodsDetailTask(true));
        startCountdown();
    }

    public void setDetailListener(GoodDetailTabs listener) {
        detailListener = listener;
    }

    @Override
    public void createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    }

    @Override
    public void handleMessage2(int msgTag, Message msg) {
    }

    @Override
    public void onPullDown(DetailMainPullToRefreshLayout pullToRefreshLayout) {
        // A pull-down loads nothing; it only ends the refresh gesture.
        refreshLayout.finishRefresh(0);
    }

    @Override
    public void onPullUp(DetailMainPullToRefreshLayout pullToRefreshLayout) {
        // Without a tab listener a pull-up does nothing; with one, the load-more state is closed
        // and tab 1 is selected.
        if (detailListener != null) {
            refreshLayout.finishLoadMore(2);
            detailListener.selectTab(1);
        }
    }

    @Override
    public void showPullUpHint() {
        loadStateText.setText("上拉查看图文详情");
    }

    @Override
    public void showReleaseHint() {
        loadStateText.setText("释放查看图文详情");
    }


    // ScrollView滚动监听
    @Override
    public void onScrollChanged(PullableNoDownScrollView scrollView, int x, int y, int oldx, int oldy) {
        // The threshold is the same screen-width value used for the big image's width. With 1080,
        // y = 1100 calls onPastThreshold and y = 1080 calls onBelowThreshold, because the test is
        // strictly greater. The listener hears every scroll change, so it gets repeated calls in
        // the same state.
        int hasDone = StringUtils.dpToPx(activity, AgentApplication.screenWidth);

        if (scrollListener != null) {
            if (y > hasDone) {
                scrollListener.onPastThreshold();
            } else {
                scrollListener.onBelowThreshold();
            }
        }
    }

    public void setScrollThresholdListener(ScrollThresholdListener listener) {
        scrollListener = listener;
    }

    private LinearLayout timeLastLayout;

    //显示商品详情
    private void bindGoodsDetail() {
        String image = goodsInfo.optString("czgroupbuy_pic_url");
        imageLoader.displayImage(bigImage, image);
        goodsNameText.setText(goodsInfo.optString("title"));
        briefText.setText(goodsInfo.optString("brief"));
        Double price = 0.0;
        // The price field must hold numeric text, because Double.valueOf throws on anything else.
        price = Double.valueOf(goodsInfo.optString("czgroupbuy_price"));
        priceText.setText(StringUtils.formatPrice(price));
        groupsSucText.setText(goodsInfo.optString("czgroupbuy_num") + "人");
        groupState = goodsInfo.optJSONObject("czgroupbuy_state");
        // Each state shows a different mix of labels. "end" shows the end label and the ended
        // message. "wait" shows only the wait label. "join" hides every label and says the group
        // has not started. "ok" shows the formed label and message. Any other value hides all four
        // labels.
        if ("end".equals(groupState.optString("state"))) {
            waitStateText.setVisibility(View.GONE);
            state1Text.setVisibility(View.GONE);
            okStateText.setVisibility(View.GONE);
            endStateText.setVisibility(View.VISIBLE);
            joinMessage.setVisibility(View.VISIBLE);
            joinMessage.setText("该团已经结束，先逛逛其他团购吧~");
        } else if ("wait".equals(groupState.optString("state"))) {
            waitStateText.setVisibility(View.VISIBLE);
            state1Text.setVisibility(View.GONE);
            okStateText.setVisibility(View.GONE);
            endStateText.setVisibility(View.GONE);
        } else if ("join".equals(groupState.optString("state"))) {
            waitStateText.setVisibility(View.GONE);
            state1Text.setVisibility(View.GONE);
            okStateText.setVisibility(View.GONE);
            endStateText.setVisibility(View.GONE);
            joinMessage.setVisibility(View.VISIBLE);
            joinMessage.setText("该团暂未开始");
        } else if ("ok".equals(groupState.optString("state"))) {
            waitStateText.setVisibility(View.GONE);
            state1Text.setVisibility(View.GONE);
            okStateText.setVisibility(View.VISIBLE);
            endStateText.setVisibility(View.GONE);
            joinMessage.setVisibility(View.VISIBLE);
            joinMessage.setText("该团已经成团");
        } else {
            waitStateText.setVisibility(View.GONE);
            state1Text.setVisibility(View.GONE);
            okStateText.setVisibility(View.GONE);
            endStateText.setVisibility(View.GONE);
        }
        // Only "wait" shows how many people are still needed, the target minus those joined; e.g.
        // a target of 10 with a count of 7 shows "还差3人成团！".
        if ("wait".equals(groupState.optString("state"))) {
            Long outSkillNum = goodsInfo.optLong("czgroupbuy_num");
            Long skillNum = groupState.optLong("count");
            Long gettingNum = outSkillNum - skillNum;
            limitText.setText("还差" + gettingNum + "人成团！");
        } else {
            limitText.setVisibility(View.GONE);
        }

        // The description badge appears only when "czgroupbuy_desc" is non-empty.
        if (!"".equals(goodsInfo.optString("czgroupbuy_desc"))) {
            groupsImage1.setVisibility(View.VISIBLE);
            groupsImage1.setText(goodsInfo.optString("czgroupbuy_desc"));
        } else {
            groupsImage1.setVisibility(View.GONE);

        }

        // The free-mail badge appears only for the exact value "yes".
        if ("yes".equals(goodsInfo.optString("czgroupbuy_is_free_mail"))) {
            freeMailText.setVisibility(View.VISIBLE);
        } else {
            freeMailText.setVisibility(View.GONE);
        }
        Long endTime = goodsInfo.optLong("czgroupbuy_end");
        Long systemTime = goodsInfo.optLong("system_time");
        // The remaining time is measured against the server's "system_time" from the same
        // response, not the device clock, and converted from seconds to milliseconds.
        countdownMillis = (endTime - systemTime) * 1000;
        days = TimeUtils.getDays(countdownMillis);
        hours = TimeUtils.getHours(countdownMillis);
        minutes = TimeUtils.getMinutes(countdownMillis);
        seconds = TimeUtils.getSeconds(countdownMillis);


        // A Handler made with no Looper argument binds to the calling thread's Looper, so these
        // view updates run on the thread that handled the response. A later reload replaces it,
        // and the running thread then posts to the new one.
        countdownHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        // The tick is applied before the clamp, so once the borrow chain drives
                        // days below zero, all four fields show zero.
                        tickCountdown();
                        if (days < 0) {
                            days = 0;
                            hours = 0;
                            minutes = 0;
                            seconds = 0;
                        }
                        dayText.setText(days + "");
                        hourText.setText(hours + "");
                        minuteText.setText(minutes + "");
                        secondText.setText(seconds + "");
                        // A deal that had ended when loaded hides the timer row and stops the
                        // posting loop.
                        if (countdownMillis < 0) {
                            countingDown = false;
                            timeLastLayout.setVisibility(View.GONE);
                        } else {
                            timeLastLayout.setVisibility(View.VISIBLE);
                        }
                        // Clears the loop flag when the display reaches zero. The background
                        // thread stops posting once it next checks the flag.
                        if (days == 0 && hours == 0 && minutes == 0 && seconds == 0) {
                            countingDown = false;
                        }
                        break;
                }

            }
        };
    }

    /**
     * Fills the sections that need the "item" object and returns at once when it is absent. It
     * then builds the goods info rows, the rate pages and the brand pages, and reads "cheap_warn".
     */
    @SuppressLint("SetTextI18n")
    private void bindSections() {
        JSONObject item = goodsInfo.optJSONObject("item");
        if (null == item) {
            return;
        }
        JSONArray info = goodsInfo.optJSONArray("goods_info");
        if (info != null && info.length() > 0) {
            // Old rows are removed first so that a repeat bind does not add them twice.
            goodsInfoLayout.removeAllViews();
            for (int in = 0; in < info.length(); ++in) {
                View layout = inflater.inflate(R.layout.layout_goods_info, null);
                JSONObject infoitem = info.optJSONObject(in);
                TextView goodsContent = (TextView) layout.findViewById(R.id.tv_group_content);
                goodsContent.setText(infoitem.optString("group_content"));
                goodsInfoLayout.addView(layout);
            }
        }
        JSONObject rates = goodsInfo.optJSONObject("rate");

        if (rates != null) {
            JSONArray rateItems = rates.optJSONArray("items");
            if (rateItems != null && rateItems.length() > 0) {
                // At most 16 rate items are used, four to a page, with the page count rounded up;
                // e.g. 10 items give 10 / 4 + 1 = 3 pages holding 4, 4 and 2.
                int totalNum = (rateItems.length() > 16 ? 16 : rateItems.length());
                int pageSize = (totalNum % 4 == 0) ? totalNum / 4 : totalNum / 4 + 1;
                List<Fragment> pages = new ArrayList<Fragment>();
                for (int i = 0; i < pageSize; i++) {
                    List<JSONObject> items = new ArrayList<JSONObject>();
                    for (int j = 0; j < 4; j++) {
                        // Stops filling the last page early when it is only partly full.
                        if (i * 4 + j >= totalNum) {
                            break;
                        }
                        JSONObject rateItem = rateItems.optJSONObject(i * 4 + j);
                        items.add(rateItem);
                    }
                    GoodsGridFragment f = new GoodsGridFragment(items, imageLoader);
                    pages.add(f);
                }

                if (pages.size() > 0) {
                    rateLayout.setVisibility(View.VISIBLE);
                    rateAdapter.setFragments(pages);
                    rateIndicator.setCount(pages.size());
                    // Keeps the dot indicator in step with the page the user swipes to.
                    rateViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                        @Override
                        public void onPageSelected(int arg0) {
                            rateIndicator.setSelected(arg0);
                        }

                        @Override
                        public void onPageScrolled(int arg0, float arg1, int arg2) {
                        }

                        @Override
                        public void onPageScrollStateChanged(int arg0) {
                        }
                    });
                } else {
                    rateLayout.setVisibility(View.GONE);
                }
            } else {
                rateLayout.setVisibility(View.GONE);
            }
        } else {
            rateLayout.setVisibility(View.GONE);
        }


        JSONObject brandLink = goodsInfo.optJSONObject("brand_link");
        if (brandLink != null) {
            JSONArray brands = brandLink.optJSONArray("brand");
            if (brands != null && brands.length() > 0) {
                // The shared fragment list is cleared and refilled with one page per brand entry
                // before the adapter and indicator are updated.
                brandFragments.clear();
                for (int i = 0; i < brands.length(); i++) {
                    JSONObject brand = brands.optJSONObject(i);
                    BrandLinkFragment f = new BrandLinkFragment(brand, imageLoader);
                    brandFragments.add(f);
                }
                brandAdapter.setFragments(brandFragments);
                brandIndicator.setCount(brandFragments.size());
                brandViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageSelected(int arg0) {
                        brandIndicator.setSelected(arg0);
                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int arg0) {
                    }
                });
                brandLayout.setVisibility(View.VISIBLE);
            } else {
                brandLayout.setVisibility(View.GONE);
            }
        } else {
            brandLayout.setVisibility(View.GONE);
        }

        cheapWarn = goodsInfo.optBoolean("cheap_warn", false);

        emptyView.setVisibility(View.GONE);
    }

    private String goodsId;

    /**
     * Repeats the initial request. Its response rebinds the views and restarts the countdown
     * values from the new server times.
     */
    public void loadDetail() {
        ApiClient.execute(new ApiTask(), new GoodsDetailTask(true));
    }

    // 商品详情接口任务类
    class GoodsDetailTask implements ApiCallback {

        /**
         * Each call site in this class passes true.
         */
        private boolean loadingEnabled = true;

        public GoodsDetailTask(boolean enableLoading) {
            loadingEnabled = enableLoading;
        }

        @Override
        public void onResponse(String response) {
            onPageHidden();
            try {
                JSONObject jsonObject = new JSONObject(response);
                // When checkResponse rejects the reply, nothing is bound, but the loading cover is
                // still hidden below.
                if (ApiClient.checkResponse(activity, jsonObject)) {
                    goodsInfo = jsonObject.optJSONObject("data");
                    if (detailLoadedListener != null) {
                        // The listener hears of the load before the views are filled from the new
                        // data.
                        detailLoadedListener.onDetailLoaded();
                    }
                    bindGoodsDetail();
                    cheapWarn = goodsInfo.optBoolean("cheap_warn", false);

                }
                // The cover is hidden both after handling the response and after a JSON parse
                // failure.
                hideLoading();
            } catch (JSONException e) {
                e.printStackTrace();
                hideLoading();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            // Shows the loading cover before the request is built; onResponse hides it again.
            showLoading();
            return new ApiRequest("mobileapi.groupbuy.get_goods_detail")
                    .addParam("goods_id", goodsId);
        }
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tv_fee_msg:
                showTaxDialog();
                break;
            case R.id.ll_coupons_main:
                openStorehouse();
                break;
            case R.id.rl_comment_title:
                openItemDetail();
                break;
            case R.id.btn_go_to_intro:
                detailListener.selectTab(1);
                break;
            case R.id.btn_see_all_viewpoint:
                // Passes the state before the click; toggleBrief stores its inverse.
                toggleBrief(expanded);
                break;
            case R.id.tv_price_alert:
                // Picks the request from the last state the server confirmed, since cheapWarn
                // changes only in the callbacks.
                if (cheapWarn) {
                    removeCheapWarn();
                } else {
                    addCheapWarn();
                }
                break;
            default:
                // Unmatched ids go to the base class handler.
                super.onClick(v);
                break;
        }
    }

    /**
     * Opens AgentActivity screen 149 with the item's "iid", but only when "item" exists and
     * commentCount is at least 1.
     */
    private void openItemDetail() {
        JSONObject item = goodsInfo.optJSONObject("item");
        if (item == null) {
            return;
        }
        if (commentCount < 1) {
            return;
        }
        activity.startActivity(AgentActivity.newIntent(activity, 149)
                .putExtra("com.drararia.westore.EXTRA_VALUE", item.optString("iid")));
    }

    private void openStorehouse() {
        JSONObject item = goodsInfo.optJSONObject("item");

        if (item == null) {
            return;
        }

        // isNull also rejects a JSON null, for which optString would return the text "null"; an
        // empty id is rejected too.
        if (item.isNull("storehouse_id") || TextUtils.isEmpty(item.optString("storehouse_id"))) {
            return;
        }

        activity.startActivity(AgentActivity.newIntent(activity, 150)
                .putExtra("com.drararia.westore.EXTRA_VALUE", item.optString("storehouse_id")));
    }

    /**
     * The argument is the state before the click. When true, the text animates to its full line
     * count and the minus icon is shown; when false, it animates to two lines and the plus icon is
     * shown. With a line height of 40, 6 lines and a current height of 80, true gives a delta of
     * 240 - 80 = 160, so the height grows from 80 to 240 over 200 ms.
     */
    private void toggleBrief(boolean isExpanded) {
        final TextView toggle = descriptionText;
        if (toggle == null) {
            return;
        }
        expanded = !isExpanded;
        final boolean inflating = isExpanded;
        // Cancels any running toggle, so the new animation starts from the height the view has
        // now.
        toggle.clearAnimation();
        // The start height is captured once, so every frame works from the same base: height +
        // delta * interpolatedTime.
        final int height = toggle.getHeight();
        final int delta = inflating ?
                toggle.getLineHeight() * toggle.getLineCount() - height
                : toggle.getLineHeight() * 2 - height;
        if (inflating) {
            toggleIcon.setImageResource(R.drawable.icon_minus);
        } else {
            toggleIcon.setImageResource(R.drawable.icon_plus);
        }
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                descriptionText.setHeight((int) (height + delta * interpolatedTime));
            }
        };
        animation.setDuration(200);
        toggle.startAnimation(animation);
    }


    private void addCheapWarn() {
        String productId = null;
        // The isNull check skips a missing id or a JSON null, and the empty-string check below
        // then skips the request entirely.
        if (goodsInfo != null && !goodsInfo.isNull("product_id")) {
            productId = goodsInfo.optString("product_id");
        }
        if (!TextUtils.isEmpty(productId)) {
            ApiClient.execute(new ApiTask(), new AddCheapWarnTask(productId));
        }
    }


    private void removeCheapWarn() {
        String productId = null;
        if (goodsInfo != null && !goodsInfo.isNull("product_id")) {
            productId = goodsInfo.optString("product_id");
        }

        if (!TextUtils.isEmpty(productId)) {
            ApiClient.execute(new ApiTask(), new CancelCheapWarnTask(productId));
        }
    }


    /**
     * Sends the add request for one product id and sets cheapWarn only when checkResponse accepts
     * the reply.
     */
    class AddCheapWarnTask implements ApiCallback {
        String productId;

        public AddCheapWarnTask(String pid) {
            productId = pid;
        }

        @Override
        public void onResponse(String rsp) {
            try {
                JSONObject json = new JSONObject(rsp);
                if (ApiClient.checkResponse(activity, json)) {
                    json.optJSONObject("data");
                    cheapWarn = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            return new ApiRequest("mobileapi.member.add_cheap_warn").addParam("product_id", productId);
        }

    }


    /**
     * Sends the delete request; on an accepted reply it clears cheapWarn and shows a success
     * toast, and on a parse failure it shows a failure toast.
     */
    class CancelCheapWarnTask implements ApiCallback {
        String productId;

        public CancelCheapWarnTask(String pid) {

            productId = pid;
        }

        @Override
        public void onResponse(String rsp) {
            try {
                JSONObject json = new JSONObject(rsp);
                if (ApiClient.checkResponse(activity, json)) {
                    cheapWarn = false;
                    Toast.makeText(activity, "取消提醒成功", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity, "订阅提醒失败", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            return new ApiRequest("mobileapi.member.delete_cheap_warn").addParam("product_id", productId);
        }

    }


    /**
     * Shows the item's "cess" text in a popup anchored at the bottom center of the refresh layout;
     * it does nothing without an "item" object.
     */
    private void showTaxDialog() {
        if (goodsInfo != null && !goodsInfo.isNull("item")) {
            JSONObject item = goodsInfo.optJSONObject("item");
            if (item != null) {
                String cess = item.optString("cess");
                AlertPopup alertPopup = new AlertPopup(activity, "税费", cess);
                alertPopup.showAtLocation(refreshLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        }
    }

    /**
     * Returns the fragment's own object rather than a copy: empty before the first response, and
     * null if that response had no "data" object.
     */
    public JSONObject getGoodsInfo() {
        return goodsInfo;
    }

    @Override
    public void onPullComplete() {
    }

    /**
     * Called after a response passes checkResponse and before the views are filled.
     */
    public interface OnDetailLoadedListener {
        void onDetailLoaded();
    }

    /**
     * Receives the scroll state relative to the screen-width threshold used in onScrollChanged.
     */
    public interface ScrollThresholdListener {

        void onPastThreshold();

        void onBelowThreshold();

    }

    /**
     * Assigned only in bindGoodsDetail, so it is null until the first detail response has been
     * bound.
     */
    private Handler countdownHandler;
    /**
     * Loop flag for the countdown thread: set true in startCountdown and cleared by the handler
     * when time runs out.
     */
    private boolean countingDown = true;
    /**
     * The loop keeps running only while this field still points at its own thread, so clearing or
     * replacing it stops the old loop; volatile makes that write visible to the loop thread.
     */
    private volatile Thread countdownThread;

    @Override
    public void onDestroyView() {
        // Stops the posting loop at its next check, within about a second; messages already queued
        // still reach the handler.
        countdownThread = null;
        super.onDestroyView();
    }

    // 每秒发送一次消息刷新倒计时
    private void startCountdown() {
        // Reset to true so a restart runs even after the handler cleared the flag.
        countingDown = true;
        countdownThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs from onViewCreated until the handler clears countingDown or the view is
                // destroyed. Each pass sleeps one second, then posts message 1 to
                // countdownHandler, which is built in bindGoodsDetail.
                while (countingDown && countdownThread == Thread.currentThread()) {
                    try {
                        Thread.sleep(1000);
                        // Message.obtain takes a message from the shared pool instead of
                        // allocating a new one each second.
                        Message message = Message.obtain();
                        message.what = 1;
                        countdownHandler.sendMessage(message);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }
        });
        countdownThread.start();
    }

    /**
     * Subtracts one second and borrows upward: 1d 0:00:00 becomes 0d 23:59:59. From 0d 0:00:00 it
     * gives days = -1 with 23:59:59, which the handler then clamps to zeros.
     */
    private void tickCountdown() {
        seconds--;
        if (seconds < 0) {
            minutes--;
            seconds = 59;
            if (minutes < 0) {
                minutes = 59;
                hours--;
                if (hours < 0) {
                    hours = 23;
                    days--;
                }
            }
        }
    }

    /**
     * runOnUiThread runs the action at once when called on the UI thread and posts it otherwise,
     * so this is safe to call from a request-building thread.
     */
    private void showLoading() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                emptyView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideLoading() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                emptyView.setVisibility(View.GONE);
            }
        });
    }

}
