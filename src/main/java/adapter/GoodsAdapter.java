/*
 * Lists goods from JSON objects in a RecyclerView. Each row shows an icon, a title, a price and a
 * market price, both prices prefixed with "￥". Position 0 is treated as a header type and gets a
 * fixed 80dp height; all other rows wrap their content. Both types use the goods_item layout and
 * the same binding, so position 0 also displays the data of item 0. A click reads the row's
 * JSONObject from the view tag and opens NewGoodsDetailActivity with its "iid".
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;
import com.drararia.westore.ui.RushBuyCountDownTimerView;

import app.model.StringUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * A single instance is the click listener for every row; the tag tells the rows apart.
 */
public class GoodsAdapter extends RecyclerView.Adapter implements View.OnClickListener{
	/** 上下文 */
	private Context context = null;
	/** 模板映射器 */
	private LayoutInflater inflater = null;
	/** 图片加载配置 */
	private DisplayImageOptions imageOptions = null;
	/** 列表数据 */
	private List<JSONObject> items = null;
	
	/** 标题 */
	private static final int TYPE_HEADER = 0;
	/** 内容 */
	private static final int TYPE_ITEM = 1;
	
	/**
	 * The list is read directly by getItemCount and onBindViewHolder, so it must be non-null. The
	 * image options show the avatar drawable while loading, for an empty URI and on failure;
	 * images are cached in memory and on disk and decoded as RGB_565.
	 */
	public GoodsAdapter(Context context, List<JSONObject> items) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(this.context);
		this.imageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.account_avatar)
			.showImageForEmptyUri(R.drawable.account_avatar)
			.showImageOnFail(R.drawable.account_avatar)
			.imageScaleType(ImageScaleType.EXACTLY)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	
	/**
	 * 设置列表项
	 * @param items 列表数据
	 */
	public void setItems(List<JSONObject> items) {
		this.items = items;
		// Every row is rebound, because no per-item changes are reported.
		notifyDataSetChanged();
	}
	
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The row is inflated without a parent, so explicit layout params are set next for each
		// view type.
		View itemView = inflater.inflate(R.layout.goods_item, null);
		if (viewType == TYPE_HEADER) {
			// The header height is the pixel value StringUtils.dpToPx returns for 80 in this
			// context.
			itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, StringUtils.dpToPx(context, 80.0F)));
		} else {
			// All other rows request the parent's full width and wrap their content's height.
			itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		
		return new GoodsViewHolder(itemView);
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		GoodsViewHolder viewHolder = (GoodsViewHolder) holder;
		// The header position is bound the same way, so items.get(0) supplies its content.
		JSONObject item = items.get(position);
		// A missing "default_img_url" gives an empty URI, so the avatar drawable is shown.
		ImageLoader.getInstance().displayImage(item.optString("default_img_url"), viewHolder.iconView, imageOptions);
		viewHolder.titleView.setText(item.optString("title"));
		// Missing keys give empty strings, so the row shows just "￥". Example: "price":"12.5"
		// shows "￥12.5".
		viewHolder.priceView.setText("￥" + item.optString("price"));
		viewHolder.markPriceView.setText("￥" + item.optString("market_price"));
		// The tag is overwritten on each bind, so a recycled view always carries its current item.
		viewHolder.itemView.setTag(item);
		viewHolder.itemView.setOnClickListener(this);
	}
	
	/**
	 * 设置选中项
	 * @param position 选中位置
	 */
	public void setSelectedPosition(int position) {
	}

	@Override
	public void onClick(View v) {
		JSONObject category = (JSONObject) v.getTag();
		// Without an "iid" key, the detail screen is still started with an empty id.
		String id = category.optString("iid");
		
		Intent intent = new Intent();
		// An explicit intent names the detail activity class directly, and the id travels as a
		// string extra.
		intent.setClass(context, NewGoodsDetailActivity.class);
		intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", id);
		context.startActivity(intent);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}
	
	@Override
	public int getItemViewType(int position) {
		// Only the first row is the header. Example: position 0 gives TYPE_HEADER; positions 1 and
		// up give TYPE_ITEM.
		if (position == 0) {
			return TYPE_HEADER;			
		}
		
		return TYPE_ITEM;
	}
	
	/**
	 * Looks up eight child views once per row. onBindViewHolder writes only the icon, title, price
	 * and market price.
	 */
	class GoodsViewHolder extends RecyclerView.ViewHolder  {
		/** 要显示的图标 */
		private ImageView iconView;
		/** 显示的标题 */
		private TextView titleView;
		/** 单价 */
		private TextView priceView; 
		/** 游览状态-预约状态 */
		private TextView statusView;
		/** 限时购倒计时 */
		private RushBuyCountDownTimerView countDownView;
		/** 当已经卖完时的提示图片 */
		private ImageView soldView;
		/** 市场价格 */
		private TextView markPriceView;
		/** 限时购倒计时标题 */
		private TextView timeTitleView;
		
		public GoodsViewHolder(View itemView) {
			super(itemView);
			this.iconView = (ImageView) itemView.findViewById(R.id.fragment_goods_item_icon);
            this.titleView = (TextView) itemView.findViewById(R.id.fragment_goods_item_title);
            this.priceView = (TextView) itemView.findViewById(R.id.fragment_goods_item_price);
            this.statusView = (TextView) itemView.findViewById(R.id.fragment_goods_item_status);
            this.countDownView = (RushBuyCountDownTimerView) itemView.findViewById(R.id.fragment_goods_item_time_buy);
            this.soldView = (ImageView) itemView.findViewById(R.id.fragment_goods_item_sold);
            this.markPriceView = (TextView) itemView.findViewById(R.id.fragment_goods_item_mark_price);
            this.timeTitleView = (TextView) itemView.findViewById(R.id.fragment_goods_item_time_title);
		}
	}
	
	/**
	 * Wraps a row view without looking up any of its children.
	 */
	class PlaceholderViewHolder extends RecyclerView.ViewHolder {

		public PlaceholderViewHolder(View itemView) {
			super(itemView);
		}
		
	}
}
