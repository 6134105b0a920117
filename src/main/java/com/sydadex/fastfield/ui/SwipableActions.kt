/*
 * Draws a swipe-revealed edit action: a box in the editAction colour with a centred white icon
 * button that passes the given value back when tapped.
 */
package com.sydadex.fastfield.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Create
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.sydadex.fastfield.ui.theme.editAction

/**
 * T is never inspected; value only flows back through onEditClicked, and the caller's modifier
 * sets size and placement.
 */
@Composable
fun <T> SwipableEditAction(value: T, onEditClicked: (T) -> Unit, modifier: Modifier) {
    Box(
        modifier = modifier.background(editAction),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // fillMaxWidth widens the tap target to the column's width.
            IconButton(onClick = { onEditClicked(value) },
                modifier = Modifier.fillMaxWidth()
            ) {
                // A null contentDescription gives accessibility services no label to announce.
                Icon(imageVector = Icons.Default.Create, contentDescription = null, tint = Color.White)
            }
        }
    }
}
