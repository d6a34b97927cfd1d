/*
 * Shows an order's fee breakdown from a JSON string passed in the hosting activity's intent extra.
 * initView inflates the layout, looks up every text and layout view, then calls loadFeeDetail.
 * That method parses the JSON once and picks one of three displays by the total fee count: a free
 * breakdown when it is zero, a paid breakdown when it is positive, and an empty-result message
 * when it is negative, absent or the JSON cannot be parsed. Every amount is formatted with
 * StringUtils.formatPrice and prefixed with a fullwidth currency sign.
 */
package com.drararia.westore.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.BaseFragment;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.StringUtils;

public class TotalFeeDetailFragment extends BaseFragment {
	/**
	 * Raw JSON of the order fees, read from the intent in initView before loadFeeDetail parses it.
	 */
	private String extraData = "";
	private TextView feeCountView = null;
	private TextView todayFreedFeeView = null;
	private TextView thisFeeCountView = null;
	private TextView todayFreeFeeView = null;
	private TextView thisFeeCount2View = null;
	private TextView preOrderFeeView = null;
	private TextView feeCount2View = null;
	private TextView emptyResultView = null;
	private LinearLayout feeCount1Layout = null;
	private LinearLayout feeCount2Layout = null;
	private LinearLayout dataLayout = null;

	@Override
	public void initData(Bundle savedInstanceState) {
		super.initData(savedInstanceState);

		titleBar.setTitle(R.string.confirm_order_total_fee_detail);
	}

	@SuppressLint("InflateParams")
	@Override
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.initView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.fragment_total_fee_detail, null);

		// Must be read before loadFeeDetail runs, since that method parses this string.
		extraData = activity.getIntent().getStringExtra("com.drararia.westore.EXTRA_DATA");

		feeCountView = (TextView) rootView.findViewById(R.id.tv_fee_count);
		todayFreedFeeView = (TextView) rootView.findViewById(R.id.tv_today_freed_fee);
		thisFeeCountView = (TextView) rootView.findViewById(R.id.tv_this_fee_count);
		todayFreeFeeView = (TextView) rootView.findViewById(R.id.tv_today_free_fee);
		thisFeeCount2View = (TextView) rootView.findViewById(R.id.tv_this_fee_count2);
		preOrderFeeView = (TextView) rootView.findViewById(R.id.tv_pre_order_fee_count);
		feeCount2View = (TextView) rootView.findViewById(R.id.tv_fee_count2);
		emptyResultView = (TextView) rootView.findViewById(R.id.tv_empty_result);
		feeCount1Layout = (LinearLayout) rootView.findViewById(R.id.ll_fee_count1);
		feeCount2Layout = (LinearLayout) rootView.findViewById(R.id.ll_fee_count2);
		dataLayout = (LinearLayout) rootView.findViewById(R.id.ll_data);

		// Runs last because it writes to the views looked up above.
		loadFeeDetail();
	}

	private void loadFeeDetail() {
		try {
			JSONObject orderFeeObj = new JSONObject(extraData);

			// Shown up front; the negative-count branch and the parse failure hide it again.
			dataLayout.setVisibility(View.VISIBLE);
			emptyResultView.setVisibility(View.GONE);

			// a missing fee count falls through to the empty result
			Double feeCount = orderFeeObj.optDouble("_fee_count");
			// Mapping NaN to -1 also covers a non-numeric value, and the -1 is still written to
			// feeCountView before the else branch hides the data layout.
			feeCount = feeCount.isNaN() ? -1 : feeCount;

			feeCountView.setText("\uffe5" + StringUtils.formatPrice(feeCount));

			// A zero total shows the first layout with today's freed and free amounts; sub-amounts
			// missing from the JSON display as 0.
			if (feeCount == 0) {
				feeCount1Layout.setVisibility(View.VISIBLE);
				feeCount2Layout.setVisibility(View.GONE);

				Double todayFreedFee = orderFeeObj.optDouble("_today_freed_fee");
				todayFreedFee = todayFreedFee.isNaN() ? 0 : todayFreedFee;

				Double thisFeeCount = orderFeeObj.optDouble("_this_fee_count");
				thisFeeCount = thisFeeCount.isNaN() ? 0 : thisFeeCount;

				Double todayFreeFee = orderFeeObj.optDouble("_today_free_fee");
				todayFreeFee = todayFreeFee.isNaN() ? 0 : todayFreeFee;

				todayFreedFeeView.setText("\uffe5" + StringUtils.formatPrice(todayFreedFee));
				thisFeeCountView.setText("\uffe5" + StringUtils.formatPrice(thisFeeCount));
				todayFreeFeeView.setText("\uffe5" + StringUtils.formatPrice(todayFreeFee));
			} else if (feeCount > 0) {
				feeCount1Layout.setVisibility(View.GONE);
				feeCount2Layout.setVisibility(View.VISIBLE);

				Double thisFeeCount = orderFeeObj.optDouble("_this_fee_count");
				thisFeeCount = thisFeeCount.isNaN() ? 0 : thisFeeCount;

				Double preOrderFeeCount = orderFeeObj.optDouble("_pre_order_fee_count");
				preOrderFeeCount = preOrderFeeCount.isNaN() ? 0 : preOrderFeeCount;

				thisFeeCount2View.setText("\uffe5" + StringUtils.formatPrice(thisFeeCount));
				preOrderFeeView.setText("\uffe5" + StringUtils.formatPrice(preOrderFeeCount));
				feeCount2View.setText("\uffe5" + StringUtils.formatPrice(feeCount));
			} else {
				dataLayout.setVisibility(View.GONE);
				emptyResultView.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			dataLayout.setVisibility(View.GONE);
			emptyResultView.setVisibility(View.VISIBLE);
		}
	}
}
