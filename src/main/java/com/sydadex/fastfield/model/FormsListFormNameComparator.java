package com.sydadex.fastfield.model;

import java.util.Comparator;

/**
 * Orders form list entries by form name, alphabetically, ignoring case.
 */
public class FormsListFormNameComparator<T extends FormsListItem> implements Comparator<T> {

    @Override
    public int compare(T lhs, T rhs) {
        return text(lhs.getFormName()).compareToIgnoreCase(text(rhs.getFormName()));
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
