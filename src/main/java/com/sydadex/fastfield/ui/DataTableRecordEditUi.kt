/*
 * Compose screen for editing one data table record. DataTableRecordEditScreen builds a scaffold
 * with a save bar, one row per column taken from the view model's flow, and three alerts switched
 * by flags. The row functions below draw each kind of column: text, number, yes/no, location,
 * list, and date with optional time. No row keeps the value itself. Each row reads the record's
 * fields and reports every edit through a callback, so what it shows changes only after the caller
 * updates the record. Required-field errors come from a shared ValidationState flow.
 */
package com.sydadex.fastfield.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.sydadex.fastfield.R
import com.sydadex.fastfield.model.DataTableColumnEditItem
import com.sydadex.fastfield.model.ValidationState
import com.sydadex.fastfield.ui.theme.FastFieldTheme
import com.sydadex.fastfield.utility.Utilities
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Editor for one data table record: one row per column, a save item in the bottom bar and the
 * save / location alerts. Values live in the view model; every edit goes out through the callbacks.
 */
@Composable
fun DataTableRecordEditScreen(
    isNewRecord: Boolean,
    columnsForEdit: MutableStateFlow<SnapshotStateList<DataTableColumnEditItem>>,
    validationState: StateFlow<ValidationState>,
    parentInfo: String,
    doCancel: () -> Unit,
    doSave: (List<DataTableColumnEditItem>) -> Unit,
    setBooleanValue: (DataTableColumnEditItem) -> Unit,
    unsetBooleanValue: (DataTableColumnEditItem) -> Unit,
    setTextValue: (DataTableColumnEditItem, String) -> Unit,
    setNumericValue: (DataTableColumnEditItem, String?) -> Unit,
    clearValue: (DataTableColumnEditItem) -> Unit,
    doMapSearch: (DataTableColumnEditItem) -> Unit,
    showRecordSaveDuplicateRecordAlert: Boolean,
    confirmRecordSaveDuplicateRecordAlert: () -> Unit,
    showRecordSaveAlert: Boolean,
    confirmRecordSaveAlert: () -> Unit,
    showLocationCaptureAlert: Boolean,
    confirmLocationCaptureAlert: () -> Unit,
    isLoading: Boolean
) {
    // The list instance can be swapped by the view model (after a location capture), so the
    // flow is collected and the snapshot list read from its current value.
    val items by columnsForEdit.collectAsState()

    FastFieldTheme {
        Scaffold(
            topBar = {
                AppBar(
                    title = parentInfo,
                    onBackClick = doCancel,
                    onAppBarActionClick = {}
                )
            },
            bottomBar = {
                NavigationBar(containerColor = MaterialTheme.colorScheme.background) {
                    // Disabled while isLoading, so a second save cannot start during one already
                    // running. The click passes items.toList(), a plain copy of the current list,
                    // rather than the live snapshot list.
                    NavigationBarItem(
                        selected = false,
                        enabled = !isLoading,
                        onClick = { doSave(items.toList()) },
                        icon = {
                            Icon(
                                imageVector = ImageVector.vectorResource(R.drawable.save_outline),
                                contentDescription = null
                            )
                        },
                        label = { Text(stringResource(R.string.save)) }
                    )
                }
            }
        ) { padding ->
            Column(modifier = Modifier.padding(padding).fillMaxSize()) {
                // The bar sits above the list only while loading, and the rows stay visible under
                // it.
                if (isLoading) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Rows are keyed by columnKey, so remembered row state (an open dropdown, open
                    // picker dialogs, the first row's focus requester) stays with its column when
                    // the view model replaces or reorders the list. Each row is drawn by
                    // DataTableRecordEditItemContent with its index.
                    items(
                        count = items.size,
                        key = DataTableRecordEditItemKey({ _, record -> record.columnKey }, items),
                        contentType = DataTableRecordEditItemContentType(items)
                    ) { i ->
                        DataTableRecordEditItemContent(
                            items,
                            isNewRecord,
                            validationState,
                            setTextValue,
                            clearValue,
                            setNumericValue,
                            unsetBooleanValue,
                            setBooleanValue,
                            doMapSearch
                        ).invoke(this, i)
                    }
                }
            }

            // Each alert stays on screen while its flag is true. Dismissing and pressing OK call
            // the same confirm callback, so the dialog goes away only when the caller clears the
            // flag.
            if (showRecordSaveDuplicateRecordAlert) {
                AlertDialogDataTables(
                    onDismissRequest = confirmRecordSaveDuplicateRecordAlert,
                    onConfirmation = confirmRecordSaveDuplicateRecordAlert,
                    confirmButtonText = stringResource(R.string.ok),
                    dialogTitle = stringResource(R.string.data_table_record_duplicate_title),
                    dialogText = stringResource(R.string.data_table_record_duplicate_msg),
                    iconPainter = painterResource(R.drawable.warning),
                    iconDescription = stringResource(R.string.warning_uc)
                )
            }
            // Same pattern as the alert above, for the save error flag.
            if (showRecordSaveAlert) {
                AlertDialogDataTables(
                    onDismissRequest = confirmRecordSaveAlert,
                    onConfirmation = confirmRecordSaveAlert,
                    confirmButtonText = stringResource(R.string.ok),
                    dialogTitle = stringResource(R.string.data_table_record_save_error_title),
                    dialogText = stringResource(R.string.data_table_record_save_error_msg),
                    iconPainter = painterResource(R.drawable.warning),
                    iconDescription = stringResource(R.string.warning_uc)
                )
            }
            // Same pattern again, for the location capture error flag.
            if (showLocationCaptureAlert) {
                AlertDialogDataTables(
                    onDismissRequest = confirmLocationCaptureAlert,
                    onConfirmation = confirmLocationCaptureAlert,
                    confirmButtonText = stringResource(R.string.ok),
                    dialogTitle = stringResource(R.string.data_table_location_capture_error_title),
                    dialogText = stringResource(R.string.data_table_location_capture_error_msg),
                    iconPainter = painterResource(R.drawable.warning),
                    iconDescription = stringResource(R.string.warning_uc)
                )
            }
        }
    }
}

