/*
 * Builds a fixed list of ten sample "special" rows, each with a title, a tappable container and
 * seven goods slots. The goodCounts table decides how many slots each row shows. Titles and prices
 * are generated from the row position and slot index, not read from data. Tapping a row's
 * container starts AgentActivity with the code 402.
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
import com.drararia.westore.activity.AgentActivity;

import app.model.StringUtils;
import model.SpecialBlockData;

import java.util.ArrayList;
import java.util.List;

public class SpecialAdapter extends BaseAdapter {
	
	private List<SpecialBlockData> specials = null;
	private Context context = null;
	private LayoutInflater inflater = null;
	
	/**
	 * Indexed by row position, so it needs at least getCount() entries. Each value must be at most
	 * 7, the number of slots a row holds; row 0 shows 5 slots and row 5 shows none.
	 */
	private int[] goodCounts = {5, 4, 3, 2, 1, 0, 1, 2, 3, 4};
	
	public SpecialAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
	}
	 
	@Override
	public int getCount() {
		// Fixed at 10, matching the length of goodCounts. Raising it without extending that array
		// throws ArrayIndexOutOfBoundsException in getView.
		return 10;
	}

	@Override
	public Object getItem(int arg0) {
		// Returns null for every position, so callers cannot get a backing object from this
		// adapter.
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int arg0, View arg1, ViewGroup arg2) {
		SpecialHolder holder = null;
		
		if(arg1 == null) {
			
			arg1 = inflater.inflate(R.layout.item_main_special, null);
			
			holder = new SpecialHolder();
			
			holder.title = (TextView) arg1.findViewById(R.id.tv_special_title);
			
			holder.background = (ImageView) arg1.findViewById(R.id.iv_special_bg);
			holder.container = (LinearLayout) arg1.findViewById(R.id.good_all);
			holder.goodHolders = new ArrayList<SpecialGoodHolder>();
			
			
			// Slots are added in the fixed order good_1 to good_7, so list index i always maps to
			// slot i+1.
			SpecialGoodHolder goodHolder = new SpecialGoodHolder();
			goodHolder.container = (LinearLayout) arg1.findViewById(R.id.good_1);
			goodHolder.image = (ImageView) arg1.findViewById(R.id.iv_ipad_image_1);
			goodHolder.title = (TextView) arg1.findViewById(R.id.tv_goods_title_1);
			goodHolder.price = (TextView) arg1.findViewById(R.id.tv_goods_price_1);
			goodHolder.oldPrice = (TextView) arg1.findViewById(R.id.tv_goods_old_price_1);
			
			holder.goodHolders.add(goodHolder);
			
			goodHolder = new SpecialGoodHolder();
			goodHolder.container = (LinearLayout) arg1.findViewById(R.id.good_2);
			goodHolder.image = (ImageView) arg1.findViewById(R.id.iv_ipad_image_2);
			goodHolder.title = (TextView) arg1.findViewById(R.id.tv_goods_title_2);
			goodHolder.price = (TextView) arg1.findViewById(R.id.tv_goods_price_2);
			goodHolder.oldPrice = (TextView) arg1.findViewById(R.id.tv_goods_old_price_2);
			
			holder.goodHolders.add(goodHolder);
			
			goodHolder = new SpecialGoodHolder();
			goodHolder.container = (LinearLayout) arg1.findViewById(R.id.good_3);
			goodHolder.image = (ImageView) arg1.findViewById(R.id.iv_ipad_image_3);
			goodHolder.title = (TextView) arg1.findViewById(R.id.tv_goods_title_3);
			goodHolder.price = (TextView) arg1.findViewById(R.id.tv_goods_price_3);
			goodHolder.oldPrice = (TextView) arg1.findViewById(R.id.tv_goods_old_price_3);
			
			holder.goodHolders.add(goodHolder);
			
			goodHolder = new SpecialGoodHolder();
			goodHolder.container = (LinearLayout) arg1.findViewById(R.id.good_4);
			goodHolder.image = (ImageView) arg1.findViewById(R.id.iv_ipad_image_4);
			goodHolder.title = (TextView) arg1.findViewById(R.id.tv_goods_title_4);
			goodHolder.price = (TextView) arg1.findViewById(R.id.tv_goods_price_4);
			goodHolder.oldPrice = (TextView) arg1.findViewById(R.id.tv_goods_old_price_4);
			
			holder.goodHolders.add(goodHolder);
			
			goodHolder = new SpecialGoodHolder();
			goodHolder.container = (LinearLayout) arg1.findViewById(R.id.good_5);
			goodHolder.image = (ImageView) arg1.findViewById(R.id.iv_ipad_image_5);
			goodHolder.title = (TextView) arg1.findViewById(R.id.tv_goods_title_5);
			goodHolder.price = (TextView) arg1.findViewById(R.id.tv_goods_price_5);
			goodHolder.oldPrice = (TextView) arg1.findViewById(R.id.tv_goods_old_price_5);
			
			holder.goodHolders.add(goodHolder);
			
			goodHolder = new SpecialGoodHolder();
			goodHolder.container = (LinearLayout) arg1.findViewById(R.id.good_6);
			goodHolder.image = (ImageView) arg1.findViewById(R.id.iv_ipad_image_6);
			goodHolder.title = (TextView) arg1.findViewById(R.id.tv_goods_title_6);
			goodHolder.price = (TextView) arg1.findViewById(R.id.tv_goods_price_6);
			goodHolder.oldPrice = (TextView) arg1.findViewById(R.id.tv_goods_old_price_6);
			
			holder.goodHolders.add(goodHolder);
			
			goodHolder = new SpecialGoodHolder();
			goodHolder.container = (LinearLayout) arg1.findViewById(R.id.good_7);
			goodHolder.image = (ImageView) arg1.findViewById(R.id.iv_ipad_image_7);
			goodHolder.title = (TextView) arg1.findViewById(R.id.tv_goods_title_7);
			goodHolder.price = (TextView) arg1.findViewById(R.id.tv_goods_price_7);
			goodHolder.oldPrice = (TextView) arg1.findViewById(R.id.tv_goods_old_price_7);
			
			holder.goodHolders.add(goodHolder);
			
			// Slots start hidden when the view is first inflated. Binding then reveals the
			// first goodCounts[position] of them and hides the rest.
			for(int i = 0; i < holder.goodHolders.size(); i ++) {
				holder.goodHolders.get(i).container.setVisibility(View.GONE);
			}
			
			arg1.setTag(holder);
			
		} else {
			holder = (SpecialHolder) arg1.getTag();
		}
		
		holder.title.setText("专场名称" + arg0);
		
		// A fresh listener is attached on every bind. The tap does not depend on the position and
		// always launches code 402.
		holder.container.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				context.startActivity(AgentActivity.newIntent(
						context, 
						402));
			}
		});
		
		for(int i = 0; i < goodCounts[arg0]; i ++) {
			SpecialGoodHolder goodHolder = holder.goodHolders.get(i);
			goodHolder.container.setVisibility(View.VISIBLE);
			goodHolder.title.setText("专场" + arg0 + "商品" + i);
			// For row 1, slot 2: a = 9 * (2 * 3) = 54, the old price is 54 * 1.2 = 64.8, and the
			// current price is 0.8 * 54 = 43.2.
			int a = 9 * ((arg0 + 1) * (i + 1));
			Double oldPrice = a * 1.2;
			Double curPrice = 0.8 * a;
			goodHolder.price.setText("￥" + StringUtils.formatPrice(curPrice));
			goodHolder.oldPrice.setText("￥" + StringUtils.formatPrice(oldPrice));
			// OR-ing the flag keeps the paint's other flags, and repeating it on each bind leaves
			// the result unchanged.
			goodHolder.oldPrice.setPaintFlags(goodHolder.oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
		
		// Needed for recycled rows. If row 0's view (5 slots shown) is reused for row 5 (0 slots),
		// this loop hides all five.
		for(int i = goodCounts[arg0]; i < holder.goodHolders.size(); i ++) {
			holder.goodHolders.get(i).container.setVisibility(View.GONE);
		}
		
		return arg1;
	}
	
	class SpecialHolder {
		TextView title = null;
		ImageView background = null;
		List<SpecialGoodHolder> goodHolders = null;
		LinearLayout container = null;
	}
	
	class SpecialGoodHolder {
		LinearLayout container = null;
		ImageView image = null;
		TextView title = null;
		TextView price = null;
		TextView oldPrice = null;
	}

}
