package com.drararia.westore.activity;

import android.app.Activity;
import android.view.View;

/**
 * Title bar back button: acts as the system back key of its activity.
 */
public class BackClickListener implements View.OnClickListener {

	private Activity activity;

	public BackClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.onBackPressed();
	}
}
