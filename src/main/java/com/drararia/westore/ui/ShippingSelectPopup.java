/*
 * Lets the user pick a shipping option from a JSON array of options, shown in a bottom popup. The
 * constructor parses the array into items, then setupViews builds one row per item inside
 * ll_content and sets the window parameters. Tapping a row passes that row's JSON object to the
 * registered OnShippingSelectedListener and closes the popup. The cancel button and taps above the
 * panel also close it.
 */
package com.drararia.westore.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.AgentApplication;

import app.model.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 配送方式选择Popup
 */
public class ShippingSelectPopup extends PopupWindow{
	
	/**
	 * Parsed option objects in array order; each row's click listener keeps a reference to its own
	 * element.
	 */
	private ArrayList<JSONObject> items = new ArrayList<JSONObject>();
	private Context context = null;
	private View contentView = null;
	private TextView cancelButton;
	private ListView listView;
	
	/**
	 * Row views, in the same order as items.
	 */
	private List<View> itemViews = null;

	/**
	 * Builds no views, so a popup made this way has no content.
	 */
	public ShippingSelectPopup(){
		
	}
	
	/**
	 * 构造方法
	 * 
	 * @param context
	 * @param items 配送方式json数组
	 */
	public ShippingSelectPopup(Context context, String items){
		super();
		
		this.context = context;
		
		//解析json数组
		try {
			
			// Anything that throws here or in setupViews, such as a non-array string or a
			// non-object element, lands in the catch. The catch calls dismiss, which may leave the
			// popup without its views.
			JSONArray jaItems = new JSONArray(items);
			
			// An empty array adds no items, but setupViews still runs and builds a popup with no
			// rows.
			if(jaItems.length() > 0){
				
				int itemCount = jaItems.length();
				
				for(int i=0; i<itemCount; i++){
					this.items.add(jaItems.getJSONObject(i));
				}
			}
			
			setupViews();
			
		} catch (Exception e) {
			dismiss();
		}
	}
	
	@SuppressLint("InflateParams")
	private void setupViews(){
		//生成布局对象
		LayoutInflater li = LayoutInflater.from(context);
		contentView = li.inflate(R.layout.pop_shipping_main, null);
		LinearLayout lvTotal = (LinearLayout)contentView.findViewById(R.id.ll_content);
		LinearLayout popLayout = (LinearLayout)contentView.findViewById(R.id.pop_layout);
		cancelButton = (TextView)contentView.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ShippingSelectPopup.this.dismiss();
				
			}
		});
		
		ViewGroup.LayoutParams mainParams = popLayout.getLayoutParams();
		// Half of AgentApplication.screenHeight is passed through dpToPx as dp to set the panel
		// height; the width fills the parent.
		mainParams.height = StringUtils.dpToPx(context, AgentApplication.screenHeight/2);
		mainParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		popLayout.setLayoutParams(mainParams);
		
		itemViews = new ArrayList<View>();
		for(int i=0; i<items.size(); i++)
		{
			View view = li.inflate(R.layout.item_shipping_select, null);
			TextView shippingText = (TextView)view.findViewById(R.id.tv_shipping_title);
			TextView shippingInfo = (TextView)view.findViewById(R.id.tv_shipping_info);
			
			ImageView iconCheck = (ImageView)view.findViewById(R.id.icon_check);
			// The check icon is hidden here, and nothing in this class shows it.
			iconCheck.setVisibility(View.GONE);
			
			JSONObject itemData = items.get(i);
			String dtId = itemData.optString("dt_id");
			String dtName = itemData.optString("dt_name");
			String detail = itemData.optString("detail");
			// A row without a detail string hides its second line, leaving only the title.
			if(TextUtils.isEmpty(detail)){
				shippingInfo.setVisibility(View.GONE);
			} else {
				shippingInfo.setVisibility(View.VISIBLE);
				shippingInfo.setText(detail);
			}
			shippingText.setText(dtName);
			// The row is tagged with dt_id, which optString turns into an empty string when the
			// key is missing.
			view.setTag(dtId);
			
			view.setOnClickListener(new ShippingItemClickListener(itemData));
			itemViews.add(view);
			lvTotal.addView(view);
		}
		
		//设置Popup参数
		this.setContentView(contentView);
		this.setWidth(LinearLayout.LayoutParams.FILL_PARENT);
        this.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.bottom_dialog_anim);
        
        ColorDrawable dw = new ColorDrawable(0x000000);
        this.setBackgroundDrawable(dw);
        
        final View thisView = contentView;
        // Dismisses on an ACTION_UP above the top of pop_layout, and returns true for every touch
        // that reaches this listener.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent me) {
                int height = thisView.findViewById(R.id.pop_layout).getTop();
                int y=(int) me.getY();
                if(me.getAction()== MotionEvent.ACTION_UP){
                    if(y<height){
                    	dismiss();
                    }
                }                 
                return true;
            }
        });
	}
	
	private OnShippingSelectedListener listener = null;
	
	public void setListener(OnShippingSelectedListener listener){
		this.listener = listener;
	}
	
	class ShippingItemClickListener implements View.OnClickListener{

		JSONObject item;
		
		public ShippingItemClickListener(JSONObject item){
			this.item = item;
		}
		
		@Override
		public void onClick(View v) {
			// With no listener set, a row tap neither reports nor dismisses, so set the listener
			// before the user can tap.
			if(listener != null){
				listener.onSelected(item);
				dismiss();
			}
		}
		
	}
	
	public interface OnShippingSelectedListener{
		/**
		 * Receives the full JSON object of the tapped option, not only its id.
		 */
		public void onSelected(JSONObject dt);
	}
}
