/*
 * Remembers a two-argument callback per view model that passes a field key and an index straight
 * to onAssignValue.
 */
package com.sydadex.fastfield.ui.ocr

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.sydadex.fastfield.viewmodels.AiLabelScannerViewModel

@Composable
internal fun AiLabelScannerRootOnAssignValue(viewModel: AiLabelScannerViewModel): (String, Int) -> Unit =
    remember(viewModel) { { key, idx -> viewModel.onAssignValue(key, idx) } }
