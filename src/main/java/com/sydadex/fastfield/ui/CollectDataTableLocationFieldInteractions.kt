package com.sydadex.fastfield.ui

import androidx.compose.foundation.interaction.MutableInteractionSource

import com.sydadex.fastfield.model.DataTableColumnEditItem

/**
 * Collects the location field's interactions and starts a map search on each released press.
 */
internal suspend fun collectDataTableLocationFieldInteractions(
    interactionSource: MutableInteractionSource,
    doMapSearch: (record: DataTableColumnEditItem) -> Unit,
    content: DataTableColumnEditItem
) {
    // Collecting interactions does not complete on its own. It suspends until the calling
    // coroutine is cancelled, so code after it never runs.
    interactionSource.interactions.collect(
        DataTableLocationFieldPressCollector(
            doMapSearch,
            content
        )
    )
}
