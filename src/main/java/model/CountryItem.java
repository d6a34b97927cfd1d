package model;

/**
 * A country option of the goods-list filter.
 */
public class CountryItem extends FilterItem {
}
