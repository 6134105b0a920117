/*
 * Values a PDF template slot can receive: text, a checked mark, or an image.
 */
package com.sydadex.fastfield.utility

import java.io.File

sealed class OfflinePdfTemplateValue {
    data class Text(val value: String) : OfflinePdfTemplateValue()
    object Checked : OfflinePdfTemplateValue()
    data class Image(val file: File) : OfflinePdfTemplateValue()
}
