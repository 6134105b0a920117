package com.sydadex.fastfield.ui.ocr

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sydadex.fastfield.R
import com.sydadex.fastfield.model.ocr.OCRScanResultAction
import com.sydadex.fastfield.model.ocr.OCRScanState

// Field mapper screen composable function
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OCRFieldMapperScreen(
    state: OCRScanState,
    snackbarHostState: SnackbarHostState,
    onAction: (OCRScanResultAction) -> Unit,
) {
    // The colorScheme.background read in the bottom bar comes from this MaterialTheme.
    MaterialTheme {
        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    title = {
                        Text("Map Fields")
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = colorResource(R.color.navigation_bar),
                        titleContentColor = Color.White,
                    ),
                    navigationIcon = {
                        val onCancelAction = remember(onAction) {
                            { onAction(OCRScanResultAction.OnCancelClick) }
                        }
                        TextButton(onClick = onCancelAction) {
                            Text(
                                "Cancel",
                                color = Color.White,
                            )
                        }
                    },
                    actions = {
                        val onImportAction = remember(onAction) {
                            { onAction(OCRScanResultAction.OnImportClick) }
                        }
                        TextButton(
                            onClick = onImportAction,
                            enabled = state.fieldMappingsMapByBoundingBox.isNotEmpty(),
                            colors = ButtonDefaults.textButtonColors(
                                contentColor = Color.White,
                                disabledContentColor = colorResource(R.color.disabledGray)
                            )
                        ) {
                            Text("Import")
                        }
                    }
                )
            },
            bottomBar = {
                val bottomInset = WindowInsets.navigationBars
                    .asPaddingValues()
                    .calculateBottomPadding()
                val containerBackground = MaterialTheme.colorScheme.background
                NavigationBar(
                    modifier = Modifier
                        .height(65.dp + bottomInset),
                    containerColor = containerBackground
                ) {
                    // Clear uses the same condition as Import: at least one entry in
                    // fieldMappingsMapByBoundingBox.
                    val clearMappingsActionEnabled =
                        state.fieldMappingsMapByBoundingBox.isNotEmpty()

                    // Save current mapping button
                    val saveCurrentMappingActionEnabled =
                        !state.currentScanMapping.fieldMappings.isNullOrEmpty()
                    // The disabled colours take effect when there is nothing to save.
                    val saveItemColors = NavigationBarItemColors(
                        selectedIconColor = colorResource(R.color.ios_app_icon_darker_blue_selected),
                        unselectedIconColor = colorResource(R.color.ios_app_icon_darker_blue),
                        selectedTextColor = colorResource(R.color.ios_app_icon_darker_blue_selected),
                        unselectedTextColor = colorResource(R.color.ios_app_icon_darker_blue),
                        selectedIndicatorColor = colorResource(R.color.ios_app_icon_darker_blue_selected),
                        disabledIconColor = colorResource(R.color.disabledGray),
                        disabledTextColor = colorResource(R.color.disabledGray)
                    )
                    // Each callback is remembered with onAction as its key. The same lambda is
                    // reused across recompositions and rebuilt only when onAction changes.
                    val onSaveTemplateAction = remember(onAction) {
                        {
                            onAction(
                                OCRScanResultAction.OnScanResultSaveTemplateClick
                            )
                        }
                    }
                    NavigationBarItem(
                        selected = false,
                        onClick = onSaveTemplateAction,
                        icon = {
                            Row(
                                modifier = Modifier,
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top,
                            ) {
                                Icon(
                                    painterResource(R.drawable.save_outline),
                                    contentDescription = stringResource(R.string.save_template),
                                )
                                // The blinking dot is drawn beside the save icon only while the
                                // existing template has unsaved changes. Its text is passed
                                // through for accessibility.
                                if (state.existingMappingNeedsSave) {
                                    BlinkingRedStatusDotIcon(stringResource(R.string.template_needs_save))
                                }
                            }
                        },
                        enabled = saveCurrentMappingActionEnabled,
                        label = {
                            Text(
                                stringResource(R.string.save_template),
                                fontWeight = FontWeight.Bold
                            )
                        },
                        colors = saveItemColors
                    )

                    // Clear all mappings button
                    val clearItemColors = NavigationBarItemColors(
                        selectedIconColor = colorResource(R.color.buttonRedSelected),
                        unselectedIconColor = colorResource(R.color.buttonRed),
                        selectedTextColor = colorResource(R.color.buttonRedSelected),
                        unselectedTextColor = colorResource(R.color.buttonRed),
                        selectedIndicatorColor = colorResource(R.color.buttonRedSelected),
                        disabledIconColor = colorResource(R.color.disabledGray),
                        disabledTextColor = colorResource(R.color.disabledGray)
                    )
                    val onClearMappingsAction = remember(onAction) {
                        { onAction(OCRScanResultAction.OnClearMappingsClick) }
                    }
                    NavigationBarItem(
                        selected = false,
                        onClick = onClearMappingsAction,
                        icon = {
                            Icon(
                                painterResource(R.drawable.clear_button),
                                contentDescription = stringResource(R.string.clear_all_mappings),
                            )
                        },
                        label = {
                            Text(
                                stringResource(R.string.clear),
                                fontWeight = FontWeight.Bold
                            )
                        },
                        enabled = clearMappingsActionEnabled,
                        colors = clearItemColors
                    )
                }
            },
            snackbarHost = {
                SnackbarHost(
                    hostState = snackbarHostState
                )
            },
        ) { padding ->
            val density = LocalDensity.current

            // Bottom of the template button, used to position the template menu overlay
            var templateButtonMenuOffsetY by remember { mutableStateOf(0.dp) }

            // The display cutout inset is added only in landscape, where the cutout sits on a side
            // edge. In portrait, only the Scaffold padding applies.
            Column(
                modifier = Modifier
                    .padding(padding)
                    .then(
                        if (LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE)
                            Modifier.windowInsetsPadding(WindowInsets.displayCutout)
                        else Modifier
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                val hasAvailableMappings = !state.scanTemplateForCurrentForm.scanMappings.isNullOrEmpty()
                // Only a null name counts as "no template". Any non-null name, even a blank one,
                // switches the button to the action colour and is shown as its label.
                val hasCurrentTemplateName = state.currentScanMapping.name != null
                val scanResults = state.ocrScanResult
                val textLinesFromOcr = scanResults?.textLines.orEmpty()
                // The template button appears only when the form has saved templates and the scan
                // produced at least one text line. A null scan result counts as having no lines.
                if (hasAvailableMappings && scanResults != null && textLinesFromOcr.isNotEmpty()) {
                    // Template choose button, shown only when templates exist and the scan found text
                    Button(
                        onClick = {
                            onAction(OCRScanResultAction.OnTemplateButtonClick)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 4.dp)
                            .onGloballyPositioned { coordinates ->
                                // Position the template overlay below the template button
                                templateButtonMenuOffsetY =
                                    with(density) { coordinates.boundsInWindow().bottom.toDp() }
                            },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (hasCurrentTemplateName)
                                colorResource(R.color.action_button)
                            else
                                colorResource(R.color.ios_app_button_orange)
                        )
                    ) {
                        // With no template chosen, the label falls back to the "choose template"
                        // prompt.
                        Text(
                            text = state.currentScanMapping.name ?: stringResource(R.string.choose_template),
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    }
                }

                // Field mapper list
                OCRFieldMapperList(state, onAction)
            }

            // Template overlay if active
            if (state.showTemplateMenu) {
                // The offset is the template button's bottom edge in window coordinates, so it
                // already includes the top bar and Scaffold padding. It starts at 0.dp and is
                // written only while the button is laid out. If the button has never been shown,
                // the overlay receives 0.dp. The overlay is composed after the Column, so it draws
                // above the field list.
                OCRTemplateMenuOverlay(state, onAction, templateButtonMenuOffsetY)
            }

            // Confirmation dialogs
            if (state.showClearMappingAlert) {
                // Confirming sends OnClearMappingsConfirmationClick. Cancelling sends
                // OnDismissClearMappingAlert, which is expected to clear showClearMappingAlert.
                OCRScanAlertDialog(
                    onAction,
                    stringResource(R.string.are_you_sure),
                    stringResource(R.string.all_mappings_will_be_unmapped),
                    painterResource(R.drawable.warning),
                    stringResource(R.string.warning_uc),
                    stringResource(R.string.clear),
                    stringResource(R.string.cancel),
                    OCRScanResultAction.OnClearMappingsConfirmationClick,
                    OCRScanResultAction.OnDismissClearMappingAlert
                )
            }
            if (state.showTemplateDeleteConfirmation) {
                // The message names the current template, or uses an empty string when it has no
                // name.
                OCRScanAlertDialog(
                    onAction,
                    stringResource(R.string.are_you_sure),
                    stringResource(
                        R.string.template_delete_confirmation,
                        state.currentScanMapping.name ?: ""
                    ),
                    painterResource(R.drawable.warning),
                    stringResource(R.string.warning_uc),
                    stringResource(R.string.delete),
                    stringResource(R.string.cancel),
                    OCRScanResultAction.OnTemplateDeleteConfirmationClick,
                    OCRScanResultAction.OnDismissTemplateDeleteConfirmation
                )
            }
            if (state.showMappingNameExistsOverwriteConfirmation) {
                // The message shows the trimmed name typed in the bottom sheet. The confirm action
                // instead carries currentScanMapping.name, or an empty string when that is null.
                OCRScanAlertDialog(
                    onAction,
                    stringResource(R.string.template_overwrite_warning_title),
                    stringResource(
                        R.string.template_overwrite_warning_message,
                        state.bottomSheetMappingNameValue?.text?.trim() ?: ""
                    ),
                    painterResource(R.drawable.warning),
                    stringResource(R.string.warning_uc),
                    stringResource(R.string.overwrite),
                    stringResource(R.string.cancel),
                    OCRScanResultAction.OnConfirmSaveMappingOverExisting(
                        state.currentScanMapping.name ?: ""
                    ),
                    OCRScanResultAction.OnDismissMappingOverwriteConfirmation
                )
            }
            if (state.showConfirmImportWithoutMappingSave) {
                // Shown when importing would discard edits to the current template. Confirming
                // imports without saving, and cancelling dismisses the dialog.
                OCRScanAlertDialog(
                    onAction,
                    stringResource(R.string.import_without_saving),
                    stringResource(
                        R.string.your_changes_to_x_will_be_discarded,
                        state.currentScanMapping.name ?: ""
                    ),
                    painterResource(R.drawable.warning),
                    stringResource(R.string.warning_uc),
                    stringResource(R.string.import_),
                    stringResource(R.string.cancel),
                    OCRScanResultAction.OnImportWithoutMappingSaveConfirmation,
                    OCRScanResultAction.OnDismissImportWithoutMappingSaveConfirmation
                )
            }
        }
    }
}
