/*
 * Shows a product's detail tabs: an illustrated introduction in a WebView with a grid of related
 * goods, a parameter WebView and an FAQ WebView, switched by three clickable tab headers. Once the
 * view is created, a WapIntroRequestCallback sends the goods id taken from the host activity's
 * intent. Its response fills the shared goodsData and rateArray, loads the WebViews and chooses
 * between the data view and the empty view. The tab click listener reads that same goodsData to
 * decide what to show, so a tab picked before the response arrives shows the empty view. Links
 * tapped in the intro and FAQ pages are caught by UrlRedirectClient and turned into activity
 * launches, and a pull-down asks the host listener to select tab 0.
 */
package goodsdetail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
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
import com.drararia.westore.activity.AgentActivity;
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

public class GoodsDetailTabFragment extends BaseFragment2 implements DetailSubPullToRefreshLayout.PullRefreshListener {
	/**
	 * Host callback, set through the constructor or setListener; while it is null a pull-down
	 * refresh does nothing.
	 */
	private GoodDetailTabs listener = null;
	private DetailSubPullToRefreshLayout refreshLayout = null;
	/**
	 * One WebView per tab; all three get the same settings in onViewCreated, but only the intro
	 * and FAQ views get UrlRedirectClient.
	 */
	private WebView introWebView = null;
	private WebView faqWebView = null;
	private WebView paramWebView = null;
	private LinearLayout tabGroup = null;
	private TextView introTabText = null;
	private TextView faqTabText = null;
	private TextView paramTabText = null;
	private View introTabLine = null;
	private View faqTabLine = null;
	private View paramTabLine = null;
	private String goodsId;
	/**
	 * Product data from the last accepted response. It starts as an empty object in onCreateView,
	 * so every tab reads as empty until data arrives, and it becomes null when the response has no
	 * data object.
	 */
	private JSONObject goodsData = null;
	private LinearLayout dataView = null;
	private TextView emptyView = null;
	private LinearLayout introLayout = null;
	private CustomGridView seeAgainGrid = null;
	private MediaController mediaController = null;
	private List<JSONObject> items = null;
	private LayoutInflater inflater = null;
	private AppSession appDataStore = null;
	/**
	 * Related goods shown by SeeAgainAdapter; replaced by the response's rate array, which can be
	 * null, and the adapter counts null as zero items.
	 */
	private JSONArray rateArray = new JSONArray();
	private DisplayImageOptions imageOptions = null;
	private SeeAgainAdapter seeAgainAdapter = null;
	private LinearLayout faqTabLayout = null;
	private LinearLayout paramTabLayout = null;
	private LinearLayout introTabLayout = null;
	/**
	 * Tab header currently marked selected; the click listener clears its selected state before
	 * replacing it.
	 */
	private LinearLayout selectedTab = null;
	/**
	 * 1 for intro, 2 for parameters, 3 for FAQ, as passed to TabChangeListener.
	 */
	private int tabIndex = 1;
	private TabChangeListener tabChangeListener = null;

	private Button goToWebButton;
	/**
	 * Filled by UrlRedirectClient on each intercepted link: the full URL, the part after its first
	 * question mark, and the part of that after the first colon.
	 */
	private String currentUrl;
	private String currentQuery;
	private String categoryId;
	ArrayList<String> imageUrls = new ArrayList<>();
	/**
	 * Inflated root, held weakly so that a later onCreateView can reuse it while it is still alive
	 * instead of inflating again.
	 */
	protected WeakReference<View> cachedView;

	public GoodsDetailTabFragment(){

	}

	/**
	 * The lint suppression covers a fragment with a non-default constructor; a fragment recreated
	 * by the system goes through the no-argument constructor and gets no listener.
	 */
	@SuppressLint("ValidFragment")
	public GoodsDetailTabFragment(GoodDetailTabs listener) {
		super();
		this.listener = listener;
	}

