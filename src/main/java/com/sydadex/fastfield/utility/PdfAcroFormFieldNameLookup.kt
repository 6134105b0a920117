/*
 * Answers per-widget questions from a map keyed by page and widget index, giving null or an empty
 * set when a widget has no entry.
 */
package com.sydadex.fastfield.utility

internal data class PdfAcroFormFieldNameLookup(
    val widgetsByReference: Map<PdfWidgetFieldReference, PdfResolvedWidgetInfo>
) {
    fun nameFor(pageIndex: Int, widgetIndex: Int): String? =
        widgetsByReference[PdfWidgetFieldReference(pageIndex, widgetIndex)]?.name

    fun onValuesFor(pageIndex: Int, widgetIndex: Int): Set<String> =
        widgetsByReference[PdfWidgetFieldReference(pageIndex, widgetIndex)]?.onValues ?: emptySet()

    /**
     * Scans every key on each call, so cost grows with the total widget count.
     */
    fun widgetCountForPage(pageIndex: Int): Int =
        widgetsByReference.keys.count { it.pageIndex == pageIndex }
}
