/*
 * Holds an app-wide coroutine scope whose SupervisorJob lets its children fail independently.
 */
package com.sydadex.fastfield

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

open class App : Application() {
    val applicationScope = CoroutineScope(SupervisorJob())
}
