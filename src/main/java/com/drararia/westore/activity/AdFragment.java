/*
 * Shows a launch advert and then opens the main tab screen. onCreate binds the views, sends the
 * advert request with AdvertLoader as its callback, and checks the login state. When the response
 * arrives, AdvertLoader saves the advert fields to preferences and downloads the picture to
 * external storage on a background thread. If the display flag is "true", it shows the picture and
 * the skip button and starts the countdown on handler2. Otherwise it opens the main tab at once.
 * Ending the countdown, tapping skip or tapping the picture leaves this screen, and a picture tap
 * routes by the saved advert fields.
 */
package com.drararia.westore.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.DoActivity;
import com.drararia.westore.UserInfo;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

public class AdFragment extends DoActivity {

	private DisplayImageOptions imageOptions = null;
	
	private TextView timeText;
	private LinearLayout jumpButton;
	private ImageView adImage;
	private JSONObject jsonData;
	/**
	 * Each tick lowers this before showing it, so the text reads 3, 2, 1 and then 0. At 0 the main
	 * tab opens, about four seconds after the countdown starts.
	 */
	private int countdown = 4;
	/**
	 * These five fields are filled only by AdvertLoader.onResponse, from the response's data
	 * object.
	 */
	private String advertName = null;
	private String advertId = null;
	private String advertTitle = null;
	private String advertDisplay = null;
	private String advertPic = null;
	/**
	 * Only message code 1 is handled. Each tick queues the next one, so at most one tick is
	 * pending, and removeMessages(1) is enough to stop the countdown.
	 */
	public Handler handler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                	countdown --;
                	timeText.setText(""+countdown);
                	if(countdown > 0){
                		Message message = handler2.obtainMessage(1);
                		handler2.sendMessageDelayed(message, 1000);
                	}else {
						startActivity(new Intent(AdFragment.this,MainTabFragmentActivity.class));
						AdFragment.this.finish();
					}
                    break;
            }
            super.handleMessage(msg);
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher_view);
		
		
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.account_avatar)
				.showImageForEmptyUri(R.drawable.account_avatar)
				.showImageOnFail(R.drawable.account_avatar)
				.imageScaleType(ImageScaleType.EXACTLY)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		timeText = (TextView) findViewById(R.id.time_text);
		jumpButton = (LinearLayout) findViewById(R.id.jump_to);
		// Stays hidden until onResponse confirms the advert is shown.
		jumpButton.setVisibility(View.GONE);
		adImage = (ImageView) findViewById(R.id.image_loader);
		// The screen shows only the layout until onResponse either starts the countdown or opens
		// the main tab.
		ApiClient.execute(new ApiTask(), new ApiCallback[] { new AdvertLoader() });
		// The boolean result is ignored here. The call matters only because it starts an automatic
		// login when the user is not logged in.
		checkLogin();
		jumpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stops the countdown, so its next tick does not open the main tab a second time.
				handler2.removeMessages(1);
				startActivity(new Intent(AdFragment.this,MainTabFragmentActivity.class));
				AdFragment.this.finish();
			}
		});
		adImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// These values are read back from preferences, where onResponse saved them. Each
				// defaults to an empty string, which matches no branch below, so the tap just
				// finishes this screen.
				final String name = ApiClient.getPrefString(AdFragment.this, "advert_name", "");
				final String id = ApiClient.getPrefString(AdFragment.this, "advert_id", "");
				final String title = ApiClient.getPrefString(AdFragment.this, "advert_title", "");
				final String advert_display = ApiClient.getPrefString(AdFragment.this, "advert_display", "");
				
				handler2.removeMessages(1);
				// The main tab is started before any target, so a target page started afterwards
				// sits above it in the task.
				startActivity(new Intent(AdFragment.this,
						MainTabFragmentActivity.class));
				// Every branch needs the saved display flag to be exactly "true". The advert name
				// picks the page, and the advert id goes under a different extra key for each
				// page.
				if ("appdetail".equals(name) && "true".equals(advert_display)) {
					// 商品
					Intent intent = new Intent();
					intent.setClass(AdFragment.this, NewGoodsDetailActivity.class);
					intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", id);
					startActivity(intent);
					AdFragment.this.finish();
				} else if ("appspecil".equals(name)&& "true".equals(advert_display)) {
					// 专题
					startActivity(AgentActivity.newIntent(AdFragment.this, 152).putExtra("com.drararia.westore.EXTRA_DATA", id));
					AdFragment.this.finish();
				} else if ("groupdetail".equals(name)&& "true".equals(advert_display)) {
					// 拼团
					startActivity(AgentActivity.newIntent(AdFragment.this, 407).putExtra("com.drararia.westore.EXTRA_CLASS_ID", id));
					AdFragment.this.finish();
				} else if ("catedetail".equals(name)&& "true".equals(advert_display)) {
					// 分类
					startActivity(AgentActivity.newIntent(AdFragment.this, 513)
							.putExtra("com.drararia.westore.EXTRA_CLASS_ID", id)
							.putExtra("com.drararia.westore.EXTRA_TITLE", title));
					AdFragment.this.finish();
				} else if ("countrydetail".equals(name)&& "true".equals(advert_display)) {
					// 国家馆
					Intent intent = AgentActivity.newIntent(AdFragment.this, 547)
							.putExtra("country_id", id).putExtra("com.drararia.westore.EXTRA_TITLE", title);
					startActivity(intent);
					AdFragment.this.finish();
				} else if ("branddetail".equals(name) && "true".equals(advert_display)) {
					// 品牌页
					startActivity(AgentActivity.newIntent(AdFragment.this, 353)
							.putExtra("com.drararia.westore.DETAIL_BRAND", id).putExtra("com.drararia.westore.EXTRA_TITLE", title));
					AdFragment.this.finish();
				} else if ("sanridetail".equals(name) && "true".equals(advert_display)) {
					startActivity(AgentActivity.newIntent(AdFragment.this, 514));
					AdFragment.this.finish();
				} else {
					// Here the main tab started above is the only page opened.
					AdFragment.this.finish();
				}	
			}
		});
	}
	/**
	 * Returns true only when the user is logged in with a non-empty member id. Otherwise it calls
	 * autoLogin and returns false.
	 */
	public boolean checkLogin() {
		UserInfo mUserInfo = AgentApplication.getInstance(this).getUserInfo();
		if (mUserInfo.isLoggedIn() && !TextUtils.isEmpty(mUserInfo.getMemberId())) {
			return true;
		}
		AgentApplication.autoLogin();
		return false;
	}
	/**
	 * Copies in 1024-byte chunks until read returns -1. Both streams are closed here, also when
	 * the copy fails, so callers must not reuse inputStream.
	 */
	public static void copyStreamToFile(InputStream inputStream, File outPutFile) throws Exception {
		SplashActivity.saveStream(inputStream, outPutFile);
	}
	/**
	 * buildRequest names the API method, and onResponse turns its reply into either the advert
	 * screen or the main tab.
	 */
	public class  AdvertLoader implements ApiCallback{
		

		@Override
		public ApiRequest buildRequest() {
			return new ApiRequest("mobileapi.goods.advert");
		}

		@Override
		public void onResponse(String content) {
			try {				
				// This local variable, not the field of the same name, holds the parsed body.
				JSONObject jsonData = new JSONObject(content);
				JSONObject AdvertData = jsonData.optJSONObject("data");
				try {
					// When the response has no data object, the main tab opens at once.
					if (AdvertData != null) {
						// optString gives an empty string for a missing key. An empty advert_pic
						// makes new URL throw in the thread below, which only prints the error.
						advertPic = AdvertData.optString("advert_pic");
						advertName = AdvertData.optString("advert_name");
						advertId = AdvertData.optString("advert_id");
						advertTitle = AdvertData.optString("advert_title");
						advertDisplay = AdvertData.optString("advert_display");
						// Saved so that the picture's click handler can route the tap.
						ApiClient.putPref(AdFragment.this, "advert_name", advertName);
						ApiClient.putPref(AdFragment.this, "advert_id", advertId);
						ApiClient.putPref(AdFragment.this, "advert_title", advertTitle);
						ApiClient.putPref(AdFragment.this, "advert_display", advertDisplay);
						
						// Download the advert image to external storage in the background
						new Thread(){
				            public void run() {					
				                try {
				                	URL url = new URL(advertPic);
				                	HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				                	// The connect timeout is 6000 ms. Only an HTTP 200 response
				                	// leads to a saved file.
				                	conn.setConnectTimeout(6000);
				                	if(conn.getResponseCode() == 200){
				                		InputStream inputStream = conn.getInputStream();
				            			// The file has a fixed name in the external storage root,
				            			// so each download overwrites the one before.
				            			final File outPutFile = new File(Environment.getExternalStorageDirectory() +"/test.jpg");
				            			copyStreamToFile(inputStream, outPutFile);		            		
				            			// The picture just downloaded replaces the one shown below.
				            			runOnUiThread(new Runnable() {
				            				@Override
				            				public void run() {
				            					adImage.setImageBitmap(BitmapFactory.decodeFile(outPutFile.getPath()));
				            				}
				            			});
				                	}else{
				                		// This is caught just below and only printed, so the view
				                		// keeps whatever was set on the main thread.
				                		throw new RuntimeException("请求url失败");
				                	}
				                	
				                } catch (Exception e) {
				                    e.printStackTrace();
				                }   
				            };
				        }.start();



						
						// This decode runs right after the download thread starts, so it reads
						// whatever test.jpg holds at that moment. decodeFile returns null when the
						// file is missing or unreadable.
						String imagePath = Environment.getExternalStorageDirectory() + "/test.jpg";
						if ("true".equals(AdvertData.optString("advert_display")) && imagePath != null) {
							Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/test.jpg");
							adImage.setImageBitmap(bitmap);
							jumpButton.setVisibility(View.VISIBLE);
							// The first tick comes one second from now.
							Message message = handler2.obtainMessage(1);
							handler2.sendMessageDelayed(message, 1000);
						} else {
							// Any display value other than "true" skips the advert.
							startActivity(new Intent(AdFragment.this,MainTabFragmentActivity.class));
							AdFragment.this.finish();
						}
					} else {
						startActivity(new Intent(AdFragment.this,MainTabFragmentActivity.class));
						AdFragment.this.finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
					startActivity(new Intent(AdFragment.this,MainTabFragmentActivity.class));
					AdFragment.this.finish();
				}
			}catch(Exception e){
				e.printStackTrace();
				startActivity(new Intent(AdFragment.this,MainTabFragmentActivity.class));
				AdFragment.this.finish();
			}
		}

		
	}
}
