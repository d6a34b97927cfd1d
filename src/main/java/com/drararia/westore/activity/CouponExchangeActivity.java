/*
 * A screen that lists coupons the user can buy with points, lets them exchange one, and returns a
 * coupon result to the screen that opened it. initData reads the launch intent into oldCouponCode,
 * isFastBuy, storehouseId and showUnusable. initView wires the list, the three filter tabs and the
 * back button, then starts the first load by clicking the unused tab in code. Each load goes
 * through loadCoupons, which clears the shared couponList and runs LoadCouponsCallback; its
 * response fills the list and refreshes CouponAdapter. Leaving by the back button or back key sets
 * couponResultData as the result, but only when it is not empty.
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
import android.view.ViewGroup;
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

/**
 * 积分商城
 *
 */
public class CouponExchangeActivity extends com.drararia.westore.BaseFragment {

    /**
     * Rows as returned by the server, in server order. loadCoupons clears it and
     * LoadCouponsCallback appends to it; CouponAdapter reads it by position.
     */
    private ArrayList<JSONObject> couponList = new ArrayList<JSONObject>();
    private BaseAdapter adapter;
    private LayoutInflater layoutInflater;
    private PullToRefreshListView listView;
    /**
     * loadCoupons sets this to page + 1. Every call in this class passes page 0, so it is always 1
     * after a call.
     */
    private int pageNum;
    /**
     * The load task that is currently running or last run. loadCoupons checks it so that a second
     * load is not started while one is still running.
     */
    private ApiTask loadTask;
    /**
     * Used with two meanings: a boolean flag in the launch intent, and the key for the JSON string
     * put into the result intent.
     */
    private static final String EXTRA_REQUEST_DATA = "com.drararia.westore.EXTRA_DATA";
    private static final String COUPON_DATA = "com.drararia.westore.COUPON_DATA";
    /**
     * Also used with two meanings: it holds the storehouse id in the launch intent, and it carries
     * the boolean true in the result intent.
     */
    private static final String EXTRA_REQUEST_VALUE = "com.drararia.westore.EXTRA_VALUE";
    private EditText couponInput;
    private String couponValue;
    /**
     * -1 means no row is selected. It is reset on every first-page load and after a successful
     * add-coupon call.
     */
    private int selectedCouponPos = -1;
    private boolean showUnusable = false;
    private String oldCouponCode;
    /**
     * Starts true. getView sets it to false the first time it draws a row whose memc_code equals
     * oldCouponCode.
     */
    private boolean firstLoad = true;
    // 快速购买标志位
    private String isFastBuy;
    /**
     * A JSON string set by AddCouponCallback and cleared by UseCouponCallback. It is returned to
     * the caller only when it is not empty.
     */
    private String couponResultData;
    private String storehouseId = "";
    // 记录当前的筛选状态
    private String filterStatus = "unused";

    /**
     * A loading view that is hidden in initView. It is shown while a coupon list request is built
     * and hidden again when the response arrives.
     */
    private RelativeLayout loadView = null;
    private AlertDialog exchangeDialog = null;
    private TextView noUseText;
    private TextView useText;
    private TextView overtimeText;
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");

    private RelativeLayout useLayout, noUseLayout, overdateLayout;


    @Override
    public void initData(Bundle savedInstanceState) {
        // titleBar and activity come from the base fragment; the super call is made first so that
        // both exist before they are used here.
        super.initData(savedInstanceState);
        titleBar.setTitle(R.string.integral_shop);
        titleBar.setShowRightButton(true);
        Intent data = activity.getIntent();
        showUnusable = data.getBooleanExtra(EXTRA_REQUEST_DATA, false);
        String coupon = data.getStringExtra(COUPON_DATA);
        // 仓库id
        storehouseId = data.getStringExtra(EXTRA_REQUEST_VALUE);
        // The coupon extra has the form "code&fastbuy". For example, "A1&1" gives an oldCouponCode
        // of "A1" and an isFastBuy of "1". A code ending in "null", as in "null&0", becomes an
        // empty string. If there is no "&" in the value, both fields stay null.
        if (coupon != null && coupon.contains("&")) {
            oldCouponCode = coupon.split("&")[0];
            if (oldCouponCode.endsWith("null")) {
                oldCouponCode = "";
            }
            // The limit -1 keeps a trailing empty part. So "A1&" gives an isFastBuy of "", whereas
            // a plain split would return only one element and index 1 would throw.
            isFastBuy = coupon.split("&", -1)[1];
        }
    }

