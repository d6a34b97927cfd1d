/*
 * Shows a list of Brand objects as rows with each brand's logo and name, and answers section-index
 * queries from each brand's sort letters. Rows are inflated once and then reused through a holder
 * kept in the row's tag. Logos load asynchronously through the shared ImageLoader, using one set
 * of display options built in the constructor. A tap opens AgentActivity for that brand, or shows
 * a toast when the brand has neither an id nor a name. setBrands swaps the whole list and redraws
 * it.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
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

public class BrandListAdapter extends BaseAdapter implements SectionIndexer {


	/**
	 * Used for inflating rows, building toasts and starting activities from row clicks.
	 */
	private Context context;
	private List<Brand> brands = null;
	private DisplayImageOptions imageOptions = null;

	public BrandListAdapter(Context context, List<Brand> brands) {
		super();
		this.context = context;
		this.brands = brands;

		// default_image is shown while loading, for an empty URI and on failure; bitmaps are
		// cached in memory and on disk and decoded as RGB_565.
		imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_image)
				.showImageForEmptyUri(R.drawable.default_image).showImageOnFail(R.drawable.default_image)
				.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public void setBrands(List<Brand> brands) {
		// The list reference is taken as given and then rendered on the next layout pass.
		this.brands = brands;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The list must be non-null by the time the view asks for the count.
		return brands.size();
	}

	@Override
	public Object getItem(int position) {
		return getBrand(position);
	}

	public Brand getBrand(int position) {
		return brands.get(position);
	}


	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow a brand when setBrands reorders the
		// list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Brand brand = brands.get(position);

		BrandViewHolder holder;
		View rowView;
		// A fresh row gets a holder stored in its tag; a recycled row reads that holder back,
		// which skips repeated findViewById lookups.
		if (convertView == null) {
			holder = new BrandViewHolder();
			rowView = LayoutInflater.from(context).inflate(R.layout.class_brand_list, null);
			holder.logoView = (ImageView) rowView.findViewById(R.id.all_list_img);
			holder.nameView = (TextView) rowView.findViewById(R.id.all_tv_EG);
			rowView.setTag(holder);
		} else {
			holder = (BrandViewHolder) convertView.getTag();
			rowView = convertView;
		}

		getSectionForPosition(position);
		Brand item = getBrand(position);
		holder.nameView.setText(item.getName());

		ImageLoader.getInstance().displayImage(brands.get(position).getLogo(), holder.logoView, imageOptions);
		// A tap on a brand with neither an id nor a name shows a short toast.
		if (item.getBrandId() == null && item.getName() == null) {
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Toast toast = Toast.makeText(context, "当前品牌没有商品", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			});
		} else {
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens AgentActivity with screen code 353, passing the brand id and name plus
					// fixed "2" and "1" count and number strings; brand and item refer to the same
					// element.
					Intent intent = AgentActivity.newIntent(context, 353)
							.putExtra("com.drararia.westore.DETAIL_BRAND", brand.getBrandId())
							.putExtra("com.drararia.westore.EXTRA_TITLE", brand.getName())
							.putExtra("brand_count", "2")
							.putExtra("brand_num", "1");
					context.startActivity(intent);
				}
			});
		}
		return rowView;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getPositionForSection(int section) {
		// Linear scan that compares the section, read as a char code, with the upper-cased first
		// sort letter of each brand. For example, section 66 ('B') matches the first brand whose
		// sort letters start with "b" or "B". Returns -1 when nothing matches.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = brands.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the raw code of the first sort letter without upper-casing it, so "apple" gives
		// 97 and "Apple" gives 65.
		return brands.get(position).getSortLetters().charAt(0);
	}

	private String toSectionKey(String sortKey) {
		// Trims, takes the first character and upper-cases it: " apple" gives "A" and "3com" gives
		// "#". A key that is empty after trimming throws StringIndexOutOfBoundsException.
		String key = sortKey.trim().substring(0,1).toUpperCase();
		if (key.matches("[A-Z]")) {
			return key;
		} else {
			return "#";
		}
	}

	/**
	 * Caches a row's logo and name views so that recycled rows can be rebound without lookups.
	 */
	static final class BrandViewHolder {
		ImageView logoView;
		TextView nameView;
	}
}
