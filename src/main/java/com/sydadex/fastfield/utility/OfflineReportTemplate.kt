/*
 * Pairs a template type with its ordered elements and a set of field keys.
 */
package com.sydadex.fastfield.utility

data class OfflineReportTemplate(
    val templateType: String,
    val elements: List<OfflineReportTemplateElement>,
    val fieldKeys: Set<String>
)
