/*
 * Derives distinct field names in first-seen order and a per-page grouping from the read fields.
 */
package com.sydadex.fastfield.utility

internal data class PdfAcroFormTemplate(
    val fields: List<PdfAcroFormField>
) {
    val fieldKeys: Set<String> = fields.mapTo(linkedSetOf()) { it.name }
    val fieldsByPage: Map<Int, List<PdfAcroFormField>> = fields.groupBy { it.pageIndex }
}
