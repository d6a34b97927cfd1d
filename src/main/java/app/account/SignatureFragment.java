/*
 * Edits the user's signature under a 30-character limit. The field starts with the stored
 * signature, and a counter below it shows how many characters remain or how many are over. The
 * title bar's right button submits: the text is trimmed, empty or over-long input is rejected with
 * a toast, and otherwise SaveSignatureTask runs. On an accepted response that task returns the new
 * signature to the calling activity as a result extra and finishes the activity.
 */
package app.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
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

public class SignatureFragment extends BaseFragment {
	private TextView statusView;
    private EditText signatureEdit;
    private UserInfo userSession;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched in onCreate so initView can read the stored signature from it.
        userSession = AgentApplication.getUserInfoFrom(activity);
        titleBar.setTitle(R.string.account_signature_title);
        titleBar.setRightButton(R.string.account_signature_submit, this);
    }

    @Override
    @SuppressLint("SetTextI18n")
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_signature_main, null);
        signatureEdit = (EditText) findViewById(R.id.account_signature_edit);
        statusView = (TextView)rootView.findViewById(R.id.tv_enter_status);
        String oldSignature = userSession.getSignature();
        signatureEdit.setText(oldSignature);
        // Uses the same rule as the watcher below, so the counter starts where typing would leave
        // it. For example, 25 characters show 5 remaining in grey and 34 show 4 over in red.
        if(oldSignature.length() <= 30){
        	statusView.setText("还能输入"+(30-oldSignature.length())+"个字");
        	statusView.setTextColor(activity.getResources().getColor(R.color.secondary_text));
        }else{
        	statusView.setText("超出"+(oldSignature.length()-30)+"个字");
        	statusView.setTextColor(activity.getResources().getColor(R.color.main_red));
        }
		// Recomputes the counter on every edit. It counts the raw text while submit counts the
		// trimmed text, so 32 characters ending in two spaces show 2 over in red yet still pass
		// the length check.
		signatureEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() <= 30) {
					statusView.setText("还能输入" + (30 - s.length())
							+ "个字");
					statusView.setTextColor(activity.getResources().getColor(
							R.color.secondary_text));
				} else {
					statusView.setText("超出" + (s.length() - 30)
							+ "个字");
					statusView.setTextColor(activity.getResources().getColor(
							R.color.main_red));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
    }
    @Override
    public void onClick(View v) {
    	super.onClick(v);
    	// super.onClick runs first for every click. Only the title bar's right button submits.
    	if(v == titleBar.getRightButton()){
    		String str = signatureEdit.getText().toString().trim();
    		// This check runs after trimming, so input made only of spaces counts as empty.
    		if(TextUtils.isEmpty(str)){
    			Toast.makeText(activity, "请添加个性签名内容!", Toast.LENGTH_SHORT).show();
    			return;
    		}
    		
    		if(str.length() > 30){
    			Toast.makeText(activity, "个性签名内容超出最大长度!", Toast.LENGTH_SHORT).show();
    			return;
    		}
    		
    		ApiTask apiTask = new ApiTask();
			ApiClient.execute(apiTask, new ApiCallback[]{new SaveSignatureTask(str)});
    	}
    }
    
    private class SaveSignatureTask implements ApiCallback{
    	private String signature;
    	
    	/**
    	 * Holds the already trimmed and length-checked text, which is what gets sent and returned.
    	 */
    	public SaveSignatureTask(String newSignature) {
    		signature = newSignature;
    	}
    	@Override
		public ApiRequest buildRequest() {
			showLoadingDialog();
			ApiRequest apiRequest = new ApiRequest("mobileapi.member.save_setting");
	        apiRequest.addParam("desc", signature);
			return apiRequest;
		}
		@Override
		public void onResponse(String response) {
			hideLoadingDialog();
			try {
				JSONObject jsonResponse = new JSONObject(response);
				if(ApiClient.checkResponse(activity, jsonResponse)){
					Intent intent = new Intent();
					// Returns the saved signature to the activity that started this one, under
					// this extra key with RESULT_OK.
					intent.putExtra("com.drararia.westore.EXTRA_VALUE", signature);
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
				}
			} catch (Exception e){
				// A parse failure is only printed. No result is set and the screen stays open.
				e.printStackTrace();
				return;
			}
		}
    }
}
