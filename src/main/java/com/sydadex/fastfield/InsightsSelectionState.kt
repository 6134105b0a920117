/*
 * Holds selection mode, selected and total counts and an analyzing flag as Compose state, so
 * composables that read them recompose when they change. Callers write through update and
 * setAnalyzing, and the fields stay internal for reading within the module.
 */
package com.sydadex.fastfield

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

/** Compose-observable selection and analysis state. */
class InsightsSelectionState {
    internal val selectionMode: MutableState<Boolean> = mutableStateOf(false)
    internal val selectedCount: MutableIntState = mutableIntStateOf(0)
    internal val totalCount: MutableIntState = mutableIntStateOf(0)
    internal val isAnalyzing: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Replaces the mode and both counts in one call and leaves the analyzing flag as it is.
     */
    fun update(isSelectionMode: Boolean, selected: Int, total: Int) {
        selectionMode.value = isSelectionMode
        selectedCount.intValue = selected
        totalCount.intValue = total
    }

    fun setAnalyzing(analyzing: Boolean) {
        isAnalyzing.value = analyzing
    }
}
