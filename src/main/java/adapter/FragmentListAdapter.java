package adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Fragment列表Adapter<br/>
 * @ClassName FragmentListAdapter
 */
public class FragmentListAdapter extends FragmentPagerAdapter {
	/** 要展示的Fragments */
	List<Fragment> fragments = null;

	public FragmentListAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
		super(fragmentManager);
		// The list is kept by reference, not copied, so later edits to it change what getItem() and getCount()
		// return.
		this.fragments = fragments;
	}
	
	/**
	 * 设置Fragment列表
	 * @param fragments Fragment列表
	 */
	public void setFragments(List<Fragment> fragments) {
		this.fragments = fragments;
		notifyDataSetChanged();
	}

	/**
	 * position must lie in 0..getCount()-1, and the list must be non-null here.
	 */
	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	} 

	@Override
	public int getCount() {
		return fragments.size();
	}
}
