/*
 * Shows a bottom popup where the user picks one value per product spec, narrowing a JSON array of
 * SKUs until exactly one remains, then reports add-to-cart or buy-now with a chosen quantity. The
 * constructor inflates the layout and wires the buttons and outside-touch dismissal, then
 * initSpecs builds one row of checkable value tiles per spec found in the default SKU. Each
 * checkbox change updates selectedSpecs, reruns filterSkus and calls refreshSelection, which
 * redraws the chosen values and price range and disables tiles that no longer lead to any SKU.
 * When a single SKU matches, its data is either applied from the local array or fetched through
 * SpecProductLoader, whose response patches the skus array in place.
 */
package app.filter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.activity.AgentActivity;
import com.drararia.westore.ApiClient;
import com.drararia.westore.ui.MyGroupContainer;

import goodsdata.ProductItem;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiTask;

import app.model.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every callback it holds (select, map provider, action) is optional and is null-checked before
 * use, so the popup works without any of them set.
 */
public class SpecDetailPopup extends PopupWindow implements View.OnClickListener{

    private LinearLayout popLayout=null;
    private LinearLayout specParent=null;
    private Context context=null;
    private JSONArray allSpecValues;
    private JSONArray skus = null;
    private JSONObject defaultSku = null;
    /**
     * Filled only from the default SKU's spec_values in initSpecs, so its keys decide which spec
     * rows are drawn.
     */
    private Map<String, JSONObject> specMap; // key=spec_id value=spec
    /**
     * Maps spec_id to the chosen spec value object; put replaces any earlier value, so there is at
     * most one choice per spec.
     */
    private Map<String, JSONObject> selectedSpecs = null;

    private TextView dimText = null;
    /**
     * Parallel to checkTextViews: index i in both lists belongs to the same value tile, and
     * refreshSelection relies on that pairing.
     */
    private List<CheckBox> checkBoxes = null;

    /**
     * Result of the last filterSkus run after a checkbox change; null when the current selection
     * matches no SKU.
     */
    private JSONArray matchedSkus = null;
    private Button addToCartButton = null;

    private SpecSelectListener selectListener = null;
    private SpecMapProvider mapProvider = null;
    private SpecActionListener actionListener = null;

    private TextView specNameText = null;
    private TextView specValueText = null;
    private TextView priceText = null;
    private View loadView = null;
    private Activity activity = null;
    private JSONObject selectedProduct = null;

    private String action = "";
    /**
     * Starts at 1; the minus button never takes it below 1, and there is no upper bound.
     */
    private int quantity = 1;
    private TextView quantityText = null;
    private String htmlUrl;
    private TextView checkboxText;
    private Boolean sizeSelected = false;
    private Button sizeCodeButton;
    private LinearLayout sizeItemLayout;
    private LinearLayout sizeLayout;
    /**
     * Stays null unless a spec row whose name equals "尺寸" was built, which is why refreshSelection
     * wraps its uses in try/catch.
     */
    private ViewGroup sizeContainer;
    private ViewGroup specContainer;
    private View contentView;
    private JSONArray sizeArray;
    private GridView specGridView;
    private LinearLayout specItemLayout;
    private MyGroupContainer specGroup;
    private String sizeName;
    private String sizeValue;
    private int sizeCount;
    private JSONObject sizeItem;
    private TextView cancelButton;
    private ArrayList<ProductItem> pendingRequests= new ArrayList<>();
    private List<TextView> checkTextViews = null;
    private TextView lowPriceText;
    private View popupView;

    /**
     * Only "addcart" and "fastbuy" lead to an actionListener call; any other value still lets the
     * confirm button dismiss the popup.
     */
    public void setAction(String action)
    {
        this.action=action;
    }
    public void setSelectListener(SpecSelectListener listener){
        this.selectListener = listener;
    }

    /**
     * Without a provider, or when its map lacks the matched sku_id, a single-SKU match triggers a
     * network load instead of local data.
     */
    public void setSpecMapProvider(SpecMapProvider provider){
        mapProvider = provider;
    }

    public void setActionListener(SpecActionListener listener)
    {
        this.actionListener = listener;
    }

