/*
 * Wraps a Material 3 alert dialog showing an optional icon, a title, body text and one confirm
 * button, with the caller supplying every string and both callbacks. A preview renders it with
 * sample text and a warning icon.
 */
package com.sydadex.fastfield.ui

import androidx.compose.foundation.background
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.sydadex.fastfield.R

/**
 * Neither callback hides the dialog by itself; it stays on screen until the caller stops composing
 * it, typically by clearing a visibility flag inside these callbacks.
 */
@Composable
fun AlertDialogDataTables(
    onDismissRequest: () -> Unit,
    onConfirmation: () -> Unit,
    confirmButtonText: String,
    dialogTitle: String,
    dialogText: String,
    iconPainter: Painter?,
    iconDescription: String?,
) {
    AlertDialog(
        modifier = Modifier.background(
            color = MaterialTheme.colorScheme.surfaceVariant,
            shape = MaterialTheme.shapes.medium
        ),
        icon = {
            iconPainter?.let {
                // When iconPainter is null the icon slot stays empty, and iconDescription is then
                // ignored.
                Icon(painter = it, contentDescription = iconDescription)
            }
        },
        title = {
            Text(dialogTitle)
        },
        text = {
            Text(dialogText)
        },
        onDismissRequest = { onDismissRequest() },
        confirmButton = {
            TextButton(
                onClick = { onConfirmation() }
            ) {
                Text(confirmButtonText)
            }
        },
        // No dismiss button is shown
        dismissButton = {}
    )
}

@Preview(showBackground = true)
@Composable
fun AlertDialogPreview() {
    // The icon and its description are resolved from app resources during composition.
    AlertDialogDataTables(
        onDismissRequest = {},
        onConfirmation = {},
        confirmButtonText = "OK",
        dialogTitle = "Oh My. An Alert!",
        dialogText = "Here's some kind of warning text about the alert.",
        iconPainter = painterResource(id = R.drawable.warning),
        iconDescription = stringResource(R.string.warning_uc)
    )
}
