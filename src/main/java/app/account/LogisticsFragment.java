/*
 * Shows the shipment tracking for one order, whose id comes from the hosting activity's intent.
 * initView builds a list whose header holds the carrier and waybill labels, then starts a
 * LogisticsTask that fetches the tracking data. The root view stays hidden until the response
 * contains an order object. At that point the header text is set through the handler, and the
 * tracking entries are copied in reverse into routeItems, which RouteAdapter reads to draw a
 * timeline. routeItems is shared between the task and the adapter, so the adapter must be notified
 * after every change to it.
 */
package app.account;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.ApiClient;
import com.drararia.westore.BaseFragment;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class LogisticsFragment extends BaseFragment {
    private TextView companyNameView, waybillNoView;
    private ListView listView;
    private ListView moreLogisticsList;
    private BaseAdapter adapter;
    private final int MSG_LOGISTICS = 0x100;
    /**
     * Tracking rows in display order, the reverse of the server's array order. getCount and
     * getView read this list directly, so any change to it must be followed by
     * adapter.notifyDataSetChanged().
     */
    private List<JSONObject> routeItems = new ArrayList<JSONObject>();
    private String orderId;
    private LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleBar.setTitle(R.string.account_logitics_info_title);
        // Read once at creation and passed unchanged to LogisticsTask as the order_id parameter.
        orderId = activity.getIntent().getStringExtra("orderId");
    }

    @Override
    public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_logistics_main, null);
        // Hidden so the empty layout is never shown. Only a response holding an order object makes
        // it visible, so an empty or rejected response leaves the screen blank.
        rootView.setVisibility(View.GONE);
        listView = (ListView) findViewById(android.R.id.list);
        moreLogisticsList = (ListView) findViewById(R.id.lv_more_logistics);
        companyNameView = (TextView) findViewById(R.id.account_logistics_name);
        waybillNoView = (TextView) findViewById(R.id.account_logistics_id);
        LinearLayout topLayout = (LinearLayout) findViewById(R.id.account_logistics_top);

        ApiClient.prepareView(topLayout);
        // ListView header views need AbsListView.LayoutParams, so the width and height of the
        // layout's existing params are copied into that type before the header is added.
        topLayout.setLayoutParams(new AbsListView.LayoutParams(topLayout.getLayoutParams()));
        // Passing false makes the header non-selectable. Positions given to getView do not count
        // the header, so adapter position 0 is the first tracking row.
        listView.addHeaderView(topLayout, null, false);
        adapter = new RouteAdapter();
        listView.setAdapter(adapter);

        ApiTask apiTask = new ApiTask();
        // LogisticsTask both builds the request, showing the loading dialog, and handles the
        // reply.
        ApiClient.execute(apiTask, new ApiCallback[]{new LogisticsTask(orderId)});

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

    }

    /**
     * Fills the header labels from the order object sent by LogisticsTask. optString yields an
     * empty string for a missing key, in which case the labels show only their prefixes.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LOGISTICS: {
                    JSONObject obj = (JSONObject) msg.obj;
                    companyNameView.setText("快递公司：" + obj.optString("dlycorp_name"));
                    waybillNoView.setText("运单编号：" + obj.optString("logi_no"));
                    break;
                }
            }
        }
    };

    private class LogisticsTask implements ApiCallback {
        private String orderId;

        public LogisticsTask(String orderId) {
            this.orderId = orderId;
        }

        @Override
        public void onResponse(String response) {
            // Pairs with showLoadingDialog in buildRequest, so the dialog closes whatever the
            // outcome, including a parse failure below.
            hideLoadingDialog();
            try {
                JSONObject jsonResponse = new JSONObject(response);
                if (ApiClient.checkResponse(activity, jsonResponse)) {
                    JSONArray data = jsonResponse.optJSONArray("data");
                    // Only the first element of data is used. A missing or empty array stops here
                    // and leaves the view hidden.
                    if (data == null || data.length() <= 0)
                        return;

                    JSONObject orderObj = data.optJSONObject(0);
                    if (orderObj != null) {
                        rootView.setVisibility(View.VISIBLE);
                        Message msg = new Message();
                        msg.what = MSG_LOGISTICS;
                        msg.obj = orderObj;
                        // The header labels change when the handler processes this message, which
                        // is independent of the list update that follows.
                        handler.sendMessage(msg);
                        JSONArray trackingsObj = orderObj.optJSONArray("logi");
                        if (trackingsObj == null || trackingsObj.length() <= 0)
                            return;
                        // add the tracking entries in reverse order
                        for (int i = trackingsObj.length() - 1; i >= 0; i--) {
                            // With a logi array [a, b, c] the loop adds c, b, a. Row c is then
                            // position 0 and gets the arrive icon, and row a is the last row with
                            // no bottom line.
                            routeItems.add(trackingsObj.optJSONObject(i));
                        }
                        // Makes the ListView reread getCount and redraw with the new rows.
                        adapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
                // Failures are only printed, so the screen stays in whatever state it reached
                // before the exception.
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            showLoadingDialog();
            ApiRequest apiRequest = new ApiRequest("mobileapi.express.order_exp");
            apiRequest.addParam("order_id", orderId);
            return apiRequest;
        }
    }

    /**
     * Draws each routeItems entry as a timeline row: an icon, connecting lines, and three texts
     * taken from the keys AcceptStation, AcceptTime and notes.
     */
    @SuppressLint("ResourceAsColor")
    public class RouteAdapter extends BaseAdapter {

        @Override
        public Object getItem(int i) {
            return getItemAt(i);
        }

        @Override
        public int getCount() {
            return routeItems.size();
        }

        public JSONObject getItemAt(int i) {
            return routeItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @SuppressLint({"ResourceAsColor", "InflateParams"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are looked up once per inflated row and kept in the tag, so recycled rows skip
            // findViewById.
            RouteViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_route_item, null);
                holder = new RouteViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.iv_route_icon);
                holder.topLine = (View) convertView.findViewById(R.id.icon_top_line);
                holder.bottomLine = (View) convertView.findViewById(R.id.icon_bottom_line);
                holder.bottomLayout = (LinearLayout) convertView.findViewById(R.id.ll_bottom_line);
                holder.infoView = (TextView) convertView.findViewById(R.id.tv_route_info);
                holder.infoView.setAutoLinkMask(Linkify.ALL);
                holder.timeView = (TextView) convertView.findViewById(R.id.tv_route_time);
                holder.addressView = (TextView) convertView.findViewById(R.id.tv_route_address);
                convertView.setTag(holder);
            } else {
                holder = (RouteViewHolder) convertView.getTag();
            }

            JSONObject jsonObject = getItemAt(position);
            // Every bind resets the colors to grey, because a recycled row may still carry the red
            // colors of position 0.
            holder.infoView.setTextColor(Color.parseColor("#999999"));
            holder.timeView.setTextColor(Color.parseColor("#999999"));
            holder.addressView.setTextColor(Color.parseColor("#999999"));
            // The first-row test comes before the last-row test, so a single-row list is drawn as
            // a first row: arrive icon, no top line, bottom line still visible.
            if (position == 0) {
                holder.iconView.setImageDrawable(activity.getResources().getDrawable(R.drawable.logistics_track_arrive));
                holder.topLine.setVisibility(View.INVISIBLE);
                holder.bottomLine.setVisibility(View.VISIBLE);
                holder.bottomLayout.setVisibility(View.VISIBLE);
                holder.infoView.setTextColor(Color.parseColor("#f04641"));
                holder.timeView.setTextColor(Color.parseColor("#f04641"));
                holder.addressView.setTextColor(Color.parseColor("#f04641"));

            } else if (position == routeItems.size() - 1) {
                // On the last row the bottom line and its layout are hidden so the timeline ends
                // at this point.
                holder.iconView.setImageDrawable(activity.getResources().getDrawable(R.drawable.logistics_track_point));
                holder.bottomLine.setVisibility(View.INVISIBLE);
                holder.bottomLayout.setVisibility(View.INVISIBLE);
                holder.topLine.setVisibility(View.VISIBLE);
            } else {
                // Middle rows show both lines. Each branch sets every visibility, so a recycled
                // row never keeps another branch's state.
                holder.iconView.setImageDrawable(activity.getResources().getDrawable(R.drawable.logistics_track_point));
                holder.topLine.setVisibility(View.VISIBLE);
                holder.bottomLine.setVisibility(View.VISIBLE);
                holder.bottomLayout.setVisibility(View.VISIBLE);
            }
            // Missing keys become empty strings through optString.
            holder.infoView.setText(jsonObject.optString("AcceptStation"));
            holder.timeView.setText(jsonObject.optString("AcceptTime"));
            holder.addressView.setText(jsonObject.optString("notes"));
            return convertView;
        }

        private class RouteViewHolder {
            private ImageView iconView;
            private View topLine;
            private View bottomLine;
            private LinearLayout bottomLayout;
            private TextView infoView, timeView, addressView;
        }
    }
}
