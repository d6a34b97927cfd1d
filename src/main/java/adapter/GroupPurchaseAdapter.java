/*
 * Binds a user's group-purchase orders, each a raw JSONObject, into RecyclerView rows. Each row
 * shows the image, title, group size, group price, original price, creation time and a status
 * label. Fields are read with optString, so missing keys become empty strings, and the group
 * price, original price and creation time fall back to zero or empty text when they fail to parse.
 * groupbuy_status picks the label, and groupbuy_time_status "1" marks an expired group whose row
 * only toasts. Otherwise both the row and its state button open the group screen. The nested
 * order_info JSON travels as the items button's tag and is handed to AgentApplication before the
 * order screen opens.
 */
package adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ichengsi.kutexiong.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.drararia.westore.AgentApplication;
import com.drararia.westore.activity.AgentActivity;

import app.model.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// 拼团--我的

public class GroupPurchaseAdapter extends  RecyclerView.Adapter{
    private LayoutInflater inflater = null;
    /**
     * Rows as raw JSON. A null list gives a count of zero, but onBindViewHolder indexes into it
     * directly.
     */
    private List<JSONObject> items = null;
    private DisplayImageOptions displayOptions = null;
    /**
     * Target for PositionClickListener; while it is null, those clicks are ignored.
     */
    private OnItemClickListener listener = null;
    private Context context = null;
    /**
     * Creation time of the most recently bound row, read from the nested order_info. Each bind
     * overwrites it, and a failed parse of order_info sets it to null.
     */
    private String createTime;

