/*
 * Serves as a Predicate that accepts exactly those FormDispatch objects reporting isGroupDispatch.
 * The and, negate and or methods combine predicates through the Predicate$_CC default helpers.
 */
package com.sydadex.fastfield;

import com.sydadex.fastfield.fieldmodels.FormDispatch;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

public final class LibraryDetailFragment$LoadFormDispatchListingTask$$ExternalSyntheticLambda2 implements Predicate {
    public Predicate and(Predicate predicate) {
        return Predicate$_CC.$default$and(this, predicate);
    }

    public Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    public Predicate or(Predicate predicate) {
        return Predicate$_CC.$default$or(this, predicate);
    }

    @Override
    public final boolean test(Object obj) {
        // Any element that is not a FormDispatch makes this cast throw ClassCastException.
        return ((FormDispatch) obj).isGroupDispatch();
    }
}
