package goodsdata;

import java.util.List;

/**
 * The big images of one spec value of a sku.
 */
public class SpecImages {
    private String skuId;
    private String specValueId;
    private List<String> images;

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public void setSpecValueId(String specValueId) {
        this.specValueId = specValueId;
    }

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }
}
