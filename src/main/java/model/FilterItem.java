package model;

/**
 * One option of a goods-list filter (a category, brand, country or storehouse): an id and a name.
 */
public class FilterItem {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
