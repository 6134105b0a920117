/*
 * Groups seven colors into one immutable value, so a whole palette can be passed or provided
 * together.
 */
package com.sydadex.fastfield.ui.welcome

import androidx.compose.ui.graphics.Color

data class WelcomeColors(
    val background: Color,
    val onBackground: Color,
    val onBackgroundMuted: Color,
    val accent: Color,
    val onAccent: Color,
    val secondaryBorder: Color,
    val indicatorInactive: Color,
)
