/*
 * Serves as a Predicate over FormDispatch objects whose test delegates to
 * LoadFormDispatchListingTask._lambda$onPostExecute$1. The and, negate and or methods combine
 * predicates through the Predicate$_CC default helpers.
 */
package com.sydadex.fastfield;

import com.sydadex.fastfield.fieldmodels.FormDispatch;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

public final class LibraryDetailFragment$LoadFormDispatchListingTask$$ExternalSyntheticLambda1 implements Predicate {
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
        // The argument must be a FormDispatch, or the cast throws ClassCastException.
        return LibraryDetailFragment.LoadFormDispatchListingTask._lambda$onPostExecute$1((FormDispatch) obj);
    }
}
