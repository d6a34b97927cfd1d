/*
 * Drives a checkout screen for a group-buy order. It reads the cart and checkout JSON from the
 * host activity's intent and shows the delivery address, goods, payment choices, coupon, points
 * and totals, then creates and pays the order. Inner ApiCallback classes each build one server
 * request and handle its reply. Most of them update shared JSON fields (address, shippingInfo,
 * selectedPayment, invoiceInfo, checkoutData, orderData) and then queue TotalTask, so the price
 * block is recomputed by the server. Choosing an address runs DeliveryChangeTask, which picks a
 * default shipping method and refreshes totals. Submitting runs SubmitOrderTask, which either
 * completes a zero-amount order or chains PayTask; the payment paths end in showPayResult, which
 * swaps the list for a result panel.
 */
package com.drararia.westore.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.ui.CustomDialog;
import com.drararia.westore.ui.DiscountPopup;
import com.drararia.westore.ui.FeeTotalPopup;
import com.drararia.westore.ui.ShippingSelectPopup;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;
import com.drararia.westore.BaseFragment;
import base.PayResultParser;
import session.AppSession;
import app.model.StringUtils;

public class ConfirmOrderFragment extends BaseFragment {
	private ListView listView;
	private RelativeLayout rootLayout;
	private View addressView;
	private View expressView;
	private View invoiceView;
	private View ticketView;
	private View paymentView;
	private View memoLayout;
	private EditText memoEdit;
	private View idCardView;
	private View bottomView;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 * REQUEST_ADDRESS_CARD is the code for the ID-card address screen that SubmitOrderTask opens
	 * after a failed submit.
	 */
	private final int REQUEST_ADDRESS = 0x1000;
	private final int REQUEST_SHIPPING = 0x1001;
	private final int REQUEST_INVOICE = 0x1002;
	private final int REQUEST_COUPON = 0x1003;
	private final int REQUEST_PAYMENT = 0x1004;
	private final int REQUEST_ID_CARD = 0x1005;
	private final int REQUEST_ADDRESS_CARD = 0x100;

	/**
	 * isFastBuy stays a "true"/"false" string because it is sent verbatim as isfastbuy and
	 * czgroupbuy and joined into the coupon screen's extra. onCreate falls back to "false" when
	 * the intent has none.
	 */
	private String isFastBuy = "false", fromExtract;
	private final ArrayList<JSONObject> goodsList = new ArrayList<JSONObject>();
	/**
	 * address is null whenever no delivery address is chosen, and the views and validation test
	 * for that. shippingInfo carries the chosen method as JSON text under "shipping", optionally
	 * with "branch_id" and "time". orderData is the "data" of the last successful cart.total reply
	 * and gates the points, fee and discount widgets.
	 */
	private JSONObject cartData = null, address = new JSONObject(), selectedPayment = null,
			shippingInfo = null, orderData = null, checkoutData = null, pointDiscount = null,
			invoiceInfo = null;
	/**
	 * shippingList is the delivery method array from the last DeliveryChangeTask reply and is what
	 * the shipping popup lists.
	 */
	private JSONArray shippingList = null, couponList, couponArray;
	/**
	 * itemPrice holds the formatted goods cost from the last totals reply, or "0", and is passed
	 * to the coupon screen. couponCode is the coupon currently applied and is set to empty after
	 * removal.
	 */
	private String orderId = "", couponCode, itemPrice = "0";
	private DisplayImageOptions imageOptions = null;
	private TextView shippingTitle;
	private LinearLayout ruleInfoLayout;
	private TextView totalPriceView;
	private Button submitButton;
	/**
	 * The "0.##" pattern keeps at most two decimals and drops trailing zeros, so 49.50 prints as
	 * "49.5" and 49.0 prints as "49".
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("0.##");
	/**
	 * pointsUsed only matters while pointsChecked is true. It is sent as "point" on submit and
	 * recomputed on every totals reply.
	 */
	private boolean pointsChecked;
	private int pointsUsed;

	private View loadView;
	/**
	 * storehouseId comes from the first checkout "tip" entry and is sent with the totals,
	 * delivery, payment-list and order requests. payAppId records the payment app named in the
	 * server's payinfo during SubmitOrderTask.
	 */
	private String storehouseId = "", payAppId = "";
	/**
	 * isInternal is the "is_internal" string, taken first from checkout data and then from each
	 * delivery reply. When it is "true" and storehouseId is non-empty, the shipping picker is
	 * shown and a shipping choice is required on submit.
	 */
	private String isInternal;
	private String idCardId = null;
	private String password;
	private TextView countdownView;
	/**
	 * taxTriggered is set in onCreate only when tax_setting exists and the order is not abroad. It
	 * adds the invoice footer and makes the tax line show cost_tax instead of total_fee.
	 */
	private boolean taxTriggered;
	/**
	 * paid decides which result panel showPayResult draws. idCardUploaded starts true and only
	 * becomes false when ID photos are required but missing.
	 */
	private boolean paid, idCardUploaded = true;

	private AppSession sessionStore;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar.setTitle(R.string.confirm_order_title);
		sessionStore = ((AgentApplication) (activity.getApplication())).getAppSession();
		// Any failure while reading the intent ends in the catch and finishes the host activity,
		// for example a missing or malformed EXTRA_DATA, or a missing "aCart" or "object".
		try {
			Intent intent = activity.getIntent();
			isFastBuy = intent.getStringExtra("com.drararia.westore.EXTRA_VALUE");
			if (TextUtils.isEmpty(isFastBuy)) {
				isFastBuy = "false";
			}
			fromExtract = intent.getStringExtra("com.drararia.westore.FROM_EXTRACT");
			JSONObject jsonData = new JSONObject(intent.getStringExtra("com.drararia.westore.EXTRA_DATA"));
			JSONObject tax_setting = jsonData.optJSONObject("tax_setting");
			// Tax is only considered for non-abroad orders: with is_abroad true, taxTriggered
			// stays false even if trigger_tax is set.
			if (tax_setting != null && !jsonData.optBoolean("is_abroad")) {
				taxTriggered = tax_setting.optBoolean("trigger_tax");
			}

			address = jsonData.optJSONObject("def_addr");
			cartData = jsonData.optJSONObject("aCart");
			pointDiscount = jsonData.optJSONObject("point_dis_html");
			JSONObject cartObject = cartData.optJSONObject("object");
			couponArray = cartObject.optJSONArray("coupon");
			JSONArray goods = cartObject.optJSONArray("goods");
			// The server may send goods either as an array or as an object keyed by id. The object
			// form is flattened into an array in key iteration order so the adapter can index it.
			if (goods == null) {
				goods = new JSONArray();
				JSONObject goodsObject = cartObject.optJSONObject("goods");
				if (goodsObject != null) {
					Iterator<String> keys = goodsObject.keys();
					while (keys.hasNext()) {
						goods.put(goodsObject.optJSONObject(keys.next()));
					}
				}
			}
			for (int i = 0; i < goods.length(); i++) {
				goodsList.add(goods.getJSONObject(i));
			}
			// The whole checkout payload is kept so later code can read need_card_pic, tip,
			// is_internal, time and promotion_new, and update md5_cart_info.
			checkoutData = jsonData;
			// When present, COUPON_DATA is the coupon list that RemoveCouponTask checks to choose
			// the ticket hint.
			String retData = intent.getStringExtra("com.drararia.westore.COUPON_DATA");
			if (!TextUtils.isEmpty(retData)) {
				couponList = new JSONArray(retData);
			}
		} catch (Exception e) {
			activity.finish();
		}

