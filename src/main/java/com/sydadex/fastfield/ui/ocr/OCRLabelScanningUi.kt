package com.sydadex.fastfield.ui.ocr

import android.app.Activity
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sydadex.fastfield.model.ocr.OCRScanResultAction
import com.sydadex.fastfield.model.ocr.OCRScanState
import com.sydadex.fastfield.ui.theme.FastFieldTheme
import com.sydadex.fastfield.viewmodels.OCRLabelScannerViewModel
import kotlinx.coroutines.CoroutineScope

private const val tag = "OCRLabelScanningUi"

/**
 * Receives the [viewModel], then it passes only the state
 * and callback up to the [OCRFieldMapperScreen]
 */
@Composable
fun OCRFieldMapperScreenRoot(viewModel: OCRLabelScannerViewModel) {
    // If I want this to be a snapShotState it needs to know it's value type
    val state: OCRScanState = viewModel.state.collectAsStateWithLifecycle().value
    // The host must supply an Activity as the local context, or this cast throws.
    val context = LocalContext.current as Activity
    val onAction: (OCRScanResultAction) -> Unit = remember(context, viewModel)
    {
        {
            // Cancel finishes the activity, but the view model still receives every action, cancel
            // included.
            when (it) {
                is OCRScanResultAction.OnCancelClick -> context.finish()
                else -> Unit
            }
            viewModel.onAction(it)
        }
    }

    val snackbarHostState = remember { SnackbarHostState() }

    // When the snackbarmessage state changes, this will trigger and show the snack bar
    val snackBarEffect: suspend CoroutineScope.() -> Unit = remember(state, viewModel)
    {
        {
            state.snackBarMessage?.let {
                snackbarHostState.showSnackbar(message = it, duration = SnackbarDuration.Short)
                // Runs only after the snackbar is dismissed or times out; clearing lets the same
                // text show again later.
                viewModel.clearSnackBarMessage()
            }
        }
    }
    // The effect block restarts whenever the message changes, cancelling any snackbar still on
    // screen; a cancelled block never reaches the clear call.
    LaunchedEffect(state.snackBarMessage, snackBarEffect)

    OCRFieldMapperScreen(
        state = state,
        onAction = onAction,
        snackbarHostState = snackbarHostState,
    )
}

@Composable
private fun OCRFieldMapperScreen(
    state: OCRScanState,
    onAction: (OCRScanResultAction) -> Unit,
    snackbarHostState: SnackbarHostState,
) {
    FastFieldTheme {
        OCRFieldMapperScreenContent(
            onAction = onAction,
            state = state,
            snackbarHostState = snackbarHostState,
        )
    }
}
