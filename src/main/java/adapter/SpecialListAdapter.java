/*
 * Turns a list of maps into list rows of five kinds. Each map's "type" entry picks the layout and
 * its "value" entry supplies the data. getView inflates a layout and builds a holder only when no
 * recycled view is given, and keeps that holder in the view's tag. It then binds data in every
 * case, so a recycled row always gets fresh text, images and click listeners. Special blocks show
 * up to seven goods and a countdown, which parseCountdown and toCountdown build from the begin,
 * end and server times. Clicks open goods detail or AgentActivity screens using ids from the row
 * data, or post an ActionEvent for the extra class tile.
 */
package adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;
import com.drararia.westore.ui.RushSpecialTimerView;

import app.model.StringUtils;
import model.CountdownParts;
import model.GoodsItem;
import model.SpecialBlockData;
import model.SpecialGoodData;
import event.ActionEvent;
import eventbus.EventDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for a list with five row kinds. Each row is a map whose "type" picks the kind and whose
 * "value" holds its data: SpecialBlockData for TYPE_SPECIAL, GoodsItem for TYPE_SINGLE_GOODS, and
 * JSONArray for TYPE_CLASS and TYPE_COUNTRY.
 */
public class SpecialListAdapter extends BaseAdapter {

	/**
	 * Backing rows; getCount, getItem and getItemViewType all index into this list, so every map
	 * must carry a "type" whose string form parses to an int from 0 to 4.
	 */
	private List<HashMap<String, Object>> datas = null;
	private Context context = null;
	private LayoutInflater inflater = null;
	private DisplayImageOptions options = null;
	private TextView dayGroup = null, hourGroup = null, minuteGroup = null, secondGroup = null,
			daySale = null, hourSale = null, minuteSale = null, secondSale = null;
	private ImageView cover_add;
	/**
	 * Times of the special block bound most recently; getView overwrites them for each
	 * TYPE_SPECIAL row before building its countdown, so they carry no per-row state between
	 * calls.
	 */
	private long systemTime = 0, begainTime = 0, endTime = 0;
	private boolean isStartTimer = false;
	private long time = 0;
	private int day, hour, minute, second;
	/**
	 * Values a row's "type" may hold; they are also the view types returned by getItemViewType, so
	 * they must stay below the 5 reported by getViewTypeCount.
	 */
	public static final int TYPE_SPECIAL = 0, TYPE_SINGLE_GOODS = 1, TYPE_TITLE = 2, TYPE_COUNTRY = 3, TYPE_CLASS = 4;
	private String dayc = null, hourc = null, ryu = null;
	private boolean isRunning = true;
	private int mcurpage = 1;     // 当前页
	private int mperpage = 20;     // 每页数量
	private Handler handler;
	
