package com.sydadex.fastfield.utility

// MARK: - Resolved widget field reference

internal data class PdfResolvedWidgetInfo(
    /** The field name assigned to this widget, if any. */
    val name: String?,
    /** Non-Off appearance state names of this widget.
     *  Empty by default. */
    val onValues: Set<String> = emptySet()
)