// MARK: Field rows

/**
 * A required column with no value is shown in error once validation is switched on.
 */
@Composable
private fun isFieldInError(record: DataTableColumnEditItem, validationStateFlow: StateFlow<ValidationState>): Boolean {
    // The row collects the flow itself, so switching validation on redraws every row without any
    // change to the records.
    val validationState by validationStateFlow.collectAsState()
    // All four tests must hold. A required text column with "" is in error while validating. A
    // required yes/no column answered false is not, because isBooleanFieldSelected is then
    // non-null.
    return validationState.isValidating && record.isRequired &&
            record.isBooleanFieldSelected == null && record.fieldTextValue.isNullOrEmpty()
}

/**
 * The " *" suffix marks a required column in every row kind, both in field labels and in the
 * yes/no heading.
 */
@Composable
private fun fieldLabel(record: DataTableColumnEditItem): String =
    if (record.isRequired) record.label + " *" else record.label

@Composable
private fun RequiredSupportingText(isError: Boolean) {
    // Without an error the supporting slot stays empty, so the row height does not change until
    // the error appears.
    if (isError) Text(stringResource(R.string.required))
}

@Composable
private fun ClearIconButton(record: DataTableColumnEditItem, onClearClicked: (DataTableColumnEditItem) -> Unit) {
    // The button only reports the record. Removing the value is up to the callback.
    IconButton(onClick = { onClearClicked(record) }) {
        Icon(painterResource(R.drawable.clear), stringResource(R.string.clear))
    }
}

/**
 * The first row of the editor takes the focus when the screen opens.
 */
