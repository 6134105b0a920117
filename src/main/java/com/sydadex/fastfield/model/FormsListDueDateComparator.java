package com.sydadex.fastfield.model;

import com.sydadex.fastfield.utility.Utilities;

import java.util.Comparator;

/**
 * Orders form list entries by due date, earliest first; entries without a due date come last.
 */
public class FormsListDueDateComparator<T extends FormsListItem> implements Comparator<T> {

    @Override
    public int compare(T lhs, T rhs) {
        boolean lhsBlank = Utilities.stringIsBlank(lhs.getDueDate());
        boolean rhsBlank = Utilities.stringIsBlank(rhs.getDueDate());
        if (lhsBlank || rhsBlank) {
            return Boolean.compare(lhsBlank, rhsBlank);
        }
        return Utilities.compareDateStrings(lhs.getDueDate(), rhs.getDueDate());
    }
}
