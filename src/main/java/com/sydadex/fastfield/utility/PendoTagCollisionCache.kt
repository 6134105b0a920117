package com.sydadex.fastfield.utility

import android.view.View

import java.util.WeakHashMap

/** Simple memoization cache keyed weakly by views. Not thread-safe; use from the main thread. */
class PendoTagCollisionCache<T> {
    /**
     * Weak keys let a view and its cached value be collected once nothing else holds the view.
     */
    private val map = WeakHashMap<View, T>()
    fun put(view: View, value: T) { map[view] = value }
    fun get(view: View): T? = map[view]
}
