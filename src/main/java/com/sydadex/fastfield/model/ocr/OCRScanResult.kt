package com.sydadex.fastfield.model.ocr

/**
 * Represents the result data from an OCR scan.
 * Contains a list of recognized text lines.
 */
data class OCRScanResult(
    val textLines: List<OCRScanResultLine>
)
