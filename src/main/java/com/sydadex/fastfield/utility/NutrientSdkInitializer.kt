/*
 * ensureInitialized throws OfflinePdfGenerationException on every call, while initializeAsync
 * returns without any effect.
 */
package com.sydadex.fastfield.utility

import android.content.Context

object NutrientSdkInitializer {
    @JvmStatic
    fun ensureInitialized(context: Context) {
        throw OfflinePdfGenerationException("Nutrient SDK is not configured.")
    }

    @JvmStatic
    fun initializeAsync(context: Context) {
    }
}
