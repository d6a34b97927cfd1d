/*
 * Shows a two-tab pager of group-purchase fragments under a custom title bar, and sends both the
 * title-bar back button and the system back key to MainTabFragmentActivity before finishing. When
 * it is launched from a URI carrying a goods_id query parameter, it immediately opens
 * AgentActivity with code 407 for that id. GoodsPasswordCallback pairs a request builder with a
 * response handler. The request looks up goods by password while the progress bar shows, and the
 * response opens AgentActivity with code 409 or shows a toast.
 */
package com.drararia.westore.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.ApiClient;

import api.ApiCallback;
import api.ApiRequest;
import app.fragment.GroupPurchaseFragment;
import app.fragment.GroupPurchaseFragment2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GroupBuyActivity extends AppCompatActivity {

    /**
     * Pages backing the pager adapter; getItem and getCount read this field at call time, so it
     * must be filled before setAdapter runs.
     */
    private List<Fragment> fragments = null;
    private TextView titleView = null;
    private ProgressBar loadView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_buy);
        initViews();
    }

    @SuppressLint("InflateParams")
    public void initViews() {

        GroupBuyPagerAdapter pagerAdapter = new GroupBuyPagerAdapter(getSupportFragmentManager());
        fragments = new ArrayList<>();
        fragments.add(new GroupPurchaseFragment());
        fragments.add(new GroupPurchaseFragment2());

        ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        // Kept as a field so GoodsPasswordCallback can show and hide it around its request.
        loadView = (ProgressBar) findViewById(R.id.load_view);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setText(""), 0, true);
        tabLayout.addTab(tabLayout.newTab().setText(""), 1, false);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.white));
        // setupWithViewPager rebuilds the tabs from the adapter, so the labels shown come from
        // getPageTitle rather than the two tabs added above.
        tabLayout.setupWithViewPager(viewPager);

        // Back in the title bar restarts the main tab screen and closes this one, the same path
        // onBackPressed takes.
        findViewById(R.id.action_bar_titlebar_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupBuyActivity.this,MainTabFragmentActivity.class);
                startActivity(intent);
                finish();
            }
        });

        titleView = (TextView) findViewById(R.id.action_bar_titlebar_title);
        titleView.setText("");

        // A normal launch has no data URI, so getData() returns null and the resulting exception
        // is swallowed here, skipping the redirect.
        try {
            String cid = getIntent().getData().getQueryParameter("goods_id");
            // Only a non-empty goods_id forwards to AgentActivity; this screen stays underneath.
            if (!TextUtils.isEmpty(cid)) {
                startActivity(AgentActivity.newIntent(this, 407)
                        .putExtra("com.drararia.westore.EXTRA_CLASS_ID", cid)
                        .putExtra("com.drararia.westore.MAIN_GROUP", "1"));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
    	Intent intent=new Intent(GroupBuyActivity.this,MainTabFragmentActivity.class);
    	startActivity(intent);
    	finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    // 获取拼单商品
    class GoodsPasswordCallback implements ApiCallback {

        /**
         * Sent as the request parameter and later passed on with the found goods id.
         */
        private String password;

        public GoodsPasswordCallback(String password) {
            this.password = password;
        }

        @Override
        public void onResponse(String result) {

            // Hidden first so the progress bar goes away on every path, including parse failures.
            loadView.setVisibility(View.GONE);
            try {
                JSONObject jObject = new JSONObject(result);
                if (ApiClient.checkResponse(GroupBuyActivity.this, jObject)) {
                    // If the response lacks a data object, optJSONObject returns null and the call
                    // on it throws; the catch below turns that into a toast.
                    String gid = jObject.optJSONObject("data").optString("goods_id");
                    if (!TextUtils.isEmpty(gid)) {
                        startActivity(AgentActivity.newIntent(GroupBuyActivity.this, 409)
                                .putExtra("com.drararia.westore.EXTRA_CLASS_ID", gid)
                                .putExtra("com.drararia.westore.EXTRA_VALUE", password));
                    } else {
                        Toast.makeText(GroupBuyActivity.this, "", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(GroupBuyActivity.this, "", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public ApiRequest buildRequest() {

            // Runs when the request is built, so the progress bar shows for the whole round trip
            // until onResponse hides it.
            loadView.setVisibility(View.VISIBLE);
            return new ApiRequest("mobileapi.groupbuy.get_goods_bypwd").addParam("password", password);
        }
    }

    public class GroupBuyPagerAdapter extends FragmentPagerAdapter {

        public GroupBuyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // getCount is 2, so only positions 0 and 1 are ever asked for; anything else falls
            // through to null.
            switch (position) {
                case 0:
                    return "";
                case 1:
                    return "";
            }
            return null;
        }
    }
}
