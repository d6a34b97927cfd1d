/*
 * Shows one special offer: a header with its name and picture, above a pull-to-refresh list of its
 * goods loaded page by page. The special id comes from the launching intent, and initView wires
 * the views and starts the first load. loadGoods advances pageNo and starts an ApiTask, and its
 * SpecialGoodsCallback appends the returned goods and posts the header fields to the handler.
 * Scrolling close to the end asks for the next page, while a pull refresh starts again from page
 * 1.
 */
package com.drararia.westore.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.ApiClient;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.BaseFragment;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshBase;
import com.drararia.westore.ui.pulltorefresh.lib.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;
import session.AppSession;
import app.model.StringUtils;

public class SeasonSpecialFragment extends BaseFragment {

	private AppSession imageLoader;
	private LayoutInflater inflater;
	private PullToRefreshListView listView;
	private View headerView;
	private BaseAdapter goodsAdapter;
	private TextView titleView;
	private TextView headerNameView;
	private ImageView iconView;
	private TextView timeView;
	private WebView webView;
	/**
	 * Page the current or last request asks for; buildRequest reads it when the task builds the
	 * request, so loadGoods sets it before starting the task.
	 */
	private int pageNo;
	private final int startPage = 0;
	/**
	 * Last started task; loadGoods checks whether it is still running before asking for a later
	 * page.
	 */
	private ApiTask loadTask;
	/**
	 * Set from the reply's "image" field; once it is non-empty, every row shows it in its status
	 * view.
	 */
	private String imageUrl = "";
	private boolean scrolling = false;
	private ArrayList<JSONObject> goodsList = new ArrayList<JSONObject>();
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
	private String specialId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar.setShowTitleBar(false);
		imageLoader = ((AgentApplication) activity.getApplication()).getAppSession();
		// Sent as special_id in every goods request.
		specialId = activity.getIntent().getStringExtra("com.drararia.westore.EXTRA_DATA");
	}

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.fragment_performance_special, null);

		this.findViewById(R.id.season_special_back).setOnClickListener(this);
		this.findViewById(R.id.fragment_main_goto_top).setOnClickListener(this);
		titleView = (TextView) rootView.findViewById(R.id.season_special_title);
		listView = (PullToRefreshListView) this
				.findViewById(R.id.season_special_listview);
		headerView = inflater.inflate(R.layout.fragment_performance_top, null);
		headerNameView = (TextView) headerView
				.findViewById(R.id.season_special_time_top_frist);
		webView = (WebView) headerView
				.findViewById(R.id.season_special_time_top_Two);
		iconView = (ImageView) headerView
				.findViewById(R.id.season_special_time_top_icon);
		timeView = (TextView) headerView
				.findViewById(R.id.season_special_time);
		ApiClient.prepareView(headerView);
		((ListView) listView.getRefreshableView()).addHeaderView(headerView);
		goodsAdapter = new GoodsColumnAdapter();
		((ListView) listView.getRefreshableView()).setAdapter(goodsAdapter);

		((ListView) listView.getRefreshableView())
				.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Position 0 is the header view, which has no goods tag; goods rows read
						// the JSON object that getView stored under tag_object.
						if (position != 0) {
							String goodid = ((JSONObject) view
									.getTag(R.id.tag_object))
									.optString("goods_id");
							Intent intent = new Intent();
							intent.setClass(SeasonSpecialFragment.this.activity,
									NewGoodsDetailActivity.class);
							intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID",
									goodid);
							activity.startActivity(intent);
						}
					}
				});
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					scrolling = false;
					// When scrolling stops, the adapter redraws the visible rows.
					goodsAdapter.notifyDataSetChanged();
				} else {
					scrolling = true;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The go-to-top button shows once the first visible index is larger than the
				// number of visible rows; with 4 rows visible it appears when row 5 is at the top.
				if (firstVisibleItem > visibleItemCount) {
					SeasonSpecialFragment.this.rootView.findViewById(
							R.id.fragment_main_goto_top).setVisibility(
							View.VISIBLE);
				} else {
					SeasonSpecialFragment.this.rootView.findViewById(
							R.id.fragment_main_goto_top).setVisibility(
							View.GONE);
				}

				// Lists with fewer than 5 items never ask for more pages from here.
				if (totalItemCount < 5) {
					return;
				}
				// When 5 or fewer items remain below the visible ones, the next page loads; for
				// example total 20, first 12, visible 4 leaves 4, so loadGoods(pageNo, false) asks
				// for page pageNo + 1. This check runs on every scroll event, and loadGoods drops
				// calls while a page is loading.
				if (totalItemCount
						- (firstVisibleItem + visibleItemCount) <= 5) {
					loadGoods(pageNo, false);
				}
			}
		});
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onLoadMore() {
			}

			@Override
			public void onRefresh() {
				// Passing 0 makes pageNo 1, so loadGoods clears the list before the reply arrives.
				loadGoods(0, true);
			}
		});

		showLoadingDialog();
		// The header stays hidden until the first reply. pageNo is still 0 here, so this asks for
		// page 1.
		headerView.setVisibility(View.INVISIBLE);
		loadGoods(pageNo, true);

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	class SpecialGoodsCallback implements ApiCallback {

		private boolean refresh;

		public SpecialGoodsCallback(boolean refresh) {
			this.refresh = refresh;
		}

		@Override
		public void onResponse(String responseContent) {
			JSONObject response = null;
			try {
				// The header is shown and the dialog hidden for every reply, even one that fails
				// the check or does not parse.
				headerView.setVisibility(View.VISIBLE);
				hideLoadingDialog();
				if (refresh) {
					listView.onRefreshComplete();
				}
				response = new JSONObject(responseContent);
				if (ApiClient.checkResponse(activity, response)) {
					JSONObject data = response.optJSONObject("data");
					if (data == null) {
						return;
					}
					imageUrl = data.optString("image");

					// The header fields are not set here; the data object goes to the handler as
					// message 0, which fills the header views.
					Message msg = new Message();
					msg.obj = data;
					msg.what = 0;
					handler.sendMessage(msg);

					if (data == null || data.length() == 0) {
						return;
					}
					JSONArray goods = data.optJSONArray("goods");
					if (goods != null && goods.length() > 0) {
						// Goods are appended, so each page extends the list; for page 1, loadGoods
						// has already cleared it.
						for (int p = 0; p < goods.length(); p++) {
							goodsList.add(goods.optJSONObject(p));
						}
						goodsAdapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (!refresh) {
					// this page did not load, so the next scroll asks for it again
					pageNo = pageNo - 1;
				}
			}
		}

		@Override
		public ApiRequest buildRequest() {
			final ApiRequest request = new ApiRequest(
					"starbuy.index.getGoodsBySpecial");
			// pageNo is read when the request is built, so it is the value loadGoods set just
			// before starting this task.
			request.addParam("page_no", String.valueOf(pageNo));
			request.addParam("son_object", "json");
			request.addParam("special_id", specialId);
			return request;

		}
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			// Message 0 writes the special's "name" into both the header and the title bar, and
			// loads "picTitle" into the header icon.
			switch (msg.what) {
			case 0:
				JSONObject data = (JSONObject) msg.obj;

				String name = data.optString("name");
				headerNameView.setText(name);

				String picTitle = data.optString("picTitle");
				String thread = data.optString("name");
				titleView.setText(thread);
				imageLoader.displayImage(iconView, picTitle);

			}
		}
	};

	/**
	 * For example, with pageNo at 2 a scroll calls loadGoods(2, false): pageNo becomes 3 and page
	 * 3 is requested, unless the last task is still running, in which case pageNo returns to 2.
	 * Page 1 requests skip the running check, clear the list, and for non-pull calls show the
	 * refresh indicator.
	 */
	private void loadGoods(int cpageNo, boolean refresh) {
		this.pageNo = cpageNo + 1;
		if (pageNo == 1) {
			goodsList.clear();
			goodsAdapter.notifyDataSetChanged();
			if (!refresh) {
				listView.startRefreshing();
			}
		} else {
			if (loadTask != null
					&& loadTask.getStatus() == AsyncTask.Status.RUNNING) {
				// a page is still loading, keep the page counter where it was
				this.pageNo = cpageNo;
				return;
			}
		}
		loadTask = new ApiTask();
		ApiClient.execute(loadTask, new SpecialGoodsCallback(refresh));
	}

	@Override
	public void onClick(View v) {
		// The base class handles the click first, then the two ids below.
		super.onClick(v);
		switch (v.getId()) {

		case R.id.fragment_main_goto_top:
			((ListView) listView.getRefreshableView()).setSelection(0);
			break;
		case R.id.season_special_back:
			getActivity().finish();
			break;

		default:
			break;
		}
	}

	private class GoodsColumnAdapter extends BaseAdapter {

		public GoodsColumnAdapter() {
		}

		@Override
		public int getCount() {
			return goodsList.size();
		}

		@Override
		public Object getItem(int position) {
			return getGoodsAt(position);
		}

		public JSONObject getGoodsAt(int position) {
			return goodsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ResourceHolder rh;
			// A new row caches its child views in a ResourceHolder stored as the plain tag; a
			// recycled row reads them back from it.
			if (convertView == null) {
				rh = new ResourceHolder();
				convertView = inflater.inflate(
						R.layout.goods_performance_item_column, null);
				rh.iconView = (ImageView) convertView
						.findViewById(R.id.goods_item_column_icon);
				rh.titleView = (TextView) convertView
						.findViewById(R.id.goods_item_column_title);
				rh.priceView = (TextView) convertView
						.findViewById(R.id.goods_item_column_price);
				rh.originalPriceView = (TextView) convertView
						.findViewById(R.id.goods_item_original_price);
				rh.descView = (TextView) convertView
						.findViewById(R.id.goods_item_column_explain);
				rh.statusView = (ImageView) convertView
						.findViewById(R.id.goods_item_column_status);
				convertView.setTag(rh);

			} else {
				rh = (ResourceHolder) convertView.getTag();
			}
			JSONObject data = this.getGoodsAt(position);
			if (data != null) {
				// The goods object is stored under a separate tag key, so it does not overwrite
				// the holder; the item click handler reads it.
				convertView.setTag(R.id.tag_object, data);
				rh.titleView.setText(data.optString("name"));
				rh.descView.setText(data.optString("brief"));
				JSONObject sku = data.optJSONObject("skus");
				if (sku != null) {
					// optDouble gives NaN when the field is missing or not a number, and NaN is
					// shown as 0.0.
					Double price = sku.optDouble("price");
					rh.priceView.setText("￥"
							+ StringUtils.formatPrice(price.isNaN() ? 0.0 : price));
					Double marketPrice = sku.optDouble("market_price");
					rh.originalPriceView.setText("￥"
							+ StringUtils.formatPrice(!marketPrice.isNaN() ? marketPrice : 0.0));
					// Strike-through marks the market price as the crossed-out original.
					rh.originalPriceView.getPaint().setFlags(
							Paint.STRIKE_THRU_TEXT_FLAG);
				}

				imageLoader.displayImage(rh.iconView, data.optString("image"));
				// The status image is drawn only once a reply has supplied a non-empty image URL.
				if (!TextUtils.isEmpty(imageUrl))
					imageLoader.displayImage(rh.statusView, imageUrl);
			}
			return convertView;
		}

	}

	/**
	 * Holds the child views of one goods row, so getView looks them up once per inflated row.
	 */
	private class ResourceHolder {
		ImageView iconView;
		TextView titleView;
		TextView priceView;
		TextView originalPriceView;
		TextView descView;
		ImageView statusView;
	}

}
