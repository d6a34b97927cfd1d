/*
 * Binds a list of goods, each a JSON object, into a four-slot layout and opens a goods detail
 * screen when a slot is tapped. The list comes from the two-argument constructor, or from the
 * arguments in onCreate after the system rebuilds the fragment. onViewCreated finds the views,
 * hides all four slots, sizes the images and then calls bindGoods. bindGoods fills and shows one
 * slot per list item and stores each item's iid as the slot's tag, which onClick reads back. The
 * list and the image loader must both be set before the view is created, because binding reads
 * them without further checks.
 */
package goodsdetail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;

import app.model.StringUtils;

import session.AppSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows up to four goods in fixed slots, in list order; items past the fourth are ignored. The
 * list is also kept in the arguments, so a fragment that the system rebuilds through the
 * no-argument constructor fills its slots again.
 */
public class GoodsGridFragment extends Fragment implements View.OnClickListener {

	private ImageView goodsImage1 = null;
	private ImageView goodsImage2 = null;
	private ImageView goodsImage3 = null;
	private ImageView goodsImage4 = null;
	private TextView goodsName1 = null;
	private TextView goodsName2 = null;
	private TextView goodsName3 = null;
	private TextView goodsName4 = null;
	private TextView goodsPrice1 = null;
	private TextView goodsPrice2 = null;
	private TextView goodsPrice3 = null;
	private TextView goodsPrice4 = null;
	private TextView marketPrice1 = null;
	private TextView marketPrice2 = null;
	private TextView marketPrice3 = null;
	private TextView marketPrice4 = null;

	private LinearLayout goodsLayout1 = null;
	private LinearLayout goodsLayout2 = null;
	private LinearLayout goodsLayout3 = null;
	private LinearLayout goodsLayout4 = null;

	/**
	 * Null until the constructor or onCreate sets it; list position decides the slot, so item 0
	 * fills slot 1.
	 */
	private List<JSONObject> goodsList = null;
	/**
	 * Used only by bindGoods to load each slot's picture; it is not stored in the arguments, so
	 * onCreate fetches it again from the application.
	 */
	private AppSession imageLoader = null;

	/**
	 * Leaves the list and the loader null, and onCreate refills them from the arguments.
	 */
	public GoodsGridFragment() {
	};