	/**
	 * Returns the cached root when it is still reachable, otherwise inflates a new one; either way
	 * it resets items and goodsData and reads the goods id that the request sends.
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view;
		if (cachedView == null || cachedView.get() == null) {

			view = inflater.inflate(R.layout.fragment_detail_sub, null);
			cachedView = new WeakReference<>(view);
		} else {
			// A reused view may still be attached to its previous container, and Android refuses
			// to add a view that already has a parent, so it is detached first.
			ViewGroup parent = (ViewGroup) cachedView.get().getParent();
			if (parent != null) {
				parent.removeView(cachedView.get());
			}
		}
		appDataStore = ((AgentApplication) activity.getApplication()).getAppSession();
		items = new ArrayList<JSONObject>();
		goodsData = new JSONObject();
		// Read from the host activity's intent, so every request from this fragment uses the goods
		// id the activity was started with.
		goodsId = getActivity().getIntent().getStringExtra(
				"com.drararia.westore.EXTRA_CLASS_ID");
		this.inflater = LayoutInflater.from(getContext());
		return cachedView.get();
	}

	public void setTabChangeListener(TabChangeListener tabChangeListener) {
		this.tabChangeListener = tabChangeListener;
	}

	/**
	 * Binds all views, marks the intro tab as selected, applies the same settings to the three
	 * WebViews and then starts the first request without a product id; it relies on onCreateView
	 * having already set goodsId.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		refreshLayout = (DetailSubPullToRefreshLayout) view
				.findViewById(R.id.refresh_view);
		refreshLayout.setOnRefreshListener(this);
		tabGroup = (LinearLayout) view.findViewById(R.id.tab_group);
		introLayout = (LinearLayout) view.findViewById(R.id.ll_tu_wen);
		introTabText = (TextView) view.findViewById(R.id.rbn_tu_wen);
		faqTabText = (TextView) view.findViewById(R.id.rbn_faq);
		paramTabText = (TextView) view.findViewById(R.id.rbn_can_shu);
		paramTabLayout = (LinearLayout) view.findViewById(R.id.ll_rbn_can_shu);
		faqTabLayout = (LinearLayout) view.findViewById(R.id.ll_rbn_faq);
		introTabLayout = (LinearLayout) view.findViewById(R.id.ll_rbn_tu_wen);
		paramTabLayout.setOnClickListener(tabClickListener);
		introTabLayout.setOnClickListener(tabClickListener);
		faqTabLayout.setOnClickListener(tabClickListener);
		selectedTab = introTabLayout;
		introTabLine = view.findViewById(R.id.rbn_tu_wen_view);
		faqTabLine = view.findViewById(R.id.rbn_faq_view);
		paramTabLine = view.findViewById(R.id.rbn_can_shu_view);
		introWebView = (WebView) view.findViewById(R.id.wv_tu_wen);
		faqWebView = (WebView) view.findViewById(R.id.wv_faq);
		paramWebView = (WebView) view.findViewById(R.id.wv_can_shu);
		dataView = (LinearLayout) view.findViewById(R.id.data_view);
		emptyView = (TextView) view.findViewById(R.id.empty_view);
		seeAgainGrid = (CustomGridView) view.findViewById(R.id.gv_see_again);
		goToWebButton = (Button) view.findViewById(R.id.btn_go_to_web);

		// Initial header state matches the intro tab: highlight colour on its text and underline,
		// grey text and white underline on the other two. These are the same values the click
		// listener uses.
		introTabText.setTextColor(0xFF6A337B);
		introTabLine.setBackgroundColor(0xFF6A337B);
		paramTabText.setTextColor(0xFF999999);
		paramTabLine.setBackgroundColor(0xFFFFFFFF);
		faqTabText.setTextColor(0xFF999999);
		faqTabLine.setBackgroundColor(0xFFFFFFFF);

		seeAgainAdapter = new SeeAgainAdapter();
		seeAgainGrid.setAdapter(seeAgainAdapter);

		dataView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);

		introWebView.getSettings().setJavaScriptEnabled(true);
		faqWebView.getSettings().setJavaScriptEnabled(true);
		paramWebView.getSettings().setJavaScriptEnabled(true);

		introWebView.getSettings().setSupportZoom(false);
		faqWebView.getSettings().setSupportZoom(false);
		paramWebView.getSettings().setSupportZoom(false);

		introWebView.getSettings().setBuiltInZoomControls(true);
		faqWebView.getSettings().setBuiltInZoomControls(true);
		paramWebView.getSettings().setBuiltInZoomControls(true);

		introWebView.getSettings().setUseWideViewPort(true);
		faqWebView.getSettings().setUseWideViewPort(true);
		paramWebView.getSettings().setUseWideViewPort(true);

		introWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		introWebView.getSettings().setLoadWithOverviewMode(true);

		faqWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		paramWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		faqWebView.getSettings().setLoadWithOverviewMode(true);
		paramWebView.getSettings().setLoadWithOverviewMode(true);

		// Only these two WebViews route taps through UrlRedirectClient.
		faqWebView.setWebViewClient(new UrlRedirectClient());
		introWebView.setWebViewClient(new UrlRedirectClient());

		// Shared by every grid cell: one placeholder drawable covers loading, an empty URI and
		// failure, and images are cached in memory and on disk.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.account_avatar)
				.showImageForEmptyUri(R.drawable.account_avatar)
				.showImageOnFail(R.drawable.account_avatar)
				.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// With showLoading set to true, buildRequest calls sendStopMessage before the request is
		// built.
		ApiClient.execute(new ApiTask(),
				new ApiCallback[]{new WapIntroRequestCallback(true)});
	}

	/**
	 * Reloads the intro and FAQ for a specific product; unlike the first request, a non-empty
	 * productId adds a product_id parameter.
	 */
	public void loadWapIntroAndFaq(String productId) {
		ApiClient.execute(new ApiTask(),
				new ApiCallback[]{new WapIntroRequestCallback(true, productId)});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	public void setListener(GoodDetailTabs listener) {
		this.listener = listener;
	}

	@Override
	public void createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	}

