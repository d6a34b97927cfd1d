/*
 * Shows the member's account balance and reloads it when a top-up screen reports success. Opening
 * the view sends the balance request, and onResponse writes the returned total, formatted to two
 * decimals, into the balance text. The two top-up buttons open AgentActivity screens. Only the
 * first one is started for a result, so only a successful return from it triggers a second balance
 * request.
 */
package app.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;
import com.drararia.westore.activity.AgentActivity;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class BalanceFragment extends BaseFragment {

	/**
	 * 充值
	 */
	public final int chargeRequestCode = 0x1000;

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		titleBar.setTitle(R.string.balance);
		contentView = inflater.inflate(R.layout.fragment_account_balance,
				null);
		findViewById(R.id.account_balance_charge).setOnClickListener(this);
		findViewById(R.id.account_balance_online_charge).setOnClickListener(this);
		findViewById(R.id.account_balance_withdraw).setOnClickListener(this);
		// Starts the first balance load as soon as the layout exists, so the text is filled
		// without user action.
		ApiClient.execute(new ApiTask(), new ApiCallback[]{new DefaultRequestCallback(0)});
	}

	@Override
	public ApiRequest buildRequest(int requestCode) {
		// The requestCode is ignored, so the initial load and the reload after a top-up both send
		// this same request.
		return new ApiRequest("mobileapi.member.advance");
	}
	
	@Override
	public void onResponse(String response) {
		// The loading dialog is dismissed before parsing, so it closes even if parsing fails.
		hideLoadingDialog();
		// A missing data object or a non-numeric total throws here; the previous text stays
		// shown and a short error message is displayed.
		try {
			JSONObject json = new JSONObject(response);
			// If the server reports failure, nothing here updates the text or shows a toast.
			if (ApiClient.checkResponse(activity, json)) {
				json = json.optJSONObject("data");
				Double money = Double.parseDouble(json.optString("total"));
				// The pattern always gives two decimals, for example a total of "12.5" is shown as
				// "12.50" and "7" as "7.00".
				DecimalFormat df = new DecimalFormat("0.00");
				((TextView)findViewById(R.id.account_balance_money)).setText(df.format(money));
			}
		} catch (Exception e) {
			Toast.makeText(activity, "余额加载失败", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.account_balance_charge) {
			// This is the only button whose screen can trigger a reload, through
			// chargeRequestCode.
			startActivityForResult(AgentActivity.newIntent(activity, 322), chargeRequestCode);

		}else if(id == R.id.account_balance_online_charge){
			startActivity(AgentActivity.newIntent(activity, 344));

		}else if(id == R.id.account_balance_withdraw){
		}else {
			// Clicks on views not handled above go to the base fragment.
			super.onClick(v);
		}
	}
	
	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		// A value of -1 is Activity.RESULT_OK, so cancelling the top-up screen leaves the shown
		// balance unchanged.
		if(requestCode==chargeRequestCode && resultCode==-1){
			ApiClient.execute(new ApiTask(), new ApiCallback[]{new DefaultRequestCallback(0)});
		}
	}
}
