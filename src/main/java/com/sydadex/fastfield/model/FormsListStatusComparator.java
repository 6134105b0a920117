package com.sydadex.fastfield.model;

import java.util.Comparator;

/**
 * Orders form list entries by workflow status, alphabetically, ignoring case.
 */
public class FormsListStatusComparator<T extends FormsListItem> implements Comparator<T> {

    @Override
    public int compare(T lhs, T rhs) {
        return text(lhs.getWorkflowStatus()).compareToIgnoreCase(text(rhs.getWorkflowStatus()));
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
