package com.sydadex.fastfield.model;

/**
 * The sort saved for a main-menu list: the sort menu item id and the direction.
 */
public class MenuSortChoice {

    private final int sortItem;
    private final boolean ascending;

    public MenuSortChoice(int sortItem, boolean ascending) {
        this.sortItem = sortItem;
        this.ascending = ascending;
    }

    public int getSortItem() { return sortItem; }

    public boolean isAscending() { return ascending; }
}
