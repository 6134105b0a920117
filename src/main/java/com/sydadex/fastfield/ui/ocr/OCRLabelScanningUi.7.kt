package com.sydadex.fastfield.ui.ocr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sydadex.fastfield.R
import com.sydadex.fastfield.model.ocr.OCRScanResultAction
import com.sydadex.fastfield.model.ocr.OCRScanState

/**
 * Holds no name or visibility state of its own. Dismissal, edits, clearing and saving all go out
 * through onAction, and scanState drives what is shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScanResultBottomSheet(
    onAction: (OCRScanResultAction) -> Unit,
    modifier: Modifier,
    sheetState: SheetState,
    scanState: OCRScanState
) {

    /* Scan result bottom sheet */
    ModalBottomSheet(
        onDismissRequest = { onAction(OCRScanResultAction.OnDismissBottomSheet) },
        modifier = modifier,
        sheetState = sheetState
    ) {

        /* `template_name` */
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The title is centered because the text fills the row's width.
            Text(
                text = stringResource(R.string.template_name),
                modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 8.dp),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge
            )
        }

        /* `what_should_we_call_mappings` */
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = stringResource(R.string.what_should_we_call_mappings),
                modifier = Modifier.fillMaxWidth().padding(top=10.dp, start = 10.dp, end = 10.dp),
                textAlign = TextAlign.Start,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        /* Mapping name input */
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {

            // Focus the name field whenever the sheet visibility changes
            val requester = remember { FocusRequester() }
            val showBottomSheet = scanState.showBottomSheet

            LaunchedEffect(showBottomSheet) {
                // Null counts as hidden. The effect restarts only when the value changes, so focus
                // is requested once each time the sheet turns shown; staying true across
                // recompositions does not request it again, and turning false does nothing.
                if (showBottomSheet == true) {
                    requester.requestFocus()
                }
            }

            // The field shows only what comes back in scanState. Each edit, including selection
            // changes, is sent out as a whole TextFieldValue, so typing appears only once the
            // handler stores it. A null value shows as an empty field.
            OutlinedTextField(
                value = scanState.bottomSheetMappingNameValue ?: TextFieldValue(""),
                onValueChange = { onAction(OCRScanResultAction.OnBottomSheetTemplateNameChange(it)) },
                label = { Text(stringResource(R.string.symbol_name)) },
                placeholder = { Text(stringResource(R.string.enter_symbol_name))},
                trailingIcon = {
                    if (!scanState.bottomSheetMappingNameValue?.text.isNullOrEmpty()) {
                        // Shown for any non-empty text, including whitespace-only text that still
                        // leaves Save disabled, since this check does not trim.
                        IconButton(onClick = { onAction(OCRScanResultAction.OnClearBottomSheetTemplateName) }) {
                            Icon(Icons.Default.Clear, contentDescription = "Clear")
                        }
                    }
                },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(requester)
                    .padding(start = 10.dp, end = 10.dp, top = 6.dp)
            )
        }

        /* Template save button */
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // Names are trimmed first, so whitespace-only input keeps Save disabled: "  " becomes
            // "" and is disabled, while " A " becomes "A" and is enabled. A null value gives
            // false.
            val enabled = scanState.bottomSheetMappingNameValue?.text?.trim()?.isNotEmpty() == true
            Button(
                onClick = { onAction(OCRScanResultAction.OnBottomSheetTemplateSaveClick) },
                modifier = Modifier.padding(start = 10.dp, end = 10.dp, bottom = 15.dp, top = 10.dp),
                enabled = enabled,
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorResource(R.color.action_button)
                )
            ) {
                Text(
                    text = LocalContext.current.getString(R.string.save),
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
