/*
 * Passes the title 用户协议 to TitleOnlyFragment and adds nothing else.
 */
package com.drararia.westore.activity;

import com.drararia.westore.TitleOnlyFragment;

public class AgreementFragment extends TitleOnlyFragment {
	public AgreementFragment() {
		super("用户协议");
	}
}
