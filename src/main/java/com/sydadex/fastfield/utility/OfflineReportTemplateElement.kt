/*
 * A template element: a heading with text, or a labelled row tied to a field key.
 */
package com.sydadex.fastfield.utility

sealed class OfflineReportTemplateElement {
    data class Heading(val text: String) : OfflineReportTemplateElement()
    data class Row(val label: String, val fieldKey: String) : OfflineReportTemplateElement()
}
