package com.sydadex.fastfield.model;

import com.sydadex.fastfield.utility.Utilities;

import java.util.Comparator;

/**
 * Orders form list entries by created date, oldest first; dates that cannot be read compare equal.
 */
public class FormsListCreatedDateComparator<T extends FormsListItem> implements Comparator<T> {

    @Override
    public int compare(T lhs, T rhs) {
        return Utilities.compareDateStrings(lhs.getCreatedAt(), rhs.getCreatedAt());
    }
}
