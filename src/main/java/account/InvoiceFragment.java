/*
 * Lets the user choose no invoice, a personal invoice or a company invoice, plus the content kind,
 * and returns the choice to the caller. initView presets both radio groups from the invoice JSON
 * the caller passed. The OK click builds new JSON from the checked buttons and the company name,
 * then finishes with RESULT_OK.
 */
package account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;

import org.json.JSONObject;

/**
 * 发票信息。EXTRA_DATA 为当前发票 JSON（可为空）；确定后交回 EXTRA_DATA：发票 JSON
 * {type: personal|company, dt_name: 抬头, content: 内容, detail: 显示文字}，选"不开发票"时不带 EXTRA_DATA。
 */
public class InvoiceFragment extends BaseFragment {
	private RadioGroup typeGroup, contentGroup;
	/**
	 * Company name, read only when the company type is checked.
	 */
	private EditText companyEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar.setTitle("发票信息");
	}

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_invoice, null);
		typeGroup = (RadioGroup) findViewById(R.id.invoice_type);
		contentGroup = (RadioGroup) findViewById(R.id.invoice_content);
		companyEdit = (EditText) findViewById(R.id.invoice_company);
		findViewById(R.id.invoice_ok).setOnClickListener(this);
		try {
			// A missing or malformed EXTRA_DATA throws here and is ignored, so neither group is
			// checked by this code.
			JSONObject invoice = new JSONObject(activity.getIntent().getStringExtra("com.drararia.westore.EXTRA_DATA"));
			// Only type company restores the name; any other stored type checks personal.
			if ("company".equals(invoice.optString("type"))) {
				typeGroup.check(R.id.invoice_type_company);
				companyEdit.setText(invoice.optString("dt_name"));
			} else {
				typeGroup.check(R.id.invoice_type_personal);
			}
			// Content 办公用品 checks office; any other content checks detail.
			contentGroup.check("办公用品".equals(invoice.optString("content")) ? R.id.invoice_content_office
					: R.id.invoice_content_detail);
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.invoice_ok) {
			Intent data = new Intent();
			int type = typeGroup.getCheckedRadioButtonId();
			// When no type is checked the id is -1, which also takes this branch and is treated as
			// personal.
			if (type != R.id.invoice_type_none) {
				String title = type == R.id.invoice_type_company ? companyEdit.getText().toString().trim() : "个人";
				// Only a company with a blank name can be empty here, and the screen then stays
				// open.
				if (TextUtils.isEmpty(title)) {
					ApiClient.showToast(activity, "请输入单位名称");
					return;
				}
				String content = contentGroup.getCheckedRadioButtonId() == R.id.invoice_content_office ? "办公用品" : "明细";
				try {
					data.putExtra("com.drararia.westore.EXTRA_DATA", new JSONObject()
							.put("type", type == R.id.invoice_type_company ? "company" : "personal").put("dt_name", title)
							.put("content", content).put("detail", "发票内容：" + content).toString());
				} catch (Exception e) {
				}
			}
			// The result is set before finish so that the caller receives it.
			activity.setResult(Activity.RESULT_OK, data);
			activity.finish();
			return;
		}
		super.onClick(v);
	}
}
