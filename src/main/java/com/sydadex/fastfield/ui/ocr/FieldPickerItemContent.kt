/*
 * Draws one row of the field picker list: a clickable transparent surface holding the field's
 * name, followed by a divider. It is an operator extension on LazyItemScope, so an instance can be
 * called with an index inside a lazy list item, with the list and the selection callback captured
 * at construction.
 */
package com.sydadex.fastfield.ui.ocr

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sydadex.fastfield.R
import com.sydadex.fastfield.viewmodels.UnmappedFormField

internal class FieldPickerItemContent(
    private val items: List<UnmappedFormField>,
    private val onFieldSelected: (String) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Reads by position, so index must lie within items; an index past the end throws.
        val field: UnmappedFormField = items[index]
        // A click reports the field's fieldKey, not its display name, to the caller.
        Surface(
            onClick = {
                onFieldSelected(field.fieldKey)
            },
            shape = MaterialTheme.shapes.small,
            color = Color.Transparent
        ) {
            Text(
                text = field.fieldName,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 14.dp),
                color = colorResource(R.color.textHighEmphasis),
                fontSize = 16.sp
            )
        }
        // Drawn after every row, the last one included.
        HorizontalDivider(color = colorResource(R.color.lighterGray))
    }
}
