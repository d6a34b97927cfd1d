/*
 * Sends the typed amount to mobileapi.member.recharge through RechargeTask. The click creates the
 * task; its buildRequest shows the loading dialog before the request goes out, and its onResponse
 * hides the dialog and closes the screen on success.
 */
package account;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

import org.json.JSONObject;

/**
 * Recharges the account balance by the amount typed; the caller gets RESULT_OK on success.
 */
public class RechargeFragment extends BaseFragment {
	private EditText amountView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar.setTitle("充值");
	}

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_recharge, null);
		amountView = (EditText) findViewById(R.id.recharge_amount);
		findViewById(R.id.btn_recharge).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_recharge) {
			// The trimmed text is sent as it is, an empty string included. Clicks on other views
			// are not handled here.
			ApiClient.execute(new ApiTask(), new RechargeTask(amountView.getText().toString().trim()));
		}
	}

	private class RechargeTask implements ApiCallback {
		private final String amount;

		RechargeTask(String amount) {
			this.amount = amount;
		}

		@Override
		public ApiRequest buildRequest() {
			// buildRequest runs on the UI thread inside ApiTask.execute, so the dialog is showing
			// before the request is sent.
			showLoadingDialog();
			return new ApiRequest("mobileapi.member.recharge").addParam("amount", amount);
		}

		@Override
		public void onResponse(String response) {
			// Hidden first, so the dialog closes whatever the reply holds.
			hideLoadingDialog();
			try {
				// A fail reply gets its message from checkResponse and leaves the screen open. A
				// reply that is not JSON throws and ends in the 充值失败 toast below.
				if (ApiClient.checkResponse(activity, new JSONObject(response))) {
					ApiClient.showToast(activity, "充值成功");
					activity.setResult(Activity.RESULT_OK);
					activity.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				ApiClient.showToast(activity, "充值失败");
			}
		}
	}
}
