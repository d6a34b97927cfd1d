/*
 * Base for screens that host a single fragment in do_activity_fragment inside the
 * action_bar_activity layout. onCreate registers each instance except MainTabFragmentActivity in
 * the application's activity list, and onDestroy removes it, so finishAll can close every
 * registered screen. Each resume reapplies the Chinese locale. Fragments are swapped through
 * replaceFragment. The loading dialog is driven by handler messages, so show and dismiss requests
 * run in the order they were queued.
 */
package com.drararia.westore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.activity.MainTabFragmentActivity;
import com.drararia.westore.ui.LoadingDialog;
import com.drararia.westore.ui.WaitDialog;

import app.model.StringUtils;

import java.util.Locale;

public abstract class DoActivity extends TopActivity {
    public static final String EXTRA_SHOW_BACK = "EXTRA_SHOW_BACK";

    /**
     * Set in onCreate, so it is null in any code that runs before super.onCreate completes.
     */
    public AgentApplication app;
    private WaitDialog fragmentHost;

    private final int MSG_DISMISS_LOADING = 100;
    private final int MSG_SHOW_LOADING = 101;
    private final int MSG_SHOW_LOADING_CANCELABLE = 102;

    private LoadingDialog loadingDialog;

    // Shows and dismisses the loading dialog on the UI thread.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DoActivity context = DoActivity.this;
            switch (msg.what) {
                case MSG_DISMISS_LOADING:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    break;
                // A dialog already showing is reused rather than stacked, and this variant can't
                // be cancelled with Back.
                case MSG_SHOW_LOADING:
                    if (loadingDialog == null || !loadingDialog.isShowing()) {
                        loadingDialog = new LoadingDialog(context);
                    }
                    loadingDialog.show();
                    loadingDialog.setCancelable(false);
                    break;
                // Unlike the plain show, this always closes any dialog on screen and opens a new
                // one that Back can cancel.
                case MSG_SHOW_LOADING_CANCELABLE:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    loadingDialog = new LoadingDialog(context);
                    loadingDialog.show();
                    loadingDialog.setCancelable(true);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = AgentApplication.getInstance(this);
        // Leaving the main tab activity unregistered means finishAll never closes it.
        if (!(this instanceof MainTabFragmentActivity)) {
            app.getActivities().add(this);
        }
        setContentView(R.layout.action_bar_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApiClient.setLocale(getResources(), Locale.CHINA);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        app.getActivities().remove(this);
    }

    /**
     * super is not called, so nothing is written into outState for this activity or its fragments.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * finish only schedules destruction, so onDestroy removes entries later and the list is not
     * changed during this loop. The calling activity is finished too if it is registered.
     */
    public void finishAll() {
        for (Activity activity : app.getActivities()) {
            activity.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public Fragment getFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.do_activity_fragment);
    }

    /**
     * Returns null when no fragment is in the container or the fragment is not a BaseFragment2.
     */
    public TitleBar getCurrentTitleBar() {
        final Fragment fragment = getFragment();
        if (fragment != null && fragment instanceof BaseFragment2) {
            return ((BaseFragment2) fragment).getTitleBar();
        }
        return null;
    }

    public void replaceFragment(BaseFragment2 currentFragment) {
        replaceFragment(currentFragment, 0, 0);
    }

    /**
     * Custom animations apply only when both resource ids are non-zero. With 0, 0 the swap is not
     * animated. commitAllowingStateLoss lets a replace after state has been saved go through
     * without throwing, but that change may be lost when the activity is restored.
     */
    public void replaceFragment(BaseFragment2 currentFragment, int enterAnim, int exitAnim) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (enterAnim != 0 && exitAnim != 0) {
            fragmentTransaction.setCustomAnimations(enterAnim, exitAnim);
        }
        fragmentTransaction.replace(R.id.do_activity_fragment, currentFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
        }
        return super.onKeyDown(keyCode, event);
    }

    public void hideKeyboard() {
        StringUtils.hideKeyboard(this);
    }

    public void showLoading() {
        handler.sendEmptyMessage(MSG_SHOW_LOADING);
    }

    public void showLoadingCancelable() {
        handler.sendEmptyMessage(MSG_SHOW_LOADING_CANCELABLE);
    }

    /**
     * Queued 1000 ms ahead. A showLoading call inside that second reuses the dialog already
     * showing, which this message then dismisses.
     */
    public void dismissLoadingDelayed() {
        handler.sendEmptyMessageDelayed(MSG_DISMISS_LOADING, 1000);
    }

    /**
     * Unlike dismissLoadingDelayed, this dismisses at once instead of going through the handler
     * queue, so a show message still queued can reopen the dialog afterward.
     */
    public void dismissLoading() {
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }
}
