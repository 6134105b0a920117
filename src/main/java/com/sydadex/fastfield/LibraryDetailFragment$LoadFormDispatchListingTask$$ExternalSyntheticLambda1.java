package com.sydadex.fastfield;

import com.sydadex.fastfield.fieldmodels.FormDispatch;

import java.util.function.Predicate;

/**
 * Predicate whose test passes each FormDispatch to
 * LoadFormDispatchListingTask._lambda$onPostExecute$1; and, negate and or are built through
 * Predicate's defaults.
 */
public final class LibraryDetailFragment$LoadFormDispatchListingTask$$ExternalSyntheticLambda1 implements Predicate {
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
        return LibraryDetailFragment.LoadFormDispatchListingTask._lambda$onPostExecute$1((FormDispatch) obj);
    }
}
