package com.sydadex.fastfield.utility

/**
 * Structural identity of a widget: the page it lives on and its index
 * among that page's widgets.
 */
internal data class PdfWidgetFieldReference(val pageIndex: Int, val widgetIndex: Int)
