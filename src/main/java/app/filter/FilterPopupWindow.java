/*
 * Shows a popup grid of filter choices, built from a JSONArray, for one of four filter kinds:
 * category, brand, country or storehouse. Position 0 of the grid is always a made-up "全部" entry
 * with an empty id. Both constructors inflate the same layout, set the inner panel to three fifths
 * of the screen height, and dismiss the popup when a touch is released above that panel. The
 * adapter reads the shared fields items, type and selectedValue on every getView, so each setter
 * and showAtLocation calls notifyDataSetChanged to redraw. Tapping a cell stores its id in
 * selectedValue, passes its JSON object to the listener method for this type, and then dismisses.
 */
package app.filter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ichengsi.kutexiong.R;
import com.drararia.westore.AgentApplication;

import app.model.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterPopupWindow extends PopupWindow {
    /**
     * The type picks which id and name keys are read and which listener method is called. Neither
     * switch in getView has a default, so any other value leaves the cell's text, color and click
     * listener as they were.
     */
    public static final int TYPE_CATEGORY = 1;
    public static final int TYPE_BRAND = 2;
    public static final int TYPE_COUNTRY = 3;
    public static final int TYPE_STOREHOUSE = 4;

    /**
     * ARGB text colors. A cell whose id equals selectedValue gets selectedColor, and every other
     * cell gets normalColor.
     */
    private int selectedColor = 0xff890c85;
    private int normalColor = 0xff212121;
    private RelativeLayout popLayout = null;
    private Context context = null;
    private Activity activity = null;
    /**
     * Compared by equals with each item's id string. It is overwritten when a cell is tapped, so
     * the highlight persists if the popup is shown again.
     */
    private String selectedValue = "";
    /**
     * This constructor starts with an empty array, so getCount returns 1 and only the "全部" cell
     * shows until setItems supplies data.
     */
    private JSONArray items = null;

    private int type = -1;
    private OnFilterSelectListener listener = null;

    private View contentView = null;
    private GridView gridView = null;
    private ScreenAdapter adapter = null;

    /**
     * Unlike the second constructor, this one neither calls super(context) nor sets an animation
     * style, and it begins with no items and an empty selectedValue.
     */
    public FilterPopupWindow(Context context, Activity activity, int type) {
        this.context = context;
        this.activity = activity;
        this.type = type;
        items = new JSONArray();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.pop_screen, null);

        popLayout = contentView.findViewById(R.id.pop_layout);
        gridView = contentView.findViewById(R.id.gv_screen);
        adapter = new ScreenAdapter();
        gridView.setAdapter(adapter);
        // Integer division happens before the multiply, so the remainder is dropped first: a
        // screenHeight of 1001 gives 1001 / 5 = 200, then 200 * 3 = 600, passed to dpToPx.
        int heigth = StringUtils.dpToPx(context, AgentApplication.screenHeight / 5 * 3);
        // The panel gets a fixed height while the window itself wraps its content. The space not
        // covered by the panel is the dimmed area the touch listener watches.
        popLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heigth));

        // 设置弹出窗体的View
        this.setContentView(contentView);
        // 设置弹出窗体的宽
        this.setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        this.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);

        // 实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0x88000000);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);

        // On ACTION_UP, the release y in contentView coordinates is compared with pop_layout's top
        // edge as reported by getTop, so only taps above the panel dismiss. The handler returns
        // true for every event, which consumes touches on contentView itself.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int height = contentView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Keeps the given items reference as is, so later changes to that array appear after the next
     * notifyDataSetChanged. A null items array still yields one cell through getCount.
     */
    @SuppressLint("InflateParams")
    public FilterPopupWindow(Context context, Activity activity, JSONArray items, int type,
                             String selectedValue) {
        super(context);
        this.context = context;
        this.activity = activity;
        this.items = items;
        this.type = type;
        this.selectedValue = selectedValue;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.pop_screen, null);

        popLayout = contentView.findViewById(R.id.pop_layout);
        gridView = contentView.findViewById(R.id.gv_screen);
        adapter = new ScreenAdapter();
        gridView.setAdapter(adapter);
        int heigth = StringUtils.dpToPx(context, AgentApplication.screenHeight / 5 * 3);
        popLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heigth));

        // 设置弹出窗体的View
        this.setContentView(contentView);
        // 设置弹出窗体的宽
        this.setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        this.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);

        // 设置弹出窗体动画效果
        this.setAnimationStyle(R.style.bottom_dialog_anim);
        // 实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0x88000000);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);

        contentView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int height = contentView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Replaces the array and asks the grid to rebuild its cells, so counts and labels follow the
     * new data.
     */
    public void setItems(JSONArray items) {
        this.items = items;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets both fields before a single refresh, so the grid is never drawn with new items and a
     * stale selection.
     */
    public void setItemsAndSelectedValue(JSONArray items, String selectedValue) {
        this.selectedValue = selectedValue;
        this.items = items;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Refreshes so the text colors move to the cell whose id matches the new value.
     */
    public void setSelectedValue(String selectedValue) {
        this.selectedValue = selectedValue;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setListener(OnFilterSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Called from each cell's click handler after the listener, whether or not a listener is set.
     */
    private void close() {
        this.dismiss();
    }

    /**
     * Refreshing after showing makes the colors reflect any selectedValue set while the popup was
     * hidden.
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adapts items to grid cells, with one extra leading cell for the "全部" option.
     */
    private class ScreenAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The extra cell shifts every data row by one. For example, 3 items give 4 cells, and
            // cells 1 to 3 show items 0 to 2.
            if (items != null) {
                return items.length() + 1;
            }
            return 1;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            TextView tv_name = null;
            // Holder pattern: the TextView is stored as the view's tag, so a recycled view skips
            // inflating and styling again.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_screen, null);
                tv_name = convertView.findViewById(R.id.tv_screen_name);
                tv_name.setSingleLine();
                tv_name.setEllipsize(TextUtils.TruncateAt.END);
                tv_name.setGravity(Gravity.CENTER);
                tv_name.setPadding(StringUtils.dpToPx(context, 5),
                        StringUtils.dpToPx(context, 12), StringUtils.dpToPx(context, 5),
                        StringUtils.dpToPx(context, 12));
                convertView.setTag(tv_name);
            } else {
                tv_name = (TextView) convertView.getTag();
            }
            JSONObject item = null;
            // The made-up first entry uses the same keys as real items so the shared display code
            // below can handle it. Its id is empty and its name is "全部".
            if (position == 0) {
                item = new JSONObject();
                switch (type) {
                    case TYPE_CATEGORY:
                        try {
                            item.put("cat_id", "");
                            item.put("cat_name", "全部");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case TYPE_BRAND:
                        try {
                            item.put("brand_id", "");
                            item.put("brand_name", "全部");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case TYPE_COUNTRY:
                        try {
                            item.put("czcountry_id", "");
                            item.put("czcountry_name", "全部");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case TYPE_STOREHOUSE:
                        try {
                            item.put("storehouse_id", "");
                            item.put("storehouse_name", "全部");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            } else {
                // Subtracts one to skip the leading "全部" cell when indexing into items.
                item = items.optJSONObject(position - 1);
            }
            switch (type) {
                case TYPE_CATEGORY:
                    final String cat_id = item.optString("cat_id");
                    String cat_name = item.optString("cat_name");
                    // Category is the only type that checks just for null here; the other types
                    // also require StringUtils.isNotEmpty(selectedValue) before comparing ids.
                    if (selectedValue != null && selectedValue.equals(cat_id)) {
                        tv_name.setTextColor(selectedColor);
                    } else {
                        tv_name.setTextColor(normalColor);
                    }
                    tv_name.setText(cat_name);
                    // Copied to a final local because the anonymous click listener needs an
                    // effectively final reference.
                    final JSONObject json = item;
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // selectedValue changes before the callback runs, so the listener sees
                            // the popup already holding the new id. close runs only after the
                            // callback returns.
                            selectedValue = cat_id;
                            if (listener != null) {
                                listener.onCategorySelected(json);
                                close();
                            } else {
                                close();
                            }
                        }
                    });
                    break;
                case TYPE_BRAND:
                    final String brand_id = item.optString("brand_id");
                    String brand_name = item.optString("brand_name");
                    // A brand cell is highlighted only when selectedValue passes isNotEmpty and
                    // equals this item's brand_id.
                    if (StringUtils.isNotEmpty(selectedValue)
                            && selectedValue.equals(brand_id)) {
                        tv_name.setTextColor(selectedColor);
                    } else {
                        tv_name.setTextColor(normalColor);
                    }
                    tv_name.setText(brand_name);
                    final JSONObject json1 = item;
                    // Each bind replaces the listener on a recycled view, so a tap always reports
                    // the item at this view's current position.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedValue = brand_id;
                            if (listener != null) {
                                listener.onBrandSelected(json1);
                                close();
                            } else {
                                close();
                            }
                        }
                    });
                    break;
                case TYPE_COUNTRY:
                    final String czcountry_id = item.optString("czcountry_id");
                    String czcountry_name = item.optString("czcountry_name");
                    // Same rule as brand, keyed on czcountry_id.
                    if (StringUtils.isNotEmpty(selectedValue)
                            && selectedValue.equals(czcountry_id)) {
                        tv_name.setTextColor(selectedColor);
                    } else {
                        tv_name.setTextColor(normalColor);
                    }
                    tv_name.setText(czcountry_name);
                    final JSONObject json2 = item;
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedValue = czcountry_id;
                            if (listener != null) {
                                listener.onCountrySelected(json2);
                                close();
                            } else {
                                close();
                            }
                        }
                    });
                    break;
                case TYPE_STOREHOUSE:
                    final String storehouse_id = item.optString("storehouse_id");
                    String storehouse_name = item.optString("storehouse_name");
                    // Same rule as brand, keyed on storehouse_id.
                    if (StringUtils.isNotEmpty(selectedValue)
                            && selectedValue.equals(storehouse_id)) {
                        tv_name.setTextColor(selectedColor);
                    } else {
                        tv_name.setTextColor(normalColor);
                    }
                    tv_name.setText(storehouse_name);
                    final JSONObject json3 = item;
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedValue = storehouse_id;
                            if (listener != null) {
                                listener.onStorehouseSelected(json3);
                                close();
                            } else {
                                close();
                            }
                        }
                    });
                    break;
            }

            return convertView;
        }

    }

    /**
     * Exactly one method is called per tap, chosen by the popup's type. It receives the tapped
     * cell's JSON object, which for the first cell is the made-up entry with an empty id.
     */
    public interface OnFilterSelectListener {
        void onCategorySelected(JSONObject selectedItem);

        void onBrandSelected(JSONObject selectedItem);

        void onCountrySelected(JSONObject selectedItem);

        void onStorehouseSelected(JSONObject selectedItem);
    }
}