@Composable
private fun firstFieldModifier(isFirst: Boolean): Modifier {
    // Rows other than the first get a plain Modifier and create no requester.
    if (!isFirst) return Modifier
    // Remembered so the same requester stays attached across recompositions.
    val focusRequester = remember { FocusRequester() }
    // Keyed on Unit, so focus is asked for once, when the row first enters composition, and not on
    // each recomposition. The effect runs after the modifier holding the requester is applied.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    return Modifier.focusRequester(focusRequester)
}

@Composable
fun DataTableStringField(
    record: DataTableColumnEditItem,
    validationStateFlow: StateFlow<ValidationState>,
    isFirst: Boolean,
    onFieldTextChanged: (DataTableColumnEditItem, String) -> Unit,
    onClearClicked: (DataTableColumnEditItem) -> Unit
) {
    val isError = isFieldInError(record, validationStateFlow)
    // Controlled field: each keystroke goes to onFieldTextChanged, and the shown text follows
    // record.fieldTextValue, with null shown as empty.
    OutlinedTextField(
        value = record.fieldTextValue ?: "",
        onValueChange = { onFieldTextChanged(record, it) },
        label = { Text(fieldLabel(record)) },
        trailingIcon = {
            if (!record.fieldTextValue.isNullOrEmpty()) ClearIconButton(record, onClearClicked)
        },
        isError = isError,
        supportingText = { RequiredSupportingText(isError) },
        modifier = Modifier.fillMaxWidth().then(firstFieldModifier(isFirst))
    )
}

@Composable
fun DataTableNumericField(
    record: DataTableColumnEditItem,
    validationStateFlow: StateFlow<ValidationState>,
    isFirst: Boolean,
    onFieldNumericChanged: (DataTableColumnEditItem, String?) -> Unit,
    onClearClicked: (DataTableColumnEditItem) -> Unit
) {
    val isError = isFieldInError(record, validationStateFlow)
    // KeyboardType.Decimal only chooses the keyboard. The text is not filtered here, so the
    // callback receives the string exactly as typed.
    OutlinedTextField(
        value = record.fieldTextValue ?: "",
        onValueChange = { onFieldNumericChanged(record, it) },
        label = { Text(fieldLabel(record)) },
        trailingIcon = {
            if (!record.fieldTextValue.isNullOrEmpty()) ClearIconButton(record, onClearClicked)
        },
        isError = isError,
        supportingText = { RequiredSupportingText(isError) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = Modifier.fillMaxWidth().then(firstFieldModifier(isFirst))
    )
}

@Composable
fun DataTableBoolField(
    record: DataTableColumnEditItem,
    validationStateFlow: StateFlow<ValidationState>,
    onBoolFalseClicked: (DataTableColumnEditItem) -> Unit,
    onBoolTrueClicked: (DataTableColumnEditItem) -> Unit,
    onClearClicked: (DataTableColumnEditItem) -> Unit
) {
    val isError = isFieldInError(record, validationStateFlow)
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = fieldLabel(record),
            color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The value has three states: true, false, or null for unanswered. Clicking a selected
            // button does not unselect it. Only the clear button goes back to null.
            RadioButton(
                selected = record.isBooleanFieldSelected == true,
                onClick = { onBoolTrueClicked(record) }
            )
            Text(stringResource(R.string.yes))
            RadioButton(
                selected = record.isBooleanFieldSelected == false,
                onClick = { onBoolFalseClicked(record) }
            )
            Text(stringResource(R.string.no))
            // Shown only once an answer exists, since there is nothing to clear while the value is
            // null.
            if (record.isBooleanFieldSelected != null) ClearIconButton(record, onClearClicked)
        }
        // The error line sits under the buttons because this row has no text field to carry it.
        RequiredSupportingText(isError)
    }
}

