/*
 * Shows a goods item's web intro and FAQ in two tabs, plus a grid of related goods, inside a
 * pull-to-refresh layout. onCreateView reuses or inflates the layout and reads the goods id from
 * the activity's intent. onViewCreated wires the tabs and web views and sends the
 * mobileapi.goods.get_wapintro_and_faq request, which loadDetail can send again with a product id.
 * GoodsIntroCallback builds that request and, on response, fills detailData and rateArray, loads
 * the intro HTML and the FAQ URL, and shows the empty view when content is missing. The tab
 * listener and the callback share selectedTab and detailData to choose between the data view and
 * the empty view, and links clicked in either web view go to UrlRouteClient, which opens app
 * screens instead.
 */
package groupbuy2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment2;
import com.drararia.westore.activity.gooddetail.GoodDetailTabs;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;
import com.drararia.westore.ui.CustomGridView;
import com.drararia.westore.ui.pullableview.DetailSubPullToRefreshLayout;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

import app.model.StringUtils;

import session.AppSession;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：商品详情页
 */
public class GoodsIntroFragment extends BaseFragment2 implements
        DetailSubPullToRefreshLayout.PullRefreshListener {
    private GoodDetailTabs detailListener = null; // 标签页监听接口
    private DetailSubPullToRefreshLayout refreshLayout = null; // 刷新布局
    private String goodsId; // 商品ID
    private WebView introWebView = null; // 商品介绍
    private WebView faqWebView = null; // 常见问题
    private LinearLayout tabGroup = null; // 标签组布局
    private LinearLayout faqTab = null; // 常见问题按钮
    private LinearLayout introTab = null; // 商品介绍按钮
    private TextView introTabText = null; // 商品介绍文字
    private TextView faqTabText = null; // 常见问题文字
    private View introTabIndicator = null; // 商品介绍选中状态
    private View faqTabIndicator = null; // 常见问题选中状态
    /**
     * Starts as introTab in onViewCreated; the response callback reads it to decide whether a
     * missing wapintro or faq should hide the data view.
     */
    private LinearLayout selectedTab = null; // 选中的标签页
    /**
     * Reset to an empty object on each onCreateView, then replaced by the response's data object,
     * which can be null; every reader checks for null first.
     */
    private JSONObject detailData = null; // 商品详情信息
    private LinearLayout dataView = null; // 数据视图
    private TextView emptyView = null; // 无数据视图
    private LinearLayout introContainer = null; // 图文详情
    private CustomGridView seeAgainGrid = null; // 再看看商品列表
    private MediaController mediaController = null; // 视频播放控制器
    private List<JSONObject> seeAgainList = null; // 商品列表
    private LayoutInflater inflater = null;
    private AppSession appConfig = null; // 应用配置
    /**
     * Backs the see-again grid, not seeAgainList. It is replaced by the response's rate array,
     * which optJSONArray returns as null when absent, so the adapter treats null as zero rows.
     */
    private JSONArray rateArray = new JSONArray();
    private DisplayImageOptions imageOptions = null;
    private SeeAgainAdapter seeAgainAdapter = null;
    private Button goToWebButton;
    /**
     * These three are written on every link click in a web view and read only within
     * UrlRouteClient.
     */
    private String currentUrl;
    private String urlQuery;
    private String categoryId;

    public GoodsIntroFragment() {
    }

    /**
     * The framework recreates fragments through the no-argument constructor, so a listener passed
     * here is lost on recreation; setDetailListener can supply it again.
     */
    @SuppressLint("ValidFragment")
    public GoodsIntroFragment(GoodDetailTabs listener) {
        detailListener = listener;
    }

    /**
     * Holds the inflated layout weakly, so the same view can be returned when the fragment's view
     * is created again while the view is still reachable.
     */
    protected WeakReference<View> cachedView;

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        // A view can have only one parent, so a reused layout must be detached from its old
        // container before it is returned, or adding it again would fail.
        if (cachedView != null && cachedView.get() != null) {
            ViewGroup parent = (ViewGroup) cachedView.get().getParent();
            if (parent != null) {
                parent.removeView(cachedView.get());
            }
        } else {
            View layoutView = inflater.inflate(
                    R.layout.fragment_groups_sub, null);
            cachedView = new WeakReference<View>(layoutView);
        }

        // These fields are set again on every view creation, so the goods id and the empty
        // detailData always match the current intent.
        appConfig = ((AgentApplication) this.activity.getApplication())
                .getAppSession();
        seeAgainList = new ArrayList<JSONObject>();
        detailData = new JSONObject();
        // The same extra key is written by the see-again grid and by UrlRouteClient's appdetail
        // link, so those clicks open this page for another goods id.
        goodsId = getActivity().getIntent().getStringExtra("com.drararia.westore.EXTRA_CLASS_ID");
        this.inflater = LayoutInflater.from(getContext());
        return cachedView.get();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View contentView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(contentView, savedInstanceState);
        // findViews
        refreshLayout = (DetailSubPullToRefreshLayout) contentView
                .findViewById(R.id.refresh_view);
        refreshLayout.setOnRefreshListener(this);
        tabGroup = (LinearLayout) contentView
                .findViewById(R.id.tab_group);
        introContainer = (LinearLayout) contentView
                .findViewById(R.id.ll_tu_wen);
        introTabText = (TextView) contentView
                .findViewById(R.id.rbn_tu_wen);
        faqTabText = (TextView) contentView.findViewById(R.id.rbn_faq);
        faqTab = (LinearLayout) contentView
                .findViewById(R.id.ll_rbn_faq);
        introTab = (LinearLayout) contentView
                .findViewById(R.id.ll_rbn_tu_wen);
        introTab.setOnClickListener(tabClickListener);
        faqTab.setOnClickListener(tabClickListener);
        // The intro tab is the default, matching the highlight colors set just below; the tab
        // listener later moves the selection.
        selectedTab = introTab;
        introTabIndicator = contentView.findViewById(R.id.rbn_tu_wen_view);
        faqTabIndicator = contentView.findViewById(R.id.rbn_faq_view);
        introWebView = (WebView) contentView.findViewById(R.id.wv_tu_wen);
        faqWebView = (WebView) contentView.findViewById(R.id.wv_faq);
        dataView = (LinearLayout) contentView.findViewById(R.id.data_view);
        emptyView = (TextView) contentView.findViewById(R.id.empty_view);
        seeAgainGrid = (CustomGridView) contentView
                .findViewById(R.id.gv_see_again);
        goToWebButton = (Button)contentView.findViewById(R.id.btn_go_to_web);


        // initParams
        introTabText.setTextColor(Color.rgb(106, 51, 123));
        introTabIndicator.setBackgroundColor(Color.rgb(106, 51, 123));
        faqTabText.setTextColor(Color.rgb(153, 153, 153));
        faqTabIndicator.setBackgroundColor(Color.WHITE);
        seeAgainAdapter = new SeeAgainAdapter();
        seeAgainGrid.setAdapter(seeAgainAdapter);
        dataView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

        // Both web views get the same settings except the clients; the intro view receives HTML
        // from the response and the FAQ view loads a URL.
        introWebView.getSettings().setJavaScriptEnabled(true);
        faqWebView.getSettings().setJavaScriptEnabled(true);

        introWebView.getSettings().setSupportZoom(false);
        faqWebView.getSettings().setSupportZoom(false);
        introWebView.getSettings().setBuiltInZoomControls(true);
        faqWebView.getSettings().setBuiltInZoomControls(true);
        introWebView.getSettings().setUseWideViewPort(true);
        faqWebView.getSettings().setUseWideViewPort(true);
        introWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        introWebView.getSettings().setLoadWithOverviewMode(true);
        faqWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        faqWebView.getSettings().setLoadWithOverviewMode(true);
        // Each web view gets its own UrlRouteClient, so a link in either tab is routed to app
        // screens instead of being opened in the view.
        faqWebView.setWebViewClient(new UrlRouteClient());
        introWebView.setWebViewClient(new UrlRouteClient());

        // One placeholder image is used while loading, for an empty URI and on failure; these
        // options are shared by every see-again grid cell.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.account_avatar)
                .showImageForEmptyUri(R.drawable.account_avatar)
                .showImageOnFail(R.drawable.account_avatar)
                .imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // initDatas
        ApiClient.execute(new ApiTask(),
                new GoodsIntroCallback(true));


    }

    /**
     * Same request as in onViewCreated, but it also carries product_id when one is given.
     */
    public void loadDetail(String productId) {

        // The response is handled by the same onResponse, so the web views and grid are refreshed
        // in place for the given product.
        ApiClient.execute(new ApiTask(),
                new GoodsIntroCallback(true, productId));
    }

    /*
     * 功能：设置监听
     */
    public void setDetailListener(GoodDetailTabs listener) {
        detailListener = listener;
    }

    /*
     * 功能：下拉刷新回调 参数说明：
     *
     * @param pullToRefreshLayout 布局
     *
     * @return void
     *
     * @throws
     */
    @Override
    public void onRefresh(DetailSubPullToRefreshLayout pullToRefreshLayout) {
        // With no listener, nothing happens here and the layout is not told to finish; otherwise
        // it finishes with code 2 and asks the listener to switch to tab 0.
        if (detailListener != null) {
            refreshLayout.finishRefresh(2);
            detailListener.selectTab(0);
        }
    }

    /*
     * 功能：上拉刷新回调 参数说明：
     *
     * @param pullToRefreshLayout 布局
     *
     * @return void
     *
     * @throws
     */
    @Override
    public void onLoadMore(DetailSubPullToRefreshLayout pullToRefreshLayout) {
        // Nothing more is loaded; pulling up only ends at once with code 0.
        refreshLayout.finishLoadMore(0);
    }

    /*
     * 功能：标签页选择监听器 参数说明：
     *
     * @param v
     *
     * @return void
     *
     * @throws
     */
    private OnClickListener tabClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The old tab is unselected first, so exactly one tab holds the selected state after
            // the branch below reassigns selectedTab.
            selectedTab.setSelected(false);
            // A click from any other view leaves selectedTab as it was, so only the setSelected
            // and sendStopMessage calls below take effect.
            if (v == introTab) {
                selectedTab = introTab;
                introTabText.setTextColor(Color.rgb(106, 51, 123));
                introTabIndicator.setBackgroundColor(Color.rgb(106, 51, 123));
                faqTabText.setTextColor(Color.rgb(153, 153, 153));
                faqTabIndicator.setBackgroundColor(Color.WHITE);
                introContainer.setVisibility(View.VISIBLE);
                faqWebView.setVisibility(View.GONE);
                introWebView.setVisibility(View.VISIBLE);
                // Each tab decides the empty view from its own content: wapintro here, faq on the
                // FAQ tab.
                if(detailData != null && !detailData.isNull("wapintro")){
                    dataView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }else{
                    dataView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else if (v == faqTab) {
                selectedTab = faqTab;
                // Mirrors the intro branch: gray text and white indicator for the intro tab,
                // highlight color for FAQ.
                introTabText.setTextColor(Color.rgb(153, 153, 153));
                introTabIndicator.setBackgroundColor(Color.WHITE);
                faqTabText.setTextColor(Color.rgb(106, 51, 123));
                faqTabIndicator.setBackgroundColor(Color.rgb(106, 51, 123));
                introContainer.setVisibility(View.GONE);
                faqWebView.setVisibility(View.VISIBLE);
                if(detailData != null && !detailData.isNull("faq")){
                    dataView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }else{
                    dataView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
            selectedTab.setSelected(true);
            // Called after every tab switch, whichever tab is chosen.
            sendStopMessage();
        }
    };

    /*
     * 功能：商品详情接口回调 参数说明：
     *
     * @return void
     *
     * @throws
     */
    class GoodsIntroCallback implements ApiCallback {
        /**
         * Both constructors are called with true from this fragment, so buildRequest always calls
         * sendStopMessage.
         */
        private boolean showLoading = true;
        private String productId = "";

        public GoodsIntroCallback(boolean showLoading) {
            this.showLoading = showLoading;
        }

        public GoodsIntroCallback(boolean showLoading, String productId) {
            this.showLoading = showLoading;
            this.productId = productId;
        }

        /*
         * 功能：获取数据 参数说明：
         *
         * @return void
         *
         * @throws
         */
        @Override
        public void onResponse(String result) {
            // Called before parsing, so it runs even when the result is not valid JSON.
            onPageHidden();
            try {
                JSONObject resultObj = new JSONObject(result);
                // Any result that fails checkResponse, or any JSON that fails to parse below, shows
                // the empty view instead of the data.
                if (ApiClient.checkResponse(activity, resultObj)) {
                    // If data is missing, detailData becomes null and rateArray keeps its previous
                    // value, since the grid is refreshed only when data exists.
                    detailData = resultObj.optJSONObject("data");
                    if (detailData != null) {
                        rateArray = detailData.optJSONArray("rate");
                        seeAgainAdapter.notifyDataSetChanged();
                    }

                    if(detailData != null && !detailData.isNull("wapintro")){
                        // The intro arrives as an HTML string and is loaded with a fixed base URL
                        // so relative links and images in it resolve against that base.
                        introWebView.loadDataWithBaseURL("http://www.store.example/index.php/", detailData.optString("wapintro"), "text/html", "utf8", "");
                    }else if(selectedTab == introTab){
                        dataView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }

                    // A missing wapintro (above) or faq (here) hides the data view only while its
                    // own tab is selected.
                    if(detailData != null && !detailData.isNull("faq")){
                        // The FAQ field is treated as a URL and loaded directly, unlike the
                        // intro's inline HTML.
                        faqWebView.loadUrl(detailData.optString("faq"));
                    }else if(selectedTab == faqTab){
                        dataView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    dataView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                dataView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        /*
         * 功能：开启接口 参数说明：
         *
         * @return void
         *
         * @throws
         */
        @Override
        public ApiRequest buildRequest() {
            if (showLoading)
                sendStopMessage();
            ApiRequest request = new ApiRequest("mobileapi.goods.get_wapintro_and_faq");
            request.addParam("goods_id", goodsId);
            request.addParam("platform", "android");
            request.addParam("phone_brand", android.os.Build.BRAND);

            // Sent only when non-empty. The one-argument constructor leaves productId as "", so
            // the request from onViewCreated never carries it.
            if (StringUtils.isNotEmpty(productId)) {
                request.addParam("product_id", productId);
            }
            return request;
        }
    }

    /**
     * Caches a grid cell's child views in the cell's tag so getView skips findViewById when a
     * recycled cell is reused.
     */
    class SeeAgainViewHolder {
        /**
         * 商品图片
         */
        private ImageView thumbImage;
        /**
         * 商品名称
         */
        private TextView titleText;
        /**
         * 商品价格
         */
        private TextView priceText;
        /**
         * 商品容器
         */
        private LinearLayout itemContainer;
    }

    class SeeAgainAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Also covers a response without a rate array, which leaves rateArray null and the
            // grid empty.
            if (rateArray != null) {
                return rateArray.length();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (rateArray != null) {
                return rateArray.optJSONObject(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are told apart by position only.
            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SeeAgainViewHolder holder;
            // A new cell is inflated and its holder stored in the tag only when no recycled view
            // is given.
            if (convertView == null) {
                holder = new SeeAgainViewHolder();
                convertView = inflater.inflate(
                        R.layout.item_see_again_goods, null);
                holder.thumbImage = (ImageView) convertView
                        .findViewById(R.id.iv_goods);
                holder.titleText = (TextView) convertView.findViewById(R.id.tv_title);
                holder.priceText = (TextView) convertView
                        .findViewById(R.id.tv_price);
                holder.itemContainer = (LinearLayout) convertView
                        .findViewById(R.id.ll_parent);
                convertView.setTag(holder);
            } else {
                holder = (SeeAgainViewHolder) convertView.getTag();
            }

            // 设置图片高度
            int imageHeight = StringUtils.dpToPx(getContext(),
                    (AgentApplication.screenWidth - 40) / 3);
            ViewGroup.LayoutParams lp = holder.thumbImage.getLayoutParams();
            lp.height = imageHeight;
            holder.thumbImage.setLayoutParams(lp);

            // 设置数据
            final JSONObject dataObj = rateArray.optJSONObject(position);
            holder.titleText.setText(dataObj.optString("name"));
            holder.priceText.setText("\uffe5" + dataObj.optString("price"));
            // Captured as final so the click listener set on this cell opens the goods id of this
            // row, not of a later reuse.
            final String itemGoodsId = dataObj.optString("goods_id");
            ImageLoader.getInstance().displayImage(
                    dataObj.optString("image_default"), holder.thumbImage,
                    imageOptions);
            holder.itemContainer.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent in = new Intent();
                    in.setClass(activity, NewGoodsDetailActivity.class);
                    in.putExtra("com.drararia.westore.EXTRA_CLASS_ID", itemGoodsId);
                    activity.startActivity(in);
                }
            });
            return convertView;
        }
    }

    /**
     * 功能：Web 视图视频播放控制器 参数说明：
     */
    class IntroChromeClient extends WebChromeClient implements
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            if (view instanceof FrameLayout) {
                FrameLayout frame = (FrameLayout) view;
                if (frame.getFocusedChild() instanceof VideoView) {
                    VideoView video = (VideoView) frame.getFocusedChild();
                    frame.removeView(video);
                    video.setOnCompletionListener(this);
                    video.setOnErrorListener(this);
                }
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning false means the error is not handled here, so MediaPlayer goes on to call
            // the completion listener, which does nothing.
            return false;
        }
    }

    /**
     * Left empty; layout creation is done in onCreateView and onViewCreated.
     */
    @Override
    public void handleMessage2(int what, Message msg) {
    }

    @Override
    public void createContentView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
    }

    /**
     * 功能：内部视图点击链接控制器 参数说明：
     */
    private class UrlRouteClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The query is the text after the first '?', or the whole URL when there is none,
            // because indexOf returns -1 and adding one gives 0.
            currentUrl = url;
            urlQuery = currentUrl.substring(currentUrl.indexOf("?") + 1,currentUrl.length());
            // The id is the text after the first ':' in the query, or the whole query when there
            // is none. For page?cate=appdetail:88 the query is cate=appdetail:88 and the id is 88.
            categoryId = urlQuery.substring(urlQuery.indexOf(":")+1, urlQuery.length());
            // Every branch needs cate= and one keyword; the first matching keyword wins, in the
            // order appdetail, appspecial, appgroup, appcate, appcountry, appbrand, appsanri.
            if (urlQuery.indexOf("cate=")>=0 && urlQuery.indexOf("appdetail") >= 0) {
                Intent intent = new Intent();
                intent.setClass(activity, NewGoodsDetailActivity.class);
                intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID",categoryId);
                intent.putExtra("scene_type","article");
                intent.putExtra("ad_id","101");
                activity.startActivity(intent);
            } else if (urlQuery.indexOf("cate=")>=0 && urlQuery.indexOf("appspecial") >= 0) {
                startActivity(com.drararia.westore.activity.AgentActivity.newIntent(activity, 152).putExtra("com.drararia.westore.EXTRA_DATA", categoryId));
            } else if (urlQuery.indexOf("cate=")>=0 && urlQuery.indexOf("appgroup") >= 0) {
                startActivity(com.drararia.westore.activity.AgentActivity.newIntent(activity, 407).putExtra("com.drararia.westore.EXTRA_CLASS_ID", categoryId).putExtra("ad_top", "article").putExtra("ad_id", "101"));
            } else if (urlQuery.indexOf("cate=")>=0 && urlQuery.indexOf("appcate") >= 0) {
                startActivity(com.drararia.westore.activity.AgentActivity.newIntent(activity, 513).putExtra("com.drararia.westore.EXTRA_CLASS_ID", categoryId).putExtra("com.drararia.westore.EXTRA_TITLE", "分类"));
                // Only the category branch also finishes the hosting activity after opening the
                // new screen.
                activity.finish();
            }else if (urlQuery.indexOf("cate=")>=0 && urlQuery.indexOf("appcountry") >= 0) {
                Intent country_intent = com.drararia.westore.activity.AgentActivity.newIntent(activity, 547).putExtra("country_id", categoryId).putExtra("com.drararia.westore.EXTRA_TITLE", "国家馆");
                activity.startActivity(country_intent);
            }else if (urlQuery.indexOf("cate=")>=0 && urlQuery.indexOf("appbrand") >= 0) {
                activity.startActivity(com.drararia.westore.activity.AgentActivity.newIntent(activity, 353).putExtra("com.drararia.westore.DETAIL_BRAND", categoryId).putExtra("com.drararia.westore.EXTRA_TITLE", "品牌"));
            }else if (urlQuery.indexOf("cate=")>=0 && urlQuery.indexOf("appsanri") >= 0) {
                // This branch opens its screen without passing the id parsed above.
                activity.startActivity(com.drararia.westore.activity.AgentActivity.newIntent(activity, 514));
            }
            // Every link is consumed: a URL matching no branch is not opened anywhere, and the web
            // view does not navigate.
            return true;
        }

    }
    /**
     * True only for strings longer than four characters that start with http, so an https address
     * counts and the bare word http does not.
     */
    private boolean isHttpUrl(String sUrl) {
        if (!TextUtils.isEmpty(sUrl) && sUrl.length() > 4) {
            if ("http".equals(sUrl.substring(0, 4))) {
                return true;
            }
        }

        return false;
    }

}
