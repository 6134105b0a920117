package com.sydadex.fastfield.ui

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows the date picker once a press on the date/time field is released.
 */
internal class DataTableDateTimeFieldPressCollector(
    private val showDatePicker: MutableState<Boolean>
) : FlowCollector<Interaction> {
    /**
     * Only a Release opens the picker. Press and Cancel are ignored, so a cancelled press never
     * shows it.
     */
    override suspend fun emit(interaction: Interaction) {
        if (interaction is PressInteraction.Release) {
            showDatePicker.value = true
        }
    }
}
