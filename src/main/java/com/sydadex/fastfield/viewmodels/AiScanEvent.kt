/*
 * Two AI scan events: finishing, or falling back to offline OCR.
 */
package com.sydadex.fastfield.viewmodels

sealed interface AiScanEvent {
    data object Finish : AiScanEvent
    data object FallbackToOfflineOcr : AiScanEvent
}
