package com.sydadex.fastfield.model;

import com.sydadex.fastfield.utility.Utilities;

import java.util.Comparator;

/**
 * Orders form list entries by updated date, oldest first; dates that cannot be read compare equal.
 */
public class FormsListUpdatedDateComparator<T extends FormsListItem> implements Comparator<T> {

    @Override
    public int compare(T lhs, T rhs) {
        return Utilities.compareDateStrings(lhs.getUpdatedAt(), rhs.getUpdatedAt());
    }
}
