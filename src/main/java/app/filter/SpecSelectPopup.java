/*
 * Shows a bottom popup where the user picks one value per spec for a product. The product comes as
 * a JSON array of SKUs, and the popup narrows the matching SKUs as the user chooses. The
 * constructor inflates the layout and wires the buttons, then calls buildSpecViews. That method
 * seeds the selection from the initial spec, builds one group of check boxes per spec of the
 * default product, and ends with refreshSpecState. Each user check change edits the shared
 * selectedSpecs map and recomputes matchedProducts through filterProducts. refreshSpecState then
 * re-syncs the value label, the price range and every box's checked, enabled and colour state.
 * Confirming succeeds only when the selection narrows the SKUs to exactly one.
 */
package app.filter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.ApiClient;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.ui.MyGroupContainer;

import api.ApiCallback;
import api.ApiRequest;

import app.model.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecSelectPopup extends PopupWindow {

	/**
	 * Maps spec_id to the default product's spec value object. Its keys decide which spec groups
	 * are drawn, so a spec the default product lacks gets no group. Groups appear in HashMap
	 * iteration order, not JSON order.
	 */
	private Map<String, JSONObject> specValueMap;
	private LinearLayout popLayout = null;
	private LinearLayout specParentLayout = null;

	private Context context = null;
	private View contentView;

	/**
	 * The full SKU array. Each element is read for sku_id, is_default, czgroupbuy_price and a
	 * spec_values array whose objects carry spec_id, spec_value_id, spec_name and spec_value.
	 */
	private JSONArray products = null;
	/**
	 * The last product flagged is_default. It stays null when none is flagged, and then no spec
	 * groups are drawn.
	 */
	private JSONObject defaultProduct = null;

	/**
	 * The current choice, keyed by spec_id, so it holds at most one value per spec. It is created
	 * in buildSpecViews, and filterProducts returns null while it is null.
	 */
	private Map<String, JSONObject> selectedSpecs = null;

	private TextView titleView = null;
	/**
	 * Every check box across all groups, each tagged with its spec value JSON; refreshSpecState
	 * walks this list.
	 */
	private List<CheckBox> specCheckBoxs = null;
	/**
	 * All products' spec values concatenated, duplicates included. Deduplication by spec_value_id
	 * happens per group while the boxes are built.
	 */
	private JSONArray allSpecValues;
	/**
	 * The products matching selectedSpecs after the last check change. It is null when none match,
	 * and starts as the full array.
	 */
	private JSONArray matchedProducts = null;
	private TextView cancelButton;
	private Button addToCartButton = null;

	private OnSkuSelectedListener skuListener = null;
	private SpecProvider specProvider = null;

	private TextView specNameView = null;
	private TextView specValueView = null;
	private TextView priceView = null;


	private View loadView = null;
	private String sizeChartHtml;
	private Button sizeCodeButton;
	private Activity activity;

	/**
	 * Optional object whose spec_values preselect boxes before any listener is attached.
	 */
	private JSONObject initialSpec = null;
	@SuppressLint("InflateParams") public SpecSelectPopup(Context ctx, Activity acy,JSONArray products,JSONObject spec, String sizeChartHtml) {
		super(ctx);

		this.context = ctx;
		this.activity = acy;
		this.products = products;
		this.sizeChartHtml=sizeChartHtml;
		this.initialSpec=spec;

		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView= inflater.inflate(R.layout.pop_sp_fee, null);
		popLayout = ((LinearLayout)contentView.findViewById(R.id.pop_layout));
		specParentLayout = ((LinearLayout)contentView.findViewById(R.id.ll_spec_parent));

		specNameView = (TextView) contentView.findViewById(R.id.tv_spec_name);
		specValueView = (TextView) contentView.findViewById(R.id.tv_spec_value);
		priceView = (TextView) contentView.findViewById(R.id.tv_price);

		loadView = contentView.findViewById(R.id.load_view);
		// Setting a listener makes loadView clickable, so taps on it are consumed there instead of
		// reaching the views beneath.
		loadView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		ViewGroup.LayoutParams params = popLayout.getLayoutParams();
		// The layout height is three fifths of AgentApplication.screenHeight, passed through
		// StringUtils.dpToPx.
		params.height=StringUtils.dpToPx(ctx,AgentApplication.screenHeight/5*3);
		params.width=ViewGroup.LayoutParams.MATCH_PARENT;
		popLayout.setLayoutParams(params);

		cancelButton = ((TextView)contentView.findViewById(R.id.btn_cancel));

		addToCartButton = (Button) contentView.findViewById(R.id.goods_detail_addto_shopcar);
		addToCartButton.setEnabled(true);
		addToCartButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Filters freshly from selectedSpecs instead of trusting matchedProducts. No match
				// (null) or several matches show the toast. Only a single SKU notifies the confirm
				// listener, always with quantity 1, and dismisses the popup.
				JSONArray result = filterProducts(products, selectedSpecs);
				if(result == null || result.length() != 1) {
					Toast.makeText(SpecSelectPopup.this.context,"请选择规格",Toast.LENGTH_LONG).show();
				} else {
					if(confirmListener != null){
						confirmListener.onConfirm(1);
					}
					SpecSelectPopup.this.dismiss();
				}
			}
		});

		sizeCodeButton =  (Button) contentView.findViewById(R.id.size_code);
		if(StringUtils.isNotEmpty(sizeChartHtml)){
			sizeCodeButton.setVisibility(View.VISIBLE);
		}else{
			sizeCodeButton.setVisibility(View.GONE);
		}
		sizeCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the size chart HTML to AgentActivity as an intent extra.
				activity.startActivity(AgentActivity.newIntent(activity,548).putExtra("com.drararia.westore.EXTRA_HTML",sizeChartHtml));
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SpecSelectPopup.this.dismiss();
			}
		});

		this.setContentView(contentView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setAnimationStyle(R.style.bottom_dialog_anim);
		// A fully transparent background, so only the inflated layout is visible around the popup.
		ColorDrawable dw = new ColorDrawable(0x00000000);
		this.setBackgroundDrawable(dw);
		// Dismiss when the touch is released above the popup content
		contentView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				// getTop is in content-view coordinates, as is event.getY. Returning true consumes
				// every touch that reaches the content view itself.
				int height = contentView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						SpecSelectPopup.this.dismiss();
					}
				}
				return true;
			}
		});

		// Runs last, because it needs the label, price and parent views found above.
		buildSpecViews();
	}

	public void setOnSkuSelectedListener(OnSkuSelectedListener l) {
		skuListener = l;
	}

	public void setSpecProvider(SpecProvider provider) {
		specProvider = provider;
	}

	private void buildSpecViews() {
		specCheckBoxs = new ArrayList<CheckBox>();
		selectedSpecs = new HashMap<String,JSONObject>();

		if(null!=this.initialSpec){
			JSONArray arr = this.initialSpec.optJSONArray("spec_values");
			if (arr != null && arr.length() > 0) {
				for(int i=0;i<arr.length();i++){
					JSONObject tag = arr.optJSONObject(i);
					if(tag !=null){
						// Keyed by spec_id, so a later entry for the same spec overwrites an
						// earlier one.
						selectedSpecs.put(tag.optString("spec_id"),tag) ;
					}
				}
			}
		}

		matchedProducts = products;
		allSpecValues = new JSONArray();
		List<String> priceList = new ArrayList<String>();
		for (int i = 0; i < products.length(); i++) {
			JSONObject product = products.optJSONObject(i);
			// If several products are flagged default, the last one wins.
			if(product.optBoolean("is_default", false)) {
				defaultProduct = product;
			}
			// Prices are collected from every product, so the first label shows the range across
			// all SKUs.
			priceList.add(product.optString("czgroupbuy_price"));
			JSONArray specValues = product.optJSONArray("spec_values");
			if (specValues != null && specValues.length() > 0) {
				for(int j=0;j<specValues.length();j++){
					allSpecValues.put(specValues.optJSONObject(j));
				}
			}
		}

		// For example, prices "59", "49" and "69" give "￥49~￥69", while all-equal prices give a
		// single "￥59".
		String price = formatPriceRange(priceList);
		priceView.setText(price);

		specValueMap = new HashMap<>();
		String specs = null;
		String specsValue = null;
		JSONArray arr = defaultProduct == null ? null : defaultProduct.optJSONArray("spec_values");
		if(arr != null && arr.length() > 0) {
			for(int i=0;i<arr.length();i++){
				JSONObject specObject = arr.optJSONObject(i);
				specValueMap.put(specObject.optString("spec_id"),specObject);
				// The first spec starts both strings, and later ones are joined with "/" for names
				// and "," for values, e.g. "Colour/Size" and "Red,M".
				if (i==0){
					specs = specObject.optString("spec_name");
					specsValue = specObject.optString("spec_value");
				} else{
					specs += "/" + specObject.optString("spec_name");
					specsValue +=","+ specObject.optString("spec_value");
				}
			}

		}

		// specValueView is overwritten by refreshSpecState at the end of this method. With an
		// empty selection that sets null text, so the label goes blank.
		specNameView.setText(specs);
		specValueView.setText(specsValue);

		// One title and one group of check boxes per spec of the default product
		for (Map.Entry<String, JSONObject> object:specValueMap.entrySet()){
			JSONObject jsonObject = object.getValue();

			TextView textView = new TextView(context);
			textView.setText(jsonObject.optString("spec_name"));
			specParentLayout.addView(textView);

			MyGroupContainer view = new MyGroupContainer(context);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(layoutParams);

			Map<String,Boolean> mapSpecValue = new HashMap<>();
			for (int i=0;i<this.allSpecValues.length();i++){
				JSONObject jSpecValue = this.allSpecValues.optJSONObject(i);
				// Only values of this group's spec_id are used, and only the first occurrence of
				// each spec_value_id gets a box. A value shared by many SKUs therefore appears
				// once.
				if (object.getKey().equals(jSpecValue.optString("spec_id"))&&!mapSpecValue.containsKey(jSpecValue.optString("spec_value_id"))){
					mapSpecValue.put(jSpecValue.optString("spec_value_id"),true);

					LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
					// These margins are raw pixels, not dp.
					layoutParams1.leftMargin=10;
					layoutParams1.topMargin=10;
					layoutParams1.rightMargin=10;
					layoutParams1.bottomMargin=10;
					CheckBox checkBox = new CheckBox(context);
					checkBox.setLayoutParams(layoutParams1);
					checkBox.setBackgroundResource(R.drawable.check_spec_enable_slelector);
					// A transparent button drawable hides the tick mark, leaving the background
					// selector to show the checked state.
					checkBox.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
					checkBox.setText(jSpecValue.optString("spec_value"));

					// The box is preselected when the seeded selection holds this exact value.
					// This runs before the listener is attached, so no callback fires.
					if (selectedSpecs.containsKey(jSpecValue.optString("spec_id"))&&selectedSpecs.get(jSpecValue.optString("spec_id")).optString("spec_value_id").equals(jSpecValue.optString("spec_value_id"))) {
						checkBox.setChecked(true);
						checkBox.setTextColor(context.getResources().getColor(R.color.white));
					}

					checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// The tag is set after the listener is attached, but the listener only
							// runs on later state changes, by which time the tag exists.
							JSONObject specJs = (JSONObject) buttonView.getTag();
							String spec_id = specJs.optString("spec_id");
							String spec_value_id = specJs.optString("spec_value_id");
							if (isChecked) {
								selectedSpecs.put(spec_id, specJs);
								matchedProducts = filterProducts(products, selectedSpecs);
								refreshSpecState();
							} else {
								// Unchecking removes a spec only if the stored value is this box's
								// own. This matters because refreshSpecState calls
								// setChecked(false) on the previously chosen box, which re-enters
								// this listener. For example, with Red stored, checking Blue
								// stores Blue; refresh then unchecks Red, and Red's callback finds
								// Blue stored and leaves the selection alone.
								if (selectedSpecs.containsKey(spec_id) && spec_value_id.equals(selectedSpecs.get(spec_id).optString("spec_value_id"))) {
									selectedSpecs.remove(spec_id);
									matchedProducts = filterProducts(products, selectedSpecs);
									refreshSpecState();
								}
							}
							if (matchedProducts != null && matchedProducts.length() == 1) {
								String sku_id = matchedProducts.optJSONObject(0).optString("sku_id");
								if (specProvider != null) {
									specProvider.getSelectedSpecs().containsKey(sku_id);
								}

								// Exactly one product matches: report it and show its price
								for (int i = 0; i < products.length(); i++) {
									JSONObject product = products.optJSONObject(i);
									// The matching product notifies the listener with its full
									// JSON. A non-empty price replaces the range that
									// refreshSpecState has just shown.
									if (product.optString("sku_id").equals(sku_id)) {
										if(skuListener != null){
											skuListener.onSkuSelected(sku_id,product);
										}
										String nowPrice = product.optString("czgroupbuy_price");
										if(StringUtils.isNotEmpty(nowPrice)){
											priceView.setText("￥"+nowPrice);
										}
									}
								}

								addToCartButton.setEnabled(true);
							} else {
								addToCartButton.setEnabled(true);
							}
						}
					});
					checkBox.setTag(jSpecValue);
					specCheckBoxs.add(checkBox);
					view.addView(checkBox);
				}
			}
			specParentLayout.addView(view);

		}

		// Called after all boxes exist, so their enabled state reflects the seeded selection from
		// the start.
		refreshSpecState();
	}

	/**
	 * Parses each string as a double and skips unparsable ones. min is taken from the first parsed
	 * price while it is still 0. For example, "59", "x", "49" give max 59 and min 49, so
	 * "￥49~￥59". An empty list leaves both at 0 and formats a single price.
	 */
	private String formatPriceRange(List<String> list) {
		Double max = 0.0;
		Double min = 0.0;

		for(int i=0;i<list.size();i++) {
			try {
				Double price = Double.parseDouble(list.get(i));
				if(max < price) {
					max = price;
				}
				if(min == 0) {
					min = price;
				}
				if(min > price) {
					min = price;
				}
			} catch(NumberFormatException nfe) {
			}
		}

		if (max.doubleValue() == min.doubleValue()) {
			return "￥"+StringUtils.formatPrice(max);
		} else {
			return "￥"+StringUtils.formatPrice(min) + "~" + "￥"+StringUtils.formatPrice(max);
		}
	}

	/**
	 * Joins the selected values with "," in map order and shows the price range of the matching
	 * products. It then sets each box checked only if it is its spec's selected value, and enables
	 * it only if substituting its value still matches some product. When nothing matches, the
	 * price list is empty and formatPriceRange formats 0.
	 */
	private void refreshSpecState() {
		String specValues = null;
		for (Map.Entry<String, JSONObject> entry : selectedSpecs.entrySet()) {
			JSONObject jsonObject = entry.getValue();
			if (TextUtils.isEmpty(specValues)){
				specValues = jsonObject.optString("spec_value");
			}else
				specValues += ","+ jsonObject.optString("spec_value");
			
		}
		specValueView.setText(specValues);

		JSONArray result = filterProducts(products, selectedSpecs);
		List<String> priceList = new ArrayList<String>();
		for (int i = 0; result != null && i < result.length(); i++) {
			priceList.add(result.optJSONObject(i).optString("czgroupbuy_price"));
		}
		String price = formatPriceRange(priceList);
		priceView.setText(price);

		if(specCheckBoxs == null || specCheckBoxs.size() <= 0) return;
		for(int i=0; i<specCheckBoxs.size(); i++) {
			CheckBox cb = specCheckBoxs.get(i);
			JSONObject tagObj = (JSONObject) cb.getTag();
			Map<String,JSONObject> selectedSpecsCb = new HashMap<String,JSONObject>();
			String spec_id = tagObj.optString("spec_id");
			String spec_value_id = tagObj.optString("spec_value_id");
			if (selectedSpecs.containsKey(spec_id)){
				if (spec_value_id.equals(selectedSpecs.get(spec_id).optString("spec_value_id"))){
					cb.setChecked(true);
				} else {
					cb.setChecked(false);
				}
			} else {
				cb.setChecked(false);
			}
			selectedSpecsCb.putAll(selectedSpecs);

			// Enable the box only if its value combined with the current selection still matches a product
			selectedSpecsCb.put(spec_id,tagObj);
			// For example, with Red and M selected, the L box tests Red with L. If no red L SKU
			// exists, L is disabled and greyed.
			JSONArray filterProducts = filterProducts(products, selectedSpecsCb);
			if(filterProducts != null && filterProducts.length() > 0) {
				cb.setEnabled(true);
				if (cb.isChecked()){
					cb.setTextColor(context.getResources().getColor(R.color.white));
				}else {
					cb.setTextColor(context.getResources().getColor(R.color.primary_text));
				}
			} else {
				if (!cb.isChecked()){
					cb.setChecked(false);
				}
				// A checked box lands here only when the whole current selection matches nothing,
				// for instance an initialSpec combination no SKU has. It then stays checked but
				// disabled.
				cb.setEnabled(false);
				cb.setTextColor(context.getResources().getColor(R.color.divider_color));
			}
		}
	}

	/**
	 * Intersects the products spec by spec, one filterBySpec pass per entry. An empty map returns
	 * the passed array itself. Any empty result becomes null, so callers must null-check rather
	 * than test length alone.
	 */
	private JSONArray filterProducts(JSONArray products,Map<String,JSONObject> selectedSpecs) {
		if(selectedSpecs == null) return null;
		JSONArray curProducts = products;
		for(Map.Entry<String, JSONObject> entry:selectedSpecs.entrySet()) {
			curProducts = filterBySpec(curProducts, entry.getValue());
		}
		if (curProducts == null || curProducts.length() <= 0) return null;
		return curProducts;
	}

	/**
	 * Keeps, in order, each product whose spec_values contain an entry with both the same spec_id
	 * and spec_value_id. The break adds a product at most once. Products without spec_values are
	 * skipped, and the result is a new array, never null.
	 */
	private JSONArray filterBySpec(JSONArray ary,JSONObject jsonObject) {
		JSONArray result = new JSONArray();
		String spec_id = jsonObject.optString("spec_id");
		String spec_value_id = jsonObject.optString("spec_value_id");
		for (int i=0; i<ary.length(); i++) {
			JSONObject product = ary.optJSONObject(i);
			JSONArray specValues = product.optJSONArray("spec_values");
			if (specValues == null) continue;
			for(int j=0; j< specValues.length(); j++) {
				JSONObject specValue = specValues.optJSONObject(j);
				if (spec_id.equals(specValue.optString("spec_id"))&&spec_value_id.equals(specValue.optString("spec_value_id"))) {
					result.put(product);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Copies price, name, stock, weight and shipping fields from curProduct into every SKU whose
	 * sku_id equals curProduct's product_id, mutating the shared products array in place. mktprice
	 * is stored under market_price, and SKUs with an empty sku_id are ignored.
	 */
	private void updateProductInfo(JSONObject curProduct) {
		if(curProduct == null) return;
		try {
			String productId = curProduct.optString("product_id");
			for (int i = 0; i < products.length(); i++) {
				JSONObject product = products.optJSONObject(i);
				if(!StringUtils.isNotEmpty(product.optString("sku_id"))) continue;
				if(productId.equals(product.optString("sku_id"))) {
					product.put("czgroupbuy_price",curProduct.optString("czgroupbuy_price"));
					product.put("market_price",curProduct.optString("mktprice"));
					product.put("name",curProduct.optString("name"));
					product.put("store",curProduct.optString("store"));
					product.put("weight",curProduct.optString("weight"));
					product.put("three_price",curProduct.optString("three_price"));
					product.put("spec_desc",curProduct.optJSONArray("spec_desc"));
					product.put("three_currency_type",curProduct.optString("three_currency_type"));
					product.put("shipping_price",curProduct.optString("shipping_price"));
					products.put(i,product);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests one product's SKU details through mobileapi.goods.get_products_byspec using the
	 * stored productId. On a response that passes ApiClient.checkResponse and carries a data
	 * object, it reports that object to skuListener with the requested id.
	 */
	class ProductSpecCallback implements ApiCallback {

		private String productId;
		private boolean active = true;

		public ProductSpecCallback(String productId) {
			super();
			this.productId = productId;
		}

		@Override
		public ApiRequest buildRequest() {
			return new ApiRequest("mobileapi.goods.get_products_byspec")
			.addParam("product_id",this.productId);
		}

		@Override
		public void onResponse(String responseContent) {
			// The button is enabled before parsing, so it stays enabled even when the response is
			// rejected or malformed.
			addToCartButton.setEnabled(true);
			try {
				JSONObject rootObject = new JSONObject(responseContent);
				if (!ApiClient.checkResponse(context,rootObject)) return;
				JSONObject products = rootObject.optJSONObject("data");
				if(products == null) return;
				if(skuListener != null){
					skuListener.onSkuSelected(productId,products);
					// The price is updated only inside the listener branch, so it stays unchanged
					// without a listener.
					String nowPrice = products.optString("czgroupbuy_price");
					if(StringUtils.isNotEmpty(nowPrice)){
						priceView.setText("￥"+nowPrice);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static interface SpecProvider {

		Map<String,String> getSelectedSpecs();
	}

	/**
	 * Receives a sku id with its product JSON, taken either from the products array or from the
	 * API data object.
	 */
	public static interface OnSkuSelectedListener {

		void onSkuSelected(String sk_id,JSONObject products);

	}

	public static interface OnConfirmListener{
		void onConfirm(int quantity);
	}
	/**
	 * Optional; when it is null, confirming still dismisses the popup without notification.
	 */
	private OnConfirmListener confirmListener;

	public void setOnConfirmListener(OnConfirmListener confirmListener){
		this.confirmListener=confirmListener;
	}
}
