/*
 * Shows a brand header with its logo and name, plus up to three goods tiles, all taken from one
 * JSON object with a brand object and an items array. The JSON arrives through the constructor or
 * is parsed back from the arguments in onCreate. onViewCreated hides all tiles and then calls
 * bindData. bindData fills the tiles in order, shows each one it fills, and stores each goods_id
 * in that tile's tag. onClick reads the tag to open the goods detail screen, and uses the brand id
 * and title that bindData saved to open the brand screen.
 */
package goodsdetail;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;

import app.model.StringUtils;
import session.AppSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandLinkFragment extends Fragment implements View.OnClickListener{
	private ImageView brandLogo=null;
	private TextView brandName=null;
	private LinearLayout goodLayout1=null;
	private LinearLayout goodLayout2=null;
	private LinearLayout goodLayout3=null;
	private ImageView goodImage1=null;
	private ImageView goodImage2=null;
	private ImageView goodImage3=null;
	private TextView goodName1=null;
	private TextView goodName2=null;
	private TextView goodName3=null;
	private TextView price1=null;
	private TextView price2=null;
	private TextView price3=null;
	private TextView marketPrice1=null;
	private TextView marketPrice2=null;
	private TextView marketPrice3=null;
	
	private JSONObject brandData=null;
	private  AppSession listener=null;
	private RelativeLayout brandLayout=null;
	private DisplayImageOptions imageOptions=null;
	public BrandLinkFragment() {}

	/**
	 * The data is also kept in the arguments, so a fragment rebuilt through the no-arg constructor
	 * reads it back in onCreate.
	 */
	@SuppressLint("ValidFragment")
	public BrandLinkFragment(JSONObject data,AppSession listener){
		brandData=data;
		this.listener=listener;
		Bundle args=new Bundle();
		args.putString("data", data.toString());
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a JSONException the stack trace is printed and brandData stays null. bindData is then
		// skipped and every tile stays invisible.
		if (brandData==null&&getArguments()!=null) {
			try {
				brandData=new JSONObject(getArguments().getString("data"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The same default_image placeholder covers loading, an empty URI and failure, and is
		// shared by the logo and all three goods images.
		imageOptions=new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_image)
		.showImageForEmptyUri(R.drawable.default_image)
		.showImageOnFail(R.drawable.default_image).imageScaleType(ImageScaleType.EXACTLY)
		.cacheInMemory(true).cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_brand_link, null);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		
		brandLayout=(RelativeLayout)view.findViewById(R.id.rl_brand_main);
		// The whole header row is the tap target for the brand screen.
		brandLayout.setOnClickListener(this);
		brandLogo=(ImageView)view.findViewById(R.id.iv_brand_logo);
		brandName=(TextView)view.findViewById(R.id.tv_brand_name);
		
		goodLayout1=(LinearLayout)view.findViewById(R.id.ll_good_1);
		goodLayout2=(LinearLayout)view.findViewById(R.id.ll_good_2);
		goodLayout3=(LinearLayout)view.findViewById(R.id.ll_good_3);
		
		goodLayout1.setOnClickListener(this);
		goodLayout2.setOnClickListener(this);
		goodLayout3.setOnClickListener(this);
		
		goodImage1=(ImageView)view.findViewById(R.id.iv_goods_1);
		goodImage2=(ImageView)view.findViewById(R.id.iv_goods_2);
		goodImage3=(ImageView)view.findViewById(R.id.iv_goods_3);
		
		// One LayoutParams object is shared by all three images, so they always get the same size.
		// The height is screenWidth/3-10 converted from dp to px; for example, a screenWidth of
		// 360 gives 110 before conversion.
		ViewGroup.LayoutParams layoutParams=goodImage1.getLayoutParams();
		layoutParams.width=ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams.height=StringUtils.dpToPx((Context) getActivity(), (float) (AgentApplication.screenWidth/3-10));
		goodImage1.setLayoutParams(layoutParams);
		goodImage2.setLayoutParams(layoutParams);
		goodImage3.setLayoutParams(layoutParams);
		
		goodName1=(TextView)view.findViewById(R.id.tv_goods_name_1);
		goodName2=(TextView)view.findViewById(R.id.tv_goods_name_2);
		goodName3=(TextView)view.findViewById(R.id.tv_goods_name_3);
		
		price1=(TextView)view.findViewById(R.id.tv_price_1);
		price2=(TextView)view.findViewById(R.id.tv_price_2);
		price3=(TextView)view.findViewById(R.id.tv_price_3);
		
		marketPrice1=(TextView)view.findViewById(R.id.tv_market_price_1);
		marketPrice2=(TextView)view.findViewById(R.id.tv_market_price_2);
		marketPrice3=(TextView)view.findViewById(R.id.tv_market_price_3);
		
		// INVISIBLE keeps each tile's space, so fewer than three items leave empty slots instead
		// of shifting the tiles. Invisible tiles also receive no taps.
		goodLayout1.setVisibility(View.INVISIBLE);
		goodLayout2.setVisibility(View.INVISIBLE);
		goodLayout3.setVisibility(View.INVISIBLE);
		if (brandData!=null) {
			bindData();
		}
	}
	
	/**
	 * Both are set only when brandData holds a brand object. They stay null otherwise, and onClick
	 * passes them as extras either way.
	 */
	private String brandId,brandTitle;
	/**
	 * Fills the header, then fills up to three tiles from items[0..2]. The checks are nested, so
	 * tile n is filled only when items has at least n entries.
	 */
	private void bindData() {
		JSONObject brand=brandData.optJSONObject("brand");
		if (brand!=null) {
			brandId=brand.optString("brand_id");
			brandTitle=brand.optString("brand_name");
			ImageLoader.getInstance().displayImage(brand.optString("logo_src"), brandLogo, imageOptions);
			brandName.setText(brand.optString("brand_name"));
		}
		
		JSONArray items=brandData.optJSONArray("items");
		// Extra entries beyond the third are ignored.
		if (items!=null&&items.length()>0) {
			JSONObject good1=items.optJSONObject(0);
			ImageLoader.getInstance().displayImage(good1.optString("default_img_url"), goodImage1, imageOptions);
			goodName1.setText(good1.optString("title"));
			
			Double nPrice=0.0;
			try {
				// The item's own price is read first and is replaced by the first sku's price when
				// skus is a non-empty array. For example, price "99.9" with skus[0].price "79.5"
				// shows ￥79. If the item price does not parse, the exception also skips the sku
				// lookup and 0 is shown.
				nPrice=Double.valueOf(good1.optString("price"));
				JSONArray skuArray=good1.optJSONArray("skus");
				if (skuArray!=null&&skuArray.length()>0) {
					nPrice=Double.valueOf(skuArray.optJSONObject(0).optString("price"));
				}
			} catch (NumberFormatException e) {}
			// intValue truncates rather than rounds, so 79.9 shows as ￥79.
			price1.setText("￥"+nPrice.intValue());
			
			Double nMktprice=0.0;
			try {
				nMktprice=Double.valueOf(good1.optString("market_price"));
			} catch (NumberFormatException e) {}
			marketPrice1.setText("￥"+nMktprice.intValue());
			marketPrice1.setPaintFlags(marketPrice1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			// This tag is what onClick reads as the goods id for this tile.
			goodLayout1.setTag(good1.optString("goods_id"));
			goodLayout1.setVisibility(View.VISIBLE);
			
			// Tiles two and three follow the same steps as tile one: sku price over item price,
			// truncated prices, struck-through market price and goods_id in the tag.
			if (items!=null&&items.length()>1) {
				JSONObject good2=items.optJSONObject(1);
				ImageLoader.getInstance().displayImage(good2.optString("default_img_url"), goodImage2, imageOptions);
				goodName2.setText(good2.optString("title"));
				
				Double nPrice2=0.0;
				try {
					nPrice2=Double.valueOf(good2.optString("price"));
					JSONArray skuArray=good2.optJSONArray("skus");
					if (skuArray!=null&&skuArray.length()>0) {
						nPrice2=Double.valueOf(skuArray.optJSONObject(0).optString("price"));
					}
				} catch (NumberFormatException e) {}
				price2.setText("￥"+nPrice2.intValue());
				
				Double nMktprice2=0.0;
				try {
					nMktprice2=Double.valueOf(good2.optString("market_price"));
				} catch (NumberFormatException e) {}
				marketPrice2.setText("￥"+nMktprice2.intValue());
				marketPrice2.setPaintFlags(marketPrice2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				goodLayout2.setTag(good2.optString("goods_id"));
				goodLayout2.setVisibility(View.VISIBLE);
				
				if (items!=null&&items.length()>2) {
					JSONObject good3=items.optJSONObject(2);
					ImageLoader.getInstance().displayImage(good3.optString("default_img_url"), goodImage3, imageOptions);
					goodName3.setText(good3.optString("title"));
					
					Double nPrice3=0.0;
					try {
						nPrice3=Double.valueOf(good3.optString("price"));
						JSONArray skuArray=good3.optJSONArray("skus");
						if (skuArray!=null&&skuArray.length()>0) {
							nPrice3=Double.valueOf(skuArray.optJSONObject(0).optString("price"));
						}
					} catch (NumberFormatException e) {}
					price3.setText("￥"+nPrice3.intValue());
					
					Double nMktprice3=0.0;
					try {
						nMktprice3=Double.valueOf(good3.optString("market_price"));
					} catch (NumberFormatException e) {}
					marketPrice3.setText("￥"+nMktprice3.intValue());
					marketPrice3.setPaintFlags(marketPrice3.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					goodLayout3.setTag(good3.optString("goods_id"));
					goodLayout3.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_good_1:
		case R.id.ll_good_2:
		case R.id.ll_good_3:{
			// Only visible tiles receive taps, and bindData sets the tag of each tile before
			// making it visible. An empty goods_id makes the tap do nothing.
			String classId=v.getTag().toString();
			if (!TextUtils.isEmpty(classId)) {
				Intent intent=new Intent();
				intent.setClass(getActivity(), NewGoodsDetailActivity.class);
				intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", classId);
				getActivity().startActivity(intent);
			}
		}
			break;
		case R.id.rl_brand_main:{
			// The header tap builds an AgentActivity intent from the fixed value 353 and adds the
			// brand title and brand id captured in bindData as extras.
			Intent intent=AgentActivity.newIntent(getActivity(),353 );
			intent.putExtra("com.drararia.westore.EXTRA_TITLE", brandTitle).putExtra("com.drararia.westore.DETAIL_BRAND", brandId);
			getActivity().startActivity(intent);
		}
			break;
		default:
			break;
		}
	}
}
