package com.sydadex.fastfield.utility

import android.content.Context
import com.sydadex.fastfield.fieldmodels.Form
import java.io.File

/**
 * [OfflinePdfReportGenerator] for builds with no PDF SDK configured.
 * Always throws [OfflinePdfGenerationException].
 */
class StubOfflinePdfReportGenerator : OfflinePdfReportGenerator {

    @Throws(OfflinePdfGenerationException::class)
    override fun generate(context: Context, form: Form): File {
        // No file is ever produced; callers must catch this to handle offline PDF being
        // unavailable.
        throw OfflinePdfGenerationException(
            "Offline PDF generation is not available: no PDF SDK configured."
        )
    }
}
