package com.sydadex.fastfield.ui.ocr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sydadex.fastfield.R
import com.sydadex.fastfield.enums.FieldType
import com.sydadex.fastfield.model.ocr.OCRFieldEditOptions
import com.sydadex.fastfield.model.ocr.OCRFieldMapping
import com.sydadex.fastfield.model.ocr.OCRScanResultLine
import com.sydadex.fastfield.ui.theme.buttonGray
import com.sydadex.fastfield.utility.OcrUtils

// Content of one mapping row: a settings button, the scanned text, an action
// button, and an optional hint line for non-text fields.
@Composable
private fun OCRMappingRowContent(
    modifier: Modifier = Modifier,
    editable: Boolean,
    mapping: OCRFieldMapping?,
    onAction: ((OCRFieldMapping?) -> Unit)?,
    line: OCRScanResultLine,
    options: OCRFieldEditOptions?,
    label: String,
    textColor: Color
) {
    // The caller's modifier is applied to the inner Row, not this Column, so it shapes only the
    // button row and never the hint line below it.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row (
            modifier = modifier,
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            /* Settings button */
            IconButton(
                modifier = Modifier.padding(4.dp),
                onClick = { onSettingsClick((onAction)!!, line, mapping) },
            ) {
                // The filled icon marks a row that already has find-and-replace or trim options;
                // either one is enough.
                val icon = if (options?.findAndReplaceOptions != null || options?.trimOptions != null) {
                    painterResource(R.drawable.settings_filled)
                } else {
                    painterResource(R.drawable.settings_outlined)
                }
                Icon(
                    painter = icon,
                    contentDescription = stringResource(id = R.string.settings),
                    tint = buttonGray
                )
            }
            Text(
                modifier = Modifier.weight(1f),
                text = options?.let {
                    // Shows the scanned text as it will be mapped: each transformation is applied
                    // only when its option is set, and with no options the raw line text is shown.
                    OcrUtils.getOcrSettingsReplacementText(
                        ocrText = line.text,
                        options = options,
                        includeTrimCharacters = options.trimOptions != null,
                        includeFindandReplace = options.findAndReplaceOptions != null
                    )
                } ?: line.text
            )

            /* Action button */
            Box(
                modifier = Modifier.padding(end = 6.dp).then(if (editable) Modifier.weight(1f) else Modifier),
                contentAlignment = Alignment.CenterEnd
            ) {
                // Editable rows get a filled edit button; other rows get a plain text button that
                // reports a skip. Every click handler asserts that onAction is non-null.
                if (editable) {
                    val colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(id = R.color.action_button),
                        contentColor = Color.White
                    )
                    Button(
                        modifier = Modifier.padding(horizontal = 4.dp),
                        colors = colors,
                        onClick = { onEditClick((onAction)!!, line, mapping) },
                    ) {
                        Text(label, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    }
                } else {
                    TextButton(
                        onClick = { onSkipClick((onAction)!!, line, mapping) }
                    ) {
                        Text(label, color = textColor, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        // The numeric hint appears only on editable rows whose mapping has a field type other than
        // single-line alpha entry. Rows with no mapping or no field type show no hint.
        if (editable && mapping?.fieldType != null && mapping.fieldType != FieldType.SINGLE_LINE_ENTRY_ALPHA) {
            /* Numeric OCR information label */
            Row(
                modifier = Modifier.padding(bottom = 8.dp, start = 35.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This icon and text are sized to sit under the scanned text, in line with the
                // settings button above.
                Icon(
                    modifier = Modifier.size(20.dp),
                    painter = painterResource(R.drawable.information_outline),
                    contentDescription = stringResource(id = R.string.info),
                    tint = buttonGray)
                Text(
                    modifier = Modifier.padding(horizontal = 4.dp),
                    text = stringResource(id = R.string.only_numeric_characters_will_be_mapped),
                    color = buttonGray,
                    fontSize = 11.sp
                )
            }
        }
    }
}
