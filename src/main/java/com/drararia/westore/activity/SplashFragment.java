/*
 * Shows a swipeable intro of three full-screen images, then moves on to the main tab screen. The
 * pager adapter creates one child fragment per drawable id and passes that id as an argument.
 * Selecting the last page reveals the next button; tapping it starts the main screen, saves the
 * package version info and finishes this activity. A separate callback parses a version reply.
 */
package com.drararia.westore.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ichengsi.kutexiong.R;
import com.drararia.frame.widget.pagetabs.PageTabsSource;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;
import com.drararia.westore.DoActivity;

import api.ApiCallback;
import api.ApiRequest;
import api.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashFragment extends BaseFragment {

	/**
	 * The array order is the page order, and its length is the page count.
	 */
	private final int[] iconIds = { R.drawable.ydqq_1, R.drawable.ydzp_2, R.drawable.ydxx_3 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		titleBar.setShowTitleBar(false);
		titleBar.setShowHomeView(false);
		rootView = inflater.inflate(R.layout.fragment_splash, null);
		this.findViewById(R.id.splash_pages_next).setOnClickListener(this);

		ViewPager pager = (ViewPager) this.findViewById(R.id.splash_pages);
		pager.setAdapter(new SplashPagerAdapter((DoActivity) activity));
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int p) {
				// The button is only ever made visible here, so it stays visible after the user
				// swipes back from the last page.
				if (p == iconIds.length - 1) {
					findViewById(R.id.splash_pages_next).setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPageScrollStateChanged(int p) {
			}

			@Override
			public void onPageScrolled(int p, float p2, int p3) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.splash_pages_next:
			activity.startActivity(new Intent(activity, MainTabFragmentActivity.class));
			ApiClient.saveVersionInfo(activity, ApiClient.getPackageInfo(activity));
			activity.finish();
			break;
		}
	}

	private class SplashPagerAdapter extends android.support.v4.app.FragmentPagerAdapter implements PageTabsSource {

		public SplashPagerAdapter(DoActivity activity) {
			// Pages use the child fragment manager, so they belong to this fragment rather than to
			// the activity.
			super(getChildFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls getItem only when it holds no fragment for a position, so
			// each page fragment is built once and gets its image id through its arguments.
			BaseFragment fragment = new SplashPageFragment();
			Bundle bData = new Bundle();
			bData.putInt("com.drararia.westore.EXTRA_VALUE", iconIds[position]);
			fragment.setArguments(bData);
			return fragment;
		}

		@Override
		public int getCount() {
			return iconIds.length;
		}

		@Override
		public String getPageTitle(int position) {
			// The pages have no titles, so each one returns an empty string.
			return "";
		}

	}

	/**
	 * Each page is a bare ImageView with the passed drawable as its background; if the argument is
	 * missing, the exception is caught and the page stays blank.
	 */
	@SuppressLint("ValidFragment")
	public static class SplashPageFragment extends BaseFragment {

		@Override
		public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			titleBar.setShowTitleBar(false);
			titleBar.setShowHomeView(false);
			rootView = new ImageView(activity);
			rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			try {
				rootView.setBackgroundResource(getArguments().getInt("com.drararia.westore.EXTRA_VALUE"));
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Parses a reply as JSON and stops early when the "version" array is missing or empty; a parse
	 * error is printed.
	 */
	public static class VersionCheckCallback implements ApiCallback {

		private Context context;

		public VersionCheckCallback(Context context) {
			this.context = context;
		}

		@Override
		public ApiRequest buildRequest() {
			ApiRequest reqeust = new ApiRequest("");
			return reqeust;
		}

		@Override
		public void onResponse(String responseContent) {
			try {
				JSONObject data = new JSONObject(responseContent);
				JSONArray versions = JsonUtils.getArray(data, "version");
				if (versions == null || versions.length() == 0) {
					return;
				}

				ApiClient.getPackageInfo(context);
				data.optLong("version_code");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
