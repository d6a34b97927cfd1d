/*
 * Lets the user change the account's bound mobile number. The user requests an SMS code through
 * SendVcodeTask, and then submits the number and code through BindMobileTask. A successful code
 * send starts a countdown on countdownHandler that keeps the code button disabled. A successful
 * bind stores the new number in the cached user info and finishes the activity with RESULT_OK. The
 * loading overlay is shown in each task's buildRequest and hidden in its onResponse, and
 * phoneWatcher caps the phone field's weighted length as the user types.
 */
package app.account;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class TelephoneChangeFragment extends BaseFragment {

	private EditText phoneText;
	private EditText vcodeText;
	private Button submitButton;
	private Button getCodeButton;

	private JSONArray attrs;
	private String mobile = "";
	private String vcode = "";
	/**
	 * Seconds left before the code button re-enables; a successful send resets it to 60 before the
	 * countdown starts.
	 */
	private long countdown = 120;
	private View loadingView = null;

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		titleBar.setTitle(R.string.account_telephone_change);

		rootView = inflater.inflate(R.layout.fragment_account_telephone, null);

		phoneText = (EditText) findViewById(R.id.phone_text);
		vcodeText = (EditText) findViewById(R.id.vcode_text);
		submitButton = (Button) findViewById(R.id.account_button);
		getCodeButton = (Button) findViewById(R.id.account_reset_get_verify_code_button);
		loadingView = findViewById(R.id.load_view);

		getCodeButton.setBackgroundResource(R.drawable.bg_verify_code_red);
		getCodeButton.setTextColor(Color.WHITE);
		getCodeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ApiClient.execute(new ApiTask(), new ApiCallback[] { new SendVcodeTask() });

			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the phone field is checked here; the code field is sent as it stands.
				if (TextUtils.isEmpty(phoneText.getText().toString())) {
					ApiClient.showToast(activity, "输入不能为空");
					return;
				}
				new ApiTask().execute(new BindMobileTask());
			}
		});
		// Prefills the current number with the cursor at the end; the watcher is attached
		// afterwards, so this prefill is not trimmed.
		phoneText.setText(AgentApplication.getInstance(activity).getUserInfo().getMobile());
		phoneText.setSelection(phoneText.length());
		phoneText.addTextChangedListener(phoneWatcher);

	}

	/**
	 * Requests an SMS code for the number currently typed in the phone field.
	 */
	private class SendVcodeTask implements ApiCallback {

		@Override
		public ApiRequest buildRequest() {
			showLoading();
			ApiRequest req = new ApiRequest("mobileapi.passport.send_vcode_sms");
			req.addParam("uname", phoneText.getText().toString());
			req.addParam("type", "activation");
			return req;
		}

		@Override
		public void onResponse(String responseString) {
			hideLoading();
			hideLoadingDialog();
			try {
				JSONObject json = new JSONObject(responseString);
				if (ApiClient.checkResponse(activity, json)) {
					Toast.makeText(activity, "短信已发送", Toast.LENGTH_SHORT).show();
					// Pending ticks are cleared first so a repeated send never runs two countdowns
					// at once; the immediate message shows 59 straight away.
					countdown = 60;
					countdownHandler.removeMessages(0);
					countdownHandler.sendEmptyMessage(0);
					getCodeButton.setEnabled(false);
				}
			} catch (Exception e) {
				Toast.makeText(activity, "验证码下发失败！", Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Submits the typed number and code; on success the cached user info, the activity result and
	 * the screen all follow from the field's text at response time.
	 */
	private class BindMobileTask implements ApiCallback {

		@Override
		public void onResponse(String response) {
			hideLoading();
			hideLoadingDialog();
			try {

				JSONObject json = new JSONObject(response);

				if (ApiClient.checkResponse(activity, json)) {

					AgentApplication.getUserInfoFrom(activity).setMobile(phoneText.getText().toString());
					activity.setResult(Activity.RESULT_OK);
					activity.finish();

				}
			} catch (Exception e) {

				e.printStackTrace();

			}

		}

		@Override
		public ApiRequest buildRequest() {
			showLoading();
			showLoadingDialog();
			ApiRequest req = new ApiRequest("mobileapi.passport.bind_mobile");
			req.addParam("mobile", phoneText.getText().toString());
			req.addParam("vcode", vcodeText.getText().toString());
			return req;

		}
	}

	/**
	 * Fetches member settings and starts the bind only if some entry in data.attr has a specific
	 * attr_name; an empty attr array instead hides the dialog and shows a toast.
	 */
	private class LoadSettingTask implements ApiCallback {

		@Override
		public void onResponse(String responseString) {

			try {
				JSONObject json = new JSONObject(responseString);
				if (ApiClient.checkResponse(activity, json)) {
					JSONObject data = json.getJSONObject("data");
					if (data != null) {
						attrs = data.getJSONArray("attr");
						if (attrs != null && attrs.length() > 0) {
							for (int i = 0; i < attrs.length(); i++) {
								String attr_name = attrs.optJSONObject(i).optString("attr_name");
								if (attr_name.equals("姓名")) {
									new ApiTask().execute(new BindMobileTask());
									return;
								}
							}
						} else {
							hideLoadingDialog();
							Toast.makeText(activity, "商家暂时不支持修改昵称", Toast.LENGTH_SHORT).show();
						}

					}

				}
			} catch (Exception e) {
			}
		}

		@Override
		public ApiRequest buildRequest() {
			showLoadingDialog();
			ApiRequest req = new ApiRequest("mobileapi.member.setting");
			return req;
		}
	}

	/**
	 * Each message subtracts one second, relabels the button and schedules the next tick one
	 * second later; once the count reaches zero it stops rescheduling and restores the enabled red
	 * button. For example, starting from 60, the ticks show 59 down to 1 and then re-enable the
	 * button.
	 */
	private Handler countdownHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			countdown--;
			if (countdown <= 0) {
				getCodeButton.setEnabled(true);
				getCodeButton.setText(R.string.account_regist_get_verify_code);
				getCodeButton.setBackgroundResource(R.drawable.bg_verify_code_red);
				getCodeButton.setTextColor(Color.WHITE);
			} else {
				getCodeButton.setBackgroundResource(R.drawable.bg_verify_code);
				getCodeButton.setTextColor(activity.getResources().getColor(R.color.default_page_bgcolor_3));
				getCodeButton
						.setText(activity.getString(R.string.account_forget_password_step2_countdown, countdown + ""));
				sendEmptyMessageDelayed(0, 1000);
			}
		};
	};

	@Override
	public void onDestroy() {
		// Drops queued ticks so the handler never touches the button after the fragment is
		// destroyed.
		countdownHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void showLoading() {
		// The visibility check skips redundant posts, and runOnUiThread applies the change on the
		// UI thread whichever thread calls this.
		if (loadingView != null && loadingView.getVisibility() == View.GONE) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadingView.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	private void hideLoading() {
		if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadingView.setVisibility(View.GONE);
				}
			});
		}
	}

	// Trims the input so that its weighted length stays within maxLength
	private TextWatcher phoneWatcher = new TextWatcher() {
		private int selectionStart;
		private int selectionEnd;
		private int maxLength = 16;

		@Override
		public void afterTextChanged(Editable s) {

			selectionStart = phoneText.getSelectionStart();
			selectionEnd = phoneText.getSelectionEnd();

			// The listener is detached so that the setText below does not call afterTextChanged
			// again.
			phoneText.removeTextChangedListener(phoneWatcher);
			if (!TextUtils.isEmpty(phoneText.getText())) {
				String str = phoneText.getText().toString().trim();
				// Each pass deletes the character before the cursor, along with any selected
				// range, and moves the cursor back. For example, eight CJK characters weigh 16;
				// typing a ninth at the end gives 18, and one deletion brings it back to 16.
				while (byteLength(s.toString()) > maxLength) {
					s.delete(selectionStart - 1, selectionEnd);
					selectionStart--;
					selectionEnd--;
				}
			}
			phoneText.setText(s);
			phoneText.setSelection(selectionStart);
			phoneText.addTextChangedListener(phoneWatcher);

		}

		// Counts CJK and other non-ASCII characters as two, the rest as one
		private int byteLength(String s) {
			int length = 0;
			char[] a = s.toCharArray();
			for (int i = 0; i < a.length; i++) {
				// Since any char at or above 0x80 already matches, every non-ASCII char weighs
				// two; "13800138000" weighs 11.
				if ((a[i] >= 0x2E80 && a[i] <= 0xFE4F) || (a[i] >= 0xA13F && a[i] <= 0xAA40) || a[i] >= 0x80) {
					length += 2;
				} else {
					length += 1;
				}
			}
			return length;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
	};
}
