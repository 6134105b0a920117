package com.sydadex.fastfield.ui

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction

import com.sydadex.fastfield.model.DataTableColumnEditItem

import kotlinx.coroutines.flow.FlowCollector

/**
 * Starts a map search for [content] once a press on the location field is released.
 */
internal class DataTableLocationFieldPressCollector(
    private val doMapSearch: (record: DataTableColumnEditItem) -> Unit,
    private val content: DataTableColumnEditItem
) : FlowCollector<Interaction> {
    override suspend fun emit(interaction: Interaction) {
        // Only a Release starts the search, so a cancelled press does nothing. Each release starts
        // one search for the same content.
        if (interaction is PressInteraction.Release) {
            doMapSearch(content)
        }
    }
}
