/*
 * Shows a web page in a WebView under a fixed title. The address is read from the host activity's
 * intent extra EXTRA_HTML and is loaded once, when the view is built.
 */
package com.drararia.westore.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.BaseFragment;

/**
 * The size chart of a goods: the page at the intent's EXTRA_HTML address.
 */
public class SizeGuideFragment extends BaseFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar.setTitle("尺码表");
	}

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_webview, null);
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.loadUrl(activity.getIntent().getStringExtra("com.drararia.westore.EXTRA_HTML"));
	}
}
