package model;

/**
 * A storehouse option of the goods-list filter.
 */
public class StorehouseItem extends FilterItem {
}
