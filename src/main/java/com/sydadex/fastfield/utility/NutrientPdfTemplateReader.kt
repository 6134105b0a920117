/*
 * read throws OfflinePdfGenerationException on every call, so it never returns an
 * OfflineReportTemplate.
 */
package com.sydadex.fastfield.utility

import android.content.Context
import java.io.File

internal object NutrientPdfTemplateReader {
    fun read(
        context: Context,
        templateFile: File,
    ): OfflineReportTemplate {
        throw OfflinePdfGenerationException("Nutrient SDK is not configured.")
    }
}
