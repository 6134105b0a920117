package com.sydadex.fastfield.utility

import android.graphics.Rect

/** A form widget that can actually appear as an AcroForm field on a PDF page. */
internal data class PdfAcroFormField(
    val name: String,
    val pageIndex: Int,
    val widgetIndex: Int,
    val widgetType: Int,
    val rect: Rect,
    val fontSize: Float,
    val multiLine: Boolean,
    val onValues: Set<String> = emptySet()
)
