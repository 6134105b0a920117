/*
 * Wraps one unmapped form field as a composable lambda that draws its fieldName as a full-width,
 * padded label in the high-emphasis text color.
 */
package com.sydadex.fastfield.ui.ocr

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sydadex.fastfield.R
import com.sydadex.fastfield.viewmodels.UnmappedFormField

internal class FieldPickerFieldLabel(
    private val field: UnmappedFormField
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The 12dp horizontal and 14dp vertical padding and 16sp size match the row text in
        // FieldPickerItemContent exactly.
        Text(
            text = this@FieldPickerFieldLabel.field.fieldName,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 14.dp),
            color = colorResource(R.color.textHighEmphasis),
            fontSize = 16.sp
        )
    }
}
