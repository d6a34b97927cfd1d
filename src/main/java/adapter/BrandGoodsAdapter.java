/*
 * Turns a list of GoodsItem records into RecyclerView cards inflated from item_double_goods. Each
 * card shows a picture, title, yuan price, discount, optional foreign price, storehouse, country
 * icon, up to four corner tag images and a collect icon. The constructor keeps the caller's list
 * by reference and builds the image-loading options; the holder sizes the picture and tag views
 * from the screen width; onBindViewHolder fills the views and wires two taps. Tapping the card
 * opens NewGoodsDetailActivity with the goods id, scene "brand" and the ad id, while tapping the
 * collect icon only reports to the listener, which calls setCollected to redraw it.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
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
import com.drararia.westore.AgentApplication;
import com.drararia.westore.activity.gooddetail.NewGoodsDetailActivity;

import model.GoodsItem;
import app.model.StringUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrandGoodsAdapter extends RecyclerView.Adapter {
    /**
     * Shared with the caller rather than copied; a null list counts as empty in getItemCount.
     */
    private List<GoodsItem> goodsList = null;
    private Context context = null;
    private LayoutInflater inflater = null;
    private DisplayImageOptions imageOptions = null;
    /**
     * Stays null until setOnCollectListener is called, and collect taps are ignored while it is
     * null.
     */
    private BrandCollectListener collectListener = null;
    /**
     * Set only by the three-argument constructor; otherwise it stays null and the detail intent
     * carries the text "null" as ad_id.
     */
    private String adId;

    /**
     * Callback for collect-icon taps; collected is the state the icon showed at its last bind, not
     * a fresh read of the item.
     */
    public interface BrandCollectListener {
        /**
         * 收藏按钮点击事件
         * @param goodsId 商品Id
         * @param collected 是否已收藏
         * @param position 第几个商品
         */
        public void onCollectClick(String goodsId, boolean collected, int position);
    }

    /**
     * Stores the new collect state on the item at position and rebinds; a null list, a null item
     * or a position at or past the list size changes nothing.
     */
    public void setCollected(int position, boolean collected) {
        if (goodsList != null && goodsList.size() > position) {
            GoodsItem item = goodsList.get(position);
            if (item != null) {
                item.setCollected(collected);
                goodsList.set(position, item);
                // Rebinds every visible card, which also installs a collect listener that carries
                // the new state.
                notifyDataSetChanged();
            }
        }
    }


    public BrandGoodsAdapter(Context context, List<GoodsItem> goodsList) {
        init(context, goodsList);
    }

    public BrandGoodsAdapter(Context context, List<GoodsItem> goodsList, String adId) {
        init(context, goodsList);
        this.adId = adId;
    }

    private void init(Context context, List<GoodsItem> goodsList) {
        this.goodsList = goodsList;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        // One options object serves every image: account_avatar shows while loading, for an empty
        // URI and on failure, images are cached in memory and on disk, and RGB_565 uses two bytes
        // per pixel with no alpha.
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.account_avatar)
                .showImageForEmptyUri(R.drawable.account_avatar).showImageOnFail(R.drawable.account_avatar)
                .imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup arg0, int arg1) {
        // A null parent drops the layout params declared on the XML root, so the holder
        // constructor sets its own params on the ll_parent container.
        View itemView = inflater.inflate(R.layout.item_double_goods, null);
        BrandGoodsHolder holder = new BrandGoodsHolder(itemView);

        return holder;
    }

    /**
     * Replaces any earlier listener; passing null turns collect taps off.
     */
    public void setOnCollectListener(BrandCollectListener listener) {
        this.collectListener = listener;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final GoodsItem item = goodsList.get(position);

        //商品图片
        BrandGoodsHolder holder = (BrandGoodsHolder) viewHolder;
        ImageLoader.getInstance().displayImage(item.getImageDefault(), holder.goodsImage, imageOptions);

        //标题
        holder.titleView.setText(item.getName());

        //价格
        holder.priceView.setText("￥" + item.getPrice());

        Double discount = 0D;
        try {
            // Starting from 0, a null or non-numeric discount such as "" or "abc" throws here, is
            // caught, and leaves the label hidden.
            discount = Double.valueOf(item.getDiscount());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Shown only strictly between 0 and 10: "8.5" shows "8.5折", while "10", "0" and "-1" hide
        // it; the label repeats the raw string, not the parsed number.
        if (discount > 0 && discount < 10) {
            holder.discountView.setText(item.getDiscount() + "折");
            holder.discountView.setVisibility(View.VISIBLE);
        } else {
            holder.discountView.setVisibility(View.GONE);
        }

        //外币
        if(StringUtils.isNotEmpty(item.getThreeFlag()) && "yes".equals(item.getThreeFlag())
                && StringUtils.isNotEmpty(item.getThreePrice()) && StringUtils.isNotEmpty(item.getThreeCurrencyType())
                && "true".equals(item.getThreePriceDisplay())){
            // Requires threeFlag "yes", a non-empty price and currency, and threePriceDisplay "true".
            // For example, "$" and "12.5" give "($12.5)".
            holder.currencyView.setText("(" + item.getThreeCurrencyType() + item.getThreePrice() + ")");
            holder.currencyView.setVisibility(View.VISIBLE);
        }else{
            // GONE takes the view out of the layout, so the row closes up when no foreign price
            // applies.
            holder.currencyView.setVisibility(View.GONE);
        }

        //库房
        holder.storehouseView.setText(item.getStorehouseName());

        //国家图片
        ImageLoader.getInstance().displayImage(item.getCzPic(), holder.countryImage, imageOptions);

        //点击事件
        holder.containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String goodsId = item.getGoodsId();
                Intent intentGoodsDetail = new Intent();
                // A new listener is installed on each bind, so the goods id sent always belongs to
                // the item the card shows now.
                intentGoodsDetail.setClass(context,
                        NewGoodsDetailActivity.class);
                intentGoodsDetail.putExtra(
                        "com.drararia.westore.EXTRA_CLASS_ID",
                        goodsId);
                intentGoodsDetail.putExtra("scene_type","brand");
                // Concatenating with "" turns a null adId into the text "null" instead of leaving
                // the extra out.
                intentGoodsDetail.putExtra("ad_id",""+adId);
                context.startActivity(intentGoodsDetail);
            }
        });

        //热销标签
        item.isCollected().booleanValue();
        // All four corners are hidden first so a reused card does not keep tags from the item it
        // showed before.
        holder.tagTopLeft.setVisibility(View.GONE);
        holder.tagTopRight.setVisibility(View.GONE);
        holder.tagBottomLeft.setVisibility(View.GONE);
        holder.tagBottomRight.setVisibility(View.GONE);
        if (item.getTags() != null) {
            JSONArray jsonArray = item.getTags();
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each tag is read through its "params" object; an entry whose "params" is missing
                // gives null and is skipped.
                JSONObject tagObject = jsonArray.optJSONObject(i).optJSONObject("params");
                if (tagObject != null) {
                    // optString gives an empty string for a missing key, so such a tag fails the
                    // isNotEmpty check below.
                    String url = tagObject.optString("tag_image");
                    String location = tagObject.optString("pic_loc");
                    // Locations other than tl, tr, bl and br are ignored; two tags for the same
                    // corner load into one view, so the later one wins.
                    if (StringUtils.isNotEmpty(url) && StringUtils.isNotEmpty(location)) {
                        if ("tl".equals(location)) {
                            holder.tagTopLeft.setVisibility(View.VISIBLE);
                            ImageLoader.getInstance().displayImage(url, holder.tagTopLeft, imageOptions);
                        } else if ("tr".equals(location)) {
                            holder.tagTopRight.setVisibility(View.VISIBLE);
                            ImageLoader.getInstance().displayImage(url, holder.tagTopRight, imageOptions);
                        } else if ("bl".equals(location)) {
                            holder.tagBottomLeft.setVisibility(View.VISIBLE);
                            ImageLoader.getInstance().displayImage(url, holder.tagBottomLeft, imageOptions);
                        } else if ("br".equals(location)) {
                            holder.tagBottomRight.setVisibility(View.VISIBLE);
                            ImageLoader.getInstance().displayImage(url, holder.tagBottomRight, imageOptions);
                        }
                    }
                }
            }
        }

        //收藏
        final boolean collected = item.isCollected();
        if(collected){
            holder.collectImage.setImageResource(R.drawable.collectioned);
        }else {
            holder.collectImage.setImageResource(R.drawable.collection);
        }
        holder.collectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (collectListener != null) {
                    // Passes the position from this bind; the listener must hand that position to
                    // setCollected for the icon to change.
                    collectListener.onCollectClick(item.getGoodsId(), collected, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        if (goodsList != null) {
            return goodsList.size();
        } else {
            return 0;
        }
    }

    /**
     * Non-static so the constructor can use the adapter's context for dp conversion; that context
     * is set in init before any holder is made.
     */
    class BrandGoodsHolder extends RecyclerView.ViewHolder {
        ImageView goodsImage = null; //商品图片
        TextView titleView = null; //标题
        TextView discountView = null; //打折标识
        TextView priceView = null; //价格
        TextView currencyView = null; //外币
        ImageView countryImage = null; //国家图标
        TextView storehouseView = null; //库房
        LinearLayout containerLayout = null; //Item容器
        ImageView collectImage = null;//收藏图标

        ImageView tagTopLeft = null;    //左上角的标签
        ImageView tagTopRight = null;   //右上角的标签
        ImageView tagBottomLeft = null; //左下角的标签
        ImageView tagBottomRight = null;    //右下角的标签

        public BrandGoodsHolder(View itemView) {
            super(itemView);
            goodsImage = (ImageView) itemView.findViewById(R.id.iv_goods);
            titleView = (TextView) itemView.findViewById(R.id.tv_goods_title);
            discountView = (TextView) itemView.findViewById(R.id.tv_goods_discount);
            priceView = (TextView) itemView.findViewById(R.id.tv_goods_price);
            currencyView = (TextView) itemView.findViewById(R.id.tv_goods_foreign_currency);
            countryImage = (ImageView) itemView.findViewById(R.id.iv_country);
            storehouseView = (TextView) itemView.findViewById(R.id.tv_storehouse);
            collectImage = (ImageView) itemView.findViewById(R.id.goods_detail_like);

            containerLayout = (LinearLayout) itemView.findViewById(R.id.ll_parent);

            tagTopRight = (ImageView) itemView.findViewById(R.id.hot_sale_tr);
            tagTopLeft = (ImageView) itemView.findViewById(R.id.hot_sale_tl);
            tagBottomRight = (ImageView) itemView.findViewById(R.id.hot_sale_br);
            tagBottomLeft = (ImageView) itemView.findViewById(R.id.hot_sale_bl);

            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the container fills the width and
            // grows with its content.
            containerLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            // The picture is a square a third of (screenWidth - 30) in dp, converted to pixels;
            // with screenWidth 390 that is 120 dp.
            int imgW = StringUtils.dpToPx(context, (AgentApplication.screenWidth - 30) / 3);
            // Each corner tag is a square a tenth of the same span; with screenWidth 390 that is
            // 36 dp.
            int imgT = StringUtils.dpToPx(context, (AgentApplication.screenWidth - 30) / 10);
            ViewGroup.LayoutParams imgPar = goodsImage.getLayoutParams();
            // The local names do not match their corners (tiseBR holds the bottom-left tag's
            // params), but each params object is written back to the view it was read from.
            ViewGroup.LayoutParams tiseBR = tagBottomLeft.getLayoutParams();
            ViewGroup.LayoutParams tiseTL = tagBottomRight.getLayoutParams();
            ViewGroup.LayoutParams tiseBL = tagTopLeft.getLayoutParams();
            ViewGroup.LayoutParams tiseTR = tagTopRight.getLayoutParams();
            imgPar.width = imgW;
            imgPar.height = imgW;
            tiseBR.width = imgT;
            tiseBR.height = imgT;
            tiseTL.width = imgT;
            tiseTL.height = imgT;
            tiseBL.width = imgT;
            tiseBL.height = imgT;
            tiseTR.width = imgT;
            tiseTR.height = imgT;
            goodsImage.setLayoutParams(imgPar);
            tagBottomLeft.setLayoutParams(tiseBR);
            tagBottomRight.setLayoutParams(tiseTL);
            tagTopLeft.setLayoutParams(tiseBL);
            tagTopRight.setLayoutParams(tiseTR);
        }
    }
}
