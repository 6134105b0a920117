package com.sydadex.fastfield.ui.formpublished

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.sydadex.fastfield.R

// ──────────────────────────────────────────────────────────────
// Shared composable lambdas for the screen and its preview
// ──────────────────────────────────────────────────────────────

object ComposableSingletonsFormPublishedScreenKt {
    // Back navigation icon
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_chevron_left),
            stringResource(R.string.go_back),
            tint = Color.White
        )
    }

    // Label of the "back to main menu" button
    internal val backToMainMenuLabel: @Composable RowScope.() -> Unit = {
        val label = stringResource(R.string.back_to_main_menu)
        Text(label, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }

    // Preview content with sample data
    internal val preview: @Composable () -> Unit = {
        FormPublishedScreen("Site Safety Inspection", 1, false, {}, {}, {})
    }
}
