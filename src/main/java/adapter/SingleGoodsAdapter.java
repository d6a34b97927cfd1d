/*
 * Turns a list of GoodsItem records into RecyclerView rows from item_main_signle_goods showing
 * picture, title, yuan price, discount, optional foreign price, storehouse and country icon, with
 * no corner tags or collect icon. The constructor keeps the caller's list and builds the image
 * options. Each bind also resets the container params and picture size before filling the views.
 * Tapping a row opens NewGoodsDetailActivity with only the goods id.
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

public class SingleGoodsAdapter extends RecyclerView.Adapter{
    /**
     * Shared with the caller; a null list gives zero items.
     */
    private List<GoodsItem> goodsList = null;
    private Context context = null;
    private LayoutInflater inflater = null;
    private DisplayImageOptions imageOptions = null;

    public SingleGoodsAdapter(Context context, List<GoodsItem> goodsList) {
        this.goodsList = goodsList;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        // Placeholders for loading, empty URI and failure are all account_avatar; images are
        // cached in memory and on disk as RGB_565.
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.account_avatar)
                .showImageForEmptyUri(R.drawable.account_avatar).showImageOnFail(R.drawable.account_avatar)
                .imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup arg0, int arg1) {
        // Inflating without a parent loses the root's layout params, which is why each bind sets
        // params on ll_parent.
        View itemView = inflater.inflate(R.layout.item_main_signle_goods, null);
        SingleGoodsHolder holder = new SingleGoodsHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final GoodsItem item = goodsList.get(position);

        SingleGoodsHolder holder = (SingleGoodsHolder) viewHolder;
        // Sizing happens on every bind rather than once in the holder, so each reused row is reset
        // to these params.
        holder.containerLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        // Here the whole (screenWidth - 30) is converted to pixels first and the pixel value is
        // then divided by 3, unlike the double-goods adapters, which divide the dp value before
        // converting.
        int imgW = StringUtils.dpToPx(context,AgentApplication.screenWidth - 30) / 3;
        ViewGroup.LayoutParams imgPar = holder.goodsImage.getLayoutParams();
        imgPar.width = imgW;
        imgPar.height = imgW;
        holder.goodsImage.setLayoutParams(imgPar);

        //商品图片
        ImageLoader.getInstance().displayImage(item.getImageDefault(), holder.goodsImage, imageOptions);

        //标题
        holder.titleView.setText(item.getName());

        //价格
        holder.priceView.setText("￥" + item.getPrice());

        Double discount = 0D;
        try {
            // A null or non-numeric discount throws; the catch leaves 0, which hides the discount
            // label.
            discount = Double.valueOf(item.getDiscount());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only a discount strictly between 0 and 10 shows, e.g. "9" shows "9折" while "10" hides
        // it.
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
            holder.currencyView.setText("(" + item.getThreeCurrencyType() + item.getThreePrice() + ")");
            holder.currencyView.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE keeps the view's space, so rows line up whether or not a foreign price is
            // shown.
            holder.currencyView.setVisibility(View.INVISIBLE);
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
                // Only the goods id is sent; no scene_type or ad_id extra is added for this list.
                intentGoodsDetail.putExtra(
                        "com.drararia.westore.EXTRA_CLASS_ID",
                        goodsId);

                context.startActivity(intentGoodsDetail);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of failing.
        if (goodsList != null) {
            return goodsList.size();
        } else {
            return 0;
        }
    }

    /**
     * Holds the seven content views and the ll_parent container; this layout has no tag or collect
     * views.
     */
    class SingleGoodsHolder extends RecyclerView.ViewHolder {
        ImageView goodsImage = null; //商品图片
        TextView titleView = null; //标题
        TextView discountView = null; //打折标识
        TextView priceView = null; //价格
        TextView currencyView = null; //外币
        ImageView countryImage = null; //国家图标
        TextView storehouseView = null; //库房
        LinearLayout containerLayout = null; //Item容器

        public SingleGoodsHolder(View itemView) {
            super(itemView);
            goodsImage = (ImageView) itemView.findViewById(R.id.iv_goods);
            titleView = (TextView) itemView.findViewById(R.id.tv_goods_title);
            discountView = (TextView) itemView.findViewById(R.id.tv_goods_discount);
            priceView = (TextView) itemView.findViewById(R.id.tv_goods_price);
            currencyView = (TextView) itemView.findViewById(R.id.tv_goods_foreign_currency);
            countryImage = (ImageView) itemView.findViewById(R.id.iv_country);
            storehouseView = (TextView) itemView.findViewById(R.id.tv_storehouse);

            containerLayout = (LinearLayout) itemView.findViewById(R.id.ll_parent);
        }
    }
}
