/*
 * Wraps a Kotlin function as a lifecycle Observer that passes each changed value to that function.
 */
package com.sydadex.fastfield

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class AssetRapidScanActivitySamAndroidxLifecycleObserver0<T>(
    private val function: (T) -> Unit
) : Observer<T>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(value: T) {
        function.invoke(value)
    }

    /**
     * Two wrappers are equal when they hold the same function, so a new wrapper of an already
     * registered function matches the registered one.
     */
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
