/*
 * Shows one featured goods item from a JSON object: its image, name, brief, sku price and
 * struck-through market price, and opens the goods detail screen when the item is tapped. The JSON
 * comes in through the constructor, or is parsed back from the arguments in onCreate when the
 * fragment is rebuilt. onCreate also builds the image options that onViewCreated uses. onClick
 * later reads goods_id from the same object.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;

import app.model.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *专题头部商品fragment
 */
public class SpecialTopGoodsFragment extends Fragment implements View.OnClickListener{
	private ImageView goodsImage=null;
	private TextView goodsName=null;
	private TextView goodsInfo = null;
	
	private TextView price=null;
	private TextView marketPrice=null;
	
	private TextView seeAll=null;
	
	private LinearLayout mainLayout=null;
	
	private Context context=null;
	
	/**
	 * Keys read from this object are image, name, brief, skus (a single object here, not an array)
	 * and goods_id.
	 */
	private JSONObject data=null;
	
	private DisplayImageOptions imageOptions=null;
	public SpecialTopGoodsFragment() {}

	/**
	 * The JSON is also kept as text in the arguments Bundle, so a fragment rebuilt through the
	 * no-arg constructor reads it back in onCreate.
	 */
	@SuppressLint("ValidFragment")
	public SpecialTopGoodsFragment(JSONObject data) {
		this.data=data;
		Bundle args=new Bundle();
		args.putString("data", data.toString());
		setArguments(args);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The field is already set when the one-argument constructor was used, so parsing happens
		// only after a rebuild. A JSONException is swallowed and leaves data null.
		if (data==null&&getArguments()!=null) {
			try {
				data=new JSONObject(getArguments().getString("data"));
			} catch (JSONException e) {}
		}
		// Kept so onClick can start the detail activity.
		context=getActivity();
		// The same placeholder drawable is used while loading, for an empty URI and on failure.
		// RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888.
		imageOptions=new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.account_avatar)
		.showImageForEmptyUri(R.drawable.account_avatar)
		.showImageOnFail(R.drawable.account_avatar).imageScaleType(ImageScaleType.EXACTLY)
		.cacheInMemory(true).cacheOnDisk(true)
		.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null parent, the root's layout_ attributes from the XML are not applied.
		View view=inflater.inflate(R.layout.fragment_special_top_goods, null);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		goodsImage=(ImageView)view.findViewById(R.id.iv_goods_image);
		if (data!=null) {
			// The image load is started only when data is present; otherwise the view keeps
			// whatever the layout gives it.
			ImageLoader.getInstance().displayImage(data.optString("image"), goodsImage, imageOptions);
		}
		goodsName=(TextView)view.findViewById(R.id.tv_goods_name);
		goodsInfo=(TextView)view.findViewById(R.id.tv_goods_info);
		price=(TextView)view.findViewById(R.id.tv_price);
		marketPrice=(TextView)view.findViewById(R.id.tv_mktprice);
		seeAll=(TextView)view.findViewById(R.id.tv_see_all);
		// OR-ing the flag keeps the existing paint flags and adds underline.
		seeAll.setPaintFlags(seeAll.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		
		mainLayout=(LinearLayout)view.findViewById(R.id.layout_main);
		mainLayout.setOnClickListener(this);
		
		// An empty object stands in when skus is absent, so the optString calls below return ""
		// instead of failing on null.
		JSONObject sku=data.optJSONObject("skus");
		if (sku==null) {
			sku=new JSONObject();
		}
		
		goodsName.setText(data.optString("name"));
		goodsInfo.setText(data.optString("brief"));
		
		// optString returns "" for a missing key, and Double.valueOf("") throws, so a missing skus
		// object or a missing or unparseable price shows as ￥ of 0.0.
		Double nPrice=0.0;
		try {
			nPrice=Double.valueOf(sku.optString("price"));
		} catch (NumberFormatException e) {}
		// The number's format comes from StringUtils.formatPrice; only the ￥ prefix is added here.
		price.setText("￥"+StringUtils.formatPrice(nPrice));
		Double nMktprice=0.0;
		try {
			nMktprice=Double.valueOf(sku.optString("market_price"));
		} catch (NumberFormatException e) {}
		marketPrice.setText("￥"+StringUtils.formatPrice(nMktprice));
		// The strike-through marks the market price as the original price next to the selling
		// price.
		marketPrice.setPaintFlags(marketPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_main:{
			// A tap does nothing when goods_id is missing or empty. The id travels to the detail
			// activity under the EXTRA_CLASS_ID key.
			if (!TextUtils.isEmpty(data.optString("goods_id"))) {
				Intent intent=new Intent();
				intent.setClass(context, NewGoodsDetailActivity.class);
				intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", data.optString("goods_id"));
				context.startActivity(intent);
			}
		}
			break;
		default:
			break;
		}
	}
}
