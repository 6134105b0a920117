/*
 * Remembers a callback that passes a field key to onUnassignValue, reusing the same lambda until
 * the view model changes.
 */
package com.sydadex.fastfield.ui.ocr

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.sydadex.fastfield.viewmodels.AiLabelScannerViewModel

@Composable
internal fun AiLabelScannerRootOnUnassignValue(viewModel: AiLabelScannerViewModel): (String) -> Unit =
    remember(viewModel) { { key -> viewModel.onUnassignValue(key) } }
