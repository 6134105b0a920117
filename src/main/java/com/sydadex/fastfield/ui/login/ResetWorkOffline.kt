package com.sydadex.fastfield.ui.login

import androidx.compose.runtime.MutableState

/**
 * Turns the work-offline toggle back off when work offline isn't available
 * but the toggle is still on, and reports the change.
 */
internal fun resetWorkOffline(
    workOfflineAvailable: Boolean,
    onWorkOfflineChanged: (Boolean) -> Unit,
    workOffline: MutableState<Boolean>,
) {
    // Only acts while the toggle is on, so repeated calls report the change once.
    if (!workOfflineAvailable && workOffline.value) {
        workOffline.value = false
        onWorkOfflineChanged(false)
    }
}