    public void setItems(List<JSONObject> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
    /**
     * Holds a row's views, looked up once per inflated row so that binding only sets content,
     * visibility and listeners.
     */
    class GroupHolder extends RecyclerView.ViewHolder {
        private LinearLayout parentLayout = null; //UI
        private ImageView goodsImage = null;  //UI
        private LinearLayout statusLayout = null;  //UI
        private LinearLayout statusLayoutAlt = null;  //UI
        private TextView memberCountView = null;  //UI
        private TextView priceView = null;  //UI
        private TextView marketPriceView = null;  //UI
        private TextView nameView = null; //UI
        private TextView statusSuccessView = null;  //UI
        private TextView statusFailView = null;    //UI
        private Button takeStateButton = null;
        private Button itemsButton = null;
        private TextView overView = null;
        private TextView createTimeView = null;
        public GroupHolder(View itemView) {
            super(itemView);
            parentLayout = (LinearLayout) itemView.findViewById(R.id.ll_parent);
            goodsImage = (ImageView) itemView.findViewById(R.id.iv_group_purchase_pic);
            statusLayout = (LinearLayout) itemView.findViewById(R.id.mygroupbuy_status);
            statusLayoutAlt = (LinearLayout) itemView.findViewById(R.id.mygroupbuy_statuss);
            memberCountView = (TextView) itemView.findViewById(R.id.tv_member_count);
            priceView = (TextView) itemView.findViewById(R.id.tv_price);
            marketPriceView = (TextView) itemView.findViewById(R.id.tv_market_price);
            nameView = (TextView) itemView.findViewById(R.id.tv_group_purchase_name);
            statusSuccessView = (TextView) itemView.findViewById(R.id.mygroupbuy_status_scu);
            statusFailView = (TextView) itemView.findViewById(R.id.mygroupbuy_status_fail);
            takeStateButton = (Button) itemView.findViewById(R.id.take_group_state_btn);
            itemsButton = (Button) itemView.findViewById(R.id.group_items_btn);
            overView = (TextView) itemView.findViewById(R.id.take_group_over);
            createTimeView = (TextView) itemView.findViewById(R.id.my_group_create_time);
        }
    }


    public GroupPurchaseAdapter(Context context, List<JSONObject> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;

        // Group images use the avatar drawable while loading, for an empty URI and on failure, and
        // are cached in memory and on disk.
        displayOptions = new DisplayImageOptions.Builder().
                showImageOnLoading(R.drawable.account_avatar)
                .showImageForEmptyUri(R.drawable.account_avatar)
                .showImageOnFail(R.drawable.account_avatar)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null root, so the root's XML layout params are not applied;
        // onBindViewHolder sets width and height params on the inner parent layout instead.
        View sb = inflater.inflate(R.layout.item_mygroup_purchase, null);
        return new GroupHolder(sb);
    }

    public   JSONObject   getItem(int index){
        // Returns null for a null list or for an index at or past the end. A negative index still
        // reaches items.get and throws.
        if(items == null || index >= items.size()){
            return null;
        }
        return items.get(index);
    }


    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        GroupHolder h = (GroupHolder) holder;
        // Forces the row layout to full width and content height on every bind.
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        h.parentLayout.setLayoutParams(lParams);
        final JSONObject jObject = items.get(position);
        // Missing keys give empty strings rather than null, so the values captured by the click
        // handlers below are never null.
        final String password = jObject.optString("password");
        final String goodsId = jObject.optString("goods_id");
        final String orderId = jObject.optString("order_id");
        ImageLoader.getInstance().displayImage(jObject.optString("image"), h.goodsImage, displayOptions);
        h.nameView.setText(jObject.optString("title"));
        // Group size followed by 人团, e.g. "3" shows "3人团".
        h.memberCountView.setText(jObject.optString("groupbuy_type") + "人团");
        JSONObject  orderInfoData = null;
        try {
            // order_info is itself a JSON string. An empty or malformed value throws
            // JSONException, which leaves both orderInfoData and createTime null.
            orderInfoData = new JSONObject(jObject.optString("order_info"));
            createTime = orderInfoData.optString("createtime");
        } catch (JSONException e) {
            e.printStackTrace();
            createTime = null;
        }
        // The parsed order_info, or null, is stored on the items button so its click handler reads
        // the data of the row as it is currently bound.
        h.itemsButton.setTag(orderInfoData);

        Double lprice = 0d;
        try{
            // A missing or non-numeric group price leaves lprice at 0.
            lprice = Double.valueOf(jObject.optString("czgroupbuy_price"));
        }catch (NumberFormatException e){
        }
        String d="";
        try {
            // createtime counts seconds, hence the multiplication by 1000 for Date's milliseconds.
            // A null or non-numeric value makes parseLong throw NumberFormatException, which
            // leaves the time text empty.
            long time=Long.parseLong(createTime);
            SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            d=simpleDateFormat.format(new Date(time*1000));
        }catch (NumberFormatException e){
        }
        h.createTimeView.setText(d);
        h.priceView.setText(StringUtils.formatPrice(lprice));

        Double priceLink = 0d;
        try {
            // The same zero fallback applies to the original price, which is shown with a ￥
            // prefix.
            priceLink = Double.valueOf(jObject.optString("price"));
        }catch (NumberFormatException e){
        }
        h.marketPriceView.setText("￥" + StringUtils.formatPrice(priceLink));
        // Both views are reset to visible first because a recycled holder may have had them hidden
        // by the unknown-status branch.
        h.statusSuccessView.setVisibility(View.VISIBLE);
        h.statusLayout.setVisibility(View.VISIBLE);
        // "0", "1" and "2" show waiting-for-group, group-failed and group-succeeded labels with
        // the state button visible. Any other value hides the whole status area.
        if(jObject.optString("groupbuy_status").equals("0")){
            h.takeStateButton.setVisibility(View.VISIBLE);
            h.overView.setVisibility(View.GONE);
            h.statusSuccessView.setText("等待成团");
        }else if(jObject.optString("groupbuy_status").equals("1")){
            h.takeStateButton.setVisibility(View.VISIBLE);
            h.overView.setVisibility(View.GONE);
            h.statusSuccessView.setText("拼团失败");
        }else if(jObject.optString("groupbuy_status").equals("2")){
            h.takeStateButton.setVisibility(View.VISIBLE);
            h.overView.setVisibility(View.GONE);
            h.statusSuccessView.setText("拼团成功");
        }else {
            h.statusSuccessView.setVisibility(View.GONE);
            h.statusLayout.setVisibility(View.GONE);
        }

        // "1" marks an expired group. The over text replaces the state button, overriding whatever
        // the status branch set, and tapping the row only shows a centered toast saying the group
        // has expired.
        if(jObject.optString("groupbuy_time_status").equals("1")){
            h.takeStateButton.setVisibility(View.GONE);
            h.overView.setVisibility(View.VISIBLE);
            h.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast toast = Toast.makeText(context,"该拼团已过期",Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }else {
            // For a group that has not expired, the state button and the whole row open the same
            // AgentActivity screen selected by 518. Each passes the group password, the goods id
            // and is_show false.
            h.takeStateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(AgentActivity.newIntent(context, 518)
                            .putExtra("com.drararia.westore.EXTRA_VALUE" , password)
                            .putExtra("is_show",false)
                            .putExtra("com.drararia.westore.EXTRA_CLASS_ID",goodsId));
                }
            });
            h.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(AgentActivity.newIntent(context, 518)
                            .putExtra("com.drararia.westore.EXTRA_VALUE" , password)
                            .putExtra("is_show",false)
                            .putExtra("com.drararia.westore.EXTRA_CLASS_ID",goodsId));
                }
            });
        }

        ViewGroup.LayoutParams params = h.goodsImage.getLayoutParams();
        // Keeps the image square, with a side of dpToPx(screenWidth / 4), e.g. a width of 1080
        // gives dpToPx of 270.
        params.height = StringUtils.dpToPx(context, (float)(AgentApplication.screenWidth / 4));
        params.width = params.height;
        h.goodsImage.setLayoutParams(params);

        // The order data is read from the tag at click time. A null tag, left by an unparsable
        // order_info, makes the tap do nothing. Otherwise the data is stored on AgentApplication,
        // and then the screen selected by 373 opens with the order id.
        h.itemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject  val = (JSONObject) view.getTag();
                if(val == null)
                    return;
                AgentApplication.getInstance(context).setData(val);
                Intent intent = AgentActivity.newIntent(context, 373)
                        .putExtra("com.drararia.westore.EXTRA_CLASS_ID", orderId);
                context.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return (items != null ? items.size() : 0);
    }

    /**
     * Receives the adapter position of a clicked row.
     */
    public interface OnItemClickListener {
        public void onItemClick(int position);
    }

    /**
     * Click handler fixed to one position, which it forwards to the registered listener only when
     * one is set.
     */
    class PositionClickListener implements View.OnClickListener {
        private int position = -1;

        public PositionClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(position);
            }
        }
    }
}
