/*
 * Offers a popup of four share targets through ShareSDK, filled from a ShareView.ShareCallback.
 * Callers build it with an Activity and must call setShareInfo before any target is tapped.
 * showAtView then places it below an anchor. A tap gathers the title, text, image and URL, fills
 * the chosen platform's ShareParams, starts the share and dismisses the popup. When a platform
 * reports completion, ShareGiftCallback calls the mobileapi.member.share_get_gift API. It then
 * shows either the returned status in a dialog or a success toast.
 */
package com.drararia.westore.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.drararia.westore.ApiClient;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;
import app.account.DialogUtil;
import app.model.StringUtils;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SharePopup extends PopupWindow implements View.OnClickListener {

	/**
	 * Used for ShareSDK platform lookups, toasts, dialogs, display metrics and dp conversion.
	 */
	private Activity activity;
	/**
	 * Supplies every value read in onClick; it stays null until setShareInfo is called.
	 */
	private ShareView.ShareCallback shareInfo;
	/**
	 * Holds the platform of the most recent tap; each tap replaces it.
	 */
	private Platform platform;
	
	/**
	 * Last share_status text received by ShareGiftCallback.
	 */
	private String shareStatus;

	private Handler handler = new Handler();

	public SharePopup(Activity context) {
		activity = context;

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.more_popup_dialog, null);
		// The popup itself handles all four targets, and onClick tells them apart by view id.
		view.findViewById(R.id.account_shared_wechat).setOnClickListener(
				this);
		view.findViewById(R.id.account_shared_qq).setOnClickListener(this);
		view.findViewById(R.id.account_shared_xinlang)
				.setOnClickListener(this);
		view.findViewById(R.id.account_shared_wechat_circle)
				.setOnClickListener(this);

		// The popup width is the display's full pixel width.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

		this.setContentView(view);
		this.setWidth(width);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.update();
		ColorDrawable dw = new ColorDrawable(0);
		this.setBackgroundDrawable(dw);
		this.setAnimationStyle(R.style.AnimationPreview);
	}

	/**
	 * Works as a toggle: if the popup is already showing, it only dismisses. Otherwise it is
	 * placed at the anchor's left edge, 30dp below the anchor's bottom. For example, an anchor at
	 * y=200 with height 100, where 30dp is 90px, puts the popup at y=390.
	 */
	public void showAtView(View view) {
		if (!isShowing()) {
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			this.showAtLocation(view, Gravity.NO_GRAVITY, location[0],
					location[1] + view.getHeight() + StringUtils.dpToPx(activity, 30));

		} else {
			dismiss();
		}
	}

	/**
	 * Must be set before any target is tapped, because onClick reads from it without a null check.
	 */
	public void setShareInfo(ShareView.ShareCallback info) {
		this.shareInfo = info;
	}

	@Override
	public void onClick(View arg0) {

		String image_url = shareInfo.getShareImageUrl();
		String imagePath = shareInfo.getShareImagePath();
		String title = shareInfo.getShareTitle();
		String text = shareInfo.getShareText();
		// Empty text falls back to the title.
		if(StringUtils.isNotEmpty(text)){
		}else{
			text = title;
		}
		
		// With neither a title nor an image path there is nothing to share, so the tap is ignored
		// and the popup stays open.
		if (TextUtils.isEmpty(title) && TextUtils.isEmpty(imagePath)) {
			return;
		}

		File image = null;

		// Prefer the cached copy of the image URL, then the local path; copy it to a fixed share file
		if(!TextUtils.isEmpty(imagePath)){
			image = ImageLoader.getInstance().getDiskCache().get(shareInfo.getShareImageUrl());
			
			if (image == null || image.exists() == false)
				image = new File(shareInfo.getShareImagePath());

			// The chosen file is copied to share_image.jpg in ApiClient.CACHE_DIR. If the copy
			// fails, the exception is swallowed and image keeps pointing at the source file.
			File shareFile = new File(ApiClient.CACHE_DIR,
					"share_image.jpg");
			try {
				FileUtils.copyFile(image, shareFile);
				image = shareFile;
			} catch (Exception e) {
			}
		}
		String url = shareInfo.getShareUrl();
		switch (arg0.getId()) {
		case R.id.account_shared_qq:
			platform = ShareSDK.getPlatform(activity, QQ.NAME);
			// All four targets use the same listener shape: completion triggers the gift API call,
			// while error and cancel each show a short toast.
			platform.setPlatformActionListener(new PlatformActionListener() {
				@Override
				public void onComplete(Platform platform, int action,
						HashMap<String, Object> res) {
					ApiClient.execute(new ApiTask(), new ApiCallback[]{new ShareGiftCallback()});
				}

				@Override
				public void onError(Platform platform, int action,
						Throwable t) {
					Toast.makeText(activity, "分享失败", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onCancel(Platform arg0, int arg1) {
					Toast.makeText(activity, "取消分享", Toast.LENGTH_SHORT).show();
				}
			});
			QQ.ShareParams sp = new QQ.ShareParams();
			// The QQ title is set only when an image file was resolved above.
			if(null!=image){
				sp.setTitle(title);
			}
			sp.setText(text);
			sp.setTitleUrl(url);
			sp.setSiteUrl(url);
			sp.setUrl(url);
			platform.share(sp);
		 break;
		case R.id.account_shared_wechat:
			platform = ShareSDK.getPlatform(activity, Wechat.NAME);
			platform.setPlatformActionListener(new PlatformActionListener() {
				@Override
				public void onComplete(Platform platform, int action,
						HashMap<String, Object> res) {
					ApiClient.execute(new ApiTask(), new ApiCallback[]{new ShareGiftCallback()});
				}

				@Override
				public void onError(Platform platform, int action,
						Throwable t) {
					Toast.makeText(activity, "分享失败", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onCancel(Platform arg0, int arg1) {
					Toast.makeText(activity, "取消分享", Toast.LENGTH_SHORT).show();
				}
			});
			Wechat.ShareParams spWB = new Wechat.ShareParams();
			// Share type is webpage when a URL exists, otherwise image when a file was resolved;
			// with neither, no type is set.
			if(!TextUtils.isEmpty(url)){
				spWB.setShareType(Platform.SHARE_WEBPAGE);
			}else if (image != null) {
				spWB.setShareType(Platform.SHARE_IMAGE);
			}
			spWB.setTitle(title);
			spWB.setText(text);
			spWB.setTitleUrl(url);
			spWB.setImageUrl(image_url);
			spWB.setUrl(url);
			platform.share(spWB);
			break;
		case R.id.account_shared_xinlang:
			platform = ShareSDK.getPlatform(activity, SinaWeibo.NAME);
			platform.setPlatformActionListener(new PlatformActionListener() {

				@Override
				public void onComplete(Platform platform, int action,
						HashMap<String, Object> res) {
					ApiClient.execute(new ApiTask(), new ApiCallback[]{new ShareGiftCallback()});
				}

				@Override
				public void onError(Platform platform, int action,
						Throwable t) {
					Toast.makeText(activity, "分享失败", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onCancel(Platform arg0, int arg1) {
					Toast.makeText(activity, "取消分享", Toast.LENGTH_SHORT).show();
				}
			});
			SinaWeibo.ShareParams sina = new SinaWeibo.ShareParams();
			// The URL is appended straight after the title with no separator.
			if(null!=url){
				sina.setText(title +url);
			}else{
				sina.setText(title);
			}
			sina.setUrl(url);
			
			platform.share(sina);
		 break;
		case R.id.account_shared_wechat_circle:
			platform = ShareSDK.getPlatform(activity, WechatMoments.NAME);
			platform.setPlatformActionListener(new PlatformActionListener() {
				@Override
				public void onComplete(Platform platform, int action,
						HashMap<String, Object> res) {
					ApiClient.execute(new ApiTask(), new ApiCallback[]{new ShareGiftCallback()});
				}

				@Override
				public void onError(Platform platform, int action,
						Throwable t) {
					Toast.makeText(activity, "分享失败", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onCancel(Platform arg0, int arg1) {
					Toast.makeText(activity, "取消分享", Toast.LENGTH_SHORT).show();
				}
			});
			WechatMoments.ShareParams wc = new WechatMoments.ShareParams();
			// Same type rule as the WeChat branch, but here the URL is attached only in the
			// webpage case.
			if(!TextUtils.isEmpty(url)){
				wc.setShareType(Platform.SHARE_WEBPAGE);
				wc.setUrl(url);
			}else if (image != null) {
				wc.setShareType(Platform.SHARE_IMAGE);
			}
			// For "opinions" URLs whose title contains a "-", the part after the first "-"
			// is used. A title without one is used whole.
			if(null!=url && url.contains("opinions") && null!=title && title.split("-").length > 1){
				// split keeps only the piece between the first and second "-", so "News-Spring
				// sale-Deals" gives "Spring sale". A title such as "A-" splits into one piece,
				// because trailing empty strings are dropped, so it is used whole.
				String[] wcTitle = title.split("-");
				wc.setTitle(wcTitle[1]);
			}else{
				wc.setTitle(title);
			}
			platform.share(wc);
		 break;
		default:
		 break;
		}
		// Every tap that passes the early return dismisses the popup, even one with an
		// unrecognised id.
		this.dismiss();
	}
	
	/**
	 * Calls mobileapi.member.share_get_gift and turns its JSON reply into user feedback.
	 */
	private class ShareGiftCallback implements ApiCallback{

		@Override
		public void onResponse(String rspStr) {
			try {
				JSONObject obj = new JSONObject(rspStr);
				// Feedback appears only for a reply that ApiClient.checkResponse accepts and that
				// carries a data object; otherwise nothing is shown.
				if (ApiClient.checkResponse(activity, obj)) {
					JSONObject jdata = obj.optJSONObject("data");
					if(null!=jdata){
						shareStatus = jdata.optString("share_status");
						// A non-empty share_status is shown in a dialog with one confirm button;
						// an empty one gives a plain success toast.
						if(StringUtils.isNotEmpty(shareStatus)){
							DialogUtil.showDialog(activity, shareStatus,"", "确定", null, null,false, null);
						}else{
							Toast.makeText(activity, "分享成功", Toast.LENGTH_SHORT).show();
						}
					}
				}
			} catch (JSONException e) {
				// Unparseable replies are only logged.
				e.printStackTrace();
			}

		}

		@Override
		public ApiRequest buildRequest() {
			return new ApiRequest("mobileapi.member.share_get_gift");
		}
	}
}
