/*
 * Keeps the shown cart in one list, `lines`, which the adapter also reads, and refills it from
 * every cart answer. onResume asks for the list, and each row's minus, plus and delete buttons
 * send an update or remove. All of these answers go through CartTask, which rewrites `lines`, the
 * total and ApiClient.cartCount. When the server asks for a login, CartTask opens page 262 for a
 * result, and onActivityResult closes the screen if that login was not completed. Checkout sends
 * the first line's storehouse to the server and opens the confirm order page with the answer.
 */
package com.drararia.westore.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.ui.JsonListAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;
import app.account.DialogUtil;

/**
 * 购物车：mobileapi.cart.get_list 的商品行，可改数量、删除；结算走 mobileapi.cart.checkout，再打开确认订单（288）。
 */
public class CartFragment extends BaseFragment {
	/**
	 * Request code of the login page opened from CartTask; onActivityResult matches on it.
	 */
	private final int REQUEST_LOGIN = 0x1000;

	private ListView listView;
	private TextView totalView;
	/**
	 * The adapter is built on this same list instance, so it is cleared and refilled in place
	 * rather than replaced; notifyDataSetChanged then redraws the rows.
	 */
	private final ArrayList<JSONObject> lines = new ArrayList<JSONObject>();
	private CartAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar.setTitle("购物车");
	}

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_cart, null);
		listView = (ListView) findViewById(R.id.cart_list);
		listView.setEmptyView(findViewById(R.id.cart_empty));
		totalView = (TextView) findViewById(R.id.cart_total);
		findViewById(R.id.cart_checkout).setOnClickListener(this);
		adapter = new CartAdapter();
		listView.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Also reloads after the confirm order screen, whose order takes its lines out of the cart.
		if (!activity.isFinishing()) {
			ApiClient.execute(new ApiTask(), new CartTask(new ApiRequest("mobileapi.cart.get_list")));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled login leaves nothing to show; after a login onResume reloads the cart.
		if (requestCode == REQUEST_LOGIN && resultCode != Activity.RESULT_OK) {
			activity.finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cart_checkout) {
			if (lines.isEmpty()) {
				ApiClient.showToast(activity, "购物车还是空的");
				return;
			}
			// The server checks out one storehouse at a time: the one of the first line.
			ApiClient.execute(new ApiTask(), new CheckoutTask(lines.get(0).optString("storehouse_id")));
			return;
		}
		super.onClick(v);
	}

	/**
	 * get_list, update and remove all answer with the cart.
	 */
	private class CartTask implements ApiCallback {
		private ApiRequest request;

		public CartTask(ApiRequest request) {
			this.request = request;
		}

		@Override
		public ApiRequest buildRequest() {
			return request;
		}

		@Override
		public void onResponse(String response) {
			try {
				JSONObject json = new JSONObject(response);
				// checkLogin decides whether the answer can be used; if a login is needed, the
				// callback opens page 262 for a result instead.
				if (ApiClient.checkLogin(activity, json, new ApiClient.LoginCheckCallback() {
					@Override
					public void onNeedLogin() {
						startActivityForResult(AgentActivity.newIntent(activity, 262), REQUEST_LOGIN);
					}
				})) {
					JSONObject data = json.optJSONObject("data");
					// An answer without data or object throws here; the catch below swallows it
					// and the list keeps what it showed before.
					JSONArray goods = data.optJSONObject("object").optJSONArray("goods");
					lines.clear();
					// Sums quantities, not lines: lines with quantities 2 and 3 set cartCount to
					// 5.
					int count = 0;
					for (int i = 0; goods != null && i < goods.length(); i++) {
						lines.add(goods.getJSONObject(i));
						count += goods.getJSONObject(i).optInt("quantity");
					}
					ApiClient.cartCount = count;
					// A missing subtotal shows as 合计：￥0.00.
					totalView.setText("合计：￥" + data.optString("subtotal", "0.00"));
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class CheckoutTask implements ApiCallback {
		private String storehouseId;

		public CheckoutTask(String storehouseId) {
			this.storehouseId = storehouseId;
		}

		@Override
		public ApiRequest buildRequest() {
			return new ApiRequest("mobileapi.cart.checkout").addParam("isfastbuy", "false")
					.addParam("storehouse_id", storehouseId);
		}

		@Override
		public void onResponse(String response) {
			try {
				JSONObject json = new JSONObject(response);
				// Both a passing check and a non-null data are needed before the confirm order
				// page opens.
				if (ApiClient.checkResponse(activity, json) && !json.isNull("data")) {
					JSONObject data = json.optJSONObject("data");
					// The coupon list travels as its JSON text, or as an empty string when the
					// answer has none.
					String couponInfo = data.optJSONArray("coupon_lists") != null ? data.optJSONArray("coupon_lists").toString() : "";
					// Adds a one-entry tip array that carries the storehouse id under the label
					// 发货仓库 into the data handed to page 288.
					JSONObject tip = new JSONObject();
					tip.put("tip_id", storehouseId);
					tip.put("tip_name", "发货仓库");
					data.put("tip", new JSONArray().put(tip));
					// EXTRA_VALUE is sent on as isfastbuy: "false" keeps the confirm order screen on
					// this cart rather than the fast-buy one.
					startActivity(AgentActivity.newIntent(activity, 288).putExtra("com.drararia.westore.EXTRA_DATA", data.toString())
							.putExtra("com.drararia.westore.COUPON_DATA", couponInfo).putExtra("com.drararia.westore.EXTRA_VALUE", "false"));
				} else if ("fail".equals(json.optString("rsp")) && "user_info_error".equals(json.optString("res"))) {
					// The server's data text, if any, becomes the dialog message.
					String msg = json.isNull("data") ? "" : json.optString("data");
					// 取消 has no listener and only closes the dialog; 确定 opens page 400.
					DialogUtil.showDialog(activity, msg, "取消", "确定", null, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(AgentActivity.newIntent(activity, 400));
						}
					}, false, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class CartAdapter extends JsonListAdapter {
		CartAdapter() {
			super(lines);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getInflater().inflate(R.layout.item_cart, null);
			}
			// line and quantity are captured per bind, and all three listeners are set again on
			// each bind, so a reused row view always acts on the line it currently shows.
			final JSONObject line = getItem(position);
			// Takes the first product of the line for its image and spec text.
			JSONObject product = line.optJSONObject("obj_items").optJSONArray("products").optJSONObject(0);
			final int quantity = line.optInt("quantity");
			ImageLoader.getInstance().displayImage(product.optString("thumbnail_url"),
					(ImageView) convertView.findViewById(R.id.cart_item_image));
			((TextView) convertView.findViewById(R.id.cart_item_name)).setText(line.optString("name"));
			((TextView) convertView.findViewById(R.id.cart_item_spec)).setText(
					product.optString("spec_info") + "  " + line.optString("storehouse_name"));
			((TextView) convertView.findViewById(R.id.cart_item_price)).setText("￥" + line.optString("buy_price"));
			((TextView) convertView.findViewById(R.id.cart_item_quantity)).setText(String.valueOf(quantity));
			convertView.findViewById(R.id.cart_item_minus).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Quantity never drops below 1 here; a line is only taken out with the delete
					// button.
					if (quantity > 1) {
						update(line, quantity - 1);
					}
				}
			});
			convertView.findViewById(R.id.cart_item_plus).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// No upper limit is checked on the client; the server's answer decides the new
					// quantity shown.
					update(line, quantity + 1);
				}
			});
			convertView.findViewById(R.id.cart_item_delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removal goes through CartTask, so the list is redrawn from the cart the
					// server returns.
					ApiClient.execute(new ApiTask(), new CartTask(new ApiRequest("mobileapi.cart.remove")
							.addParam("obj_type", "goods").addParam("obj_ident", line.optString("obj_ident"))));
				}
			});
			return convertView;
		}

		/**
		 * Sends the new absolute quantity, not a change: pressing minus on a line of 3 sends
		 * quantity "2".
		 */
		private void update(JSONObject line, int quantity) {
			ApiClient.execute(new ApiTask(), new CartTask(new ApiRequest("mobileapi.cart.update")
					.addParam("obj_ident", line.optString("obj_ident")).addParam("quantity", String.valueOf(quantity))));
		}
	}
}
