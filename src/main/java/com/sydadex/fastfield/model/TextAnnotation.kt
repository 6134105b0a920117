package com.sydadex.fastfield.model

import android.graphics.PointF

// Floating text label on the page overlay.
// `snapshot()` returns a copy with its own PointF so later position edits don't leak into it.
data class TextAnnotation(
    val id: Long,
    var text: String = "",
    var position: PointF,
    var width: Float,
    var height: Float,
    var rotation: Float = 0f,
    var color: Int,
    var textSizeSp: Float = 18f,
) {
    /**
     * Data class copy() alone would share this mutable PointF; the remaining fields are immutable
     * values.
     */
    fun snapshot(): TextAnnotation = copy(position = PointF(position.x, position.y))
}
