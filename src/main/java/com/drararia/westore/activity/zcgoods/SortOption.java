/*
 * A sort-menu entry holding a display name and a selected flag; the flag starts false unless the
 * two-argument constructor sets it, and PopupSortAdapter reads both to draw a row.
 */
package com.drararia.westore.activity.zcgoods;

public class SortOption {

    private String name;
    private boolean selected = false;


    public SortOption() {

    }

    public SortOption(String name) {
        this.name = name;
    }

    public SortOption(String name, boolean selected) {
        this.name = name;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
