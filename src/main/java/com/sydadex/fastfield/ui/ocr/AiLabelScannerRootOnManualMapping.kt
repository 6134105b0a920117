/*
 * Caches, per view model, a no-argument callback that calls onManualMapping, so child composables
 * get a stable reference.
 */
package com.sydadex.fastfield.ui.ocr

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.sydadex.fastfield.viewmodels.AiLabelScannerViewModel

@Composable
internal fun AiLabelScannerRootOnManualMapping(viewModel: AiLabelScannerViewModel): () -> Unit =
    remember(viewModel) { { viewModel.onManualMapping() } }
