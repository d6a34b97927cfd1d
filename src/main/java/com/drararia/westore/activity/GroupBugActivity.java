/*
 * Shows a two-page tabbed screen of group-purchase fragments and, when started from a URI that
 * carries a "password" query parameter, asks the server for the goods matching that password and
 * opens it. initViews fills the fragment list that GroupTabAdapter reads, ties the tabs to the
 * pager and then starts the lookup. PasswordGoodsCallback builds the request, showing the progress
 * bar, and handles the reply, hiding the bar again.
 */
package com.drararia.westore.activity;

import android.annotation.SuppressLint;
import android.content.Context;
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

import app.fragment.GroupPurchaseFragment;
import app.fragment.GroupPurchaseFragment2;
import api.ApiRequest;
import api.ApiCallback;
import api.ApiTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 团购列表
 * **/
public class GroupBugActivity extends AppCompatActivity {

	/**
	 * Read by GroupTabAdapter, so it must be filled before the pager asks for pages; list order is
	 * tab order.
	 */
	private List groupFragments = null;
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
		GroupTabAdapter mAdapter = new GroupTabAdapter(getSupportFragmentManager());
		groupFragments = new ArrayList();
		groupFragments.add(new GroupPurchaseFragment());
		groupFragments.add(new GroupPurchaseFragment2());
		ViewPager mViewPager = (ViewPager) findViewById(R.id.container);
		mViewPager.setAdapter(mAdapter);
		// Must be set before the lookup below, because buildRequest and onResponse both use it.
		loadView = (ProgressBar) findViewById(R.id.load_view);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.addTab(tabLayout.newTab().setText("精品团购"), 0, true);
		tabLayout.addTab(tabLayout.newTab().setText("我的团"), 1, false);

		tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.white));

		// This rebuilds the tabs from the adapter, so the visible titles come from getPageTitle.
		tabLayout.setupWithViewPager(mViewPager);

		findViewById(R.id.action_bar_titlebar_left).setOnClickListener(new BackClickListener(this));

		titleView = (TextView) findViewById(R.id.action_bar_titlebar_title);
		titleView.setText("熊团长");

		try {
			// An intent with no data URI makes getData() return null, and the resulting
			// NullPointerException lands in the catch below with the same toast.
			String password = this.getIntent().getData().getQueryParameter("password");
			if (!TextUtils.isEmpty(password)) {
				ApiClient.execute(new ApiTask(), new ApiCallback[]{new PasswordGoodsCallback(password)});
			} else {
				Toast.makeText(GroupBugActivity.this,
						"口令信息有误", 1).show();
			}

		} catch (Exception e) {
			Toast.makeText(GroupBugActivity.this,
					"口令信息有误", 1).show();
		}
	}

	@Override
	public void onBackPressed() {
		// Back always goes to the main tab screen and closes this one, instead of returning to
		// whatever started it.
		startActivity(new Intent(this, MainTabFragmentActivity.class));
		finish();
	}

	public class GroupTabAdapter extends FragmentPagerAdapter {
		public GroupTabAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Position 0 is GroupPurchaseFragment and 1 is GroupPurchaseFragment2, matching the
			// order they were added.
			return (Fragment) groupFragments.get(position);
		}

		@Override
		public int getCount() {
			return groupFragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {

			String title = null;
			// Any position other than 0 or 1 gets a null title.
			switch (position) {
				case 0:
					title = "精品团购";
					break;
				case 1:
					title = "我的团";
					break;
			}
			return title;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	class PasswordGoodsCallback implements ApiCallback {
		private String password;

		public PasswordGoodsCallback(String password) {
			this.password = password;
		}

		@Override
		public void onResponse(String ret) {
			loadView.setVisibility(View.GONE);
			try {
				JSONObject jsonObject = new JSONObject(ret);
				// On a failed status nothing is shown here; only the checkResponse call handles it.
				if (ApiClient.checkResponse((Context) GroupBugActivity.this, jsonObject)) {
					// If "data" is missing, the next line throws; the catch then shows the
					// password-error toast.
					JSONObject data = jsonObject.optJSONObject("data");
					String goodsId = data.optString("goods_id");
					if (!TextUtils.isEmpty(goodsId)) {
						// The goods id and the original password travel to AgentActivity as
						// extras; an empty goods id takes the else branch instead.
						startActivity(AgentActivity.newIntent(
								GroupBugActivity.this,
								409)
								.putExtra("com.drararia.westore.EXTRA_CLASS_ID",
										goodsId)
								.putExtra("com.drararia.westore.EXTRA_VALUE",
										password)

						);
					} else {
						Toast.makeText(GroupBugActivity.this,
								"口令有误",
								0).show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(GroupBugActivity.this,
						"口令有误",
						0).show();
			}
		}

		@Override
		public ApiRequest buildRequest() {
			// Runs when the request is built, so the bar stays visible until onResponse hides it.
			loadView.setVisibility(View.VISIBLE);
			ApiRequest request = new ApiRequest("mobileapi.groupbuy.get_goods_bypwd")
					.addParam("password", password);
			return request;
		}
	}

}
