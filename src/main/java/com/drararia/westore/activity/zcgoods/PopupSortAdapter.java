/*
 * Backs the sort-menu list, one row per SortOption. A selected option is drawn red with its marker
 * visible, and any other option is drawn plain with the marker hidden. Tapping a row's text
 * reports the position two ways: a what=1 message with a selIndex extra sent to the handler, and a
 * call to the SelectListener; each is skipped while null. The options list is held by reference,
 * so setItems swaps it and redraws the list.
 */
package com.drararia.westore.activity.zcgoods;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;

import java.util.List;

public class PopupSortAdapter extends BaseAdapter {

    private Context context;
    private List<SortOption> items;
    private Handler handler;

    private SelectListener selectListener = null;

    public PopupSortAdapter(Context context, List<SortOption> items) {
        this.context = context;
        this.items = items;
    }

    public void setSelectListener(SelectListener listener) {
        this.selectListener = listener;
    }

    public void setItems(List<SortOption> items) {
        this.items = items;
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Classifies a row by position: 0 for the last row of a list of two or more, 2 for the only
     * row of a one-row list, 1 for any other row. For a three-item list, positions 0, 1 and 2 give
     * 1, 1 and 0.
     */
    public int getPositionType(int position, List<SortOption> list) {
        if (position == list.size() - 1 && list.size() > 1) {
            return 0;
        } else if (position == 0 && list.size() == 1)
            return 2;
        else
            return 1;

    }


    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        getPositionType(position, items);

        // Rows are recycled: a new row is inflated only when none is passed in, and the code below
        // resets text, colour and marker every time, so a reused row carries nothing over.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.gw_popwindow_bg, null);
        }

        final ImageView iv_item = (ImageView) convertView.findViewById(R.id.iv_list_item);

        TextView tv_item = (TextView) convertView.findViewById(R.id.tv_list_item);

        tv_item.setText(items.get(position).getName());


        if (items.get(position).isSelected()) {
            tv_item.setTextColor(context.getResources().getColor(R.color.red));
            iv_item.setVisibility(View.VISIBLE);
        } else {
            tv_item.setTextColor(context.getResources().getColor(R.color.primary_text));
            iv_item.setVisibility(View.INVISIBLE);
        }

        // A new listener is set on every bind and captures this row's position and marker, so a
        // recycled row reports its current position, not an old one.
        tv_item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (handler != null) {

                    Message msg = new Message();

                    Bundle data = new Bundle();

                    //发送选择项,menu上得selectedItem

                    data.putInt("selIndex", position);

                    msg.setData(data);


                    iv_item.setVisibility(View.VISIBLE);


                    notifyDataSetChanged();

                    msg.what = 1;


                    handler.sendMessage(msg);
                }

                if (selectListener != null) {
                    selectListener.onItemSelected(position);
                }

            }

        });

        return convertView;
    }


    public interface SelectListener {
        public void onItemSelected(int position);
    }


}
