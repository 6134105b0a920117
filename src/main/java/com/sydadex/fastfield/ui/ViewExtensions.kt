/*
 * Styles a text view as a check-in status badge by resolving a per-status color pair and tinting
 * its background, text and compound drawables.
 */
@file:JvmName("ViewExtensions")

package com.sydadex.fastfield.ui

import android.content.res.ColorStateList
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.sydadex.fastfield.R
import com.sydadex.fastfield.enums.UserCheckInStatus

/**
 * Applies background, text, and drawable tints for the given [status].
 */
fun TextView.setUserCheckInStatusStyle(status: UserCheckInStatus) {
    // A status added without a branch here makes this when expression fail to compile.
    val (bg, fg) = when (status) {
        UserCheckInStatus.CHECKED_OUT -> R.color.status_out_bg to R.color.status_out_fg
        UserCheckInStatus.CHECKED_IN -> R.color.status_in_bg to R.color.status_in_fg
        UserCheckInStatus.ON_BREAK -> R.color.status_break_bg to R.color.status_break_fg
    }

    val bgColor = ContextCompat.getColor(context, bg)
    val fgColor = ContextCompat.getColor(context, fg)

    backgroundTintList = ColorStateList.valueOf(bgColor)
    setTextColor(fgColor)
    // Compound drawables reuse the foreground color so icons match the text in every view state.
    TextViewCompat.setCompoundDrawableTintList(this, ColorStateList.valueOf(fgColor))
}
