/*
 * A title-only screen whose fixed title is passed to TitleOnlyFragment.
 */
package com.drararia.westore.activity;

import com.drararia.westore.TitleOnlyFragment;

public class WishFragment extends TitleOnlyFragment {
	public WishFragment() {
		super("心愿单");
	}
}
