package com.sydadex.fastfield.ui.login

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import com.sydadex.fastfield.R

/**
 * The login flow's color palette. Kept in one place so the login screens read their colors from
 * [LocalLoginColors] instead of resolving color resources at each call site.
 */
data class LoginColors(
    val background: Color,
    val fieldBackground: Color,
    val fieldBorder: Color,
    val accent: Color,
    val onAccent: Color,
    val onBackground: Color,
    val onBackgroundMuted: Color,
    val divider: Color,
    val link: Color,
)

/** Fallback palette used when [LocalLoginColors] is read without an enclosing [ProvideLoginColors]. */
val LocalLoginColors = staticCompositionLocalOf {
    /**
     * These are literal values, not read from color resources, so editing the resource colors
     * leaves this fallback palette unchanged.
     */
    LoginColors(
        background = Color(0xFF3C4858),
        fieldBackground = Color(0xFF3A4754),
        fieldBorder = Color(0xFF4C5867),
        accent = Color(0xFF029EEB),
        onAccent = Color(0xFFFFFFFF),
        onBackground = Color(0xFFF5F7FA),
        onBackgroundMuted = Color(0xFF9EABBD),
        divider = Color(0xFF3F4B59),
        link = Color(0xFF029EEB), // same as accent
    )
}

/**
 * Builds a [LoginColors] from color resources: the light palette when [whiteLabel] is set,
 * otherwise the default palette.
 */
@Composable
fun loginColors(whiteLabel: Boolean): LoginColors {
    return if (whiteLabel) {
        // In the white-label palette, divider reuses the field border resource and link reuses the
        // on-background resource, so changing either resource changes both roles.
        LoginColors(
            background = colorResource(R.color.login_light_background),
            fieldBackground = colorResource(R.color.login_light_field_background),
            fieldBorder = colorResource(R.color.login_light_field_border),
            accent = colorResource(R.color.login_button_default),
            onAccent = colorResource(R.color.login_on_accent),
            onBackground = colorResource(R.color.login_light_on_background),
            onBackgroundMuted = colorResource(R.color.login_light_on_background_muted),
            divider = colorResource(R.color.login_light_field_border),
            link = colorResource(R.color.login_light_on_background),
        )
    } else {
        // In the default palette, link reads the same resource as accent. onAccent uses one
        // resource in both palettes.
        LoginColors(
            background = colorResource(R.color.login_background),
            fieldBackground = colorResource(R.color.login_field_background),
            fieldBorder = colorResource(R.color.login_field_border),
            accent = colorResource(R.color.login_accent),
            onAccent = colorResource(R.color.login_on_accent),
            onBackground = colorResource(R.color.login_on_background),
            onBackgroundMuted = colorResource(R.color.login_on_background_muted),
            divider = colorResource(R.color.login_divider),
            link = colorResource(R.color.login_accent),
        )
    }
}

/** Provides [loginColors]' result via [LocalLoginColors] for the duration of [content],
 *  using the non-white-label palette when [whiteLabel] is omitted. */
@Composable
fun ProvideLoginColors(
    whiteLabel: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Because LocalLoginColors is a static composition local, providing a different palette
    // recomposes all of content, not only the places that read the colors.
    CompositionLocalProvider(LocalLoginColors provides loginColors(whiteLabel), content = content)
}
