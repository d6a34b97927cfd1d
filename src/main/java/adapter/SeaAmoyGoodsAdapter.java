/*
 * Turns a list of GoodsItem records into RecyclerView cards from item_double_goods, and fills them
 * as the brand list does: picture, title, yuan price, discount, optional foreign price,
 * storehouse, country icon, corner tags and a collect icon. The constructor keeps the caller's
 * list by reference and builds the shared image options. The holder sizes the picture and tags
 * from the screen width once, when it is created. A card tap opens NewGoodsDetailActivity with the
 * goods id and scene "sea_amoy" but no ad id; a collect tap goes to the listener, which is
 * expected to call setCollected with the reported position.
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

/**
 * 海淘尖货 商品的适配器
 */

public class SeaAmoyGoodsAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference, so edits the caller makes show only after a notify call on this adapter;
     * null reads as zero items.
     */
    private List<GoodsItem> goodsList = null;
    private Context context = null;
    private LayoutInflater inflater = null;
    private DisplayImageOptions imageOptions = null;
    /**
     * Null until setOnCollectListener runs; collect taps do nothing until then.
     */
    private SeaAmoyCollectListener collectListener = null;

    /**
     * collected is the state shown at the card's last bind; the receiver decides the new state and
     * passes it back through setCollected.
     */
    public interface SeaAmoyCollectListener {
        public void onCollectClick(String goodsId, boolean collected, int position);
    }

    /**
     * The item object is updated in place and put back at the same index, so the list's size and
     * order stay the same; an out-of-range position or a null list or item is ignored.
     */
    public void setCollected(int position, boolean collected) {
        if (goodsList != null && goodsList.size() > position) {
            GoodsItem item = goodsList.get(position);
            if (item != null) {
                item.setCollected(collected);
                goodsList.set(position, item);
                // A full refresh rebinds all visible cards, so the collect icon and the state its
                // listener reports both change together.
                notifyDataSetChanged();
            }
        }
    }


    public SeaAmoyGoodsAdapter(Context context, List<GoodsItem> goodsList) {
        this.goodsList = goodsList;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        // The same placeholder drawable covers loading, empty URI and failure; EXACTLY scales the
        // image to the view's size, and RGB_565 halves memory compared with ARGB_8888 by dropping
        // alpha.
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.account_avatar)
                .showImageForEmptyUri(R.drawable.account_avatar).showImageOnFail(R.drawable.account_avatar)
                .imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup arg0, int arg1) {
        // No parent is passed, so the root's XML layout params are lost; the holder sets width and
        // height params on ll_parent itself.
        View itemView = inflater.inflate(R.layout.item_double_goods, null);
        SeaAmoyGoodsHolder holder = new SeaAmoyGoodsHolder(itemView);
        return holder;
    }

    public void setOnCollectListener(SeaAmoyCollectListener listener) {
        this.collectListener = listener;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Assumes a non-null list and a position inside it, as RecyclerView supplies positions
        // below getItemCount.
        final GoodsItem item = goodsList.get(position);

        //商品图片
        SeaAmoyGoodsHolder holder = (SeaAmoyGoodsHolder) viewHolder;
        ImageLoader.getInstance().displayImage(item.getImageDefault(), holder.goodsImage, imageOptions);

        //标题
        holder.titleView.setText(item.getName());

        //价格
        holder.priceView.setText("￥" + item.getPrice());

        Double discount = 0D;
        try {
            // Double.valueOf throws on null or non-numeric text such as "abc"; the catch keeps
            // discount at 0, which hides the label.
            discount = Double.valueOf(item.getDiscount());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only values strictly between 0 and 10 show, e.g. "7" shows "7折" while "10" or "0" hide
        // it; the raw string is shown, not the parsed number.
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
            // The currency text and price are joined with no space, so "USD" and "99" show
            // "(USD99)".
            holder.currencyView.setText("(" + item.getThreeCurrencyType() + item.getThreePrice() + ")");
            holder.currencyView.setVisibility(View.VISIBLE);
        }else{
            // GONE frees the space, unlike INVISIBLE, so the layout closes up when no foreign
            // price is shown.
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
                intentGoodsDetail.setClass(context,
                        NewGoodsDetailActivity.class);
                intentGoodsDetail.putExtra(
                        "com.drararia.westore.EXTRA_CLASS_ID",
                        goodsId);
                // No ad_id extra is added here, unlike the brand list; only the goods id and the
                // scene name reach the detail screen.
                intentGoodsDetail.putExtra("scene_type","sea_amoy");
                context.startActivity(intentGoodsDetail);
            }
        });

        //热销标签
        item.isCollected().booleanValue();
        // Hiding every corner first clears tags left over from a previously bound item on this
        // reused holder.
        holder.tagTopLeft.setVisibility(View.GONE);
        holder.tagTopRight.setVisibility(View.GONE);
        holder.tagBottomLeft.setVisibility(View.GONE);
        holder.tagBottomRight.setVisibility(View.GONE);
        if (item.getTags() != null) {
            JSONArray jsonArray = item.getTags();
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each entry must hold a "params" object; one without it gives null here and is
                // skipped.
                JSONObject tagObject = jsonArray.optJSONObject(i).optJSONObject("params");
                if (tagObject != null) {
                    String url = tagObject.optString("tag_image");
                    String location = tagObject.optString("pic_loc");
                    // A tag needs both a non-empty image URL and a location; optString returns an
                    // empty string for a missing key, so such tags are dropped.
                    if (StringUtils.isNotEmpty(url) && StringUtils.isNotEmpty(location)) {
                        // Only tl, tr, bl and br are recognised; when two tags share a corner, the
                        // later entry's image replaces the earlier one.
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
        // The icon and the captured collected value come from the same read, so the listener
        // always reports the state the user sees.
        if(collected){
            holder.collectImage.setImageResource(R.drawable.collectioned);
        }else {
            holder.collectImage.setImageResource(R.drawable.collection);
        }
        holder.collectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (collectListener != null) {
                    // Position is fixed when the card is bound; because setCollected triggers a
                    // full rebind, the next tap carries the updated state.
                    collectListener.onCollectClick(item.getGoodsId(), collected, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list yields zero, so an adapter built with null shows an empty list.
        if (goodsList != null) {
            return goodsList.size();
        } else {
            return 0;
        }
    }

    /**
     * Non-static so the constructor can read the adapter's context field for dp conversion.
     */
    class SeaAmoyGoodsHolder extends RecyclerView.ViewHolder {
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

        public SeaAmoyGoodsHolder(View itemView) {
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

            // MATCH_PARENT width (-1) and WRAP_CONTENT height (-2) for the container.
            containerLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            // Picture side is one third of (screenWidth - 30) dp in pixels, applied to width and
            // height alike; screenWidth 360 gives a 110 dp square.
            int imgW = StringUtils.dpToPx(context, (AgentApplication.screenWidth - 30) / 3);
            // Tag side is one tenth of the same span; screenWidth 360 gives a 33 dp square for
            // each corner.
            int imgT = StringUtils.dpToPx(context, (AgentApplication.screenWidth - 30) / 10);
            ViewGroup.LayoutParams imgPar = goodsImage.getLayoutParams();
            // Each params object, whatever its variable name says, is sized and set back on the
            // same view it was taken from.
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
