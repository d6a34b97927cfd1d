/*
 * Shows a help page in a WebView and turns taps on its links into native app screens. initView
 * reads the page address from the hosting activity's intent and loads it. UrlRoutingClient then
 * catches each link before the WebView follows it, splits a target id out of the link, and picks a
 * screen from words found in the query. The routing client writes the last tapped link into the
 * fragment's url fields, so those fields hold the most recent tap, not the page first loaded.
 */
package goodsdetail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.BaseFragment;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;

public class FaqFragment extends BaseFragment {
	
	private String url;
	private String fullUrl;
	private WebView webView = null;
	private String query;
	private String targetId;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is set here in onCreate, before initView builds the view, so the title bar
		// already shows it when the page appears.
		titleBar.setTitle("常见问题");
		
	}
	
	@Override@SuppressLint({ "NewApi", "InflateParams", "SetJavaScriptEnabled" })
	public void initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		titleBar.setShowHomeView(false);
		rootView = inflater.inflate(R.layout.fragment_webview, null);
		WebView webView = (WebView) rootView.findViewById(R.id.webview);
		// JavaScript is turned on so that pages relying on scripts still render and run their
		// links.
		webView.getSettings().setJavaScriptEnabled(true);
		this.webView = webView;
		// The address comes from the intent that started the hosting activity, so this fragment
		// needs that extra to have been set by whoever opened it.
		this.url = activity.getIntent().getStringExtra("com.drararia.westore.EXTRA_VALUE");
		// The client must be attached before loadUrl so that even the first link tapped on the
		// loaded page goes through the routing below.
		webView.setWebViewClient(new UrlRoutingClient());
		webView.loadUrl(url);
	}
	
	
	// Opens native screens for links whose query names a target type and id.
	private class UrlRoutingClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
		
			fullUrl = url;

			query = fullUrl.substring((fullUrl.indexOf("?") + 1),fullUrl.length());
			// Takes what follows the first ":" of the query, so "cate=appdetail:123" gives the id
			// "123"; with no ":" the whole query becomes the id.
			targetId = query.substring((query.indexOf(":") + 1),query.length());
			// Each branch needs "cate=" plus one keyword, tested in this order, so a query holding
			// two keywords goes to the first branch that matches.
			if(query.indexOf("cate=") >= 0 && (query.indexOf("appdetail")) >= 0){
				Intent intent = new Intent();
				intent.setClass(activity, NewGoodsDetailActivity.class);
				intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID",
						targetId);
				intent.putExtra( "scene_type" , "article");
				intent.putExtra( "ad_id" , "101");
				activity.startActivity(intent);
			}else if(query.indexOf("cate=") >= 0 && query.indexOf("appspecial") >= 0){
				startActivity(AgentActivity.newIntent(activity, 152).putExtra("com.drararia.westore.EXTRA_DATA", targetId));
			}else if(query.indexOf("cate=") >= 0 && query.indexOf("appgroup") >= 0){
				startActivity(AgentActivity.newIntent(activity, 407).putExtra("com.drararia.westore.EXTRA_CLASS_ID", targetId).putExtra("ad_top", "article").putExtra("ad_id", "101"));
			}else if(query.indexOf("cate=") >= 0 && query.indexOf("appcate") >= 0){
				startActivity(AgentActivity.newIntent(activity, 513).putExtra("com.drararia.westore.EXTRA_CLASS_ID", targetId).putExtra("com.drararia.westore.EXTRA_TITLE", "分类"));
			}else if(query.indexOf("cate=") >= 0 && query.indexOf("appcountry") >= 0){
				Intent intent = AgentActivity.newIntent(activity,
						547).putExtra("country_id", targetId).putExtra("com.drararia.westore.EXTRA_TITLE", "国家馆");;
				activity.startActivity(intent);
			}else if(query.indexOf("cate=") >= 0 && query.indexOf("appbrand") >= 0){
				activity.startActivity(AgentActivity.newIntent(activity, 353).putExtra("com.drararia.westore.DETAIL_BRAND", targetId).putExtra("com.drararia.westore.EXTRA_TITLE", "品牌"));
			}else if(query.indexOf("cate=") >= 0 && query.indexOf("appsanri") >= 0){
				activity.startActivity(AgentActivity.newIntent(activity, 514));
			}
			// Returning true stops the WebView from loading the link itself, so a link that
			// matches no branch leaves the page as it is and opens nothing.
			return true;
		}
	}
}
