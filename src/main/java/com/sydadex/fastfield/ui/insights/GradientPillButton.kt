/*
 * Draws a rounded call-to-action button whose visible surface is a left-to-right gradient behind
 * white label content, with an optional sparkle icon before the label and an optional chevron
 * after it. The caller's modifier is extended with a 48.dp minimum height and the given pendoTag,
 * so the tag always sits on the Button itself.
 */
package com.sydadex.fastfield.ui.insights

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sydadex.fastfield.R

import sdk.pendo.io.pendoTag

/**
 * Brush.horizontalGradient blends from GradientStart at the left edge to GradientEnd at the right
 * edge.
 */
private val GradientStart = Color(0xFF6366F1)
private val GradientEnd = Color(0xFF8B5CF6)

/**
 * Pill CTA with a horizontal indigo→violet gradient.
 */
@Composable
fun GradientPillButton(
    text: String,
    onClick: () -> Unit,
    pendoTag: String,
    modifier: Modifier = Modifier,
    showLeadingIcon: Boolean = true,
    showTrailingChevron: Boolean = true,
) {
    // Use a Button so the surface stays clickable; the gradient lives in a wrapping background.
    Button(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = 48.dp)
            .pendoTag(pendoTag),
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp),
    ) {
        // The Button's container is transparent and its content padding is zero, so this Row's
        // background is the only fill seen. It repeats the 48.dp minimum height and the 20.dp
        // corner shape so the gradient covers the full button and its corners match the button's
        // outline; the 16.dp/8.dp padding here replaces the Button's default padding.
        Row(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .background(
                    Brush.horizontalGradient(listOf(GradientStart, GradientEnd)),
                    RoundedCornerShape(20.dp),
                )
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon's contentDescription is null, so accessibility services announce only the
            // label text.
            if (showLeadingIcon) {
                Icon(
                    painter = painterResource(R.drawable.ic_sparkles_white),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = Color.White,
                )
            }
            Text(
                text = text,
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            // The chevron is a text glyph rather than a drawable, set at 16.sp so it appears
            // slightly larger than the 13.sp label.
            if (showTrailingChevron) {
                Text(
                    text = "›",
                    color = Color.White,
                    fontSize = 16.sp,
                )
            }
        }
    }
}
