/*
 * Renders a clickable icon button on a coloured background, with a small icon stacked above an
 * optional caption in a centred column. The caller's modifier shapes only the outer button, and
 * taps go straight to onClick.
 */
package com.sydadex.fastfield.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ActionIconWithText(
    onClick: () -> Unit,
    backgroundColor: Color,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    tint: Color = Color.White,
    iconText: String? = null,
    iconTextColor: Color = Color.White
) {
    IconButton(
        modifier = modifier
            .background(backgroundColor),
        onClick = onClick
    ) {
       Column(
           verticalArrangement = Arrangement.Center,
           horizontalAlignment = Alignment.CenterHorizontally
       ) {
           // The padding sits outside the 16 dp size, so the icon takes 10+16+10 = 36 dp across
           // and 5+16+2 = 23 dp down.
           Icon(
               modifier = Modifier
                   .padding(top = 5.dp, bottom = 2.dp)
                   .padding(horizontal = 10.dp)
                   .size(16.dp),
               imageVector = icon,
               contentDescription = contentDescription,
               tint = tint
           )
           // A null iconText becomes an empty string, so a Text is still placed below the icon
           // either way.
           Text(text = (iconText ?: ""), color = iconTextColor, fontSize = 12.sp)
       }
    }
}
