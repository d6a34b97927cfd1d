/*
 * Builds a full-width popup window from the alert_dialog layout, showing a title and a message.
 * The constructor fills both texts once and sets up two ways to close the popup: the cancel view,
 * or a release above pop_layout. The constructor only configures the window, so the caller must
 * show it.
 */
package com.drararia.westore.ui;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;

public class AlertPopup extends PopupWindow {
	private View contentView;
	private TextView cancelButton;
	private TextView titleView;
	private TextView messageView;

	public AlertPopup(Activity context,String title, String message) {
		super(context);
		// 加载布局
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.alert_dialog, null);
		// 加载元件
		cancelButton = (TextView) contentView.findViewById(R.id.btn_cancel);
		titleView = (TextView) contentView.findViewById(R.id.tv_title);
		messageView = (TextView) contentView.findViewById(R.id.tv_message);
		
		// 初始化属性
		titleView.setText(title);
		messageView.setText(message);

		// 取消按钮点击事件
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		this.setContentView(contentView);
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setAnimationStyle(R.style.bottom_dialog_anim);
		// ColorDrawable(0) has every ARGB channel at zero, so the window background is fully
		// transparent and only the layout's own backgrounds are drawn.
		this.setBackgroundDrawable(new ColorDrawable(0));
		// Returning true consumes every touch on the content view. Only an ACTION_UP whose y,
		// taken relative to contentView, lies above pop_layout's getTop dismisses the popup. For
		// example, a release at y 120 with the top at 300 closes it.
		contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 如果点击的位置在pop_layout上方，则销毁此POPUP
				int height = contentView.findViewById(R.id.pop_layout)
						.getTop();
				int y1 = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y1 < height) {
						dismiss();
					}
				}
				return true;
			}
		});
	}
}