@Composable
fun DataTableLocationField(
    record: DataTableColumnEditItem,
    validationStateFlow: StateFlow<ValidationState>,
    doMapSearch: (DataTableColumnEditItem) -> Unit,
    onFieldTextChanged: (DataTableColumnEditItem, String) -> Unit,
    onClearClicked: (DataTableColumnEditItem) -> Unit
) {
    val isError = isFieldInError(record, validationStateFlow)
    // A released press on the field opens the location capture for this column.
    val interactionSource = remember { MutableInteractionSource() }
    // Keyed on the record as well, so a new record restarts collection and the press handler gets
    // the current column instead of a stale one.
    LaunchedEffect(interactionSource, record) {
        collectDataTableLocationFieldInteractions(interactionSource, doMapSearch, record)
    }
    // Read-only: typing never changes the value. Only location capture or the clear button do.
    OutlinedTextField(
        value = record.fieldTextValue ?: "",
        onValueChange = { onFieldTextChanged(record, it) },
        readOnly = true,
        label = { Text(fieldLabel(record)) },
        leadingIcon = {
            IconButton(onClick = { doMapSearch(record) }) {
                // A second way to open capture for this column, alongside a press on the field.
                Icon(painterResource(R.drawable.map_search), stringResource(R.string.location))
            }
        },
        trailingIcon = {
            if (!record.fieldTextValue.isNullOrEmpty()) ClearIconButton(record, onClearClicked)
        },
        isError = isError,
        supportingText = { RequiredSupportingText(isError) },
        interactionSource = interactionSource,
        modifier = Modifier.fillMaxWidth()
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DataTableListField(
    record: DataTableColumnEditItem,
    validationStateFlow: StateFlow<ValidationState>,
    isFirst: Boolean,
    onFieldTextChanged: (DataTableColumnEditItem, String) -> Unit,
    onClearClicked: (DataTableColumnEditItem) -> Unit
) {
    val isError = isFieldInError(record, validationStateFlow)
    // Whether the menu is open is local to this row and is not stored in the record.
    val expanded = remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded.value,
        onExpandedChange = { expanded.value = it },
        modifier = Modifier.fillMaxWidth()
    ) {
        // onValueChange does nothing because the field is read-only. Picking a menu option is the
        // only way to set a value.
        OutlinedTextField(
            value = record.fieldTextValue ?: "",
            onValueChange = {},
            readOnly = true,
            label = { Text(fieldLabel(record)) },
            trailingIcon = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (!record.fieldTextValue.isNullOrEmpty()) ClearIconButton(record, onClearClicked)
                    // The clear button comes before the arrow, and only while a value is set.
                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
                }
            },
            isError = isError,
            supportingText = { RequiredSupportingText(isError) },
            modifier = Modifier.menuAnchor().fillMaxWidth().then(firstFieldModifier(isFirst))
        )
        ExposedDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false }
        ) {
            // A null option list gives an empty menu. Choosing an option sends its text as the
            // value and closes the menu.
            record.listFieldOptions.orEmpty().forEach { option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = {
                        onFieldTextChanged(record, option)
                        expanded.value = false
                    }
                )
            }
        }
    }
}

