/*
 * Passes the title 商品 to TitleOnlyFragment and adds nothing else.
 */
package com.drararia.westore.activity;

import com.drararia.westore.TitleOnlyFragment;

public class GoodsFlowFragment extends TitleOnlyFragment {
	public GoodsFlowFragment() {
		super("商品");
	}
}
