package adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import goodsdetail.BigImageFragment;

import java.util.List;

public class ItemFragmentPagerAdapter extends FragmentPagerAdapter {
	private List<BigImageFragment> items = null;

	@Override
	public Fragment getItem(int position) {
		return getItemAt(position);
	}

	public ItemFragmentPagerAdapter(FragmentManager fm, List<BigImageFragment> items) {
		super(fm);
		this.items = items;
	}
	
	/**
	 * 设置页面列表
	 * @param items 列表数据
	 */
	public void setItems(List<BigImageFragment> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	/**
	 * Throws when position is outside 0..size-1.
	 */
	public BigImageFragment getItemAt(int position) {
		return items.get(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The fragment returned by super.instantiateItem is cast to BigImageFragment and given the image URL of
		// the list entry at the same position.
		BigImageFragment fragment = (BigImageFragment) super.instantiateItem(container, position);
		fragment.setImageUrl(items.get(position).getImageUrl());
		return fragment;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public int getItemPosition(Object object) { 
		// 返回POSITION_NONE，数据变化时重建页面
		return -2;
	}
}
