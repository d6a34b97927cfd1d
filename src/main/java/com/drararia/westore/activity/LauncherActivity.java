package com.drararia.westore.activity;

import android.os.Bundle;

import com.drararia.westore.ApiClient;
import com.drararia.westore.DoActivity;

/**
 * The app's start: shows the splash page (advert, auto-login, count-down), or at a version's first start its guide.
 */
public class LauncherActivity extends DoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a version whose first-run guide (520) was not left yet shows the guide instead of the splash
        String versionCode = String.valueOf(ApiClient.getPackageInfo(this).versionCode);
        if (!versionCode.equals(ApiClient.getPrefString(this, "version_code", ""))) {
            startActivity(AgentActivity.newIntent(this, 520));
            finish();
            return;
        }
        replaceFragment(new SplashActivity());
    }
}
