package com.drararia.westore;

import android.support.v4.app.FragmentActivity;

/**
 * Root of the app's activities; DoActivity builds on it.
 */
public abstract class TopActivity extends FragmentActivity {
}
