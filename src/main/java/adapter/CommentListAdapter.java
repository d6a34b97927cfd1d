/*
 * Backs a ListView with comment JSON objects, showing the commenter's name, time, text and an
 * optional attached image. Rows are recycled through a CommentListViewHolder stored as the view
 * tag. Images load through Universal Image Loader with shared display options. The image view is
 * hidden whenever a comment has no image URL. The list may be null or replaced through
 * setComments, which refreshes the whole list.
 */
package adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

import org.json.JSONObject;

/**
 * 评论列表Adapter<br/>
 * @ClassName CommentListAdapter
 */
public class CommentListAdapter extends BaseAdapter {
	/** 评论列表 */
	private List<JSONObject> comments = null;
	/** 上下文 */
	private Context context = null;
	/** 模板生成器 */
	private LayoutInflater inflater = null;
	/** 图片载入设置 */
	private DisplayImageOptions imageOptions = null;
	
	/**
	 * comments may be null; getCount then reports no rows. The avatar drawable is shown while
	 * loading, for an empty URI and on failure; images are cached in memory and on disk and
	 * decoded as RGB_565.
	 */
	public CommentListAdapter(Context context, List<JSONObject> comments) {
		this.comments = comments;
		this.context = context;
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
	 * 设置评论列表
	 * @param comments 评论列表
	 */
	public void setComments(List<JSONObject> comments) {
		this.comments = comments;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// A null list reports zero rows, so the ListView never calls getView with it.
		return comments != null ? comments.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// position must lie in 0..getCount()-1 when the list is non-null.
		return comments != null ? comments.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommentListViewHolder viewHolder = null;
		if (convertView == null) {
			// A null parent means the root layout params from the XML are not applied.
			convertView = inflater.inflate(R.layout.item_comment, null);
			viewHolder = new CommentListViewHolder();
			viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_comment_title);
			viewHolder.timeView = (TextView) convertView.findViewById(R.id.tv_comment_time);
			viewHolder.infoView = (TextView) convertView.findViewById(R.id.tv_comment_info);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_comment_img);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (CommentListViewHolder) convertView.getTag();
		}
		
		// The list may hold null entries. The row is then returned without rebinding and shows
		// whatever a recycled view held before.
		JSONObject comment = comments.get(position);
		if (comment != null) {
			viewHolder.titleView.setText(comment.optString("name")); 
			viewHolder.timeView.setText(comment.optString("created"));
			viewHolder.infoView.setText(comment.optString("content"));

			// optString gives an empty string for a missing key. Example: "image":"" hides the
			// image view, while a non-empty URL loads it and shows the view.
			String url = comment.optString("image");
			if (!TextUtils.isEmpty(url)) {
				ImageLoader.getInstance().displayImage(url, viewHolder.imageView, imageOptions);
				// Visibility must be set on every bind, because a recycled row may still be GONE
				// from an earlier comment without an image.
				viewHolder.imageView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.imageView.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}
	
	/**
	 * 评论条目ViewHolder
	 * @ClassName CommentListViewHolder
	 */
	class CommentListViewHolder {
		/** 标题 */
		TextView titleView = null;
		/** 时间 */
		TextView timeView = null;
		/** 评论文本 */
		TextView infoView = null;
		/** 图片 */
		ImageView imageView = null;
	}
}
