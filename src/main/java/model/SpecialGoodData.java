/*
 * Plain data holder for one goods preview of a special block. Every value is text, kept and
 * returned exactly as set, with no checks or conversion.
 */
package model;

/**
 * One goods preview inside a special block of the home feed.
 */
public class SpecialGoodData {
    private String goodsId;
    private String title;
    private String imageUrl;
    /**
     * Both prices stay as text; nothing here parses, compares or formats them.
     */
    private String price;
    private String oldPrice;

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getOldPrice() {
        return oldPrice;
    }

    public void setOldPrice(String oldPrice) {
        this.oldPrice = oldPrice;
    }
}
