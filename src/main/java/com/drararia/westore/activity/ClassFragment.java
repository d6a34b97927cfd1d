/*
 * Hosts a two-page ViewPager, categories then brands, with two tab layouts kept in step with it.
 * Tab clicks and page swipes run the same steps: unselect the old tab, pick the new one, update
 * tabTitle and isCategoryTab, move the pager and select the new tab. Both paths read selectedTab,
 * so initView must set it before any click or swipe. The search view opens AgentActivity with code
 * 260.
 */
package com.drararia.westore.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.BaseFragment;

public class ClassFragment extends BaseFragment {

	/**
	 * Serves pages from the fragments list in order. Titles are given for positions 0 and 1 only,
	 * and any other position returns null.
	 */
	public class ClassPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

		public ClassPagerAdapter(FragmentManager fm) {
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
			switch (position) {
			case 0:
				return "分类";
			case 1:
				return "品牌";
			default:
				break;
			}
			return null;
		}

	}
	
	/**
	 * Starts on the first tab (set in initView) and after that always holds the last tab selected.
	 */
	private RelativeLayout selectedTab;
	private List<Fragment> fragments = null;

	private ViewPager viewPager;
	
	private int currentIndex = 0;
	
	private RelativeLayout flashSaleNewLayout;
	private RelativeLayout flashSaleTomorrowLayout;
	
	private boolean unusedFlag = false;
	
	private boolean isCategoryTab = true;
	/**
	 * Starts with a title that neither tab uses, then changes to "分类" or "品牌" on the first switch.
	 */
	private String tabTitle = "精品团购";

	private CategoryFragment classifyFragment = null;
	private BrandListFragment brandFragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar is hidden but the home view is kept.
		titleBar.setShowTitleBar(false);
		titleBar.setShowHomeView(true);
	}

	@SuppressLint("InflateParams")
	@Override
	public void initView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		contentView = inflater.inflate(R.layout.fragment_class, null);
		
		// The child fragment manager nests both pages inside this fragment.
		ClassPagerAdapter classPagerAdapter = new ClassPagerAdapter(getChildFragmentManager());
		
		fragments = new ArrayList<Fragment>();
		classifyFragment = new CategoryFragment();
		brandFragment = new BrandListFragment();
		fragments.add(classifyFragment);
		fragments.add(brandFragment);

		viewPager = (ViewPager) findViewById(R.id.viewpager_class);
		
		viewPager.setAdapter(classPagerAdapter);
		
		contentView.findViewById(R.id.fragment_main_search).setOnClickListener(
				this);
		
		
		// The listener is registered before the tab fields are assigned below; it reads them only
		// when a page is selected, by which time they are set.
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				RelativeLayout previousTab;
				previousTab = selectedTab;
				previousTab.setSelected(false);
				// Each tab's second child is hidden both when the tab is left and when it is
				// selected.
				previousTab.getChildAt(1).setVisibility(View.GONE);
				if (position == 0) {
					selectedTab = flashSaleNewLayout;
					tabTitle = "分类";
					isCategoryTab = true;
					// The pager is already on this page here; the call mirrors the click path.
					viewPager.setCurrentItem(0);
				} else if (position == 1) {
					selectedTab = flashSaleTomorrowLayout;
					tabTitle = "品牌";
					isCategoryTab = false;
					viewPager.setCurrentItem(1);
				}
				selectedTab.setSelected(true);
				selectedTab.getChildAt(1).setVisibility(View.GONE);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int value) {
			}
		});
		
		// Assigning selectedTab here is what lets the first click or swipe unselect a tab without
		// a null reference.
		flashSaleNewLayout = (RelativeLayout) findViewById(R.id.flash_sale_new);
		flashSaleNewLayout.setOnClickListener(tabClickListener);
		flashSaleTomorrowLayout = (RelativeLayout) findViewById(R.id.flash_sale_tomorrow);
		selectedTab = flashSaleNewLayout;
		selectedTab.setSelected(true);
		selectedTab.getChildAt(1).setVisibility(View.GONE);
		flashSaleTomorrowLayout.setOnClickListener(tabClickListener);
	}

	private View.OnClickListener tabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			RelativeLayout previousTab;
			previousTab = selectedTab;
			previousTab.setSelected(false);
			previousTab.getChildAt(1).setVisibility(View.GONE);
			if (v == flashSaleNewLayout) {
				selectedTab = flashSaleNewLayout;
				tabTitle = "分类";
				isCategoryTab = true;
				viewPager.setCurrentItem(0);
			} else if (v == flashSaleTomorrowLayout) {
				selectedTab = flashSaleTomorrowLayout;
				tabTitle = "品牌";
				isCategoryTab = false;
				viewPager.setCurrentItem(1);
			}
			selectedTab.setSelected(true);
			selectedTab.getChildAt(1).setVisibility(View.GONE);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_main_search:
			// Opens AgentActivity with code 260; any other view id is ignored.
			startActivity(AgentActivity.newIntent(activity, 260));
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}
}
