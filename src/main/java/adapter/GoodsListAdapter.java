/*
 * Binds a list of GoodsItem objects to list rows for a BaseAdapter-backed list, reusing inflated
 * rows through an ItemHolder kept as the row's tag. Each row shows the item's default image
 * through the AppSession helper, its name and its time text. The row button's background and click
 * behaviour depend on the item's recommend state. When that state is "0", tapping the button puts
 * the item into a Bundle under a key read from string resources and starts AgentActivity with the
 * code 361. Two standalone helpers reformat a date-time string and centre-crop a bitmap to a
 * square.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.drararia.westore.activity.AgentActivity;

import model.GoodsItem;
import session.AppSession;

import java.util.List;

public class GoodsListAdapter extends BaseAdapter {
    private List<GoodsItem> items;
    private LayoutInflater inflater;
    private DisplayImageOptions imageOptions;
    private Context context;

    private int itemLayoutRes;

    private ImageLoader imageLoader;

    /**
     * Shared image helper that getView uses to load each row's picture into the holder's
     * ImageView.
     */
    private AppSession imageHelper;

    public GoodsListAdapter(Context context, List<GoodsItem> objects,
                            int layoutRes, DisplayImageOptions options, ImageLoader imageLoader,
                            AppSession imageHelper) {
        super();
        this.items = objects;
        this.itemLayoutRes = layoutRes;
        this.imageOptions = options;
        this.context = context;
        this.imageLoader = imageLoader;
        this.imageHelper = imageHelper;
        // The inflater comes from the context's system service, so the context passed in must be
        // non-null and able to supply LAYOUT_INFLATER_SERVICE.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // The position doubles as the id, so an id is not stable once items are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder = null;
        // A null convertView means no recycled row is available, so the child views are looked up
        // once here and cached in the holder rather than on every bind.
        if (convertView == null) {
            convertView = inflater.inflate(itemLayoutRes, null, false);

            ImageView image = (ImageView) convertView.findViewById(R.id.goods_detail_images);
            TextView times = (TextView) convertView.findViewById(R.id.textview_times);
            TextView title = (TextView) convertView.findViewById(R.id.textview_titles);
            TextView button = (TextView) convertView.findViewById(R.id.button_related);
            holder = new ItemHolder(image, title, button, times);

            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        // Declared final so the anonymous click listener below can capture this row's item.
        final GoodsItem item = items.get(position);
        this.imageHelper.displayImage(holder.image, item.getImageDefault( ));
        holder.title.setText(item.getName( ));
        holder.times.setText(item.getTime( ));
        // getRecommendState must be non-null here, because equals is called on it directly.
        if(item.getRecommendState().equals("0"))
        {
            holder.button.setBackgroundResource(R.drawable.but_tuijian);
            holder.button.setOnClickListener( new View.OnClickListener( ) {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle( );
                    bundle.putSerializable( context.getString( R.string.intent_key_serializable ), item );
                    Intent intent = AgentActivity.newIntent(context, 361);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            } );
        }else {
            holder.button.setBackgroundResource(R.drawable.weituijain);
            // Clearing the listener matters for recycled rows: a row that earlier showed a
            // state-"0" item would otherwise keep launching that earlier item.
            holder.button.setOnClickListener(null);
        }
        return convertView;
    }

    /**
     * Expects "datePart timePart" separated by a space, with the date split by '-' into at least
     * three parts and the time split by ':'. For "Y-M-D H:m" it gives "H-M-D", the first time
     * field followed by the second and third date fields. Input with no space or with fewer than
     * three date parts throws ArrayIndexOutOfBoundsException.
     */
    private String formatDisplayDate(String str_timeAndCountry) {
        String[] time_country = str_timeAndCountry.split(" ");
        String time = time_country[1];
        String datetime = time_country[0];
        String[] times = time.split(":");
        String[] datetimes = datetime.split("-");
        String displayDate = times[0] + "-" + datetimes[1] + "-"
                + datetimes[2];
        return displayDate;
    }

    /**
     * Centre-crops to a square whose side is the shorter edge. For a 400×300 bitmap, new_size is
     * 300, wh is (400-300)/2 = 50 and ht is 0, so columns 50 to 349 are kept. For a 300×400
     * bitmap, wh is 0 and ht is 50.
     */
    public Bitmap cropToSquare(Bitmap bitmap) {
        int width = bitmap.getWidth( ); // 得到图片的宽，高
        int height = bitmap.getHeight( );
        int new_size = width > height ? height : width;
        int wh = width > height ? (width - height) / 2 : 0;
        int ht = width > height ? 0 : (height - width) / 2;
        Bitmap cropped = Bitmap.createBitmap( bitmap, wh, ht, new_size, new_size );
        return cropped;
    }

    /**
     * Caches the four child views of a row so that binding a recycled row needs no findViewById
     * calls.
     */
    public class ItemHolder {
        public ItemHolder(ImageView img, TextView t, TextView b,
                          TextView ti) {
            this.image = img;
            this.title = t;
            this.button = b;
            this.times = ti;
        }

        ImageView image;
        TextView times;
        TextView title;
        TextView button;
    }

}
