/*
 * Shows one order in four views: its info, the consignee, the goods lines and the fees. showOrder
 * draws from the `order` field. That field is first filled from AgentApplication's shared data in
 * onCreate and later replaced by the detail answer, which draws the screen again. addGoodsLines is
 * static and takes its context, container and items as arguments, so other screens can fill a
 * goods container the same way. The logistics button opens page 374 with the order id.
 */
package com.drararia.westore.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单详情: the order named by EXTRA_CLASS_ID. The launcher hands the order JSON it holds through
 * AgentApplication.setData, which is shown at once and then replaced by b2c.order.detail.
 * 查看物流 opens the logistics page (374) of the order.
 */
public class OrderDetailFragment extends BaseFragment {

	private String orderId;
	/**
	 * Holds either the order handed over at launch or the latest detail answer; showOrder reads
	 * nothing else.
	 */
	private JSONObject order;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar.setTitle("订单详情");
		// May be null, in which case the screen stays empty until the detail answer arrives.
		order = AgentApplication.getInstance(activity).data;
		orderId = activity.getIntent().getStringExtra("com.drararia.westore.EXTRA_CLASS_ID");
	}

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_order_detail, null);
		findViewById(R.id.order_detail_logistics).setOnClickListener(this);
		// The handed-over order is drawn at once, and the request below then refreshes it.
		if (order != null) {
			showOrder();
		}
		ApiClient.execute(new ApiTask(), new OrderDetailCallback());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.order_detail_logistics) {
			// The order id is passed under the plain key "orderId".
			startActivity(AgentActivity.newIntent(activity, 374).putExtra("orderId", orderId));
		} else {
			super.onClick(v);
		}
	}

	private void showOrder() {
		((TextView) findViewById(R.id.order_detail_info)).setText("订单编号：" + order.optString("order_id")
				+ "\n下单时间：" + order.optString("created")
				+ "\n订单状态：" + order.optString("pay_status_text") + " " + order.optString("ship_status_text"));
		JSONObject consignee = order.optJSONObject("consignee");
		JSONObject shipping = order.optJSONObject("shipping");
		JSONObject payinfo = order.optJSONObject("payinfo");
		// With no consignee the consignee text is left as it was; a missing shipping or payinfo
		// only leaves its line blank.
		if (consignee != null) {
			((TextView) findViewById(R.id.order_detail_consignee)).setText("收货人：" + consignee.optString("name")
					+ "  " + consignee.optString("mobile")
					+ "\n收货地址：" + consignee.optString("txt_area") + consignee.optString("addr")
					+ "\n配送方式：" + (shipping != null ? shipping.optString("dt_name") : "")
					+ "\n支付方式：" + (payinfo != null ? payinfo.optString("pay_name") : ""));
		}
		addGoodsLines(activity, (ViewGroup) findViewById(R.id.order_detail_goods), order.optJSONArray("goods_items"));
		((TextView) findViewById(R.id.order_detail_fee)).setText("商品金额：￥" + order.optString("cost_item")
				+ "\n运费：￥" + order.optString("cost_freight")
				+ "\n税费：￥" + order.optString("total_fee")
				+ "\n发票税费：￥" + order.optString("cost_tax")
				+ "\n优惠：-￥" + order.optString("pmt_amount")
				+ "\n积分抵扣：-￥" + order.optString("point_money")
				+ "\n实付款：￥" + order.optString("total_amount"));
	}

	/**
	 * One goods row per order line (goods_items: name, price, quantity, thumbnail_url)
	 * in place of what the container held.
	 */
	public static void addGoodsLines(Context context, ViewGroup container, JSONArray items) {
		// Clearing first lets showOrder run twice, once from the handed-over order and once from
		// the answer, without doubling the rows.
		container.removeAllViews();
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			// Inflated against the container for its layout params but not attached, as addView
			// attaches it below.
			View line = LayoutInflater.from(context).inflate(R.layout.fragment_confirm_groupbuy_order_item, container, false);
			((TextView) line.findViewById(R.id.account_orders_item_title)).setText(item.optString("name"));
			((TextView) line.findViewById(R.id.account_orders_item_price)).setText("￥" + item.optString("price"));
			((TextView) line.findViewById(R.id.account_orders_item_oldprice)).setText("");
			((TextView) line.findViewById(R.id.account_orders_item_quantity)).setText("x" + item.optString("quantity"));
			ImageLoader.getInstance().displayImage(item.optString("thumbnail_url"),
					(ImageView) line.findViewById(R.id.account_orders_item_thumb));
			container.addView(line);
		}
	}

	private class OrderDetailCallback implements ApiCallback {
		@Override
		public ApiRequest buildRequest() {
			return new ApiRequest("b2c.order.detail").addParam("tid", orderId);
		}

		@Override
		public void onResponse(String response) {
			try {
				JSONObject json = new JSONObject(response);
				// An answer without a data object keeps whatever order is already shown.
				if (ApiClient.checkResponse(activity, json) && json.optJSONObject("data") != null) {
					order = json.optJSONObject("data");
					showOrder();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The failure toast appears only when no order has been shown at all.
				if (order == null) {
					Toast.makeText(activity, "订单详情加载失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
