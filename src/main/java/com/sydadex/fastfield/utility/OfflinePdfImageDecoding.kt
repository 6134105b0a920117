/*
 * Converts PDF points to pixels at 200 dpi and truncates the result; for example, 116 points give
 * 322.
 */
package com.sydadex.fastfield.utility

private const val IMAGE_TARGET_DPI = 200f
private const val POINTS_PER_INCH = 72f

internal fun pointsToImagePixelBudget(points: Float): Int =
    (points * IMAGE_TARGET_DPI / POINTS_PER_INCH).toInt()
