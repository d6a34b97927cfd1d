/*
 * Shows products from a list of JSONObjects in a grid of cells that are sized to half the screen
 * width. Each cell shows the title, an image loaded through the application's AppSession, a
 * struck-through market price and a current price. The current price is replaced by the first
 * SKU's promotion price when that SKU is flagged as a star buy and has a numeric promotion price.
 * Views are reused through a ProductHolder kept as the view tag, and the bound JSON object is also
 * attached under a keyed tag.
 */
package adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.AgentApplication;

import app.model.StringUtils;
import session.AppSession;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductGridAdapter extends BaseAdapter {

	private Context context = null;
	private LayoutInflater inflater = null;
	private ArrayList<JSONObject> items = new ArrayList<JSONObject>();
	private AppSession imageHelper = null;
	
	@Override
	public Object getItem(int arg0) {
		// Delegates to getItemData, so an out-of-range position throws from the list rather than
		// returning null.
		return getItemData(arg0);
	}

	public ProductGridAdapter(Context context, ArrayList<JSONObject> data) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.items = data;
		
		// The context's application context must be an AgentApplication, or this cast throws
		// ClassCastException.
		this.imageHelper = ((AgentApplication) this.context.getApplicationContext()).getAppSession();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	/**
	 * 返回第position个数据
	 */
	public JSONObject getItemData(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int arg0) {
		// Every cell reports id 0, so ids cannot tell items apart.
		return 0;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		
		ProductHolder holder = null;
		
		if(arg1 == null) {
			
			arg1 = inflater.inflate(R.layout.item_main_goods, null);
			
			holder = new ProductHolder();
			holder.image = (ImageView) arg1.findViewById(R.id.iv_ipad_image);
			holder.title = (TextView) arg1.findViewById(R.id.tv_goods_title);
			holder.price = (TextView) arg1.findViewById(R.id.tv_goods_price);
			holder.oldPrice = (TextView) arg1.findViewById(R.id.tv_goods_old_price);
			holder.messageLayout = (LinearLayout) arg1.findViewById(R.id.ll_goods_message);
			
			arg1.setTag(holder);
			
		} else {
			holder = (ProductHolder) arg1.getTag();
		}

		JSONObject item = getItemData(arg0);

		// A keyed tag is separate from the untagged holder set by setTag(Object), so this stores
		// the bound item without replacing the holder.
		arg1.setTag(R.id.tag_object, item);

		holder.title.setText(item.optString("title"));
		imageHelper.displayImage(holder.image, item.optString("ipad_image_url"));
		
		JSONArray skus = item.optJSONArray("skus");
		
		holder.oldPrice.getPaint( ).setFlags( Paint.STRIKE_THRU_TEXT_FLAG );
		// optDouble yields NaN when the key is missing or not numeric, and NaN is shown as 0.
		Double marketPrice = item.optDouble("market_price");
		holder.oldPrice.setText("￥" + StringUtils.formatPrice(marketPrice.isNaN()?0:marketPrice));
		holder.oldPrice.setPaintFlags(holder.oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		
		Double price = item.optDouble("price");
		
		// The override needs all of these: a non-empty "skus" array, an object at index 0, a
		// "starbuy_info" object, "is_starbuy" true and a numeric "promotion_price". Otherwise the
		// top-level "price" stays.
		if (skus != null && skus.length() > 0) {
			JSONObject first = skus.optJSONObject(0);
			if(first != null) {
				JSONObject info = first.optJSONObject("starbuy_info");
				if(info != null) {
					Double promotion = info.optDouble("promotion_price");
					if(first.optBoolean("is_starbuy") && !promotion.isNaN()) {
						price = promotion;
					}
				}
			}
		}
		holder.price.setText("￥" + StringUtils.formatPrice(price.isNaN() ? 0.0 : price));
		
		// Width and height are both half the pixel value of (screenWidth - 30) dp, so the image is
		// square. The message block below it matches that width and wraps its height.
		int width = StringUtils.dpToPx(context, AgentApplication.screenWidth - 30) / 2;
		int height = StringUtils.dpToPx(context, AgentApplication.screenWidth - 30) / 2;

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		holder.image.setLayoutParams(params);
		
		LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
		holder.messageLayout.setLayoutParams(pa);
		
		return arg1;
	}
	
	class ProductHolder {
		public ProductHolder() {
			
		}
		ImageView image = null;
		TextView title = null;
		TextView price = null;
		TextView oldPrice = null;
		LinearLayout messageLayout = null;
	}

}
