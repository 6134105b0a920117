/*
 * Describes a single fill action for a named PDF field: set its text, check or uncheck a checkbox,
 * or place an image file.
 */
package com.sydadex.fastfield.utility

import java.io.File

sealed class PdfFieldInstruction {
    data class SetText(val pdfFieldName: String, val value: String) : PdfFieldInstruction()
    data class SetCheckbox(val pdfFieldName: String, val checked: Boolean) : PdfFieldInstruction()
    data class PlaceImage(val pdfFieldName: String, val imageFile: File) : PdfFieldInstruction()
}