    @Override
    public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutInflater = inflater;
        // The layout is inflated without a parent. rootView must be set before findViewById, which
        // the calls below use to look up their views.
        rootView = inflater.inflate(R.layout.fragment_integral_shop, null);
        listView = (PullToRefreshListView) findViewById(android.R.id.list);
        adapter = new CouponAdapter();

        noUseText = (TextView) findViewById(R.id.ticket_nouse);
        useText = (TextView) findViewById(R.id.ticket_use);
        overtimeText = (TextView) findViewById(R.id.ticket_overtime);

        loadView = (RelativeLayout) findViewById(R.id.load_view);
        // Hidden at first; LoadCouponsCallback toggles it around each request.
        loadView.setVisibility(View.GONE);

        ((ListView) listView.getRefreshableView()).setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh passes isRefresh false, so no loading dialog is shown and
                // listView.startRefreshing() runs.
                loadCoupons(0, false);
            }

            // Left empty: loads always ask for the first page, so there is nothing more to append.
            @Override
            public void onLoadMore() {
            }
        });
        // The list shows this view when the adapter has no rows, for example after loadCoupons
        // clears the list and before a response arrives.
        View emptyView = this.layoutInflater.inflate(R.layout.my_tickert_empty, null);
        ((ListView) listView.getRefreshableView()).setEmptyView(emptyView);

        titleBar.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the same result logic as onKeyDown, so the title-bar back button and the
                // hardware back key behave the same way.
                if (!TextUtils.isEmpty(couponResultData)) {
                    Intent data = new Intent();
                    data.putExtra(EXTRA_REQUEST_DATA, couponResultData);
                    data.putExtra(EXTRA_REQUEST_VALUE, true);
                    activity.setResult(Activity.RESULT_OK, data);
                }
                activity.finish();
            }
        });

        useLayout = (RelativeLayout) this.findViewById(R.id.use);
        noUseLayout = (RelativeLayout) this.findViewById(R.id.no_use);
        overdateLayout = (RelativeLayout) this.findViewById(R.id.overdate);

        useLayout.setOnClickListener(filterClickListener);
        noUseLayout.setOnClickListener(filterClickListener);
        overdateLayout.setOnClickListener(filterClickListener);
        // Calling the listener directly selects the unused tab and starts the first load, with the
        // loading dialog shown.
        filterClickListener.onClick(noUseLayout);
    }

    /**
     * This is created as a field initializer, so it already exists when initView attaches it to
     * the tabs. It sets filterStatus, marks the chosen tab purple and the other two black, and
     * reloads the first page. filterStatus is not sent to the server; getView only uses it to
     * choose the row background.
     */
    private View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == useLayout) {
                filterStatus = "isused";
                useText.setTextColor(Color.parseColor("#6A337B"));
                noUseText.setTextColor(Color.parseColor("#000000"));
                overtimeText.setTextColor(Color.parseColor("#000000"));

            } else if (v == noUseLayout) {
                filterStatus = "unused";
                useText.setTextColor(Color.parseColor("#000000"));
                noUseText.setTextColor(Color.parseColor("#6A337B"));
                overtimeText.setTextColor(Color.parseColor("#000000"));
            } else if (v == overdateLayout) {
                filterStatus = "overtime";
                useText.setTextColor(Color.parseColor("#000000"));
                noUseText.setTextColor(Color.parseColor("#000000"));
                overtimeText.setTextColor(Color.parseColor("#6A337B"));
            }
            showLoadingDialog();

            loadCoupons(0, true);

        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, including right after initView's first load. If that load is
        // still running, the list is cleared but the request is skipped, and the running request
        // then refills the list.
        loadCoupons(0, true);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The result uses RESULT_OK, with couponResultData and the flag true. It is set only
            // when couponResultData is not empty; otherwise the screen finishes without setting a
            // result here.
            if (!TextUtils.isEmpty(couponResultData)) {
                Intent data = new Intent();
                data.putExtra(EXTRA_REQUEST_DATA, couponResultData);
                data.putExtra(EXTRA_REQUEST_VALUE, true);
                activity.setResult(Activity.RESULT_OK, data);
            }
            activity.finish();

            // The screen has already finished, so returning false skips the base class handling of
            // the back key.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Caches the views of one row so that a recycled row skips the findViewById lookups. It is
     * stored as the tag of the row view.
     */
    private class ViewHolder {

        private LinearLayout exchangeButton;
        private TextView tagView;
        private TextView discountValueTypeView;
        private LinearLayout conditionLayout;
        private TextView conditionView;
        private LinearLayout itemMainLayout;

        private TextView valueView;
        private TextView valueTypeView;
        private ImageView titleView;
        private TextView explainView;
        private TextView integralView;
        private TextView timeView;

    }

    private class CouponAdapter extends BaseAdapter {
        @Override
        public int getCount() {

            return couponList.size();
        }

        public JSONObject getItemAt(int position) {
            return couponList.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row and fills a new holder only when convertView is null; otherwise it
            // reuses the holder stored in the tag. Fields are overwritten on every call, but the
            // views this call does not touch keep whatever a recycled row last had.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.item_integral_coupons_list, null);
                holder.valueTypeView = (TextView) convertView.findViewById(R.id.ticket_item_value_type);
                holder.valueView = (TextView) convertView.findViewById(R.id.ticket_item_value);
                holder.discountValueTypeView = (TextView) convertView.findViewById(R.id.ticket_item_discount_value_type);
                holder.explainView = (TextView) convertView.findViewById(R.id.ticket_item_explain);
                holder.timeView = (TextView) convertView.findViewById(R.id.ticket_item_time);
                holder.conditionView = (TextView) convertView.findViewById(R.id.ticket_item_condition);
                holder.integralView = (TextView) convertView.findViewById(R.id.integral);
                holder.exchangeButton = (LinearLayout) convertView.findViewById(R.id.exchange_btn);
                holder.conditionLayout = (LinearLayout) convertView.findViewById(R.id.ll_condition);
                holder.itemMainLayout = (LinearLayout) convertView.findViewById(R.id.ll_item_main);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            JSONObject item = getItemAt(position);

            if (item.optString("memc_code").equals(oldCouponCode) && firstLoad) {
                firstLoad = false;
            }
            // The coupon id is stored on the row layout and captured by the exchange button's
            // listener, so each button exchanges its own row's coupon.
            final String cpnsId = item.optString("cpns_id");
            holder.itemMainLayout.setTag(cpnsId);
            if (item != null) {

                holder.explainView.setText(item.optString("cpns_name"));
                // The point cost is shown with the "熊豆" unit appended.
                holder.integralView.setText(item.optString("cpns_point") + "熊豆");

                JSONObject serial = item.optJSONObject("time");
                holder.exchangeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View paramAnonymousView) {
                        // Each click runs a new ApiTask, separate from loadTask, so an exchange is
                        // not blocked by a load that is still running.
                        ApiClient.execute(new ApiTask(), new ApiCallback[]{new ExchangeCallback(cpnsId)});
                    }
                });
                if (serial != null) {
                    // The server times are in seconds and are multiplied by 1000 to get the
                    // milliseconds that Date expects. For example, 1000 seconds becomes 1000000
                    // ms. wordFromSerialValue holds to_time, which is the end of the range, and
                    // wordToSerialValue holds from_time, which is the start.
                    final Long wordFromSerialValue = serial.optLong("to_time") * 1000;
                    final Long wordToSerialValue = serial.optLong("from_time") * 1000;
                    Date toDate = new Date(wordFromSerialValue);
                    Date fromDate = new Date(wordToSerialValue);
                    // The range is shown as start-end, each end in the yyyy.MM.dd HH:mm pattern.
                    holder.timeView.setText("有效期：" + dateFormat.format(fromDate) + "-"
                            + dateFormat.format(toDate));
                    String discountType = serial.optString("discount_type");
                    int where = 0;
                    // optInt does not throw; a missing or non-numeric "where" gives 0.
                    try {
                        where = serial.optInt("where");
                    } catch (Exception e1) {
                        where = 0;
                    }

                    // Both branches show the same description. A non-zero "where" also forces the
                    // condition view to be visible. With 0, the visibility is left as the layout
                    // or a recycled row set it.
                    if (where == 0) {
                        holder.conditionView.setText(String.valueOf(serial.optString("description")));
                    } else {
                        holder.conditionView.setVisibility(View.VISIBLE);
                        holder.conditionView.setText(String.valueOf(serial.optString("description")));
                    }
                    // A "byfixed" value is shown as received and uses the fixed-amount label. A
                    // "topercent" value is divided by 10 and uses the discount label, so 85 is
                    // shown as "8.5". Any other type hides the number but leaves both labels
                    // unchanged.
                    if ("byfixed".equals(discountType)) {

                        holder.valueTypeView.setVisibility(View.VISIBLE);
                        holder.discountValueTypeView.setVisibility(View.GONE);
                        holder.valueView.setVisibility(View.VISIBLE);
                        holder.valueView.setText(serial.optString("discount_value"));
                    } else if ("topercent".equals(discountType)) {
                        holder.discountValueTypeView.setVisibility(View.VISIBLE);
                        holder.valueTypeView.setVisibility(View.GONE);
                        holder.valueView.setVisibility(View.VISIBLE);
                        holder.valueView.setText(String.valueOf(serial.optDouble("discount_value") / 10));
                    } else {
                        holder.valueView.setVisibility(View.INVISIBLE);
                    }
                    // 筛选修改背景
                    if (filterStatus.equals("overtime")) {
                        holder.conditionLayout.setBackgroundResource(R.drawable.greymap);
                    } else if (filterStatus.equals("isused")) {
                        holder.conditionLayout.setBackgroundResource(R.drawable.yellowmap);
                    } else if (filterStatus.equals("unused")) {
                        holder.conditionLayout.setBackgroundResource(R.drawable.yellowmap);
                    }
                }
            }
            return convertView;
        }
    }

    /**
     * Callback for one coupon-list load. isRefresh decides whether buildRequest shows the loading
     * dialog.
     */
    private class LoadCouponsCallback implements ApiCallback {
        private boolean isRefresh;

        public LoadCouponsCallback(boolean refresh) {
            this.isRefresh = refresh;
        }

        @Override
        public ApiRequest buildRequest() {
            // The visibility change is posted to the UI thread with runOnUiThread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadView != null && loadView.getVisibility() == View.GONE) {
                        loadView.setVisibility(View.VISIBLE);
                    }
                }
            });
            // A false value means the pull-to-refresh header is already showing, so no dialog is
            // needed.
            if (isRefresh) {
                showLoadingDialog();
            }

            // The request carries no page or filter parameters; the whole list comes back in one
            // response.
            return new ApiRequest("mobileapi.member.coupon_exchange");
        }

        @Override
        public void onResponse(String response) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadView != null && loadView.getVisibility() == View.VISIBLE) {
                        loadView.setVisibility(View.GONE);
                    }
                }
            });
            // The dialog and the refresh header are cleared before parsing, so they go away even
            // when the response is rejected or fails to parse.
            hideLoadingDialog();
            listView.onRefreshComplete();
            JSONObject jsonObject;

            try {
                jsonObject = new JSONObject(response);
                // checkResponse decides whether the response counts as a success; when it does
                // not, the list stays empty, as loadCoupons left it.
                if (ApiClient.checkResponse(activity, jsonObject)) {
                    // If the data object is missing, the next line throws; the exception is caught
                    // below and only its stack trace is printed.
                    JSONObject data = ((JSONObject) jsonObject).optJSONObject("data");
                    final JSONArray coupons = data.optJSONArray("couponList");
                    // With an empty or missing array, notifyDataSetChanged is skipped and the list
                    // keeps the empty state left by loadCoupons.
                    if (coupons != null && coupons.length() > 0) {
                        final int count = coupons.length();
                        for (int i = 0; i < count; ++i) {
                            final JSONObject coupon = coupons.getJSONObject(i);
                            // Appending is enough here because loadCoupons already cleared the
                            // list for this first-page load.
                            couponList.add(coupon);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Exchanges one coupon, identified by its cpns_id, for points. On success it shows a toast,
     * closes exchangeDialog if it is showing, and reloads the list.
     */
    private class ExchangeCallback implements ApiCallback {
        private String couponId;

        public ExchangeCallback(String paramID) {
            this.couponId = paramID;
        }

        @Override
        public ApiRequest buildRequest() {
            showLoadingDialog();
            return new ApiRequest("mobileapi.member.exchange").addParam("cpns_id", this.couponId);
        }

        @Override
        public void onResponse(String response) {
            hideLoadingDialog();
            // The refresh header is also cleared here, in case a pull-to-refresh was in progress
            // when the exchange finished.
            listView.onRefreshComplete();
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (ApiClient.checkResponse(activity, jsonObject)) {
                    Toast.makeText(activity, "兑换成功", Toast.LENGTH_LONG).show();
                    if (exchangeDialog != null && exchangeDialog.isShowing()) {
                        exchangeDialog.dismiss();
                    }
                    // Reloading with isRefresh true clears the list and shows the loading dialog
                    // while it is fetched again.
                    loadCoupons(0, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Sends the cart add_coupon request with the coupon set to the text "null" and the given code
     * as old_coupon. On success it stores the returned data as couponResultData, which a back
     * press then returns to the caller.
     */
    private class AddCouponCallback implements ApiCallback {
        private String couponCode;

        public AddCouponCallback(String couponCode) {
            this.couponCode = couponCode;
        }

        @Override
        public void onResponse(String response) {
            hideLoadingDialog();
            try {
                JSONObject jsonObject = new JSONObject(response);
                // The extra false is passed through to checkResponse; its effect there is not part
                // of this class.
                if (ApiClient.checkResponse(activity, jsonObject, false)) {
                    couponResultData = jsonObject.optJSONObject("data").toString();
                    selectedCouponPos = -1;
                    adapter.notifyDataSetChanged();
                }
            } catch (JSONException jsonE) {
                jsonE.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            showLoadingDialog();
            ApiRequest request = new ApiRequest("mobileapi.cart.add_coupon");
            // The literal "null" is sent as the new coupon, beside the code given in old_coupon.
            request.addParam("coupon", "null");
            request.addParam("old_coupon", this.couponCode);
            if (!TextUtils.isEmpty(storehouseId)) {
                request.addParam("storehouse_id", storehouseId);
            }
            // isFastBuy is taken from the launch intent and may be null or empty if the coupon
            // extra had no "&" or nothing after it.
            return request.addParam("isfastbuy", isFastBuy);
        }
    }

    /**
     * Applies a coupon to the cart through the same add_coupon request. oldCouponCode is sent as
     * old_coupon and storehouseId as storehouse_id, each only when it is not empty. On success the
     * screen finishes, with the returned data as its result.
     */
    private class UseCouponCallback implements ApiCallback {
        private String couponCode;

        public UseCouponCallback(String couponCode) {
            this.couponCode = couponCode;
        }

        @Override
        public ApiRequest buildRequest() {
            showLoadingDialog();
            ApiRequest request = new ApiRequest("mobileapi.cart.add_coupon");
            if (!TextUtils.isEmpty(oldCouponCode)) {
                request.addParam("old_coupon", oldCouponCode);
            }
            if (!TextUtils.isEmpty(storehouseId)) {
                request.addParam("storehouse_id", storehouseId);
            }
            return request.addParam("coupon", this.couponCode)
                    .addParam("isfastbuy", isFastBuy);
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (ApiClient.checkResponse(activity, jsonObject)) {
                    // Cleared so that a later back press cannot return an older add-coupon result.
                    couponResultData = "";
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("com.drararia.westore.EXTRA_DATA",
                            jsonObject.optJSONObject("data").toString());
                    activity.setResult(Activity.RESULT_OK, resultIntent);
                    activity.finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The dialog is hidden after the try block, so it also closes when the response fails
            // to parse or is rejected.
            hideLoadingDialog();
        }
    }

    private void loadCoupons(int page, boolean isRefresh) {
        // Page 0 gives a pageNum of 1, which clears the list and the selection. Every caller
        // passes 0, so every load starts from an empty list.
        pageNum = page + 1;
        if (pageNum == 1) {
            couponList.clear();
            adapter.notifyDataSetChanged();
            // The pull-to-refresh path passes false and shows the header. The other paths pass
            // true and rely on the loading dialog instead.
            if (!isRefresh) {
                listView.startRefreshing();
            }
            selectedCouponPos = -1;
        }

        // a load that is still running is not started again
        if (null != loadTask && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        // The new task is stored so that the check above can see it the next time this method is
        // called.
        loadTask = new ApiTask();
        ApiClient.execute(loadTask, new ApiCallback[]{new LoadCouponsCallback(isRefresh)});
    }

    @Override
    public void onClick(View v) {
        // Delegates to the base class. The switch has no cases, so no view id is handled here.
        super.onClick(v);

        switch (v.getId()) {

        }
    }
}