    /**
     * skus must be non-null and hold an entry with is_default true, and htmlUrl must be non-null,
     * because initSpecs and the size-chart check read them without null checks.
     */
    @SuppressLint("InflateParams")
    public SpecDetailPopup(Context context, final Activity activity, JSONArray skus, JSONObject selectedProduct, String htmlUrl)
    {

        super(context);
        this.context=context;
        this.activity = activity;
        this.skus = skus;
        this.selectedProduct = selectedProduct;
        this.htmlUrl=htmlUrl;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.pop_sp_fee, null);
        popLayout = (LinearLayout)popupView.findViewById(R.id.pop_layout);
        specParent = (LinearLayout)popupView.findViewById(R.id.ll_spec_parent);
        specNameText = (TextView)popupView.findViewById(R.id.tv_spec_name);
        specValueText = (TextView)popupView.findViewById(R.id.tv_spec_value);
        priceText = (TextView)popupView.findViewById(R.id.tv_price);
        loadView = popupView.findViewById(R.id.load_view);


        /*加载时的蒙版，拦截点击*/
        loadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        quantityText = (TextView)popupView.findViewById(R.id.goods_detail_buy_quantity);
        quantityText.setOnClickListener(this);

        popupView.findViewById(R.id.goods_detail_buy_qminus).setOnClickListener(this);
        popupView.findViewById(R.id.goods_detail_buy_qplus).setOnClickListener(this);

        ViewGroup.LayoutParams layoutParams = popLayout.getLayoutParams();
        // The division is integer division before dpToPx. Example: screenHeight 1920 gives 1920 /
        // 5 * 3 = 1152, which is then converted from dp to px.
        layoutParams.height = StringUtils.dpToPx(context,AgentApplication.screenHeight / 5 * 3);
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        popLayout.setLayoutParams(layoutParams);



        cancelButton = popupView.findViewById(R.id.btn_cancel);

