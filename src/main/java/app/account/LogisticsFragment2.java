/*
 * Shows the shipping status of one order, whose id comes from the "orderId" intent extra. initView
 * wires the views and both adapters, then starts a single API call whose callback builds the
 * "mobileapi.express.order_exp" request. On a valid response the size of the "data" array picks
 * the layout. One package fills trackItems, a flat list of route rows followed by goods rows,
 * which LogisticsTrackAdapter draws under a fixed header. Several packages fill groups, one
 * LogisticsGroup per package, which ExpandableLogisticsAdapter draws as headers with route entries
 * as children. Both adapters read these shared lists and the stored inflater on each bind, and
 * each change to a list is followed by notifyDataSetChanged.
 */
package app.account;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.drararia.westore.BaseFragment;
import com.drararia.westore.ApiClient;
import com.ichengsi.kutexiong.R;
import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;
import goodsdata.LogisticsGroup;
import app.model.StringUtils;

/**
 * 物流信息
 *
 */
@SuppressLint("ResourceAsColor")
public class LogisticsFragment2 extends BaseFragment {

	/**
	 * Container for the one-package view, made visible only when the response holds exactly one
	 * package and hidden when it holds several.
	 */
	private LinearLayout singleLayout;

	/**
	 * Header line of the single package: carrier name and tracking number, a fixed
	 * overseas-package label, or the package's error message.
	 */
	private TextView nameText;

	/**
	 * Gets the AcceptStation text of the first route entry of the single package.
	 */
	private TextView idText;

	/**
	 * Its text is replaced with a no-information title when the single package has no route
	 * entries.
	 */
	private TextView infoTitleText;

	/**
	 * Gets the first route entry's AcceptTime, cut to at most its first 10 characters.
	 */
	private TextView timeText;

	private ListView listView;

	/**
	 * Kept from initView so both adapters can inflate row layouts later, long after initView has
	 * returned.
	 */
	private LayoutInflater inflater;

	/**
	 * Read from the activity intent in onCreate and passed to the request callback in initView.
	 */
	private String orderId;

	private ExpandableListView expandListView;

	private ExpandableLogisticsAdapter groupAdapter;

	private BaseAdapter trackAdapter;

	private final int maxItems = 256;

	/**
	 * Rows of the single-package list. Each map holds "type", which is ITEM_TYPE_ROUTE or
	 * ITEM_TYPE_GOODS, and "value", the JSONObject to show. All route rows come before all goods
	 * rows, and getView relies on that order to find the last route.
	 */
	private List<HashMap<String, Object>> trackItems = new ArrayList<HashMap<String, Object>>();

	/**
	 * One entry per package in the multi-package case, and its index is the group position in
	 * expandListView.
	 */
	private List<LogisticsGroup> groups = new ArrayList<LogisticsGroup>();

	private DisplayImageOptions imageOptions = null;

	private View loadingView = null;

	private View messageView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		titleBar.setTitle(R.string.account_logitics_info_title);

		// Read once here, before initView runs and hands it to OrderLogisticsCallback.
		orderId = activity.getIntent().getStringExtra("orderId");

