/*
 * Shows the signed-in user's mobile number and opens a further screen when its row is tapped.
 * Which screen opens depends on whether the mobile number is already bound. It also defines a
 * LogoutTask that requests a logout and closes the activity once the response is accepted.
 */
package app.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;
import com.drararia.westore.activity.AgentActivity;

import api.ApiCallback;
import api.ApiRequest;

import org.json.JSONObject;

public class SafeSettingFragment extends BaseFragment{
    private TextView numberView;
	private RelativeLayout safeLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		titleBar.setTitle(R.string.setting_safe);
        rootView = inflater.inflate(R.layout.fragment_setting_safe, null);
        safeLayout = (RelativeLayout) findViewById(R.id.fragment_setting_safe);
        numberView = (TextView) findViewById(R.id.fragment_setting_num);
        // Read once while the view is built, so the shown number changes only when initView runs
        // again.
        String number = AgentApplication.getUserInfoFrom(activity).getMobile();
        numberView.setText(number);
        safeLayout.setOnClickListener(this);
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
        if (v.getId() == R.id.fragment_setting_safe) {
            // Bound users get a screen started without a result. Unbound users get one started for
            // a result with request code 17, so the outcome comes back to this fragment's
            // onActivityResult.
            if (AgentApplication.getUserInfoFrom(activity).isMobileBound()) {
                Intent intent = AgentActivity.newIntent(activity, 535);
                startActivity(intent);
            } else {
                Intent intent = AgentActivity.newIntent(activity, 531);
                startActivityForResult(intent, 17);
            }
        }
        super.onClick(v);
    }

    private class LogoutTask implements ApiCallback{

		@Override
		public ApiRequest buildRequest() {
			
			// The loading dialog stays up until onResponse hides it.
			showLoadingDialog();
			
			ApiRequest apiRequest = new ApiRequest("mobileapi.passport.logout");
			
			return apiRequest;
		}

		@Override
		public void onResponse(String response) {
			// The dialog is closed first. A parse error then returns without a message, leaving
			// the activity open.
			hideLoadingDialog();
			try {
				JSONObject jsonResponse = new JSONObject(response);
				if(ApiClient.checkResponse(activity, jsonResponse)){
					activity.finish();
				}
			} catch (Exception e){
				return;
			}
		}
		
	}
}
