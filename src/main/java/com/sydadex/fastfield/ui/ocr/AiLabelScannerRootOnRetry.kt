/*
 * Remembers a retry callback keyed on the view model; a new lambda is built only when it changes.
 */
package com.sydadex.fastfield.ui.ocr

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.sydadex.fastfield.viewmodels.AiLabelScannerViewModel

@Composable
internal fun AiLabelScannerRootOnRetry(viewModel: AiLabelScannerViewModel): () -> Unit =
    remember(viewModel) { { viewModel.onRetry() } }
