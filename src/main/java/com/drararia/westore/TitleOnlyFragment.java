package com.drararia.westore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A screen of the route table that no code of this version fills: it shows its title bar with its
 * title and an empty page.
 */
public class TitleOnlyFragment extends BaseFragment {
	private final String title;

	public TitleOnlyFragment(String title) {
		this.title = title;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar.setTitle(title);
	}

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = new FrameLayout(activity);
	}
}
