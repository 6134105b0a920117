/*
 * Remembers a key-taking callback that forwards to onDismissMapping; the same instance survives
 * recomposition until the view model changes.
 */
package com.sydadex.fastfield.ui.ocr

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.sydadex.fastfield.viewmodels.AiLabelScannerViewModel

@Composable
internal fun AiLabelScannerRootOnDismissMapping(viewModel: AiLabelScannerViewModel): (String) -> Unit =
    remember(viewModel) { { key -> viewModel.onDismissMapping(key) } }
