/*
 * Backs a ListView with collection entries of any type T. Each row is inflated from
 * item_fragment_collection, and its four child views are cached in a CollectionViewHolder kept as
 * the row's tag. getCount and getItem read the list passed to the constructor directly, so that
 * list must be non-null.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;

import java.util.List;

/**
 * 收藏列表
 */
public class CollectionAdapter<T> extends BaseAdapter {
	/** 上下文 */
	private Context context=null;
	/** 项目列表 */
	private List<T> items=null;
	
	public CollectionAdapter(Context context,List<T> items) {
		this.context=context;
		this.items=items;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is simply the row position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
        CollectionViewHolder viewHolder = null;		
		// A null convertView means a new row is built. Otherwise the holder is taken from the tag,
		// which avoids repeating the findViewById lookups.
		if (convertView == null) {
			viewHolder = new CollectionViewHolder();
			convertView = View.inflate(context, R.layout.item_fragment_collection, null);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.item_fragment_collection_image);
			viewHolder.titleView = (TextView) convertView.findViewById(R.id.item_fragment_collection_image_title);
			viewHolder.moneyView = (TextView) convertView.findViewById(R.id.item_fragment_collection_money);
			viewHolder.timeView = (TextView) convertView.findViewById(R.id.item_fragment_collection_time);
			convertView.setTag(viewHolder);
		} else {
			viewHolder=(CollectionViewHolder) convertView.getTag();
		}
		
		return convertView;
	}
	
	/**
	 * The holder fields are public, so callers holding a row's tag can reach its views directly.
	 */
	public class CollectionViewHolder{
		public ImageView imageView;
		public TextView titleView;
		public TextView moneyView;
		public TextView timeView;
	}
}
