/*
 * Defines the app's Material 3 theme: FastFieldTheme picks a color scheme and wraps its content in
 * MaterialTheme with the shared Typography. Wallpaper-based dynamic colors win on Android 12 (API
 * 31, S) and later when dynamicColor is true. Otherwise the fixed light or dark scheme is chosen
 * by darkTheme.
 */
package com.sydadex.fastfield.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

val FastFieldBlue = Color(0xFF1565C0)
val FastFieldBlueLight = Color(0xFF90CAF9)
val FastFieldGray = Color(0xFF455A64)

/**
 * Only primary and secondary are set; every other color role keeps the Material 3 baseline value.
 */
private val LightColorScheme = lightColorScheme(
    primary = FastFieldBlue,
    secondary = FastFieldGray,
)

private val DarkColorScheme = darkColorScheme(
    primary = FastFieldBlueLight,
    secondary = FastFieldGray,
)

@Composable
fun FastFieldTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }
    MaterialTheme(colorScheme = colorScheme, typography = Typography, content = content)
}

/**
 * These colors belong to neither scheme, so wherever they are used they stay the same in dark mode
 * and with dynamic color.
 */
val editAction = Color(0xFF1976D2)
val buttonGray = Color(0xFF757575)
val gray300 = Color(0xFFE0E0E0)
