package com.sydadex.fastfield.model;

import java.util.Comparator;

/**
 * Orders form list entries by project name, alphabetically, ignoring case.
 */
public class FormsListProjectComparator<T extends FormsListItem> implements Comparator<T> {

    @Override
    public int compare(T lhs, T rhs) {
        return text(lhs.getProjectName()).compareToIgnoreCase(text(rhs.getProjectName()));
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
