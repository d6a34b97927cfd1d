/*
 * Collects two ID card photos for one address and uploads them in a single request. The front and
 * back views each open an image picker with their own request code. onActivityResult turns the
 * chosen image into a JPEG data URL, stores it in frontPic or backPic, and previews it in the
 * tapped view. Submit runs SaveIdCardTask only when both photos are set, and a successful reply
 * closes the screen with a result for the caller.
 */
package account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

/**
 * 收货地址的身份证照片（mobileapi.member.save_idcard）。EXTRA_DATA 为地址的 addr_id；正反面照片从相册选取，
 * 以 JPEG 的 data URL 上传。成功后交回 idcardId（该地址的 addr_id）。
 */
public class CertifyFragment extends BaseFragment {
	/**
	 * Request codes that tell onActivityResult which side a picked photo belongs to.
	 */
	private final int REQUEST_FRONT = 0x1000;
	private final int REQUEST_BACK = 0x1001;

	/**
	 * Read once in onCreate; it is null when the caller passed no EXTRA_DATA.
	 */
	private String addrId;
	/**
	 * Data URLs of the chosen photos. Each stays null until a picture for that side has been read.
	 */
	private String frontPic, backPic;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar.setTitle("上传身份证照片");
		addrId = activity.getIntent().getStringExtra("com.drararia.westore.EXTRA_DATA");
	}

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_certify, null);
		findViewById(R.id.certify_front).setOnClickListener(this);
		findViewById(R.id.certify_back).setOnClickListener(this);
		findViewById(R.id.certify_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.certify_front || id == R.id.certify_back) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
			startActivityForResult(Intent.createChooser(intent, "选择照片"), id == R.id.certify_front ? REQUEST_FRONT : REQUEST_BACK);
		} else if (id == R.id.certify_submit) {
			if (frontPic == null || backPic == null) {
				ApiClient.showToast(activity, "请上传身份证正反面照片");
				return;
			}
			showLoadingDialog();
			ApiClient.execute(new ApiTask(), new SaveIdCardTask());
		} else {
			// Clicks on any other view go to BaseFragment's own handler.
			super.onClick(v);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick leaves the photo already chosen for that side in place.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		try {
			// A null result Intent or an image that cannot be decoded throws inside this try and
			// ends in the toast below.
			InputStream in = activity.getContentResolver().openInputStream(data.getData());
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			// Photos are scaled to at most 1024 pixels on their long side before upload.
			float scale = 1024f / Math.max(bitmap.getWidth(), bitmap.getHeight());
			// Example: a 4000 x 3000 photo gives scale 0.256 and a 1024 x 768 bitmap. A photo
			// within 1024 on both sides gives a scale of 1 or more and keeps its size.
			if (scale < 1) {
				bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
						Math.round(bitmap.getHeight() * scale), true);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			// NO_WRAP keeps the base64 text on one line inside the data URL.
			String pic = "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
			// Any request code other than REQUEST_FRONT fills the back side.
			if (requestCode == REQUEST_FRONT) {
				frontPic = pic;
				((ImageView) findViewById(R.id.certify_front)).setImageBitmap(bitmap);
			} else {
				backPic = pic;
				((ImageView) findViewById(R.id.certify_back)).setImageBitmap(bitmap);
			}
		} catch (Exception e) {
			ApiClient.showToast(activity, "无法读取该照片");
		}
	}

	/**
	 * Sends the address id and both data URLs, and closes the screen on a successful reply.
	 */
	private class SaveIdCardTask implements ApiCallback {

		@Override
		public ApiRequest buildRequest() {
			return new ApiRequest("mobileapi.member.save_idcard").addParam("addr_id", addrId)
					.addParam("card_pic_z", frontPic).addParam("card_pic_f", backPic);
		}

		@Override
		public void onResponse(String response) {
			// Hidden before parsing, so the dialog closes on every reply.
			hideLoadingDialog();
			try {
				JSONObject json = new JSONObject(response);
				if (ApiClient.checkResponse(activity, json)) {
					// The caller receives the addr_id from the reply's data as idcardId. A failed
					// reply leaves the screen open so the user can submit again.
					activity.setResult(Activity.RESULT_OK,
							new Intent().putExtra("idcardId", json.optJSONObject("data").optString("addr_id")));
					activity.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
