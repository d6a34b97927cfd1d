package com.drararia.westore.dropmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A bar of filter tabs over a content view. Tapping a tab drops its popup view down over the
 * content (behind it a dim mask that closes the menu when tapped); tapping the open tab again, or
 * closeMenu(), closes it. In the tab bar the tabs sit at the even positions 0, 2, 4... with a
 * divider between two tabs; setTabText(String, int) and setTabClickable take such a position.
 */
public class DropDownMenu extends LinearLayout {
	private static final int TEXT_COLOR = 0xFF333333;
	private static final int TEXT_COLOR_SELECTED = 0xFFFF5000;

	private final LinearLayout tabMenuView;
	private final FrameLayout containerView;
	private FrameLayout popupMenuViews;
	private View maskView;
	/** Position in the tab bar of the open tab, -1 when the menu is closed. */
	private int currentTabPosition = -1;

	public DropDownMenu(Context context) {
		this(context, null);
	}

	public DropDownMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		tabMenuView = new LinearLayout(context);
		tabMenuView.setOrientation(HORIZONTAL);
		tabMenuView.setGravity(Gravity.CENTER_VERTICAL);
		addView(tabMenuView, new LayoutParams(LayoutParams.MATCH_PARENT, dp(44)));
		View underline = new View(context);
		underline.setBackgroundColor(0xFFDDDDDD);
		addView(underline, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
		containerView = new FrameLayout(context);
		addView(containerView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density);
	}

	/**
	 * Builds one tab per text, each opening the popup view of the same index, over contentView.
	 */
	public void setDropDownMenu(List<String> tabTexts, List<View> popupViews, View contentView) {
		for (int i = 0; i < tabTexts.size(); i++) {
			addTab(tabTexts.get(i), i == tabTexts.size() - 1);
		}
		containerView.addView(contentView, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		maskView = new View(getContext());
		maskView.setBackgroundColor(0x88888888);
		maskView.setVisibility(GONE);
		maskView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMenu();
			}
		});
		containerView.addView(maskView, 1, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		popupMenuViews = new FrameLayout(getContext());
		popupMenuViews.setVisibility(GONE);
		for (View popupView : popupViews) {
			popupView.setVisibility(GONE);
			popupMenuViews.addView(popupView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		containerView.addView(popupMenuViews, 2, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private void addTab(String text, boolean last) {
		final TextView tab = new TextView(getContext());
		tab.setText(text);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine(true);
		tab.setTextColor(TEXT_COLOR);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchMenu(tab);
			}
		});
		tabMenuView.addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		if (!last) {
			View divider = new View(getContext());
			divider.setBackgroundColor(0xFFDDDDDD);
			tabMenuView.addView(divider, new LayoutParams(1, dp(20)));
		}
	}

	private void switchMenu(View target) {
		for (int i = 0; i < tabMenuView.getChildCount(); i += 2) {
			TextView tab = (TextView) tabMenuView.getChildAt(i);
			View popup = popupMenuViews.getChildAt(i / 2);
			if (tab == target && currentTabPosition != i) {
				currentTabPosition = i;
				tab.setTextColor(TEXT_COLOR_SELECTED);
				if (popup != null) {
					popup.setVisibility(VISIBLE);
				}
				popupMenuViews.setVisibility(VISIBLE);
				maskView.setVisibility(VISIBLE);
			} else if (tab == target) {
				closeMenu();
			} else {
				tab.setTextColor(TEXT_COLOR);
				if (popup != null) {
					popup.setVisibility(GONE);
				}
			}
		}
	}

	/** Closes the open popup, if any. */
	public void closeMenu() {
		if (currentTabPosition == -1) {
			return;
		}
		((TextView) tabMenuView.getChildAt(currentTabPosition)).setTextColor(TEXT_COLOR);
		for (int i = 0; i < popupMenuViews.getChildCount(); i++) {
			popupMenuViews.getChildAt(i).setVisibility(GONE);
		}
		popupMenuViews.setVisibility(GONE);
		maskView.setVisibility(GONE);
		currentTabPosition = -1;
	}

	/** Sets the text of the open tab. */
	public void setTabText(String text) {
		if (currentTabPosition != -1) {
			((TextView) tabMenuView.getChildAt(currentTabPosition)).setText(text);
		}
	}

	/** Sets the text of the tab at the given tab bar position (0, 2, 4...). */
	public void setTabText(String text, int position) {
		View tab = tabMenuView.getChildAt(position);
		if (tab instanceof TextView) {
			((TextView) tab).setText(text);
		}
	}

	/** Lets the tab at the given tab bar position (0, 2, 4...) open its popup or not. */
	public void setTabClickable(boolean clickable, int position) {
		View tab = tabMenuView.getChildAt(position);
		if (tab != null) {
			tab.setClickable(clickable);
		}
	}
}
