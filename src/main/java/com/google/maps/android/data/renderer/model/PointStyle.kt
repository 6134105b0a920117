/*
 * Holds how a point marker is drawn, defaulting to black, anchored at its bottom centre.
 */
package com.google.maps.android.data.renderer.model

import android.graphics.Color

data class PointStyle(
    val color: Int = Color.BLACK,
    val iconUrl: String? = null,
    val heading: Float? = null,
    val anchorU: Float = 0.5f,
    val anchorV: Float = 1.0f,
    val scale: Float = 1.0f
) : Style
