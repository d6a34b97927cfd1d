/*
 * A title-only screen whose fixed title is passed to TitleOnlyFragment.
 */
package com.drararia.westore.activity;

import com.drararia.westore.TitleOnlyFragment;

public class ReturnListFragment extends TitleOnlyFragment {
	public ReturnListFragment() {
		super("退货列表");
	}
}
