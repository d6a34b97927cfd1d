/*
 * Base fragment that wraps a subclass's content view inside a TitleBar and routes messages from a
 * main-thread Handler to an abstract hook. onCreate builds the TitleBar once and sets its back
 * button from the fragment arguments and the host activity's intent. onCreateView detaches the
 * TitleBar from any old parent and calls createContentView only while contentView is null. The
 * send methods stamp the what code and post to mainHandler, which passes each message to
 * handleMessage2.
 */
package com.drararia.westore;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import com.drararia.westore.ui.LoadingDialog;
import com.drararia.westore.ui.ProgressDialog;

public abstract class BaseFragment2 extends Fragment implements View.OnClickListener {
	private boolean showBackButton;
	public TitleBar titleBar;
	private ProgressDialog actionBar;
	private LoadingDialog loadingView;

	public View contentView;
	public FragmentActivity activity;

	private final int messageStart = 100;
	private final int messageReload = 101;
	private final int messageStop = 102;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (activity == null) {
			this.activity = getActivity();
		}
		if (titleBar == null) {
			titleBar = new TitleBar(this.activity);
			
			if(getArguments() != null){
				showBackButton  = getArguments().getBoolean(
						"EXTRA_SHOW_BACK", false);
			}
			// The intent extra wins; the argument value is used only as the default when the
			// intent lacks the key, e.g. argument true and no intent extra gives true.
			showBackButton = this.activity.getIntent()
					.getBooleanExtra("EXTRA_SHOW_BACK",
							showBackButton);

			titleBar.setShowBackButton(showBackButton);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view still attached to an old parent cannot be returned for a new container, so the
		// reused TitleBar is detached first when the view is recreated.
		if (titleBar != null && null != titleBar.getParent()) {
			((ViewGroup) titleBar.getParent()).removeView(titleBar);
		}

		titleBar.setShowBackButton(showBackButton);
		// On recreation contentView is still inside the TitleBar container, so it is reused and
		// createContentView is not called again.
		if (contentView != null) {
			return titleBar;
		}

		createContentView(inflater, container, savedInstanceState);
		// Relies on createContentView having assigned contentView.
		titleBar.getContainerView().addView(contentView);

		return titleBar;
	}

	public abstract void createContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState);

	/**
	 * Searches only contentView, not the TitleBar, so contentView must already be set.
	 */
	public View findViewById(int id) {
		return contentView.findViewById(id);
	}

	public TitleBar getTitleBar() {
		return titleBar;
	}

	public ProgressDialog getActionBar() {
		return actionBar;
	}

	@Override
	public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
		return getActivity().getLayoutInflater();
	}

	public MenuInflater getMenuInflater2() {
		return getActivity().getMenuInflater();
	}

	@Override
	public void onClick(View v) {
	}

	public Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			handleMessage2(msg.what, msg);
		}
	};

	public final void sendEmptyMessage(int what) {
		sendMessage(what, new Message());
	}

	public final void sendEmptyMessageDelayed(int what, long delay) {
		sendMessageDelayed(what, new Message(), delay);
	}

	public final void sendMessage(int what, Message msg) {
		sendMessageDelayed(what, msg, 0);
	}

	/**
	 * Any what already on msg is overwritten, and a zero delay queues it for the next pass of the
	 * main looper.
	 */
	public final void sendMessageDelayed(int what, Message msg, long delay) {
		msg.what = what;
		mainHandler.sendMessageDelayed(msg, delay);
	}

	public void sendReloadMessage() {
		idleHandler.sendEmptyMessage(messageReload);
	}

	public void sendStopMessage() {
		idleHandler.sendEmptyMessage(messageStop);
	}

	public void sendStartMessageDelayed() {
		// The delay is 1 * 1000 ms, one second.
		idleHandler.sendEmptyMessageDelayed(messageStart, 1 * 1000);
	}

	private Handler idleHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			}
		}
	};

	// 处理通过 mainHandler 发送的消息
	public abstract void handleMessage2(int what, Message msg);

	public void onVisibilityChanged(boolean visible) {
	}

	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		return false;
	}
	
	public void onPageShown() {
		
	}

	public void onPageHidden() {
		
	}

	/**
	 * Needs activity from onCreate and a view attached to a window to supply its token.
	 */
	public void hideSoftInput(View view) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
