/*
 * Binds a list of GoodsItem search results to a RecyclerView, with each cell showing the item's
 * default image in a square sized from the screen width. onCreateViewHolder inflates the cell, and
 * the holder fixes the image size once per view. onBindViewHolder loads the image and attaches a
 * click handler that opens AgentActivity with the item's HTML URL and name. setItemSelected
 * changes an item's selected flag and redraws the whole list. An optional OnSelectListener can be
 * stored through setOnSelectListener.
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
import android.widget.LinearLayout;

import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.activity.AgentActivity;

import app.model.StringUtils;
import model.GoodsItem;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchGoodsAdapter extends RecyclerView.Adapter<SearchGoodsAdapter.GoodsViewHolder> {

    /**
     * May be null; getItemCount then reports zero cells.
     */
    private List<GoodsItem> items = null;
    private Context context = null;
    private LayoutInflater inflater = null;
    private DisplayImageOptions imageOptions = null;
    private OnSelectListener listener = null;
    private String title;

    public SearchGoodsAdapter(Context context, List<GoodsItem> items) {
        init(context, items);
    }

    /**
     * Run by the constructor: it stores the list and context, then builds the inflater from that
     * context.
     */
    private void init(Context context, List<GoodsItem> items) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(this.context);

        // account_avatar is shown while loading, for an empty URI and on failure; images are
        // cached in memory and on disk and decoded as RGB_565.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.account_avatar)
                .showImageForEmptyUri(R.drawable.account_avatar)
                .showImageOnFail(R.drawable.account_avatar)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }


    public void setItemSelected(int position, boolean isSelected) {
        // Ignored when the list is null, the position is at or past the end, or the element is
        // null. For example, with 3 items, position 3 changes nothing.
        if (items != null && items.size() > position) {
            GoodsItem item = items.get(position);
            if (item != null) {
                item.setSelected(isSelected);
                items.set(position, item);
                // Rebinds every visible cell, not just the changed one.
                notifyDataSetChanged();
            }
        }
    }


    @Override
    public GoodsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the root's XML layout parameters are not applied; the
        // holder sets the container's parameters itself.
        View layout = inflater.inflate(R.layout.search_item, null);
        GoodsViewHolder holder = new GoodsViewHolder(layout);
        return holder;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(final GoodsViewHolder holder, int position) {
        final GoodsItem item = items.get(position);
        ImageLoader.getInstance().displayImage(item.getImageDefault(), holder.image, imageOptions);
        // A new listener is attached on every bind, so a recycled cell always opens the item
        // currently bound to it.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = item.getHtmlUrl();
                String title = item.getName();
                // Screen code 546 for AgentActivity, carrying the item's HTML URL and its name as
                // the title.
                Intent  intent = AgentActivity.newIntent(context, 546)
                        .putExtra("com.drararia.westore.EXTRA_HTML", url)
                        .putExtra("com.drararia.westore.EXTRA_TITLE", title);
                context.startActivity(intent);
            }
        });

        if (item.getParamsArray() != null){
            JSONArray  array = item.getParamsArray();
            for (int i = 0; i < array.length(); i++){
                JSONObject object = array.optJSONObject(i);
                JSONObject object1 = object.optJSONObject("params");
            }

        }

        item.getSelected().booleanValue();
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView can be attached before results exist.
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }


    /**
     * Non-static so that it can use the adapter's context for the dp conversion.
     */
    class GoodsViewHolder extends RecyclerView.ViewHolder {

        ImageView image = null;
        LinearLayout container = null;

        public GoodsViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.iv_goods);
            container = (LinearLayout) itemView.findViewById(R.id.ll_parent);

            container.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Square image, a third of the screen width minus margins
            int width = (AgentApplication.screenWidth - 30) / 3;
            // The side is computed in the units of screenWidth and then passed through dpToPx as a
            // dp value. For example, a screenWidth of 360 gives (360 - 30) / 3 = 110 before
            // conversion, and integer division floors 361 to 110 as well.
            width = StringUtils.dpToPx(context, width);
            ViewGroup.LayoutParams params = image.getLayoutParams();
            // Using the same value for width and height keeps the image square.
            params.width = width;
            params.height = width;
            image.setLayoutParams(params);
        }

    }

    /**
     * Callback carrying a goods id, its checked state and the adapter position.
     */
    public interface OnSelectListener {
        public void onSelect(String goods_id, boolean isChecked, int position);
    }


}