        addToCartButton = (Button)popupView.findViewById(R.id.goods_detail_addto_shopcar);
        addToCartButton.setEnabled(true);
        addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recomputes the match from selectedSpecs instead of trusting matchedSkus;
                // anything other than exactly one SKU keeps the popup open and shows a toast.
                JSONArray vmatchSkus= filterSkus(skus, selectedSpecs);
                if(vmatchSkus != null && vmatchSkus.length() == 1){
                    if(actionListener != null){
                        if ("addcart".equals(action))
                        {
                            actionListener.onAddToCart(quantity);
                        }
                        else if ("fastbuy".equals(action))
                        {
                            actionListener.onBuyNow(quantity);
                        }
                    }
                    // Dismisses after a valid pick even when no actionListener is set.
                    dismiss();
                }else{
                    Toast.makeText(SpecDetailPopup.this.context, "请选择规格", Toast.LENGTH_LONG).show();
                }
            }
        });


        sizeCodeButton = (Button)popupView.findViewById(R.id.size_code);
        // The literal text "null" for htmlUrl, not a null reference, is what hides the size-chart
        // button.
        if(htmlUrl.equals("null")){
            sizeCodeButton.setVisibility(View.GONE);
        }else {
            sizeCodeButton.setVisibility(View.VISIBLE);
        }
        sizeCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Passes htmlUrl as an extra so the opened screen can show the size chart page.
                activity.startActivity(AgentActivity.newIntent(activity, 548).putExtra("com.drararia.westore.EXTRA_HTML", htmlUrl));
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        this.setContentView(popupView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focus together with the non-null transparent background set below lets the back key and
        // outside touches reach the popup.
        this.setFocusable(true);
        this.setAnimationStyle(R.style.bottom_dialog_anim);
        this.setBackgroundDrawable(new ColorDrawable(0x00000000));
        // Returns true for every event, so touches on the popup root are consumed; only an
        // ACTION_UP above the top edge of pop_layout, the dimmed area, dismisses.
        popupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int height = popupView.findViewById(R.id.pop_layout).getTop();
                int y= (int) event.getY();
                if (event.getAction()== MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                return true;
            }
        });
        // Runs last because it fills views (price, spec text, spec parent) that were looked up
        // above.
        initSpecs();


    }

    /**
     * Seeds the selection from selectedProduct, collects every SKU's spec values and prices,
     * builds one tile row per spec of the default SKU, then runs refreshSelection once to set the
     * checked, enabled and color state of every tile.
     */
    private void initSpecs(){
        checkBoxes = new ArrayList<>();
        checkTextViews = new ArrayList<>();
        selectedSpecs = new HashMap<>();
        if(selectedProduct != null){
            // This local array shadows the field; the map is filled through this.selectedSpecs,
            // keyed by spec_id.
            JSONArray selectedSpecs = selectedProduct.optJSONArray("spec_values");
            if(selectedSpecs != null && selectedSpecs.length() > 0){
                for(int i = 0; i < selectedSpecs.length(); i++){
                    JSONObject selectedSpec = selectedSpecs.optJSONObject(i);
                    if(selectedSpec != null) {
                        this.selectedSpecs.put(selectedSpec.optString("spec_id"), selectedSpec);
                    }
                }
            }
        }

        // Before any tap, every SKU counts as matched.
        matchedSkus = skus;

        allSpecValues = new JSONArray();
        List<String> lows=new ArrayList<>();



        // If several SKUs set is_default, the last one wins; allSpecValues keeps duplicates, which
        // the tile loop removes later.
        for(int idx = 0; idx < skus.length(); idx++){
            JSONObject sku = skus.optJSONObject(idx);
            if(sku.optBoolean("is_default", false)){
                defaultSku = sku;
            }
            lows.add(sku.optString("price"));

            JSONArray values = sku.optJSONArray("spec_values");
            if(values != null && values.length() > 0){
                for(int i = 0; i < values.length(); i++){
                    allSpecValues.put(values.optJSONObject(i));
                }
            }
        }
        // Shows the min~max range over all SKUs until a selection narrows it.
        priceText.setText(formatPriceRange(lows));

        specMap = new HashMap<>();


        // Builds the header from the default SKU, e.g. specs Color then Size with values Red and M
        // give titles "Color/Size" and values "Red,M".
        JSONArray values = defaultSku.optJSONArray("spec_values");
        String titles = null;
        String valuesText = null;
        if(values != null && values.length() > 0){
            for(int i = 0; i < values.length(); i++){
                JSONObject value = values.optJSONObject(i);
                specMap.put(value.optString("spec_id"), value);

                if(i == 0){
                    titles = value.optString("spec_name");
                    valuesText = value.optString("spec_value");
                }else{
                    titles += "/" + value.optString("spec_name");
                    valuesText += "," + value.optString("spec_value");
                }
            }
        }
        specNameText.setText(titles);
        specValueText.setText(valuesText);

        // One title plus tile group per spec; specMap is a HashMap, so row order need not follow
        // the default SKU's order.
        for(Map.Entry entry : specMap.entrySet()){

            JSONObject spec = (JSONObject)entry.getValue();
            TextView title = new TextView(context);
            title.setText(spec.optString("spec_name"));
            specParent.addView(title);

            ViewGroup.LayoutParams layoutParams;
            specGroup = new MyGroupContainer(context);
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            specGroup.setLayoutParams(layoutParams);

            // This local map shadows the field and only records which spec_value_id values this
            // row already has, so each value gets one tile.
            Map<String, Boolean> specMap = new HashMap<>();

            for(int j = 0; j < allSpecValues.length(); j++){
                JSONObject specValue = allSpecValues.optJSONObject(j);
                if(entry.getKey().equals(specValue.optString("spec_id"))){
                    if(!specMap.containsKey(specValue.optString("spec_value_id"))){
                        specMap.put(specValue.optString("spec_value_id"), true);
                    }else{
                        continue;
                    }

                    CheckBox checkBox;

                    LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams1.setMargins(10,10,10,10);

                    FrameLayout frameLayout = new FrameLayout(context);
                    LayoutInflater.from(context).inflate(R.layout.checkbox_lin, frameLayout);
                    checkBox = (CheckBox) frameLayout.findViewById(R.id.checkbox);
                    // These fields are overwritten for every tile and end up pointing at the last
                    // one; per-tile text views are kept in checkTextViews instead.
                    checkboxText = (TextView) frameLayout.findViewById(R.id.checkbox_text);
                    lowPriceText = (TextView)frameLayout.findViewById(R.id.lowp);
                    checkBox.setBackgroundResource(R.drawable.check_spec_enable_slelector);
                    frameLayout.setLayoutParams(layoutParams1);
                    checkBox.setButtonDrawable(new ColorDrawable(0));

                    checkboxText.setText(specValue.optString("spec_value"));
                    checkboxText.setTextColor(this.context.getResources().getColor(R.color.primary_text));

                    // A tile shows the low-price marker only when is_lowP is the exact string
                    // "true".
                    String lowPrice = specValue.optString("is_lowP");


                    if("true".equals(lowPrice))
                    {

                        lowPriceText.setVisibility(View.VISIBLE);
                    }

                    // Pre-checks the tile for the seeded selection before the listener is attached
                    // below, so this setChecked fires no callback.
                    if(selectedSpecs.containsKey(specValue.optString("spec_id")) && selectedSpecs.get(specValue.optString("spec_id")).optString("spec_value_id").equals(specValue.optString("spec_value_id"))){
                        checkBox.setChecked(true);
                        checkboxText.setTextColor(this.context.getResources().getColor(R.color.white));
                    }

                    // refreshSelection also calls setChecked, which re-enters this listener for
                    // any tile whose checked state actually changes.
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            JSONObject specItem = (JSONObject)buttonView.getTag();
                            String specId = specItem.optString("spec_id");
                            String specValueId = specItem.optString("spec_value_id");
                            if(isChecked){
                                selectedSpecs.put(specId, specItem);

                                matchedSkus = filterSkus(skus, selectedSpecs);
                                refreshSelection();
                            } else{
                                // Removes only when the unchecked tile is the stored choice; when
                                // the user picks Blue over Red, refreshSelection unchecks Red, and
                                // this check keeps that from erasing Blue.
                                if(selectedSpecs.containsKey(specId) && specValueId.equals(selectedSpecs.get(specId).optString("spec_value_id"))){
                                    selectedSpecs.remove(specId);
                                    matchedSkus= filterSkus(skus, selectedSpecs);


                                    refreshSelection();
                                }
                            }
                            // isLoadNet becomes true when one SKU matches but the provider has no
                            // entry for its sku_id.
                            boolean isLoadNet = false;
                            if(matchedSkus != null && matchedSkus.length() == 1){
                                final String skuId = matchedSkus.optJSONObject(0).optString("sku_id");
                                // A provider that contains the sku_id means its data is already
                                // known, so the local SKU object is sent to the listener instead.
                                isLoadNet = !(mapProvider != null && mapProvider.getSpecValueMap().containsKey(skuId));
                                if(!isLoadNet){
                                    for(int i = 0; i < skus.length(); i++){
                                        JSONObject sku = skus.optJSONObject(i);
                                        if(sku.optString("sku_id").equals(skuId)){
                                            if(selectListener != null){
                                                selectListener.onSpecSelected(skuId, sku);
                                            }
                                            String price = sku.optString("price");
                                            String lowPrice = sku.optString("is_lowP");
                                            Log.d("SpDetailPop", lowPrice);

                                            if(StringUtils.isNotEmpty(price)){
                                                priceText.setText("￥" + price);
                                            }
                                        }
                                    }
                                    // The button is re-enabled because an earlier non-unique
                                    // selection may have disabled it.
                                    addToCartButton.setEnabled(true);
                                } else{
                                    ApiTask apiTask = new ApiTask();
                                    // Fetches the product for the single matched sku_id; the
                                    // confirm button and price are restored in
                                    // SpecProductLoader.onResponse.
                                    ApiClient.execute(apiTask, new ApiCallback[]{new SpecProductLoader(matchedSkus.optJSONObject(0).optString("sku_id"))});
                                }

                            }else {
                                // Zero or several matching SKUs disable the confirm button.
                                addToCartButton.setEnabled(false);
                            }
                        }
                    });

                    checkBox.setTag(specValue);
                    checkTextViews.add(checkboxText);
                    checkBoxes.add(checkBox);
                    specGroup.addView(frameLayout);
                }
            }

            // The size row gets an extra container that refreshSelection fills with the selected
            // size's mapping entries.
            if("尺寸".equals(spec.optString("spec_name"))){
                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                sizeContainer=(ViewGroup) inflater.inflate(R.layout.size_pic,null);
                sizeLayout=(LinearLayout)sizeContainer.findViewById(R.id.size_layout);
                sizeLayout.setVisibility(View.GONE);
                specGroup.addView(sizeContainer,layoutParams1);


            }
            specParent.addView(specGroup);

        }
        // Applies enabled, checked and color state to all tiles now that every tile exists.
        refreshSelection();

    }



    /**
     * Skips prices that fail to parse. Example: ["59","39","x"] gives max 59 and min 39, so it
     * returns "￥39~￥59" with both ends passed through StringUtils.formatPrice.
     */
    private String formatPriceRange(List<String> lows)
    {
        Double aMax = 0d, aMin = 0d,b;
        for (int i = 0; i < lows.size(); i++)
        {
            try
            {
                b = Double.valueOf(lows.get(i));
                if (aMax < b)
                {
                    aMax = b;
                }
                // Zero stands for "not set yet", so the first parsed price becomes the minimum.
                if (aMin == 0d)
                {
                    aMin = b;
                }
                if (aMin > b)
                {
                    aMin = b;
                }
            }
            catch (NumberFormatException ignored) {  }
        }
        // Equal bounds show one price; an empty or fully unparsable list leaves both at 0 and
        // shows the formatted 0.
        if (aMax.doubleValue() == aMin.doubleValue())
        {
            return "￥" + StringUtils.formatPrice(aMax);
        }
        else
         return "￥" + StringUtils.formatPrice(aMin) + "~￥" + StringUtils.formatPrice(aMax);
    }

    /**
     * Redraws the selection text and price range, rebuilds the size mapping rows, and sets each
     * tile's checked, enabled and text color from what the current selection still allows.
     */
    private void refreshSelection(){
        String selectedValues = null;
        // Joins chosen values with commas in HashMap order, e.g. "Red,M"; an empty selection
        // leaves the text null.
        for(Map.Entry<String, JSONObject> entry : selectedSpecs.entrySet()){
            JSONObject value = entry.getValue();
            if(TextUtils.isEmpty(selectedValues)){
                selectedValues = value.optString("spec_value");
            }else{
                selectedValues += "," + value.optString("spec_value");
            }
        }

        specValueText.setText(selectedValues);
        // An empty selection makes filterSkus return all SKUs, so the price shows the full range
        // again.
        JSONArray lowsArrar = filterSkus(skus, selectedSpecs);
        List<String> lows = new ArrayList<>();
        for (int i = 0; i < lowsArrar.length(); i++)
        {
            JSONObject a = lowsArrar.optJSONObject(i);
            lows.add(a.optString("price"));
        }
        String showPrice = formatPriceRange(lows);

        priceText.setText(showPrice);


        // Size rows are cleared first and rebuilt only when a size tile is found selected in the
        // loop below.
        if(checkBoxes != null && checkBoxes.size() > 0){
            sizeSelected =false;
            try {
                sizeContainer.removeAllViews();
                sizeLayout.setVisibility(View.GONE);
            }catch (Exception e){

            }
            for(int i = 0; i < checkBoxes.size(); i++){
                CheckBox checkBox = checkBoxes.get(i);
                TextView checkTextView = checkTextViews.get(i);
                JSONObject specItem = (JSONObject)checkBox.getTag();

                Map<String, JSONObject> tmpSpecs = new HashMap<>();
                String specId = specItem.optString("spec_id");
                String specValueId = specItem.optString("spec_value_id");

                // A tile is checked only if its spec has a selection and its spec_value_id equals
                // the selected one; its siblings get unchecked.
                if(specId != null && selectedSpecs.containsKey(specId)){
                    JSONObject selectedItem = selectedSpecs.get(specId);
                    // The selected value's mapping array holds size_name and size_value pairs
                    // shown under the size row.
                    JSONArray mapArray=selectedItem.optJSONArray("mapping");
                    Log.d("SpDetailPop","mapArray:" + mapArray);
                    if(specValueId.equals(selectedItem.optString("spec_value_id"))){
                        checkBox.setChecked(true);
                        if("尺寸".equals(specItem.optString("spec_name"))){
                            sizeSelected =true;
                            // Adds one inflated row per mapping entry, e.g. three entries add
                            // three name/value rows to sizeContainer.
                            if (mapArray != null && mapArray.length() > 0) {
                                for (int n = 0; n < mapArray.length(); n++) {
                                    sizeCount = mapArray.length();
                                    if (mapArray != null && sizeCount > 0)
                                    {
                                        sizeItem = mapArray.optJSONObject(n);

                                        sizeName = sizeItem.optString("size_name");
                                        sizeValue = sizeItem.optString("size_value");

                                        Log.d("SpDetailPop", sizeName);
                                        Log.d("SpDetailPop", sizeValue);

                                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        sizeItemLayout = new LinearLayout(context);
                                        LayoutInflater.from(context).inflate(R.layout.size_pic, sizeItemLayout);
                                        TextView sizeNameText = (TextView) sizeItemLayout.findViewById(R.id.size0);
                                        TextView sizeValueText = (TextView) sizeItemLayout.findViewById(R.id.size_item0);

                                        //绑定数据
                                        sizeNameText.setText(sizeName);
                                        sizeValueText.setText(sizeValue);

                                        sizeContainer.addView(sizeItemLayout, param);
                                    }
                                }
                            }

                            try {
                                sizeLayout.setVisibility(View.VISIBLE);
                            }catch (Exception e){
                            }

                        }
                    }else{
                        checkBox.setChecked(false);
                        sizeSelected =false;
                    }
                }else{
                    // A size tile with no size selection clears any size rows; the catch covers
                    // products that have no size row.
                    try {
                        if("尺寸".equals(specItem.optString("spec_name"))){
                            sizeContainer.removeAllViews();
                            sizeLayout.setVisibility(View.GONE);
                        }
                    }catch (Exception e){

                    }
                    checkBox.setChecked(false);
                }

                // Builds a trial selection that swaps this tile's value in for its spec, keeping
                // the other choices.
                tmpSpecs.putAll(selectedSpecs);
                tmpSpecs.put(specId, specItem);

                // Example: SKUs A (Red, M) and B (Blue, L) with Red selected; the L tile tries Red
                // plus L, matches nothing, and is disabled and grayed, while M matches A and stays
                // enabled.
                JSONArray skus = filterSkus(this.skus, tmpSpecs);
                if(skus != null && skus.length() > 0){
                    checkBox.setEnabled(true);
                    Log.d("SpDetailPop","checkbox:" + checkBox);
                    if(checkBox.isChecked()){
                        checkTextView.setTextColor(this.context.getResources().getColor(R.color.white));

                    }else{
                        checkTextView.setTextColor(this.context.getResources().getColor(R.color.primary_text));

                    }
                }else{
                    // An unmatched tile is unchecked and disabled so it cannot be picked.
                    if(!checkBox.isChecked()){
                        checkBox.setChecked(false);
                    }
                    checkBox.setEnabled(false);
                    checkTextView.setTextColor(this.context.getResources().getColor(R.color.divider_color));

                }

            }
        }
    }

    /**
     * Narrows the list one selected spec at a time, e.g. Red then M keeps only SKUs carrying both;
     * returns null for a null map or when nothing is left, and the input array itself for an empty
     * map.
     */
    private JSONArray filterSkus(JSONArray skuArray, Map<String, JSONObject> selectedSpecs){

        if (selectedSpecs == null) {
            return null;
        }

        JSONArray matchedSkus = skuArray;
        for(Map.Entry<String, JSONObject> entry : selectedSpecs.entrySet()){
            JSONObject spec = entry.getValue();
            JSONArray tmpSkuArray = filterSkusBySpec(matchedSkus, spec);
            matchedSkus = tmpSkuArray;
        }

        if(matchedSkus== null || matchedSkus.length() <= 0){
            return null;
        }
        return matchedSkus;
    }

    /**
     * Keeps SKUs whose spec_values contain an entry with both the same spec_id and spec_value_id;
     * each SKU must have a spec_values array.
     */
    private JSONArray filterSkusBySpec(JSONArray skus, JSONObject matchSpec){
        JSONArray matchedSkus = new JSONArray();
        String specId = matchSpec.optString("spec_id");
        String specValueId = matchSpec.optString("spec_value_id");
        for(int i = 0; i < skus.length(); i++){
            JSONObject sku = skus.optJSONObject(i);
            JSONArray specValues = sku.optJSONArray("spec_values");
            for(int j = 0; j < specValues.length(); j++){
                JSONObject value = specValues.optJSONObject(j);
                if(specId.equals(value.optString("spec_id")) && specValueId.equals(value.optString("spec_value_id"))){
                    matchedSkus.put(sku);
                    break;
                }
            }
        }
        return matchedSkus;
    }

    /**
     * Only the minus and plus buttons change quantity; the quantity text view is also registered
     * here but matches no case.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.goods_detail_buy_qminus:
                if (quantity <= 1)
                {
                    return;
                }
                quantity--;
                quantityText.setText(String.valueOf(quantity));
                break;
            case R.id.goods_detail_buy_qplus:
                quantity++;
                quantityText.setText(String.valueOf(quantity));
                break;
        }
    }

    /**
     * Copies server fields into the local SKU whose sku_id equals the response's product_id, so
     * later local selections of that SKU read the fresh price.
     */
    private void updateProduct(JSONObject productItem){
        if(productItem == null){
            return ;
        }

        try {
            String productId = productItem.optString("product_id");
            for(int i = 0; i < skus.length(); i++){
                JSONObject curItem = skus.optJSONObject(i);
                String skuId=curItem.optString("sku_id");
                // The entry is changed in place, so the caller's skus array and any holder of it
                // see the new values.
                if(StringUtils.isNotEmpty(skuId)  && productId.equals(curItem.optString("sku_id"))){
                    curItem.put("price", productItem.optString("price"));
                    curItem.put("market_price", productItem.optString("mktprice"));
                    curItem.put("name", productItem.optString("name"));
                    curItem.put("store", productItem.optString("store"));
                    curItem.put("weight", productItem.optString("weight"));
                    curItem.put("three_price",productItem.optString("three_price"));
                    curItem.put("spec_desc",productItem.optJSONArray("spec_desc"));
                    curItem.put("three_currency_type",productItem.optString("three_currency_type"));
                    curItem.put("shipping_price",productItem.optString("shipping_price"));

                    skus.put(i, curItem);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads one product by SKU id through ApiClient; on response it restores the confirm button,
     * then forwards valid data to the listener and the local SKU list.
     */
    class SpecProductLoader implements ApiCallback {

        private String productId =null;
        private boolean ready = true;

        public SpecProductLoader(String productId) {
            super();
            this.productId = productId;
        }

        @Override
        public void onResponse(String responseString) {
            // View changes are posted to the UI thread, while JSON parsing below runs on the
            // calling thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addToCartButton.setText("确定");
                    addToCartButton.setEnabled(true);
                    loadView.setVisibility(View.GONE);
                }
            });
            try {
                JSONObject jRootObject = new JSONObject(responseString);
                // Proceeds only when ApiClient.checkResponse accepts the root object.
                if(ApiClient.checkResponse(context, jRootObject)){
                    JSONObject productItem = jRootObject.optJSONObject("data");
                    // Both the listener call and the local SKU update depend on selectListener
                    // being set.
                    if(productItem != null && selectListener != null){

                        selectListener.onSpecSelected(this.productId, productItem);
                        updateProduct(productItem);
                        String price = productItem.optString("price");
                        if(StringUtils.isNotEmpty(price)){
                            priceText.setText("￥" + price);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public ApiRequest buildRequest() {
            // Sends the SKU id given to the constructor as the product_id parameter.
            ApiRequest request = new ApiRequest("mobileapi.goods.get_products_byspec");
            return request.addParam("product_id", productId);
        }
    }




    /**
     * Receives a sku id with either the local SKU object or the server's product data.
     */
    public static interface SpecSelectListener{
        public void onSpecSelected(String skuId, JSONObject product);
    }

    /**
     * A map containing a sku_id as key tells the popup that SKU's data needs no network load.
     */
    public static interface SpecMapProvider{
        public Map<String, String> getSpecValueMap();
    }

    /**
     * Both methods receive the quantity chosen in the popup, which is at least 1.
     */
    public static interface SpecActionListener{
        public void onAddToCart(int num);
        public void onBuyNow(int num);
    }
}
