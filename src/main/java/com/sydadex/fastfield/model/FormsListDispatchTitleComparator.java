package com.sydadex.fastfield.model;

import java.util.Comparator;

/**
 * Orders form list entries by dispatch title, alphabetically, ignoring case.
 */
public class FormsListDispatchTitleComparator<T extends FormsListItem> implements Comparator<T> {

    @Override
    public int compare(T lhs, T rhs) {
        return text(lhs.getDispatchTitle()).compareToIgnoreCase(text(rhs.getDispatchTitle()));
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
