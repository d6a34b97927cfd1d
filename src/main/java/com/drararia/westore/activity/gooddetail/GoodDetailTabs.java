/*
 * Index constants for the detail pages, where TAB_TOP is an action, plus the tab-switch hook.
 */
package com.drararia.westore.activity.gooddetail;

public interface GoodDetailTabs {
	
	static  final int TAB_PRODUCT = 0;
	static  final int TAB_DESC = 1;
	static  final int TAB_TOP = 2;
	
	public void selectTab(int index);
}
