/*
 * An immutable pair of strings compared by value. Either item may be null, and hashCode uses the
 * same two items, so pairs can serve as map or set keys.
 */
package com.sydadex.fastfield.model;

import java.util.Objects;

/**
 * Two strings kept together, equal when both items are equal.
 */
public class StringPair {

    public final String firstItem;
    public final String secondItem;

    public StringPair(String firstItem, String secondItem) {
        this.firstItem = firstItem;
        this.secondItem = secondItem;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StringPair)) return false;
        StringPair that = (StringPair) o;
        return Objects.equals(firstItem, that.firstItem) && Objects.equals(secondItem, that.secondItem);
    }

    @Override
    public int hashCode() {
        return Objects.hash(firstItem, secondItem);
    }
}
