package goodsdata;

/**
 * A product (sku) of a goods; only used as a list element type.
 */
public class ProductItem {
}
