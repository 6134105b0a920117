package com.sydadex.fastfield.ui.ocr

import androidx.compose.ui.focus.FocusRequester

import com.sydadex.fastfield.model.ocr.OCRScanState

// Moves focus to the requester only while the bottom sheet is visible.
internal fun requestFocusIfBottomSheetShown(
    state: OCRScanState,
    requester: FocusRequester
) {
    // When the sheet is hidden nothing happens, so repeated calls are harmless.
    if (state.showBottomSheet) {
        requester.requestFocus()
    }
}
