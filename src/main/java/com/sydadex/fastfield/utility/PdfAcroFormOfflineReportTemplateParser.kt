/*
 * Turns a PDF file into an offline report template with one row per distinct AcroForm field name,
 * passing that name as both row arguments.
 */
package com.sydadex.fastfield.utility

import java.io.File

/**
 * The template reader rejects devices below this SDK level.
 */
const val PDF_FORM_MIN_API = 35

internal class PdfAcroFormOfflineReportTemplateParser {
    fun parse(templateFile: File): OfflineReportTemplate {
        val formTemplate = PdfAcroFormTemplateReader.read(templateFile)
        // A form whose widgets all lack names ends here.
        if (formTemplate.fieldKeys.isEmpty()) {
            throw OfflinePdfGenerationException("PDF template does not contain readable AcroForm field names.")
        }
        return OfflineReportTemplate(
            "PDF_ACROFORM",
            formTemplate.fieldKeys.map { placeholder -> OfflineReportTemplateElement.Row(placeholder, placeholder) },
            formTemplate.fieldKeys
        )
    }
}