		// Image options shared by goods thumbnails and payment icons. The default image is shown
		// while loading, for empty URLs and on failure. Results are cached in memory and on disk
		// as RGB_565, which uses two bytes per pixel instead of four.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_image).showImageForEmptyUri(R.drawable.default_image)
				.showImageOnFail(R.drawable.default_image).imageScaleType(ImageScaleType.EXACTLY)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * A non-empty orderId means an order has already been created. When the fragment returns to
	 * the foreground, for example after an external payment screen, the order detail is read again
	 * to learn its pay status.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (!TextUtils.isEmpty(orderId)) {
			ApiClient.execute(new ApiTask(), new OrderDetailTask());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The "WXPayResult" preference is a one-shot flag written outside this class. It is
		// cleared before use so the result panel appears once, and "PayResult" supplies the
		// outcome.
		if (ApiClient.getBooleanPref(activity, "WXPayResult", false)) {
			ApiClient.putPref(activity, "WXPayResult", false);
			if (ApiClient.getBooleanPref(activity, "PayResult", false)) {
				paid = true;
			} else {
				paid = false;
			}
			showPayResult();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.initView(inflater, container, savedInstanceState);
		this.rootView = inflater.inflate(R.layout.fragment_confirm_groupbuy_order, null);
		rootLayout = (RelativeLayout) rootView.findViewById(R.id.ll_parent);
		findViewById(R.id.confirm_order_checkout).setOnClickListener(this);
		findViewById(R.id.confirm_order_promotion_img).setOnClickListener(this);
		findViewById(R.id.confirm_order_pay_state_ok).setOnClickListener(this);
		this.listView = (ListView) findViewById(android.R.id.list);
		this.loadView = rootView.findViewById(R.id.load_view);
		// swallow clicks while the loading overlay is shown
		this.loadView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		this.countdownView = (TextView) findViewById(R.id.confirm_order_bottom_countdown);

		this.addressView = findViewById(R.id.confirm_order_address);
		// The ID card row lives inside the address header view, so it is found through addressView
		// rather than the fragment root.
		this.idCardView = addressView.findViewById(R.id.confirm_order_idcard);
		idCardView.setOnClickListener(this);
		addressView.findViewById(R.id.confirm_order_idcard_tip_name).setOnClickListener(this);
		// The express, invoice and payment rows reuse one item layout and so share view ids.
		// onClick tells them apart by object identity.
		this.expressView = inflater.inflate(R.layout.fragment_confirm_order_express_item, null);
		this.invoiceView = inflater.inflate(R.layout.fragment_confirm_order_express_item, null);
		((TextView) invoiceView.findViewById(R.id.confirm_order_express_title))
				.setText(R.string.invoice_info);
		((TextView) invoiceView.findViewById(R.id.confirm_order_express_message))
				.setText(R.string.invoice_type_null);
		this.paymentView = inflater.inflate(R.layout.fragment_confirm_order_express_item, null);
		this.bottomView = inflater.inflate(R.layout.confirm_groupbuy_order_bottomview, null);
		bottomView.findViewById(R.id.confirm_order_shipping).setOnClickListener(this);
		ruleInfoLayout = (LinearLayout) bottomView.findViewById(R.id.ll_rule_info);

		shippingTitle = (TextView) bottomView.findViewById(R.id.confirm_order_shipping_title);
		totalPriceView = (TextView) findViewById(R.id.confirm_order_bottom_nprice);
		submitButton = (Button) findViewById(R.id.confirm_order_submit);
		this.ticketView = findViewById(R.id.confirm_order_ticket);
		this.memoLayout = findViewById(R.id.confirm_order_memo_layout);
		memoEdit = (EditText) bottomView.findViewById(R.id.confirm_order_memo);
		ApiClient.prepareView(addressView);
		ApiClient.prepareView(ticketView);
		ApiClient.prepareView(paymentView);
		ApiClient.prepareView(memoLayout);
		ApiClient.prepareView(bottomView);
		// Views used as ListView headers or footers need AbsListView layout params, so their
		// existing params are converted before the views are added to the list.
		addressView.setLayoutParams(new ListView.LayoutParams(addressView.getLayoutParams()));
		ticketView.setLayoutParams(new ListView.LayoutParams(ticketView.getLayoutParams()));
		memoLayout.setLayoutParams(new ListView.LayoutParams(memoLayout.getLayoutParams()));
		// Headers and footers are added before setAdapter below, which older ListView versions
		// require.
		this.listView.addHeaderView(addressView);
		// The invoice row is only added as a footer for taxed orders; for other orders it never
		// appears in the list.
		if (taxTriggered) {
			this.listView.addFooterView(invoiceView);
			bottomView.findViewById(R.id.total_fee_detail).setVisibility(View.GONE);
		} else {
			bottomView.findViewById(R.id.total_fee_detail).setVisibility(View.GONE);
		}
		this.listView.addFooterView(bottomView);
		addressView.setOnClickListener(this);
		expressView.setOnClickListener(this);
		invoiceView.setOnClickListener(this);
		ticketView.setOnClickListener(this);
		paymentView.setOnClickListener(this);
		bottomView.findViewById(R.id.confirm_order_ticket).setOnClickListener(this);
		submitButton.setOnClickListener(this);
		bottomView.findViewById(R.id.total_fee_detail).setOnClickListener(this);
		bottomView.findViewById(R.id.rl_pmt_info).setOnClickListener(this);
		((CheckBox) bottomView.findViewById(R.id.confirm_order_payyingbang_checkbox))
				.setOnCheckedChangeListener(pointCheckListener);

		// refreshAddressView reads the address and checkoutData set in onCreate, so it runs only
		// after those are parsed.
		refreshAddressView();
		// The first coupon already attached to the cart is shown and kept as couponCode, so the
		// coupon screen and AddCouponTask know which coupon is current.
		if (couponArray != null && couponArray.length() > 0) {
			((TextView) bottomView.findViewById(R.id.confirm_order_status))
					.setText(couponArray.optJSONObject(0).optString("name"));
			this.couponCode = couponArray.optJSONObject(0).optString("coupon");
		}

		// When ID photos are required, the front and back picture fields must both be non-empty
		// and not "0" to count as uploaded. The same test runs in refreshAddressView after each
		// address change.
		if (checkoutData.optBoolean("need_card_pic")) {
			idCardView.setVisibility(View.VISIBLE);
			if (address != null && !"0".equals(address.optString("card_pic_z"))
					&& !"0".equals(address.optString("card_pic_f"))
					&& !TextUtils.isEmpty(address.optString("card_pic_z"))
					&& !TextUtils.isEmpty(address.optString("card_pic_f"))) {
				idCardUploaded = true;
				((TextView) addressView.findViewById(R.id.confirm_order_idcard_tip)).setText("已上传");
			} else {
				idCardUploaded = false;
				((TextView) addressView.findViewById(R.id.confirm_order_idcard_tip))
						.setText("该笔订单需要上传");
			}
		}
		// Only the first tip entry is used. It supplies storehouseId and the label under the
		// address, and it creates shippingInfo with an empty "shipping", so validateOrder sees a
		// shipping object before any delivery data arrives.
		JSONArray tipArray = checkoutData.optJSONArray("tip");
		if (tipArray != null) {
			if (tipArray.optJSONObject(0) != null) {
				storehouseId = tipArray.optJSONObject(0).optString("tip_id");
				((TextView) addressView.findViewById(R.id.confirm_order_idcard_tip_name))
						.setText(tipArray.optJSONObject(0).optString("tip_name"));

				shippingInfo = new JSONObject();
				try {
					shippingInfo.put("shipping", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		isInternal = checkoutData.optString("is_internal");
		// shippingInfo cannot be null here, because storehouseId is only set in the block above
		// that also creates it. "shipping" is still the empty string at this point, so the parse
		// below throws and the title keeps its layout text until DeliveryChangeTask fills it.
		if (!TextUtils.isEmpty(storehouseId) && "true".equals(isInternal)) {
			bottomView.findViewById(R.id.confirm_order_shipping).setVisibility(View.VISIBLE);
			String shippingStr = shippingInfo.optString("shipping");
			try {
				JSONObject shippingInfo = new JSONObject(shippingStr);
				shippingTitle.setText(shippingInfo.optString("dt_name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			bottomView.findViewById(R.id.confirm_order_shipping).setVisibility(View.GONE);
		}
		listView.setAdapter(new GoodsAdapter());
		((TextView) invoiceView.findViewById(R.id.confirm_order_express_title))
				.setText(R.string.confirm_order_invoice);

		// Totals and the payment list are requested at once. Totals are requested again whenever
		// the address, shipping, invoice, payment or coupon changes.
		new ApiTask().execute(new TotalTask());
		new ApiTask().execute(new PaymentListLoader());
		// 60 * 60 * 2 = 7200 seconds. optInt keeps this default when "time" is missing or not
		// numeric.
		int endTime = 60 * 60 * 2;
		try {
			endTime = checkoutData.optInt("time", endTime);
		} catch (Exception e) {
		}
		countdownView.setText(("您的订单提交后,请在" + StringUtils.formatSeconds(endTime) + "内完成支付，超时订单自动取消"));
		// If checkout data has a first "order" promotion, its name is shown in full-width
		// parentheses beside the fee line.
		if (checkoutData.optJSONObject("promotion_new") != null && checkoutData
				.optJSONObject("promotion_new").optJSONArray("order") != null && checkoutData
				.optJSONObject("promotion_new").optJSONArray("order").optJSONObject(0) != null) {
			bottomView.findViewById(R.id.confirm_order_bottom_fee_tips).setVisibility(View.VISIBLE);
			((TextView) bottomView.findViewById(R.id.confirm_order_bottom_fee_tips)).setText(
					"（" + checkoutData.optJSONObject("promotion_new").optJSONArray("order")
							.optJSONObject(0).optString("name") + "）");
		}
		// When a preset address resolves to an area, delivery methods are loaded now.
		// DeliveryChangeTask then picks the first method and queues another totals request.
		if (address != null) {
			String area = ApiClient.getArea(address);
			if (!TextUtils.isEmpty(area)) {
				ApiClient.execute(new ApiTask(), new DeliveryChangeTask(area, isFastBuy, false));
			}
		}
	}

	@Override
	public void handleMessage(int actionId, Message message) {
		// Messages with what 1 carry a raw result string, which PayResultParser splits. Status
		// "9000" marks the order paid. "8000" only shows a toast and leaves paid unchanged. Any
		// other status marks the order unpaid. showPayResult runs in all three cases.
		if (message.what == 1) {
			PayResultParser payResult = new PayResultParser((String) message.obj);
			payResult.parseResult();
			String resultStatus = payResult.getResultStatus();
			if (TextUtils.equals(resultStatus, "9000")) {
				Toast.makeText(activity, "支付成功", Toast.LENGTH_SHORT).show();
				paid = true;
			} else {
				if (TextUtils.equals(resultStatus, "8000")) {
					Toast.makeText(activity, "支付结果确认中", Toast.LENGTH_SHORT).show();
				} else {
					paid = false;
				}
			}
			showPayResult();
		}
	}

	/**
	 * Applies or removes a points discount on the displayed totals. The limit is
	 * max_discount_value points, worth max_discount_value × discount_rate in money; both default
	 * to 1 when point_dis_html was absent. If the total covers that money the full limit is used,
	 * otherwise the points are cut to total / rate, truncated. Example: a limit of 10 points at
	 * rate 0.5 is worth 5. A total of 50 uses 10 points and shows 45; a total of 3 uses (int)(3 /
	 * 0.5) = 6 points and shows 0.
	 */
	private CompoundButton.OnCheckedChangeListener pointCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Without a totals reply there is nothing to discount, so the box is forced off. The
			// setChecked call re-enters this listener, which takes this same branch.
			if (orderData == null) {
				pointsChecked = false;
				pointsUsed = 0;
				buttonView.setChecked(false);
				return;
			}
			int maxDiscountValue = pointDiscount == null ? 1
					: pointDiscount.optInt("max_discount_value");
			double discountRate = pointDiscount == null ? 1
					: pointDiscount.optDouble("discount_rate");
			double maxDiscountMoney = maxDiscountValue * discountRate;
			// The user must hold at least the full limit, even when fewer points would be used.
			// Otherwise a checked box gets a toast and is reset.
			if (AgentApplication.getUserInfoFrom(activity).getPoint() >= maxDiscountValue) {
				if (isChecked) {
					pointsChecked = true;
					if (orderData.optDouble("total_amount_withfee") >= maxDiscountMoney) {
						pointsUsed = maxDiscountValue;
					} else {
						pointsUsed = (int) (orderData.optDouble(
								"total_amount_withfee") / discountRate);
					}
					((TextView) bottomView.findViewById(R.id.confirm_order_dikou_tip))
							.setText(ApiClient.concat("该笔订单可用", maxDiscountValue, "积分，抵扣",
									decimalFormat.format(maxDiscountMoney), "元"));
					((TextView) bottomView.findViewById(R.id.confirm_order_bottom_tprice))
							.setText(ApiClient.concat(
									"￥",
									decimalFormat.format(orderData.optDouble(
											"total_amount_withfee") - pointsUsed
											* discountRate)));
					totalPriceView.setText(ApiClient.concat(
							"￥",
							decimalFormat.format(orderData.optDouble(
									"total_amount_withfee") - pointsUsed
									* discountRate)));
					((TextView) bottomView.findViewById(R.id.confirm_order_bottom_dikou))
							.setText(ApiClient.concat(
									"-￥",
									decimalFormat.format(pointsUsed * discountRate)));
				} else {
					// Unchecking restores the undiscounted total from orderData and sets the
					// deduction line to zero.
					pointsChecked = false;
					pointsUsed = 0;
					((TextView) bottomView.findViewById(R.id.confirm_order_dikou_tip))
							.setText(ApiClient.concat("该笔订单可用", maxDiscountValue, "积分，抵扣",
									decimalFormat.format(maxDiscountMoney), "元"));
					((TextView) bottomView.findViewById(R.id.confirm_order_bottom_tprice))
							.setText(ApiClient.concat(
									"￥",
									orderData.optDouble("total_amount_withfee")));
					totalPriceView.setText(ApiClient.concat(
							"￥",
							orderData.optDouble("total_amount_withfee")));
					((TextView) bottomView.findViewById(R.id.confirm_order_bottom_dikou))
							.setText("￥0");
				}
			} else {
				if (isChecked) {
					Toast.makeText(activity,
							"当前积分值" + AgentApplication.getUserInfoFrom(activity).getPoint() + ",不足抵单",
							Toast.LENGTH_SHORT).show();
					((CheckBox) bottomView.findViewById(R.id.confirm_order_payyingbang_checkbox))
							.setChecked(false);
				}
			}
		}
	};

	/**
	 * Shows either the address fields or the empty placeholder, depending on whether address is
	 * null. It fills in the name, masked phone and area plus street, and re-evaluates the ID photo
	 * status for the current address.
	 */
	private void refreshAddressView() {
		boolean isEmpty = address == null;
		addressView.findViewById(R.id.my_address_book_item_name)
				.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
		addressView.findViewById(R.id.my_address_book_item_phone)
				.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
		addressView.findViewById(R.id.my_address_book_item_address)
				.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
		addressView.findViewById(R.id.my_address_book_item_emptyview)
				.setVisibility(isEmpty ? View.VISIBLE : View.INVISIBLE);
		addressView.findViewById(R.id.my_address_book_item_arrow).setVisibility(View.VISIBLE);
		if (address != null) {
			((TextView) addressView.findViewById(R.id.my_address_book_item_address)).setText(
					ApiClient.concat(address.optString(
							"txt_area"), address.optString("addr")));
			// mask the middle digits of the phone number
			String phone = address.optString("mobile");
			((TextView) addressView.findViewById(R.id.my_address_book_item_phone)).setText(
					phone.substring(0, 3) + "****" + phone.substring(7, 11));
			((TextView) addressView.findViewById(R.id.my_address_book_item_name))
					.setText(("收货人：" + address.optString("name")));
		}
		if (checkoutData.optBoolean("need_card_pic")) {
			idCardView.setVisibility(View.VISIBLE);
			if (address != null && !"0".equals(address.optString("card_pic_z"))
					&& !"0".equals(address.optString("card_pic_f"))
					&& !TextUtils.isEmpty(address.optString("card_pic_z"))
					&& !TextUtils.isEmpty(address.optString("card_pic_f"))) {
				idCardUploaded = true;
				((TextView) addressView.findViewById(R.id.confirm_order_idcard_tip)).setText("已上传");
			} else {
				idCardUploaded = false;
				((TextView) addressView.findViewById(R.id.confirm_order_idcard_tip))
						.setText("该笔订单需要上传");
			}
		}
	}

	/**
	 * Writes the method name and detail from shippingInfo into the express row as HTML, or clears
	 * the row when there is no shippingInfo.
	 */
	private void refreshExpressView() {
		if (shippingInfo != null) {
			((TextView) expressView.findViewById(R.id.confirm_order_express_message)).setText(
					Html.fromHtml(shippingInfo.optString("dt_name")
							+ "\n"
							+ shippingInfo.optString("detail")));
		} else {
			((TextView) expressView.findViewById(R.id.confirm_order_express_message)).setText("");
		}
	}

	/**
	 * Routes every click the fragment handles. Rows that share a layout are matched by identity
	 * first, other controls by id, and anything unmatched goes to BaseFragment.onClick.
	 */
	@Override
	public void onClick(View v) {
		if (v == addressView) {
			// The current address is passed as JSON text, or empty when none, so the picker can
			// show it. The picker's result returns under REQUEST_ADDRESS.
			String addresss = address == null ? "" : address.toString();
			startActivityForResult(AgentActivity.newIntent(activity, 265)
							.putExtra("com.drararia.westore.EXTRA_VALUE", true)
							.putExtra("old_address", addresss), REQUEST_ADDRESS);
			return;
		}
		if (v == invoiceView) {
			String invoice = invoiceInfo == null ? null : invoiceInfo.toString();
			startActivityForResult(AgentActivity.newIntent(activity, 273)
							.putExtra("com.drararia.westore.EXTRA_DATA", invoice), REQUEST_INVOICE);
			return;
		}
		if (v == paymentView) {
			String payment = shippingInfo == null ? null : shippingInfo.toString();
			startActivityForResult(AgentActivity.newIntent(activity, 320)
							.putExtra("com.drararia.westore.EXTRA_DATA", payment), REQUEST_PAYMENT);
			return;
		}
		// The express row reloads delivery methods for the current address area. Without an
		// address, validateOrder only shows the address-missing toast.
		if (v == expressView) {
			if (address == null) {
				validateOrder();
				return;
			}
			String area = ApiClient.getArea(address);
			if (TextUtils.isEmpty(area)) {
				return;
			}
			ApiClient.execute(new ApiTask(), new DeliveryChangeTask(area, isFastBuy, false));
			return;
		}
		if (v == ticketView || v.getId() == R.id.confirm_order_ticket) {
			// The coupon screen receives the current code and the fast-buy flag joined by "&" (for
			// example "ABC&true"), the storehouse id, and the goods price from the last totals
			// reply.
			startActivityForResult(AgentActivity.newIntent(activity, 274)
							.putExtra("com.drararia.westore.COUPON_DATA", couponCode + "&" + isFastBuy)
							.putExtra("com.drararia.westore.EXTRA_DATA", true)
							.putExtra("com.drararia.westore.EXTRA_VALUE", storehouseId)
							.putExtra("com.drararia.westore.EXTRA_CLASS_ID", itemPrice), REQUEST_COUPON);
			return;
		}
		if (v.getId() == R.id.confirm_order_checkout || v.getId() == R.id.confirm_order_submit) {
			// Submitting requires an address, shipping and payment. For internal storehouse
			// orders, the shipping title must also differ from the "未选择" placeholder.
			if (!validateOrder()) {
				return;
			}
			if (!TextUtils.isEmpty(storehouseId) && "true".equals(
					isInternal) && "未选择".equals(shippingTitle.getText())) {
				Toast.makeText(activity, "请选择配送方式", Toast.LENGTH_SHORT).show();
				return;
			}

			// buildSubmitRequest returns null when the delivery time has passed or a required
			// object is missing, and nothing is sent in that case.
			ApiRequest request = buildSubmitRequest();
			if (request != null) {
				ApiClient.execute(new ApiTask(), new SubmitOrderTask(request));
			}
			return;
		}
		if (v.getId() == R.id.confirm_order_pay_state_ok) {
			// From the result panel, an unpaid order opens screen 279 with the
			// account_orders_paying id and a paid order opens it with 0. Either way this screen
			// then closes.
			if (!paid) {
				startActivity(AgentActivity.newIntent(activity, 279)
								.putExtra("com.drararia.westore.EXTRA_VALUE",
										R.id.account_orders_paying));
			} else {
				startActivity(AgentActivity.newIntent(activity, 279)
						.putExtra("com.drararia.westore.EXTRA_VALUE", 0));
			}
			activity.finish();
			return;
		}
		// The fee and discount popups need their text in orderData, which only exists after a
		// successful totals reply.
		if (v.getId() == R.id.total_fee_detail) {
			if (orderData == null || TextUtils.isEmpty(orderData.optString("fee_detail"))) {
				Toast.makeText(activity, "税费信息有误！", Toast.LENGTH_SHORT).show();
				return;
			}
			FeeTotalPopup popup = new FeeTotalPopup(activity, orderData.optString("fee_detail"));
			popup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			return;
		}
		if (v.getId() == R.id.rl_pmt_info) {
			if (orderData == null || TextUtils.isEmpty(orderData.optString("pmt_order_info"))) {
				Toast.makeText(activity, "优惠信息有误！", Toast.LENGTH_SHORT).show();
				return;
			}
			DiscountPopup discountPopup = new DiscountPopup(activity,
					orderData.optString("pmt_order_info"));
			discountPopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			return;
		}
		if (v.getId() == R.id.confirm_order_shipping) {
			if (shippingList == null) {
				Toast.makeText(activity, "配送方式信息有误！", Toast.LENGTH_SHORT).show();
				return;
			}
			// The popup lists shippingList. A selection updates the title, stores the chosen
			// method as JSON text under "shipping" and recomputes totals.
			ShippingSelectPopup popup = new ShippingSelectPopup(activity, shippingList.toString());
			popup.setListener(new ShippingSelectPopup.OnShippingSelectedListener() {
				@Override
				public void onSelected(JSONObject shippingObject) {
					try {
						shippingTitle.setText(shippingObject.optString("dt_name"));
						shippingInfo.put("shipping", shippingObject.toString());
						ApiClient.execute(new ApiTask(), new TotalTask());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			popup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			return;
		}
		if (v.getId() == R.id.confirm_order_promotion_img || v.getId() == R.id.confirm_order_coupon
				|| v.getId() == R.id.confirm_order_express_fees) {
			// isNull is true both when the key is missing and when it holds JSON null, so the
			// dialog only opens with actual promotion text.
			if (orderData == null || orderData.isNull("pmt_order_info")) {
				return;
			}
			final CustomDialog dialog = new CustomDialog(activity);
			dialog.setTitle("优惠信息");
			dialog.setMessage(Html.fromHtml(orderData.optString("pmt_order_info")));
			dialog.setMidButton(getString(R.string.ok), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setCancelable(true).setDismissOnOutsideTouch(true)
					.show();
			return;
		}
		if (v == idCardView) {
			if (address == null) {
				Toast.makeText(activity, "请先选择地址再上传身份证照片", Toast.LENGTH_SHORT).show();
				return;
			}
			// Upload is offered when either photo field is empty or "0", or when card_pic_pass is
			// not "1". When both photos exist and card_pic_pass is "1", the click does nothing.
			if ("0".equals(address.optString("card_pic_z")) || "0"
					.equals(address.optString("card_pic_f"))
					|| TextUtils.isEmpty(address.optString("card_pic_z"))
					|| TextUtils.isEmpty(address.optString("card_pic_f")) || TextUtils
					.isEmpty(address.optString("card_pic_pass")) || !"1"
					.equals(address.optString("card_pic_pass"))) {
				startActivityForResult(AgentActivity.newIntent(activity, 360).putExtra("com.drararia.westore.EXTRA_DATA",
						address.optString("addr_id")), REQUEST_ID_CARD);
			}
			return;
		}
		super.onClick(v);
	}

	/**
	 * Tells whether a chosen delivery time has already passed. Values containing "立即送" never count
	 * as expired. A value longer than 15 characters, written as "yyyy-MM-dd HH:mm-HH:mm", has the
	 * part from the first space through the last "-" replaced by one space, which leaves the date
	 * with the slot's end time. Values of 10 to 15 characters are read as a bare date at midnight.
	 * An unparseable value is logged and counts as not expired.
	 */
	private boolean isTimeExpired(String deliverTime) {
		if (!TextUtils.isEmpty(deliverTime) && deliverTime.contains("立即送")) {
			return false;
		}
		SimpleDateFormat format = null;
		if (deliverTime.length() > 15) {
			deliverTime = deliverTime.replaceAll(
					deliverTime.substring(deliverTime.indexOf(" "), deliverTime.lastIndexOf(
							"-") + 1), " ");
			format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		} else if (deliverTime.length() > 9) {
			format = new SimpleDateFormat("yyyy-MM-dd");
		}

		Date compareDate = null;
		try {
			compareDate = format.parse(deliverTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		if (compareDate != null) {
			Calendar calendar = Calendar.getInstance();
			return calendar.getTime().after(compareDate);
		}
		return false;
	}

	/**
	 * Applies results from the screens launched in this class. Cancelled results and results
	 * without data are ignored. Any exception in a handler is swallowed, leaving whatever state
	 * was already set.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		try {
			if (requestCode == REQUEST_ADDRESS) {
				String addr = data.getStringExtra("com.drararia.westore.EXTRA_DATA");
				// An empty result clears the address and refreshes its view without reloading
				// delivery methods.
				if (TextUtils.isEmpty(addr)) {
					address = null;
					refreshAddressView();
					return;
				}
				address = new JSONObject(addr);
				refreshAddressView();
				if (address == null) {
					return;
				}
				String areaCode = ApiClient.getArea(address);
				if (TextUtils.isEmpty(areaCode)) {
					return;
				}
				ApiClient.execute(new ApiTask(), new DeliveryChangeTask(areaCode, isFastBuy, false));
			} else if (requestCode == REQUEST_SHIPPING) {
				String shipping = data.getStringExtra("com.drararia.westore.EXTRA_DATA");
				// When the shipping screen also returns a changed address under EXTRA_ADDR, that
				// address replaces the current one before the new shipping is applied.
				boolean changeOtherDada = data.getBooleanExtra("com.drararia.westore.EXTRA_VALUE", false);
				if (changeOtherDada) {
					String relAddr = data.getStringExtra("com.drararia.westore.EXTRA_ADDR");
					address = new JSONObject(relAddr);
					refreshAddressView();
				}
				shippingInfo = new JSONObject(shipping);
				refreshExpressView();
				if (address != null && shippingInfo != null) {
					ApiClient.execute(new ApiTask(), new TotalTask());
				}
			} else if (requestCode == REQUEST_INVOICE) {
				String invoice = data.getStringExtra("com.drararia.westore.EXTRA_DATA");
				// A missing or unparseable invoice resets to no invoice. Totals are recomputed
				// either way, since the totals request sends is_tax and the invoice fields.
				try {
					invoiceInfo = new JSONObject(invoice);
					((TextView) invoiceView.findViewById(R.id.confirm_order_express_message))
							.setText(
									invoiceInfo.optString(
											"dt_name") + "\n" + invoiceInfo.optString(
											"detail"));
				} catch (Exception e) {
					invoiceInfo = null;
					((TextView) invoiceView.findViewById(R.id.confirm_order_express_message))
							.setText(R.string.invoice_type_null);
				}
				ApiClient.execute(new ApiTask(), new TotalTask());
			} else if (requestCode == REQUEST_PAYMENT) {
				String payment = data.getStringExtra("com.drararia.westore.EXTRA_DATA");
				selectedPayment = new JSONObject(payment);
				((TextView) paymentView.findViewById(R.id.confirm_order_express_message))
						.setText(selectedPayment.optString("app_display_name"));
				if (selectedPayment != null) {
					ApiClient.execute(new ApiTask(), new TotalTask());
				}
			} else if (requestCode == REQUEST_COUPON) {
				String couponData = data.getStringExtra("com.drararia.westore.EXTRA_DATA");
				JSONObject couponObject = new JSONObject(couponData);
				// The returned md5_cart_info replaces the value that buildSubmitRequest later
				// sends with the order.
				checkoutData.put("md5_cart_info",
						couponObject.optString("md5_cart_info"));
				ApiClient.execute(new ApiTask(), new TotalTask());
				// EXTRA_VALUE true means no coupon is applied any more. Otherwise the first
				// coupon_info entry becomes the shown and remembered coupon.
				if (data.getBooleanExtra("com.drararia.westore.EXTRA_VALUE", false)) {
					((TextView) bottomView.findViewById(R.id.confirm_order_status))
							.setText("暂无优惠券");
					couponCode = "";
				} else {
					JSONArray couponArray = couponObject.optJSONArray("coupon_info");
					JSONObject jsonObject = couponArray.getJSONObject(0);
					((TextView) bottomView.findViewById(R.id.confirm_order_status))
							.setText(jsonObject.optString("name"));
					couponCode = jsonObject.optString("coupon");
				}
			} else if (requestCode == REQUEST_ID_CARD) {
				// The id returned by the upload screen is kept, and the tip switches to the
				// uploaded label.
				idCardUploaded = true;
				idCardId = data.getStringExtra("idcardId");
				((TextView) addressView.findViewById(R.id.confirm_order_idcard_tip)).setText("已上传");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Replaces the goods list with the payment result panel and sets the host activity's result to
	 * OK for its caller. An unpaid order gets the failure text, failure icon and an order-detail
	 * button. A paid order gets the success text, a group-buy password request for orderId through
	 * PasswordTask, and an analytics event.
	 */
	private void showPayResult() {
		activity.setResult(Activity.RESULT_OK);
		hideLoading();
		listView.setVisibility(View.GONE);
		View payStateView = findViewById(R.id.confirm_order_paystate);
		payStateView.setVisibility(View.VISIBLE);
		if (!paid) {
			((Button) findViewById(R.id.confirm_order_pay_state_ok))
					.setText(R.string.confirm_order_goto_order_detail);
			((TextView) findViewById(R.id.confirm_order_pay_state_text))
					.setText(R.string.confirm_order_pay_failed);
			((ImageView) findViewById(R.id.confirm_order_pay_state_icon))
					.setImageResource(R.drawable.pay_failed_face);
		} else {
			((TextView) findViewById(R.id.confirm_order_pay_state_text))
					.setText(R.string.confirm_order_pay_offline);
			ApiClient.execute(new ApiTask(), new PasswordTask(orderId));
			StatService.onEvent(activity, "051912", "confirmgroup_suc", 1);
		}
	}

	/**
	 * Stores a successful cart.total reply as orderData and writes goods cost, freight, tax,
	 * discount and total into the bottom view. optDouble yields NaN for missing or non-numeric
	 * fields; the tax, discount and total lines show NaN as 0.
	 */
	private void updateOrderPrices(JSONObject ret) throws Exception {
		if (ApiClient.checkResponse(activity, ret)) {
			orderData = ret.optJSONObject("data");

			// With points on, the point count is recomputed against the new total using the same
			// limit rule as the checkbox listener, so the submitted point count follows the new
			// total.
			if (pointsChecked) {
				int maxDiscountValue = pointDiscount == null ? 1
						: pointDiscount.optInt("max_discount_value");
				double discountRate = pointDiscount == null ? 1
						: pointDiscount.optDouble("discount_rate");
				double maxDiscountMoney = maxDiscountValue * discountRate;
				if (orderData.optDouble("total_amount_withfee") >= maxDiscountMoney) {
					pointsUsed = maxDiscountValue;
				} else {
					pointsUsed = (int) (orderData.optDouble(
							"total_amount_withfee") / discountRate);
				}
			}
			try {
				// itemPrice keeps the formatted goods cost for the coupon screen and falls back to
				// "0" when formatting fails.
				itemPrice = StringUtils.formatPrice((orderData.optDouble("cost_item")));
				((TextView) bottomView.findViewById(R.id.confirm_order_bottom_price))
						.setText(ApiClient.concat("￥", itemPrice));
			} catch (Exception e) {
				((TextView) bottomView.findViewById(R.id.confirm_order_bottom_price))
						.setText("￥0");
				itemPrice = "0";
			}
			try {
				Double fee = orderData.optDouble("cost_freight");
				((TextView) bottomView.findViewById(R.id.confirm_order_bottom_fee))
						.setText(
								ApiClient.concat("￥", StringUtils.formatPrice((fee))));
			} catch (Exception e) {
				((TextView) bottomView.findViewById(R.id.confirm_order_bottom_fee))
						.setText("￥0");
			}
			Double tax_fee = 0.0;
			// Taxed orders show cost_tax on the tax line; other orders show total_fee there.
			if (taxTriggered) {
				tax_fee = orderData.optDouble("cost_tax");
			} else {
				tax_fee = orderData.optDouble("total_fee");
			}
			((TextView) bottomView.findViewById(R.id.total_fee)).setText(
					ApiClient.concat("￥", StringUtils.formatPrice((tax_fee.isNaN() ? 0.0 : tax_fee))));
			Double discountFee = orderData.optDouble("pmt_amount");
			((TextView) bottomView.findViewById(R.id.confirm_order_bottom_youhui)).setText(
					ApiClient.concat("-￥",
							StringUtils.formatPrice((discountFee.isNaN() ? 0.0 : discountFee))));
			// Both total fields show total_amount_withfee as returned. Only the checkbox listener
			// subtracts the points deduction from them.
			Double priceFee = orderData.optDouble("total_amount_withfee");
			((TextView) bottomView.findViewById(R.id.confirm_order_bottom_tprice))
					.setText(
							ApiClient.concat("￥",
									StringUtils.formatPrice((priceFee.isNaN() ? 0.0 : priceFee))));
			Double feePrice = orderData.optDouble("total_amount_withfee");
			totalPriceView.setText(ApiClient.concat(
					"￥", StringUtils.formatPrice((feePrice.isNaN() ? 0.0 : feePrice))));
		}
	}

	/**
	 * Assembles the mobileapi.order.create request from payment, address, shipping, invoice, memo
	 * and points. A null selectedPayment, address or shippingInfo throws inside the try, and the
	 * catch runs validateOrder so the user sees which one is missing. null is returned in that
	 * case and when the delivery time has passed.
	 */
	@android.support.annotation.Nullable
	private ApiRequest buildSubmitRequest() {
		try {
			JSONObject paymentInfo = new JSONObject();
			paymentInfo.put("pay_app_id", selectedPayment.optString("app_id"));
			paymentInfo.put("app_pay_type", selectedPayment.optString("app_pay_type"));
			paymentInfo.put("payment_name", selectedPayment.optString("app_display_name"));
			JSONObject addressInfo = new JSONObject();
			addressInfo.put("addr_id", address.optString("addr_id"));
			addressInfo.put("area", ApiClient.getArea(address));
			// branch_id and time are optional entries of shippingInfo and are only sent when
			// present.
			String orderObjId = shippingInfo.optString("branch_id");
			ApiRequest request = new ApiRequest("mobileapi.order.create").addParam("isfastbuy",
					isFastBuy).addParam("md5_cart_info", checkoutData.optString("md5_cart_info"))
					.addParam("payment[pay_app_id]", paymentInfo.toString())
					.addParam("address", addressInfo.toString())
					.addParam("storehouse_id", storehouseId).addParam("source", "android")
					.addParam("shipping", shippingInfo.optString("shipping"));
			if (!TextUtils.isEmpty(orderObjId)) {
				request.addParam("branch_id", orderObjId);
			}
			String time = shippingInfo.optString("time");
			if (!TextUtils.isEmpty(time)) {
				request.addParam("r_time", time);
				// The time is added before the expiry check, but the whole request is discarded
				// when the time has passed, so the user has to pick a new time.
				if (isTimeExpired(time)) {
					ApiClient.showToast(activity, "请重新选择时间");
					return null;
				}
			}
			if (invoiceInfo != null) {
				request.addParam("is_tax", "true").addParam("tax_type",
						invoiceInfo.optString("type"))
						.addParam("tax_company", invoiceInfo.optString("dt_name"))
						.addParam("tax_content", invoiceInfo.optString("content"));
			}
			if (!TextUtils.isEmpty(memoEdit.getText().toString())) {
				request.addParam("memo", memoEdit.getText().toString());
			}

			if (pointsChecked) {
				request.addParam("point", String.valueOf(pointsUsed));
			}
			return request;
		} catch (Exception e) {
			validateOrder();
		}
		return null;
	}

	/**
	 * Checks address, shipping and payment in that order and shows a toast only for the first one
	 * missing.
	 */
	private boolean validateOrder() {
		if (address == null) {
			ApiClient.showToast(activity, R.string.confirm_order_address_empty);
			return false;
		}

		if (shippingInfo == null) {
			ApiClient.showToast(activity, R.string.confirm_order_express_empty);
			return false;
		}

		if (selectedPayment == null) {
			ApiClient.showToast(activity, R.string.confirm_order_payment_empty);
			return false;
		}
		return true;
	}

	/**
	 * Posts to the UI thread so API callbacks can call it, and the visibility check makes repeat
	 * calls change nothing. While shown, the overlay swallows taps on the form.
	 */
	private void showLoading() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loadView != null && loadView.getVisibility() == View.GONE) {
					loadView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * The UI-thread counterpart of showLoading; it only hides an overlay that is currently
	 * visible.
	 */
	private void hideLoading() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loadView != null && loadView.getVisibility() == View.VISIBLE) {
					loadView.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Reloads checkout after the cart changes to get a new md5_cart_info, then queues TotalTask.
	 * TotalTask hides the loading dialog, so this class hides it only when no data came back.
	 */
	private class CheckoutLoader implements ApiCallback {
		@Override
		public ApiRequest buildRequest() {
			return new ApiRequest("mobileapi.cart.checkout").addParam("isfastbuy", isFastBuy);
		}

		@Override
		public void onResponse(String ret) {
			try {
				JSONObject retObj = new JSONObject(ret);
				if (ApiClient.checkResponse(activity, retObj)) {
					if (!retObj.isNull("data")) {
						JSONObject dataInfo = retObj.optJSONObject("data");
						String md5_info = dataInfo.optString("md5_cart_info");
						checkoutData.put("md5_cart_info", md5_info);
						ApiClient.execute(new ApiTask(), new TotalTask());
						return;
					}
				}
				hideLoadingDialog();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Renders one row per goods entry in goodsList. Header and footer views are added to the
	 * ListView separately.
	 */
	private class GoodsAdapter extends BaseAdapter implements View.OnClickListener {
		@Override
		public int getCount() {
			return goodsList.size();
		}

		public JSONObject getGoodsAt(int position) {
			return (JSONObject) goodsList.get(position);
		}

		@Override
		public Object getItem(int position) {
			return getGoodsAt(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The strike-through on the original price and the click listener are set only when a
			// row is first inflated, since recycled rows keep them.
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.fragment_confirm_groupbuy_order_item, null);
				((TextView) convertView.findViewById(R.id.account_orders_item_oldprice)).getPaint()
						.setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				convertView.setOnClickListener(this);
			}
			// The divider is hidden on the last row only.
			if (position == getCount() - 1) {
				convertView.findViewById(R.id.item_view).setVisibility(View.GONE);
			} else {
				convertView.findViewById(R.id.item_view).setVisibility(View.VISIBLE);
			}
			JSONObject item = getGoodsAt(position);
			try {
				convertView.setTag(item);

				// Name, prices and thumbnail come from the first product under obj_items. When an
				// entry lacks that data, the row stops filling at the step that throws.
				JSONObject specObj = item.optJSONObject("obj_items").optJSONArray(
						"products").getJSONObject(0);
				JSONObject priceObject = specObj.optJSONObject("price");
				((TextView) convertView.findViewById(R.id.account_orders_item_title))
						.setText(specObj.optString("name"));
				Double fee = priceObject.optDouble("buy_price");
				((TextView) convertView.findViewById(R.id.account_orders_item_price))
						.setText("￥" + StringUtils.formatPrice(
								(fee.isNaN() ? 0.0 : fee)));
				Double oldFee = priceObject.optDouble("price");
				((TextView) convertView.findViewById(R.id.account_orders_item_oldprice))
						.setText(StringUtils.formatPrice(
								(oldFee.isNaN() ? 0.0 : oldFee)));
				((TextView) convertView.findViewById(R.id.account_orders_item_quantity)).setText(
						ApiClient.concat("x", item.optString("quantity")));
				ImageView contentImage = (ImageView) convertView.findViewById(
						R.id.account_orders_item_thumb);
				ImageLoader.getInstance().displayImage(specObj.optString("thumbnail_url"),
						contentImage, imageOptions);
			} catch (Exception e) {
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
		}
	}

	/**
	 * Fetches the payment methods for this storehouse and adds one row per method to the pay items
	 * container.
	 */
	private class PaymentListLoader implements ApiCallback {
		@Override
		public void onResponse(String ret) {
			try {
				JSONObject retObject = new JSONObject(ret);
				if (ApiClient.checkResponse(activity, retObject)) {
					JSONArray dataArray = retObject.optJSONArray("data");
					if (dataArray != null && dataArray.length() > 0) {
						LayoutInflater inflater = activity.getLayoutInflater();
						for (int i = 0, len = dataArray.length(); i < len; i++) {
							JSONObject jo = dataArray.getJSONObject(i);
							addPaymentItem(jo, bottomView, inflater, paymentClickListener);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// preselect the first payment method
				ViewGroup ll = (ViewGroup) findViewById(R.id.confirm_order_pay_items);
				// This runs in finally, so a first row that exists is selected even if a later row
				// failed. performClick goes through paymentClickListener, which sets
				// selectedPayment.
				if (ll.getChildCount() > 0) {
					ll.getChildAt(0).performClick();
				}
			}
		}

		@Override
		public ApiRequest buildRequest() {
			// The version is sent without its dots, so a name like "a.b.c" becomes "abc".
			String version = activity.getString(R.string.app_version_name).replaceAll("\\.", "");
			ApiRequest request = new ApiRequest("mobileapi.order.select_payment");
			request.addParam("storehouse_id", storehouseId);
			request.addParam("platform", "android");
			request.addParam("version", version);
			return request;
		}
	}

	/**
	 * Makes the pay rows act as a single choice. The clicked row's JSON tag becomes
	 * selectedPayment, every checkbox is cleared and only the clicked one is checked; rows without
	 * a tag are ignored. The choice reaches the server only with the next totals or submit
	 * request.
	 */
	private View.OnClickListener paymentClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (v.getTag() == null) {
				return;
			}
			JSONObject jsonObject = (JSONObject) v.getTag();
			ViewGroup ll = (ViewGroup) bottomView.findViewById(R.id.confirm_order_pay_items);
			selectedPayment = jsonObject;
			for (int i = 0, count = ll.getChildCount(); i < count; i++) {
				View view = ll.getChildAt(i);
				((CheckBox) view.findViewById(R.id.confirm_order_pay_checkbox)).setChecked(false);
			}
			((CheckBox) v.findViewById(R.id.confirm_order_pay_checkbox)).setChecked(true);
		}
	};

	/**
	 * Builds one pay row from a payment JSON object and stores that object as the row's tag for
	 * paymentClickListener. The brief is skipped when it is empty or the literal "null", which
	 * optString returns for a JSON null.
	 */
	private void addPaymentItem(JSONObject obj, View view, LayoutInflater inflater,
			View.OnClickListener listener) {
		String display = obj.optString("app_display_name");
		String iconSrc = obj.optString("icon_src");

		View itemView = inflater.inflate(R.layout.fragment_confirm_order_pay_item, null);
		((TextView) itemView.findViewById(R.id.confirm_order_pay_name)).setText(display);
		if (!TextUtils.isEmpty(iconSrc)) {
			ImageView imageView = (ImageView) itemView.findViewById(R.id.confirm_order_pay_icon);
			ImageLoader.getInstance().displayImage(iconSrc, imageView, imageOptions);
		}
		String desc = obj.optString("app_pay_brief");
		if (!TextUtils.isEmpty(desc) && !TextUtils.equals(desc, "null")) {
			((TextView) itemView.findViewById(R.id.confirm_order_pay_content)).setText(desc);
		}
		((ViewGroup) view.findViewById(R.id.confirm_order_pay_items)).addView(itemView);
		itemView.setOnClickListener(listener);
		itemView.setTag(obj);
	}

	/**
	 * Re-reads the created order, treating any pay_status other than "PAY_NO" as paid.
	 * showPayResult runs in finally, so a failed request still shows the result panel with the
	 * previous paid value.
	 */
	private class OrderDetailTask implements ApiCallback {
		@Override
		public ApiRequest buildRequest() {
			showLoadingDialog();
			return new ApiRequest("b2c.order.detail").addParam("tid", orderId);
		}

		@Override
		public void onResponse(String ret) {
			hideLoadingDialog();
			try {
				JSONObject retObj = new JSONObject(ret);
				if (ApiClient.checkResponse(activity, retObj)) {
					JSONObject data = retObj.optJSONObject("data");
					paid = !TextUtils.equals(data.optString("pay_status"), "PAY_NO");
				}
			} catch (Exception e) {
			} finally {
				showPayResult();
			}
		}
	}

	/**
	 * Asks for the group-buy password of an order. A non-empty password opens screen 518 with it
	 * and closes this screen; otherwise the result panel stays.
	 */
	private class PasswordTask implements ApiCallback {
		/**
		 * The order id is captured at construction, so later changes to the fragment's orderId do
		 * not affect a queued request.
		 */
		private String orderId;

		public PasswordTask(String orderId) {
			this.orderId = orderId;
		}

		@Override
		public void onResponse(String ret) {
			hideLoadingDialog();
			try {
				JSONObject retObj = new JSONObject(ret);
				if (ApiClient.checkResponse(activity, retObj)) {
					JSONObject jsonData = retObj.optJSONObject("data");
					if (jsonData != null) {
						password = jsonData.optString("password");
						if (StringUtils.isNotEmpty(password)) {
							startActivity(AgentActivity.newIntent(activity, 518)
											.putExtra("com.drararia.westore.EXTRA_VALUE", password)
											.putExtra("is_show", true));
							activity.finish();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public ApiRequest buildRequest() {
			showLoadingDialog();
			ApiRequest request = new ApiRequest("mobileapi.groupbuy.get_password_by_orderid");
			request.addParam("order_id", this.orderId);
			return request;
		}
	}

	/**
	 * Sends the dopayment request built by SubmitOrderTask and branches on the pay_app_id in the
	 * reply. Three ids go to startAlipay. Two ids go to startWxPay, whose outcome arrives later
	 * through the preference flags read in onResume. Any other id counts as paid when data.msg
	 * contains "成功", and its result is shown at once.
	 */
	private class PayTask implements ApiCallback {
		private ApiRequest request;

		public PayTask(ApiRequest request) {
			this.request = request;
		}

		@Override
		public ApiRequest buildRequest() {
			showLoadingDialog();
			return request;
		}

		@Override
		public void onResponse(String ret) {
			hideLoadingDialog();
			try {
				JSONObject retObj = new JSONObject(ret);
				if (ApiClient.checkResponse(activity, retObj)) {
					JSONObject data = retObj.optJSONObject("data");
					String payAppID = retObj.optJSONObject("data").optString("pay_app_id");
					if ("malipay".equals(
							payAppID) || "mphysicalstorealipay".equals(
							payAppID) || "mglobalalipay".equals(payAppID)) {
						startAlipay(data);
					} else if ("wxpay".equals(payAppID) || "wxapppay".equals(payAppID)) {
						startWxPay(data);
						// The flag is also read right after startWxPay, so a flag that is already
						// set marks the order paid.
						if (ApiClient.getBooleanPref(activity, "WXPayResult", false)) {
							paid = true;
						}
					} else {
						if (retObj.optJSONObject("data").optString("msg").contains("成功")) {
							paid = true;
						} else {
							paid = false;
						}
						showPayResult();
					}
				} else {
					// A rejected reply removes the overlay and shows the server error, leaving the
					// form usable.
					hideLoading();
					ApiClient.showResponseError(activity, retObj);
				}
			} catch (Exception e) {
				// A malformed reply still shows the result panel with the current paid value.
				showPayResult();
			}
		}
	}

	/**
	 * Creates the order from the prepared request, with both the overlay and the loading dialog
	 * shown while it runs.
	 */
	private class SubmitOrderTask implements ApiCallback {
		private ApiRequest request;

		public SubmitOrderTask(ApiRequest request) {
			this.request = request;
		}

		@Override
		public ApiRequest buildRequest() {
			showLoading();
			showLoadingDialog();
			return request;
		}

		@Override
		public void onResponse(String ret) {
			hideLoadingDialog();
			try {
				JSONObject retObj = new JSONObject(ret);
				if (ApiClient.checkResponse(activity, retObj)) {
					JSONObject dataObj = retObj.optJSONObject("data");
					// An amount of exactly "0.00" needs no payment: the first order id is stored
					// and the order is shown as paid. Otherwise, the first order object and
					// payinfo build a mobileapi.paycenter.dopayment request for the full amount,
					// which PayTask sends.
					if (TextUtils.equals(dataObj.optString("total_amount_withfee"), "0.00")) {
						JSONArray orderObjects = dataObj.optJSONArray("order_objects");
						if (orderObjects != null && orderObjects.optJSONObject(0) != null) {
							orderId = orderObjects.optJSONObject(0).optString("order_id");
						}
						paid = true;
						showPayResult();
						hideLoading();
					} else {
						try {
							JSONObject order_objects = dataObj.optJSONArray(
									"order_objects").getJSONObject(0);
							JSONObject pay_Info = dataObj.optJSONObject("payinfo");
							// orderId is set before paying, so onStart can re-read the order if
							// the user returns before a result arrives.
							orderId = order_objects.optString("order_id");
							ApiRequest request = new ApiRequest("mobileapi.paycenter.dopayment");
							request.addParam("payment_order_id", order_objects.optString("order_id")).addParam(
									"payment_cur_money",
									dataObj.optString("total_amount_withfee"));
							payAppId = pay_Info.optString("pay_app_id");
							request.addParam("payment_pay_app_id", pay_Info.optString("pay_app_id"));
							ApiClient.execute(new ApiTask(), new PayTask(request));
						} catch (Exception e) {
							e.printStackTrace();
							hideLoading();
						}
					}
				} else {
					hideLoading();
					// Two server failures lead to a correction screen. address_idcard_error opens
					// the ID-card address screen under REQUEST_ADDRESS_CARD. address_error reopens
					// the address picker just as a tap on the address row does.
					if (address != null && "fail".equals(retObj.optString("rsp")) && "address_idcard_error"
							.equals(retObj.optString("res"))) {
						startActivityForResult(AgentActivity.newIntent(activity, 272)
										.putExtra("com.drararia.westore.EXTRA_DATA",
												address.toString()).putExtra("com.drararia.westore.EXTRA_VALUE", true),
								REQUEST_ADDRESS_CARD);
					} else if (address != null && "fail".equals(retObj.optString("rsp"))
							&& "address_error".equals(
							retObj.optString("res"))) {
						String addData = address.toString();
						startActivityForResult(AgentActivity.newIntent(activity, 265)
										.putExtra("com.drararia.westore.EXTRA_VALUE", true)
										.putExtra("old_address", addData), REQUEST_ADDRESS);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				hideLoading();
			}
		}
	}

	/**
	 * Removes a coupon from the cart, then runs CheckoutLoader to refresh md5_cart_info and
	 * totals. It resets the ticket hint depending on whether couponList has entries. On success
	 * the loading dialog stays up for the follow-up tasks.
	 */
	private class RemoveCouponTask implements ApiCallback {
		private String couponId;

		public RemoveCouponTask(String couponId) {
			this.couponId = couponId;
		}

		@Override
		public void onResponse(String ret) {
			try {
				JSONObject retObj = new JSONObject(ret);
				if (ApiClient.checkResponse(activity, retObj)) {
					ApiClient.execute(new ApiTask(), new CheckoutLoader());
					View view = findViewById(R.id.confirm_order_ticket_name);
					((TextView) view).setText("");
					if (couponList.length() > 0) {
						((TextView) view).setHint(R.string.confirm_order_ticket_available);
					} else {
						((TextView) view).setHint(R.string.confirm_order_ticket_unavailable);
					}
				} else {
					hideLoadingDialog();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public ApiRequest buildRequest() {
			showLoadingDialog();
			ApiRequest request = new ApiRequest("mobileapi.cart.remove");
			request.addParam("obj_type", "coupon").addParam("obj_ident", couponId);
			return request;
		}
	}

	/**
	 * Applies a coupon, sending old_coupon so the current one is replaced when it is set. On
	 * success it stores the code and the new md5_cart_info and recomputes totals; the status label
	 * changes only when coupon_info has an entry. The loading dialog is hidden in every case.
	 */
	private class AddCouponTask implements ApiCallback {
		private String fastBuy, coupon;

		public AddCouponTask(String coupon, String fastBuy) {
			this.fastBuy = fastBuy;
			this.coupon = coupon;
		}

		@Override
		public ApiRequest buildRequest() {
			showLoadingDialog();
			ApiRequest request = new ApiRequest("mobileapi.cart.add_coupon");
			if (!TextUtils.isEmpty(couponCode)) {
				request.addParam("old_coupon", couponCode);
			}
			request.addParam("coupon", coupon).addParam("isfastbuy", String.valueOf(fastBuy));
			return request;
		}

		@Override
		public void onResponse(String ret) {
			try {
				JSONObject retObj = new JSONObject(ret);
				if (ApiClient.checkResponse(activity, retObj)) {
					couponCode = coupon;
					JSONObject jsonObject = retObj.optJSONObject("data");
					checkoutData.put("md5_cart_info",
							jsonObject.optString("md5_cart_info"));
					ApiClient.execute(new ApiTask(), new TotalTask());
					// throws when no coupon info was returned
					jsonObject.optJSONArray("coupon_info").getJSONObject(0);
					((TextView) bottomView.findViewById(R.id.confirm_order_status)).setText("已选择");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			hideLoadingDialog();
		}
	}

	/**
	 * Requests cart.total with whatever address, payment, shipping and invoice are currently
	 * chosen. onResponse passes the reply to updateOrderPrices.
	 */
	private class TotalTask implements ApiCallback {
		@Override
		public ApiRequest buildRequest() {
			// The dialog is shown only if it is not already up, so chained tasks share one dialog
			// instead of stacking several.
			if (getLoadingDialog() == null || !getLoadingDialog().isShowing()) {
				showLoadingDialog();
			}
			try {
				JSONObject paymentInfo = new JSONObject();
				if (selectedPayment != null) {
					paymentInfo.put("pay_app_id", selectedPayment.optString("app_id"));
					paymentInfo.put("payment_name",
							selectedPayment.optString("app_display_name"));
				}
				JSONObject addressInfo = new JSONObject();
				if (address != null) {
					addressInfo.put("addr_id", address.optString("addr_id"));
					addressInfo.put("area", ApiClient.getArea(address));
				}
				ApiRequest request = new ApiRequest("mobileapi.cart.total");
				request.addParam("isfastbuy", isFastBuy);
				// czgroupbuy carries the same value as isfastbuy.
				request.addParam("czgroupbuy", isFastBuy);
				request.addParam("storehouse_id", storehouseId);
				if (invoiceInfo != null) {
					request.addParam("is_tax", "true").addParam("tax_type",
							invoiceInfo.optString("type"))
							.addParam("tax_company", invoiceInfo.optString("dt_name"))
							.addParam("tax_content", invoiceInfo.optString("content"));
				} else {
					request.addParam("is_tax", "false");
				}
				// An empty JSONObject prints as "{}", so these checks also pass without a payment
				// or address, and the parameter is then sent as "{}".
				if (!TextUtils.isEmpty(paymentInfo.toString())) {
					request.addParam("payment[pay_app_id]", paymentInfo.toString());
				}
				if (!TextUtils.isEmpty(addressInfo.toString())) {
					request.addParam("address", addressInfo.toString());
				}
				if (shippingInfo != null) {
					request.addParam("shipping", shippingInfo.optString("shipping"));
				}
				return request;
			} catch (Exception ex) {
			}
			return null;
		}

		@Override
		public void onResponse(String ret) {
			hideLoadingDialog();
			try {
				JSONObject retObj = new JSONObject(ret);
				updateOrderPrices(retObj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads delivery methods for an area and storehouse and stores them in shippingList. It makes
	 * the first method the current shipping, updates the shipping row for internal storehouses,
	 * and queues TotalTask.
	 */
	private class DeliveryChangeTask implements ApiCallback {
		private boolean forceFlag;
		private String area, fastBuyFlag;

		public DeliveryChangeTask(String area, String fastBuyFlag, boolean forceFlag) {
			this.area = area;
			this.fastBuyFlag = fastBuyFlag;
			this.forceFlag = forceFlag;
		}

		@Override
		public ApiRequest buildRequest() {
			showLoadingDialog();
			ApiRequest request = new ApiRequest("mobileapi.cart.delivery_change").addParam("area",
					area).addParam("storehouse_id", storehouseId);
			return request;
		}

		@Override
		public void onResponse(String ret) {
			hideLoadingDialog();
			try {
				JSONObject retObj = new JSONObject(ret);
				if (ApiClient.checkResponse(activity, retObj)) {
					JSONArray jsonArray = retObj.optJSONObject("data").optJSONArray("dataInfo");
					isInternal = retObj.optJSONObject("data").optString("is_internal");
					shippingList = jsonArray;
					// shippingInfo is created when missing so the first method can be stored. An
					// existing shippingInfo keeps its other keys, such as branch_id or time.
					if (shippingInfo == null) {
						shippingInfo = new JSONObject();
					}
					// An empty dataInfo throws here, and the catch then skips the view update and
					// the totals request.
					shippingInfo.put("shipping", jsonArray.getJSONObject(0).toString());
					if (!TextUtils.isEmpty(storehouseId) && "true".equals(isInternal)) {
						bottomView.findViewById(R.id.confirm_order_shipping)
								.setVisibility(View.VISIBLE);
						String shippingStr = shippingInfo.optString("shipping");
						try {
							JSONObject shippingInfo = new JSONObject(shippingStr);
							shippingTitle.setText(shippingInfo.optString("dt_name"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						bottomView.findViewById(R.id.confirm_order_shipping).setVisibility(View.GONE);
					}
					refreshExpressView();
					ApiClient.execute(new ApiTask(), new TotalTask());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
