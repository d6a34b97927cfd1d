/*
 * Builds a modal dialog on a full-screen PopupWindow inflated from custom_dialog_holo and shown
 * centered over an activity's decor view or a given view. Callers configure it with chained
 * setters for title, icon, message, buttons, list or custom content and style, then call show(),
 * which lays out the button backgrounds and posts showRunnable to the anchor. The appear and
 * disappear animations drive the lifecycle through animListener: the background dims only after
 * the dialog has appeared, and the popup is removed and the pressed button's listener run only
 * after the dialog has animated out. dismiss(), onClick() and that listener share the flags
 * animating and dismissPending and the field pendingClick.
 */
package com.drararia.westore.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.SimpleAnimationListener;

import app.model.StringUtils;
import style.AppStyles;

/**
 * Handles its own button clicks so that each button press goes through the animated dismiss before
 * the caller's listener runs.
 */
public class CustomDialog implements OnClickListener {

	public TextView titleView, messageView;

	private View contentView, animView, panelLayout,
			bottomDivider, okDivider, topPanel, titleDivider, midDivider,
			parentPanel;
	private ListView listView;
	private ImageView iconView;
	private LinearLayout middlePanel;
	private Button okButton, cancelButton, midButton;
	/**
	 * pendingClick holds the listener of the button just pressed until disappearAnim ends; the
	 * other three are the listeners the button setters store.
	 */
	private OnClickListener pendingClick, okListener, midListener,
			cancelListener;
	private Activity activity;
	private Animation appearAnim, disappearAnim, fadeIn;
	private PopupWindow popup;
	/**
	 * Only when true does the back key dismiss the dialog; it defaults to false.
	 */
	private boolean cancelable;
	private boolean dimBackground = true;
	/**
	 * True from the start of disappearAnim until any animation ends; dismiss() returns early while
	 * it is set, so the exit animation is not restarted.
	 */
	private boolean animating = false;
	/**
	 * Set by every dismiss() call, even one that returns early, and cleared only by show().
	 */
	private boolean dismissPending = false;
	private View anchorView;
	/**
	 * Read by the content view's click listener; with the default false, taps outside the panel do
	 * nothing.
	 */
	private boolean dismissOnOutsideTouch = false;

	/**
	 * Button backgrounds that updateButtons applies; applyStyle replaces them with the style's
	 * values.
	 */
	private int btnSingleBg = R.drawable.dialog_btn_single_holo_light;
	private int btnLeftBg = R.drawable.dialog_btn_left_holo_light;
	private int btnRightBg = R.drawable.dialog_btn_right_holo_light;
	private int btnMidBg = R.drawable.dialog_btn_middle_holo_light;

	/**
	 * Callback for setMultiChoiceItems, given the row index and that row's new checked state.
	 */
	public interface OnMultiChoiceListener {

		void onChoiceChanged(CustomDialog dialog, int which, boolean isChecked);
	}

	public CustomDialog(Activity activity) {
		// Assigned before initView because getContext() reads it.
		this.activity = activity;
		initView();
	}

	/**
	 * Without an activity the view supplies both the context and the anchor, and the
	 * finishing-activity checks are skipped.
	 */
	public CustomDialog(View masterView) {
		this.anchorView = masterView;
		initView();
	}

