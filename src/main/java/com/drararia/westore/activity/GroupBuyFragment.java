/*
 * Shows a two-page ViewPager: page 0 is a GroupPurchaseFragment and page 1 a
 * GroupPurchaseFragment2, each paired with a tab view. Tab clicks only move the pager, and the
 * page-change listener then moves the highlight and refreshes or reloads the shown page's
 * fragment. The title and isGroupBuy fields record which tab is active. When the second page
 * reports a joined group, the fragment switches back to the first tab.
 */
package com.drararia.westore.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.drararia.westore.BaseFragment;
import app.fragment.GroupPurchaseFragment;
import app.fragment.GroupPurchaseFragment2;
import com.ichengsi.kutexiong.R;

import java.util.ArrayList;
import java.util.List;

public class GroupBuyFragment extends BaseFragment implements GroupPurchaseFragment2.OnJoinGroupListener {
	/**
	 * Built in initView; list order is the page index the adapter and tab logic rely on.
	 */
	private List<Fragment> fragments = null;
	
	private ViewPager pager;
	private int currentIndex = 0;
	private boolean isLoaded = false;
	private boolean isGroupBuy = true;
	private String title = "精品团购";
	/**
	 * selectedTab is the highlighted tab; its child at index 1 is made visible only while that tab
	 * is selected.
	 */
	private RelativeLayout newTab, tomorrowTab, selectedTab;
	private GroupPurchaseFragment flashSaleFragment = null;	// 团购
	private GroupPurchaseFragment2 myGroupFragment = null;	// 我的团

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		titleBar.setShowTitleBar(true);
		titleBar.setShowHomeView(true);
		titleBar.setTitle("熊团长");
	}

	@SuppressLint("InflateParams")
	@Override
	public void initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_group_buy, null);

		GroupBuyPagerAdapter flashSalePagerAdapter = new GroupBuyPagerAdapter(getChildFragmentManager());
		fragments = new ArrayList<Fragment>();
		flashSaleFragment = new GroupPurchaseFragment();
		myGroupFragment = new GroupPurchaseFragment2();
		// Lets the second page send the user back to the first tab through onJoinGroup.
		myGroupFragment.setJoinGroupListener(this);
		fragments.add(flashSaleFragment);
		fragments.add(myGroupFragment);

		pager = (ViewPager) findViewById(R.id.container);
		pager.setAdapter(flashSalePagerAdapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Clears the old tab first; a position other than 0 or 1 would re-highlight that
				// same tab.
				selectedTab.setSelected(false);
				selectedTab.getChildAt(1).setVisibility(View.GONE);
				if (position == 0) {
					selectedTab = newTab;
					title ="精选拼团";
					isGroupBuy = true;
					pager.setCurrentItem(0);
					// Each time page 0 becomes the selected page, its list is refreshed; page 1
					// reloads in the same way.
					flashSaleFragment.refresh();
				} else if (position == 1) {
					selectedTab = tomorrowTab;
					title ="我的团";
					isGroupBuy = false;
					pager.setCurrentItem(1);
					myGroupFragment.reload();
				}
				selectedTab.setSelected(true);
				selectedTab.getChildAt(1).setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		newTab = (RelativeLayout) findViewById(R.id.flash_sale_new);
		newTab.setOnClickListener(tabClickListener);
		tomorrowTab = (RelativeLayout) findViewById(R.id.flash_sale_tomorrow);

		// Page 0 is the initial page, so its tab starts highlighted.
		selectedTab = newTab;
		selectedTab.setSelected(true);
		selectedTab.getChildAt(1).setVisibility(View.VISIBLE);

		tomorrowTab.setOnClickListener(tabClickListener);
	}
	
	/**
	 * Only changes the page; ViewPager fires onPageSelected only when the item actually changes,
	 * so clicking the already-selected tab triggers no refresh.
	 */
	private View.OnClickListener tabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			selectedTab.setSelected(false);
			selectedTab.getChildAt(1).setVisibility(View.GONE);
			if (v == newTab) {
				selectedTab = newTab;
				title = "精品团购";
				isGroupBuy = true;
				pager.setCurrentItem(0);
			} else if (v == tomorrowTab) {
				selectedTab = tomorrowTab;
				title = "我的团";
				isGroupBuy = false;
				pager.setCurrentItem(1);
			}
			selectedTab.setSelected(true);
			selectedTab.getChildAt(1).setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * Serves pages straight from the outer fragments list, so there are two pages.
	 */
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
			// Titles for positions 0 and 1 match the tab titles; any other position gets null.
			switch (position) {
			case 0:
				return "精品团购";
			case 1:
				return "我的团";
			default:
				break;
			}
			return null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onJoinGroup() {
		// Guards against a callback arriving before initView has created the listener target tab.
		if (null != tabClickListener && null != newTab) {
			tabClickListener.onClick(newTab);
		}
	}
}