/**
 * Dates are stored as ISO-8601 text: "yyyy-MM-dd" for a date, or a UTC instant when the column
 * allows a capture time (the time is picked in the device zone).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DataTableDateTimeField(
    record: DataTableColumnEditItem,
    validationStateFlow: StateFlow<ValidationState>,
    onFieldTextChanged: (DataTableColumnEditItem, String) -> Unit,
    onClearClicked: (DataTableColumnEditItem) -> Unit
) {
    val isError = isFieldInError(record, validationStateFlow)
    // Which dialog is open, plus the date carried from the date dialog into the time dialog. All
    // of it is local to this row.
    val showDatePicker = remember { mutableStateOf(false) }
    val showTimePicker = remember { mutableStateOf(false) }
    val pickedDate: MutableState<LocalDate?> = remember { mutableStateOf(null) }
    val interactionSource = remember { MutableInteractionSource() }
    // Presses on the field go to DataTableDateTimeFieldPressCollector with the date-dialog flag,
    // alongside the calendar icon.
    LaunchedEffect(interactionSource) {
        interactionSource.interactions.collect(DataTableDateTimeFieldPressCollector(showDatePicker))
    }

    // Shows the stored text reformatted for the device locale. Unreadable text is shown as stored.
    OutlinedTextField(
        value = formatDateTimeForDisplay(record.fieldTextValue),
        onValueChange = {},
        readOnly = true,
        label = { Text(fieldLabel(record)) },
        leadingIcon = {
            IconButton(onClick = { showDatePicker.value = true }) {
                Icon(painterResource(R.drawable.calendar_month), stringResource(R.string.date))
            }
        },
        trailingIcon = {
            if (!record.fieldTextValue.isNullOrEmpty()) ClearIconButton(record, onClearClicked)
        },
        isError = isError,
        supportingText = { RequiredSupportingText(isError) },
        interactionSource = interactionSource,
        modifier = Modifier.fillMaxWidth()
    )

    if (showDatePicker.value) {
        // Created only while the dialog is shown, so each opening starts from the current stored
        // value. If the stored text cannot be parsed, runCatching gives null and no day is
        // preselected.
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = record.fieldTextValue?.let {
                runCatching { Utilities.parse8601DateStringAsMillis(it) }.getOrNull()
            }
        )
        // If no day is selected, OK just closes the dialog and leaves the value unchanged.
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showDatePicker.value = false
                    val millis = datePickerState.selectedDateMillis ?: return@TextButton
                    // The picker reports midnight UTC of the chosen day.
                    val date = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
                    if (record.showTimeOption == true) {
                        // Saved so the time dialog can combine it with the chosen hour and minute.
                        // Nothing is stored until that dialog confirms.
                        pickedDate.value = date
                        showTimePicker.value = true
                    } else {
                        // LocalDate.toString gives the yyyy-MM-dd form. Converting in UTC keeps
                        // the picked day: in a zone five hours behind UTC, midnight UTC would fall
                        // on the previous local day.
                        onFieldTextChanged(record, date.toString())
                    }
                }) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker.value = false }) { Text(stringResource(R.string.cancel)) }
            }
        ) {
            // The dialog's own buttons read this state when OK is pressed.
            DatePicker(state = datePickerState)
        }
    }

    if (showTimePicker.value) {
        // A fresh state each time the dialog opens. The stored value's time is not used to preset
        // it.
        val timePickerState = rememberTimePickerState()
        // Cancelling here drops the picked date and leaves the stored value as it was. On OK, hour
        // and minute are read in the device zone and stored as a UTC instant: at UTC+2, picking
        // 09:30 stores 07:30 UTC of the same day.
        AlertDialog(
            onDismissRequest = { showTimePicker.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showTimePicker.value = false
                    val date = pickedDate.value ?: return@TextButton
                    val instant = date.atTime(LocalTime.of(timePickerState.hour, timePickerState.minute))
                        .atZone(ZoneId.systemDefault()).toInstant()
                    onFieldTextChanged(record, Utilities.millisToIsoString(instant.toEpochMilli()))
                }) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { showTimePicker.value = false }) { Text(stringResource(R.string.cancel)) }
            },
            text = { TimePicker(state = timePickerState) }
        )
    }
}

/**
 * Shows a stored ISO-8601 value in the device's date (and time) format; other text is shown as is.
 */
private fun formatDateTimeForDisplay(rawValue: String?): String {
    // Null and empty both show as an empty field.
    if (rawValue.isNullOrEmpty()) return ""
    return try {
        // A "T" marks a stored instant. It is shown in the device's default zone with a medium
        // date and a short time.
        if (rawValue.contains("T")) {
            val date = Date(Utilities.parse8601DateStringAsMillis(rawValue))
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date)
        } else {
            // Date-only text is parsed and formatted in UTC, so the shown day is the stored day.
            // Formatting UTC midnight in a zone behind UTC would show the previous day.
            val parser = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            parser.timeZone = TimeZone.getTimeZone("UTC")
            val formatter = DateFormat.getDateInstance(DateFormat.MEDIUM)
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            formatter.format(parser.parse(rawValue)!!)
        }
    } catch (_: Exception) {
        // Text that does not parse is shown unchanged instead of failing the row.
        rawValue
    }
}