	@SuppressLint("ValidFragment")
	public GoodsGridFragment(List<JSONObject> goodsList, AppSession imageLoader) {
		this.goodsList = goodsList;
		this.imageLoader = imageLoader;
		Bundle args = new Bundle();
		// A Bundle cannot hold JSON objects, so the list is written as one JSON array string under
		// "goods".
		args.putString("goods", new JSONArray(goodsList).toString());
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rebuilt through the no-argument constructor: the goods come back from the arguments.
		if (goodsList == null && getArguments() != null) {
			goodsList = new ArrayList<JSONObject>();
			try {
				// If the stored string does not parse, the JSONException leaves the list empty and
				// no slot is shown.
				JSONArray goods = new JSONArray(getArguments().getString("goods"));
				for (int i = 0; i < goods.length(); i++) {
					goodsList.add(goods.optJSONObject(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			imageLoader = ((AgentApplication) getActivity().getApplication()).getAppSession();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rateView = inflater.inflate(R.layout.fragment_rate, null);
		return rateView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		goodsImage1 = (ImageView) view
				.findViewById(R.id.iv_goods_1);
		goodsImage2 = (ImageView) view
				.findViewById(R.id.iv_goods_2);
		goodsImage3 = (ImageView) view
				.findViewById(R.id.iv_goods_3);
		goodsImage4 = (ImageView) view
				.findViewById(R.id.iv_goods_4);
		goodsName1 = (TextView) view
				.findViewById(R.id.tv_goods_name_1);
		goodsName2 = (TextView) view
				.findViewById(R.id.tv_goods_name_2);
		goodsName3 = (TextView) view
				.findViewById(R.id.tv_goods_name_3);
		goodsName4 = (TextView) view
				.findViewById(R.id.tv_goods_name_4);
		goodsPrice1 = (TextView) view
				.findViewById(R.id.tv_price_1);
		goodsPrice2 = (TextView) view
				.findViewById(R.id.tv_price_2);
		goodsPrice3 = (TextView) view
				.findViewById(R.id.tv_price_3);
		goodsPrice4 = (TextView) view
				.findViewById(R.id.tv_price_4);
		marketPrice1 = (TextView) view
				.findViewById(R.id.tv_market_price_1);
		marketPrice2 = (TextView) view
				.findViewById(R.id.tv_market_price_2);
		marketPrice3 = (TextView) view
				.findViewById(R.id.tv_market_price_3);
		marketPrice4 = (TextView) view
				.findViewById(R.id.tv_market_price_4);
		// OR-ing in the strike-through flag keeps the paint flags the TextView already has while
		// crossing out the market price.
		marketPrice1.setPaintFlags(marketPrice1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		marketPrice2.setPaintFlags(marketPrice2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		marketPrice3.setPaintFlags(marketPrice3.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		marketPrice4.setPaintFlags(marketPrice4.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		goodsLayout1 = (LinearLayout) view
				.findViewById(R.id.ll_good_1);
		goodsLayout2 = (LinearLayout) view
				.findViewById(R.id.ll_good_2);
		goodsLayout3 = (LinearLayout) view
				.findViewById(R.id.ll_good_3);
		goodsLayout4 = (LinearLayout) view
				.findViewById(R.id.ll_good_4);
		// INVISIBLE rather than GONE keeps each slot's space, so a list of two leaves slots 3 and
		// 4 as blank gaps instead of moving the layout.
		goodsLayout1.setVisibility(View.INVISIBLE);
		goodsLayout2.setVisibility(View.INVISIBLE);
		goodsLayout3.setVisibility(View.INVISIBLE);
		goodsLayout4.setVisibility(View.INVISIBLE);

		// The size is half the screen width minus 50, passed to dpToPx; for a screenWidth of 720
		// that is 310. All four images share this one params object, so they all get the same
		// square size.
		ViewGroup.LayoutParams pa = goodsImage1.getLayoutParams();
		pa.width = StringUtils
				.dpToPx((Context)getActivity(),
						(float) (AgentApplication.screenWidth / 2 - 50));
		pa.height = StringUtils
				.dpToPx((Context)getActivity(),
						(float) (AgentApplication.screenWidth / 2 - 50));
		goodsImage1.setLayoutParams(pa);
		goodsImage2.setLayoutParams(pa);
		goodsImage3.setLayoutParams(pa);
		goodsImage4.setLayoutParams(pa);

		// All four slots share this fragment's onClick, which tells them apart only by the iid tag
		// that bindGoods sets.
		goodsLayout1.setOnClickListener(this);
		goodsLayout2.setOnClickListener(this);
		goodsLayout3.setOnClickListener(this);
		goodsLayout4.setOnClickListener(this);

        // Binding needs both the list and the image loader, from the second constructor or, for a
        // rebuilt fragment, from onCreate.
        if (goodsList != null) {
			bindGoods();
		}
	}

	// Fills up to four goods slots; a slot is only shown once its goods item exists.
	private void bindGoods() {
		// The slots are nested, so slot n is filled only when the list has more than n-1 items; a
		// list of three fills slots 1 to 3 and leaves slot 4 hidden.
		if (goodsList.size() > 0) {
			JSONObject good1 = (JSONObject) goodsList.get(0);
			imageLoader.displayImage(goodsImage1, good1.optString("default_img_url"));
			goodsName1.setText(good1.optString("title"));

			Double price;
			try {
				// The item's own price is read first, then replaced by the first sku's price when
				// a sku exists. optString gives "" for a missing key, and Double.valueOf("")
				// throws, so any price that cannot be read, the sku's included, shows as 0.0.
				price = Double.valueOf(good1.optString("price"));
				JSONArray skus = good1.optJSONArray("skus");
				if (skus != null && skus.length() > 0) {
					JSONObject sku = skus.optJSONObject(0);
					price = Double.valueOf(sku.optString("price"));
				}
			} catch (NumberFormatException e) {
				price = 0.0;
			}
			goodsPrice1.setText("￥" + StringUtils.formatPrice(price));
			
			// Starts at 0.0 and the empty catch keeps that value, so a missing or bad market_price
			// shows as a struck-through 0.
			Double market_price=0.0;
			try {
				market_price = Double.valueOf(good1.optString("market_price"));
			} catch (NumberFormatException e) {
			}
			marketPrice1.setText("￥" + StringUtils.formatPrice(market_price));
			// The tag is the only link between a slot and its item when it is tapped; a missing
			// iid stores "", which onClick ignores.
			goodsLayout1.setTag(good1.optString("iid"));
			goodsLayout1.setVisibility(View.VISIBLE);
			
			// Slot 2 repeats slot 1's steps with the second item.
			if (goodsList.size() > 1) {
				JSONObject good2 = (JSONObject) goodsList.get(1);				
				imageLoader.displayImage(goodsImage2, good2.optString("default_img_url"));
				goodsName2.setText(good2.optString("title"));
				Double price2;
				try {
					price2 = Double.valueOf(good2.optString("price"));
					JSONArray skus = good2.optJSONArray("skus");
					if (skus != null && skus.length() > 0) {
						JSONObject sku = skus.optJSONObject(0);
						price2 = Double.valueOf(sku.optString("price"));
					}
				} catch (NumberFormatException e) {
					price2 = 0.0;
				}
				goodsPrice2.setText("￥" + StringUtils.formatPrice(price2));
				
				Double market_price2=0.0;
				try {
					market_price2 = Double.valueOf(good2.optString("market_price"));
				} catch (NumberFormatException e) {
				}
				marketPrice2.setText("￥" + StringUtils.formatPrice(market_price2));
				goodsLayout2.setTag(good2.optString("iid"));
				goodsLayout2.setVisibility(View.VISIBLE);
				// Slot 3 follows the same steps, reached only when slots 1 and 2 were filled.
				if (goodsList.size() > 2) {
					JSONObject good3 = (JSONObject) goodsList.get(2);				
					imageLoader.displayImage(goodsImage3, good3.optString("default_img_url"));
					goodsName3.setText(good3.optString("title"));
					Double price3;
					try {
						price3 = Double.valueOf(good3.optString("price"));
						JSONArray skus = good3.optJSONArray("skus");
						if (skus != null && skus.length() > 0) {
							JSONObject sku = skus.optJSONObject(0);
							price3 = Double.valueOf(sku.optString("price"));
						}
					} catch (NumberFormatException e) {
						price3 = 0.0;
					}
					goodsPrice3.setText("￥" + StringUtils.formatPrice(price3));
					
					Double market_price3=0.0;
					try {
						market_price3 = Double.valueOf(good3.optString("market_price"));
					} catch (NumberFormatException e) {
					}
					marketPrice3.setText("￥" + StringUtils.formatPrice(market_price3));
					goodsLayout3.setTag(good3.optString("iid"));
					goodsLayout3.setVisibility(View.VISIBLE);
					// Slot 4 is the last; items after the fourth are never read.
					if (goodsList.size() > 3) {
						JSONObject good4 = (JSONObject) goodsList.get(3);				
						imageLoader.displayImage(goodsImage4, good4.optString("default_img_url"));
						goodsName4.setText(good4.optString("title"));
						Double price4;
						try {
							price4 = Double.valueOf(good4.optString("price"));
							JSONArray skus = good4.optJSONArray("skus");
							if (skus != null && skus.length() > 0) {
								JSONObject sku = skus.optJSONObject(0);
								price4 = Double.valueOf(sku.optString("price"));
							}
						} catch (NumberFormatException e) {
							price4 = 0.0;
						}
						goodsPrice4.setText("￥" + StringUtils.formatPrice(price4));
						
						Double market_price4=0.0;
						try {
							market_price4 = Double.valueOf(good4.optString("market_price"));
						} catch (NumberFormatException e) {
						}
						marketPrice4.setText("￥" + StringUtils.formatPrice(market_price4));
						goodsLayout4.setTag(good4.optString("iid"));
						goodsLayout4.setVisibility(View.VISIBLE);
					}
				}
			}
			
			
		}

	}

	@Override
	public void onClick(View v) {
		// The tag is set only by bindGoods, and only on slots that it filled and made visible.
		String iid = v.getTag().toString();
		if (!TextUtils.isEmpty(iid)) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), NewGoodsDetailActivity.class);
			// The iid goes under the same extra key that FaqFragment uses when it opens
			// NewGoodsDetailActivity.
			intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", iid);
			getActivity().startActivity(intent);
		}
	}
}
