/*
 * Edits one address in a form: onCreate reads the intent into address and needIdCard, initView
 * fills the fields from that JSON, and the save button sends every field through SaveTask.
 * initView reads both fields, so it relies on onCreate having run first. The area string links the
 * three region fields to the stored value, which is kept verbatim unless the user changes those
 * names.
 */
package com.drararia.westore.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;

import org.json.JSONObject;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

/**
 * 新增/编辑收货地址（mobileapi.member.save_rec）。EXTRA_DATA 为要编辑的地址 JSON（没有则新增）；EXTRA_VALUE 为 true 时
 * 是下单要求上传身份证照片（272）。已有的地址可在这里进入身份证照片上传（360）。保存后把地址 JSON 以 EXTRA_DATA 交回。
 */
public class AddressEditFragment extends BaseFragment {
	/**
	 * Matches the photo screen's reply in onActivityResult.
	 */
	private final int REQUEST_ID_CARD = 0x1000;

	private JSONObject address;
	private boolean needIdCard;
	private String area = "";
	private EditText nameEdit, mobileEdit, provinceEdit, cityEdit, districtEdit, addrEdit, zipEdit;
	private CheckBox defaultCheck;
	private TextView idCardView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = activity.getIntent();
		needIdCard = intent.getBooleanExtra("com.drararia.westore.EXTRA_VALUE", false);
		try {
			// A missing or malformed extra ends in an empty object, which the rest of the screen
			// treats as a new address with blank fields.
			address = new JSONObject(intent.getStringExtra("com.drararia.westore.EXTRA_DATA"));
		} catch (Exception e) {
			address = new JSONObject();
		}
		titleBar.setTitle(TextUtils.isEmpty(address.optString("addr_id")) ? "新增收货地址" : "编辑收货地址");
		// The save button reports to this fragment's onClick, which tells it apart by comparing
		// with getRightButton.
		titleBar.setRightTitleButton("保存", this);
	}

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_address_edit, null);
		nameEdit = (EditText) findViewById(R.id.address_edit_name);
		mobileEdit = (EditText) findViewById(R.id.address_edit_mobile);
		provinceEdit = (EditText) findViewById(R.id.address_edit_province);
		cityEdit = (EditText) findViewById(R.id.address_edit_city);
		districtEdit = (EditText) findViewById(R.id.address_edit_district);
		addrEdit = (EditText) findViewById(R.id.address_edit_addr);
		zipEdit = (EditText) findViewById(R.id.address_edit_zip);
		defaultCheck = (CheckBox) findViewById(R.id.address_edit_default);
		idCardView = (TextView) findViewById(R.id.address_edit_idcard);
		findViewById(R.id.address_edit_idcard_tip).setVisibility(needIdCard ? View.VISIBLE : View.GONE);

		nameEdit.setText(address.optString("name"));
		mobileEdit.setText(address.optString("mobile"));
		addrEdit.setText(address.optString("addr"));
		zipEdit.setText(address.optString("zip"));
		defaultCheck.setChecked("1".equals(address.optString("def_addr")));
		// area is "mainland:省/市/区:code"; it is sent back unchanged while the three fields keep its names.
		area = address.optString("area");
		// For "mainland:A/B/C:9" parts[1] is "A/B/C"; an empty area splits to one part and leaves
		// the fields blank.
		String[] parts = area.split(":");
		if (parts.length > 1) {
			String[] names = parts[1].split("/");
			provinceEdit.setText(names[0]);
			// Missing city or district parts leave those fields empty.
			cityEdit.setText(names.length > 1 ? names[1] : "");
			districtEdit.setText(names.length > 2 ? names[2] : "");
		}
		// Photos belong to a saved address, so a new one gets them after its first save.
		if (!TextUtils.isEmpty(address.optString("addr_id"))) {
			idCardView.setVisibility(View.VISIBLE);
			idCardView.setOnClickListener(this);
			idCardView.setText("1".equals(address.optString("card_pic_pass")) ? "身份证照片：已上传" : "身份证照片：未上传，点击上传");
		}
	}

	@Override
	public void onClick(View v) {
		if (v == titleBar.getRightButton()) {
			// Three blank fields give "//".
			String names = provinceEdit.getText().toString().trim() + "/" + cityEdit.getText().toString().trim() + "/"
					+ districtEdit.getText().toString().trim();
			String[] parts = area.split(":");
			// Unchanged names keep the stored area with its trailing code; edited names give
			// "mainland:" plus the names and no code, e.g. district changed to D yields
			// "mainland:A/B/D"; all blank sends an empty area.
			if (parts.length < 2 || !names.equals(parts[1])) {
				area = "//".equals(names) ? "" : "mainland:" + names;
			}
			showLoadingDialog();
			// A new address sends an empty addr_id.
			ApiClient.execute(new ApiTask(), new SaveTask(new ApiRequest("mobileapi.member.save_rec")
					.addParam("addr_id", address.optString("addr_id")).addParam("name", nameEdit.getText().toString().trim())
					.addParam("mobile", mobileEdit.getText().toString().trim()).addParam("area", area)
					.addParam("addr", addrEdit.getText().toString().trim()).addParam("zip", zipEdit.getText().toString().trim())
					.addParam("def_addr", defaultCheck.isChecked() ? "1" : "0")));
			return;
		}
		if (v == idCardView) {
			// Passes only addr_id; the reply comes back to onActivityResult under REQUEST_ID_CARD.
			startActivityForResult(AgentActivity.newIntent(activity, 360)
					.putExtra("com.drararia.westore.EXTRA_DATA", address.optString("addr_id")), REQUEST_ID_CARD);
			return;
		}
		super.onClick(v);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code leaves the label unchanged.
		if (requestCode == REQUEST_ID_CARD && resultCode == Activity.RESULT_OK) {
			idCardView.setText("身份证照片：已上传");
		}
	}

	private class SaveTask implements ApiCallback {
		private ApiRequest request;

		public SaveTask(ApiRequest request) {
			this.request = request;
		}

		@Override
		public ApiRequest buildRequest() {
			return request;
		}

		@Override
		public void onResponse(String response) {
			// Dismissed first so the dialog closes on every reply, including errors.
			hideLoadingDialog();
			try {
				JSONObject json = new JSONObject(response);
				// When checkResponse rejects the reply the screen stays open for another try.
				if (ApiClient.checkResponse(activity, json)) {
					JSONObject data = json.optJSONObject("data");
					Intent result = new Intent();
					if (data != null) {
						// Without a data object the result still carries RESULT_OK but no address
						// extra.
						result.putExtra("com.drararia.westore.EXTRA_DATA", data.toString());
					}
					activity.setResult(Activity.RESULT_OK, result);
					activity.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Unparseable replies land here with a toast, and the screen stays open.
				Toast.makeText(activity, "保存失败，请稍后重试", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
