/*
 * Shows category JSON objects in a RecyclerView, each row with the category name and a background
 * image loaded through Universal Image Loader. Binding stores the row's JSONObject as the item
 * view's tag and registers the adapter itself as the click listener, so onClick reads the category
 * back from the tag. A click on a category whose child_count is positive opens AgentActivity with
 * the category id and name as extras. Otherwise the id goes to the OnCategoryClickListener, if one
 * is set. setItems swaps the whole list and refreshes every row.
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
import com.drararia.westore.activity.AgentActivity;

import java.util.List;

import org.json.JSONObject;

/**
 * One adapter instance serves as the click listener for every row; the clicked row is told apart
 * only by its view tag.
 */
public class CategoryAdapter extends RecyclerView.Adapter implements View.OnClickListener{
	/** 上下文 */
	private Context context = null;
	/** 模板映射器 */
	private LayoutInflater inflater = null;
	/** 图片加载配置 */
	private DisplayImageOptions imageOptions = null;
	/** 选中监听器 */
	private OnCategoryClickListener listener = null;
	/** 列表数据 */
	private List<JSONObject> items = null;
	
	/**
	 * The list is kept as given and read directly by getItemCount and onBindViewHolder, so it must
	 * be non-null. The avatar drawable is shown while loading, for an empty URI and on failure.
	 */
	public CategoryAdapter(Context context, List<JSONObject> items) {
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
		// There is no per-item change tracking, so every visible row is rebound.
		notifyDataSetChanged();
	}
	
	/**
	 * 设置选中监听器
	 * @param listener 选中监听器
	 */
	public void setListener(OnCategoryClickListener listener) {
		this.listener = listener;
	}
	
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflating with a null parent means the root layout params from the XML are not applied
		// to the row.
		View itemView = inflater.inflate(R.layout.item_direct_delivery_classification, null);
		return new CategoryViewHolder(itemView);
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		CategoryViewHolder viewHolder = (CategoryViewHolder) holder;
		JSONObject category = items.get(position);
		// optString yields an empty string for a missing key, so the name is blank rather than the
		// bind throwing.
		viewHolder.nameView.setText(category.optString("cat_name"));
		ImageLoader.getInstance().displayImage(category.optString("image"), viewHolder.backgroundView, imageOptions);
		// A recycled view gets a new tag on each bind, so onClick always sees the category the row
		// currently shows.
		viewHolder.itemView.setTag(category);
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
		String catId = category.optString("cat_id");
		String catName = category.optString("cat_name");
		try {
			// optInt gives 0 for a missing or non-numeric value, so such a category takes the
			// listener path. Example: child_count 3 opens AgentActivity; 0 calls the listener.
			int childCount = category.optInt("child_count");
			if (childCount > 0) {
				Intent intent = AgentActivity.newIntent(context, 401)
						.putExtra("com.drararia.westore.EXTRA_VALUE", catId).putExtra("com.drararia.westore.EXTRA_TITLE", catName);
				context.startActivity(intent);
			} else if (listener != null) {
				listener.onCategorySelected(catId);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}
	
	
	class CategoryViewHolder extends RecyclerView.ViewHolder  {
		/** 名称 */
		private TextView nameView = null;
		/** 背景配图 */
		private ImageView backgroundView = null;
		
		public CategoryViewHolder(View itemView) {
			super(itemView);
			nameView = (TextView) itemView.findViewById(R.id.tv_name);
			backgroundView = (ImageView) itemView.findViewById(R.id.iv_classification_bg);
		}
	}
	

	/**
	 * Receives the cat_id of a clicked category that has no children.
	 */
	public interface OnCategoryClickListener {
		void onCategorySelected(String catId);
	}
}
