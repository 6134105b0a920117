package com.sydadex.fastfield;

import com.sydadex.fastfield.fieldmodels.FormDispatch;

import java.util.function.Predicate;

/**
 * Predicate that keeps only group dispatches; and, negate and or are Predicate's defaults.
 */
public final class LibraryDetailFragment$LoadFormDispatchListingTask$$ExternalSyntheticLambda2 implements Predicate {
    public Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    public Predicate negate() {
        return Predicate.super.negate();
    }

    public Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }

    @Override
    public final boolean test(Object obj) {
        // A non-FormDispatch argument throws ClassCastException.
        return ((FormDispatch) obj).isGroupDispatch();
    }
}
