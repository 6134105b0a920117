package com.sydadex.fastfield.ui.phone

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.sydadex.fastfield.R
import com.sydadex.fastfield.utility.PhoneNumberSupport

/**
 * Controller hosting [PhoneField] inside a [ComposeView] and exposing just
 * enough to read the entered number as E.164, check it and clear it.
 */
class PhoneEntryController(context: Context) {

    private val support: PhoneNumberSupport = PhoneNumberSupport.get(context)

    /**
     * Held in Compose state so that writes from reset() or from the field's callbacks recompose
     * the content set in install(). The region is only set here and by the picker callback.
     */
    private var region by mutableStateOf(support.defaultRegion(context))
    private var national by mutableStateOf("")

    /** Compose the phone field into [composeView]. */
    fun install(composeView: ComposeView) {
        composeView.setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = colorResource(R.color.navigation_bar_dark)
                )
            ) {
                // PhoneField holds no number itself. Every keystroke and region pick goes through
                // these lambdas, so currentE164() and isValid read the same values the field
                // shows.
                PhoneField(
                    region = region,
                    nationalNumber = national,
                    onNationalNumberChange = { national = it },
                    onRegionChange = { region = it },
                    support = support,
                    colors = defaultPhoneFieldColors(),
                    modifier = Modifier.padding(vertical = 4.dp)
                )
            }
        }
    }

    /** Current value in E.164 form; empty when the number does not parse. */
    fun currentE164(): String = support.toE164(region, national).orEmpty()

    /** True when the entered number parses as valid for the selected region. */
    val isValid: Boolean get() = national.isNotBlank() && support.isValid(region, national)

    /** Clear the number (country code is preserved). */
    fun reset() { national = "" }
}