	/**
	 * Runs later, from the anchor's message queue, so it checks again and aborts if the activity
	 * is finishing or there is no anchor; any exception from showing is printed and swallowed.
	 */
	private Runnable showRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				if ((activity != null && activity.isFinishing())
						|| anchorView == null) {
					return;
				}
				popup.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
				animView.startAnimation(appearAnim);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private SimpleAnimationListener animListener = new SimpleAnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			// Only the exit animation sets the flag, so the appear animation never blocks
			// dismiss().
			if (animation == disappearAnim) {
				animating = true;
			}
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			animating = false;
			if (animation == appearAnim) {
				if (dimBackground) {
					// The dim comes only after the panel has appeared and then fades in over
					// fadeIn's 300 ms instead of arriving with the panel.
					int dimColor = Color.parseColor("#70000000");
					panelLayout.setBackgroundColor(dimColor);
					panelLayout.startAnimation(fadeIn);
					parentPanel.invalidate();
				}
				// Because dismissPending stays true after any dismiss() until the next show(), a
				// dismiss() that came before the popup was showing is carried out here.
				if (dismissPending) {
					dismiss();
				}
			} else if (animation == disappearAnim) {
				// The popup's removal is posted, so pendingClick runs before the window is
				// actually gone; it receives a null view and is cleared so it fires once.
				dismissIfAttached();
				if (pendingClick != null) {
					pendingClick.onClick(null);
				}
				pendingClick = null;
			}
		}
	};

	/**
	 * initView depends on this: the activity when one was given, otherwise the anchor view's
	 * context.
	 */
	public Context getContext() {
		if (activity == null) {
			return anchorView.getContext();
		}
		return activity;
	}

	public Button getOkButton() {
		return okButton;
	}

	public Button getCancelButton() {
		return cancelButton;
	}

	public Button getMidButton() {
		return midButton;
	}

	/**
	 * Run by each constructor; calling it again inflates fresh views and a new popup, so settings
	 * made on the earlier views are lost.
	 */
	public void initView() {
		Resources res = getContext().getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		// The short side in pixels divided by density gives dp; for example 1080 px at density
		// 2.625 gives ceil(411.4) = 412 dp.
		float shortSide = Math.min(dm.widthPixels, dm.heightPixels);
		int maxWidth = (int) Math.ceil(shortSide / dm.density);

		contentView = LayoutInflater.from(getContext()).inflate(
				R.layout.custom_dialog_holo, null);
		animView = findView(R.id.custom_dialog_animView);
		panelLayout = findView(R.id.custom_dialog_panelLayout);
		parentPanel = findView(R.id.custom_dialog_parentPanel);
		topPanel = findView(R.id.custom_dialog_topPanel);
		iconView = (ImageView) findView(R.id.custom_dialog_icon);
		titleView = (TextView) findView(R.id.custom_dialog_title);
		titleDivider = findView(R.id.custom_dialog_titleDivider);

		// Limit the dialog width on wider screens (width measured in dp)
		if (maxWidth > 380 && maxWidth < 514) {
			// For example 412 dp falls in this range, so the panel takes the pixel width dpToPx
			// returns for 360; at 380 dp or less the layout's own width stays.
			maxWidth = StringUtils.dpToPx(getContext(), 360.0f);
			parentPanel.getLayoutParams().width = maxWidth;
		} else if (maxWidth >= 514) {
			// From 514 dp up the width is 70% of the short side in pixels; for example a 1600 px
			// short side gives 1120 px.
			maxWidth = (int) Math.ceil((float) shortSide * 0.7f);
			parentPanel.getLayoutParams().width = maxWidth;
		}

		listView = (ListView) findView(R.id.custom_dialog_list);
		messageView = (TextView) findView(R.id.custom_dialog_message);
		middlePanel = (LinearLayout) findView(R.id.custom_dialog_middlePanel);
		bottomDivider = findView(R.id.custom_dialog_bottomDivider);
		okButton = (Button) findView(R.id.custom_dialog_ok);
		okDivider = findView(R.id.custom_dialog_ok_divider);
		midButton = (Button) findView(R.id.custom_dialog_mid_button);
		midDivider = findView(R.id.custom_dialog_mid_divider);
		cancelButton = (Button) findView(R.id.custom_dialog_cancel);

		okButton.setOnClickListener(this);
		midButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// Focus on the content view lets its OnKeyListener receive the back key.
		contentView.setFocusableInTouchMode(true);
		contentView.setFocusable(true);
		contentView.requestFocus();

		// onClick matches none of the buttons for parentPanel, so taps on the panel itself are
		// consumed there and do not reach the outside-tap handler on contentView.
		parentPanel.setOnClickListener(this);
		contentView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dismissOnOutsideTouch) {
					dismiss();
				}
			}
		});
		contentView.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the first down event of a back press counts, so holding the key does not
				// call dismiss() repeatedly.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0 && cancelable) {
					dismiss();
					return true;
				}
				return false;
			}
		});

		fadeIn = AnimationUtils.loadAnimation(getContext(),
				android.R.anim.fade_in);
		fadeIn.setDuration(300);
		appearAnim = AnimationUtils.loadAnimation(getContext(),
				R.anim.custom_dialog_appear);
		disappearAnim = AnimationUtils.loadAnimation(getContext(),
				R.anim.custom_dialog_disappear);
		// Both animations share animListener, which tells them apart by identity.
		appearAnim.setAnimationListener(animListener);
		disappearAnim.setAnimationListener(animListener);

		// The popup is full-screen so contentView catches taps outside the panel, and focusable so
		// key events reach it.
		popup = new PopupWindow(contentView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		applyStyle(R.style.custom_dialog_holo_light);
	}

	private View findView(int id) {
		return contentView.findViewById(id);
	}

	public void setSoftInputMode(int mode) {
		popup.setSoftInputMode(mode);
	}

	/**
	 * The flag is read only when the appear animation ends, so a change made after that takes
	 * effect on the next show.
	 */
	public void setDimBackground(boolean dimBackground) {// 设置背景色是否处理
		this.dimBackground = dimBackground;
	}

	public CustomDialog setTitle(String text) {
		// The top panel hides only when there is neither title text nor an icon drawable.
		if (TextUtils.isEmpty(text) && iconView.getDrawable() == null) {
			topPanel.setVisibility(View.GONE);
		} else {
			topPanel.setVisibility(View.VISIBLE);
		}
		titleView.setText(text);
		// update() applies the change to a popup that is already on screen.
		popup.update();
		return this;
	}

	public CustomDialog setTitle(int resId) {
		return setTitle(getContext().getString(resId));
	}

	public CustomDialog setTitleGravity(int gravity) {
		titleView.setGravity(gravity);
		popup.update();
		return this;
	}

	public CustomDialog setIcon(Drawable icon) {
		// A null icon hides the icon view and, if the title is also empty, the whole top panel;
		// this path skips popup.update().
		if (icon == null) {
			iconView.setVisibility(View.GONE);
			if (TextUtils.isEmpty(titleView.getText())) {
				topPanel.setVisibility(View.GONE);
			}
			return this;
		}

		titleView.setPadding(0, 0, 0, 0);
		iconView.setAdjustViewBounds(true);
		iconView.setImageDrawable(icon);
		iconView.setVisibility(View.VISIBLE);
		topPanel.setVisibility(View.VISIBLE);
		popup.update();
		return this;
	}

	public CustomDialog setIcon(int resId) {
		return setIcon(getContext().getResources().getDrawable(resId));
	}

	public CustomDialog setMessage(CharSequence message) {
		// An empty or null message hides the view and leaves the old text in it.
		if (TextUtils.isEmpty(message)) {
			messageView.setVisibility(View.GONE);
			return this;
		}
		messageView.setVisibility(View.VISIBLE);
		messageView.setText(message);
		popup.update();
		return this;
	}

	public CustomDialog setMessage(int resId) {
		return setMessage(getContext().getString(resId));
	}

	public CustomDialog setMessageGravity(int gravity) {
		messageView.setGravity(gravity);
		popup.update();
		return this;
	}

	public CustomDialog setMessageColor(int color) {
		messageView.setTextColor(color);
		return this;
	}

	public CustomDialog setCustomView(View customView) {
		middlePanel.removeAllViews();
		// A height of 0 with weight 1 makes the custom view fill the vertical space left in
		// middlePanel; middlePanel also gets weight 1, and the cast requires its parent to be a
		// LinearLayout.
		middlePanel.addView(customView, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0, 1));
		((LinearLayout.LayoutParams) middlePanel.getLayoutParams()).weight = 1;
		popup.update();
		return this;
	}

	public boolean isShowing() {
		return popup.isShowing();
	}

	public CustomDialog setCancelable(boolean cancelable) {
		// Governs only back-key dismissal; outside taps follow setDismissOnOutsideTouch.
		this.cancelable = cancelable;
		return this;
	}

	public CustomDialog setDismissOnOutsideTouch(boolean enable) {
		dismissOnOutsideTouch = enable;
		return this;
	}

	public CustomDialog setCancelButton(String text,
			android.view.View.OnClickListener l) {
		// An empty or null text hides the button; the listener is stored either way and runs after
		// the dialog has animated out, with a null view argument.
		if (!TextUtils.isEmpty(text)) {
			cancelButton.setText(text);
			cancelButton.setVisibility(View.VISIBLE);
		} else {
			cancelButton.setVisibility(View.GONE);
		}
		cancelListener = l;
		popup.update();
		return this;
	}

	public CustomDialog setCancelButton(int stringResId,
			android.view.View.OnClickListener l) {
		return setCancelButton(getContext().getString(stringResId), l);
	}

	public CustomDialog setCancelListener(View.OnClickListener l,
			boolean toFinalListener) {
		// True replaces the listener run after dismissal; false replaces the button's own click
		// listener, so a press no longer goes through onClick and the dialog neither animates nor
		// dismisses.
		if (toFinalListener) {
			cancelListener = l;
		} else {
			cancelButton.setOnClickListener(l);
		}
		return this;
	}

	public CustomDialog setOkButton(String text,
			android.view.View.OnClickListener l) {
		// Same rules as setCancelButton.
		if (!TextUtils.isEmpty(text)) {
			okButton.setText(text);
			okButton.setVisibility(View.VISIBLE);
		} else {
			okButton.setVisibility(View.GONE);
		}
		okListener = l;
		popup.update();
		return this;
	}

	public CustomDialog setOkButton(int stringResId,
			android.view.View.OnClickListener l) {
		return setOkButton(getContext().getString(stringResId), l);
	}

	public CustomDialog setOkListener(View.OnClickListener l,
			boolean toFinalListener) {
		// Same two modes as setCancelListener.
		if (toFinalListener) {
			okListener = l;
		} else {
			okButton.setOnClickListener(l);
		}
		return this;
	}

	public CustomDialog setMidButton(String text,
			android.view.View.OnClickListener l) {
		// Same rules as setCancelButton.
		if (!TextUtils.isEmpty(text)) {
			midButton.setText(text);
			midButton.setVisibility(View.VISIBLE);
		} else {
			midButton.setVisibility(View.GONE);
		}
		midListener = l;
		popup.update();
		return this;
	}

	public CustomDialog setMidButton(int stringResId,
			android.view.View.OnClickListener l) {
		return setMidButton(getContext().getString(stringResId), l);
	}

	public CustomDialog setMidListener(View.OnClickListener l,
			boolean toFinalListener) {
		// Same two modes as setCancelListener.
		if (toFinalListener) {
			midListener = l;
		} else {
			midButton.setOnClickListener(l);
		}
		return this;
	}

	/**
	 * Run by show() before each display. Each flag below is true when its button is GONE.
	 */
	private void updateButtons() {
		int singleBtnBg = btnSingleBg;
		boolean oVisible = okButton.getVisibility() == View.GONE;
		boolean pVisible = cancelButton.getVisibility() == View.GONE;
		boolean mVisible = midButton.getVisibility() == View.GONE;

		// Each divider takes its button's visibility; the one-button branch then hides both.
		okDivider.setVisibility(okButton.getVisibility());
		midDivider.setVisibility(midButton.getVisibility());

		// With two or three buttons showing, cancel, mid and ok get the left, middle and right
		// backgrounds; for example with only ok and cancel visible, cancel is left, ok is right
		// and okDivider shows.
		if ((oVisible ? 0 : 1) + (pVisible ? 0 : 1) + (mVisible ? 0 : 1) > 1) {
			cancelButton.setBackgroundResource(btnLeftBg);
			midButton.setBackgroundResource(btnMidBg);
			okButton.setBackgroundResource(btnRightBg);
			popup.update();
			return;
		}

		// With one button, that button alone gets the single background, tested in the order mid,
		// cancel, ok; with none, no background changes but both dividers still hide.
		if (!mVisible) {
			midButton.setBackgroundResource(singleBtnBg);
		} else if (!pVisible) {
			cancelButton.setBackgroundResource(singleBtnBg);
		} else if (!oVisible) {
			okButton.setBackgroundResource(singleBtnBg);
		}
		midDivider.setVisibility(View.GONE);
		okDivider.setVisibility(View.GONE);
		popup.update();
	}

	public void setTitleDividerVisible(boolean visible) {
		titleDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setBottomDividerVisible(boolean visible) {
		bottomDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setPanelMargin(int margin) {
		((FrameLayout.LayoutParams) parentPanel.getLayoutParams()).leftMargin = margin;
		((FrameLayout.LayoutParams) parentPanel.getLayoutParams()).rightMargin = margin;
	}

	public void applyStyle(int resId) {
		// Zero removes only the panel background and leaves every other view as it is.
		if (resId == 0) {
			parentPanel.setBackgroundDrawable(null);
			return;
		}

		// Each read below falls back to a holo-light resource, holo blue or black when the style
		// lacks that entry.
		TypedArray a = getContext().obtainStyledAttributes(resId,
				AppStyles.CustomDialogStyleable.CustomDialog);
		parentPanel.setBackgroundResource(a.getResourceId(2,
				R.drawable.dialog_full_holo_light));

		int holoBlue = getContext().getResources().getColor(
				R.color.custom_dialog_holo_blue);
		titleView.setTextColor(a.getColor(13, holoBlue));
		titleView.setShadowLayer(1, 0, 1,
				a.getColor(12, holoBlue));

		titleDivider.setBackgroundResource(a.getResourceId(11,
				R.color.custom_dialog_holo_blue));

		messageView.setTextColor(a.getColor(5, Color.BLACK));

		bottomDivider.setBackgroundResource(a.getResourceId(0,
				R.drawable.list_divider_holo_light));

		// The stored ids are what updateButtons applies later, so the style also governs later
		// button layouts.
		btnSingleBg = a.getResourceId(10,
				R.drawable.dialog_btn_single_holo_light);
		okDivider.setBackgroundResource(a.getResourceId(1,
				R.drawable.dialog_button_divider_light));
		midDivider.setBackgroundResource(a.getResourceId(1,
				R.drawable.dialog_button_divider_light));

		btnLeftBg = a
				.getResourceId(3, R.drawable.dialog_btn_left_holo_light);
		cancelButton.setTextColor(a.getColor(4, Color.BLACK));
		cancelButton.setBackgroundResource(btnLeftBg);

		btnMidBg = a.getResourceId(6, R.drawable.dialog_btn_middle_holo_light);
		midButton.setTextColor(a.getColor(7, Color.BLACK));
		midButton.setBackgroundResource(btnMidBg);

		btnRightBg = a
				.getResourceId(8, R.drawable.dialog_btn_right_holo_light);
		okButton.setTextColor(a.getColor(9, Color.BLACK));
		okButton.setBackgroundResource(btnRightBg);

		// The TypedArray is recycled only after its last read.
		a.recycle();
		popup.update();
	}

	public synchronized CustomDialog show() {
		// A new show clears any earlier dismiss request, so the end of the appear animation will
		// not close the dialog again.
		dismissPending = false;
		updateButtons();

		if (anchorView == null) {
			// With no anchor the activity's decor view is used; a dialog built from a view keeps
			// that view as its anchor.
			anchorView = activity.getWindow().getDecorView();
		}

		if ((activity != null && activity.isFinishing()) || anchorView == null) {
			return this;
		}

		if (popup == null) {
			initView();
		}

		// Posting defers the display to the anchor's queue; when already showing, the call only
		// refreshes the buttons.
		if (!popup.isShowing()) {
			anchorView.post(showRunnable);
		}
		return this;
	}

	public void dismiss() {
		// Set before the early return so that a dismiss requested before the popup is showing is
		// honored when the appear animation ends.
		dismissPending = true;
		if (popup == null || !popup.isShowing() || animating) {
			return;
		}
		// Posted to the content view; the dim is cleared as the exit starts, and the popup is
		// removed only when disappearAnim ends.
		contentView.post(new Runnable() {
			@Override
			public void run() {
				animView.startAnimation(disappearAnim);
				panelLayout.setBackgroundColor(Color.TRANSPARENT);
			}
		});
	}

	/**
	 * The listener fires when the PopupWindow itself is dismissed, which follows the disappear
	 * animation.
	 */
	public CustomDialog setOnDismissListener(OnDismissListener listener) {
		popup.setOnDismissListener(listener);
		return this;
	}

	@Override
	public void onClick(View v) {
		// pendingClick can be set after dismiss() because dismiss() only posts the animation, and
		// the value is read when that animation ends.
		if (v == okButton) {
			dismiss();
			pendingClick = okListener;
		} else if (v == cancelButton) {
			dismiss();
			pendingClick = cancelListener;
		} else if (v == midButton) {
			dismiss();
			pendingClick = midListener;
		}
	}

	private void dismissIfAttached() {
		// contentView has a parent only while the popup holds it, so a repeated call does nothing;
		// exceptions are printed.
		contentView.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (isAttached()) {
						popup.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private boolean isAttached() {
		return contentView != null && contentView.getParent() != null;
	}

	/**
	 * Shows a multiple-choice list in place of the message. checkedItems is read to mark rows as
	 * they are drawn and written on each tap, so the caller's array holds the current state; it
	 * needs at least items.length entries. A null items or checkedItems leaves the dialog
	 * unchanged.
	 */
	public CustomDialog setMultiChoiceItems(String[] items,
			final boolean[] checkedItems,
			final OnMultiChoiceListener listener) {
		if (items == null || checkedItems == null) {
			return this;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
				R.layout.simple_list_item_multiple_choice,
				android.R.id.text1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// Only true entries are applied here; rows are never unchecked here, so the
				// ListView keeps the state taps give it.
				if (checkedItems != null && checkedItems[position]) {
					listView.setItemChecked(position, true);
				}
				return view;
			}
		};

		middlePanel.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0, 1));
		listView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0, 1));
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setVisibility(View.VISIBLE);
		messageView.setVisibility(View.GONE);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The ListView has already toggled the row when the tap arrives, so its state is
				// copied back.
				checkedItems[position] = listView.isItemChecked(position);
				if (listener != null) {
					listener.onChoiceChanged(CustomDialog.this, position,
							listView.isItemChecked(position));
				}
			}
		});
		return this;
	}

	public CustomDialog setSingleChoiceItems(String[] items, int checkedItem,
			OnItemClickListener listener) {
		return setListItems(items, checkedItem, null, listener, true);
	}

	/**
	 * Turns the icon resource ids into tinted drawables and reuses setListItems. An iconsColor of
	 * 0 means no tint, and ids of 0 or below leave that row without an icon.
	 */
	public CustomDialog setSingleChoiceItemsWithIcons(String[] items,
			int checkedItem, int[] icons, int iconsColor,
			OnItemClickListener listener) {
		final Drawable[] iconsDrawable;
		PorterDuffColorFilter invertColorFilter = null;
		if (iconsColor != 0) {
			invertColorFilter = new PorterDuffColorFilter(iconsColor, Mode.SRC_ATOP);
		}
		if (icons != null) {
			iconsDrawable = new Drawable[icons.length];
			Drawable tempDrawable;
			Resources res = getContext().getResources();
			for (int i = 0, l = icons.length; i < l; ++i) {
				if (icons[i] > 0) {
					// mutate() gives this drawable its own state, so the color filter does not
					// change the same resource drawn elsewhere.
					tempDrawable = res.getDrawable(icons[i]).mutate();
					tempDrawable.setColorFilter(invertColorFilter);
					iconsDrawable[i] = tempDrawable;
				}
			}
		} else {
			iconsDrawable = null;
		}
		return setListItems(items, checkedItem, iconsDrawable, listener, true);
	}

	public CustomDialog setListItems(final String[] items, int checkedItem,
			final Drawable[] icons, OnItemClickListener listener,
			final boolean showCheckMarker) {
		if (items == null) {
			return this;
		}
		BaseAdapter adpt = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are built in code rather than inflated: a single-line CheckedTextView 64 dp
				// tall with 8 dp side padding and text size 20, showing a check mark, or a
				// transparent drawable when showCheckMarker is false.
				if (convertView == null) {
					int pHorizontal = StringUtils.dpToPx(getContext(), 8.0f);
					int pHeight = StringUtils.dpToPx(getContext(), 64.0f);
					CheckedTextView tvv = new CheckedTextView(getContext());
					tvv.setCheckMarkDrawable(!showCheckMarker ? R.drawable.transparent
							: R.drawable.btn_check_holo_light);
					tvv.setGravity(Gravity.CENTER_VERTICAL);
					tvv.setPadding(pHorizontal, 0, pHorizontal, 0);
					tvv.setLayoutParams(new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT, pHeight));
					tvv.setTextSize(20);
					tvv.setSingleLine();
					convertView = tvv;
				}

				CheckedTextView itemView = (CheckedTextView) convertView;
				itemView.setText(items[position]);
				// Recycled rows keep their old drawables, so the no-icon case clears them; when
				// icons is shorter than items, the rows past its end get no icon.
				if (icons != null && position < icons.length) {
					itemView.setCompoundDrawablesWithIntrinsicBounds(
							icons[position], null, null, null);
				} else {
					itemView.setCompoundDrawablesWithIntrinsicBounds(
							null, null, null, null);
				}
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return items[position];
			}

			@Override
			public int getCount() {
				return items.length;
			}
		};

		return setListAdapter(adpt, checkedItem, listener);
	}

	/**
	 * Single-choice list for any adapter; a checkedItem of -1 or lower selects nothing, otherwise
	 * that row is scrolled to and checked.
	 */
	public CustomDialog setListAdapter(BaseAdapter adpt, int checkedItem,
			OnItemClickListener listener) {
		middlePanel.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0, 1));
		listView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0, 1));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Taps go only to the caller's listener; choosing a row does not dismiss the dialog.
		listView.setOnItemClickListener(listener);
		listView.setVisibility(View.VISIBLE);
		messageView.setVisibility(View.GONE);
		listView.setAdapter(adpt);
		if (checkedItem > -1) {
			listView.setSelection(checkedItem);
			listView.setItemChecked(checkedItem, true);
		}
		return this;
	}
}
