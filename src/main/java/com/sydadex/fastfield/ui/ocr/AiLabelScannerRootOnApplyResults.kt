/*
 * Remembers one lambda per view model that forwards to onApplyResults, so recomposition hands
 * children the same callback.
 */
package com.sydadex.fastfield.ui.ocr

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.sydadex.fastfield.viewmodels.AiLabelScannerViewModel

@Composable
internal fun AiLabelScannerRootOnApplyResults(viewModel: AiLabelScannerViewModel): () -> Unit =
    remember(viewModel) { { viewModel.onApplyResults() } }
