/*
 * A single palette built from ARGB hex colors is exposed through a static composition local, whose
 * default applies wherever no value is provided.
 */
package com.sydadex.fastfield.ui.welcome

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// The dark palette and the composition local's default both reuse the light palette.
val lightWelcomeColors = WelcomeColors(
    background = Color(0xFF3C4858),
    onBackground = Color(0xFFF5F7FA),
    onBackgroundMuted = Color(0xFF9EABBD),
    accent = Color(0xFF029EEB),
    onAccent = Color(0xFFFFFFFF),
    secondaryBorder = Color(0x33FFFFFF),
    indicatorInactive = Color(0x4DFFFFFF),
)

/**
 * This is the same instance, not a copy, so choosing between light and dark yields identical
 * colors.
 */
val darkWelcomeColors = lightWelcomeColors

/**
 * A static local recomposes the entire provided subtree when its value changes rather than
 * tracking individual reads, which suits a palette that rarely changes.
 */
val LocalWelcomeColors: ProvidableCompositionLocal<WelcomeColors> = staticCompositionLocalOf { lightWelcomeColors }
