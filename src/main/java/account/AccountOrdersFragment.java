/*
 * Shows the member's orders for one status tab at a time and fetches further pages as the list
 * scrolls. Checking a tab sets status and calls reload, which empties the list and asks for page
 * 1. onScroll asks for the next page when the last row is visible and fewer orders are held than
 * totalResults. Each OrdersCallback remembers the status and page it asked for, and its rows are
 * added only while that status is still current. The loading flag keeps onScroll from asking again
 * until a reply arrives, and a successful payment reloads the tab.
 */
package account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.ui.JsonListAdapter;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.OrderDetailFragment;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的订单: tabs 全部 / 待付款 / 待发货 / 已发货 over mobileapi.member.orders, paged as the list
 * scrolls. EXTRA_VALUE names the tab to open on (R.id.account_orders_paying, or 0 for 全部). A row
 * opens the order detail (306); 去支付 sends the order to mobileapi.paycenter.dopayment.
 */
public class AccountOrdersFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {

	private ListView listView;
	private OrdersAdapter adapter;
	/**
	 * Rows of the current tab in server order. The adapter reads this same list, so each change is
	 * followed by notifyDataSetChanged.
	 */
	private List<JSONObject> orders = new ArrayList<JSONObject>();
	/**
	 * The status parameter of the current tab: all, paying, noship or shipped.
	 */
	private String status = "all";
	/**
	 * Last page whose reply was applied; the next scroll load asks for pageNo + 1.
	 */
	private int pageNo = 1;
	/**
	 * Order count the server reports for the tab. It stays 0 until the first reply arrives, and
	 * while it is 0 onScroll never loads.
	 */
	private int totalResults = 0;
	/**
	 * Set when a request is sent and cleared when a reply for the current tab arrives.
	 */
	private boolean loading = false;
	private int tabId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar.setTitle("我的订单");
		// Only R.id.account_orders_paying is honoured in initView; any other value, including the
		// default 0, opens 全部.
		tabId = activity.getIntent().getIntExtra("com.drararia.westore.EXTRA_VALUE", 0);
	}

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.account_orders, null);
		listView = (ListView) findViewById(R.id.account_orders_list);
		adapter = new OrdersAdapter();
		listView.setAdapter(adapter);
		// The empty view shows while orders is empty, including right after reload clears it.
		listView.setEmptyView(findViewById(R.id.account_orders_empty));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes orders directly because no header rows are added to this
				// list.
				JSONObject order = orders.get(position);
				AgentApplication.getInstance(activity).setData(order);
				// The whole order JSON is passed through AgentApplication.setData, and its
				// order_id goes to page 306 as EXTRA_CLASS_ID.
				startActivity(AgentActivity.newIntent(activity, 306)
						.putExtra("com.drararia.westore.EXTRA_CLASS_ID", order.optString("order_id")));
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: totalResults 25, 10 rows held, first visible row 4 and 6 rows visible
				// gives 4 + 6 >= 10, so pageNo + 1 is loaded. The totalItemCount > 0 check keeps
				// an empty list from triggering a load.
				if (!loading && totalItemCount > 0 && orders.size() < totalResults
						&& firstVisibleItem + visibleItemCount >= totalItemCount) {
					loadOrders(pageNo + 1);
				}
			}
		});
		RadioGroup tabs = (RadioGroup) findViewById(R.id.account_orders_tabs);
		// The listener is set before check so that the check below fires onCheckedChanged, which
		// loads page 1.
		tabs.setOnCheckedChangeListener(this);
		tabs.check(tabId == R.id.account_orders_paying ? R.id.account_orders_paying : R.id.account_orders_all);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Every child is cast to TextView, so the group may hold only TextView-based tabs. The
		// checked tab gets one text colour and every other tab gets another.
		for (int i = 0; i < group.getChildCount(); i++) {
			TextView tab = (TextView) group.getChildAt(i);
			tab.setTextColor(tab.getId() == checkedId ? 0xFFE8380D : 0xFF333333);
		}
		// Any id not matched below, 全部 included, selects status all.
		if (checkedId == R.id.account_orders_paying) {
			status = "paying";
		} else if (checkedId == R.id.account_orders_noship) {
			status = "noship";
		} else if (checkedId == R.id.account_orders_shipped) {
			status = "shipped";
		} else {
			status = "all";
		}
		// Runs even when the already checked tab is checked again, which restarts from page 1.
		reload();
	}

	private void reload() {
		orders.clear();
		totalResults = 0;
		// Notifying before the request clears the old tab's rows from the screen while page 1 is
		// loading.
		adapter.notifyDataSetChanged();
		loadOrders(1);
	}

	private void loadOrders(int page) {
		// Set before the call so that onScroll cannot ask for the same page while this one is
		// pending.
		loading = true;
		ApiClient.execute(new ApiTask(), new OrdersCallback(status, page));
	}

	/**
	 * Keeps the status and page of its own request, because the fragment's fields may change
	 * before the reply comes.
	 */
	private class OrdersCallback implements ApiCallback {
		private String status;
		private int page;

		public OrdersCallback(String status, int page) {
			this.status = status;
			this.page = page;
		}

		@Override
		public ApiRequest buildRequest() {
			return new ApiRequest("mobileapi.member.orders").addParam("status", status)
					.addParam("page_no", String.valueOf(page));
		}

		@Override
		public void onResponse(String response) {
			// A reply for a tab that is no longer shown is dropped.
			if (!status.equals(AccountOrdersFragment.this.status)) {
				// loading stays set here. The request sent by the newer tab's reload clears it
				// when its own reply arrives.
				return;
			}
			// Cleared before parsing, so a malformed reply does not block later scroll loads.
			loading = false;
			try {
				JSONObject json = new JSONObject(response);
				// checkResponse shows a failure message itself. On failure the list keeps the rows
				// it already had.
				if (ApiClient.checkResponse(activity, json)) {
					JSONObject data = json.optJSONObject("data");
					// total_results arrives as a string, and a missing value counts as 0. A
					// non-numeric value throws here and is caught below before any rows are added.
					totalResults = Integer.parseInt(data.optString("total_results", "0"));
					pageNo = page;
					// RadioGroup.check reports a change twice, so a first page may arrive twice.
					if (page == 1) {
						orders.clear();
					}
					JSONArray list = data.optJSONArray("orders");
					// A missing orders array adds nothing, but totalResults and pageNo are still
					// updated.
					for (int i = 0; list != null && i < list.length(); i++) {
						orders.add(list.optJSONObject(i));
					}
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Pays one order from its row's 去支付 button. The order JSON is the one captured when that row
	 * was bound.
	 */
	private class PayCallback implements ApiCallback {
		private JSONObject order;

		public PayCallback(JSONObject order) {
			this.order = order;
		}

		@Override
		public ApiRequest buildRequest() {
			// The amount sent is the order's total_amount, and the pay app comes from the order's
			// payinfo object.
			return new ApiRequest("mobileapi.paycenter.dopayment")
					.addParam("payment_order_id", order.optString("order_id"))
					.addParam("payment_cur_money", order.optString("total_amount"))
					.addParam("payment_pay_app_id", order.optJSONObject("payinfo").optString("pay_app_id"));
		}

		@Override
		public void onResponse(String response) {
			// The dialog shown by the pay click is hidden before parsing, so it closes on any
			// reply.
			hideLoadingDialog();
			try {
				JSONObject json = new JSONObject(response);
				if (ApiClient.checkResponse(activity, json)) {
					ApiClient.showToast(activity, json.optJSONObject("data").optString("msg"));
					// Success reloads the current tab from page 1, so this order's pay status is
					// fetched again.
					reload();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class OrdersAdapter extends JsonListAdapter {
		OrdersAdapter() {
			// The adapter is given the fragment's orders list, and getView reads rows from that
			// same list by position.
			super(orders);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A reused row keeps its old child views, so every field below is set again on each
			// bind.
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.account_orders_item, parent, false);
			}
			// An unpaid order (pay_status PAY_NO) shows its pay status text and a visible pay
			// button. Any other order shows its ship status text and hides the button.
			final JSONObject order = orders.get(position);
			((TextView) convertView.findViewById(R.id.account_orders_item_id)).setText("订单号：" + order.optString("order_id"));
			((TextView) convertView.findViewById(R.id.account_orders_item_status)).setText(
					"PAY_NO".equals(order.optString("pay_status")) ? order.optString("pay_status_text")
							: order.optString("ship_status_text"));
			// OrderDetailFragment.addGoodsLines fills the row's goods container from goods_items.
			OrderDetailFragment.addGoodsLines(activity, (ViewGroup) convertView.findViewById(R.id.account_orders_item_goods),
					order.optJSONArray("goods_items"));
			((TextView) convertView.findViewById(R.id.account_orders_item_total)).setText(
					"共" + order.optString("itemnum") + "件商品  合计：￥" + order.optString("total_amount"));
			View pay = convertView.findViewById(R.id.account_orders_item_pay);
			pay.setVisibility("PAY_NO".equals(order.optString("pay_status")) ? View.VISIBLE : View.GONE);
			// The listener is replaced on each bind, so a recycled row pays for the order it now
			// shows.
			pay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showLoadingDialog();
					ApiClient.execute(new ApiTask(), new PayCallback(order));
				}
			});
			return convertView;
		}
	}
}
