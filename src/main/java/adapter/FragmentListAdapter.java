package adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.p_2;
import android.support.v4.app.s_2;

import java.util.List;

/**
 * Fragment列表Adapter<br/>
 * @ClassName FragmentListAdapter
 */
public class FragmentListAdapter extends s_2 {
	/** 要展示的Fragments */
	List<Fragment> fragments = null;

	public FragmentListAdapter(p_2 fragmentManager, List<Fragment> fragments) {
		super(fragmentManager);
		// The list is kept by reference, not copied, so later edits to it change what a() and b()
		// return.
		this.fragments = fragments;
	}
	
	/**
	 * 设置Fragment列表
	 * @param fragments Fragment列表
	 */
	public void setFragments(List<Fragment> fragments) {
		this.fragments = fragments;
		c();
	}

	/**
	 * position must lie in 0..b()-1, and the list must be non-null here.
	 */
	@Override
	public Fragment a(int position) {
		return fragments.get(position);
	} 

	@Override
	public int b() {
		return fragments.size();
	}
}
