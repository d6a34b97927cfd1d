/*
 * A title-only screen whose fixed title is passed to TitleOnlyFragment.
 */
package com.drararia.westore.activity;

import com.drararia.westore.TitleOnlyFragment;

public class SettingFragment extends TitleOnlyFragment {
	public SettingFragment() {
		super("设置");
	}
}
