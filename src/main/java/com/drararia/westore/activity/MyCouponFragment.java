/*
 * Lists the coupons returned by the "mobileapi.member.coupon" call, filtered by unused, used or
 * expired, and lets the user redeem a code or, when opened in select mode, put a coupon on the
 * cart. loadCoupons stores the next page number and a fresh CouponListRequest, whose reply appends
 * items to the shared coupons list that CouponAdapter renders. A page-one load clears that list
 * first, and later pages are requested when scrolling nears the end. The filter tabs, onResume,
 * pull-to-refresh and a successful exchange all restart at page one. A cart reply kept in
 * resultJson is handed back to the calling activity when the user goes back.
 */
package com.drararia.westore.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshBase;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

public class MyCouponFragment extends BaseFragment {
	/**
	 * Holds every loaded page's items in arrival order; it is emptied only when a page-one load
	 * starts, and the adapter reads it directly.
	 */
	private ArrayList<JSONObject> coupons = new ArrayList<JSONObject>();
	/**
	 * Reset to -1 whenever the list restarts at page one or a cart coupon is replaced.
	 */
	private int checkedIndex = -1;

	private boolean selectMode = false;// 是否是选择模式
	/**
	 * Cleared by getView once a row's memc_code equals oldCouponCode.
	 */
	private boolean firstLoad = true;// 是否是第一次加载
	/**
	 * Taken from the text before "&" in the COUPON_DATA extra; it becomes "" when that text ends
	 * with "null".
	 */
	private String oldCouponCode;// 选择原来的优惠券
	private String fastBuyFlag;// 立即购买标记
	private String memcCode;// 优惠券的编码

	/**
	 * Read from the EXTRA_VALUE extra, so it may be null; the requests add storehouse_id only when
	 * TextUtils.isEmpty is false, which also covers null.
	 */
	private String storehouseId = "";
	/**
	 * Sent as the "groupby" parameter and also picks the row background; the tabs set it to
	 * "unused", "isused" or "overtime".
	 */
	private String filterType = "unused";
	/**
	 * When non-empty, going back returns it with RESULT_OK; AddCartCouponRequest sets it to ""
	 * before finishing with its own result.
	 */
	private String resultJson;// 返回结果

	private EditText codeEdit;
	private LayoutInflater inflater;
	private BaseAdapter adapter;
	private PullToRefreshListView listView;
	private ApiTask loadTask;
	/**
	 * The latest list request; CouponListRequest.onResponse drops any reply whose request is not
	 * this one.
	 */
	private CouponListRequest listRequest;
	/**
	 * One-based number of the page last requested, read by CouponListRequest when it builds the
	 * request.
	 */
	private int pageNumber;
	private RelativeLayout loadingLayout = null;
	private AlertDialog exchangeDialog = null;
	private RelativeLayout useLayout, noUseLayout, overtimeLayout;
	private TextView useText, noUseText, overtimeText;

	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		titleBar.setTitle(R.string.account_ticket_my_title);
		titleBar.setShowRightButton(true);
		
