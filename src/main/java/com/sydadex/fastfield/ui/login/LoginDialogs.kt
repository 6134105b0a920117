/*
 * Provides two dialogs shown over the login screen, both colored from a LoginColors that the
 * caller passes in. The loading dialog ignores back presses and outside taps, so it leaves only
 * when the caller stops composing it; the user's only way out is the optional Cancel. The
 * organization dialog keeps the chosen ID in one state that both the radio rows and the text field
 * write. Picking an option therefore fills the field, and editing the field moves the radio
 * selection. submitSocialOrgId trims that value and drops an empty one before handing it on.
 */
package com.sydadex.fastfield.ui.login

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.sydadex.fastfield.R

/**
 * Modal progress over the login screen: a spinner while [progress] is null, otherwise a bar at
 * [progress] (0..1). The Cancel button shows only when [onCancel] is given.
 */
@Composable
fun LoginLoadingDialog(
    colors: LoginColors,
    message: String,
    onCancel: Runnable?,
    progress: Float?,
) {
    // onDismissRequest does nothing and both dismiss paths are turned off, so the dialog stays
    // until the caller removes it.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    ) {
        Surface(shape = RoundedCornerShape(8.dp), color = colors.background) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A null progress selects the indeterminate spinner. Any value, including 0f,
                // switches to the determinate bar.
                if (progress == null) {
                    CircularProgressIndicator(color = colors.accent, modifier = Modifier.size(40.dp))
                } else {
                    // The bar fills in proportion to the value. For example, 0.25f fills a quarter
                    // of the width.
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxWidth(),
                        color = colors.accent,
                    )
                }
                // An empty message leaves out the Text entirely, so spacedBy adds no extra 16dp
                // gap for it.
                if (message.isNotEmpty()) {
                    Text(message, color = colors.onBackground)
                }
                // A null onCancel means the dialog shows no button at all.
                if (onCancel != null) {
                    TextButton(onClick = { onCancel.run() }) {
                        Text(stringResource(android.R.string.cancel), color = colors.link)
                    }
                }
            }
        }
    }
}

/**
 * Asks which organization a social sign-in should use: one of [options] or a typed org ID.
 * Log In hands the chosen ID to [onLogin]; Cancel and dismissal call [onCancel].
 */
@Composable
fun SocialOrgIdDialog(
    colors: LoginColors,
    options: List<OrgOption>,
    onLogin: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // Keyed on options: a new list resets the value to the first option's ID, or to empty when the
    // list is empty, and discards anything typed.
    val orgId = remember(options) { mutableStateOf(options.firstOrNull()?.orgId ?: "") }
    // The submit action gets onLogin and the MutableState itself, not a copy of the current
    // string.
    val submit = SocialOrgIdSubmitAction(onConfirm = onLogin, orgId = orgId)
    AlertDialog(
        onDismissRequest = onCancel,
        containerColor = colors.background,
        title = { Text(stringResource(R.string.login_choose_organization), color = colors.onBackground) },
        text = {
            Column {
                // Both the whole row and its radio button simply overwrite the shared org ID with
                // this option's ID.
                options.forEach { option ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { orgId.value = option.orgId },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A radio is selected only while the text exactly matches that option's
                        // ID. Any edit to the field, even an added trailing space, deselects every
                        // radio.
                        RadioButton(
                            selected = orgId.value == option.orgId,
                            onClick = { orgId.value = option.orgId },
                        )
                        Text(option.label, color = colors.onBackground)
                    }
                }
                OutlinedTextField(
                    value = orgId.value,
                    onValueChange = { orgId.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text(stringResource(R.string.organization_id)) },
                )
            }
        },
        confirmButton = {
            TextButton(onClick = submit, enabled = orgId.value.isNotBlank()) {
                Text(stringResource(R.string.log_in), color = colors.link)
            }
        },
        dismissButton = {
            TextButton(onClick = onCancel) {
                Text(stringResource(android.R.string.cancel), color = colors.link)
            }
        },
    )
}

/** Hands the trimmed org ID to [onConfirm]; an empty one is ignored. */
internal fun submitSocialOrgId(
    onConfirm: (String) -> Unit,
    orgId: MutableState<String>,
) {
    // Leading and trailing whitespace is dropped, so " acme " becomes "acme".
    val org = orgId.value.trim()
    // A value made only of whitespace trims to empty and returns here, so onConfirm never receives
    // an empty ID from this function.
    if (org.isEmpty()) return
    onConfirm(org)
}
