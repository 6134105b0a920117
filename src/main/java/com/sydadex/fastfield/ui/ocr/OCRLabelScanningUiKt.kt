package com.sydadex.fastfield.ui.ocr

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Surface
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.sydadex.fastfield.model.ocr.OCRScanResultAction
import com.sydadex.fastfield.model.ocr.OCRScanState

// Scan result bottom sheet; its content is only shown while the scan state asks for it.
@ExperimentalMaterial3Api
@Composable
fun ScanResultBottomSheet(
    state: OCRScanState,
    onAction: (OCRScanResultAction) -> Unit,
    modifier: Modifier = Modifier
) {
    // With skipPartiallyExpanded false, the sheet can rest at half height before fully expanding,
    // and remember keeps its state across recompositions.
    val scanSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)

    if (state.showBottomSheet) {
        Surface {
        }
    }

}
