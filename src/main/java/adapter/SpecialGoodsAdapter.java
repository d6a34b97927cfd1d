/*
 * Binds GoodsItem entries into RecyclerView cells. Each cell shows an image, name and price, an
 * optional discount, an optional foreign-currency price and up to four corner tag images.
 * GoodsHolder sizes the image and tags from AgentApplication.screenWidth once, when a holder is
 * created. onBindViewHolder hides all four tags before showing those named in the item's tag JSON.
 * Tapping a cell opens NewGoodsDetailActivity with the goods id, a "special" scene type and, when
 * the three-argument constructor supplied one, the ad id. setItemChecked changes one item's
 * selected flag and refreshes the whole list.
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

import app.model.StringUtils;
import model.GoodsItem;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpecialGoodsAdapter extends RecyclerView.Adapter {
    /**
     * Goods shown, held by reference, so setItemChecked edits entries of this same list.
     */
    private List<GoodsItem> goods = null;
    private OnTagClickListener listener = null;
    private Context context = null;
    private LayoutInflater inflater = null;
    private DisplayImageOptions displayOptions = null;
    /**
     * Set only by the three-argument constructor. It stays null otherwise, and the detail intent
     * then carries no ad extra.
     */
    private String adId;
    /**
     * Callback carrying a goods id, a check flag and a position; setOnTagClickListener stores it.
     */
    public interface OnTagClickListener {
        public void onTagClick(String goodsId, boolean needCheck, int position);
    }

    /**
     * Caches a cell's views and sizes them once at creation, since each size depends only on the
     * screen width. It reads the outer adapter's context, so holders can only be built after init
     * has run.
     */
    class GoodsHolder extends RecyclerView.ViewHolder {
        ImageView goodsImage = null;
        TextView titleView = null;
        TextView discountView = null;
        TextView priceView = null;
        TextView currencyView = null;
        LinearLayout parentLayout = null;

        ImageView tagTopLeft = null;
        ImageView tagTopRight = null;
        ImageView tagBottomLeft = null;
        ImageView tagBottomRight = null;

        public GoodsHolder(View itemView) {
            super(itemView);
            goodsImage = (ImageView) itemView.findViewById(R.id.iv_goods);
            titleView = (TextView) itemView.findViewById(R.id.tv_goods_title);
            discountView = (TextView) itemView.findViewById(R.id.tv_goods_discount);
            priceView = (TextView) itemView.findViewById(R.id.tv_goods_price);
            currencyView = (TextView) itemView.findViewById(R.id.tv_goods_foreign_currency);

            parentLayout = (LinearLayout) itemView.findViewById(R.id.ll_parent);

            tagTopRight = (ImageView) itemView.findViewById(R.id.hot_sale_tr);
            tagTopLeft = (ImageView) itemView.findViewById(R.id.hot_sale_tl);
            tagBottomRight = (ImageView) itemView.findViewById(R.id.hot_sale_br);
            tagBottomLeft = (ImageView) itemView.findViewById(R.id.hot_sale_bl);

            // Forces the cell to full width and content height, which inflation with a null root
            // would not otherwise give it.
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            parentLayout.setLayoutParams(lParams);

            // The image side is a third of (screenWidth - 30) and the corner tag side a tenth of
            // it, e.g. a width of 1080 gives 350 and 105 before dpToPx.
            int size = StringUtils.dpToPx(SpecialGoodsAdapter.this.context, (float) ((AgentApplication.screenWidth - 30) / 3));// 图片大小
            int imSize = StringUtils.dpToPx(SpecialGoodsAdapter.this.context, (float) ((AgentApplication.screenWidth - 30) / 10));// 角标大小

            // Image and all four tags are made square by giving each the same width and height.
            ViewGroup.LayoutParams p0 = goodsImage.getLayoutParams();
            ViewGroup.LayoutParams p1 = tagBottomLeft.getLayoutParams();
            ViewGroup.LayoutParams p2 = tagBottomRight.getLayoutParams();
            ViewGroup.LayoutParams p3 = tagTopLeft.getLayoutParams();
            ViewGroup.LayoutParams p4 = tagTopRight.getLayoutParams();
            p0.width = p0.height = size;
            p1.width = p1.height = imSize;
            p2.width = p2.height = imSize;
            p3.width = p3.height = imSize;
            p4.width = p4.height = imSize;

            goodsImage.setLayoutParams(p0);
            tagBottomLeft.setLayoutParams(p1);
            tagBottomRight.setLayoutParams(p2);
            tagTopLeft.setLayoutParams(p3);
            tagTopRight.setLayoutParams(p4);
        }
    }

    public SpecialGoodsAdapter(Context context, List<GoodsItem> items) {
        init(context, items);
    }
    public SpecialGoodsAdapter(Context context, List<GoodsItem> items,String adId) {
        init(context, items);
        this.adId = adId;
    }

    /**
     * Shared by both constructors. The context is stored before the inflater is built from it.
     */
    private void init(Context context, List<GoodsItem> items) {
        this.goods = items;
        this.context = context;
        this.inflater = LayoutInflater.from(SpecialGoodsAdapter.this.context);

        // One default drawable shows while loading, for an empty URI and on failure, for both
        // goods images and tags. Decoded bitmaps are cached in memory and on disk.
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.account_avatar)
                .showImageForEmptyUri(R.drawable.account_avatar).showImageOnFail(R.drawable.account_avatar)
                .imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    public void setItemChecked(int position, boolean needCheck) {
        // Ignores a null list, a position at or past the end, and a null entry. A negative
        // position reaches goods.get and throws. After the flag is set, the whole list redraws
        // rather than just this one cell.
        if (goods == null || goods.size() <= position)
            return;

        GoodsItem m = goods.get(position);
        if (m == null)
            return;
        m.setSelected(needCheck);
        goods.set(position, m);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null root; GoodsHolder then sets the parent layout's params itself.
        View sb = inflater.inflate(R.layout.item_special_info, null);
        return new GoodsHolder(sb);
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final GoodsItem info = goods.get(position);
        GoodsHolder h = (GoodsHolder) holder;

        ImageLoader.getInstance().displayImage(info.getImageDefault(), h.goodsImage, this.displayOptions);
        h.titleView.setText(info.getName());
        // The price string is shown as given, prefixed with ￥.
        h.priceView.setText("￥" + info.getPrice());
        Double tempDo = 0.0;
        // Any parse failure, including a null discount, leaves 0 and hides the label. Only values
        // strictly between 0 and 10 are shown, e.g. "8.5" shows "8.5折", while "10" or "0" hides
        // it.
        try {
            tempDo = Double.valueOf(info.getDiscount());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (tempDo > 0 && tempDo < 10.0) {
            h.discountView.setText(info.getDiscount() + "折");
            h.discountView.setVisibility(View.VISIBLE);
        } else {
            h.discountView.setVisibility(View.GONE);
        }

        // 显示外币价格
        if (StringUtils.isNotEmpty(info.getThreeFlag()) && "yes".equals(info.getThreeFlag()) && StringUtils.isNotEmpty(info.getThreePrice())
                && StringUtils.isNotEmpty(info.getThreeCurrencyType()) && "true".equals(info.getThreePriceDisplay())) {
            // Every condition must hold: the flag is "yes", price and currency type are non-empty,
            // and the display flag is "true". For example, type "USD" with price "12" shows
            // "(USD12)". In any other case the label is hidden.
            h.currencyView.setText("(" + info.getThreeCurrencyType() + info.getThreePrice() + ")");
            h.currencyView.setVisibility(View.VISIBLE);
        } else {
            h.currencyView.setVisibility(View.GONE);
        }

        // A new listener is set on every bind, so a recycled cell opens the item it currently
        // shows.
        h.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳新版商品详情
                String goodsId = info.getGoodsId();
                Intent intent = new Intent();
                intent.setClass(SpecialGoodsAdapter.this.context, NewGoodsDetailActivity.class);
                intent.putExtra("com.drararia.westore.EXTRA_CLASS_ID", goodsId);
                intent.putExtra("scene_type", "special");
                // The ad extra is added only for a non-empty adId.
                if (StringUtils.isNotEmpty(adId)) {
                    intent.putExtra("ad_id", ""+adId);
                }
                SpecialGoodsAdapter.this.context.startActivity(intent);
            }
        });
        boolean isSel = info.getSelected();
        // All four corners are hidden first so a recycled cell keeps no tag from a previous item.
        h.tagTopLeft.setVisibility(View.GONE);
        h.tagTopRight.setVisibility(View.GONE);
        h.tagBottomLeft.setVisibility(View.GONE);
        h.tagBottomRight.setVisibility(View.GONE);

        if (info.getTags() != null) {
            JSONArray tags = info.getTags();
            // A tag shows only if its params carry a non-empty tag_image URL and a pic_loc of
            // "tl", "tr", "bl" or "br". Other locations are skipped. A later tag for the same
            // corner replaces the earlier image.
            for (int t = 0; t < tags.length(); t++) {
                JSONObject th = tags.optJSONObject(t).optJSONObject("params");
                if (th != null) {
                    String tagImg = th.optString("tag_image");
                    String locID = th.optString("pic_loc");
                    if (StringUtils.isNotEmpty(tagImg) && StringUtils.isNotEmpty(locID)) {
                        if ("tl".equals(locID)) {
                            h.tagTopLeft.setVisibility(View.VISIBLE);
                            ImageLoader.getInstance().displayImage(tagImg, h.tagTopLeft, displayOptions);
                        } else if ("tr".equals(locID)) {
                            h.tagTopRight.setVisibility(View.VISIBLE);
                            ImageLoader.getInstance().displayImage(tagImg, h.tagTopRight, displayOptions);
                        } else if ("bl".equals(locID)) {
                            h.tagBottomLeft.setVisibility(View.VISIBLE);
                            ImageLoader.getInstance().displayImage(tagImg, h.tagBottomLeft, displayOptions);
                        } else if ("br".equals(locID)) {
                            h.tagBottomRight.setVisibility(View.VISIBLE);
                            ImageLoader.getInstance().displayImage(tagImg, h.tagBottomRight, displayOptions);
                        }
                    }
                }
            }

        }
        if (info.getSelected())
            ;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero cells.
        return (goods != null ? goods.size() : 0);
    }
}