	@Override
	public Object getItem(int position) {
		// Returns the row map itself, the same object getItemMap gives.
		return  getItemMap(position);
	}
	public SpecialListAdapter(Context _context, List<HashMap<String, Object>> _datas) {
		// Keeps the given list reference rather than a copy, so later changes to that list show
		// after notifyDataSetChanged.
		this.datas = _datas;
		this.context = _context;
		this.inflater = LayoutInflater.from(this.context);

		// One options object shared by every image load: the default image appears while loading,
		// for an empty URI and on failure, and bitmaps are cached in memory and on disk as
		// RGB_565.
		this.options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_image)
				.showImageForEmptyUri(R.drawable.default_image)
				.showImageOnFail(R.drawable.default_image)
				.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

	}

	/**
	 * 更新数据
	 * 
	 * @param _datas
	 */
	public void updateData(List<HashMap<String, Object>> _datas) {
		// The new list must not be null, since getCount calls size on it during the next layout
		// pass.
		this.datas = _datas;
		notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every row kind, TYPE_SPECIAL through TYPE_CLASS, because the list view keeps
		// one recycle pool per value of getItemViewType.
		return 5;
	}

	@Override
	public int getCount() {
		return this.datas.size();
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow positions and change when updateData
		// reorders rows.
		return position;
	}

	@SuppressLint({ "SetTextI18n", "InflateParams" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled convertView always comes from a row of the same view type, which is why the
		// casts from getTag below hold.
		int type = getItemViewType(position);

		SpecialBlockHolder _specialHolder = null;
		SingleGoodsHolder _goodsHolder = null;
		PagerHolder _pagerHolder = null;
		ClassGridHolder _classHolder = null;
		// Fresh view: inflate the layout for the type with no parent and cache its child views in
		// a holder stored as the tag.
		if (convertView == null) {
			switch (type) {
			case TYPE_SPECIAL:
				convertView = this.inflater.inflate(
						R.layout.item_main_special, null);
				_specialHolder = new SpecialBlockHolder();
				_specialHolder.blockTitle = (TextView) convertView
						.findViewById(R.id.tv_special_title);
				_specialHolder.blockImage = (ImageView) convertView
						.findViewById(R.id.iv_special_bg);
				_specialHolder.blockStatusText = (TextView) convertView
						.findViewById(R.id.status_text);
				_specialHolder.blockClickArea = (RelativeLayout) convertView
						.findViewById(R.id.iv_special_rel);
				_specialHolder.timeLastRow = (LinearLayout) convertView
						.findViewById(R.id.time_last);
				_specialHolder.goodAllRow = (LinearLayout) convertView
						.findViewById(R.id.good_all);
				_specialHolder.goodsList = new ArrayList<SpecialGoodHolder>();
				
				// One holder per goods slot, good_1 to good_7, filled and appended in order, so
				// index i of goodsList is slot i+1.
				SpecialGoodHolder _Holder = new SpecialGoodHolder();
				
				_specialHolder.countdownView=(RushSpecialTimerView) convertView.findViewById(R.id.fragment_special_item_time_buy);
				
				dayGroup = (TextView) convertView.findViewById(R.id.day_g);
				hourGroup = (TextView) convertView.findViewById(R.id.hour_g);
				minuteGroup = (TextView) convertView.findViewById(R.id.minute_g);
				secondGroup = (TextView) convertView.findViewById(R.id.second_g);
				daySale = (TextView) convertView.findViewById(R.id.day_s);
				hourSale = (TextView) convertView.findViewById(R.id.hour_s);
				minuteSale = (TextView) convertView.findViewById(R.id.minute_s);
				secondSale = (TextView) convertView.findViewById(R.id.second_s);
				
				// init runs once per inflated view; later binds only call setTime on it.
				_specialHolder.countdownView.init();
				
				_Holder.itemContainer = (LinearLayout) convertView.findViewById(R.id.good_1);
				_Holder.itemImage = (ImageView) convertView.findViewById(R.id.iv_ipad_image_1);
				_Holder.itemTitle = (TextView) convertView.findViewById(R.id.tv_goods_title_1);
				_Holder.itemPrice = (TextView) convertView.findViewById(R.id.tv_goods_price_1);
				_Holder.itemOldPrice = (TextView) convertView.findViewById(R.id.tv_goods_old_price_1);
				_specialHolder.goodsList.add(_Holder);
				_Holder = new SpecialGoodHolder();
				_Holder.itemContainer = (LinearLayout) convertView.findViewById(R.id.good_2);
				_Holder.itemImage = (ImageView) convertView.findViewById(R.id.iv_ipad_image_2);
				_Holder.itemTitle = (TextView) convertView.findViewById(R.id.tv_goods_title_2);
				_Holder.itemPrice = (TextView) convertView.findViewById(R.id.tv_goods_price_2);
				_Holder.itemOldPrice = (TextView) convertView.findViewById(R.id.tv_goods_old_price_2);
				_specialHolder.goodsList.add(_Holder);
				_Holder = new SpecialGoodHolder();
				_Holder.itemContainer = (LinearLayout) convertView.findViewById(R.id.good_3);
				_Holder.itemImage = (ImageView) convertView.findViewById(R.id.iv_ipad_image_3);
				_Holder.itemTitle = (TextView) convertView.findViewById(R.id.tv_goods_title_3);
				_Holder.itemPrice = (TextView) convertView.findViewById(R.id.tv_goods_price_3);
				_Holder.itemOldPrice = (TextView) convertView.findViewById(R.id.tv_goods_old_price_3);
				_specialHolder.goodsList.add(_Holder);
				_Holder = new SpecialGoodHolder();
				_Holder.itemContainer = (LinearLayout) convertView.findViewById(R.id.good_4);
				_Holder.itemImage = (ImageView) convertView.findViewById(R.id.iv_ipad_image_4);
				_Holder.itemTitle = (TextView) convertView.findViewById(R.id.tv_goods_title_4);
				_Holder.itemPrice = (TextView) convertView.findViewById(R.id.tv_goods_price_4);
				_Holder.itemOldPrice = (TextView) convertView.findViewById(R.id.tv_goods_old_price_4);
				_specialHolder.goodsList.add(_Holder);
				_Holder = new SpecialGoodHolder();
				_Holder.itemContainer = (LinearLayout) convertView.findViewById(R.id.good_5);
				_Holder.itemImage = (ImageView) convertView.findViewById(R.id.iv_ipad_image_5);
				_Holder.itemTitle = (TextView) convertView.findViewById(R.id.tv_goods_title_5);
				_Holder.itemPrice = (TextView) convertView.findViewById(R.id.tv_goods_price_5);
				_Holder.itemOldPrice = (TextView) convertView.findViewById(R.id.tv_goods_old_price_5);
				_specialHolder.goodsList.add(_Holder);
				_Holder = new SpecialGoodHolder();
				_Holder.itemContainer = (LinearLayout) convertView.findViewById(R.id.good_6);
				_Holder.itemImage = (ImageView) convertView.findViewById(R.id.iv_ipad_image_6);
				_Holder.itemTitle = (TextView) convertView.findViewById(R.id.tv_goods_title_6);
				_Holder.itemPrice = (TextView) convertView.findViewById(R.id.tv_goods_price_6);
				_Holder.itemOldPrice = (TextView) convertView.findViewById(R.id.tv_goods_old_price_6);
				_specialHolder.goodsList.add(_Holder);
				_Holder = new SpecialGoodHolder();
				_Holder.itemContainer = (LinearLayout) convertView.findViewById(R.id.good_7);
				_Holder.itemImage = (ImageView) convertView.findViewById(R.id.iv_ipad_image_7);
				_Holder.itemTitle = (TextView) convertView.findViewById(R.id.tv_goods_title_7);
				_Holder.itemPrice = (TextView) convertView.findViewById(R.id.tv_goods_price_7);
				_Holder.itemOldPrice = (TextView) convertView.findViewById(R.id.tv_goods_old_price_7);
				_specialHolder.goodsList.add(_Holder);
				// All seven slots start hidden; binding shows only as many as the block has goods.
				for (int i = 0; i < _specialHolder.goodsList.size(); i++) {
					_specialHolder.goodsList.get(i).itemContainer.setVisibility(View.GONE);
				}
	
				convertView.setTag(_specialHolder);
				break;
			case TYPE_SINGLE_GOODS:
				convertView = this.inflater.inflate(
						R.layout.item_main_signle_goods, null);
				_goodsHolder = new SingleGoodsHolder();
				_goodsHolder.goodsImage = (ImageView) convertView
						.findViewById(R.id.iv_goods);
				_goodsHolder.goodsTitle = (TextView) convertView
						.findViewById(R.id.tv_goods_title);
				_goodsHolder.discountText = (TextView) convertView
						.findViewById(R.id.tv_goods_discount);
				_goodsHolder.priceText = (TextView) convertView
						.findViewById(R.id.tv_goods_price);
				_goodsHolder.foreignPriceText = (TextView) convertView
						.findViewById(R.id.tv_goods_foreign_currency);
				_goodsHolder.countryFlag = (ImageView) convertView
						.findViewById(R.id.iv_country);
				_goodsHolder.storehouseText = (TextView) convertView
						.findViewById(R.id.tv_storehouse);
				_goodsHolder.goodsContainer = (LinearLayout) convertView
						.findViewById(R.id.ll_parent);
				convertView.setTag(_goodsHolder);
				break;
			case TYPE_COUNTRY:
				convertView = this.inflater.inflate(R.layout.item_main_country,
						null);
				_pagerHolder = new PagerHolder();
				_pagerHolder.pager = (ViewPager) convertView
						.findViewById(R.id.view_pager);
				convertView.setTag(_pagerHolder);
				break;
			case TYPE_CLASS:
				convertView = this.inflater.inflate(R.layout.item_main_class,
						null);
				_classHolder = new ClassGridHolder();
				_classHolder.classIcons = new ArrayList<ImageView>();
				_classHolder.classIcon1 = (ImageView) convertView
						.findViewById(R.id.btn_class_1);
				_classHolder.classIcon2 = (ImageView) convertView
						.findViewById(R.id.btn_class_2);
				_classHolder.classIcon3 = (ImageView) convertView
						.findViewById(R.id.btn_class_3);
				_classHolder.classIcon4 = (ImageView) convertView
						.findViewById(R.id.btn_class_4);
				_classHolder.classIcon5 = (ImageView) convertView
						.findViewById(R.id.btn_class_5);
				_classHolder.classIcon6 = (ImageView) convertView
						.findViewById(R.id.btn_class_6);
				_classHolder.classIcon7 = (ImageView) convertView
						.findViewById(R.id.btn_class_7);
				_classHolder.classIcon8 = (ImageView) convertView
						.findViewById(R.id.btn_class_8);

				_classHolder.classIcons.add(_classHolder.classIcon1);
				_classHolder.classIcons.add(_classHolder.classIcon2);
				_classHolder.classIcons.add(_classHolder.classIcon3);
				_classHolder.classIcons.add(_classHolder.classIcon4);
				_classHolder.classIcons.add(_classHolder.classIcon5);
				_classHolder.classIcons.add(_classHolder.classIcon6);
				_classHolder.classIcons.add(_classHolder.classIcon7);
				_classHolder.classIcons.add(_classHolder.classIcon8);

				_classHolder.classRowOne = (LinearLayout) convertView
						.findViewById(R.id.ll_class_1);
				_classHolder.classRowTwo = (LinearLayout) convertView
						.findViewById(R.id.ll_class_2);

				convertView.setTag(_classHolder);
				break;
			case TYPE_TITLE:
				// Title rows inflate a fixed layout with no holder or tag and fall through to
				// default; nothing is bound for them later.
				convertView = this.inflater.inflate(R.layout.item_discount_title, null);
			default:
				break;

			}
		} else {

			switch (type) {
			case TYPE_SPECIAL:
				_specialHolder = (SpecialBlockHolder) convertView.getTag();
				// Hide every slot again so a recycled block with fewer goods does not keep slots
				// shown from its previous row.
				for (int i = 0; i < _specialHolder.goodsList.size(); i++) {
					_specialHolder.goodsList.get(i).itemContainer.setVisibility(View.GONE);
				}

				break;
			case TYPE_SINGLE_GOODS:
				_goodsHolder = (SingleGoodsHolder) convertView.getTag();
				break;
			case TYPE_COUNTRY:
				_pagerHolder = (PagerHolder) convertView.getTag();
				break;
			case TYPE_CLASS:
				_classHolder = (ClassGridHolder) convertView.getTag();
			default:
				break;
			}
		}

		switch (type) {
		case TYPE_SPECIAL:
			
			//专题计时器
			final JSONObject object = new JSONObject();
			// For TYPE_SPECIAL the value must be a SpecialBlockData; any other object here throws
			// ClassCastException.
			final SpecialBlockData blockData = (SpecialBlockData) this.datas.get(position).get("value");
			final List<SpecialGoodData> goodDatas = blockData.getGoods();

			_specialHolder.blockTitle.setText(blockData.getTitle());
			// Banner width comes from StringUtils.dpToPx applied to AgentApplication.screenWidth,
			// and the height keeps 16:9; for a width of 1080 the height is (int)(1080 / 16.0 *
			// 9.0) = 607.
			int eachImageW = StringUtils.dpToPx(this.context,
					AgentApplication.screenWidth);
			ViewGroup.LayoutParams imageParams = _specialHolder.blockImage
					.getLayoutParams();
			imageParams.width = eachImageW;
			imageParams.height = (int) (eachImageW / 16.0 * 9.0);
			_specialHolder.blockImage.setLayoutParams(imageParams);
			// These fields feed both the countdown JSON and the started-or-not branches below.
			this.begainTime = blockData.getBeginTime();
			this.endTime = blockData.getEndTime();
			this.systemTime = blockData.getSystemTime();
			
			
			ImageLoader.getInstance().displayImage(blockData.getImageUrl(),
					_specialHolder.blockImage, this.options);

			//判断专题未开始和正在进行两种状态
			if ((this.begainTime - this.systemTime) * 1000 > 0) {//未开始
				_specialHolder.goodAllRow.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Toast.makeText(context, "未开始", Toast.LENGTH_SHORT).show();
						
					}
				});
			}else {
				_specialHolder.goodAllRow.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						SpecialListAdapter.this.context.startActivity(AgentActivity
								.newIntent(
										SpecialListAdapter.this.context,
										152)
								.putExtra("com.drararia.westore.EXTRA_DATA",
										blockData.getId()));
						
						Log.d("GoodtAdapter",blockData.getId());
					}
				});
			}
			
			// Shows at most seven goods, one per slot: with 10 goods only the first 7 appear, and
			// with 3 goods slots 4 to 7 stay hidden from the reset above.
			int size = goodDatas.size() <= 7 ? goodDatas.size() : 7;
			for (int i = 0; i < size; i++) {

				SpecialGoodHolder _itemHolder = _specialHolder.goodsList.get(i);
				final SpecialGoodData goodData = goodDatas.get(i);
				_itemHolder.itemContainer.setVisibility(View.VISIBLE);

				ViewGroup.LayoutParams _pa = _itemHolder.itemContainer.getLayoutParams();
				// Each slot is a quarter of the banner width plus 5; for 1080 that is 270 + 5 =
				// 275.
				_pa.width = eachImageW * 1 / 4 + 5;
				_itemHolder.itemContainer.setLayoutParams(_pa);
				_itemHolder.itemTitle.setText(goodData.getTitle());
				
				// A null or non-numeric price leaves 0.0 once the stack trace is printed, since
				// the catch takes any Exception.
				Double oldPrice = 0.0;
				try {
					oldPrice = Double.parseDouble(goodData.getOldPrice());
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				Double price = 0.0;
				try {
					price = Double.parseDouble(goodData.getPrice());
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				
				
				// Prices are cut to whole numbers, so 12.9 shows as ￥12, and NaN, which
				// parseDouble accepts from the text "NaN", shows as ￥0.
				_itemHolder.itemPrice.setText("￥"
						+ (price.isNaN() ? 0 : price.intValue()));
				_itemHolder.itemOldPrice.setText("￥"
						+ (oldPrice.isNaN() ? 0 : oldPrice.intValue()));
				// OR-ing the flag keeps the view's other paint flags and strikes through the old
				// price; binding again leaves it set.
				_itemHolder.itemOldPrice.setPaintFlags(_itemHolder.itemOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				ImageLoader.getInstance().displayImage(goodData.getImageUrl(),
						_itemHolder.itemImage, this.options);
				
				_itemHolder.itemContainer
						.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// The goods id comes from the bound goodData, but the block id is
								// read from datas at position when clicked, so it reflects
								// whatever list is current at that moment.
								final String classId = goodData.getGoodsId();
								@SuppressWarnings("unchecked")
								HashMap<String, Object> map = (HashMap<String, Object>) datas
										.get(position);
								SpecialBlockData data = (SpecialBlockData) map.get("value"); 
								
								Intent intent = new Intent();
								intent.setClass(context,
										NewGoodsDetailActivity.class);
								intent.putExtra(
										"com.drararia.westore.EXTRA_CLASS_ID",
										classId);
								// Sends the scene type "special" and the block id as ad_id with
								// the goods id, whereas the single-goods row sends only the goods
								// id.
								intent.putExtra("scene_type", "special");
								intent.putExtra("ad_id", data.getId());
								context.startActivity(intent);
							}
						});
				
			}
			//是否显示剩余时间
			if ("true".equals(blockData.getShowTime())) {
				_specialHolder.timeLastRow.setVisibility(View.VISIBLE);
			}else {
				_specialHolder.timeLastRow.setVisibility(View.GONE);
			}
			
			//倒计时
			try {
				// The three times travel through this JSONObject into parseCountdown, which reads
				// them back with optString and Long.parseLong.
				object.put("end_time", this.endTime);
				object.put("begin_time", this.begainTime);
				object.put("system_time", this.systemTime);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			// setTime receives the days, hours, minutes and seconds left until begin_time for a
			// block not yet started, or until end_time otherwise.
			CountdownParts countdown = this.parseCountdown(object);
			_specialHolder.countdownView.setTime(countdown.days,countdown.hours,countdown.minutes,countdown.seconds);
			
			//判断倒计时时长
			if ((begainTime - systemTime) * 1000 > 0) {//未开始
				this.time = (begainTime - systemTime) * 1000;
				_specialHolder.blockStatusText.setText("即将开始 >");
				
				_specialHolder.blockClickArea.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(context, "未开始", Toast.LENGTH_LONG).show();
					}
				});
			}else{
				this.time = (this.endTime - this.systemTime) * 1000;
				_specialHolder.blockStatusText.setText("正在疯抢 >");
				
				_specialHolder.blockClickArea.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						SpecialListAdapter.this.context
						.startActivity(AgentActivity
								.newIntent(
										SpecialListAdapter.this.context,
										152)
						.putExtra("com.drararia.westore.EXTRA_DATA",
								blockData.getId()));
					}
				});
			}
			break;
		
		case TYPE_SINGLE_GOODS:
			// For TYPE_SINGLE_GOODS the value must be a GoodsItem.
			final GoodsItem _goods = (GoodsItem) this.datas.get(position).get(
					"value");
			// The image is square, with a side of a third of dpToPx for screenWidth minus 30; if
			// dpToPx returns 1050 the side is 350.
			int width = StringUtils.dpToPx(this.context,
					AgentApplication.screenWidth - 30) / 3;
			ViewGroup.LayoutParams params = _goodsHolder.goodsImage.getLayoutParams();
			params.width = width;
			params.height = width;
			_goodsHolder.goodsImage.setLayoutParams(params);
			ImageLoader.getInstance().displayImage(_goods.getImageDefault(),
					_goodsHolder.goodsImage, this.options);
			_goodsHolder.goodsTitle.setText(_goods.getName());
			_goodsHolder.priceText.setText("￥" + _goods.getPrice());

			// A null or non-numeric discount stays 0 and so hides the label below.
			Double discount = 0.0;
			try {
				discount = Double.valueOf(_goods.getDiscount());
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			// Only values strictly between 0 and 10 show a label, such as formatPrice(8.5)
			// followed by 折; 0 or 10 use INVISIBLE, which keeps the label's space in the layout.
			if(discount > 0  && discount < 10) {
				_goodsHolder.discountText.setText(StringUtils.formatPrice(discount) + "折");
				_goodsHolder.discountText.setVisibility(View.VISIBLE);
			}else {
				_goodsHolder.discountText.setVisibility(View.INVISIBLE);
			}
			// The foreign price shows only when the flag is "yes", price and currency are
			// non-empty, and the display flag is "true"; currency USD with price 20 shows as
			// (USD20).
			if (StringUtils.isNotEmpty(_goods.getThreeFlag())
					&& "yes".equals(_goods.getThreeFlag())
					&& StringUtils.isNotEmpty(_goods
							.getThreePrice()) && StringUtils.isNotEmpty(_goods
							.getThreeCurrencyType())
					&& ( "true".equals(_goods.getThreePriceDisplay()))) {
				_goodsHolder.foreignPriceText.setText("("
						+ _goods.getThreeCurrencyType() + _goods.getThreePrice()
						+ ")");
				_goodsHolder.foreignPriceText
						.setVisibility(View.VISIBLE);
			} else {
				_goodsHolder.foreignPriceText
						.setVisibility(View.GONE);
			}

			// Storehouse name and flag image come straight from the item; through the shared
			// options an empty flag URL shows the default image.
			_goodsHolder.storehouseText.setText(_goods.getStorehouseName());
			ImageLoader.getInstance().displayImage(_goods.getCzPic(),
					_goodsHolder.countryFlag, this.options);

			_goodsHolder.goodsContainer
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							final String classId = _goods.getGoodsId();
							Intent intent = new Intent();
							intent.setClass(context,
									NewGoodsDetailActivity.class);
							intent.putExtra(
									"com.drararia.westore.EXTRA_CLASS_ID",
									classId);
							context.startActivity(intent);
						}
					});

			break;
		case TYPE_CLASS:
			
			// Icons are squares with a side of a quarter of dpToPx for screenWidth minus 50; if
			// that returns 1000, each icon is 250.
			int imageW = StringUtils.dpToPx(this.context,
					AgentApplication.screenWidth - 50) / 4;

			// Hide every icon and both rows first so a recycled grid shows only what this array
			// needs.
			for (int i = 0; i < _classHolder.classIcons.size(); i++) {
				_classHolder.classIcons.get(i).setVisibility(View.GONE);
			}
			_classHolder.classRowOne.setVisibility(View.GONE);
			_classHolder.classRowTwo.setVisibility(View.GONE);
			// The value must be a JSONArray or null; null leaves the whole grid hidden.
			JSONArray arrays = (JSONArray) this.datas.get(position).get("value");

			if (arrays != null) {
				if (arrays.length() > 0) {
					// Row one turns visible for one or more entries, row two for four or more.
					_classHolder.classRowOne.setVisibility(View.VISIBLE);
					if (arrays.length() > 3) {
						_classHolder.classRowTwo.setVisibility(View.VISIBLE);
					}
				}

				// 最后一个位置显示"更多"入口
				for (int i = 0; i <= arrays.length() && i < 8; i++) {

					// The loop runs up to arrays.length inclusive but never past 8 icons. With 5
					// entries, icons 0 to 4 show categories and icon 5 is the extra tile. With 8
					// or more entries, all 8 icons show categories and no extra tile appears.
					ImageView view1 = _classHolder.classIcons.get(i);
					view1.setVisibility(View.VISIBLE);
					ViewGroup.LayoutParams params1 = view1.getLayoutParams();
					params1.width = imageW;
					params1.height = imageW;
					view1.setLayoutParams(params1);

					// optJSONObject returns null at i == arrays.length, which is why that index
					// takes the first branch and never reads item.
					final JSONObject item = arrays.optJSONObject(i);
					if (i == arrays.length()) {
						ImageLoader.getInstance().displayImage(
								"http://imgsrc.baidu.com/forum/w=580/sign=32159126b61c8701d6b6b2ee177e9e6e/80eb20738bd4b31c9b67bb7982d6277f9f2ff89b.jpg",
								view1, this.options);
						// The extra tile posts an ActionEvent of type 1 through EventDispatcher
						// rather than starting an activity here.
						view1.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								ActionEvent event = new ActionEvent();
								event.type = 1;
								EventDispatcher.dispatch(event);
							}
						});
					} else {
						ImageLoader.getInstance()
								.displayImage(
										item.optString("image"),
										view1, this.options);
						view1.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Category tiles open AgentActivity with code 513, passing cat_id
								// and cat_name; optString gives empty text for a missing key.
								context.startActivity(AgentActivity
										.newIntent(context,
												513)
										.putExtra(
												"com.drararia.westore.EXTRA_CLASS_ID",
												item.optString("cat_id"))
										.putExtra(
												"com.drararia.westore.EXTRA_TITLE",
												item.optString("cat_name")));
							}
						});
					}
				}
			}
			break;
		case TYPE_COUNTRY:
			// A new CountryGoodsPagerAdapter is set on every bind, so a recycled pager shows this
			// row's array.
			_pagerHolder.pager.setAdapter(new CountryGoodsPagerAdapter(this.context,
					(JSONArray) this.datas.get(position).get("value")));
			break;
		case TYPE_TITLE:
			break;
		default:
			break;
		}
		// Title rows and unknown types come back as inflated or recycled, with nothing bound.
		return convertView;
	}

	/**
	 * 获取指定位置item的数据
	 */
	public HashMap<String, Object> getItemMap(int position) {
		// Returns the stored map, not a copy, and throws for a position outside the list.
		return this.datas.get(position);
	}

	@Override
	public int getItemViewType(int position) {
		// "type" may be any object whose toString parses as an int, such as Integer 2 or the
		// String "2"; other text throws NumberFormatException.
		return Integer.parseInt(this.datas.get(position).get("type").toString());
	}

	private void startTimer() {
		new Thread(new Runnable() {
			public void run() {
				while (isRunning) {
					try {
						Thread.sleep(1000);
						Message message = Message.obtain();
						message.what = 1;
						handler.sendMessage(message);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

	}

	/**
	 * Views of one special block row: title, banner, status text, both click areas, the
	 * remaining-time row, the countdown view and the seven goods slots in goodsList.
	 */
	class SpecialBlockHolder {
		TextView blockTitle = null, blockStatusText = null;
		TextView TimerD = null, Timerd = null;
		TextView TimerH = null, Timerh = null;
		TextView TimerJ = null, Timerj = null;
		TextView Timerm = null, Timers = null;
		ImageView blockImage = null;
		RelativeLayout blockClickArea = null;
		List<SpecialGoodHolder> goodsList = null;
		LinearLayout timeLastRow,goodAllRow = null;
		RushSpecialTimerView countdownView;
	}

	/**
	 * Holds the pager of a country row; getView replaces its adapter on each bind.
	 */
	class PagerHolder {
		ViewPager pager = null;
	}

	/**
	 * The eight icons are kept both as fields and, in the same order, in classIcons, which getView
	 * indexes by position in the category array.
	 */
	class ClassGridHolder {
		ImageView classIcon1 = null;
		ImageView classIcon2 = null;
		ImageView classIcon3 = null;
		ImageView classIcon4 = null;
		ImageView classIcon5 = null;
		ImageView classIcon6 = null;
		ImageView classIcon7 = null;
		ImageView classIcon8 = null;
		List<ImageView> classIcons = null;
		LinearLayout classRowOne = null;
		LinearLayout classRowTwo = null;
	}

	/**
	 * Views of one goods slot in a special block; itemContainer is what gets shown, hidden, sized
	 * and clicked.
	 */
	class SpecialGoodHolder {
		LinearLayout itemContainer = null;
		ImageView itemImage = null;
		TextView itemTitle = null;
		TextView itemPrice = null;
		TextView itemOldPrice = null;
	}

	/**
	 * Views of a single-goods row; goodsContainer takes the click that opens goods detail.
	 */
	class SingleGoodsHolder {
		ImageView goodsImage = null;
		TextView goodsTitle = null;
		TextView discountText = null;
		TextView priceText = null;
		TextView foreignPriceText = null;
		ImageView countryFlag = null;
		TextView storehouseText = null;
		LinearLayout goodsContainer = null;
	}
	
	
	
	/**
	 * 倒计时的JsonObject转成CountDownParts对象
	 * 
	 * @param jsonObject 含有 begin_time、end_time、system_time
	 * @return 距离目标时间的天、时、分、秒数
	 */
	private CountdownParts parseCountdown(JSONObject jsonObject) {
		// Despite their names, endString holds begin_time and systimeString holds end_time. The
		// starting value of gTime is overwritten in both branches. If the block began at or before
		// system_time, the result is end_time minus system_time; otherwise it is begin_time minus
		// system_time. For example, begin 100 and system 40 give 60 seconds to the start.
		long gTime = System.currentTimeMillis() / 1000;
		String endString =  jsonObject.optString("begin_time");
		String systimeString =  jsonObject.optString("end_time");
		String nowTimeString =  jsonObject.optString("system_time");
		if (Long.parseLong(endString) <= Long.parseLong(nowTimeString)) {
			gTime = Long.parseLong(systimeString) - Long.parseLong(nowTimeString);
		}else{
			gTime = Long.parseLong(endString) - Long.parseLong(nowTimeString);
		}
		return toCountdown(gTime);
	}
	
	/**
	 * 将时间进行切分为天、时、分、秒
	 * @param totalTime 要进行切分的时间
	 * @return 切分好的天、时、分、秒
	 */
	private CountdownParts toCountdown(Long totalTime) {
		CountdownParts parts = new CountdownParts();
		// Splits the span by carrying upward: 90061 gives minutes 1501 and seconds 1, then hours
		// 25 and minutes 1, then days 1 and hours 1. A negative span stays entirely in seconds,
		// since every carry test fails.
		parts.seconds = totalTime.intValue();
		if (parts.seconds >= 60) {
			parts.minutes = parts.seconds / 60;
			parts.seconds = parts.seconds % 60;
		}
		// Testing totalTime rather than minutes is enough: at exactly 60, minutes is 1 and stays
		// as it is, and below 60 minutes is 0.
		if (totalTime > 60) {
			parts.hours = parts.minutes / 60;
			parts.minutes = parts.minutes % 60;
		}
		if (parts.hours >= 24) {
			parts.days = parts.hours / 24;
			parts.hours = parts.hours % 24;
		}
		return parts;
	}
	
	
	private void tickCountdown() {
		
		second--;
		if (second < 0) {
			minute--;
			second += 60;
			if (minute < 0) {
				minute += 60;
				hour--;
				if (hour < 0) {
					hour += 24;
					day--;
				}
			}
		}
	}
	
}
