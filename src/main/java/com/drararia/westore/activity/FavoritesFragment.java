/*
 * Shows two child fragments in a ViewPager under two tab headers and keeps the highlighted tab in
 * step with the visible page. initView fills the shared fragments list, attaches an adapter that
 * reads that list, and registers a page-change listener; it then finds both tabs and gives them
 * one click listener. Both listeners update the same selectedTab, title and isGroupBuy fields. A
 * tab click calls setCurrentItem, and when the page actually changes ViewPager also fires
 * onPageSelected, so one tap can run the tab update twice.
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

import com.ichengsi.kutexiong.R;
import com.drararia.westore.BaseFragment;

import app.fragment.GroupPurchaseFragment2;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品收藏
 * 
 * @package com.drararia.westore.activity
 */
public class FavoritesFragment extends BaseFragment {
	


	private RelativeLayout groupBuyTab;
	private RelativeLayout myGroupTab;
	
	private ViewPager viewPager;
	private List<Fragment> fragments=null;
	/**
	 * The tab currently marked selected. Both listeners read it before anything else, so it must
	 * be assigned, as the end of initView does, before any page change or click can arrive.
	 */
	private RelativeLayout selectedTab;
	private int currentIndex = 0;
	private boolean isFlagged = false;
	/**
	 * True while page 0 is the chosen page, false for page 1.
	 */
	private boolean isGroupBuy =true;
	private String title="精品团购";
	/**
	 * The page fragments are kept both here and in the fragments list that the adapter reads.
	 */
	private GroupBuyFragment groupBuyFragment=null;
	private GroupPurchaseFragment2 myGroupFragment=null;
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar.setShowTitleBar(true);
		titleBar.setShowHomeView(true);
		titleBar.setTitle("我的收藏");
	}
	


	/**
	 * The layout is inflated without a parent, so the lint warning about ignored root layout
	 * params is suppressed.
	 */
	@SuppressLint("InflateParams") 
	@Override
	public void initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_my_save, null);
		
		// The adapter reads fragments lazily in getCount and getItem, so the list only has to be
		// filled before setAdapter runs, not before the adapter is built.
		FavoritesPagerAdapter homePagerAdpter=new FavoritesPagerAdapter(getChildFragmentManager());
		fragments=new ArrayList<Fragment>();
		groupBuyFragment=new GroupBuyFragment();
		myGroupFragment=new GroupPurchaseFragment2();
		fragments.add(groupBuyFragment);
		fragments.add(myGroupFragment);
		viewPager=(ViewPager) findViewById(R.id.container);
		viewPager.setAdapter(homePagerAdpter);
		// Page index 0 is the group-buy tab and 1 is the my-group tab, the same order as fragments
		// and the titles in getPageTitle().
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				// The old tab is unselected and its second child (index 1) hidden before the new
				// tab is picked; a page index other than 0 or 1 leaves selectedTab as it was, so
				// that same tab is simply selected again.
				selectedTab.setSelected(false);
				View view=selectedTab.getChildAt(1);
				view.setVisibility(View.GONE);
				if(arg0==0){
					selectedTab=groupBuyTab;
					title="精选拼团";
					isGroupBuy=true;
					viewPager.setCurrentItem(0);
				}
				else if(arg0==1){
					selectedTab=myGroupTab;
					title="我的团";
					isGroupBuy=false;
					viewPager.setCurrentItem(1);
				}
				selectedTab.setSelected(true);
				view=selectedTab.getChildAt(1);
				// Child 1 of the newly selected tab is hidden as well, so that child stays hidden
				// in both states.
				view.setVisibility(View.GONE);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			
			}
		});
		// The tabs are looked up only after the pager listener is registered, which works because
		// no page event arrives before initView returns.
		groupBuyTab=(RelativeLayout) findViewById(R.id.flash_sale_new);
		groupBuyTab.setOnClickListener(tabClickListener);
		myGroupTab=(RelativeLayout) findViewById(R.id.flash_sale_tomorrow);
		// Starting state matches page 0, which the pager shows first.
		selectedTab=groupBuyTab;
		selectedTab.setSelected(true);
		View view=selectedTab.getChildAt(1);
		view.setVisibility(View.GONE);
		myGroupTab.setOnClickListener(tabClickListener);
	}
	
	/**
	 * This initializer runs when the fragment is constructed, before initView; the tab fields are
	 * read only when a click happens, so by then they hold the views found in initView.
	 */
	private View.OnClickListener tabClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			selectedTab.setSelected(false);
			View view=selectedTab.getChildAt(1);
			view.setVisibility(View.GONE);
			// Identity comparison against the two tab views decides which page to show.
			if(v==groupBuyTab){
				selectedTab=groupBuyTab;
				title="精品团购";
				isGroupBuy=true;
				viewPager.setCurrentItem(0);
			}
			else if(v==myGroupTab){
				selectedTab=myGroupTab;
				title="我的团";
				isGroupBuy=false;
				viewPager.setCurrentItem(1);
			}
			selectedTab.setSelected(true);
			view=selectedTab.getChildAt(1);
			view.setVisibility(View.GONE);
			
		}
	};
	
	/**
	 * FragmentPagerAdapter asks getItem only for positions it has no fragment for in the child
	 * FragmentManager, so the instances in fragments are used when a page is first created.
	 */
	public class FavoritesPagerAdapter extends FragmentPagerAdapter{

		public FavoritesPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}
	
		@Override
		public CharSequence getPageTitle(int position) {
			// Titles follow the page order of fragments; any other position gets null.
			switch (position) {
			case 0:
				return "精品团购";
			case 1:
				return "我的团";
		
			}
			return null;
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
