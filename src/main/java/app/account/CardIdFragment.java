/*
 * Lets the user edit and save an ID-card value. The field is pre-filled from the cached UserInfo.
 * Pressing the title bar's right button sends the trimmed text to the server. On success it
 * returns RESULT_OK with the new value to the caller, updates the cached UserInfo, and closes the
 * activity.
 */
package app.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;
import com.drararia.westore.UserInfo;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

import org.json.JSONObject;

public class CardIdFragment extends BaseFragment {
	
	private UserInfo userInfo;
	
	private EditText editCardId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userInfo = AgentApplication.getUserInfoFrom(activity);
        titleBar.setTitle(R.string.account_signature_cardid);
        titleBar.setRightButton(R.string.account_signature_submit, this);
	}
	
	@Override
	public void initView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_cardid_main, null);
		editCardId = (EditText)contentView.findViewById(R.id.account_cardid_edit);
		// Requires userInfo from onCreate to be set before this runs, or this line throws.
		editCardId.setText(userInfo.getCardId());
	}
	
	@Override
	public void onClick(View v) {
		// The base click handling runs first, and only then is the submit button checked.
		super.onClick(v);
		if (v == titleBar.getRightButton()) {
			// The text is only trimmed before sending. An empty field is submitted as an empty
			// cardid.
			String signature = editCardId.getText().toString().trim();
			ApiClient.execute(new ApiTask(), new ApiCallback[]{new SaveCardIdCallback(signature)});
		}
	}
	
	/**
	 * Keeps the value captured at click time, so later edits to the field do not change what this
	 * request saves or reports back.
	 */
	private class SaveCardIdCallback implements ApiCallback{

		private String cardId;
		
		public SaveCardIdCallback(final String value) {
			cardId = value;
		}
		
		@Override
		public ApiRequest buildRequest() {
			// Shows the dialog when the request is built. onResponse hides it.
			showLoadingDialog();
			return new ApiRequest("mobileapi.member.save_setting")
			  .addParam("cardid", cardId);
		}

		@Override
		public void onResponse(String response) {
			hideLoadingDialog();	
			try {
				JSONObject object = new JSONObject(response);
            	if (ApiClient.checkResponse(activity, object)) {                				
            		Intent data = new Intent();
            		data.putExtra("com.drararia.westore.EXTRA_VALUE", cardId);
            		// The result is set before finish so the caller receives the new value in its
            		// onActivityResult.
            		activity.setResult(Activity.RESULT_OK, data);
            		
            		UserInfo userInfo = AgentApplication.getUserInfoFrom(activity);
            		userInfo.setCardId(cardId);
					activity.finish();
				} else {
					Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_SHORT).show();
				}  
			} catch (Exception e) {e.printStackTrace();}
		}
		
	}
}
