/*
 * Builds Compose content inside ComposeView hosts for the photo multi-listing screen and bridges
 * AiPhotoInsightsManager state to view-based callers. The header and selection bar read delegated
 * properties of a shared InsightsSelectionState, so updating that object from the host recomposes
 * both views. The banner and the observer instead follow the manager's analysisStates StateFlow,
 * whose map is keyed by field key and photo index. Host callbacks are passed in and invoked from
 * the Compose UI.
 */
package com.sydadex.fastfield

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.sydadex.fastfield.ui.insights.AiInsightsBanner
import com.sydadex.fastfield.ui.insights.AiInsightsHeader
import com.sydadex.fastfield.ui.insights.AiInsightsSelectionBar
import com.sydadex.fastfield.ui.theme.FastFieldTheme
import com.sydadex.fastfield.viewmodels.AiPhotoInsightsManager
import kotlinx.coroutines.launch

/**
 * Interop helpers that configure Compose ComposeView instances for the photo multi-listing
 * screen.
 */

fun createInsightsSelectionState(): InsightsSelectionState = InsightsSelectionState()

/**
 * isOffline is captured as a plain value, so a change in connectivity shows only after this
 * function is called again.
 */
fun setupInsightsHeader(
    composeView: ComposeView,
    state: InsightsSelectionState,
    isOffline: Boolean,
    onSelectPhotosClick: () -> Unit,
    onSelectAllClick: () -> Unit
) {
    // setContent replaces whatever this view showed before, so repeated calls rebind rather than
    // stack content.
    composeView.setContent {
        val selectionMode by state.selectionMode
        val selectedCount by state.selectedCount
        val totalCount by state.totalCount
        val isAnalyzing by state.isAnalyzing

        FastFieldTheme {
            AiInsightsHeader(
                selectionMode = selectionMode,
                isAnalyzing = isAnalyzing,
                isOffline = isOffline,
                selectedCount = selectedCount,
                totalCount = totalCount,
                onSelectPhotosClick = onSelectPhotosClick,
                onSelectAllClick = onSelectAllClick
            )
        }
    }
}

fun setupSelectionBar(
    composeView: ComposeView,
    state: InsightsSelectionState,
    onCancel: () -> Unit,
    onAnalyze: () -> Unit
) {
    // Only selectedCount is read here, so this bar recomposes on count changes but not on
    // selection mode or analysis changes.
    composeView.setContent {
        val selectedCount by state.selectedCount
        FastFieldTheme {
            AiInsightsSelectionBar(
                selectedCount = selectedCount,
                onCancel = onCancel,
                onAnalyze = onAnalyze,
                modifier = Modifier
            )
        }
    }
}

/**
 * The six-argument overload below passes null for onAutoOpenFindings, so callers using it never
 * get auto-opening.
 */
fun setupInsightsBanner(
    composeView: ComposeView,
    fieldKey: String,
    photoIndex: Int,
    isOffline: Boolean,
    onAnalyze: Runnable,
    onViewFindings: Runnable,
    onAutoOpenFindings: Runnable? = null
) {
    // Reset this photo's state if it was stopped by an exceeded quota
    AiPhotoInsightsManager.resetIfQuotaExceeded(fieldKey, photoIndex)

    composeView.setContent {
        // Each emission is the whole map; looking up this photo's PhotoKey yields null when it has
        // no entry, which gives a null status and zero counts.
        val stateMap by AiPhotoInsightsManager.analysisStates.collectAsState()
        val key = AiPhotoInsightsManager.PhotoKey(fieldKey, photoIndex)
        val state = stateMap[key]
        val status = state?.status
        val findingCount = state?.findings?.size ?: 0
        val addedCount = state?.addedToNotesCount ?: 0

        // Detect ANALYZING → INSIGHTS_READY transition AND auto-open findings.
        // `findingCount > 0` ensures we only open the findings when there's actually
        // something to show.
        val prevStatus = remember { mutableStateOf(status) }
        // prevStatus is remembered, so it survives recomposition and starts at the first status
        // seen. Example: ANALYZING, then INSIGHTS_READY with 3 findings, opens the findings once;
        // a banner first composed already at INSIGHTS_READY never auto-opens, and a later
        // finding-count change while ready does not reopen.
        LaunchedEffect(status, findingCount) {
            if (
                status == AiPhotoInsightsManager.PhotoStatus.INSIGHTS_READY &&
                prevStatus.value == AiPhotoInsightsManager.PhotoStatus.ANALYZING &&
                findingCount > 0
            ) {
                onAutoOpenFindings?.run()
            }
            // Recording the status after the check makes the next run compare against this one.
            prevStatus.value = status
        }

        FastFieldTheme {
            AiInsightsBanner(
                status = status,
                findingsCount = findingCount,
                addedToNotesCount = addedCount,
                isOffline = isOffline,
                failureReason = state?.failureReason,
                onAnalyze = { onAnalyze.run() },
                onViewFindings = { onViewFindings.run() }
            )
        }
    }
}

/** Overload without auto-open support. */
fun setupInsightsBanner(
    composeView: ComposeView,
    fieldKey: String,
    photoIndex: Int,
    isOffline: Boolean,
    onAnalyze: Runnable,
    onViewFindings: Runnable
) = setupInsightsBanner(composeView, fieldKey, photoIndex, isOffline, onAnalyze, onViewFindings, null)

/**
 * Collects the analysisStates flow while the lifecycle is at least STARTED and forwards
 * only the entries belonging to [fieldKey].
 */
fun observeAnalysisStates(
    lifecycleOwner: LifecycleOwner,
    fieldKey: String,
    onStatesChanged: (Map<AiPhotoInsightsManager.PhotoKey, AiPhotoInsightsManager.PhotoAnalysisState>) -> Unit
) {
    // The coroutine lives in lifecycleScope, and repeatOnLifecycle cancels collection below
    // STARTED and restarts it on return, when the StateFlow redelivers its current map.
    lifecycleOwner.lifecycleScope.launch {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            AiPhotoInsightsManager.analysisStates.collect { stateMap ->
                val filtered = stateMap.filterKeys { it.fieldKey == fieldKey }
                onStatesChanged(filtered)
            }
        }
    }
}
