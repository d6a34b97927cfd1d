/*
 * A title-only screen whose fixed title is passed to TitleOnlyFragment.
 */
package com.drararia.westore.activity;

import com.drararia.westore.TitleOnlyFragment;

public class SearchListFragment extends TitleOnlyFragment {
	public SearchListFragment() {
		super("搜索列表");
	}
}
