/*
 * Stores the fixed pieces of the field selection screen's controls as shared composable lambdas.
 * These are an empty top app bar actions slot, plus an icon lambda and a text lambda for each of
 * previous, clear and next. All strings are resolved from resources during composition.
 */
package com.sydadex.fastfield.ui.ocr

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.sydadex.fastfield.R

/**
 * All seven lambdas are built together when the object initializes, and each field keeps that
 * instance until it is reassigned.
 */
internal object ComposableSingletonsOCRFieldSelectionUiKt {
    // Empty top app bar actions
    @JvmField var lambda1889039495: @Composable RowScope.() -> Unit = {
    }

    /**
     * The icon's description uses the previous string, while the text below uses the separate prev
     * string, so the spoken and visible labels can differ.
     */
    @JvmField var lambda988237782: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.arrow_left), stringResource(R.string.previous))
    }

    @JvmField var lambda914659245: @Composable () -> Unit = {
        Text(stringResource(R.string.prev))
    }

    /**
     * No tint or size is passed here, so Icon's defaults apply, unlike the camera icons, which
     * force white.
     */
    @JvmField var lambda107101779: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.clear), stringResource(R.string.clear))
    }

    @JvmField var lambda864923370: @Composable () -> Unit = {
        Text(stringResource(R.string.clear_selection))
    }

    @JvmField var lambda942270222: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.arrow_right), stringResource(R.string.next))
    }

    /**
     * The same next string serves as both this label and the next icon's description, unlike the
     * previous pair.
     */
    @JvmField var lambda1914295371: @Composable () -> Unit = {
        Text(stringResource(R.string.next))
    }
}
