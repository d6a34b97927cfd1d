/*
 * Shows a web page whose URL arrives as an intent extra and lets the user ask the server whether
 * the page currently open matches a goods item. The web client overwrites the shared url field on
 * every navigation and enables the buy button only while that URL passes StringUtils.isHttpUrl.
 * Pressing buy runs a request whose callback reads url at that moment. The callback then either
 * opens the goods detail screen or shows the server's message. The views and url are assigned in
 * initView, so the listeners and callbacks rely on it having run first.
 */
package com.drararia.westore.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;
import app.model.StringUtils;

import org.json.JSONObject;

public class AmazonWebViewFragment extends BaseFragment {
    private WebView webView = null;
    private String cachedText = null;

    private ImageView finishButton;
    private Button buyButton;
    private String pendingText;
    private  ProgressBar progressBar;
    /**
     * Starts as the intent extra, then is replaced by each navigated or started page URL, so the
     * buy query always sends the latest page.
     */
    private String url;
    private String title;
    private RelativeLayout loadingView=null;
    private ImageView backButton;
    private TextView titleView;

    /**
     * Filled from the last lookup response; only goodsId, urlFlag, totalResults and onekeyMessage
     * decide what happens next.
     */
    private String goodsId;
    private String urlFlag;
    private String searchKeyword;
    private int totalResults;
    private String onekeyMessage;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @SuppressLint({ "NewApi", "InflateParams", "SetJavaScriptEnabled" })
    @Override
    public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        titleBar.setShowTitleBar(false);
        titleBar.setShowHomeView(false);

        rootView = inflater.inflate(R.layout.fragment_amazon_webview, null);

        webView = (WebView) rootView.findViewById(R.id.amazon_webview);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        buyButton = (Button) rootView.findViewById(R.id.rightnow_buy);
        loadingView = (RelativeLayout) rootView.findViewById(R.id.load_view);
        // 加载遮罩拦截点击
        loadingView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        titleView = (TextView) rootView.findViewById(R.id.fragment_goods_list_title);
        backButton = (ImageView) rootView.findViewById(R.id.fragment_goods_list_back);
        finishButton = (ImageView) rootView.findViewById(R.id.fragment_goods_list_finish);
        
        backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The on-screen back arrow walks the WebView history first and closes the hosting
				// activity only when there is nothing to go back to.
				if(webView.canGoBack()){
					webView.goBack();
				}else{
					getActivity().finish();
				}
			}
		});
        
        finishButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        Intent intent = activity.getIntent();
        url = intent.getStringExtra("com.drararia.westore.EXTRA_HTML");
        title = intent.getStringExtra("com.drararia.westore.EXTRA_TITLE");
        titleView.setText(title);
        webView.setWebViewClient(new PageUrlWebViewClient());

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar hides. Any lower value re-shows it if hidden, so a new page
                // starting at, say, 10 after a finished one brings the bar back.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    if (View.INVISIBLE == progressBar.getVisibility()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        // The page is loaded only after both clients are attached, so its first onPageStarted
        // already updates url and the buy button.
        webView.loadUrl(url);
        buyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiTask task = new ApiTask();
                // The request itself is built later in GoodsSearchCallback.buildRequest, so it
                // reads url as it is when the task runs, not when the listener was attached.
                ApiClient.execute(task, new ApiCallback[]{new GoodsSearchCallback()});
            }
        });
         // Sets the buy button state for the initial URL, with one colour for enabled and another
         // for disabled. The web client repeats this same check on every later page.
         if(StringUtils.isHttpUrl(url)){
             buyButton.setEnabled(true);
            buyButton.setBackgroundColor(0xFF6A337B);
         }else{
	         buyButton.setEnabled(false);
	         buyButton.setBackgroundColor(0xFF666666);
         }
    }

    private class PageUrlWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads the link in this same WebView and returns true so the WebView does not handle
            // it a second time; url and the button follow the new link at once.
            view.loadUrl(url);
            AmazonWebViewFragment.this.url=url;
            if(StringUtils.isHttpUrl(AmazonWebViewFragment.this.url)){
            	buyButton.setEnabled(true);
         	 	buyButton.setBackgroundColor(0xFF6A337B);
            }else{
            	buyButton.setEnabled(false);
          	  buyButton.setBackgroundColor(0xFF666666);
            }
            return true;
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Also runs for loads that never pass through shouldOverrideUrlLoading, such as the
            // first loadUrl or goBack, keeping url in step with the page shown.
            AmazonWebViewFragment.this.url=url;
            if(StringUtils.isHttpUrl(AmazonWebViewFragment.this.url)){
                buyButton.setEnabled(true);
                buyButton.setBackgroundColor(0xFF6A337B);
            }else{
                buyButton.setEnabled(false);
                buyButton.setBackgroundColor(0xFF666666);
            }
        }
    }

    /**
     * Posted to the UI thread so the network callback may call it from any thread.
     */
    private void showLoading() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideLoading(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key gets the same history-first behaviour as the back arrow; otherwise
        // the base class handles it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {  
            webView.goBack();
            return true;  
        }  
        return super.onKeyDown(keyCode, event);  
    }



    /**
     * 按当前链接查询商品：url_flag为true且有结果时跳转商品详情，无结果时提示onekey_msg
     */
    private class GoodsSearchCallback implements ApiCallback {

        @Override
        public ApiRequest buildRequest() {
            // Shows both the dialog and the click-blocking overlay; onResponse hides each of them
            // separately.
            showLoadingDialog();
            showLoading();
            ApiRequest request = new ApiRequest("mobileapi.goods.get_all_list");
            // With an empty url no search_keyword is sent at all.
            if (StringUtils.isNotEmpty(url)) {
                request.addParam("search_keyword", url);
            }

            return request;
        }

        @Override
        public void onResponse(String content) {
            hideLoadingDialog();
            try {
                JSONObject object = new JSONObject(content);
                // If "data" is absent, the next line throws and the catch block only hides the
                // overlay, so nothing is shown to the user.
                JSONObject obuySite = object.optJSONObject("data");
                goodsId=obuySite.optString("goods_id");
                urlFlag=obuySite.optString("url_flag");
                searchKeyword=obuySite.optString("search_keyword");
                totalResults=obuySite.optInt("total_results");
                onekeyMessage=obuySite.optString("onekey_msg");
                // optString gives "" for a missing key, so only a literal "true" passes. For
                // example, url_flag "true" with total_results 3 opens the detail screen for
                // goods_id, while total_results 0 shows onekey_msg as a toast. Any other url_flag
                // does nothing visible.
                if("true".equals(urlFlag)&&totalResults>0){
                    Intent intent = new Intent();
                    intent.setClass(activity, NewGoodsDetailActivity.class);
                    intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodsId);
                    activity.startActivity(intent);
                }else if("true".equals(urlFlag)&&totalResults==0){
                    Toast.makeText(activity,onekeyMessage,Toast.LENGTH_SHORT).show();
                }

                hideLoading();

            } catch (Exception e) {
                hideLoading();
            }
        }
    };
}
