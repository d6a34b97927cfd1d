/*
 * Shows a bottom popup that summarises fees parsed from a JSON string passed to the constructor.
 * The constructor inflates pop_total_fee, finds each field view, sizes the inner panel, and wires
 * the cancel button and tap-outside dismissal. It then calls bindFeeData, which reads the JSON and
 * shows one of three things: the first fee block, the second fee block, or an empty-result
 * message. Nothing is read again after construction, so new data needs a new popup.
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
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.AgentApplication;

import app.model.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FeeTotalPopup extends PopupWindow{
	/**
	 * Raw JSON from the constructor; bindFeeData parses it once and keeps no parsed copy.
	 */
	private String feeJson = "";
	private TextView tvFeeCount = null;
	private TextView tvTodayFreedFee = null;
	private TextView tvThisFeeCount = null;
	private TextView tvTodayFreeFee = null;
	private TextView tvThisFeeCount2 = null;
	private TextView tvPreOrderFeeCount = null;
	private TextView tvFeeCount2 = null;
	private TextView tvEmptyResult = null;
	private LinearLayout llFeeCount1 = null;
	private LinearLayout llFeeCount2 = null;
	private LinearLayout llData = null;
	private LinearLayout popLayout = null;
	private View contentView;
	private TextView cancelButton;
	
	@SuppressLint("InflateParams")
	public FeeTotalPopup(Context context, String json){
		super(context);
		this.feeJson = json;
		contentView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pop_total_fee, null);
		tvFeeCount = (TextView) contentView.findViewById(R.id.tv_fee_count);
		tvTodayFreedFee = (TextView) contentView.findViewById(R.id.tv_today_freed_fee);
		tvThisFeeCount = (TextView) contentView.findViewById(R.id.tv_this_fee_count);
		tvTodayFreeFee = (TextView) contentView.findViewById(R.id.tv_today_free_fee);
		tvThisFeeCount2 = (TextView) contentView.findViewById(R.id.tv_this_fee_count2);
		tvPreOrderFeeCount = (TextView) contentView.findViewById(R.id.tv_pre_order_fee_count);
		tvFeeCount2 = (TextView) contentView.findViewById(R.id.tv_fee_count2);
		tvEmptyResult = (TextView) contentView.findViewById(R.id.tv_empty_result);
		llFeeCount1 = (LinearLayout) contentView.findViewById(R.id.ll_fee_count1);
		llFeeCount2 = (LinearLayout) contentView.findViewById(R.id.ll_fee_count2);
		llData = (LinearLayout) contentView.findViewById(R.id.ll_data);
		popLayout = (LinearLayout)contentView.findViewById(R.id.pop_layout);
		
		// The inner panel's height comes from passing half of AgentApplication.screenHeight
		// through StringUtils.dpToPx, so that value is treated as dp; the width fills the parent.
		ViewGroup.LayoutParams mainParams = popLayout.getLayoutParams();
		mainParams.height = StringUtils.dpToPx(context, AgentApplication.screenHeight/2);
		mainParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		popLayout.setLayoutParams(mainParams);
		
		cancelButton = (TextView)contentView.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				FeeTotalPopup.this.dismiss();
				
			}
		});
		
		// Can run before setContentView because it only touches views already found inside
		// contentView.
		bindFeeData();
		
		this.setContentView(contentView);
		this.setWidth(LinearLayout.LayoutParams.FILL_PARENT);
        this.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.bottom_dialog_anim);
        ColorDrawable dw = new ColorDrawable(0x000000);
        this.setBackgroundDrawable(dw);
        // An ACTION_UP whose y lies above the top of pop_layout dismisses the popup; for example,
        // y=120 with a panel top of 300 closes it. Returning true marks every touch that reaches
        // this listener as handled.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent me) {
                int height = contentView.findViewById(R.id.pop_layout).getTop();
                int y=(int) me.getY();
                if(me.getAction()== MotionEvent.ACTION_UP){
                    if(y<height){
                    	dismiss();
                    }
                }                 
                return true;
            }
        });
	}
	
	private void bindFeeData(){
		try {
			// A malformed string makes this throw, and the catch below then shows the empty-result
			// message in place of the data.
			JSONObject json = new JSONObject(feeJson);
			llData.setVisibility(View.VISIBLE);
			tvEmptyResult.setVisibility(View.GONE);
			// optDouble yields NaN when the key is absent or not numeric, so every value read here
			// is tested with isNaN.
			Double feeCount = json.optDouble("_fee_count");
			// a missing fee count falls through to the empty result
			feeCount = feeCount.isNaN() ? -1 : feeCount;
			// The total is written before the branch, so in the -1 case the text is still set even
			// though its panel is then hidden.
			tvFeeCount.setText("￥" + StringUtils.formatPrice(feeCount));
			
			// A total of exactly zero shows the first block, and each of its three amounts
			// defaults to 0 when its key is missing or not numeric.
			if(feeCount == 0){
				llFeeCount1.setVisibility(View.VISIBLE);
				llFeeCount2.setVisibility(View.GONE);
				Double _today_freed_fee = json.optDouble("_today_freed_fee");
				_today_freed_fee = _today_freed_fee.isNaN() ? 0 : _today_freed_fee;
				Double _this_fee_count = json.optDouble("_this_fee_count");
				_this_fee_count = _this_fee_count.isNaN() ? 0 : _this_fee_count;
				Double _today_free_fee = json.optDouble("_today_free_fee");
				_today_free_fee = _today_free_fee.isNaN() ? 0 : _today_free_fee;
				tvTodayFreedFee.setText("￥" + StringUtils.formatPrice(_today_freed_fee));
				tvThisFeeCount.setText("￥" + StringUtils.formatPrice(_this_fee_count));
				tvTodayFreeFee.setText("￥" + StringUtils.formatPrice(_today_free_fee));
			} else if(feeCount > 0){
				llFeeCount1.setVisibility(View.GONE);
				llFeeCount2.setVisibility(View.VISIBLE);
				Double _this_fee_count = json.optDouble("_this_fee_count");
				_this_fee_count = _this_fee_count.isNaN() ? 0 : _this_fee_count;
				Double _pre_order_fee_count = json.optDouble("_pre_order_fee_count");
				_pre_order_fee_count = _pre_order_fee_count.isNaN() ? 0 : _pre_order_fee_count;
				tvThisFeeCount2.setText("￥" + StringUtils.formatPrice(_this_fee_count));
				tvPreOrderFeeCount.setText("￥" + StringUtils.formatPrice(_pre_order_fee_count));
				tvFeeCount2.setText("￥" + StringUtils.formatPrice(feeCount));
			} else {
				llData.setVisibility(View.GONE);
				tvEmptyResult.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			llData.setVisibility(View.GONE);
			tvEmptyResult.setVisibility(View.VISIBLE);
		}
	}
}
