/*
 * Holds one recognized OCR text line with its box coordinates, confidence and language, and can be
 * parcelled or serialized as JSON.
 */
package com.sydadex.fastfield.model.ocr

import android.os.Parcelable
import com.squareup.moshi.JsonClass
import kotlinx.parcelize.Parcelize
import java.util.UUID

/**
 * Leaving out id at construction gives each line a new random UUID string.
 */
@Parcelize
@JsonClass(generateAdapter = true)
data class OCRScanResultLine(val id: String = UUID.randomUUID().toString(),
                             val text: String,
                             val boundingBox: List<Float>,
                             val confidence: Float,
                             val language: String): Parcelable
