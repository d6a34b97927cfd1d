package com.drararia.westore.activity;

import android.os.Bundle;

import com.drararia.westore.DoActivity;

/**
 * The app's start: shows the splash page (advert, auto-login, count-down).
 */
public class LauncherActivity extends DoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        replaceFragment(new SplashActivity());
    }
}