		// Goods images show the avatar drawable while loading, for an empty URL and on failure.
		// They are cached in memory and on disk and decoded as RGB_565.
		imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.account_avatar).showImageForEmptyUri(R.drawable.account_avatar).showImageOnFail(R.drawable.account_avatar).imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.fragment_logistics_main, null);

		// List for the single package, whose top block of the layout is added as its header below.
		listView = (ListView) findViewById(android.R.id.list);

		// List for the multi-package case, shown instead of singleLayout when the response holds
		// more than one package.
		expandListView = (ExpandableListView) findViewById(R.id.lv_more_logistics);

		nameText = (TextView) findViewById(R.id.account_logistics_name);
		idText = (TextView) findViewById(R.id.account_logistics_id);
		infoTitleText = (TextView) findViewById(R.id.account_logistics_info_title);
		timeText = (TextView) findViewById(R.id.account_logistics_time);
		singleLayout = (LinearLayout) findViewById(R.id.ll_single_logistics);

		// 调整headerView的大小
		LinearLayout logisticsTopLayout = (LinearLayout) findViewById(R.id.account_logistics_top);

		loadingView = rootView.findViewById(R.id.load_view);
		messageView = rootView.findViewById(R.id.ll_msg_main);
		// Hidden until a response with at least one package arrives. onResponse then makes it
		// visible in both branches.
		messageView.setVisibility(View.GONE);

		ApiClient.prepareView(logisticsTopLayout);

		// ListView requires header views to carry AbsListView.LayoutParams. The params are copied
		// from the existing ones, so the size set by prepareView just above is kept; swapping
		// these two calls would lose that sizing.
		logisticsTopLayout.setLayoutParams(new AbsListView.LayoutParams(logisticsTopLayout.getLayoutParams()));
		// Added with no data object and as not selectable. The positions LogisticsTrackAdapter
		// receives index trackItems only and do not count this header.
		listView.addHeaderView(logisticsTopLayout, null, false);

		trackAdapter = new LogisticsTrackAdapter();
		listView.setAdapter(trackAdapter);

		groupAdapter = new ExpandableLogisticsAdapter();

		expandListView.setAdapter(groupAdapter);

		// Keeps at most one package open: expanding group 2 of 4 collapses groups 0, 1 and 3, and
		// the expanded group itself is skipped.
		expandListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {

				for (int i = 0; i < groupAdapter.getGroupCount(); i++) {
					if (groupPosition != i) {// 关闭其他分组
						expandListView.collapseGroup(i);
					}
				}

			}
		});

		// Starts the only request of this screen. The callback's buildRequest and onResponse are
		// invoked through ApiClient after all views and adapters above are ready.
		ApiClient.execute(new ApiTask(), new ApiCallback[] { new OrderLogisticsCallback(orderId) });

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

	}

	/**
	 * Builds the order tracking request and turns its JSON reply into rows for one of the two
	 * lists, using the fragment's shared views, lists and adapters.
	 */
	private class OrderLogisticsCallback implements ApiCallback {

		private String orderId;

		public OrderLogisticsCallback(String orderId) {
			this.orderId = orderId;
		}

		@Override
		public void onResponse(String response) {

			// Hiding the loading view is posted through runOnUiThread rather than done directly,
			// and it happens before parsing, so it is hidden even when the reply later fails to
			// parse.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
						loadingView.setVisibility(View.GONE);
					}

				}

			});

			hideLoadingDialog();

			// Any parse or cast failure is caught below and only printed. Views already changed
			// before the failure keep their new state.
			try {
				JSONObject result = new JSONObject(response);

				// Only a reply accepted by checkResponse is shown. Otherwise, apart from the
				// loading view hidden above, the screen keeps its initView state.
				if (ApiClient.checkResponse(activity, result)) {
					JSONArray data = result.optJSONArray("data");

					// A missing or empty data array matches neither branch, so both layouts keep
					// their initial visibility and the message view stays hidden.
					if (data != null && data.length() == 1) {// 单发货显示
						singleLayout.setVisibility(View.VISIBLE);
						expandListView.setVisibility(View.GONE);
						// 获得返回的数据
						JSONObject orderInfo = data.optJSONObject(0);
						if (orderInfo != null) {
							messageView.setVisibility(View.VISIBLE);
							String errorMsg = orderInfo.optString("logi_error");
							// The literal text "null" counts as no error, since org.json's
							// optString returns "null" for a JSON null value.
							if (!TextUtils.isEmpty(errorMsg) && !"null".equals(errorMsg)) {// 错误消息为非空
								// With an error only the message is shown and no route rows are
								// added, but the goods below are still listed.
								nameText.setText(errorMsg);

							} else {
								// 设置物流公司的名字
								if (!orderInfo.optBoolean("is_internal")) {
									nameText.setText(("海外包裹"));
								} else {
									// The carrier name and the tracking number are joined with a
									// colon.
									nameText.setText(orderInfo.optString("dlycorp_name") + ":" + orderInfo.optString("logi_no"));
								}
								// 设置路由数据
								JSONArray logiObjs = orderInfo.optJSONArray("logi");
								// 如果没有物流信息，显示物流详情下为暂无信息
								if (logiObjs == null || logiObjs.length() == 0) {
									infoTitleText.setText("物流详情：" + "暂无物流信息");
								}
								// A missing route array counts as length 0, so the loop is skipped
								// without touching the header time and station.
								int tempLen = logiObjs == null ? 0 : logiObjs.length();
								// 将路由信息添加到list里面
								for (int i = 0; i < tempLen; i++) {
									HashMap<String, Object> map = new HashMap<String, Object>();
									// 区分路由和商品一样类型的时候不一样，使用HashMap来区分
									map.put("type", LogisticsTrackAdapter.ITEM_TYPE_ROUTE);
									map.put("value", logiObjs.optJSONObject(i));
									trackItems.add(map);
									// The first array entry is taken as the latest route and
									// copied into the header fields.
									if (i == 0) {
										String acceptStation = logiObjs.optJSONObject(i).optString("AcceptStation");// 路由信息
										String acceptTime = logiObjs.optJSONObject(i).optString("AcceptTime");// 路由时间
										// Keeps only the first 10 characters, so a 19-character
										// timestamp is cut to its leading date part. Shorter or
										// empty values are shown as they are.
										if (!TextUtils.isEmpty(acceptTime) && acceptTime.length() >= 10) {
											acceptTime = acceptTime.substring(0, 10);
										}
										timeText.setText(acceptTime);
										idText.setText(acceptStation);

									}
								}
							}
							// 商品信息
							JSONArray itemObjs = orderInfo.optJSONArray("items");
							// Goods rows are appended after every route row, which keeps the
							// routes-first order that getView depends on.
							if (itemObjs != null) {

								int tempLen = itemObjs.length();
								// 将商品添加到list中
								for (int i = 0; i < tempLen; i++) {
									// 区分路由信息，使用HashMap来区分类型
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("type", LogisticsTrackAdapter.ITEM_TYPE_GOODS);
									map.put("value", itemObjs.optJSONObject(i));
									trackItems.add(map);
								}
							}

							// Posted once after both loops, so the list redraws with routes and
							// goods together.
							trackAdapter.notifyDataSetChanged();
						}

					} else if (data != null && data.length() > 1) {// 多包裹

						messageView.setVisibility(View.VISIBLE);
						singleLayout.setVisibility(View.GONE);
						expandListView.setVisibility(View.VISIBLE);

						// Each array element becomes one LogisticsGroup, and its index in data
						// becomes its group position.
						for (int i = 0; i < data.length(); i++) {
							JSONObject group = data.optJSONObject(i);
							LogisticsGroup logisticsGroup = new LogisticsGroup();
							List<HashMap<String, Object>> goodsItems=new ArrayList<HashMap<String, Object>>();//路由信息的item
							
							// Stored as it is, including empty or "null", so getGroupView can
							// apply the same error test again.
							String errorMsg = group.optString("logi_error");
							logisticsGroup.setErrorMessage(errorMsg);
							//没有物流错误，则判断是否有路由信息
							if (TextUtils.isEmpty(errorMsg) || "null".equals(errorMsg)) {
								JSONArray logis = group.optJSONArray("logi");
								
								if (logis != null && logis.length() > 0) {
									for (int j = 0; j < logis.length(); j++) {
										HashMap<String, Object> item = new HashMap<String, Object>();
										// Every child added here is a route entry, taken in array
										// order, so child 0 is the first element of logi.
										item.put("type", ExpandableLogisticsAdapter.ITEM_TYPE_ROUTE);
										item.put("value",logis.optJSONObject(j));
										goodsItems.add(item);

									}
								}
							}
							JSONArray items = group.optJSONArray("items");
							if(items!=null){
								// Only the count is kept here. getGroupView reads the goods
								// themselves again from the stored JSON.
								logisticsGroup.setGoodsCount(items.length());
							}

							logisticsGroup.setRouteItems(goodsItems);
							// The whole package object is kept, and getGroupView reads the name
							// fields and items from it.
							logisticsGroup.setData(data.optJSONObject(i));
							groups.add(logisticsGroup);
						}

						// Redraws all group headers after every package has been added.
						groupAdapter.notifyDataSetChanged();

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public ApiRequest buildRequest() {
			// The loading view is shown on the UI thread, and showLoadingDialog is called, each time a
			// request is built.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Only a GONE loading view is made visible here, so any other state is left as
					// it is.
					if (loadingView != null && loadingView.getVisibility() == View.GONE) {
						loadingView.setVisibility(View.VISIBLE);
					}

				}

			});

			showLoadingDialog();
			ApiRequest request = new ApiRequest("mobileapi.express.order_exp");
			// Sends the order id read from the intent under the name order_id.
			request.addParam("order_id", orderId);
			return request;
		}

	}

	/**
	 * 物流信息适配器
	 * 
	 */
	@SuppressLint("ResourceAsColor")
	public class LogisticsTrackAdapter extends BaseAdapter {

		/**
		 * Values stored under "type" in trackItems and returned as view types. They must stay
		 * within 0 to getViewTypeCount() minus 1, which here means 0 and 1.
		 */
		public static final int ITEM_TYPE_ROUTE = 0;

		public static final int ITEM_TYPE_GOODS = 1;

		/**
		 * Views of one route row, stored as the row's tag so that a recycled row skips the
		 * findViewById lookups.
		 */
		private class TrackRouteHolder {

			private ImageView iconImage;

			private View topLine;

			private View bottomLine;

			private LinearLayout bottomLayout;

			private TextView infoText;

			private TextView timeText;

			private TextView addressText;
		}

		/**
		 * Views of one goods row, stored as the row's tag. Only image and title are filled in
		 * getView.
		 */
		private class TrackGoodsHolder {

			private ImageView image;

			private TextView price;

			private TextView count;

			private TextView title;

			private TextView subTitle;

		}

		@Override
		public int getCount() {
			// Counts route and goods rows together. The header added to listView is not part of
			// this count.
			return trackItems.size();
		}

		@Override
		public Object getItem(int position) {

			return getItemData(position);
		}

		public JSONObject getItemData(int position) {
			// Casts the stored "value" back to the JSONObject that onResponse put in for this row.
			return (JSONObject) trackItems.get(position).get("value");
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {

			// The type is stored as an Integer object and read back through its string form.
			return Integer.valueOf(trackItems.get(position).get("type").toString());

		}

		@Override
		public int getViewTypeCount() {
			// Two layouts, route and goods, so the list hands each recycled row only to rows of
			// the same kind.
			return 2;
		}

		@SuppressLint({ "ResourceAsColor", "InflateParams" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			int type = getItemViewType(position);

			TrackRouteHolder routeHolder = null;

			TrackGoodsHolder goodsHolder = null;

			// A recycled view always comes from the same view type, so the tag cast in the else
			// branch matches the holder built here.
			if (convertView == null) {

				switch (type) {
				case ITEM_TYPE_ROUTE:
					convertView = inflater.inflate(R.layout.view_route_item, null);
					routeHolder = new TrackRouteHolder();

					routeHolder.iconImage = (ImageView) convertView.findViewById(R.id.iv_route_icon);

					routeHolder.topLine = (View) convertView.findViewById(R.id.icon_top_line);

					routeHolder.bottomLine = (View) convertView.findViewById(R.id.icon_bottom_line);

					routeHolder.bottomLayout = (LinearLayout) convertView.findViewById(R.id.ll_bottom_line);

					routeHolder.infoText = (TextView) convertView.findViewById(R.id.tv_route_info);

					// Web addresses, email addresses, phone numbers and map addresses in the route
					// text become tappable links.
					routeHolder.infoText.setAutoLinkMask(Linkify.ALL);

					routeHolder.timeText = (TextView) convertView.findViewById(R.id.tv_route_time);
					routeHolder.addressText = (TextView) convertView.findViewById(R.id.tv_route_address);

					convertView.setTag(routeHolder);

					break;
				case ITEM_TYPE_GOODS:
					convertView = inflater.inflate(R.layout.item_logistics_goods, null);
					goodsHolder = new TrackGoodsHolder();
					goodsHolder.image = (ImageView) convertView.findViewById(R.id.iv_goods_image);
					goodsHolder.title = (TextView) convertView.findViewById(R.id.tv_goods_title);
					goodsHolder.price = (TextView) convertView.findViewById(R.id.tv_price);
					goodsHolder.count = (TextView) convertView.findViewById(R.id.tv_goods_count);
					goodsHolder.subTitle = (TextView) convertView.findViewById(R.id.tv_goods_sub_title);
					convertView.setTag(goodsHolder);
					break;
				}
			} else {
				switch (type) {
				case ITEM_TYPE_ROUTE:
					routeHolder = (TrackRouteHolder) convertView.getTag();
					break;
				case ITEM_TYPE_GOODS:
					goodsHolder = (TrackGoodsHolder) convertView.getTag();
					break;
				}
			}

			JSONObject data = getItemData(position);
			switch (type) {
			case ITEM_TYPE_ROUTE:
				// Colours are reset to the grey base on every bind, because a recycled row may
				// still carry the highlight colour of position 0.
				routeHolder.infoText.setTextColor(Color.parseColor("#999999"));
				routeHolder.timeText.setTextColor(Color.parseColor("#999999"));
				routeHolder.addressText.setTextColor(Color.parseColor("#999999"));

				// For trackItems [route, route, route, goods], position 0 takes this branch and
				// position 1 the middle branch. Position 2 takes the last-route branch because
				// position 3 is goods.
				if (position == 0) {// 为第一个item的时候，设置iconImage，还有上方的线条为不可见
					routeHolder.iconImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.logistics_track_arrive));
					routeHolder.topLine.setVisibility(View.INVISIBLE);
					routeHolder.bottomLine.setVisibility(View.VISIBLE);
					routeHolder.bottomLayout.setVisibility(View.VISIBLE);

					routeHolder.infoText.setTextColor(Color.parseColor("#f04641"));
					routeHolder.timeText.setTextColor(Color.parseColor("#f04641"));
					routeHolder.addressText.setTextColor(Color.parseColor("#f04641"));
				} else if (position == trackItems.size() - 1 || getItemViewType(position + 1) != ITEM_TYPE_ROUTE) {// 设置最后一个路由信息的显示
					routeHolder.iconImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.logistics_track_point));
					routeHolder.bottomLine.setVisibility(View.INVISIBLE);
					routeHolder.bottomLayout.setVisibility(View.INVISIBLE);
					routeHolder.topLine.setVisibility(View.VISIBLE);
				} else {
					routeHolder.iconImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.logistics_track_point));
					routeHolder.topLine.setVisibility(View.VISIBLE);
					routeHolder.bottomLine.setVisibility(View.VISIBLE);
					routeHolder.bottomLayout.setVisibility(View.VISIBLE);
				}

				routeHolder.infoText.setText(data.optString("AcceptStation"));

				routeHolder.timeText.setText(data.optString("AcceptTime"));
				routeHolder.addressText.setText(data.optString("notes"));

				break;

			case ITEM_TYPE_GOODS:

				// Loads the goods image asynchronously with the shared options, so the avatar
				// placeholder shows until the image is ready.
				ImageLoader.getInstance().displayImage(data.optString("spec_goods_images"), goodsHolder.image, imageOptions);

				goodsHolder.title.setText(data.optString("name"));

				break;
			}
			return convertView;
		}
	}

	/**
	 * 多包裹物流信息适配器
	 * 
	 */
	public class ExpandableLogisticsAdapter extends BaseExpandableListAdapter {

		/**
		 * Child type values returned by getChildType. In onResponse every child is added as
		 * ITEM_TYPE_ROUTE.
		 */
		public static final int ITEM_TYPE_ROUTE = 0;// 路由信息

		public static final int ITEM_TYPE_GOODS = 1;// 商品信息

		/**
		 * Views of one route child row, stored as the row's tag for reuse.
		 */
		private class GroupRouteHolder {// 路由信息的holder

			private ImageView iconImage;

			private View topLine;

			private View bottomLine;

			private LinearLayout bottomLayout;

			private TextView infoText;

			private TextView timeText;

			private TextView addressText;
		}

		/**
		 * Views of a package header. goodsContainer is emptied and refilled with goods rows on
		 * every bind.
		 */
		private class GroupHeaderHolder {// 物流信息组的holder

			TextView nameText;// 物流公司名字

			TextView timeText;// 物流时间

			TextView idText;// 路由信息

			LinearLayout goodsContainer;// 商品容器

		}

		/**
		 * Views of one goods row. getGroupView also builds these for each goods entry it adds to
		 * goodsContainer.
		 */
		private class GroupGoodsHolder {// 商品信息的holder

			private ImageView image;

			private TextView price;

			private TextView count;

			private TextView title;

			private TextView subTitle;

		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {

			return getChildData(groupPosition, childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public int getChildType(int groupPosition, int childPosition) {
			// Reads the type from the child's map in the group's route list, in the same way as
			// the single-package adapter.
			return Integer.valueOf(getChildData(groupPosition, childPosition).get("type").toString());

		}

		@Override
		public int getChildTypeCount() {
			return 2;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

			// 先拿到要加载信息的类型
			int type = getChildType(groupPosition, childPosition);

			GroupRouteHolder routeHolder = null;

			GroupGoodsHolder goodsHolder = null;

			if (convertView == null) {

				switch (type) {
				case ITEM_TYPE_ROUTE:
					convertView = inflater.inflate(R.layout.view_route_item, null);
					routeHolder = new GroupRouteHolder();
					// 初始化路由信息的holder
					routeHolder.iconImage = (ImageView) convertView.findViewById(R.id.iv_route_icon);

					routeHolder.topLine = (View) convertView.findViewById(R.id.icon_top_line);

					routeHolder.bottomLine = (View) convertView.findViewById(R.id.icon_bottom_line);

					routeHolder.bottomLayout = (LinearLayout) convertView.findViewById(R.id.ll_bottom_line);

					routeHolder.infoText = (TextView) convertView.findViewById(R.id.tv_route_info);

					routeHolder.infoText.setAutoLinkMask(Linkify.ALL);

					routeHolder.timeText = (TextView) convertView.findViewById(R.id.tv_route_time);

					routeHolder.addressText = (TextView) convertView.findViewById(R.id.tv_route_address);

					convertView.setTag(routeHolder);

					break;
				case ITEM_TYPE_GOODS:
					// 如果是商品的话加载item_logistics_goods
					convertView = inflater.inflate(R.layout.item_logistics_goods, null);
					goodsHolder = new GroupGoodsHolder();
					// 初始化商品holdr
					goodsHolder.image = (ImageView) convertView.findViewById(R.id.iv_goods_image);
					goodsHolder.title = (TextView) convertView.findViewById(R.id.tv_goods_title);
					goodsHolder.price = (TextView) convertView.findViewById(R.id.tv_price);
					goodsHolder.count = (TextView) convertView.findViewById(R.id.tv_goods_count);
					goodsHolder.subTitle = (TextView) convertView.findViewById(R.id.tv_goods_sub_title);
					convertView.setTag(goodsHolder);
					break;
				}
			} else {
				switch (type) {
				case ITEM_TYPE_ROUTE:
					routeHolder = (GroupRouteHolder) convertView.getTag();
					break;
				case ITEM_TYPE_GOODS:
					goodsHolder = (GroupGoodsHolder) convertView.getTag();
					break;
				}
			}

			// Reads the JSONObject stored under "value" for this route entry.
			JSONObject data = (JSONObject) getChildData(groupPosition, childPosition).get("value");
			// 使用之前判断类型在加载不同的数据信息
			switch (type) {
			case ITEM_TYPE_ROUTE:
				// 自适应颜色还有最后一条路由信息和第一条路由信息不加横线
				routeHolder.infoText.setTextColor(Color.parseColor("#999999"));
				routeHolder.timeText.setTextColor(Color.parseColor("#999999"));
				routeHolder.addressText.setTextColor(Color.parseColor("#999999"));

				// For a group with three route children, child 0 is styled as the latest, child 1
				// as a middle entry and child 2 as the last. A group with one child uses only this
				// branch.
				if (childPosition == 0) {// 为第一个item的时候，设置iconImage，还有上方的线条为不可见
					routeHolder.iconImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.logistics_track_arrive));
					routeHolder.topLine.setVisibility(View.INVISIBLE);
					routeHolder.bottomLine.setVisibility(View.VISIBLE);
					routeHolder.bottomLayout.setVisibility(View.VISIBLE);

					routeHolder.infoText.setTextColor(Color.parseColor("#f04641"));
					routeHolder.timeText.setTextColor(Color.parseColor("#f04641"));
					routeHolder.addressText.setTextColor(Color.parseColor("#f04641"));
				} else if (childPosition == getChildrenCount(groupPosition) - 1) {// 设置最后一个路由信息的显示
					routeHolder.iconImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.logistics_track_point));
					routeHolder.bottomLine.setVisibility(View.INVISIBLE);
					routeHolder.bottomLayout.setVisibility(View.INVISIBLE);
					routeHolder.topLine.setVisibility(View.VISIBLE);
				} else {
					routeHolder.iconImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.logistics_track_point));
					routeHolder.topLine.setVisibility(View.VISIBLE);
					routeHolder.bottomLine.setVisibility(View.VISIBLE);
					routeHolder.bottomLayout.setVisibility(View.VISIBLE);
				}

				routeHolder.infoText.setText(data.optString("AcceptStation"));

				routeHolder.timeText.setText(data.optString("AcceptTime"));
				routeHolder.addressText.setText(data.optString("notes"));

				break;

			case ITEM_TYPE_GOODS:

				ImageLoader.getInstance().displayImage(data.optString("spec_goods_images"), goodsHolder.image, imageOptions);

				goodsHolder.title.setText(data.optString("name"));

				break;
			}
			return convertView;

		}

		@Override
		public int getGroupCount() {
			// One header per package stored by onResponse.
			return groups.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupHeaderHolder holder = null;

			if (convertView == null) {
				// A new header layout is inflated only when there is no recycled view. Otherwise
				// the holder comes from the tag.
				convertView = inflater.inflate(R.layout.item_logistics, null);
				holder = new GroupHeaderHolder();

				holder.nameText = (TextView) convertView.findViewById(R.id.account_logistics_name);
				holder.timeText = (TextView) convertView.findViewById(R.id.account_logistics_time);
				holder.idText = (TextView) convertView.findViewById(R.id.account_logistics_id);
				holder.goodsContainer = (LinearLayout) convertView.findViewById(R.id.ll_goods);
				convertView.setTag(holder);

			} else {
				holder = (GroupHeaderHolder) convertView.getTag();
			}
			// The stored package JSON gives the name fields and the goods, and the group's route
			// list gives the latest route.
			LogisticsGroup logisticsGroup = groups.get(groupPosition);
			JSONObject logi = logisticsGroup.getData();
			
			//路由信息
			List<HashMap<String, Object>> logis = groups.get(groupPosition).getRouteItems();
			// 商品信息数组
			JSONArray itemObjs = logi.optJSONArray("items");
			// 设置名字

			if (!logi.optBoolean("is_internal")) {
				// Numbered from 1, so group position 0 shows the overseas label followed by 1.
				holder.nameText.setText("海外包裹" + (groupPosition + 1));
			} else {
				holder.nameText.setText(logi.optString("dlycorp_name") + ":" + logi.optString("logi_no"));
			}
			
			//判断有无错误信息,如果有错误信息就不显示最新路由
			
			if(!TextUtils.isEmpty(logisticsGroup.getErrorMessage())&&!"null".equals(logisticsGroup.getErrorMessage())){
				// Same test as in onResponse, so a group showing an error has no route children
				// and shows only the message in the name line.
				String errorMsg=logisticsGroup.getErrorMessage();
				
				// Falls back to the fixed no-information text when StringUtils.isNotEmpty rejects
				// the message.
				if(!StringUtils.isNotEmpty(errorMsg)){
					errorMsg="暂无物流信息";
				}
				holder.nameText.setText(errorMsg);
				holder.idText.setText("");
				holder.timeText.setText("");
				
			}else if(logis != null && logis.size() > 0) {//显示最新路由信息
				// Child 0 is the first element of the logi array, which this header treats as the
				// newest entry.
				JSONObject routeObj = (JSONObject) logis.get(0).get("value");// 最新的一条路由
				// 设置路由的时间和信息
				String AcceptTime = routeObj.optString("AcceptTime");
				String AcceptStation = routeObj.optString("AcceptStation");
				// 只保留日期部分
				if (!TextUtils.isEmpty(AcceptTime) && AcceptTime.length() >= 10) {
					// Same 10-character cut as the single-package header, so only the leading date
					// part is kept.
					AcceptTime = AcceptTime.substring(0, 10);
				}
				holder.timeText.setText(AcceptTime);
				// 设置日期
				if (StringUtils.isNotEmpty(AcceptTime)) {
					holder.timeText.setText(AcceptTime);
				}else {
					holder.timeText.setText("");
				}
				// 设置解析的AcceptStation
				if (!TextUtils.isEmpty(AcceptStation)) {
					holder.idText.setText(AcceptStation);
				}else {
					holder.idText.setText("");
				}
			}else {
				// With neither an error nor any route, the no-information text goes in the time
				// field and the route line is cleared.
				holder.timeText.setText("暂无物流信息");
				holder.idText.setText("");
			}

			// 移除上次的保留的view
			holder.goodsContainer.removeAllViews();

			if (itemObjs != null && itemObjs.length() > 0) {
				// Goods rows are inflated fresh, one per element of items, on every bind of the
				// header and are never recycled.
				for (int j = 0; j < itemObjs.length(); j++) {
					// 加载商品信息显示的布局
					JSONObject itemData = itemObjs.optJSONObject(j);
					View convertView1 = inflater.inflate(R.layout.item_logistics_goods, null);
					GroupGoodsHolder goodsHolder = new GroupGoodsHolder();
					// 初始化商品holdr
					goodsHolder.image = (ImageView) convertView1.findViewById(R.id.iv_goods_image);
					goodsHolder.title = (TextView) convertView1.findViewById(R.id.tv_goods_title);
					goodsHolder.price = (TextView) convertView1.findViewById(R.id.tv_price);
					goodsHolder.count = (TextView) convertView1.findViewById(R.id.tv_goods_count);
					goodsHolder.subTitle = (TextView) convertView1.findViewById(R.id.tv_goods_sub_title);

					// Loads the goods image with the shared options, so the avatar placeholder
					// shows while loading, for an empty URL and on failure.
					ImageLoader.getInstance().displayImage(itemData.optString("spec_goods_images"), goodsHolder.image, imageOptions);

					goodsHolder.title.setText(itemData.optString("name"));
					// Goods rows stack in order inside the header, below the package name and
					// latest route.
					holder.goodsContainer.addView(convertView1);

				}
			}

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			try {
				// An out-of-range group or an unset route list gives 0 children instead of
				// throwing.
				return groups.get(groupPosition).getRouteItems().size();
			} catch (Exception e) {
				return 0;
			}

		}

		public HashMap<String, Object> getChildData(int groupPosition, int childPosition) {
			try {
				// Returns null instead of throwing when either position is out of range.
				return groups.get(groupPosition).getRouteItems().get(childPosition);
			} catch (Exception e) {
				return null;
			}
		}

	}

}
