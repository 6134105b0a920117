package com.sydadex.fastfield.ui.ocr

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.sydadex.fastfield.R
import com.sydadex.fastfield.model.ocr.OCRScanResultAction

// Shows an OCR scan result in an alert dialog with an icon, a title, a message
// and a confirm and a dismiss button, each reporting its action to onAction.

@Composable
fun OCRScanAlertDialog(
    onAction: (OCRScanResultAction) -> Unit,
    titleText: String,
    mainText: String,
    iconPainter: Painter,
    iconContentDescription: String,
    confirmButtonText: String,
    dismissButtonText: String,
    confirmButtonAction: OCRScanResultAction,
    dismissButtonAction: OCRScanResultAction
) {
    // Back presses and taps outside the dialog call onDismissRequest, which reports
    // dismissButtonAction, so they count the same as the dismiss button. The dialog does not hide
    // itself: it stays on screen until the caller stops composing it in response to onAction.
    AlertDialog(
        onDismissRequest = {
            onAction(dismissButtonAction)
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onAction(confirmButtonAction)
                },
                colors = ButtonDefaults.textButtonColors(
                    contentColor = colorResource(id = R.color.buttonRed)
                )
            ) {
                // The label has no color of its own, so it takes the TextButton's contentColor,
                // R.color.buttonRed, rather than a theme color.
                Text(
                    text = confirmButtonText
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    onAction(dismissButtonAction)
                },
                colors = ButtonDefaults.textButtonColors(
                    contentColor = colorResource(id = R.color.navigation_bar)
                )
            ) {
                // This label likewise takes its color from the TextButton, here
                // R.color.navigation_bar.
                Text(
                    text = dismissButtonText
                )
            }
        },
        icon = {
            Icon(
                painter = iconPainter,
                contentDescription = iconContentDescription,
                tint = AlertDialogDefaults.iconContentColor
            )
        },
        title = {
            Text(
                text = titleText,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge
            )
        },
        text = {
            Text(
                text = mainText,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    )
}
