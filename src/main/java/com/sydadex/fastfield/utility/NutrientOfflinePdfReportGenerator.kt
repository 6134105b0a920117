/*
 * Implements OfflinePdfReportGenerator for the Nutrient path. Both generate overloads throw
 * OfflinePdfGenerationException with the same message and return no file.
 */
package com.sydadex.fastfield.utility

import android.content.Context
import com.sydadex.fastfield.fieldmodels.Form
import java.io.File

class NutrientOfflinePdfReportGenerator : OfflinePdfReportGenerator {
    override fun generate(context: Context, form: Form): File {
        throw OfflinePdfGenerationException("Nutrient SDK is not configured.")
    }

    internal fun generate(
        context: Context,
        form: Form,
        templateFile: File,
    ): File {
        throw OfflinePdfGenerationException("Nutrient SDK is not configured.")
    }
}
