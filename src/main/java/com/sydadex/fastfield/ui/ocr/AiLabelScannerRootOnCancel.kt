/*
 * Keeps one remembered cancel callback per view model, rebuilt only when a different view model
 * arrives.
 */
package com.sydadex.fastfield.ui.ocr

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.sydadex.fastfield.viewmodels.AiLabelScannerViewModel

@Composable
internal fun AiLabelScannerRootOnCancel(viewModel: AiLabelScannerViewModel): () -> Unit =
    remember(viewModel) { { viewModel.onCancel() } }
