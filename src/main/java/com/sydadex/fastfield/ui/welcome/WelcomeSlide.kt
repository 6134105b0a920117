/*
 * Combines three Int values into one value with data-class equality.
 */
package com.sydadex.fastfield.ui.welcome

internal data class WelcomeSlide(
    val heroRes: Int,
    val titleRes: Int,
    val subtitleRes: Int,
)
