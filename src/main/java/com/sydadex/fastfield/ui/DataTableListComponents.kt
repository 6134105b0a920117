/*
 * Two list building blocks: a search field whose text belongs to the caller, and a row that slides
 * its card left to show action buttons behind it. In the swipe row the card's offset is one
 * Animatable moved from two sides. The isRevealed parameter drives it through a keyed effect, and
 * the user's drag drives it through a gesture detector. The measured width of the actions row
 * limits how far the card can travel.
 */
package com.sydadex.fastfield.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.datasource.LoremIpsum
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.sydadex.fastfield.R
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Search field above the data table list; the query lives in the caller's state.
 */
@Composable
fun SearchBox(
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Controlled field: typed text appears only after the caller feeds the new query back in as
    // searchQuery.
    OutlinedTextField(
        value = searchQuery,
        onValueChange = onSearchQueryChange,
        placeholder = { Text(stringResource(R.string.search_text)) },
        leadingIcon = { Icon(painterResource(R.drawable.search), stringResource(R.string.search)) },
        trailingIcon = {
            if (searchQuery.isNotEmpty()) {
                // Shown only while there is text. Clearing uses the same callback with an empty
                // string, so the caller's state stays the one source of the query.
                IconButton(onClick = { onSearchQueryChange("") }) {
                    Icon(painterResource(R.drawable.clear), stringResource(R.string.clear))
                }
            }
        },
        singleLine = true,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp)
    )
}

/**
 * A row whose card slides left to reveal the actions behind it. Dragging past half of the actions'
 * width opens it (onExpanded), otherwise it springs back; isRevealed drives it from outside.
 */
@Composable
fun SwipeableItemWithActions(
    isRevealed: Boolean,
    actions: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    onExpanded: () -> Unit = {},
    onCollapsed: () -> Unit = {},
    card: @Composable () -> Unit
) {
    // Width of the actions row in pixels. It is 0 until the first measurement, and while it is 0
    // the card cannot move.
    var actionsWidth by remember { mutableFloatStateOf(0f) }
    // Card offset in pixels, from 0 when closed down to -actionsWidth when fully open.
    val offset = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()

    // Re-runs when isRevealed flips or the actions are measured again. The card therefore settles
    // at the right end even if the width arrives after isRevealed was set.
    LaunchedEffect(isRevealed, actionsWidth) {
        offset.animateTo(if (isRevealed) -actionsWidth else 0f)
    }

    // The box height follows its children's minimum intrinsic height. The card box is drawn after
    // the actions row, so it covers the actions until it slides.
    Box(modifier = modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
        Row(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .onSizeChanged { actionsWidth = it.width.toFloat() },
            verticalAlignment = Alignment.CenterVertically
        ) {
            actions()
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offset.value.roundToInt(), 0) }
                .pointerInput(actionsWidth) {
                    // pointerInput is keyed on actionsWidth, so the detector restarts when the
                    // width changes and the clamp and threshold use the new value.
                    detectHorizontalDragGestures(
                        onHorizontalDrag = { _, dragAmount ->
                            scope.launch {
                                // Clamped to [-actionsWidth, 0], so the card only moves left and
                                // never past the actions. snapTo follows the finger without
                                // animation.
                                offset.snapTo((offset.value + dragAmount).coerceIn(-actionsWidth, 0f))
                            }
                        },
                        onDragEnd = {
                            if (offset.value <= -actionsWidth / 2f) {
                                // Example with actions 160 px wide: releasing at -90 is at or past
                                // -80, so the card opens. Releasing at -70 springs it back.
                                scope.launch { offset.animateTo(-actionsWidth) }
                                // Called at every drag end past the threshold, even when the row
                                // was already open. onCollapsed behaves the same way on the other
                                // side.
                                onExpanded()
                            } else {
                                scope.launch { offset.animateTo(0f) }
                                onCollapsed()
                            }
                        }
                    )
                }
        ) {
            card()
        }
    }
}

// MARK: Preview texts

class LoremIpsum1Word : LoremIpsum(1)

/**
 * Preview parameter providers that supply placeholder text of one and five words.
 */
class LoremIpsum5Words : LoremIpsum(5)
