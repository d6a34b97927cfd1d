/*
 * Pages through a JSON array of countries, each page showing the country's image and up to three
 * of its goods with an image and a name. instantiateItem inflates a fresh page, adds it to the
 * container and returns the view itself as the page key; destroyItem removes that same view.
 * Tapping the country image opens AgentActivity with the whole country JSON. Tapping a goods slot
 * opens the goods detail screen for the goods id stored in that slot's tag. setData swaps the
 * array, and the overridden notifyDataSetChanged records the page count so getItemPosition forces
 * that many pages to be rebuilt.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;

import app.model.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryGoodsPagerAdapter extends PagerAdapter {

    private JSONArray data = null;
    private Context context = null;
    private DisplayImageOptions imageOptions = null;
    /**
     * Number of remaining getItemPosition calls that will answer POSITION_NONE after a data
     * change.
     */
    private int count = 0;

    public CountryGoodsPagerAdapter(Context context, JSONArray data) {
        this.context = context;
        this.data = data;

        // Placeholder default_image for loading, empty URI and failure, with memory and disk
        // caching and RGB_565 decoding.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_image)
                .showImageForEmptyUri(R.drawable.default_image)
                .showImageOnFail(R.drawable.default_image)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    public void setData(JSONArray data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null array counts as zero pages, so the pager can be created before data arrives.
        return data != null ? data.length() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object returned by instantiateItem is the page view itself, so identity comparison
        // is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflated without a parent; the page is attached by hand further down with
        // container.addView.
        View layout = LayoutInflater.from(context).inflate(R.layout.item_view, null);

        final JSONObject country = data.optJSONObject(position);
        // goods_info is null when the key is absent or not an array, which the length check below
        // handles.
        JSONArray goodsInfo = country.optJSONArray("goods_info");

        ImageView iv_country_image = (ImageView) layout.findViewById(R.id.iv_country_image);
        LinearLayout ll_country_goods_parent_1 = (LinearLayout) layout.findViewById(R.id.ll_country_goods_parent_1);
        ImageView iv_country_goods_image_1 = (ImageView) layout.findViewById(R.id.iv_country_goods_image_1);
        TextView tv_country_goods_name_1 = (TextView) layout.findViewById(R.id.tv_country_goods_name_1);

        LinearLayout ll_country_goods_parent_2 = (LinearLayout) layout.findViewById(R.id.ll_country_goods_parent_2);
        ImageView iv_country_goods_image_2 = (ImageView) layout.findViewById(R.id.iv_country_goods_image_2);
        TextView tv_country_goods_name_2 = (TextView) layout.findViewById(R.id.tv_country_goods_name_2);

        LinearLayout ll_country_goods_parent_3 = (LinearLayout) layout.findViewById(R.id.ll_country_goods_parent_3);
        ImageView iv_country_goods_image_3 = (ImageView) layout.findViewById(R.id.iv_country_goods_image_3);
        TextView tv_country_goods_name_3 = (TextView) layout.findViewById(R.id.tv_country_goods_name_3);

        // optString gives an empty string when the key is missing, which the loader treats as an
        // empty URI and answers with the placeholder.
        String imageUrl = country.optString("czcountry_image");
        ImageLoader.getInstance().displayImage(imageUrl, iv_country_image, imageOptions);

        // Every slot starts hidden and is shown only for goods that exist; INVISIBLE keeps each
        // slot's space, so the page layout does not shift.
        ll_country_goods_parent_1.setVisibility(View.INVISIBLE);
        ll_country_goods_parent_2.setVisibility(View.INVISIBLE);
        ll_country_goods_parent_3.setVisibility(View.INVISIBLE);

        // One shared listener serves all three slots and tells them apart only by the goods id
        // stored in each slot's tag.
        ll_country_goods_parent_1.setOnClickListener(itemClickListener);
        ll_country_goods_parent_2.setOnClickListener(itemClickListener);
        ll_country_goods_parent_3.setOnClickListener(itemClickListener);

        iv_country_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole country object is serialised to a string and passed under EXTRA_VALUE
                // to AgentActivity with screen code 519.
                Intent intent = AgentActivity.newIntent(context, 519)
                        .putExtra("com.drararia.westore.EXTRA_VALUE", country.toString());
                context.startActivity(intent);
            }
        });

        // The nested checks fill slot n only when goods_info has more than n-1 entries. For
        // example, two goods show slots 1 and 2 and leave slot 3 invisible, and any goods beyond
        // the third are ignored.
        if (goodsInfo != null && goodsInfo.length() > 0) {
            ll_country_goods_parent_1.setVisibility(View.VISIBLE);
            JSONObject object_1 = goodsInfo.optJSONObject(0);
            // The tag holds the goods_id string, which is empty when absent; the click listener
            // ignores empty ids.
            ll_country_goods_parent_1.setTag(object_1.optString("goods_id"));
            String image_1 = object_1.optString("image");
            ImageLoader.getInstance().displayImage(image_1, iv_country_goods_image_1, imageOptions);
            String name_1 = object_1.optString("name");
            // A name that StringUtils.isNotEmpty rejects is replaced by fixed placeholder text.
            if (!StringUtils.isNotEmpty(name_1)) {
                name_1 = "未知";
            }
            tv_country_goods_name_1.setText(name_1);
            if (goodsInfo.length() > 1) {
                ll_country_goods_parent_2.setVisibility(View.VISIBLE);
                JSONObject object_2 = goodsInfo.optJSONObject(1);
                ll_country_goods_parent_2.setTag(object_2.optString("goods_id"));
                String image_2 = object_2.optString("image");
                ImageLoader.getInstance().displayImage(image_2, iv_country_goods_image_2, imageOptions);
                String name_2 = object_2.optString("name");
                if (!StringUtils.isNotEmpty(name_2)) {
                    name_2 = "未知";
                }
                tv_country_goods_name_2.setText(name_2);
                if (goodsInfo.length() > 2) {
                    ll_country_goods_parent_3.setVisibility(View.VISIBLE);
                    JSONObject object_3 = goodsInfo.optJSONObject(2);
                    ll_country_goods_parent_3.setTag(object_3.optString("goods_id"));
                    String image_3 = object_3.optString("image");
                    ImageLoader.getInstance().displayImage(image_3, iv_country_goods_image_3, imageOptions);
                    String name_3 = object_3.optString("name");
                    if (!StringUtils.isNotEmpty(name_3)) {
                        name_3 = "未知";
                    }
                    tv_country_goods_name_3.setText(name_3);
                }
            }
        }
        // The page must be added to the container here because the pager does not attach the
        // returned view itself.
        container.addView(layout);

        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view returned by instantiateItem for this position.
        container.removeView((View) object);
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the goods id that instantiateItem stored in the clicked slot's tag.
            String id = v.getTag().toString();
            if (StringUtils.isNotEmpty(id)) {
                Intent intent = new Intent();
                // Opens NewGoodsDetailActivity directly with the id under EXTRA_CLASS_ID; an empty
                // id opens nothing.
                intent.setClass(context, NewGoodsDetailActivity.class);
                intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", id);
                context.startActivity(intent);
            }
        }
    };

    @Override
    public void notifyDataSetChanged() {
        // The count is snapshotted before calling super, because super makes the pager ask
        // getItemPosition for each live page, and those calls consume the counter.
        count = getCount();
        super.notifyDataSetChanged();
    }

    // Forces existing pages to be recreated after a data change
    @Override
    public int getItemPosition(Object object) {
        // Each call uses up one unit of the snapshot. With 5 countries, the first 5 calls return
        // POSITION_NONE so those pages are destroyed and re-instantiated with the new data, and
        // later calls fall back to the default POSITION_UNCHANGED.
        if (count > 0) {
            count--;
            return POSITION_NONE;
        }
        return super.getItemPosition(object);
    }

}
