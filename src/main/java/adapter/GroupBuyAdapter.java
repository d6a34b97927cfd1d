/*
 * Feeds a RecyclerView with group-buy listings held as JSONObjects, followed by one trailing
 * footer row. getItemCount reports the data size plus one, and getItemViewType marks the last
 * position as the footer. onCreateViewHolder inflates the item or footer layout to match, and
 * GroupBuyHolder looks up child views only for item rows. onBindViewHolder fills item rows with a
 * 16:9 image sized from the screen width, prices parsed with a fallback of 0, and a button look
 * chosen from the row's state object. Row taps go through BuyClickHandler to whichever
 * OnBuyClickListener was set by the time of the tap.
 */
package adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.AgentApplication;

import app.model.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class GroupBuyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private LayoutInflater inflater = null;
	private List<JSONObject> data = null;
	private DisplayImageOptions imageOptions = null;
	private OnBuyClickListener buyListener = null;
	private OnChildClickListener childListener = null;
	private Context context = null;

	/**
	 * The two view types. The footer always takes the position after the last data item.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_FOOTER = 1;

	public GroupBuyAdapter(Context context, List<JSONObject> data) {
		this.inflater = LayoutInflater.from(context);
		this.data = data;
		this.context = context;
		// Loading, empty-URI and failed loads all show the same placeholder avatar. RGB_565 stores
		// 2 bytes per pixel instead of the 4 used by ARGB_8888, which halves bitmap memory at the
		// cost of alpha.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(
						R.drawable.account_avatar)
				.showImageForEmptyUri(
						R.drawable.account_avatar)
				.showImageOnFail(
						R.drawable.account_avatar)
				.imageScaleType(
						ImageScaleType.EXACTLY).cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * Swaps in a new list and redraws every row. A null list makes getItemCount return 0, so
	 * nothing is bound, not even the footer.
	 */
	public void setData(List<JSONObject> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	public void setBuyListener(OnBuyClickListener listener) {
		this.buyListener = listener;
	}

	public void setChildListener(OnChildClickListener listener) {
		this.childListener = listener;
	}

	/**
	 * 创建ViewHolder
	 */
	@Override
	@SuppressLint("InflateParams")
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = null;
		if (viewType == TYPE_ITEM) {
			// Inflated with a null parent, so the layout's root layout_* attributes are not
			// applied from a parent. The image size is set in code during binding.
			view = inflater.inflate(R.layout.item_group_purchase, null);
		} else {
			view = inflater.inflate(R.layout.footer_group_buy_layout, null);
		}
		return new GroupBuyHolder(view, viewType);
	}

	/**
	 * 绑定ViewHolder
	 */
	@Override
	@SuppressLint("SetTextI18n")
	public void onBindViewHolder(RecyclerView.ViewHolder h, int pos) {
		// The footer sits at position data.size(), so this guard skips binding for it. Footer
		// holders have null child views, and binding one would fail.
		if (pos < data.size()) {
			GroupBuyHolder holder = (GroupBuyHolder) h;
			JSONObject ob = data.get(pos);
			ViewGroup.LayoutParams params = holder.image.getLayoutParams();
			// 根据屏幕的宽度动态计算 新品 imageview 的高度
			int width = StringUtils.dpToPx(context, AgentApplication.screenWidth - 20);
			// Integer division runs before the multiply. A width of 1000 px gives 1000/16 = 62,
			// then 62*9 = 558, not 562.5.
			int height = width / 16 * 9;
			params.width = width;
			params.height = height;
			holder.image.setLayoutParams(params);

			// 图片
			ImageLoader.getInstance().displayImage(
					ob.optString("czgroupbuy_pic_url"), holder.image,
					imageOptions);

			Double groupPrice = 0.0;
			// optString returns "" for a missing key. Double.valueOf("") then throws
			// NumberFormatException, which is swallowed, so a missing or malformed price shows as
			// 0.
			try {
				groupPrice = Double.valueOf(ob.optString("czgroupbuy_price"));
			} catch (NumberFormatException e) {
			}
			holder.price.setText(StringUtils.formatPrice(groupPrice));

			Double marketPrice = 0.0;
			try {
				marketPrice = Double.valueOf(ob.optString("price"));
			} catch (NumberFormatException e) {
			}
			holder.marketPrice.setText("单买 ￥"
					+ StringUtils.formatPrice(marketPrice));

			// 团购人数
			holder.memberCount.setText(ob.optString("czgroupbuy_num") + "人团");
			// The handler captures this bind's position. Because the listener is read only at tap
			// time, setBuyListener can be called after rows are bound.
			holder.root.setOnClickListener(new BuyClickHandler(pos));
			// 标题
			holder.title.setText(ob.optString("title"));
			// 描述
			if ("".equals(ob.optString("brief"))) {
				holder.info.setVisibility(View.GONE);
			} else {
				holder.info.setVisibility(View.VISIBLE);
				holder.info.setText(ob.optString("brief"));
			}
			holder.discountPrice.setText("成团就省" + ob.optString("discount")
					+ "元");
			// Each state branch sets its own mix of views over a base look applied first, so a
			// state not listed here shows that base look.
			JSONObject optGroupState = ob.optJSONObject("czgroupbuy_state");
			// Holders are recycled, so this reset stops a previous row's state (for example a
			// visible badge or a grey button) from carrying over to this one.
			holder.newBadge.setVisibility(View.GONE);
			holder.joinTime.setVisibility(View.GONE);
			holder.actionButton.setBackgroundResource(R.color.main_red);
			holder.actionButton.setText("去组团 >");
			holder.memberCount.setTextColor(context.getResources().getColor(R.color.secondary_text));
			// 团购状态不为空
			if (null != optGroupState) {
				// 状态提示文字
				holder.statusText.setText(optGroupState.optString("value"));
				// "nostore" and "ended" share a grey look and differ only in the button label.
				// Each hides the status text, the join time and the badge.
				if ("nostore".equals(optGroupState.optString("state"))) {
					holder.statusText.setTextColor(context.getResources()
							.getColor(R.color.divider_color));
					holder.statusText
							.setBackgroundResource(R.drawable.board_round_grey);
					holder.statusText.setVisibility(View.GONE);
					holder.joinTime.setVisibility(View.GONE);
					holder.memberCount.setTextColor(context.getResources().getColor(R.color.secondary_text));

					holder.actionButton
							.setBackgroundResource(R.color.divider_color);
					holder.actionButton.setText("已抢光");
					holder.newBadge.setVisibility(View.GONE);
				}
				else if ("ended".equals(optGroupState.optString("state"))) {
					holder.statusText.setTextColor(context.getResources()
							.getColor(R.color.divider_color));
					holder.statusText
							.setBackgroundResource(R.drawable.board_round_grey);
					holder.statusText.setVisibility(View.GONE);
					holder.joinTime.setVisibility(View.GONE);

					holder.actionButton
							.setBackgroundResource(R.color.divider_color);
					holder.memberCount.setTextColor(context.getResources().getColor(R.color.secondary_text));
					holder.actionButton.setText("已结束");
					holder.newBadge.setVisibility(View.GONE);
				}
				else if ("ending".equals(optGroupState.optString("state"))) {
					holder.statusText.setTextColor(context.getResources()
							.getColor(R.color.main_red));
					holder.statusText
							.setBackgroundResource(R.drawable.board_round_red);
					holder.statusText.setVisibility(View.GONE);
					holder.actionButton
							.setBackgroundResource(R.color.main_red);
					holder.actionButton.setText("去组团 >");
					holder.newBadge.setVisibility(View.GONE);
					holder.memberCount.setTextColor(context.getResources().getColor(R.color.secondary_text));
					holder.joinTime.setVisibility(View.GONE);
				}
				// 正常团购中团购
				else if ("starting".equals(optGroupState.optString("state"))) {
					holder.statusText.setVisibility(View.GONE);
					holder.actionButton.setBackgroundResource(R.color.main_red);
					holder.actionButton.setText("去组团 >");
					holder.memberCount.setTextColor(context.getResources().getColor(R.color.secondary_text));
					holder.joinTime.setVisibility(View.GONE);
					holder.newBadge.setVisibility(View.GONE);
				}
				// 未开始 即将到来
				else if ("comming".equals(optGroupState.optString("state"))) {
					// The "comming" branch is the only one that shows the join time, which is
					// filled from the row's "time_lable" string, and the new badge. It also
					// switches the button to the people_count colour.
					SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm");
					Long startTime = optGroupState.optLong("czgroupbuy_start");
					Date date = new Date(startTime);
					holder.memberCount.setTextColor(context.getResources().getColor(R.color.secondary_text));
					holder.actionButton
							.setBackgroundResource(R.color.people_count);
					holder.actionButton.setText("未开始");
					holder.joinTime.setVisibility(View.VISIBLE);
					holder.joinTime.setText(ob.optString("time_lable"));
					holder.newBadge.setVisibility(View.VISIBLE);
				}
			} else {
				// Without a state object these two views are hidden. The button keeps the base
				// look set above.
				holder.joinTime.setVisibility(View.GONE);
				holder.statusText.setVisibility(View.GONE);
			}
		}
		
	}

	/**
	 * Returns null for the footer position or anything at or past the end. A negative position is
	 * not guarded and reaches List.get.
	 */
	public JSONObject getItemData(int pos) {
		if (data != null && pos < data.size()) {
			return data.get(pos);
		}
		return null;
	}

	@Override
	public int getItemCount() {
		if (data != null) {
			// The extra one is the footer row. With a list of 3 items the count is 4, and position
			// 3 is the footer.
			return data.size() + 1;
		}
		return 0;
	}

	/**
	 * define the view types
	 */
	@Override
	public int getItemViewType(int position) {
		// Only the final position is the footer, so this relies on getItemCount including that
		// extra row.
		if (position == getItemCount() - 1) {
			return TYPE_FOOTER;
		}
		return TYPE_ITEM;
	}

	class GroupBuyHolder extends RecyclerView.ViewHolder {

		private RelativeLayout root = null;
		private ImageView image = null;
		private TextView memberCount = null;
		private TextView price = null;
		private TextView marketPrice = null;
		private TextView title = null;
		private TextView info = null;
		private TextView statusText = null;
		private RelativeLayout priceLayout = null;
		private TextView actionButton = null;
		private TextView joinTime = null;
		private TextView discountPrice = null;
		private ImageView newBadge = null;

		/**
		 * For the footer view type no lookups happen, and every field stays null.
		 */
		public GroupBuyHolder(View v, int viewType) {
			super(v);
			if (viewType == TYPE_ITEM) {
				root = (RelativeLayout) v.findViewById(R.id.ll_parent);
				image = (ImageView) v.findViewById(R.id.iv_group_purchase_pic);
				newBadge = (ImageView) v.findViewById(R.id.group_image_new);
				memberCount = (TextView) v.findViewById(R.id.tv_member_count);
				price = (TextView) v.findViewById(R.id.tv_price);
				marketPrice = (TextView) v.findViewById(R.id.tv_market_price);
				title = (TextView) v.findViewById(R.id.tv_group_purchase_name);
				info = (TextView) v.findViewById(R.id.tv_group_purchase_info);
				statusText = (TextView) v
						.findViewById(R.id.tv_groupbuy_status);
				priceLayout = (RelativeLayout) v
						.findViewById(R.id.rl_price_layout);
				actionButton = (TextView) v.findViewById(R.id.btn_begin);
				discountPrice = (TextView) v.findViewById(R.id.discount_price);
				joinTime = (TextView) v.findViewById(R.id.take_join_time);
			}
		}
	}

	/**
	 * 购买点击回调接口
	 */
	public interface OnBuyClickListener {
		void onBuyClick(int pos);
	}

	/**
	 * 子回调接口
	 */
	public interface OnChildClickListener {
		void onChildClick(int pos);
	}

	/**
	 * Holds a fixed adapter position and forwards taps to buyListener, doing nothing while no
	 * listener is set.
	 */
	class BuyClickHandler implements View.OnClickListener {

		private int position = -1;

		public BuyClickHandler(int pos) {
			this.position = pos;
		}

		@Override
		public void onClick(View v) {
			if (buyListener != null) {
				buyListener.onBuyClick(position);
			}
		}

	}

	/**
	 * Same pattern as BuyClickHandler, but it forwards to childListener and onChildClick.
	 */
	class ChildClickHandler implements View.OnClickListener {

		private int position = -1;

		public ChildClickHandler(int pos) {
			this.position = pos;
		}

		@Override
		public void onClick(View v) {
			if (childListener != null) {
				childListener.onChildClick(position);
			}
		}

	}

}
