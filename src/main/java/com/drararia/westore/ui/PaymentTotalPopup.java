/*
 * Shows a list of payment promotions parsed from a JSON array string in a full-width popup built
 * from the pop_total_pmt layout. The constructor inflates the layout, resizes pop_layout and wires
 * the cancel view. Then renderItems makes one row per JSON object from its pmt_memo and pmt_amount
 * keys, or shows the empty-result view. The popup closes from the cancel view or from a release
 * above pop_layout.
 */
package com.drararia.westore.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.AgentApplication;

import app.model.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentTotalPopup extends PopupWindow {

	/**
	 * JSON array text from the constructor, parsed once by renderItems.
	 */
	private String jsonData = "";

	private TextView emptyView = null;
	private LinearLayout dataLayout = null;
	private LinearLayout popLayout = null;

	/**
	 * Needed by renderItems to create row views and read color resources.
	 */
	private Context context = null;

	private View contentView;
	private TextView cancelButton;

	@SuppressLint("InflateParams")
	public PaymentTotalPopup(Context context, String jsonData) {
		super(context);
		this.context = context;

		this.jsonData = jsonData;

		// 加载布局
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.pop_total_pmt, null);

		// 加载元件

		emptyView = (TextView) contentView.findViewById(R.id.tv_empty_result);
		dataLayout = (LinearLayout) contentView.findViewById(R.id.ll_data);
		popLayout = (LinearLayout) contentView.findViewById(R.id.pop_layout);

		// 重设高度
		ViewGroup.LayoutParams rparams = popLayout.getLayoutParams();
		// Half of AgentApplication.screenHeight by integer division (for example 1081 gives 540),
		// passed through StringUtils.dpToPx, becomes pop_layout's height.
		rparams.height = StringUtils.dpToPx(context, AgentApplication.screenHeight / 2);
		rparams.width = ViewGroup.LayoutParams.FILL_PARENT;
		popLayout.setLayoutParams(rparams);

		cancelButton = (TextView) contentView.findViewById(R.id.btn_cancel);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		// Runs before setContentView because it only touches views already inflated into
		// contentView.
		renderItems();

		this.setContentView(contentView);
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);

		this.setAnimationStyle(R.style.bottom_dialog_anim);

		// ColorDrawable(0) is fully transparent, so the layout draws its own backgrounds.
		this.setBackgroundDrawable(new ColorDrawable(0));

		// Every touch on the content view is consumed. Only an ACTION_UP with y above pop_layout's
		// getTop dismisses the popup.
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

	/**
	 * 显示优惠列表
	 */
	private void renderItems() {
		// Text that is not a valid JSON array throws JSONException and ends in the catch, which
		// hides the list and shows the empty view.
		try {
			// 解析
			JSONArray data = new JSONArray(jsonData);

			dataLayout.setVisibility(View.VISIBLE);
			// Drops any children ll_data already had before the parsed rows are added.
			dataLayout.removeAllViews();
			emptyView.setVisibility(View.GONE);
			JSONObject cData;

			// Zero entries switch to the empty view. Non-object entries return null from
			// optJSONObject and are skipped, so the list may stay visible with fewer rows than
			// entries.
			if (data.length() > 0) {
				for (int i = 0; i < data.length(); i++) {
					cData = data.optJSONObject(i);
					if (cData != null) {
						// The row puts pmt_memo at the left and the amount at the right, both
						// vertically centered, with a margin of 15 and top padding of 5, each
						// passed through StringUtils.dpToPx.
						RelativeLayout layout = new RelativeLayout(context);
						layout.setLayoutParams(new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
						layout.setPadding(0, StringUtils.dpToPx(context, 5), 0, 0);
						// 折扣名
						TextView pmtName = new TextView(context);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						params.addRule(RelativeLayout.CENTER_VERTICAL);
						params.leftMargin = StringUtils.dpToPx(context, 15);
						pmtName.setLayoutParams(params);
						pmtName.setTextColor(context.getResources().getColor(R.color.text_textcolor_gray1));
						pmtName.setText(cData.optString("pmt_memo"));

						TextView pmtTotal = new TextView(context);
						RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						params1.addRule(RelativeLayout.CENTER_VERTICAL);
						params1.rightMargin = StringUtils.dpToPx(context, 15);
						pmtTotal.setLayoutParams(params1);
						pmtTotal.setTextColor(context.getResources().getColor(R.color.theme_color));
						// A missing pmt_amount becomes an empty string from optString, and
						// Double.valueOf throws on it, so the row shows zero. The same holds for
						// text such as "n/a", while "8.5" gives 8.5.
						Double pmAmount = 0d;
						try {
							pmAmount = Double.valueOf(cData
									.optString("pmt_amount"));
						} catch (NumberFormatException ex) {
							pmAmount = 0d;
						}
						// The shown text is a minus sign and the yuan sign followed by
						// StringUtils.formatPrice's output.
						pmtTotal.setText("-￥" + StringUtils.formatPrice(pmAmount));
						layout.addView(pmtName);
						layout.addView(pmtTotal);
						dataLayout.addView(layout);
					}
				}
			} else {
				dataLayout.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			dataLayout.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}

	}

}
