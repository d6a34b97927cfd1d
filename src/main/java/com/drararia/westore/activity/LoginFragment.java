/*
 * Handles the login button by reading both fields, showing a loading dialog and sending
 * LoginHelper.LoginRequest, whose listener hands the raw answer to onLoginResponse. That method
 * hides the dialog first. On a passing answer it stores the user name, password and a
 * non-third-party flag, passes the answer to AgentApplication.handleLoginResult, and finishes with
 * RESULT_OK. On a failing or unparsable answer the screen stays open.
 */
package com.drararia.westore.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;

import api.ApiRequest;
import api.ApiTask;
import login.LoginHelper;

import org.json.JSONObject;

/**
 * Logs a member in with user name and password. On success the credentials are kept where
 * AgentApplication.autoLogin reads them and the caller gets RESULT_OK.
 */
public class LoginFragment extends BaseFragment {
	private EditText usernameView;
	private EditText passwordView;
	private String username;
	private String password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar.setTitle("登录");
	}

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_login, null);
		usernameView = (EditText) findViewById(R.id.login_username);
		passwordView = (EditText) findViewById(R.id.login_password);
		findViewById(R.id.btn_login).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_login) {
			// Only the user name is trimmed; the password is sent exactly as typed, spaces
			// included. Empty fields are not checked here and are sent as they are.
			username = usernameView.getText().toString().trim();
			password = passwordView.getText().toString();
			showLoadingDialog();
			ApiClient.execute(new ApiTask(), new LoginHelper.LoginRequest(activity, username, password, null,
					new ApiRequest.ResponseListener() {
						@Override
						public void onResponse(String response) {
							onLoginResponse(response);
						}
					}));
		}
	}

	private void onLoginResponse(String response) {
		// Hidden before parsing, so a parse failure does not leave the dialog showing.
		hideLoadingDialog();
		try {
			if (ApiClient.checkResponse(activity, new JSONObject(response))) {
				ApiClient.putPref(activity, "logined_username", username);
				ApiClient.putPref(activity, "logined_user_password", password);
				// Marks this login as a user name and password login rather than a third-party
				// one.
				ApiClient.putPref(activity, "third_user_login", false);
				AgentApplication.handleLoginResult(response);
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
