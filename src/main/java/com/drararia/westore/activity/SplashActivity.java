/*
 * Shows a launch screen for about one second, then opens the main tab screen or an advert screen
 * based on advert data fetched in the meantime. initView inflates the layout, posts a one-second
 * handler tick, sends the advert request and runs a login check. The handler counts down and picks
 * the next screen from advertData, which AdvertCallback fills in when the response arrives. The
 * response is also saved to preferences, and a tap on the image reads them back to open a matching
 * detail screen. A background thread downloads the advert picture to external storage through
 * saveStream.
 */
package com.drararia.westore.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;
import com.drararia.westore.UserInfo;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

public class SplashActivity extends BaseFragment {
	private RelativeLayout adContainer;
	private LinearLayout jumpLayout;
	private ImageView adImageView;
	private RelativeLayout skipBar;
	private TextView countdownText;
	private DisplayImageOptions imageOptions = null;
	/**
	 * Parsed "data" object of the advert response; it stays null until AdvertCallback parses one,
	 * so a tick that arrives first treats the advert as absent.
	 */
	private JSONObject advertData;
	/**
	 * Seconds left on the splash; initView resets it to 1 before the first tick is posted.
	 */
	private int countdown = 4;
	private String advertName = null;
	private String advertTitle = null;
	private String advertId = null;
	private String advertDisplay = null;
	private String advertPicUrl = null;
	private String advertImagePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		titleBar.setShowTitleBar(false);
		titleBar.setShowHomeView(false);
		imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.account_avatar) // 设置图片在下载期间显示的图片
		.showImageForEmptyUri(R.drawable.account_avatar)// 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.account_avatar) // 设置图片加载/解码过程中错误时候显示的图片
		.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true)// 设置下载的图片是否缓存在内存中
		.cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
		.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
		.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
		.build();

		rootView = inflater.inflate(R.layout.launcher_view, null);
		countdownText = ((TextView) findViewById(R.id.time_text));
		jumpLayout = ((LinearLayout) findViewById(R.id.jump_to));
		jumpLayout.setVisibility(View.GONE);
		adImageView = ((ImageView) findViewById(R.id.image_loader));
		adImageView.setBackgroundResource(R.drawable.welecome_qd);
		// With countdown at 1, the tick posted below after 1000 ms brings it to 0 and decides the
		// next screen at once, so the splash lasts about one second.
		countdown = 1;
		Message message = handler.obtainMessage(1);
		handler.sendMessageDelayed(message, 1000);
		// The advert request runs alongside the timer, so whether advertData is set when the tick
		// fires depends on which finishes first.
		ApiClient.execute(new ApiTask(), new ApiCallback[] { new AdvertCallback() });
		// The result is ignored here; the call matters only because it starts an auto-login when
		// the user is not logged in.
		checkLogin();
		jumpLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				countdown = 1;
				activity.startActivity(new Intent(activity, MainTabFragmentActivity.class));
			}
		});
		adImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// These values come from preferences written by AdvertCallback, so they can belong
				// to an earlier launch if the current response has not arrived yet.
				String pos_id = ApiClient.getPrefString(activity, "advert_id", "");
				String advertPosition = ApiClient.getPrefString(activity, "advert_name", "");
				String advertTitle = ApiClient.getPrefString(activity, "advert_title", "");
				String advertDisplay = ApiClient.getPrefString(activity, "advert_display", "");
				// Cancels the pending tick so the timer does not also start a screen and finish
				// the splash after this tap.
				handler.removeMessages(1);
				// The main tab screen starts first so it sits beneath any detail screen opened
				// below; the splash finishes whichever branch runs.
				activity.startActivity(new Intent(activity, MainTabFragmentActivity.class));
				// Every branch needs advert_display to be "true"; advert_name picks the target and
				// advert_id is passed as its key, e.g. "catedetail" opens AgentActivity 513 with
				// the id and title. Any other name leaves only the main tab screen started above.
				if ("appdetail".equals(advertPosition) && "true".equals(advertDisplay)) {
					Intent intent = new Intent();
					intent.setClass(activity, NewGoodsDetailActivity.class);
					intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", pos_id);
					activity.startActivity(intent);
					activity.finish();
				} else if ("appspecil".equals(advertPosition) && "true".equals(advertDisplay)) {
					startActivity(AgentActivity.newIntent(activity, 152).putExtra("com.drararia.westore.EXTRA_DATA", pos_id));
					activity.finish();
				} else if ("groupdetail".equals(advertPosition) && "true".equals(advertDisplay)) {
					startActivity(AgentActivity.newIntent(activity, 407).putExtra("com.drararia.westore.EXTRA_CLASS_ID", pos_id));
					activity.finish();
				} else if ("catedetail".equals(advertPosition) && "true".equals(advertDisplay)) {
					startActivity(AgentActivity.newIntent(activity, 513).putExtra("com.drararia.westore.EXTRA_CLASS_ID", pos_id)
							.putExtra("com.drararia.westore.EXTRA_TITLE", advertTitle));
					activity.finish();
				} else if ("countrydetail".equals(advertPosition) && "true".equals(advertDisplay)) {
					Intent intent = AgentActivity.newIntent(activity, 547)
							.putExtra("country_id", pos_id).putExtra("com.drararia.westore.EXTRA_TITLE", advertTitle);
					activity.startActivity(intent);
					activity.finish();
				} else if ("branddetail".equals(advertPosition) && "true".equals(advertDisplay)) {
					activity.startActivity(AgentActivity.newIntent(activity, 353).putExtra("com.drararia.westore.DETAIL_BRAND", pos_id)
							.putExtra("com.drararia.westore.EXTRA_TITLE", advertTitle));
					activity.finish();
				} else if ("sanridetail".equals(advertPosition) && "true".equals(advertDisplay)) {
					activity.startActivity(AgentActivity.newIntent(activity, 514));
					activity.finish();
				} else {
					activity.finish();
				}
			}
		});
	};

	@Override
	public boolean checkLogin() {
		UserInfo info = AgentApplication.getInstance(getHostActivity()).getUserInfo();
		// A login counts only with a non-empty member id; otherwise an auto-login is started and
		// false returned.
		if (info.isLoggedIn() && !TextUtils.isEmpty(info.getMemberId())) {
			return true;
		}
		AgentApplication.autoLogin();
		return false;
	}

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				countdown--;
				countdownText.setText("" + countdown);
				// Example: at 2 a tick shows 1 and posts another tick; the next shows 0 and falls
				// to the choice below.
				if (countdown > 0) {
					Message message2 = handler.obtainMessage(1);
					handler.sendMessageDelayed(message2, 1000);
				} else {
					// "false" goes to the main tab, "true" finishes the splash and starts
					// AdFragment, and a missing response or any other value also goes to the main
					// tab.
					if (advertData != null && "false".equals(advertData.optString("advert_display")) && countdown <= 0) {
						activity.startActivity(new Intent(activity, MainTabFragmentActivity.class));
						activity.finish();
					} else if (advertData != null && "true".equals(advertData.optString("advert_display"))) {
						activity.finish();
						activity.startActivity(new Intent(activity, AdFragment.class));
					}else{
						activity.startActivity(new Intent(activity, MainTabFragmentActivity.class));
						activity.finish();
					}
				}
			}
			super.handleMessage(msg);
		}
	};

	public class AdvertCallback implements ApiCallback {

		@Override
		public ApiRequest buildRequest() {
			return new ApiRequest("mobileapi.goods.advert");
		}

		@Override
		public void onResponse(String data) {
			try {
				JSONObject object = new JSONObject(data);
				// optJSONObject returns null when "data" is absent or not an object, which skips
				// all saving below.
				advertData = object.optJSONObject("data");
				if (advertData != null) {
					advertPicUrl = advertData.optString("advert_pic");
					advertName = advertData.optString("advert_name");
					advertId = advertData.optString("advert_id");
					advertTitle = advertData.optString("advert_title");
					advertDisplay = advertData.optString("advert_display");
					// Persisted so the image click handler can read them, including on a later
					// launch.
					ApiClient.putPref(activity, "advert_name", advertName);
					ApiClient.putPref(activity, "advert_id", advertId);
					ApiClient.putPref(activity, "advert_title", advertTitle);
					ApiClient.putPref(activity, "advert_display", advertDisplay);
					// Download the advert picture in the background
					new Thread() {
						@Override
						public void run() {
							try {

								// The download runs off the main thread; connecting times out
								// after 6 seconds.
								HttpURLConnection conn = (HttpURLConnection) new URL(advertPicUrl).openConnection();
								conn.setConnectTimeout(6 * 1000);
								if (conn.getResponseCode() == 200) {
									InputStream inputStream = conn.getInputStream();
									advertImagePath = Environment.getExternalStorageDirectory() + "/" + advertPicUrl + "test.jpg";
									// The picture is written to test.jpg in the external storage
									// root, replacing any earlier file of that name.
									SplashActivity.saveStream(inputStream, new File(Environment.getExternalStorageDirectory() + "/" + "test.jpg"));

								} else {
									// This is caught by the handler just below, so a non-200
									// status is only printed and nothing is saved.
									throw new RuntimeException("请求url失败");
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						};
					}.start();
				}
			} catch (Exception e) {
				// Malformed JSON lands here, leaving advertData and the saved preferences as they
				// were.
				e.printStackTrace();
			}

		}
	}

	/**
	 * Copies the whole stream into file in 1024-byte chunks, e.g. 2500 bytes are written as 1024,
	 * 1024 and 452. The nested finally blocks close the output and then the input even if a read
	 * or write fails, and the exception still reaches the caller.
	 */
	public static void saveStream(InputStream inputStream, File file) throws Exception {
		try {
			FileOutputStream outputStream = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, len);
				}
			} finally {
				outputStream.close();
			}
		} finally {
			inputStream.close();
		}
	}

}
