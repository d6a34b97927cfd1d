/*
 * Shows a product's rich-text introduction and its FAQ as two switchable tabs, each backed by a
 * WebView, with a grid of related goods below. onCreateView returns a cached root view and resets
 * per-screen state. onViewCreated binds the views, sets up both WebViews and sends the first
 * request through ApiClient with a WapIntroCallback. The response replaces introData and
 * seeAgainArray, which the tab listener and SeeAgainAdapter read, and loads each WebView. Both the
 * tab listener and the callback switch between dataView and emptyView, using introData's fields
 * and selectedTab.
 */
package groupbuy3;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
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
 * 商品详情的图文详情与常见问题页面
 */
public class GoodsIntroFragment extends BaseFragment2 implements
		DetailSubPullToRefreshLayout.PullRefreshListener{
	/**
	 * Keeps the inflated root between onCreateView calls so the same view tree is returned while
	 * it is still reachable. The weak reference lets the tree be collected once nothing else holds
	 * it.
	 */
	protected WeakReference<View> viewRef;
	/**
	 * Set by the one-argument constructor or by setDetailListener; while null, onRefresh does
	 * nothing at all.
	 */
	private GoodDetailTabs detailListener = null;
	
	private DetailSubPullToRefreshLayout refreshLayout = null;
	private WebView introWebView = null;
	private WebView faqWebView = null;
	
	private LinearLayout tabGroup = null;
	private LinearLayout faqTab = null;
	private LinearLayout introTab = null;
	private TextView introTabText = null;
	private TextView faqTabText = null;
	private View introTabIndicator = null;
	private View faqTabIndicator = null;
	/**
	 * Either introTab or faqTab. The response callback reads it to decide whether a missing field
	 * should bring up the empty view.
	 */
	private LinearLayout selectedTab = null;
	
	/**
	 * Replaced by the "data" object of each accepted response, and becomes null when that object
	 * is absent. Readers check for null.
	 */
	private JSONObject introData = null;
	private LinearLayout dataView = null;
	private TextView emptyView = null;
	private LinearLayout introContainer = null;
	
	private CustomGridView seeAgainGrid = null;
	
	private MediaController mediaController = null;
	private List<JSONObject> seeAgainList = null;
	
	private LayoutInflater inflater = null;
	private AppSession shopConfig = null;
	private Button goToWebButton;
	private String goodsId;
	
	/**
	 * Starts empty so the grid reports zero items before any response. It is later replaced by the
	 * "rate" array, which may be null.
	 */
	private JSONArray seeAgainArray = new JSONArray();
	private DisplayImageOptions imageOptions = null;
	private SeeAgainAdapter seeAgainAdapter = null;
	
	public GoodsIntroFragment() {
		super();
	}
	
	/**
	 * Android recreates fragments through the no-argument constructor, so a recreated instance has
	 * no listener until setDetailListener is called.
	 */
	@SuppressLint("ValidFragment")
	public GoodsIntroFragment(GoodDetailTabs listener){
		detailListener = listener;
	}
	
	@Override @Nullable public View onCreateView(
			LayoutInflater arg0, ViewGroup arg1,
			Bundle arg2) {
		// On the first call, or after the cached tree was collected, a new root is inflated.
		// Otherwise the cached root is detached from its old parent, because a view that already
		// has a parent cannot be added to another one.
		if (null == viewRef || viewRef.get() == null) {
			View root = arg0.inflate(R.layout.fragment_groups_sub, null);
			viewRef = new WeakReference<View>(root);
		} else {
			ViewGroup parent = (ViewGroup) viewRef.get().getParent();
			if (null != parent) {
				parent.removeView(viewRef.get());
			}
		}
		
		// Runs on every call, so goodsId, seeAgainList and introData are reset even when the
		// cached view is reused.
		shopConfig = ((AgentApplication) activity.getApplication()).getAppSession();
		
		seeAgainList = new ArrayList<JSONObject>();
		introData = new JSONObject();
		// Read under the same extra key that SeeAgainAdapter writes when it opens another product,
		// so each detail screen requests the data for its own goods.
		goodsId = getActivity().getIntent().getStringExtra("com.drararia.westore.EXTRA_CLASS_ID");
		inflater = LayoutInflater.from(getContext());
		
		return viewRef.get();
	}
	
	@SuppressLint("SetJavaScriptEnabled") @Override public void onViewCreated(
			View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		refreshLayout = (DetailSubPullToRefreshLayout) view.findViewById(R.id.refresh_view);
		refreshLayout.setOnRefreshListener(this);
		
		tabGroup = (LinearLayout)view.findViewById(R.id.tab_group);
		introContainer = (LinearLayout)view.findViewById(R.id.ll_tu_wen);
		introTabText = (TextView)view.findViewById(R.id.rbn_tu_wen);
		faqTabText = (TextView)view.findViewById(R.id.rbn_faq);
		faqTab = (LinearLayout)view.findViewById(R.id.ll_rbn_faq);
		introTab = (LinearLayout)view.findViewById(R.id.ll_rbn_tu_wen);
		introTab.setOnClickListener(tabClickListener);
		faqTab.setOnClickListener(tabClickListener);
		// The intro tab starts selected, and the colors below match the intro branch of
		// tabClickListener.
		selectedTab = introTab;
		introTabIndicator = (View)view.findViewById(R.id.rbn_tu_wen_view);
		faqTabIndicator = (View)view.findViewById(R.id.rbn_faq_view);
		introWebView = (WebView)view.findViewById(R.id.wv_tu_wen);
		faqWebView = (WebView)view.findViewById(R.id.wv_faq);
		dataView = (LinearLayout)view.findViewById(R.id.data_view);
		emptyView = (TextView) view.findViewById(R.id.empty_view);
		seeAgainGrid = (CustomGridView) view.findViewById(R.id.gv_see_again);
		goToWebButton = (Button) view.findViewById(R.id.btn_go_to_web);
		
		introTabText.setTextColor(0xff6a337b);
		introTabIndicator.setBackgroundColor(0xff6a337b);
		faqTabText.setTextColor(0xff999999);
		faqTabIndicator.setBackgroundColor(0xffffffff);
		
		seeAgainAdapter = new SeeAgainAdapter();
		seeAgainGrid.setAdapter(seeAgainAdapter);
		
		
		
		// The data view stays visible until a response or a tab click finds the relevant field
		// missing.
		dataView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);

		// Both views get JavaScript, no zoom support with built-in controls switched on, a wide
		// viewport and overview mode, so pages are fitted to the screen width.
		introWebView.getSettings().setJavaScriptEnabled(true);
		faqWebView.getSettings().setJavaScriptEnabled(true);
		introWebView.getSettings().setSupportZoom(false);
		faqWebView.getSettings().setSupportZoom(false);
		introWebView.getSettings().setBuiltInZoomControls(true);
		faqWebView.getSettings().setBuiltInZoomControls(true);
		introWebView.getSettings().setUseWideViewPort(true);
		faqWebView.getSettings().setUseWideViewPort(true);
		introWebView.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		introWebView.getSettings().setLoadWithOverviewMode(true);
		faqWebView.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		faqWebView.getSettings().setLoadWithOverviewMode(true);
		// Only the intro view gets a chrome client; the FAQ view keeps the default.
		introWebView.setWebChromeClient(new WebChromeClient());

        // Shared by every grid cell. One placeholder covers loading, an empty URI and failure, and
        // images are cached in memory and on disk.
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

		// The first load carries no product id, so the request sends only goods_id and the device
		// fields.
		ApiClient.execute(new ApiTask(), new ApiCallback[]{new WapIntroCallback(true)});
	}
	/**
	 * Repeats the load with a product id, which buildRequest adds as product_id when it is
	 * non-empty. The response replaces the grid and both pages as in the first load.
	 */
	public void loadIntroForProduct(String productId){
		ApiClient.execute(new ApiTask(), new ApiCallback[]{new WapIntroCallback(true,productId)});
	}
	
	@Override public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void createContentView(LayoutInflater arg0, ViewGroup arg1,
			Bundle arg2) {
		
	}
	
	@Override
	public void handleMessage2(int what, Message msg) {
	}
	public void setDetailListener(GoodDetailTabs listener){
		detailListener = listener;
	}

	/**
	 * With a listener set, a pull-down ends the refresh and asks the parent to select tab 0.
	 * Without one, the layout is never told to finish.
	 */
	@Override
	public void onRefresh(DetailSubPullToRefreshLayout pullToRefreshLayout) {
		if(detailListener != null){
			refreshLayout.finishRefresh(2);
			detailListener.selectTab(0);
		}
	}

	/**
	 * Load-more is ended at once, and nothing further is fetched.
	 */
	@Override
	public void onLoadMore(DetailSubPullToRefreshLayout pullToRefreshLayout) {
		refreshLayout.finishLoadMore(0);
	}
	private boolean isHttpUrl(String url){
		if(TextUtils.isEmpty(url) || url.length() <= 4){
			return false;
		}else{
			String scheme = url.substring(0, 4);
			if("http".equals(scheme)){
				return true;
			}else{
				return false;
			}
		}
	}
	
	/**
	 * Clears the selection on the old tab, restyles both headers, shows the matching web content,
	 * picks data or empty view, then marks the current tab. A click on any other view just
	 * re-marks the previous tab.
	 */
	private View.OnClickListener tabClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			selectedTab.setSelected(false);
			if(v == introTab){
				selectedTab = introTab;
				introTabText.setTextColor(0xff6a337b);
				introTabIndicator.setBackgroundColor(0xff6a337b);
				faqTabText.setTextColor(0xff999999);
				faqTabIndicator.setBackgroundColor(0xffffffff);
				introContainer.setVisibility(View.VISIBLE);
				faqWebView.setVisibility(View.GONE);
				introWebView.setVisibility(View.VISIBLE);
				// Each tab chooses between data view and empty view by its own field: "wapintro"
				// here, "faq" on the FAQ tab.
				if (introData != null && !introData.isNull("wapintro")) {
					dataView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					dataView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			}else if(v == faqTab){
				selectedTab = faqTab;
				introTabText.setTextColor(0xff999999);
				introTabIndicator.setBackgroundColor(0xffffffff);
				faqTabText.setTextColor(0xff6a337b);
				faqTabIndicator.setBackgroundColor(0xff6a337b);
				// Hides the intro container without changing introWebView's own visibility; the
				// intro branch sets both back.
				introContainer.setVisibility(View.GONE);
				faqWebView.setVisibility(View.VISIBLE);
				if (introData != null && !introData.isNull("faq")) {
					dataView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					dataView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			}
			selectedTab.setSelected(true);

            // Runs on every click, whichever tab was chosen.
            sendStopMessage();
		}
	}; 
	
	/**
	 * Builds the intro and FAQ request and applies the JSON reply to both web views and the grid.
	 * showLoading only decides whether buildRequest calls sendStopMessage.
	 */
	class WapIntroCallback implements ApiCallback{
		private boolean showLoading = true;
		/**
		 * Left empty, the request omits product_id.
		 */
		private String productId = "";
		public WapIntroCallback(boolean loading){
			showLoading = loading;
		}
		public WapIntroCallback(boolean loading,String id){
			showLoading = loading;
			productId = id;
		}
		/**
		 * A failed response switches to the empty view, and nothing in this callback switches back.
		 * A missing "wapintro" or "faq" does so only while its own tab is selected.
		 */
		@Override public void onResponse(String responseString) {
			// Called before parsing, so it runs for accepted, rejected and malformed responses
			// alike.
			onPageHidden();
			try {
				JSONObject rspObject = new JSONObject(responseString);
				if (ApiClient.checkResponse(activity, rspObject)) {
					introData = rspObject.optJSONObject("data");
					if(introData != null) {
						// Null when "rate" is missing; getCount then reports zero. The adapter
						// reads the field directly, so it must be notified after each replacement.
						seeAgainArray = introData.optJSONArray("rate");
						seeAgainAdapter.notifyDataSetChanged();
					}
					if (introData != null && !introData.isNull("wapintro")) {
						// wapintro is HTML markup loaded against a fixed shop base URL, so
						// relative links and images resolve there. No history URL is given.
						introWebView.loadDataWithBaseURL("http://shop.example/index.php/", introData.optString("wapintro"), "text/html", "utf8","");
						
					} else if (selectedTab == introTab) {
						dataView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
					
					if (introData != null && !introData.isNull("faq")) {
						// faq is treated as a URL and loaded as is, unlike wapintro, which is
						// markup.
						faqWebView.loadUrl(introData.optString("faq"));
					} else if (selectedTab == faqTab) {
						dataView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				} else {
					dataView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Unparseable text shows the empty view whichever tab is selected.
				dataView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}

		}
		
		@Override public ApiRequest buildRequest() {
			if (showLoading) {
				sendStopMessage();
			}
			// Sends goods_id with the platform and device brand, plus product_id only when one was
			// given.
			ApiRequest request = new ApiRequest("mobileapi.goods.get_wapintro_and_faq");
			request.addParam("goods_id", goodsId);
			request.addParam("platform","android");
			request.addParam("phone_brand",android.os.Build.BRAND);
			if(StringUtils.isNotEmpty(productId)){
				request.addParam("product_id", productId);
			}
			return request;
		}
	}
	
	/**
	 * Holds one cell's four child views so a recycled cell skips the lookups.
	 */
	class SeeAgainViewHolder{
		private ImageView thumbnail;
		private TextView titleText;
		private TextView priceText;
		private LinearLayout container;
	}
	
	class SeeAgainAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			if(seeAgainArray != null){
				return seeAgainArray.length();
			}else{
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			if(seeAgainArray != null){
				return seeAgainArray.optJSONObject(position);
			}else{
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0.
			return 0;
		}

		@SuppressLint("InflateParams") @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SeeAgainViewHolder holder = null;
			if(convertView == null){
				holder = new SeeAgainViewHolder();
				// Inflated with no parent, so layout parameters come from the grid when the cell
				// is attached.
				convertView= inflater.inflate(R.layout.item_see_again_goods, null);
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.iv_goods);
				holder.titleText = (TextView) convertView.findViewById(R.id.tv_title);
				holder.priceText = (TextView) convertView.findViewById(R.id.tv_price);
				holder.container = (LinearLayout) convertView.findViewById(R.id.ll_parent);
				convertView.setTag(holder);
			}else{
				holder = (SeeAgainViewHolder) convertView.getTag();
			}
			
			// Three thumbnails share the screen width minus 40. With screenWidth 1080: (1080 - 40)
			// / 3 = 346 by integer division, then passed through dpToPx. Only the height is set;
			// the width comes from the grid.
			int size = (AgentApplication.screenWidth - 40) / 3;
			int s = StringUtils.dpToPx(getContext(), size);
			 ViewGroup.LayoutParams layoutParams = holder.thumbnail.getLayoutParams();
	            layoutParams.height =s;
	            holder.thumbnail.setLayoutParams(layoutParams);
			
			// Each entry supplies name, price, goods_id and image_default; a missing key gives an
			// empty string through optString.
			JSONObject obj = seeAgainArray.optJSONObject(position);
			holder.titleText.setText(obj.optString("name"));
			holder.priceText.setText("￥" + obj.optString("price"));
			
			// Captured for each cell. The click opens a new detail screen with the same extra key
			// that onCreateView reads.
			final String goodsId = obj.optString("goods_id");
			ImageLoader.getInstance().displayImage(obj.optString("image_default"), holder.thumbnail, imageOptions);
			
			holder.container.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(activity, NewGoodsDetailActivity.class);
					intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodsId);
					activity.startActivity(intent);
				}
			});
			
			return convertView;
		}
		
	}
	 /**
	  * When a WebView enters fullscreen custom view, pulls a focused VideoView out of its
	  * FrameLayout and takes its completion and error callbacks. Returning false from onError
	  * makes MediaPlayer call onCompletion next, which does nothing here.
	  */
	 class FullscreenVideoChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	        @Override
	        public void onShowCustomView(View view, CustomViewCallback callback) {
	            super.onShowCustomView(view, callback);
	            // Any other view shape gets only the default handling from the superclass call.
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
	            return false;
	        }
	    }
}
