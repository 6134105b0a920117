/*
 * Holds one AI finding about a photo, read from JSON through Moshi and passed between Android
 * components as a Parcelable, and turns it into a single note string.
 */
package com.sydadex.fastfield.network

import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlinx.parcelize.Parcelize

@Parcelize
@JsonClass(generateAdapter = true)
data class AiPhotoFinding(
    @Json(name = "id")               val id: String? = null,
    @Json(name = "title")            val title: String? = null,
    @Json(name = "description")      val description: String? = null,
    @Json(name = "severity")         val severity: String? = null,
    @Json(name = "confidence")       val confidence: Double? = null,
    @Json(name = "correctiveAction") val correctiveAction: String? = null,
    @Json(name = "category")         val category: String? = null,
    @Json(name = "hazardType")       val hazardType: String? = null,
    @Json(name = "plainTextResult")  val plainTextResult: String? = null
) : Parcelable {

    fun toNoteText(): String {
        // Multiplies by 100 and truncates, so 0.874 gives " (87% confidence)"; a null confidence
        // adds nothing.
        val confText = confidence?.let { " (${(it * 100).toInt()}% confidence)" } ?: ""
        // A non-blank plain-text result takes priority over the structured fields.
        return if (!plainTextResult.isNullOrBlank()) {
            "[AI] $plainTextResult$confText"
        } else {
            val sevTag = if (!severity.isNullOrBlank()) " - $severity" else ""
            // A missing title or description becomes empty, so severity High, title Ladder and no
            // description give "[AI - High] Ladder: ".
            val line = "[AI$sevTag] ${title ?: ""}: ${description ?: ""}$confText"
            if (!correctiveAction.isNullOrBlank()) "$line\n\n  Action: $correctiveAction" else line
        }
    }
}
