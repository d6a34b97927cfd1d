/*
 * Passes the title 通知 to TitleOnlyFragment and adds nothing else.
 */
package com.drararia.westore.activity;

import com.drararia.westore.TitleOnlyFragment;

public class NotifyFragment extends TitleOnlyFragment {
	public NotifyFragment() {
		super("通知");
	}
}