	@Override
	public void handleMessage2(int what, Message msg) {
	}

	/**
	 * A pull-down hands control back to the host by finishing the refresh and asking it to select
	 * tab 0; with no listener nothing is done.
	 */
	@Override
	public void onRefresh(
			DetailSubPullToRefreshLayout pullToRefreshLayout) {
		if (listener != null) {
			refreshLayout.finishRefresh(2);
			listener.selectTab(0);
		}
	}

	/**
	 * Loading more has nothing to fetch here, so it is finished at once.
	 */
	@Override
	public void onLoadMore(
			DetailSubPullToRefreshLayout pullToRefreshLayout) {
		refreshLayout.finishLoadMore(0);
	}

	/**
	 * Each branch sets the tab index, highlights its own header and greys the others, shows its
	 * content view and picks the data or empty view from goodsData. After the branch the listener
	 * is notified, the new header is marked selected and sendStopMessage is called.
	 */
	private View.OnClickListener tabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Cleared first so that only one header stays selected after the switch.
			selectedTab.setSelected(false);
			if (arg0 == introTabLayout) {
				selectedTab = introTabLayout;
				tabIndex = 1;
				introTabText.setTextColor(0xFF6A337B);
				introTabLine.setBackgroundColor(0xFF6A337B);
				paramTabText.setTextColor(0xFF999999);
				paramTabLine.setBackgroundColor(0xFFFFFFFF);
				faqTabText.setTextColor(0xFF999999);
				faqTabLine.setBackgroundColor(0xFFFFFFFF);

				introLayout.setVisibility(View.VISIBLE);
				faqWebView.setVisibility(View.GONE);
				paramWebView.setVisibility(View.GONE);
				introWebView.setVisibility(View.VISIBLE);

				// The intro and parameter tabs pick between content and the empty view by whether
				// wapintro is present, the FAQ tab by whether faq is.
				if (goodsData != null && !goodsData.isNull("wapintro")) {
					dataView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					dataView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			} else if (arg0 == paramTabLayout) {
				selectedTab = paramTabLayout;
				tabIndex = 2;
				introTabText.setTextColor(0xFF999999);
				introTabLine.setBackgroundColor(0xFFFFFFFF);
				paramTabText.setTextColor(0xFF6A337B);
				paramTabLine.setBackgroundColor(0xFF6A337B);
				faqTabText.setTextColor(0xFF999999);
				faqTabLine.setBackgroundColor(0xFFFFFFFF);

				introLayout.setVisibility(View.GONE);
				faqWebView.setVisibility(View.GONE);
				paramWebView.setVisibility(View.VISIBLE);

				if (goodsData != null && !goodsData.isNull("wapintro")) {
					dataView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					dataView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			} else if (arg0 == faqTabLayout) {
				selectedTab = faqTabLayout;
				tabIndex = 3;
				introTabText.setTextColor(0xFF999999);
				introTabLine.setBackgroundColor(0xFFFFFFFF);
				paramTabText.setTextColor(0xFF999999);
				paramTabLine.setBackgroundColor(0xFFFFFFFF);
				faqTabText.setTextColor(0xFF6A337B);
				faqTabLine.setBackgroundColor(0xFF6A337B);

				introLayout.setVisibility(View.GONE);
				faqWebView.setVisibility(View.VISIBLE);
				paramWebView.setVisibility(View.GONE);

				if (goodsData != null && !goodsData.isNull("faq")) {
					dataView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					dataView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			}
			if (tabChangeListener != null) {
				tabChangeListener.onTabSelected(tabIndex);
			}
			selectedTab.setSelected(true);
			sendStopMessage();
		}
	};

	// 获取此商品的信息 ，并展示他们
	class WapIntroRequestCallback implements ApiCallback {

		/**
		 * When true, buildRequest calls sendStopMessage before building the request.
		 */
		private boolean showLoading = true;

		/**
		 * Empty when the one-argument constructor is used, which keeps product_id out of the
		 * request.
		 */
		private String productId;

		public WapIntroRequestCallback(boolean showLoading) {
			this.showLoading = showLoading;
			this.productId = "";
		}

		public WapIntroRequestCallback(boolean showLoading, String productId) {
			this.showLoading = showLoading;
			this.productId = productId;
		}

		@Override
		public void onResponse(String responseString) {
			// Runs before parsing, so it also happens for rejected and malformed responses.
			onPageHidden();
			try {
				JSONObject result = new JSONObject(responseString);
				// A response the client rejects switches to the empty view and leaves goodsData
				// and the grid untouched.
				if (!ApiClient.checkResponse(activity, result)) {
					dataView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					return;
				}

				// 获取点击商品的信息，并赋值到相应的控件上。
				goodsData = result.optJSONObject("data");
				if (goodsData != null) {
					// The grid and price button are refreshed only when data is present; a null
					// rate array empties the grid.
					rateArray = goodsData.optJSONArray("rate");
					seeAgainAdapter.notifyDataSetChanged();

					showThreePriceButton(goodsData.optString("three_url"), goodsData.optString("three_flag"));
				}

				if (goodsData != null && !goodsData.isNull("wapintro")) {
					// The intro arrives as HTML and is loaded against a base URL so that relative
					// links and images in it resolve; the FAQ below arrives as a URL and is loaded
					// directly.
					introWebView.loadDataWithBaseURL(
							"http://www.shop.example/index.php/", 
							goodsData.optString("wapintro"), "text/html",
							"utf8", "");
				} else {
					dataView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				// A missing FAQ hides the whole data view only when the intro is missing too.
				if (goodsData != null && !goodsData.isNull("faq")) {
					faqWebView.loadUrl(goodsData.optString("faq"));
				} else if (goodsData == null || goodsData.isNull("wapintro")) {
					dataView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

			} catch (JSONException e) {
				// Reached when the response text is not a JSON object; the data view is hidden
				// just as for a rejected response.
				e.printStackTrace();
				dataView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Sends the goods id read in onCreateView together with the platform and device brand, and
		 * adds the product id only when one was given.
		 */
		@Override
		public ApiRequest buildRequest() {
			if (showLoading) {
				sendStopMessage();
			}
			ApiRequest request = new ApiRequest(
					"mobileapi.goods.get_wapintro_and_faq");
			request.addParam("goods_id", goodsId);
            request.addParam("platform", "android");
            request.addParam("phone_brand", Build.BRAND);

			if (StringUtils.isNotEmpty(this.productId)){
				request.addParam("product_id", productId);
			}
			return request;
		}

	}

	/**
	 * Shows the external price button only when three_price_display is the string "true" and url
	 * passes isHttpUrl, and hides it otherwise. It reads the goodsData field, so it must run after
	 * goodsData is non-null, as it does in onResponse.
	 */
	private void showThreePriceButton(final String url, String three_flag) {
	    if("true".equals(goodsData.optString("three_price_display")) && isHttpUrl(url)) {
                goToWebButton.setVisibility(View.VISIBLE);
                goToWebButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the URL with the system VIEW action, so whichever app handles it
                        // shows the page.
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        getContext().startActivity(intent);
                    }
                });
        } else {
            goToWebButton.setVisibility(View.GONE);
        }
    }

    private boolean isHttpUrl(String url) {
	    if(TextUtils.isEmpty(url) || url.length() <= 4) {
	        return false;
        }else {
	        return "http".equals(url.substring(0,4));
        }
    }


	/**
	 * Grid adapter over rateArray. It reads the field on every call, so calling
	 * notifyDataSetChanged after replacing the array is enough to refresh the grid.
	 */
	class SeeAgainAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (rateArray != null)
				return rateArray.length();
			return 0;
		}

		@Override
		public Object getItem(int position) {
			if (rateArray != null)
				return rateArray.optJSONObject(position);
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Item ids are not used, so every item reports 0.
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SeeAgainViewHolder holder = null;
			// A cell is inflated only when no recycled view is offered, and its children are
			// cached in a SeeAgainViewHolder stored as the view's tag.
			if (convertView == null) {
				holder = new SeeAgainViewHolder();
				convertView = inflater.inflate(
						R.layout.item_see_again_goods, null);
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.iv_goods);
				holder.titleText = (TextView) convertView.findViewById(R.id.tv_title);
				holder.priceText = (TextView) convertView.findViewById(R.id.tv_price);
				holder.container = (LinearLayout) convertView.findViewById(R.id.ll_parent);
				convertView.setTag(holder);
			} else {
				holder = (SeeAgainViewHolder) convertView.getTag();
			}

			// The thumbnail height is a third of screen width minus 40, treated as dp and
			// converted to pixels. For example, screenWidth 1080 gives (1080 - 40) / 3 = 346 with
			// integer division, before dpToPx.
			int dpHeight = (AgentApplication.screenWidth - 40) / 3;
			int avatarSizePixels = StringUtils.dpToPx(getContext(), (float) dpHeight);
			ViewGroup.LayoutParams params = holder.thumbnail.getLayoutParams();
			params.height = avatarSizePixels;
			holder.thumbnail.setLayoutParams(params);

			JSONObject jsonItem = rateArray.optJSONObject(position);
			holder.titleText.setText(jsonItem.optString("name"));
			holder.priceText.setText("￥" + jsonItem.optString("price"));
			// Final so that the anonymous click listener can capture it; the listener is replaced
			// on each bind, so a recycled cell opens the goods it currently shows.
			final String goods_id = jsonItem.optString("goods_id");
			ImageLoader.getInstance().displayImage(
					jsonItem.optString("image_default"), holder.thumbnail,
					imageOptions);

			holder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(activity, NewGoodsDetailActivity.class);
					intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", goods_id);
					activity.startActivity(intent);
				}
			});

			return convertView;
		}
	}


	/**
	 * Children of one grid cell, stored as the cell's tag.
	 */
	class SeeAgainViewHolder {
		private ImageView thumbnail;
		private TextView priceText;
		private TextView titleText;
		private LinearLayout container;
	}

	/**
	 * Told of every header click, with 1, 2 or 3.
	 */
	public interface TabChangeListener{
		void onTabSelected(int tabIndex);
	}

	/**
	 * Intercepts link taps in the intro and FAQ pages. The query is the text after the first
	 * question mark, or the whole URL when there is none. categoryId is the query text after its
	 * first colon, or the whole query when there is none. For example, a URL ending in
	 * ?cate=appdetail:25 gives the query cate=appdetail:25 and categoryId 25, which opens the
	 * goods detail screen for 25.
	 */
	private class UrlRedirectClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			currentUrl = url;
			currentQuery = currentUrl.substring(currentUrl.indexOf("?") + 1,currentUrl.length());
			categoryId = currentQuery.substring(currentQuery.indexOf(":") + 1, currentQuery.length());
			// Branches are tried in order, and the first whose keyword appears in a query that
			// also contains cate= wins.
			if (currentQuery.indexOf("cate=") >= 0 && currentQuery.indexOf("appdetail") >= 0) {
				Intent intent = new Intent();
				intent.setClass(activity, NewGoodsDetailActivity.class);
				intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", categoryId);
				intent.putExtra("scene_type","article");
				intent.putExtra("ad_id", "101");
				activity.startActivity(intent);
			} else if (currentQuery.indexOf("cate=") >= 0 && currentQuery.indexOf("appspecial") >= 0) {
				startActivity(AgentActivity.newIntent(activity, 152)
						.putExtra("com.drararia.westore.EXTRA_DATA", categoryId));
			} else if (currentQuery.indexOf("cate=") >= 0 && currentQuery.indexOf("appgroup") >= 0) {
				startActivity(AgentActivity.newIntent(activity, 407)
						.putExtra("com.drararia.westore.EXTRA_CLASS_ID", categoryId)
						.putExtra("ad_top","article")
						.putExtra("ad_id", "101"));
			} else if (currentQuery.indexOf("cate=") >= 0 && currentQuery.indexOf("appcate") >= 0) {
				startActivity(AgentActivity.newIntent(activity, 513)
						.putExtra("com.drararia.westore.EXTRA_CLASS_ID", categoryId)
						.putExtra("com.drararia.westore.EXTRA_TITLE", "分类"));

				// Only this branch also closes the host activity after starting the new screen.
				activity.finish();
			} else if (currentQuery.indexOf("cate=") >= 0 && currentQuery.indexOf("appcountry") >= 0) {
				Intent intent = AgentActivity.newIntent(activity, 547)
						.putExtra("country_id", categoryId)
						.putExtra("com.drararia.westore.EXTRA_TITLE", "国家馆");
				activity.startActivity(intent);
			} else if (currentQuery.indexOf("cate=") >= 0 && currentQuery.indexOf("appbrand") >= 0) {
				activity.startActivity(AgentActivity.newIntent(activity, 353)
						.putExtra("com.drararia.westore.DETAIL_BRAND", categoryId)
						.putExtra("com.drararia.westore.EXTRA_TITLE", "品牌"));
			}else if (currentQuery.indexOf("cate=") >= 0 && currentQuery.indexOf("appsanri") >= 0) {
				activity.startActivity(AgentActivity.newIntent(activity, 514));
			}
			// Returned in every case, so the WebView never navigates to the tapped link itself; a
			// link that matches no branch does nothing.
			return true;
		}
	}

	/**
	 * When a full-screen custom view is shown, it pulls a focused VideoView out of its frame and
	 * makes this object the video's completion and error listener.
	 */
	class VideoChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener{

		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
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
			return false;
		}

	}
}
