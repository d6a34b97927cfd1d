/*
 * Carries one goods row as plain strings and flags, filled field by field through setters from the
 * server's goods JSON and read back by list code. Prices stay the strings the server sent; nothing
 * is parsed or rounded here. Java serialization keeps every field except the two JSON arrays.
 */
package model;

import java.io.Serializable;

import org.json.JSONArray;

/**
 * One goods row of a list, filled from the server's goods JSON (goods_id, name, price, mktprice,
 * discount, image_default, storehouse_name, czpic, three_* foreign price fields, tags).
 */
public class GoodsItem implements Serializable {
    private String goodsId;
    private String productId;
    private String name;
    /**
     * Price, market price and discount are raw server strings, so any formatting or arithmetic
     * belongs to the caller.
     */
    private String price;
    private String mktPrice;
    private String discount;
    private String imageDefault;
    private String storehouseName;
    private String czPic;
    /**
     * The three* fields come from the JSON's three_* keys; the display string is kept apart from
     * the raw price and currency type.
     */
    private String threePrice;
    private String threeFlag;
    private String threeCurrencyType;
    private String threePriceDisplay;
    private String htmlUrl;
    private String time;
    private String recommendState;
    /**
     * Transient because JSONArray is not Serializable, so a deserialized copy has null tags and
     * paramsArray, and readers must check for null.
     */
    private transient JSONArray tags;
    private transient JSONArray paramsArray;
    /**
     * Primitive flags start false on a new row and survive serialization.
     */
    private boolean collected;
    private boolean hotSale;
    private boolean selected;

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getMktPrice() {
        return mktPrice;
    }

    public void setMktPrice(String mktPrice) {
        this.mktPrice = mktPrice;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getImageDefault() {
        return imageDefault;
    }

    public void setImageDefault(String imageDefault) {
        this.imageDefault = imageDefault;
    }

    public String getStorehouseName() {
        return storehouseName;
    }

    public void setStorehouseName(String storehouseName) {
        this.storehouseName = storehouseName;
    }

    /** The country-of-origin flag image (the goods JSON's czpic). */
    public String getCzPic() {
        return czPic;
    }

    public void setCzPic(String czPic) {
        this.czPic = czPic;
    }

    public String getThreePrice() {
        return threePrice;
    }

    public void setThreePrice(String threePrice) {
        this.threePrice = threePrice;
    }

    public String getThreeFlag() {
        return threeFlag;
    }

    public void setThreeFlag(String threeFlag) {
        this.threeFlag = threeFlag;
    }

    public String getThreeCurrencyType() {
        return threeCurrencyType;
    }

    public void setThreeCurrencyType(String threeCurrencyType) {
        this.threeCurrencyType = threeCurrencyType;
    }

    public String getThreePriceDisplay() {
        return threePriceDisplay;
    }

    public void setThreePriceDisplay(String threePriceDisplay) {
        this.threePriceDisplay = threePriceDisplay;
    }

    public JSONArray getTags() {
        return tags;
    }

    public void setTags(JSONArray tags) {
        this.tags = tags;
    }

    /**
     * Boxes the primitive field, so the result is never null and unboxes without a
     * NullPointerException.
     */
    public Boolean isCollected() {
        return collected;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    public boolean isHotSale() {
        return hotSale;
    }

    public void setHotSale(boolean hotSale) {
        this.hotSale = hotSale;
    }

    /**
     * Like isCollected, this boxes the primitive, so it never returns null.
     */
    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getHtmlUrl() {
        return htmlUrl;
    }

    public JSONArray getParamsArray() {
        return paramsArray;
    }

    public String getTime() {
        return time;
    }

    public String getRecommendState() {
        return recommendState;
    }
}
