/*
 * Remembers a callback that hands captured image bytes to onImageCaptured, keeping one instance
 * per view model across recompositions.
 */
package com.sydadex.fastfield.ui.ocr

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.sydadex.fastfield.viewmodels.AiLabelScannerViewModel

@Composable
internal fun AiLabelScannerRootOnImageCaptured(viewModel: AiLabelScannerViewModel): (ByteArray) -> Unit =
    remember(viewModel) { { img -> viewModel.onImageCaptured(img) } }
