/*
 * Shows a dialog whose image plays the progress_anim animation while work runs. Each constructor
 * picks a theme and then calls initView, which sets the layout, disables cancellation and starts
 * the animation.
 */
package com.drararia.westore.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.ichengsi.kutexiong.R;

/**
 * 加载数据frag加载等待对话框
 */
public class LoadingDialog extends Dialog {
	ImageView loadingImage;

	public LoadingDialog(Context context) {
		super(context, R.style.Loading_Dialog);
		initView();
	}

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		initView();
	}

	public LoadingDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initView();
		// initView has just forced cancelable to false, so this call must come after it to restore
		// the caller's choice. Outside touches stay disabled.
		setCancelable(cancelable);
	}

	private void initView() {
		setContentView(R.layout.dialog_loading);
		// By default neither an outside touch nor the back key closes this dialog, so the caller
		// must dismiss it.
		setCanceledOnTouchOutside(false);
		setCancelable(false);
		loadingImage = (ImageView) findViewById(R.id.loading_loading);
		Animation anim = AnimationUtils.loadAnimation(getContext(),
				R.anim.progress_anim);
		// This overrides any duration set in the animation resource.
		anim.setDuration(500);
		anim.setInterpolator(new Interpolator() {
			private final int steps = 12;// 方格数目

			@Override
			public float getInterpolation(float input) {
				float result;
				// Quantizes progress into 12 equal jumps. Input 0.3 gives floor(3.6) = 3, so the
				// value is 3/12 = 0.25 and holds until input reaches 4/12. Over 500 ms each step
				// lasts about 42 ms.
				result = (float) Math.floor(input * steps) / steps;
				return result;
			}

		});
		loadingImage.startAnimation(anim);
	}
}
