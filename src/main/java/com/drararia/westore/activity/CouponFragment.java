/*
 * Lists the coupons on offer, optionally filtered by a shop id, and claims one when its row is
 * tapped. Each time the fragment resumes, a CouponLoader fetches the list into the shared coupons
 * array and tells CouponAdapter to redraw. A tap sends a CouponClaimer with that row's cpns_id,
 * and a successful claim shows a dialog and starts another CouponLoader so the list is fetched
 * again. Both callbacks show the loading dialog when their request is built and hide it at the
 * start of onResponse. The adapter binds each JSON coupon to a recycled row that shows the
 * validity dates, the description and either a fixed amount or a percentage.
 */
package com.drararia.westore.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.ApiClient;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.BaseFragment;
import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;
import app.account.DialogUtil;
import app.model.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 优惠券领取页面
 * 展示店铺优惠券列表，支持领取优惠券功能
 */
public class CouponFragment extends BaseFragment {
    // 布局填充器
    private LayoutInflater inflater;
    // 列表适配器
    private BaseAdapter adapter;
    // 优惠券列表控件
    private ListView listView = null;
    // 日期格式化工具
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");

    // 优惠券数据列表
    private ArrayList<JSONObject> coupons = new ArrayList<>();
    // 店铺ID（从Activity传入）
    private String shopId;
    // 是否需要刷新数据
    private boolean needsRefresh = true;

    /**
     * 初始化页面数据
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The shop id comes from the launching intent; if it is empty, CouponLoader leaves out the
        // storehouse_id parameter.
        super.onCreate(savedInstanceState);
        // 设置页面标题
        titleBar.setTitle("领取优惠券");
        // 获取店铺ID
        shopId = activity.getIntent().getStringExtra("com.drararia.westore.EXTRA_VALUE");
    }

    /**
     * 初始化页面视图和事件监听
     */
    @Override
    public void initView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
        // The inflater is kept so that CouponAdapter.getView can inflate rows later.
        this.inflater = inflater;
        // 加载页面布局
        rootView = inflater.inflate(R.layout.fragment_coupons_list, null);
        // 获取优惠券列表控件
        listView = (ListView) rootView.findViewById(R.id.listview);

        // 初始化适配器
        adapter = new CouponAdapter();
        listView.setAdapter(adapter);

