/*
 * Backs a list of brands in which each row shows a brand's name and its logo, loaded through
 * Universal Image Loader. Tapping a row opens a brand screen through AgentActivity, or shows a
 * toast when the brand has neither an id nor a name. Rows are recycled through a BrandHolder kept
 * as the row view's tag. Section lookups use the first character of each brand's sort letters.
 * getPositionForSection scans the list for the first brand whose uppercased first letter matches
 * the requested section.
 */
package adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.activity.AgentActivity;

import goodsdata.Brand;

import java.util.List;

public class BrandAdapter extends BaseAdapter implements SectionIndexer{
    /**
     * Brands shown by the adapter, held by reference rather than copied. getCount, getView and
     * both section lookups index straight into it, so it must not be null once the list is drawn.
     */
    private List<Brand> brands = null;
    private Context context = null;

    /**
     * Logo options: one default drawable shows while loading, for an empty URI and on failure.
     * Decoded bitmaps are cached in memory and on disk in RGB_565.
     */
    private DisplayImageOptions displayOptions = null;

    @Override
    public Object getItem(int position) {
        return getBrand(position);
    }

    /**
     * Caches a row's title and logo views so that recycled rows skip findViewById.
     */
    static final class BrandHolder{
        TextView title = null;
        ImageView image = null;
    }

    public BrandAdapter(Context context, List<Brand> infos){
        this.context = context;
        brands = infos;

        displayOptions = new DisplayImageOptions.Builder().
                showImageOnLoading(R.drawable.default_image)
                .showImageForEmptyUri(R.drawable.default_image)
                .showImageOnFail(R.drawable.default_image)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Swaps in a new list by reference and asks attached views to redraw from it.
     */
    public void setBrands(List<Brand> brands){
        this.brands = brands;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return brands.size();
    }

    @Override
    public long getItemId(int p){
        return p;
    }

    public Brand getBrand(int p){
        return brands.get(p);
    }

    @Override
    public View getView(final int index, View convertView, final ViewGroup parent) {
        final Brand brand = brands.get(index);
        final BrandHolder h;
        // A null convertView means a fresh row is inflated and its holder created and tagged.
        // Otherwise the holder is read back from the recycled view's tag.
        if (convertView == null) {
            h = new BrandHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.my_brand_list, null);
            h.image = (ImageView) convertView.findViewById(R.id.all_list_img);
            h.title = (TextView) convertView.findViewById(R.id.all_tv_EG);
            convertView.setTag(h);
        } else {
            h = (BrandHolder) convertView.getTag();
        }

        // 跟据position获取分类首字母的Char ascii值
         getSectionForPosition(index);

        // 设置内容
        final Brand item = getBrand(index);
        h.title.setText(item.getName());
        ImageLoader.getInstance().displayImage(brands.get(index).getLogo(), h.image, displayOptions);
            // A listener is set on every bind, so a recycled row never keeps the previous brand's
            // action. A brand with both id and name null only shows a centered toast saying the
            // brand has no goods. Any other brand opens the AgentActivity screen selected by 353,
            // passing its id and name plus fixed count and number extras.
            if(brand.getBrandId() == null && brand.getName() == null){
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast toast = Toast.makeText(context, "当前品牌没有商品", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER,0,0);
                        toast.show();
                    }
                });
            }else {
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        context.startActivity(AgentActivity.newIntent(context, 353)
                                .putExtra("com.drararia.westore.DETAIL_BRAND", brand.getBrandId())
                                .putExtra("com.drararia.westore.EXTRA_TITLE", brand.getName())
                                .putExtra("brand_count", "2")
                                .putExtra("brand_num", "1"));
                    }
                });
            }

        return convertView;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int section) {
        // Linear scan for the first brand whose uppercased first sort letter equals section as a
        // char code, e.g. section 66 ('B') matches a brand sorted under "b". Returns -1 when none
        // match; an empty sort string makes charAt throw.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = brands.get(i).getSortLetters().toUpperCase();
            char firstChar = sortStr.charAt(0);

            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the first sort character's code without any case change, e.g. "b" gives 98.
        return brands.get(position).getSortLetters().charAt(0);
    }

    private String toSectionLetter(String str){
        String idx = str.trim().substring(0, 1).toUpperCase();
        if(idx.matches("[A-Z]")){
            return idx;
        }
        return "#";
    }
}
