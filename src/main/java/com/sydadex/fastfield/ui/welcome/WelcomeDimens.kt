/*
 * Bundles sizing values into one immutable holder that mixes Dp lengths, plain Float factors and
 * TextUnit text sizes.
 */
package com.sydadex.fastfield.ui.welcome

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

internal data class WelcomeDimens(
    val contentMaxWidth: Dp,
    val logoWidthFraction: Float,
    val logoHeroGap: Dp,
    val heroWidthFraction: Float,
    val titleSize: TextUnit,
    val subtitleSize: TextUnit,
)
