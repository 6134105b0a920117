package com.sydadex.fastfield.model;

import com.sydadex.fastfield.enums.Priority;

import java.util.Comparator;

/**
 * Orders form list entries by priority, None first and High last; no priority counts as None.
 */
public class FormsListPriorityComparator<T extends FormsListItem> implements Comparator<T> {

    @Override
    public int compare(T lhs, T rhs) {
        Priority lhsPriority = lhs.getPriority() == null ? Priority.NONE : lhs.getPriority();
        Priority rhsPriority = rhs.getPriority() == null ? Priority.NONE : rhs.getPriority();
        return lhsPriority.compareTo(rhsPriority);
    }
}
