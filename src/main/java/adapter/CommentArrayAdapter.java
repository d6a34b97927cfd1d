/*
 * Backs a ListView with a JSONArray of comment objects, each row showing a nickname, the comment
 * text, the creation time and a round avatar. A view holder kept in the row tag caches the four
 * views across recycling. Avatar loading is handed to the AppSession passed in: each bind passes
 * it the holder's image view and the comment's avatar URL.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.ui.RoundImage;

import session.AppSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentArrayAdapter extends BaseAdapter {
	Context context;
	/**
	 * The array is read directly by getCount and getView, so it must be non-null.
	 */
	JSONArray comments;
	AppSession avatarLoader;

	class CommentArrayViewHolder {
		RoundImage avatarView;
		TextView nicknameView;
		TextView contentView;
		TextView timeView;
	}
	
	public CommentArrayAdapter(Context cnx, JSONArray comments, AppSession avatarLoader) {
		context = cnx;
		this.comments = comments;
		this.avatarLoader = avatarLoader;
	}
	
	@Override
	public int getCount() {
		return comments.length();
	}

	@Override
	public Object getItem(int position) {
		JSONObject result = null;
		try {
			// getJSONObject throws JSONException when the index is out of range or the entry is
			// not an object. The exception is caught, so getItem returns null in those cases.
			result = comments.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View currentView = convertView;
		CommentArrayViewHolder viewHolder = null;
		
		if (convertView == null) {
			viewHolder = new CommentArrayViewHolder();
			// The row is inflated with a null parent, so the XML root's layout params are not
			// applied.
			currentView = LayoutInflater.from(context).inflate(R.layout.comment_list_item, null);
			viewHolder.avatarView = (RoundImage) currentView.findViewById(R.id.iv_head);
			viewHolder.nicknameView = (TextView) currentView.findViewById(R.id.tv_nikename);
			viewHolder.contentView = (TextView) currentView.findViewById(R.id.tv_comtent);
			viewHolder.timeView = (TextView) currentView.findViewById(R.id.tv_time);
			
			currentView.setTag(viewHolder);
		} else {
			viewHolder = (CommentArrayViewHolder) convertView.getTag();
		}
		
		// Text fields fall back to an empty string when a key is missing; only the avatar
		// requires its key.
		try {
			// If this throws, a recycled row keeps all text and the avatar from its previous
			// binding.
			JSONObject comment = comments.getJSONObject(position);

			viewHolder.nicknameView.setText(comment.optString("name"));
			viewHolder.contentView.setText(comment.optString("content"));
			viewHolder.timeView.setText(comment.optString("created"));
			// Because getString runs after the three setText calls, a comment missing "avatar"
			// still shows its text fields. Only the avatar load is skipped, and the row keeps the
			// previous image.
			avatarLoader.loadAvatar(viewHolder.avatarView, comment.getString("avatar"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return currentView;
	}
}
