package com.sydadex.fastfield.ui.phone

import androidx.compose.ui.graphics.Color

/** Colors for [PhoneField]. */
data class PhoneFieldColors(
    val container: Color,
    val border: Color,
    val focusedBorder: Color,
    val text: Color,
    val placeholder: Color,
    val cursor: Color,
    val icon: Color,
    val sheetBackground: Color,
    val sheetText: Color,
    val sheetMutedText: Color,
    val sheetDivider: Color,
)