        // 列表项点击事件（领取优惠券）
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes coupons directly, which matches the rows because getCount and
                // getItem read the same list.
                JSONObject coupon = coupons.get(position);
                if(coupon != null) {
                    String cpnsId = coupon.optString("cpns_id");
                    // A coupon without a cpns_id is ignored and no request goes out.
                    if(!TextUtils.isEmpty(cpnsId)) {
                        // 执行领取优惠券请求
                        ApiClient.execute(new ApiTask(), new ApiCallback[]{new CouponClaimer(cpnsId)});
                    }
                }
            }
        });
    }

    /**
     * 页面恢复时加载优惠券列表数据
     */
    @Override
    public void onResume() {
        // This runs on every resume, so coming back to the page always fetches the list again and
        // replaces what was shown.
        super.onResume();
        // 加载优惠券列表API请求
        ApiClient.execute(new ApiTask(), new ApiCallback[]{new CouponLoader()});
    }

    /**
     * 优惠券领取API请求回调
     */
    private class CouponClaimer implements ApiCallback {
        private String cpnsId;

        /**
         * Each claimer carries the id of the tapped coupon into buildRequest.
         */
        public CouponClaimer(String cpnsId) {
            this.cpnsId = cpnsId;
        }

        @Override
        public void onResponse(String response) {
            // This hideLoadingDialog pairs with the showLoadingDialog in buildRequest and runs on every
            // result, including failures.
            hideLoadingDialog
();
            // Any exception, including a reply that cannot be parsed, goes to the catch below and
            // shows the failure dialog.
            try {
                JSONObject json = new JSONObject(response);
                // 校验返回结果是否有效
                if(ApiClient.checkResponse(activity, json)) {
                    // 领取成功提示
                    DialogUtil.showDialog(activity, "领取成功", "", "确定", null, null, false, null);
                    // 重新加载优惠券列表
                    ApiClient.execute(new ApiTask(), new ApiCallback[]{new CouponLoader()});
                }else{
                    // 领取失败提示
                    DialogUtil.showDialog(activity, "领取失败", "", "确定", null, null, false, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // 异常处理（领取失败提示）
                DialogUtil.showDialog(activity, "领取失败", "", "确定", null, null, false, null);
            }
        }

        @Override
        public ApiRequest buildRequest() {
            // The dialog appears when the request is built, and the hideLoadingDialog at the top
            // of onResponse closes it.
            showLoadingDialog
();
            // 构建领取优惠券请求
            return new ApiRequest("mobileapi.member.add_coupon")
                    .addParam("cpns_id", cpnsId);
        }
    }

    /**
     * 优惠券列表加载API请求回调
     */
    private class CouponLoader implements ApiCallback {
        @Override
        public void onResponse(String response) {
            // The dialog is hidden before parsing so that it closes even when the reply fails the
            // check or throws.
            hideLoadingDialog
();
            try {
                JSONObject json = new JSONObject(response);
                // 校验返回结果是否有效
                if(ApiClient.checkResponse(activity, json)) {
                    // 解析优惠券数据
                    JSONArray data = json.optJSONArray("data");
                    // The list is emptied before the data check, so a valid reply with missing or
                    // empty data clears all the rows.
                    coupons.clear();
                    if(data != null && data.length() > 0) {
                        int size = data.length();
                        // 遍历添加优惠券到列表
                        for (int i = 0; i < size; i++) {
                            JSONObject json1 = data.getJSONObject(i);
                            coupons.add(json1);
                        }
                    }
                    // 刷新适配器数据（列表清空时也需通知）
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                // If the reply cannot be parsed as JSON, the rows already shown stay as they were.
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            showLoadingDialog
();
            // 构建优惠券列表请求
            ApiRequest req = new ApiRequest("mobileapi.salescoupon.get_coupon_list");
            // 有店铺ID时添加参数
            if(!TextUtils.isEmpty(shopId)) {
                // Without a shop id the request goes out with no storehouse_id parameter.
                req.addParam("storehouse_id", shopId);
            }
            return req;
        }
    }

    // 优惠券列表项视图持有类
    private class CouponViewHolder {
        private TextView valueTypeView;                 // 优惠金额类型（固定金额）
        private TextView valueView;                     // 优惠金额值
        private TextView discountValueTypeView;         // 折扣类型（百分比折扣）
        private TextView explainView;                   // 优惠券说明
        private TextView timeView;                      // 优惠券有效期
        private LinearLayout mainLayout;                // 列表项主体布局
    }

    // 优惠券列表适配器
    private class CouponAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            // getItem returns the same JSONObject that getCoupon reads from the shared list by
            // position.
            return getCoupon(position);
        }

        @Override
        public int getCount() {
            return coupons.size();
        }

        // 获取指定位置的优惠券数据
        public JSONObject getCoupon(int position) {
            return coupons.get(position);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 复用视图持有类
            CouponViewHolder holder = null;
            // Rows are recycled. A new row inflates its layout and stores a holder in its tag, and
            // a reused row gets that holder back, so any field set below keeps its old value from
            // another coupon unless it is set again.
            if (convertView == null) {
                holder = new CouponViewHolder();
                // 加载列表项布局
                convertView = inflater.inflate(R.layout.item_coupons_list, null);
                // 初始化视图控件
                holder.valueTypeView = (TextView) convertView.findViewById(R.id.ticket_item_value_type);
                holder.valueView = (TextView) convertView.findViewById(R.id.ticket_item_value);
                holder.discountValueTypeView = (TextView) convertView.findViewById(R.id.ticket_item_discount_value_type);
                holder.explainView = (TextView) convertView.findViewById(R.id.ticket_item_explain);
                holder.timeView = (TextView) convertView.findViewById(R.id.ticket_item_time);
                holder.mainLayout = (LinearLayout) convertView.findViewById(R.id.ll_item_main);
                // 绑定视图持有类
                convertView.setTag(holder);
            } else {
                holder = (CouponViewHolder) convertView.getTag();
            }

            // 获取当前位置的优惠券数据
            final JSONObject coupon = getCoupon(position);

            // 计算并设置列表项布局尺寸（宽高等比例缩放）
            ViewGroup.LayoutParams layoutParams = holder.mainLayout.getLayoutParams();
            // The width is the screen width minus 10, passed through dpToPx, and it is worked out
            // again for each row that is bound.
            int width = StringUtils.dpToPx(activity, (float) (AgentApplication.screenWidth - 10));
            layoutParams.width = width;
            // The height keeps a 1014 by 346 ratio, so a width of 1000 gives 1000 / 1014 * 346,
            // about 341.2, which is cut to 341.
            layoutParams.height = (int) (((double) width / 1014) * 346);
            holder.mainLayout.setLayoutParams(layoutParams);

            // 填充列表项数据
            if(coupon != null) {
                // optJSONObject gives null when the key is absent, so the date text is only set
                // when a time object exists.
                JSONObject time = coupon.optJSONObject("time");
                if(time != null) {
                    // 设置优惠券有效期
                    Long endTime = time.optLong("to_time") * 1000;
                    Long beginTime = time.optLong("from_time") * 1000;

                    Date date = new Date(endTime);
                    Date beginDate = new Date(beginTime);
                    // The text shows the begin date, a dash, then the end date, each formatted as
                    // year.month.day.
                    holder.timeView.setText(dateFormat.format(beginDate) + "-" + dateFormat.format(date));
                }

                JSONObject ruleInfo = coupon.optJSONObject("rule_info");
                // The description, the amount and the background are only set when rule_info
                // exists.
                if(ruleInfo != null) {
                    // 设置优惠券说明
                    holder.explainView.setText(ruleInfo.optString("description"));

                    // 处理优惠券折扣类型（固定金额/百分比）
                    String discountType = ruleInfo.optString("discount_type");
                    String where = ruleInfo.optString("where");
                    // The value is made visible on each bind because the fallback branch may have
                    // hidden it on a recycled row.
                    holder.valueView.setVisibility(View.VISIBLE);
                    // Only the matching unit label is shown and the other is hidden, so a recycled
                    // row never shows both labels.
                    if("byfixed".equals(discountType)) {
                        // 固定金额显示
                        holder.valueTypeView.setVisibility(View.VISIBLE);
                        holder.discountValueTypeView.setVisibility(View.GONE);
                        holder.valueView.setText(ruleInfo.optString("discount_value"));
                    } else if("topercent".equals(discountType)) {
                        // 百分比折扣显示
                        holder.discountValueTypeView.setVisibility(View.VISIBLE);
                        holder.valueTypeView.setVisibility(View.GONE);
                        // The percent value is divided by 10 for display, so 85 shows as 8.5; a
                        // missing value gives NaN, which is shown as that text.
                        holder.valueView.setText(String.valueOf(ruleInfo.optDouble("discount_value") / 10));
                    } else {
                        // 其他类型隐藏金额
                        holder.valueView.setVisibility(View.INVISIBLE);
                    }

                    // 设置优惠券背景（根据是否已领取）
                    if(ruleInfo.optBoolean("has")) {
                        holder.mainLayout.setBackgroundResource(R.drawable.app_youhui_wd);
                    } else {
                        holder.mainLayout.setBackgroundResource(R.drawable.app_youhui_wd);
                    }
                }
            }
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // The position is also used as the id.
            return position;
        }
    }
}
