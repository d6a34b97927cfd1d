/*
 * Lets the user change their password through three text fields and a save button. Pressing save
 * runs a SavePasswordTask, which reads the fields, sends the old, new and repeated password, and
 * closes the screen when checkResponse accepts the reply. The fields are read while the request is
 * built, so the text present at the moment save is pressed is what gets sent.
 */
package app.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

import org.json.JSONObject;

public class PasswordSettingFragment extends BaseFragment{
	private String oldPassword;
    private String newPassword;
    private String confirmPassword;
    private EditText oldPasswordView;
    private EditText newPasswordView;
	private EditText confirmPasswordView;
	private Button saveButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		titleBar.setTitle(R.string.setting_password);
        rootView = inflater.inflate(R.layout.fragment_setting_password, null);
		oldPasswordView=(EditText) findViewById(R.id.setting_old_password);
        newPasswordView=(EditText) findViewById(R.id.setting_new_password);
        confirmPasswordView=(EditText) findViewById(R.id.setting_new_password_again);
		saveButton=(Button) findViewById(R.id.btn_setting_save);
		saveButton.setOnClickListener(this);
		// These reads run before the user can type, so they only capture the layout's initial
		// text. buildRequest reads the fields again.
		oldPassword=oldPasswordView.getText().toString();
		newPassword=newPasswordView.getText().toString();
		confirmPassword=confirmPasswordView.getText().toString();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
		// The save click and every other click are passed on to super.onClick afterwards.
		if(v.getId()==R.id.btn_setting_save){
			ApiTask apiTask = new ApiTask();
			ApiClient.execute(apiTask, new ApiCallback[]{new SavePasswordTask()});
		}
        super.onClick(v);
    }

	private class SavePasswordTask implements ApiCallback{
		
		@Override
		public ApiRequest buildRequest() {
			
			showLoadingDialog();
			
			oldPassword = oldPasswordView.getText().toString();
			newPassword = newPasswordView.getText().toString();
			confirmPassword = confirmPasswordView.getText().toString();
			
			ApiRequest apiRequest = new ApiRequest("mobileapi.member.save_security");
			
			// The new password and its repetition are both sent as typed, so matching them is left
			// to the server response checked in onResponse.
			apiRequest.addParam("old_passwd", oldPassword)
			.addParam("passwd", newPassword)
			.addParam("passwd_re", confirmPassword);
			
			return apiRequest;
		}

		@Override
		public void onResponse(String response) {
			// Closes the dialog opened in buildRequest before the response is examined.
			hideLoadingDialog();
			try {
				JSONObject jsonResponse = new JSONObject(response);
				// The screen closes only when checkResponse accepts the response; otherwise it stays
				// open with the typed values kept.
				if(ApiClient.checkResponse(activity, jsonResponse)){
					activity.finish();
				}
			} catch (Exception e){
				e.printStackTrace();
				// Any exception from parsing or checking the response lands here. The user sees a
				// retry-later toast and the screen stays open.
				Toast.makeText(activity, "密码修改失败，请稍后重试", Toast.LENGTH_SHORT).show();
				return;
			}
			
		}
		
	}
	
}
