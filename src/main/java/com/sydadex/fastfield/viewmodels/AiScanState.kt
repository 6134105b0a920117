/*
 * Holds AI scan state; defaults start on CAMERA with no results, assignments, dismissals or error
 * message, isRetryable true and appliedCount zero.
 */
package com.sydadex.fastfield.viewmodels

import com.sydadex.fastfield.network.AiVisionExtractResult

data class AiScanState(
    val screen: AiScanScreen = AiScanScreen.CAMERA,
    val allResults: List<AiVisionExtractResult> = emptyList(),
    val unmappedFormFields: List<UnmappedFormField> = emptyList(),
    val manualAssignments: Map<String, Int> = emptyMap(),
    val dismissedMappings: Set<String> = emptySet(),
    val errorMessage: String? = null,
    val isRetryable: Boolean = true,
    val appliedCount: Int = 0
)
