/*
 * Supplies a grid of cells, each with a title and an image, built from two arrays that are matched
 * by index. Cell views are reused, with a holder kept in each view's tag so their child views are
 * looked up only once.
 */
package com.drararia.westore.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;

import java.util.ArrayList;
import java.util.List;

public class DirectMailGridAdapter extends BaseAdapter {
    private List<GridItem> items = new ArrayList<GridItem>();
    private LayoutInflater inflater;

    /**
     * Builds one item per entry of imageResIds. names must be at least that long or indexing
     * throws, and any extra names are ignored.
     */
    public DirectMailGridAdapter(String[] names, int[] imageResIds, Context context) {
        inflater = LayoutInflater.from(context);
        for (int i = 0; i < imageResIds.length; i++) {
            items.add(new GridItem(names[i], imageResIds[i]));
        }
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Each item's id is its position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FeeItemHolder holder;
        // A new cell is inflated only when there is no recycled view to reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.directmail_gridview_item, null);
            holder = new FeeItemHolder();
            holder.label = (TextView) convertView.findViewById(R.id.title);
            holder.icon = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        } else {
            holder = (FeeItemHolder) convertView.getTag();
        }
        // Both fields are set on every call because a recycled view still shows its previous item.
        holder.label.setText(items.get(position).getTitle());
        holder.icon.setImageResource(items.get(position).getImageResId());
        return convertView;
    }
}
