/*
 * A title-only screen whose fixed title is passed to TitleOnlyFragment.
 */
package com.drararia.westore.activity;

import com.drararia.westore.TitleOnlyFragment;

public class ReviewFragment extends TitleOnlyFragment {
	public ReviewFragment() {
		super("评价");
	}
}
