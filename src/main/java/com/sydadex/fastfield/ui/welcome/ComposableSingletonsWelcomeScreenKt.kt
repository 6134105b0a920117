/*
 * Two top-level composable lambdas, each showing a localized string in 16sp semibold text; being
 * top-level values, each lambda is created once and the same instance is reused on every
 * recomposition.
 */
package com.sydadex.fastfield.ui.welcome

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.sydadex.fastfield.R

/**
 * The RowScope receiver lets this be passed directly as a Material button's content slot, which
 * uses that receiver type.
 */
internal val logInButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.log_in),
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold
    )
}

internal val signUpButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.sign_up),
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold
    )
}
