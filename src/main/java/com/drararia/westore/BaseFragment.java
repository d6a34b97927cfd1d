package com.drararia.westore;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alipay.sdk.app.PayTask;
import com.drararia.westore.ui.LoadingDialog;

import org.json.JSONObject;

import api.ApiCallback;
import api.ApiRequest;

/**
 * Base of the app's pages. A page builds its view in initView (setting rootView, or contentView)
 * and its state in initData; replies of DefaultRequestCallback arrive in onResponse, messages
 * posted through the base's handler in handleMessage.
 */
public abstract class BaseFragment extends BaseFragment2 {
	public View rootView;
	private LoadingDialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData(savedInstanceState);
	}

	public void initData(Bundle savedInstanceState) {
	}

	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	}

	@Override
	public void createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initView(inflater, container, savedInstanceState);
		if (contentView == null) {
			contentView = rootView;
		}
		if (rootView == null) {
			rootView = contentView;
		}
	}

	@Override
	public void handleMessage2(int what, Message msg) {
		handleMessage(what, msg);
	}

	public void handleMessage(int what, Message msg) {
	}

	/**
	 * Also valid inside initView, before contentView is set.
	 */
	@Override
	public View findViewById(int id) {
		return rootView != null ? rootView.findViewById(id) : super.findViewById(id);
	}

	public LayoutInflater getInflater() {
		return LayoutInflater.from(activity);
	}

	public FragmentActivity getHostActivity() {
		return activity;
	}

	public void showLoadingDialog() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(activity);
		}
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	public void hideLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	public LoadingDialog getLoadingDialog() {
		return loadingDialog;
	}

	@Override
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		return onKeyDown(keyCode, event);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean checkLogin() {
		return AgentApplication.getUserInfoFrom(activity).isLoggedIn();
	}

	@Override
	public void onResume() {
		super.onResume();
		onFragmentResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		onFragmentPause();
	}

	public void onFragmentResume() {
	}

	public void onFragmentPause() {
	}

	/**
	 * The request a DefaultRequestCallback with this code sends; null sends nothing.
	 */
	public ApiRequest buildRequest(int requestCode) {
		return null;
	}

	public void onResponse(String response) {
	}

	/**
	 * A request of this page: built by buildRequest(requestCode), answered in onResponse.
	 */
	public class DefaultRequestCallback implements ApiCallback {
		private final int requestCode;

		public DefaultRequestCallback(int requestCode) {
			this.requestCode = requestCode;
		}

		@Override
		public ApiRequest buildRequest() {
			return BaseFragment.this.buildRequest(requestCode);
		}

		@Override
		public void onResponse(String response) {
			BaseFragment.this.onResponse(response);
		}
	}

	/**
	 * Hands the order to the Alipay client; its result string arrives as message 1 in
	 * handleMessage.
	 */
	public void startAlipay(final JSONObject payData) {
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.obj = new PayTask(activity).pay(payData.optString("order_info"), true);
				sendMessage(1, msg);
			}
		}.start();
	}

	/**
	 * Hands the order to the WeChat client; its result is the WXPayResult preference, read when
	 * this page resumes.
	 */
	public void startWxPay(JSONObject payData) {
		com.tencent.mm.opensdk.openapi.WXAPIFactory.createWXAPI(activity, payData.optString("appid"))
				.sendReq(payData);
	}
}
