package model;

/**
 * A category option of the goods-list filter.
 */
public class CategoryItem extends FilterItem {
}
