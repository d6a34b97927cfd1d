/*
 * Passes the title 客服中心 to TitleOnlyFragment and adds nothing else.
 */
package com.drararia.westore.activity;

import com.drararia.westore.TitleOnlyFragment;

public class CustomerServiceFragment extends TitleOnlyFragment {
	public CustomerServiceFragment() {
		super("客服中心");
	}
}
