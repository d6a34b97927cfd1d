/*
 * Passes the title 优惠券详情 to TitleOnlyFragment and adds nothing else.
 */
package com.drararia.westore.activity;

import com.drararia.westore.TitleOnlyFragment;

public class CouponDetailFragment extends TitleOnlyFragment {
	public CouponDetailFragment() {
		super("优惠券详情");
	}
}