		titleBar.setRightTitleButton("兑换", new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The layout is set on the window after show(), because AlertDialog installs its
				// own content when it is shown, and setting it afterwards replaces that content.
				RelativeLayout loginLayout = (RelativeLayout) getInflater().inflate(R.layout.dialog_my_tickert, null);  //得到加载view  
				  
				exchangeDialog = new AlertDialog.Builder(activity,R.style.Theme_Transparent).create(); // 创建对话框    
				exchangeDialog.show();// 显示对话框    
				exchangeDialog.getWindow().setContentView(loginLayout);  //设置布局   
				// Clearing these flags lets the EditText in the custom layout take focus and open
				// the soft keyboard, which the dialog window otherwise blocks.
				exchangeDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);  
				exchangeDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				exchangeDialog.setCanceledOnTouchOutside(true); // 设置点击Dialog外部任意区域关闭Dialog   		 

				
				// The views are looked up on the dialog only after setContentView, so the ids
				// resolve within dialog_my_tickert.
				TextView TextViewNull = (TextView)exchangeDialog.findViewById(R.id.tv_dialog_null);  
				final EditText exchangeEdit = (EditText)exchangeDialog.findViewById(R.id.ticket_add_num);  
				TextViewNull.setOnClickListener(new OnClickListener() {  
				    public void onClick(View v) {  
				    exchangeDialog.dismiss();
				    
				    }  
				});  
				TextView TextViewChange = (TextView)exchangeDialog.findViewById(R.id.tv_dialog_change);  
				TextViewChange.setOnClickListener(new OnClickListener() {  
				    public void onClick(View v) {  
				    	 String code = exchangeEdit.getText().toString().toString();
				    	 // Empty input sends nothing and leaves the dialog open; a non-empty code
				    	 // is trimmed when the request is built.
				    	 if (TextUtils.isEmpty(code)) {
								return;
							}
						ApiTask exchangeTask = new ApiTask();
				    	ApiClient.execute(exchangeTask, new ApiCallback[]{new ExchangeCouponRequest(code)});
				    	}  
				});  
			}
		});

		Intent intent = activity.getIntent();
		selectMode = intent.getBooleanExtra("com.drararia.westore.EXTRA_DATA", false);
		String data = intent.getStringExtra("com.drararia.westore.COUPON_DATA");
		storehouseId = intent.getStringExtra("com.drararia.westore.EXTRA_VALUE");
		// Example: data "null&" splits to "null", which ends with "null" and becomes "", and split
		// with limit -1 keeps the trailing empty string, so fastBuyFlag is "" rather than the
		// index failing. Data without "&" leaves both fields null.
		if (data != null && data.contains("&")) {
			oldCouponCode = data.split("&")[0];
			if (oldCouponCode.endsWith("null")) {
				oldCouponCode = "";
			}
			fastBuyFlag = data.split("&", -1)[1];
		}
	}

	
	
	/**
	 * Posts add_coupon with coupon "null" and the given code as old_coupon; on success the reply's
	 * data is kept in resultJson for the back path, and the rows are redrawn.
	 */
	private class ReplaceCartCouponRequest implements ApiCallback {
			private String couponCode;
			
			
			public ReplaceCartCouponRequest(String couponCode) {
				this.couponCode = couponCode;
			}

			@Override
			public void onResponse(String jsonString) {
				// The loading dialog is hidden before parsing, so it closes even when the reply
				// cannot be parsed.
				hideLoadingDialog();
				try {
					JSONObject object = new JSONObject(jsonString);
					if (ApiClient.checkResponse(activity, object, false)) {
						// 解析数据
						JSONObject data = object.optJSONObject("data");
						resultJson = data.toString();
						checkedIndex = -1;
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public ApiRequest buildRequest() {
				showLoadingDialog();
				ApiRequest request = new ApiRequest("mobileapi.cart.add_coupon");

				request.addParam("coupon", "null");// 验证优惠券码
				request.addParam("old_coupon", couponCode);// 选择原来的优惠券
				if (!TextUtils.isEmpty(storehouseId)) {
					request.addParam("storehouse_id", storehouseId);
				}
				return request.addParam("isfastbuy", fastBuyFlag);// 立即购买标记
			}
		}
	
	
	/**
	 * 修改优惠券
	 */
	private class AddCartCouponRequest implements ApiCallback {
		private String couponCode;
		public AddCartCouponRequest(String couponCode) {
			this.couponCode = couponCode;
		}

		@Override
		public ApiRequest buildRequest() {
			showLoadingDialog();
			ApiRequest request = new ApiRequest("mobileapi.cart.add_coupon");

			// old_coupon is sent only when the screen was opened with an earlier coupon code.
			if (!TextUtils.isEmpty(oldCouponCode)) {
				request.addParam("old_coupon", oldCouponCode);// 选择原来的优惠券
			}

			if (!TextUtils.isEmpty(storehouseId)) {
				request.addParam("storehouse_id", storehouseId);
			}

			return request.addParam("coupon", couponCode)// 验证优惠券码
					.addParam("isfastbuy", fastBuyFlag);// 立即购买标记
		}

		@Override
		public void onResponse(String jsonString) {
			try {
				JSONObject object = new JSONObject(jsonString);
				// On success the reply's data goes back to the caller as EXTRA_DATA and the
				// activity finishes at once.
				if (ApiClient.checkResponse(activity, object)) {
					resultJson = "";
					Intent i = new Intent();
					// 解析数据
					JSONObject data = object.optJSONObject("data");
					i.putExtra("com.drararia.westore.EXTRA_DATA", data.toString());
					activity.setResult(Activity.RESULT_OK, i);
					activity.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs after the try block, so the dialog shown in buildRequest closes on success,
			// failure or a parse error.
			hideLoadingDialog();
		}
	}
	
	/**
	 * 兑换优惠券
	 */
	
	private class ExchangeCouponRequest implements ApiCallback {
		private String couponCode;
		
		public ExchangeCouponRequest(String couponCode) {
			this.couponCode = couponCode;
		}

		@Override
		public ApiRequest buildRequest() {
			showLoadingDialog();
			ApiRequest request = new ApiRequest("mobileapi.member.coupon_code");

			return request.addParam("coupon", couponCode.trim());
		}

		@Override
		public void onResponse(String jsonString) {
			hideLoadingDialog();
			// Also ends any pull-to-refresh animation still showing on the list.
			listView.onRefreshComplete();
			try {
				JSONObject object = new JSONObject(jsonString);
				if (ApiClient.checkResponse(activity, object)) {
					object.optJSONArray("data");
					Toast.makeText(activity, "兑换成功", Toast.LENGTH_LONG).show();
					if (exchangeDialog != null && exchangeDialog.isShowing()) {
						exchangeDialog.dismiss();
					}
					// After a successful exchange the dialog closes and the list reloads from page
					// one with the loading dialog.
					loadCoupons(0, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	private class CouponListRequest implements ApiCallback {
		private boolean isRefresh; // 是否是刷新操作

		public CouponListRequest(boolean isRefresh) {
			this.isRefresh = isRefresh;
		}

		@Override
		public ApiRequest buildRequest() {
			// Posted with runOnUiThread so the visibility change runs on the UI thread whichever
			// thread calls buildRequest.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (loadingLayout != null && loadingLayout.getVisibility() == View.GONE) {
						loadingLayout.setVisibility(View.VISIBLE);
					}
				}
			});
			// Page-one loads started by tabs, onResume or exchange show the modal dialog; pull and
			// next-page loads rely on the pull header and loadingLayout.
			if (isRefresh) { // 如果是刷新操作显示加载对话框
				showLoadingDialog();
			}
			ApiRequest request = new ApiRequest("mobileapi.member.coupon");
			// pageNumber is read here, after loadCoupons has already stored the page being
			// requested.
			request.addParam("n_page", String.valueOf(pageNumber));
			request.addParam("groupby", filterType);
			return request;

		}

		@Override
		public void onResponse(String jsonString) {
			// A reply from a request replaced by a newer loadCoupons call is dropped whole,
			// including the spinner handling, so its items never mix into a restarted list.
			if (this != listRequest) {
				return;
			}
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE) {
						loadingLayout.setVisibility(View.GONE);
					}
				}
			});
			hideLoadingDialog();
			listView.onRefreshComplete();
			try {
				JSONObject object = new JSONObject(jsonString);
				if (ApiClient.checkResponse(activity, object)) {
					JSONArray jsonArray = object.optJSONArray("data");
					// An empty or missing data array adds nothing and triggers no redraw, while
					// pageNumber stays advanced, so the next scroll asks for the following page.
					if (jsonArray != null && jsonArray.length() > 0) {
						for (int i = 0, size = jsonArray.length(); i < size; i++) {
							JSONObject jso = jsonArray.getJSONObject(i);
							coupons.add(jso);
						}
						adapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void clearPending(int loadType) {

	}

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		this.inflater = inflater;
		rootView=inflater.inflate(R.layout.fragment_my_ticket_main, null);
		listView = (PullToRefreshListView) findViewById(android.R.id.list);
		adapter = new CouponAdapter();
		noUseText = (TextView) findViewById(R.id.ticket_nouse);
		useText = (TextView) findViewById(R.id.ticket_use);
		overtimeText = (TextView) findViewById(R.id.ticket_overtime);
		((ListView)listView.getRefreshableView()).setAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Pull-to-refresh restarts at page one without the modal dialog; the pull header
				// shows progress instead.
				loadCoupons(0, false);
			}

			@Override
			public void onLoadMore() {

			}
		});
		View emptyView = this.inflater.inflate(R.layout.my_tickert_empty, null);
		((ListView)listView.getRefreshableView()).setEmptyView(emptyView);
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Rows are redrawn each time scrolling comes to rest.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The go-to-top view shows once the first visible row index exceeds the number of
				// visible rows, meaning more than a screenful has scrolled past.
				if (firstVisibleItem > visibleItemCount) {
					rootView.findViewById(R.id.fragment_ticket_goto_top).setVisibility(View.VISIBLE);
				} else {
					rootView.findViewById(R.id.fragment_ticket_goto_top).setVisibility(View.GONE);
				}
				// With fewer than 5 rows, no further pages are requested by scrolling.
				if (totalItemCount < 5) {
					return;
				}

				// Example: 20 rows, first visible 12, 4 visible leaves 4 ahead, which is at most
				// 5, so loadCoupons(pageNumber, false) asks for the next page; repeated events
				// while that request runs send nothing.
				int loadAhreadNum = totalItemCount - (firstVisibleItem + visibleItemCount);
				if (loadAhreadNum <= 5) {
					loadCoupons(pageNumber, false);
				}

			}
		});
		// The title bar's back button does the same as the hardware back key in onKeyDown.
		titleBar.getBackButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (!TextUtils.isEmpty(resultJson)) {
					Intent i = new Intent();
					i.putExtra("com.drararia.westore.EXTRA_DATA", resultJson);
					i.putExtra("com.drararia.westore.EXTRA_VALUE", true);
					activity.setResult(Activity.RESULT_OK, i);
				}
				activity.finish();
			}
		});
		useLayout = (RelativeLayout) findViewById(R.id.use);
		noUseLayout = (RelativeLayout) findViewById(R.id.no_use);
		overtimeLayout = (RelativeLayout) findViewById(R.id.overdate);
		useLayout.setOnClickListener(filterClickListener);
		noUseLayout.setOnClickListener(filterClickListener);
		overtimeLayout.setOnClickListener(filterClickListener);
		// Selecting the unused tab here sets the starting filter and colours and starts the first
		// page-one load.
		filterClickListener.onClick(noUseLayout);
	}

	private OnClickListener filterClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// A view matching none of the tabs keeps the current filter and colours but still
			// reloads.
			if (v == useLayout) {
				filterType = "isused";
				useText.setTextColor(Color.parseColor("#6A337B"));
				noUseText.setTextColor(Color.parseColor("#000000"));
				overtimeText.setTextColor(Color.parseColor("#000000"));
			} else if (v == noUseLayout) {
				filterType = "unused";
				useText.setTextColor(Color.parseColor("#000000"));
				noUseText.setTextColor(Color.parseColor("#6A337B"));
				overtimeText.setTextColor(Color.parseColor("#000000"));
			} else if (v == overtimeLayout) {
				filterType = "overtime";
				useText.setTextColor(Color.parseColor("#000000"));
				noUseText.setTextColor(Color.parseColor("#000000"));
				overtimeText.setTextColor(Color.parseColor("#6A337B"));
			}
			showLoadingDialog();
			// Each tab tap restarts at page one, replacing any running load.
			loadCoupons(0, true);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Every resume reloads page one; it also follows the load started in initView, and only
		// the newer reply is applied.
		loadCoupons(0, true);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns resultJson, when set, with RESULT_OK, then finishes; other keys go to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!TextUtils.isEmpty(resultJson)) {
				Intent i = new Intent();
				i.putExtra("com.drararia.westore.EXTRA_DATA", resultJson);
				i.putExtra("com.drararia.westore.EXTRA_VALUE", true);
				activity.setResult(Activity.RESULT_OK, i);
			}
			activity.finish();
		}else{
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	/**
	 * When a load goes ahead, the stored page is one past the argument: 0 requests page 1, and passing the current
	 * pageNumber requests the next page. For example, after page 1 loads pageNumber is 1, so
	 * loadCoupons(1, false) asks for page 2.
	 */
	private void loadCoupons(int pageNumber, boolean isRefresh) {
		boolean running = loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING;
		// Only one next-page request runs at a time; such a call made while a request is running
		// sends nothing and keeps the page number, so repeated scroll events skip no page.
		if (running && pageNumber != 0) {
			return;
		}
		this.pageNumber = pageNumber + 1;
		if (this.pageNumber == 1) {
			// Page one empties the list and redraws it, so rows from the previous filter or load
			// disappear at once.
			coupons.clear();
			adapter.notifyDataSetChanged();
			// A page-one load without isRefresh shows the pull header as its progress indicator.
			if (!isRefresh) {
				listView.startRefreshing();
			}
			checkedIndex = -1;

		}
		// A page-one load replaces any running request; the older reply is then ignored.
		if (running) {
			loadTask.onCancelled();
		}

		loadTask = new ApiTask();
		// listRequest is assigned before execute, so the reply's identity check in onResponse
		// matches this request.
		listRequest = new CouponListRequest(isRefresh);
		ApiClient.execute(loadTask, new ApiCallback[]{listRequest});
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		view.getId();
	}

	private class CouponAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return coupons.size();
		}

		@Override
		public Object getItem(int position) {
			return getCoupon(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public JSONObject getCoupon(int position) {
			// Throws IndexOutOfBoundsException for a position outside the loaded list.
			return coupons.get(position);
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			final CouponViewHolder viewHolder;
			// A new row is inflated only when there is no recycled view; recycled views reuse
			// their holder from the tag.
			if (view == null) {
				viewHolder = new CouponViewHolder();
				view = inflater.inflate(R.layout.item_my_coupons_list, null);// 新建一个View对象
				viewHolder.valueTypeText = (TextView) view.findViewById(R.id.ticket_item_value_type);
				viewHolder.valueText = (TextView) view.findViewById(R.id.ticket_item_value);
				viewHolder.discountTypeText = (TextView) view.findViewById(R.id.ticket_item_discount_value_type);
				viewHolder.explainText = (TextView) view.findViewById(R.id.ticket_item_explain);
				viewHolder.timeText = (TextView) view.findViewById(R.id.ticket_item_time);
				viewHolder.conditionText = (TextView) view.findViewById(R.id.ticket_item_condition);
				viewHolder.overtimeImage = (ImageView) view.findViewById(R.id.overtime_img);
				viewHolder.conditionLayout = (LinearLayout) view.findViewById(R.id.ll_condition);
				viewHolder.itemMainLayout = (LinearLayout) view.findViewById(R.id.ll_item_main);
				
				view.setTag(viewHolder);// 用作为标签
			} else {
				viewHolder = (CouponViewHolder) view.getTag();// do not create
																// new
				// ViewHolder, use the
				// convertView instead
			}

			JSONObject coupon = getCoupon(position);// 得到List里的内容
			if (coupon.optString("memc_code").equals(oldCouponCode) && firstLoad) {
				firstLoad = false;
			}
			memcCode = coupon.optString("memc_code");
			// The row's code is stored as the tag, and the click handler reads it from the tag, so
			// a recycled row uses its current coupon.
			viewHolder.itemMainLayout.setTag(memcCode);
			// In select mode a tapped coupon goes onto the cart; its reply is handed back to the caller.
			if (selectMode) {
				viewHolder.itemMainLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ApiClient.execute(new ApiTask(), new AddCartCouponRequest((String) v.getTag()));
					}
				});
			}

			if (coupon != null) {
				JSONObject timeObject = coupon.optJSONObject("time");
				if (timeObject != null) {
					// The times arrive in seconds and are multiplied by 1000 for Date; optLong
					// gives 0 for a missing key, which formats as the epoch start.
					Long endTime = timeObject.optLong("to_time") * 1000;
					Long startTime = timeObject.optLong("from_time") * 1000;
					Date endDate = new Date(endTime);
					Date startDate = new Date(startTime);
					viewHolder.timeText.setText("有效期：" + dateFormat.format(startDate) + "-" + dateFormat.format(endDate));
				}
				JSONObject ruleJsonObject = coupon.optJSONObject("rule_info");
				if (ruleJsonObject != null) {
					viewHolder.explainText.setText(ruleJsonObject.optString("name"));
					String discountType = ruleJsonObject.optString("discount_type");
					// optInt gives 0 for a missing or non-numeric "where", so such rules show as
					// usable on all orders.
					int where = 0;
					try {
						where = ruleJsonObject.optInt("where");
					} catch (Exception e) {
					}
					if (where == 0) {
						viewHolder.conditionText.setText("全场通用");
					} else {
						viewHolder.conditionText.setVisibility(View.VISIBLE);
						// Example: where 100 shows "满100可用", with the condition text made visible.
						viewHolder.conditionText.setText("满" + where + "可用");
					}

					// "byfixed" shows discount_value as sent; "topercent" divides it by 10, so 85
					// shows "8.5". Any other type hides the value but keeps its space, since
					// INVISIBLE still takes up layout.
					if ("byfixed".equals(discountType)) {
						viewHolder.valueTypeText.setVisibility(View.VISIBLE);
						viewHolder.discountTypeText.setVisibility(View.GONE);
						viewHolder.valueText.setVisibility(View.VISIBLE);
						viewHolder.valueText.setText(ruleJsonObject.optString("discount_value"));
					} else if ("topercent".equals(discountType)) {
						viewHolder.discountTypeText.setVisibility(View.VISIBLE);
						viewHolder.valueTypeText.setVisibility(View.GONE);
						viewHolder.valueText.setVisibility(View.VISIBLE);
						viewHolder.valueText.setText(String.valueOf((Double) (ruleJsonObject.optDouble("discount_value") / 10)));
					} else {
						viewHolder.valueText.setVisibility(View.INVISIBLE);
					}

					// The expired filter shows a grey background and the expired image; the used
					// and unused filters use the yellow background and hide the image.
					if (filterType.equals("overtime")) {
						viewHolder.conditionLayout.setBackgroundResource(R.drawable.greymap);
						viewHolder.overtimeImage.setVisibility(View.VISIBLE);
					} else if (filterType.equals("isused")) {
						viewHolder.conditionLayout.setBackgroundResource(R.drawable.yellowmap);
						viewHolder.overtimeImage.setVisibility(View.GONE);
					} else if (filterType.equals("unused")) {
						viewHolder.conditionLayout.setBackgroundResource(R.drawable.yellowmap);
						viewHolder.overtimeImage.setVisibility(View.GONE);
					}
				}
			}

			return view;
		}

	}

	/**
	 * Holds the views of one inflated row, looked up once and stored as that row's tag.
	 */
	private class CouponViewHolder {
		private TextView valueTypeText;
		private TextView valueText;
		private TextView discountTypeText;
		private TextView explainText;
		private TextView timeText;
		private TextView conditionText;
		private TextView spareText;
		private ImageView overtimeImage;
		private ImageView spareImage;
		private LinearLayout conditionLayout;
		private LinearLayout itemMainLayout;
	}
}
