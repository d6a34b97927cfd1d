/*
 * A title-only screen whose fixed title is passed to TitleOnlyFragment.
 */
package com.drararia.westore.activity;

import com.drararia.westore.TitleOnlyFragment;

public class RegisterFragment extends TitleOnlyFragment {
	public RegisterFragment() {
		super("注册");
	}
}
