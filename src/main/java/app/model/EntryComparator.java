/*
 * Orders Brand entries by their sort letters: "@" comes before everything, "#" after everything,
 * and all other letters by String.compareTo. compare casts both arguments to Brand, so any other
 * type throws.
 */
package app.model;

import goodsdata.Brand;

import java.util.Comparator;

public class EntryComparator implements Comparator {


    public EntryComparator() {

    }

    @Override
    public int compare(Object o1, Object o2) {
        Brand map1 = (Brand) o1;
        Brand map2 = (Brand) o2;

        return compareKeys(map1, map2);
    }


    // "@" entries sort first, "#" entries sort last, the rest alphabetically
    public int compareKeys(Brand map1, Brand map2) {

        // Ties are checked first, so "@" against "@" gives 0 instead of -1.
        if (map1.getSortLetters().equals(map2.getSortLetters())) {
            return 0;
        }
        if (map1.getSortLetters().equals("@") || map2.getSortLetters().equals("#")) {
            return -1;
        } else if (map1.getSortLetters().equals("#") || map2.getSortLetters().equals("@")) {
            return 1;
        }
        return map1.getSortLetters().compareTo(map2.getSortLetters());
    }
}
