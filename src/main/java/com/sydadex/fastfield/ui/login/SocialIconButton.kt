/*
 * Defines the fill and outline colors for the Google and Apple sign-in buttons, and a composable
 * that draws a provider icon inside a clickable 48 dp circle tagged for Pendo analytics. Callers
 * choose the fill, the border and the icon size, and the button only lays them out.
 */
package com.sydadex.fastfield.ui.login

import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import sdk.pendo.io.pendoTag

/** Fill and outline of the Google button; the Apple button is filled black with no outline. */
val googleButtonBackground = Color(0xFFFFFFFF)
/**
 * This is only a color, because the composable takes a BorderStroke, so callers must wrap it
 * themselves; a null border draws no outline.
 */
val googleButtonStroke = Color(0xFFDADCE0)
val appleButtonBackground = Color(0xFF000000)

/** Round button showing a provider's icon, used for the social sign-in choices. */
@Composable
fun SocialIconButton(
    @DrawableRes iconRes: Int,
    background: Color,
    border: BorderStroke?,
    iconSize: Dp,
    contentDescription: String,
    enabled: Boolean,
    onClick: () -> Unit,
    pendoTagValue: String,
) {
    // The button is always 48 dp whatever iconSize is, and CircleShape rounds both the fill and
    // the border; when enabled is false the Surface ignores clicks.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .size(48.dp)
            .pendoTag(pendoTagValue),
        enabled = enabled,
        shape = CircleShape,
        color = background,
        border = border,
    ) {
        // Surface does not center its content, so this Box puts the icon in the middle of the
        // circle.
        Box(contentAlignment = Alignment.Center) {
            Image(
                painter = painterResource(iconRes),
                contentDescription = contentDescription,
                modifier = Modifier.size(iconSize),
            )
        }
    }
}
