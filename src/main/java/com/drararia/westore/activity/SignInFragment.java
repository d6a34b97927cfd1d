/*
 * Shows the member's daily sign-in state and lets them sign in. onResume requests the state
 * through SignInStatusTask, and the sign button sends SignInTask. Both replies drive the same view
 * changes: if signed_status is "true" the signed layout appears, otherwise the unsigned one. The
 * status request shows a loading view while it builds, and its reply hides it again. regulation,
 * taken from either reply, is the article id the rule link opens.
 */
package com.drararia.westore.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;
import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的签到
 * 
 * @package com.drararia.westore.activity
 */
public class SignInFragment extends BaseFragment {

	private TextView signText;
	private TextView todayOrTomorrow;
	private ImageView signButton;
	private ImageView mySign;
	private TextView bearBean;
	private LinearLayout signRule;
	private RelativeLayout signImageLayout;
	
	private RelativeLayout signBackground;
	private RelativeLayout loadView;
	
	private String regulation;//签到规则
	
	private TextView signDayText;

	private TextView signOver;
	/**
	 * The first resume loads status whatever the login state; later resumes load only when the
	 * member is logged in.
	 */
	private boolean firstLoad = true;
	private boolean signed = false;
	/**
	 * The last sign-in task sent. Its running flag blocks a second tap while a request is still
	 * pending.
	 */
	private ApiTask signTask = null;
	private ArrayList<JSONObject> signHistory = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		titleBar.setTitle("我的签到");
	}

	@Override
	public void onResume() {
		super.onResume();
		//如果是第一次加载或者已经从其他页面登陆到该页面，需加载签到状态数据
		if (firstLoad) {
			firstLoad = false;
			ApiClient.execute(new ApiTask(),
					new ApiCallback[] { new SignInStatusTask() });
		} else if (AgentApplication.getUserInfoFrom(activity).isLoggedIn()) {
			ApiClient.execute(new ApiTask(),
					new ApiCallback[] { new SignInStatusTask() });
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base initView runs first, and then rootView is replaced with this fragment's own
		// layout.
		super.initView(inflater, container, savedInstanceState);
		
		rootView = inflater.inflate(R.layout.fragment_my_sign, null);
		signBackground = (RelativeLayout) findViewById(R.id.bg_sign);
		signButton=(ImageView) findViewById(R.id.my_sign_img);
		todayOrTomorrow=(TextView)findViewById(R.id.today_or_tomorrow);
		signDayText = (TextView) findViewById(R.id.tv_sign_day);
		bearBean=(TextView)findViewById(R.id.bear_bean);
		signRule=(LinearLayout) findViewById(R.id.sign_rule);
		signText=(TextView) findViewById(R.id.tv_sign);
		signImageLayout=(RelativeLayout) findViewById(R.id.ll_sign_img);
		loadView=(RelativeLayout) findViewById(R.id.load_view);
		
		signOver = (TextView) findViewById(R.id.sign_over);
		mySign = (ImageView) findViewById(R.id.my_sign);
		
		signButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap while signTask is running is ignored, so at most one sign-in request is
				// pending at a time.
				if (null != signTask && signTask.running) {
					return;
				}
				signTask = new ApiTask();
				ApiClient.execute(signTask, new ApiCallback[] { new SignInTask() });
			}
		});
		
		signRule.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 跳转到文章
				startActivity(AgentActivity.newIntent(activity, 537)
						.putExtra("com.drararia.westore.EXTRA_ARTICLE_ID", regulation));
			}
		});
		
	}

	

	/** 签到状态 */
	class SignInStatusTask implements ApiCallback {
		@Override
		public void onResponse(String data) {
			JSONObject obj;
			try {
				obj = new JSONObject(data);
				
				
					// The loading view is hidden before checkResponse, so it also goes away on a
					// rejected reply; a reply that fails to parse hides it in the catch block.
					if(loadView!=null&&loadView.getVisibility()==View.VISIBLE){
						loadView.setVisibility(View.GONE);
					}
				// Fields are read only from a reply that checkResponse accepts; any other reply
				// leaves the views as they were.
				if (ApiClient.checkResponse(activity, obj)) {
					
					JSONObject jsonData=obj.optJSONObject("data");
					String signStatus=jsonData.optString("signed_status");
					String continuDay=jsonData.optString("continu_count");
					regulation = jsonData.optString("regulation");
					// The whole data object is kept; signed_status, continu_count and regulation
					// are read from it above.
					signData = jsonData;
					// Signed case: signText shows continu_count (for example "3"), the sign button
					// is hidden, the signed marker and finished text appear, and the points shown
					// are tomorrow's. Otherwise today's points and the unsigned background are
					// shown.
					if (signStatus.equals("true")) {
						signText.setText(continuDay);
						
						signButton.setBackgroundResource(R.drawable.sign_day);
						todayOrTomorrow.setText("明");
						signText.setVisibility(View.VISIBLE);
						signOver.setVisibility(View.VISIBLE);
						signButton.setVisibility(View.GONE);
						/** 签到图标 */
						mySign.setVisibility(View.VISIBLE);
						bearBean.setText(jsonData.optString("tomorrow_point"));
						signBackground.setBackgroundResource(R.drawable.bg_signed);
						signDayText.setVisibility(View.VISIBLE);
						
						signText.setVisibility(View.VISIBLE);
					} else {
						signButton.setBackgroundResource(R.drawable.sign);
						todayOrTomorrow.setText("今");
						signText.setVisibility(View.GONE);
						bearBean.setText(jsonData.optString("today_point"));
						signBackground.setBackgroundResource(R.drawable.bg_sign);
						signDayText.setVisibility(View.GONE);
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
				if(loadView!=null){
					loadView.setVisibility(View.GONE);
				}
			}

		}
		
		@Override
		public ApiRequest buildRequest() {
			
			// runOnUiThread ensures the loading view changes on the UI thread, whatever thread
			// buildRequest is called on.
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(loadView!=null&&loadView.getVisibility()==View.GONE)
						loadView.setVisibility(View.VISIBLE);
				}
			});
			ApiRequest request = new ApiRequest(
					"mobileapi.member.signin_status");
			return request;
		}
	};

	/** 签到 */
	class SignInTask implements ApiCallback {
		@Override
		public void onResponse(String data) {
			{
				JSONObject obj;
				try {
					obj = new JSONObject(data);
					// Same view update as the status reply, except that signData is not stored and
					// there is no loading view to hide.
					if (ApiClient.checkResponse(activity, obj)) {

						JSONObject jsonData = obj.optJSONObject("data");
						String signStatus = jsonData.optString("signed_status");
						String continuDay = jsonData.optString("continu_count");
						regulation = jsonData.optString("regulation");
						// The signed layout is chosen only when the server itself reports
						// signed_status "true" after the sign-in request.
						if (signStatus.equals("true")) {
							signText.setText(continuDay);
							signText.setVisibility(View.VISIBLE);
							signButton.setBackgroundResource(R.drawable.sign_day);
							todayOrTomorrow.setText("明");
							bearBean.setText(jsonData
									.optString("tomorrow_point"));
							signOver.setVisibility(View.VISIBLE);
							signButton.setVisibility(View.GONE);
							/** 签到图标 */
							mySign.setVisibility(View.VISIBLE);
							signBackground
									.setBackgroundResource(R.drawable.bg_signed);
							signText.setVisibility(View.VISIBLE);
							signDayText.setVisibility(View.VISIBLE);
						} else {
							signButton.setBackgroundResource(R.drawable.sign);
							todayOrTomorrow.setText("今");
							bearBean.setText(jsonData.optString("today_point"));
							signText.setVisibility(View.GONE);
							signBackground
									.setBackgroundResource(R.drawable.bg_sign);
							signDayText.setVisibility(View.GONE);
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
		
		@Override
		public ApiRequest buildRequest() {
			ApiRequest request = new ApiRequest("mobileapi.member.signin");
			return request;
		}
	};

	/** sign Data */
	private JSONObject signData = null;

}
