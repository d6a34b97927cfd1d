/*
 * Shows the member's addresses in a list backed by the addresses field: each onResume fetches them
 * through AddressListTask, which refills that list in place and refreshes the adapter. Row taps
 * either return the address to the caller and finish, in select mode, or open the edit screen; the
 * add button opens it empty. Deleting asks for confirmation, sends DeleteTask and, on success,
 * fetches the list again.
 */
package com.drararia.westore.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.ui.JsonListAdapter;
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
 * 收货地址（mobileapi.member.receiver）。EXTRA_VALUE 为 true 时是选择模式：点一个地址就把它（EXTRA_DATA，地址 JSON）
 * 交回调用方，old_address 是调用方当前的地址；否则是地址簿，点地址进入编辑（145）。
 */
public class AddressFragment extends BaseFragment {
	private boolean selectMode;
	/**
	 * Stays empty when old_address is missing or not valid JSON, so no row is marked as selected.
	 */
	private String oldAddressId = "";
	private ListView listView;
	/**
	 * One list object, handed to AddressAdapter and refilled in place, never replaced.
	 */
	private final ArrayList<JSONObject> addresses = new ArrayList<JSONObject>();
	private AddressAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = activity.getIntent();
		selectMode = intent.getBooleanExtra("com.drararia.westore.EXTRA_VALUE", false);
		try {
			oldAddressId = new JSONObject(intent.getStringExtra("old_address")).optString("addr_id");
		} catch (Exception e) {
		}
		titleBar.setTitle(selectMode ? "选择收货地址" : "收货地址");
	}

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_address, null);
		listView = (ListView) findViewById(R.id.address_list);
		// The empty view shows instead of the list while it has no rows.
		listView.setEmptyView(findViewById(R.id.address_empty));
		findViewById(R.id.address_add).setOnClickListener(this);
		adapter = new AddressAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes addresses directly, which holds because no header views are
				// added.
				JSONObject address = addresses.get(position);
				if (selectMode) {
					// The caller receives the whole address JSON as a string.
					activity.setResult(Activity.RESULT_OK,
							new Intent().putExtra("com.drararia.westore.EXTRA_DATA", address.toString()));
					activity.finish();
				} else {
					edit(address);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads after the edit screen too.
		ApiClient.execute(new ApiTask(), new AddressListTask());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.address_add) {
			edit(null);
			return;
		}
		super.onClick(v);
	}

	private void edit(JSONObject address) {
		Intent intent = AgentActivity.newIntent(activity, 145);
		// With no extra the edit screen starts from an empty object and creates a new address.
		if (address != null) {
			intent.putExtra("com.drararia.westore.EXTRA_DATA", address.toString());
		}
		// Not started for a result; edits show up through the reload in onResume.
		startActivity(intent);
	}

	private class AddressListTask implements ApiCallback {

		@Override
		public ApiRequest buildRequest() {
			return new ApiRequest("mobileapi.member.receiver");
		}

		@Override
		public void onResponse(String response) {
			try {
				JSONObject json = new JSONObject(response);
				if (ApiClient.checkResponse(activity, json)) {
					JSONArray data = json.optJSONArray("data");
					// Cleared only after an accepted reply, so a failed fetch keeps the rows
					// shown; a missing data array leaves the list empty.
					addresses.clear();
					for (int i = 0; data != null && i < data.length(); i++) {
						addresses.add(data.getJSONObject(i));
					}
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class DeleteTask implements ApiCallback {
		private String addrId;

		public DeleteTask(String addrId) {
			this.addrId = addrId;
		}

		@Override
		public ApiRequest buildRequest() {
			return new ApiRequest("mobileapi.member.del_rec").addParam("addr_id", addrId);
		}

		@Override
		public void onResponse(String response) {
			try {
				if (ApiClient.checkResponse(activity, new JSONObject(response))) {
					// Fetches again rather than removing the row locally.
					ApiClient.execute(new ApiTask(), new AddressListTask());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class AddressAdapter extends JsonListAdapter {
		AddressAdapter() {
			super(addresses);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are refilled field by field and get new click listeners below, so no
			// value from an earlier position remains.
			if (convertView == null) {
				convertView = getInflater().inflate(R.layout.item_address, null);
			}
			final JSONObject address = getItem(position);
			((TextView) convertView.findViewById(R.id.address_item_name)).setText(address.optString("name"));
			((TextView) convertView.findViewById(R.id.address_item_mobile)).setText(address.optString("mobile"));
			((TextView) convertView.findViewById(R.id.address_item_address)).setText(
					address.optString("txt_area") + " " + address.optString("addr"));
			convertView.findViewById(R.id.address_item_default).setVisibility(
					"1".equals(address.optString("def_addr")) ? View.VISIBLE : View.GONE);
			// INVISIBLE keeps the mark's space so rows align; it shows only in select mode, on the
			// row whose addr_id equals oldAddressId.
			convertView.findViewById(R.id.address_item_selected).setVisibility(selectMode && !TextUtils.isEmpty(oldAddressId)
					&& oldAddressId.equals(address.optString("addr_id")) ? View.VISIBLE : View.INVISIBLE);
			convertView.findViewById(R.id.address_item_edit).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					edit(address);
				}
			});
			// Deletion is sent only from the confirm button of the dialog.
			convertView.findViewById(R.id.address_item_delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogUtil.showDialog(activity, "确定删除该收货地址吗？", "取消", "确定", null, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The captured address is the row's object at bind time, so a recycled
							// view deletes whatever it currently shows.
							ApiClient.execute(new ApiTask(), new DeleteTask(address.optString("addr_id")));
						}
					}, true, null);
				}
			});
			return convertView;
		}
	}
}
