/*
 * Lists the goods the member has viewed and lets the user open one, delete one after a long press,
 * or clear them all. Every server call goes through ApiClient.execute with a new ApiTask and a
 * callback that builds the request and then handles the reply string. LoadFootprintTask runs on
 * each resume and replaces the shared footprints list. RemoveFootprintTask and
 * RemoveAllFootprintTask change the same list after their replies, and FootprintAdapter renders
 * it. Each change to the list is followed by notifyDataSetChanged so the ListView redraws.
 */
package com.drararia.westore.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;
import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的足迹
 * 
 * @package com.drararia.westore.activity
 */
public class FootPrintFragment extends BaseFragment {

	/** 数据 */
	private ArrayList<JSONObject> footprints = new ArrayList<JSONObject>();
	/** 最后一个商品ID */
	private String lastGoodsId;
	/**
	 * Created in initView; the remove and load callbacks call it, so they rely on initView having
	 * run first.
	 */
	private FootprintAdapter adapter;
	private ListView listView;
	/** 图片加载设置 */
	private DisplayImageOptions imageOptions = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar.setTitle("我的足迹");
		// The clear button only opens a confirmation dialog; the clear request is sent from the
		// dialog's confirm view.
		titleBar.setRightTitleButton("清空", new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				RelativeLayout view = (RelativeLayout) getInflater()
						.inflate(R.layout.dialog_remove_foot, null);
				// show() comes first so the dialog window exists, and its content is then replaced
				// by the custom layout.
				final Dialog dialog = new AlertDialog.Builder(
						activity, R.style.Theme_Transparent).create();
				dialog.show();
				dialog.getWindow().setContentView(view);
				// Clearing these flags lets the dialog window take focus and work with the input
				// method.
				dialog.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				dialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
								| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				dialog.setCanceledOnTouchOutside(true);
				TextView dialog_null = (TextView) dialog
						.findViewById(R.id.tv_dialog_null);
				TextView dialog_change = (TextView) dialog
						.findViewById(R.id.ticket_add_num);
				// The cancel view only closes the dialog; nothing is sent.
				dialog_null.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				TextView tv_dialog_change = (TextView) dialog
						.findViewById(R.id.tv_dialog_change);
				tv_dialog_change.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// After this request, the list is emptied if the reply parses as JSON at
						// all; RemoveAllFootprintTask does not run checkResponse on it.
						ApiClient.execute(new ApiTask(), new ApiCallback[] { new RemoveAllFootprintTask() }); // 清空
						dialog.dismiss();
					}
				});

			}
		});

		// All three image states fall back to the same default drawable. Caching is on in memory
		// and on disk, and RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4.
		imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(
				R.drawable.default_image)
				// 在ImageView加载过程中显示图片
				.showImageForEmptyUri(R.drawable.default_image)
				// image连接地址为空时
				.showImageOnFail(R.drawable.default_image)
				// image加载失败
				.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true)
				// 加载图片时会在内存中加载缓存
				.cacheOnDisk(true)
				// 加载图片时会在磁盘中加载缓存
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.my_foot_print, null);

		listView = (ListView) findViewById(R.id.foot_listview);
		adapter = new FootprintAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked position indexes footprints directly because the list has no header
				// views. A missing goods_id gives an empty string from optString.
				JSONObject jsonObject = adapter.getFootprint(position);
				Intent intent = new Intent();
				intent.setClass(activity, NewGoodsDetailActivity.class);
				intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID",
						jsonObject.optString("goods_id"));
				activity.startActivity(intent);
			}
		});

		// Returning true consumes the long press, so no item click follows it.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {

				RelativeLayout view2 = (RelativeLayout) getInflater().inflate(
						R.layout.dialog_remove_foot_item, null);
				final Dialog dialog = new AlertDialog.Builder(
						activity, R.style.Theme_Transparent).create();
				dialog.show();
				dialog.getWindow().setContentView(view2);
				dialog.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				dialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
								| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				dialog.setCanceledOnTouchOutside(true);
				TextView dialog_null = (TextView) dialog
						.findViewById(R.id.tv_dialog_null);
				TextView dialog_change = (TextView) dialog
						.findViewById(R.id.ticket_add_num);
				dialog_null.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				TextView tv_dialog_change = (TextView) dialog
						.findViewById(R.id.tv_dialog_change);
				tv_dialog_change.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (adapter != null) {
							// The position was captured at long-press time; the goods id is read
							// from the list only when confirm is tapped.
							JSONObject josn = adapter.getFootprint(position);
							String id = josn.optString("goods_id");
							// The position is passed along so the reply removes that same index
							// from the list.
							ApiClient.execute(new ApiTask(), new ApiCallback[] { new RemoveFootprintTask(id,
									position) });
						}
						dialog.dismiss();
					}
				});
				
				return true;
			}
		});
		
	}

	/** 删除所有 */
	private class RemoveAllFootprintTask implements ApiCallback {
		@Override
		public void onResponse(String data) {
			try {
				JSONObject obj = new JSONObject(data);
				footprints.clear();
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public ApiRequest buildRequest() {
			ApiRequest request = new ApiRequest(
					"mobileapi.member.remove_all_footprint");
			return request;
		}
	}

	/** 删除足迹请求 */
	private class RemoveFootprintTask implements ApiCallback {
		private String goodsId;
		private int position;

		public RemoveFootprintTask(String goodsId, int pos) {
			this.goodsId = goodsId;
			position = pos;
		}

		@Override
		public void onResponse(String data) {
			try {
				JSONObject obj = new JSONObject(data);
				// The row is removed only after checkResponse accepts the reply, and it is removed
				// by index, not by goods id.
				if (ApiClient.checkResponse(activity, obj)) {
					footprints.remove(position);
					adapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public ApiRequest buildRequest() {
			ApiRequest request = new ApiRequest(
					"mobileapi.member.remove_footprint");
			// The server is told which goods to drop by goods_id.
			request.addParam("goods_id", goodsId);
			return request;
		}
	}

	/** 加载足迹 */
	private class LoadFootprintTask implements ApiCallback {

		private String memberId;

		@Override
		public void onResponse(String data) {
			try {
				JSONObject obj = new JSONObject(data);
				// Expected shape is {"data":{"items":{"item":[{...}, ...]}}}. If data is absent,
				// the list is left as it was.
				JSONObject jsonData = obj.optJSONObject("data");
				if (jsonData != null) {
					// Clearing first makes each load replace the list instead of appending to it.
					footprints.clear();
					String items = jsonData.optString("items");
					// optString turns a nested object into its JSON text, so items can be an
					// object or a string holding JSON. A missing items key gives "", which throws
					// JSONException here.
					JSONObject jsonItems = new JSONObject(items);
					JSONArray jsonItem = jsonItems.optJSONArray("item");
					// A missing item array makes the loop run zero times, leaving an empty list.
					for (int i = 0; jsonItem != null && i < jsonItem.length(); i++) {
						JSONObject item = jsonItem.optJSONObject(i);
						String goodsId = item.optString("goods_id");
						// After the loop this holds the goods_id of the last item in the reply.
						lastGoodsId = goodsId;
						footprints.add(item);
					}
					adapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// The list may have been cleared above before items failed to parse.
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public ApiRequest buildRequest() {
			ApiRequest request = new ApiRequest(
					"mobileapi.goods.get_footprint_goods");
			// The member id is read from the current user info each time a request is built.
			memberId = AgentApplication.getUserInfoFrom(activity).getMemberId();
			request.addParam("is_footprint", "true");
			request.addParam("member_id", memberId);
			return request;
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume refreshes the list after returning from a goods detail page.
		ApiClient.execute(new ApiTask(), new ApiCallback[] { new LoadFootprintTask() });
	}

	/** 足迹 */
	class FootprintAdapter extends BaseAdapter {
		@Override
		public Object getItem(int position) {
			return getFootprint(position);
		}

		@Override
		public int getCount() {
			return footprints.size();
		}

		public JSONObject getFootprint(int position) {
			return footprints.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			com.drararia.westore.activity.FootPrintFragment.FootprintAdapter.ViewHolder holder;
			// Rows are recycled: a new row is inflated once and its ViewHolder is stored in the
			// tag, so later calls skip the findViewById lookups.
			if (null == convertView) {
				holder = new ViewHolder();
				convertView = getInflater().inflate(R.layout.item_foot_print, null);
				holder.image = (ImageView) convertView
						.findViewById(R.id.foot_goods_img);
				holder.name = (TextView) convertView
						.findViewById(R.id.foot_goods_name);
				holder.price = (TextView) convertView
						.findViewById(R.id.foot_goods_price);
				holder.time = (TextView) convertView
						.findViewById(R.id.foot_goods_time);
				convertView.setTag(holder);
			} else {
				holder = (com.drararia.westore.activity.FootPrintFragment.FootprintAdapter.ViewHolder) convertView
						.getTag();
			}
			JSONObject footprint = getFootprint(position);
			if (null != footprint) {
				// 加载图片
				ImageLoader.getInstance().displayImage(
						footprint.optString("image_default"), holder.image,
						imageOptions);
				
				holder.time.setText(footprint.optString("last_modify"));
				// The price is shown as sent, prefixed with the yen sign, so "12.50" becomes
				// "￥12.50".
				holder.price.setText("￥" + footprint.optString("price"));
				holder.name.setText(footprint.optString("name"));

			}
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the position, so it changes when an earlier row is removed.
			return position;
		}

		class ViewHolder {
			ImageView image;
			TextView name;
			TextView price;
			TextView time;

		}
	}

}
