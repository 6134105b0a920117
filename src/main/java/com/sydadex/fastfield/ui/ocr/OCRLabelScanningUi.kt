/*
 * Renders the screen for mapping the text lines of an OCR label scan to form fields and for
 * managing saved scan templates. OCRFieldMapperScreenRoot collects OCRScanState from the view
 * model and wraps viewModel.onAction in one callback. Every composable below reads that state and
 * reports user input as OCRScanResultAction values, so names, selections, enabled flags and
 * visibility all come from the state. The screen stacks a top bar with cancel and import, a
 * template button with an overlay menu, a list with one mapping row per scanned line, a bottom bar
 * with save and clear, a name bottom sheet and confirmation dialogs. Each row looks up an existing
 * mapping by bounding box within tolerances and reports every match back through the callback.
 */
package com.sydadex.fastfield.ui.ocr

import android.app.Activity
import android.content.res.Configuration
import android.util.Log
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SheetState
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sydadex.fastfield.R
import com.sydadex.fastfield.enums.FieldType
import com.sydadex.fastfield.model.ocr.OCRFieldEditOptions
import com.sydadex.fastfield.model.ocr.OCRFieldMapping
import com.sydadex.fastfield.model.ocr.OCRScanMapping
import com.sydadex.fastfield.model.ocr.OCRScanMappings
import com.sydadex.fastfield.model.ocr.OCRScanResult
import com.sydadex.fastfield.model.ocr.OCRScanResultAction
import com.sydadex.fastfield.model.ocr.OCRScanResultLine
import com.sydadex.fastfield.model.ocr.OCRScanState
import com.sydadex.fastfield.ui.LoremIpsum1Word
import com.sydadex.fastfield.ui.theme.FastFieldTheme
import com.sydadex.fastfield.ui.theme.buttonGray
import com.sydadex.fastfield.utility.Constants
import com.sydadex.fastfield.utility.OcrUtils
import com.sydadex.fastfield.viewmodels.OCRLabelScannerViewModel
import kotlinx.coroutines.CoroutineScope

private const val tag = "OCRLabelScanningUi"

/**
 * Receives the [viewModel], then it passes only the state
 * and callback up to the [OCRFieldMapperScreen]
 */
@Composable
fun OCRFieldMapperScreenRoot(viewModel: OCRLabelScannerViewModel) {
    // If I want this to be a snapShotState it needs to know it's value type
    val state: OCRScanState = viewModel.state.collectAsStateWithLifecycle().value
    // The cast requires LocalContext to be an Activity. Hosted under any other context, it throws
    // a ClassCastException before the screen is drawn.
    val context = LocalContext.current as Activity
    // The lambda is remembered with context and viewModel as keys, so children get the same
    // instance across recompositions. Cancel first finishes the Activity and is then still
    // forwarded to viewModel.onAction like every other action. All other actions only go to the
    // view model.
    val onAction: (OCRScanResultAction) -> Unit = remember(context, viewModel)
    {
        {
            when (it) {
                is OCRScanResultAction.OnCancelClick -> context.finish()
                else -> Unit
            }
            viewModel.onAction(it)
        }
    }

    // The host is remembered so that it, and any snackbar it is showing, survive recomposition. It
    // is handed down to the Scaffold's SnackbarHost.
    val snackbarHostState = remember { SnackbarHostState() }

    // When the snackbarmessage state changes, this will trigger and show the snack bar
    val snackBarEffect: suspend CoroutineScope.() -> Unit = remember(state, viewModel)
    {
        {
            // showSnackbar suspends until the snackbar is dismissed or its short duration ends, so
            // clearSnackBarMessage runs only after the message has been shown. Example: "Saved"
            // arrives, the snackbar shows, then the message is cleared. If clearing leaves it
            // null, the restarted effect finds nothing and ends.
            state.snackBarMessage?.let {
                snackbarHostState.showSnackbar(message = it, duration = SnackbarDuration.Short)
                viewModel.clearSnackBarMessage()
            }
        }
    }
    // The effect is keyed by the message, so a new message cancels any running effect and starts a
    // fresh one. The same text arriving twice restarts it only if the message was cleared in
    // between.
    LaunchedEffect(state.snackBarMessage, snackBarEffect)

    FastFieldTheme {
        // The stateless screen gets only the state, the callback and the snackbar host. Previews
        // can therefore drive it with sample state and a no-op callback.
        OCRFieldMapperScreen(
            state = state,
            onAction = onAction,
            snackbarHostState = snackbarHostState,
        )
    }
}

// Field mapper screen composable function
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OCRFieldMapperScreen(
    state: OCRScanState,
    snackbarHostState: SnackbarHostState,
    onAction: (OCRScanResultAction) -> Unit,
) {
    MaterialTheme {
        // Import in the top bar is enabled only while fieldMappingsMapByBoundingBox has entries.
        // Clear in the bottom bar uses the same condition, while Save Template checks the current
        // scan mapping's own fieldMappings list instead.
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
                    // The bar around these items is 65dp plus the navigation-bar inset, so with a
                    // 24dp inset it is 89dp tall and the items stay above the system navigation.
                    // Save is enabled only when currentScanMapping.fieldMappings is neither null
                    // nor empty.
                    val clearMappingsActionEnabled =
                        state.fieldMappingsMapByBoundingBox.isNotEmpty()

                    // Save current mapping button
                    val saveCurrentMappingActionEnabled =
                        !state.currentScanMapping.fieldMappings.isNullOrEmpty()
                    // Every item in this bar passes selected = false, so only the unselected and
                    // disabled colors ever show. The constructor takes all seven colors, so the
                    // selected ones are filled in as well.
                    val saveItemColors = NavigationBarItemColors(
                        selectedIconColor = colorResource(R.color.ios_app_icon_darker_blue_selected),
                        unselectedIconColor = colorResource(R.color.ios_app_icon_darker_blue),
                        selectedTextColor = colorResource(R.color.ios_app_icon_darker_blue_selected),
                        unselectedTextColor = colorResource(R.color.ios_app_icon_darker_blue),
                        selectedIndicatorColor = colorResource(R.color.ios_app_icon_darker_blue_selected),
                        disabledIconColor = colorResource(R.color.disabledGray),
                        disabledTextColor = colorResource(R.color.disabledGray)
                    )
                    // The click lambda is remembered per onAction so the item keeps a stable
                    // instance. The click only reports the action, and what saving does is up to
                    // the handler.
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
                                // A blinking red dot sits beside the save icon while
                                // existingMappingNeedsSave is true. When the flag turns false the
                                // dot leaves composition, which cancels its animation loop.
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
                    // Clear only reports OnClearMappingsClick. The alert shown further down while
                    // showClearMappingAlert is set sends the separate confirmation action.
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

            // Scaffold padding keeps the content between the top and bottom bars. In landscape,
            // display-cutout padding is added as well, so text stays clear of a side cutout.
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
                val hasCurrentTemplateName = state.currentScanMapping.name != null
                val scanResults = state.ocrScanResult
                val textLinesFromOcr = scanResults?.textLines.orEmpty()
                // The template button needs all three: at least one saved scan mapping for the
                // form, a non-null scan result, and at least one text line. Example: templates
                // exist but OCR found no lines, so the button is hidden and the list is empty. Its
                // color is action_button once a named template is current and orange otherwise. On
                // every layout it writes its bottom edge, converted to dp, into
                // templateButtonMenuOffsetY, which places the overlay.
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
                        // The label is the current template's name, or the choose-template prompt
                        // while that name is null.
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
                // The overlay is composed after the Column in the same content slot, so it draws
                // over the list. Its offset is the last bottom edge the template button reported,
                // or 0dp if the button was never laid out.
                OCRTemplateMenuOverlay(state, onAction, templateButtonMenuOffsetY)
            }

            // Confirmation dialogs
            if (state.showClearMappingAlert) {
                // Confirming sends OnClearMappingsConfirmationClick. Cancelling or tapping outside
                // sends OnDismissClearMappingAlert, so the flag must be reset by the handler for
                // the dialog to close.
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
            // The current template's name goes into the message, or an empty string when it has no
            // name. Confirm sends OnTemplateDeleteConfirmationClick, which is separate from the
            // menu's OnTemplateDeleteClick.
            if (state.showTemplateDeleteConfirmation) {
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
            // Unlike the bottom sheet's save click, which carries no name, this confirm action
            // carries the name itself, read again from state at the moment the dialog is composed.
            if (state.showMappingNameExistsOverwriteConfirmation) {
                // The message shows the trimmed name typed in the bottom sheet, and the confirm
                // action carries that same name (an empty string when none was typed).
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
                        state.bottomSheetMappingNameValue?.text?.trim() ?: ""
                    ),
                    OCRScanResultAction.OnDismissMappingOverwriteConfirmation
                )
            }
            // The message names the current template, or an empty string when it has none. Confirm
            // sends OnImportWithoutMappingSaveConfirmation and dismiss sends its matching dismiss
            // action.
            if (state.showConfirmImportWithoutMappingSave) {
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

// Overlay menu that lists the scan mappings of the current template and offers the
// template actions. Tapping outside the menu dismisses it.
@Composable
fun OCRTemplateMenuOverlay(
    state: OCRScanState,
    onAction: (OCRScanResultAction) -> Unit,
    buttonOffsetY: Dp,
) {
    // A full-size transparent layer catches taps outside the menu and reports
    // OnDismissTemplateMenu. With indication set to null these taps show no ripple, and the
    // interaction source is remembered so it stays one instance.
    Box(
        Modifier
            .background(Color.Transparent)
            .fillMaxSize()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { onAction(OCRScanResultAction.OnDismissTemplateMenu) }
    ) {
        // The menu box is 300dp wide, centered horizontally at the top, and pushed down by
        // buttonOffsetY so it opens under the template button.
        Box(Modifier
            .background(Color.Transparent)
            .width(300.dp)
            .align(Alignment.TopCenter)
            .offset(y = buttonOffsetY)
            .clickable(enabled = false) {}
        ) {
            Card(
                shape = MaterialTheme.shapes.medium,
                modifier = Modifier.background(Color.Transparent),
                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
            ) {
                LazyColumn(Modifier.fillMaxWidth()) {
                    // The list is read once per lazy-list build, so rows and indices always refer
                    // to this snapshot of the template's mappings.
                    val scanMappings = state.scanTemplateForCurrentForm.scanMappings
                    // The check is wrapped in .not(), which stops the compiler from narrowing the
                    // type, hence the non-null assertion below. The check itself guarantees the
                    // list is non-null and has at least one entry there.
                    if (scanMappings.isNullOrEmpty().not()) {
                        // Each row gets its list position as mappingIndex, and its tap reports
                        // that index, not an id. A null name shows as "_". A row counts as
                        // selected when its id equals the current mapping's id, so if both ids are
                        // null that row also shows as selected.
                        items(scanMappings!!.size) { index ->
                            val template = scanMappings[index]
                            OCRTemplateMenuTemplateRow(
                                Modifier.fillMaxWidth(),
                                template.name ?: "_",
                                onAction,
                                isSelected = template.id == state.currentScanMapping.id,
                                mappingIndex = index,
                            )
                        }
                    }
                    // The four template actions appear only once a named template is current. They
                    // share one lazy item behind an 8dp spacer, so they scroll as a single block
                    // after the template rows.
                    if (state.currentScanMapping.name != null) {
                        item {
                            // All four action rows share this modifier. Because each row adds
                            // clickable after the padding, taps register only inside the padded
                            // area; the 42dp start margin does not react.
                            val rowModifier = Modifier
                                .fillMaxWidth()
                                .background(Color.White)
                                .padding(start = 42.dp, top = 8.dp, end = 14.dp, bottom = 8.dp)

                            Spacer(
                                Modifier
                                    .height(8.dp)
                                    .background(Color.Transparent)
                            )
                            // Unselect reports OnTemplateUnselectClick. Whether the current
                            // mapping is cleared is left to the handler.
                            Row(
                                rowModifier.clickable(onClick = {
                                    onAction(OCRScanResultAction.OnTemplateUnselectClick)
                                }),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(stringResource(R.string.unselect), fontSize = 16.sp)
                                Icon(
                                    painterResource(R.drawable.arrow_u_left_top),
                                    contentDescription = stringResource(R.string.clear),
                                    tint = colorResource(R.color.ios_app_button_orange),
                                )
                            }
                            HorizontalDivider()
                            // Rename only reports OnTemplateRenameClick. The name itself is edited
                            // elsewhere.
                            Row(
                                rowModifier.clickable(onClick = {
                                    onAction(OCRScanResultAction.OnTemplateRenameClick)
                                }),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(stringResource(R.string.rename), fontSize = 16.sp)
                                Icon(
                                    painterResource(R.drawable.edit),
                                    contentDescription = stringResource(R.string.edit)
                                )
                            }
                            HorizontalDivider()
                            // Save As only reports OnTemplateSaveAsClick and passes no name.
                            Row(
                                rowModifier.clickable(onClick = {
                                    onAction(OCRScanResultAction.OnTemplateSaveAsClick)
                                }),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(stringResource(R.string.save_as), fontSize = 16.sp)
                                Icon(
                                    painterResource(R.drawable.save_as),
                                    contentDescription = stringResource(R.string.save_as),
                                    tint = colorResource(R.color.fastFieldButtonBlue),
                                )
                            }
                            HorizontalDivider()
                            // Delete reports OnTemplateDeleteClick. The delete confirmation dialog
                            // on the screen, shown while showTemplateDeleteConfirmation is set,
                            // sends the separate confirmation action.
                            Row(
                                rowModifier.clickable(onClick = {
                                    onAction(OCRScanResultAction.OnTemplateDeleteClick)
                                }),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    stringResource(R.string.delete_template),
                                    fontSize = 16.sp,
                                )
                                Icon(
                                    painterResource(R.drawable.delete_forever_outline),
                                    contentDescription = stringResource(R.string.delete_template),
                                    tint = colorResource(R.color.buttonRed)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// Draws one selectable template row in the template menu: a tappable row with an
// optional check icon, the template name, and a divider below it.

@Composable
fun OCRTemplateMenuTemplateRow(
    modifier: Modifier = Modifier,
    templateName: String,
    onAction: (OCRScanResultAction) -> Unit,
    isSelected: Boolean = true,
    mappingIndex: Int
) {


    // Each row is 40dp tall with 4dp vertical padding. clickable comes after the padding, so only
    // the inner area responds, and a tap reports OnTemplateMenuRowClick with this row's list
    // index.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White)
            .height(40.dp)
            .padding(vertical = 4.dp, horizontal = 8.dp)
            .clickable {
                onAction(OCRScanResultAction.OnTemplateMenuRowClick(mappingIndex))
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Only the selected row shows the check icon.
        if(isSelected) {
            Icon(
                painter = painterResource(id = R.drawable.check_circle_outline),
                contentDescription = stringResource(id = R.string.selected),
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .padding(end = 8.dp)
            )
        }
        // Unselected names get a 32dp start padding in place of the icon and its 8dp end padding,
        // so names keep a common indent whether or not the icon is shown.
        Text(
            text = templateName,
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .padding(start = if (isSelected) 0.dp else 32.dp)
        )
    }
    // The divider sits outside the Row, so it spans the full width of the enclosing item below
    // every template row.
    HorizontalDivider()

}

/**
 * Builds one mapping row per scanned text line, pairing each line with the stored mapping whose
 * bounding box matches it within tolerance. It also hosts the name bottom sheet. Lines with no
 * match get a fresh mapping that holds only the line's bounding box. A match found this way is
 * reported back through onAction from an effect. The lazy content lambda is remembered against the
 * lines, the mapping values, onAction and the whole state.
 */
@Composable
fun OCRFieldMapperList(
    state: OCRScanState,
    onAction: (OCRScanResultAction) -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp)
) {
    // This is null when there is no scan result yet, and that renders an empty list.
    val textLines = state.ocrScanResult?.textLines

    // Only the map's values are searched; its keys are not used for the lookup. The list is
    // rebuilt each composition, but remember compares keys by equality, so equal contents still
    // count as unchanged.
    val fieldMappingsByBoundingBox = state.fieldMappingsMapByBoundingBox.values.toList()

    // The whole state is one of the keys, so any state change rebuilds the item lambda. The lambda
    // captures the current lines and mappings each time.
    val content = remember<LazyListScope.() -> Unit>(textLines, fieldMappingsByBoundingBox, onAction, state) {
        {
            // With null or empty lines no items are added, but the bottom sheet below is still
            // composed.
            if ( ! textLines.isNullOrEmpty() ) {
                items( textLines.size ) { index ->
                    val scanResultLine = textLines[ index ]

                    // The lookup compares the line's bounding box against every stored mapping
                    // using the default tolerances. The fallback mapping carries only the line's
                    // box, so unless its fieldKey is set the row renders as unmapped.
                    val fieldMapping =
                        findFieldMappingByBoundingBox(  // Check if scanResultLine has already been mapped
                            fieldMappingsByBoundingBox, // fieldMappingsByBoundingBox
                            scanResultLine.boundingBox, // boundingBox
                            scanText = scanResultLine.text, // text
                        ) ?: OCRFieldMapping(   // No existing fieldMapping found for this line; build empty/new one
                            boundingBox = scanResultLine.boundingBox,
                        )

                    // A row counts as mapped only when its mapping has a fieldKey. A mapping found
                    // by box whose fieldKey is null still renders as unmapped.
                    var isMapped = fieldMapping.fieldKey != null

                    // A mapped row shows its field name, or an empty label if fieldName is null.
                    // An unmapped row shows the unmapped string.
                    val mapButtonText = if ( isMapped ) {
                        fieldMapping.fieldName ?: ""
                    } else {
                        stringResource(R.string.unmapped)
                    }

                    val mapButtonColor = if ( isMapped ) {
                        Color.Blue
                    } else {
                        colorResource(id = R.color.ios_app_button_orange)
                    }

                    // The match is reported from an effect, once per mapping while this item stays
                    // in composition, not on every recomposition.
                    if ( isMapped ) {
                        // A lazy item that scrolls away and back re-enters composition and
                        // restarts the effect, so the same match can be reported more than once.
                        // The log line is written only after the action has been sent.
                        LaunchedEffect(fieldMapping) {
                            onAction(
                                OCRScanResultAction.OnFieldMappingMatched(
                                    ocrFieldMapping = fieldMapping,
                                )
                            )
                            Log.i("OCRLabelScanningUi","OcrRenderMapMatch: scanResultLine: $scanResultLine matched to fieldMapping: ${fieldMapping}")
                        }
                    }

                    // isMapped is worked out from fieldKey just as above, and the mapping's
                    // editOptions decide how the row's text is rewritten and which settings icon
                    // is shown.
                    OCRMappingRow(
                        itemIndex = index,
                        state = state,
                        onAction = onAction,
                        scanResultLine = scanResultLine,
                        isMapped = fieldMapping.fieldKey != null,
                        modifier = Modifier
                            .padding(
                                horizontal = 2.dp,
                                vertical = 1.dp
                            ),
                        mappedField = fieldMapping,
                        mapButtonText = mapButtonText,
                        mapButtonColor = mapButtonColor,
                        editOptions = fieldMapping.editOptions
                    )
                }
            }

        }
    }

    // Items are spaced 1dp apart. Modifier and padding come from the caller, and the screen passes
    // none.
    LazyColumn(
        modifier = modifier,
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(1.dp),
        content = content
    )

    // The sheet is composed next to the list on every pass and returns early while showBottomSheet
    // is false.
    ScanResultBottomSheet(
        state = state,
        onAction = onAction,
    )
}

/**
 * Wraps one row's content in a rounded, light-gray surface. isMapped is passed on as editable,
 * mapButtonText as the button label and mapButtonColor as the unmapped button's text color. The
 * defaults compute the unmapped label and orange color from resources, which is allowed because
 * default values of composable parameters may call composables.
 */
@Composable
fun OCRMappingRow(
    itemIndex: Int,
    state: OCRScanState,
    onAction: (OCRScanResultAction) -> Unit,
    scanResultLine: OCRScanResultLine,
    isMapped: Boolean,
    modifier: Modifier = Modifier,
    mappedField: OCRFieldMapping? = null,
    mapButtonText: String = stringResource(R.string.unmapped),
    mapButtonColor: Color = colorResource(R.color.ios_app_button_orange),
    editOptions: OCRFieldEditOptions? = null,
) {
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = colorResource(R.color.barelyGray),

        ) {
        OCRMappingRowContent(
            modifier,
            isMapped,
            mappedField,
            onAction,
            scanResultLine,
            editOptions,
            mapButtonText,
            mapButtonColor
        )
    }
}

// Settings button of a row: opens the trim / find-and-replace settings for the line.
private fun onSettingsClick(
    onAction: (OCRScanResultAction) -> Unit,
    line: OCRScanResultLine,
    mapping: OCRFieldMapping?
) {
    // Reports OnSettingsClick with the line and its mapping. From the list, the mapping may be a
    // fresh one built from the line's bounding box.
    onAction(OCRScanResultAction.OnSettingsClick(ocrScanLine = line, ocrFieldMapping = mapping))
}

// Field button of a mapped row: opens the field selection to change the mapped field.
private fun onEditClick(
    onAction: (OCRScanResultAction) -> Unit,
    line: OCRScanResultLine,
    mapping: OCRFieldMapping?
) {
    // Reports OnFieldSelectionClick with the line and its current mapping, so the handler can
    // replace the mapped field.
    onAction(OCRScanResultAction.OnFieldSelectionClick(ocrScanLine = line, ocrFieldMapping = mapping))
}

// "Unmapped" button of a row: opens the field selection to map the line to a field.
private fun onSkipClick(
    onAction: (OCRScanResultAction) -> Unit,
    line: OCRScanResultLine,
    mapping: OCRFieldMapping?
) {
    // Sends the same OnFieldSelectionClick as onEditClick. The two differ only in which button
    // calls them, mapped or unmapped.
    onAction(OCRScanResultAction.OnFieldSelectionClick(ocrScanLine = line, ocrFieldMapping = mapping))
}

// Content of one mapping row: a settings button, the scanned text, an action
// button, and an optional hint line for non-text fields.
@Composable
private fun OCRMappingRowContent(
    modifier: Modifier = Modifier,
    editable: Boolean,
    mapping: OCRFieldMapping?,
    onAction: ((OCRScanResultAction) -> Unit)?,
    line: OCRScanResultLine,
    options: OCRFieldEditOptions?,
    label: String,
    textColor: Color
) {
    // The outer Column takes a plain Modifier, and the caller's modifier goes on the Row. That
    // padding therefore applies to the main row but not to the hint row below it.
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
                // The filled settings icon marks a line that has find-and-replace options or trim
                // options, or both. With no options, or options holding neither, the outlined icon
                // shows.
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
            // The text takes weight 1f, so it fills the space the settings button and the action
            // box leave.
            Text(
                modifier = Modifier.weight(1f),
                text = options?.let {
                    // When options exist, the shown text is the OCR text rewritten by OcrUtils,
                    // with the trim and find-and-replace steps each switched on only if their
                    // options are set. With no options the raw line text shows.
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
                // A mapped row's action box also takes weight 1f, so the text and the field button
                // split the free width equally. An unmapped row's box takes only its natural width
                // and leaves the rest to the text.
                if (editable) {
                    val colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(id = R.color.action_button),
                        contentColor = Color.White
                    )
                    // The mapped button uses the fixed action_button color with white text. Here
                    // the label is the field name, and a tap opens the field selection to change
                    // it.
                    Button(
                        modifier = Modifier.padding(horizontal = 4.dp),
                        colors = colors,
                        onClick = { onEditClick((onAction)!!, line, mapping) },
                    ) {
                        Text(label, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    }
                } else {
                    // The unmapped text button is the only place textColor is applied.
                    TextButton(
                        onClick = { onSkipClick((onAction)!!, line, mapping) }
                    ) {
                        Text(label, color = textColor, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        // The hint appears only on mapped rows whose mapping has a field type other than
        // SINGLE_LINE_ENTRY_ALPHA. Example: SINGLE_LINE_ENTRY_NUMERIC shows the hint, while
        // SINGLE_LINE_ENTRY_ALPHA or a null type shows nothing.
        if (editable && mapping?.fieldType != null && mapping.fieldType != FieldType.SINGLE_LINE_ENTRY_ALPHA) {
            /* Numeric OCR information label */
            Row(
                modifier = Modifier.padding(bottom = 8.dp, start = 35.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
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

/**
 * Holds no name or visibility state of its own. Dismissal, edits, clearing and saving all go out
 * through onAction, and state drives what is shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScanResultBottomSheet(
    state: OCRScanState,
    onAction: (OCRScanResultAction) -> Unit,
    modifier: Modifier = Modifier
) {
    // The sheet state is remembered before the early return, so it stays in composition, and keeps
    // its value, while the sheet is hidden. skipPartiallyExpanded = false lets the sheet stop at
    // its half-open position.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)

    // The sheet is only shown while the scan state asks for it.
    if (!state.showBottomSheet) return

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
            val showBottomSheet = state.showBottomSheet

            // The sheet content is composed only while showBottomSheet is true, so this effect
            // starts each time the sheet opens and asks for focus. That lets typing start without
            // a tap on the field.
            LaunchedEffect(showBottomSheet) {
                if (showBottomSheet == true) {
                    requester.requestFocus()
                }
            }

            // The field shows only what comes back in state. Each edit, including selection
            // changes, is sent out as a whole TextFieldValue, so typing appears only once the
            // handler stores it. A null value shows as an empty field.
            OutlinedTextField(
                value = state.bottomSheetMappingNameValue ?: TextFieldValue(""),
                onValueChange = { onAction(OCRScanResultAction.OnBottomSheetTemplateNameChange(it)) },
                label = { Text(stringResource(R.string.symbol_name)) },
                placeholder = { Text(stringResource(R.string.enter_symbol_name))},
                trailingIcon = {
                    if (!state.bottomSheetMappingNameValue?.text.isNullOrEmpty()) {
                        // The clear icon shows only when the name has text, and its tap reports
                        // OnClearBottomSheetTemplateName instead of clearing the field locally.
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
            // Save is enabled only when the trimmed name is non-empty. Example: "  " leaves it
            // disabled, while " Unit A " enables it. The click carries no name, so the handler
            // reads it from state.
            val enabled = state.bottomSheetMappingNameValue?.text?.trim()?.isNotEmpty() == true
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

// Shows an OCR scan result in an alert dialog with an icon, a title, a message
// and a confirm and a dismiss button, each reporting its action to onAction.

@Composable
fun OCRScanAlertDialog(
    onAction: (OCRScanResultAction) -> Unit,
    titleText: String,
    mainText: String,
    iconPainter: Painter,
    iconContentDescription: String,
    confirmButtonText: String,
    dismissButtonText: String,
    confirmButtonAction: OCRScanResultAction,
    dismissButtonAction: OCRScanResultAction
) {
    // Tapping outside or pressing back sends the same dismissButtonAction as the dismiss button,
    // so every way of closing except confirm reports the same action.
    AlertDialog(
        onDismissRequest = {
            onAction(dismissButtonAction)
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onAction(confirmButtonAction)
                },
                colors = ButtonDefaults.textButtonColors(
                    contentColor = colorResource(id = R.color.buttonRed)
                )
            ) {
                Text(
                    text = confirmButtonText
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    onAction(dismissButtonAction)
                },
                colors = ButtonDefaults.textButtonColors(
                    contentColor = colorResource(id = R.color.navigation_bar)
                )
            ) {
                Text(
                    text = dismissButtonText
                )
            }
        },
        icon = {
            Icon(
                painter = iconPainter,
                contentDescription = iconContentDescription,
                tint = AlertDialogDefaults.iconContentColor
            )
        },
        title = {
            Text(
                text = titleText,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge
            )
        },
        text = {
            Text(
                text = mainText,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    )
}

/**
 * Draws an 8dp red dot that keeps fading out and back in while it is composed. Each cycle takes
 * 2000ms: 1000ms from alpha 1 to 0, then 1000ms back to 1. The Animatable is remembered, so
 * recomposition does not reset it mid-fade.
 */
@Composable
fun BlinkingRedStatusDotIcon(contentDescription: String? = null) {
    // Create looping animation that never stops
    val alpha = remember { Animatable(1f) }

    // The Unit key starts the loop once when the dot enters composition. Leaving composition
    // cancels the coroutine, which is the only way the loop ends.
    LaunchedEffect(Unit) {
        while (true) {
            // Each animateTo suspends until its tween finishes, so the fade out and the fade in
            // run one after the other and never overlap.
            alpha.animateTo(0f, animationSpec = tween(1000))
            alpha.animateTo(1f, animationSpec = tween(1000))
        }
    }

    // Reading alpha.value here makes every animation frame redraw the icon with the current
    // transparency.
    Icon(
        modifier = Modifier
            .size(8.dp)
            .alpha(alpha.value),
        painter = painterResource(R.drawable.circle),
        contentDescription = contentDescription,
        tint = colorResource(R.color.red),
    )
}

/**
 * Finds the stored mapping whose bounding box matches the target box within the given tolerances.
 * The matching itself is done by OcrUtils.findByBoundingBox, which gets each mapping's box through
 * the selector lambda. scanText is used only in the log message. It returns null when nothing
 * matches.
 */
private fun findFieldMappingByBoundingBox(
    fieldMappings: List<OCRFieldMapping>,
    targetBoundingBox: List<Float>,
    tolerances: List<Float> = Constants.OCR_BOUNDING_BOX_TOLERANCES,
    scanText: String
): OCRFieldMapping? {
    // The selector reads each mapping's own boundingBox, and the default tolerances come from
    // Constants.OCR_BOUNDING_BOX_TOLERANCES.
    val result = OcrUtils.findByBoundingBox(
        fieldMappings,
        targetBoundingBox,
        tolerances
    ) { it.boundingBox }

    // If not found, print all boundingBoxes for error diagnosis
    return result ?: run {
        // A miss is logged only when there were mappings to compare. With an empty list nothing is
        // logged, which is the usual case before any field has been mapped.
        if (fieldMappings.isNotEmpty()) {
            // Each entry in the log pairs a mapping's box with its fieldName, so a box that just
            // missed the tolerances can be spotted next to the line's box.
            val available = fieldMappings.map { "box=${it.boundingBox}, key=${it.fieldName}" }
            Log.w(
                "OCRLabelScanningUi",
                "BoundingBox not found for: $targetBoundingBox on scanText: $scanText. Available boundingBoxes: $available"
            )
        }
        // Null tells the caller to build a fresh, unmapped mapping for the line.
        null
    }
}

@Preview(showBackground = true)
@Composable
private fun OCRFieldMapperScreenPreview() {
    // The preview lines all get empty bounding boxes from getPreviewLine, so none can match a
    // stored mapping and every row renders as unmapped.
    val sampleResults = mutableListOf<OCRScanResultLine>().apply {
        addAll(
            listOf(
                getPreviewLine("LENNOX"),
                getPreviewLine("DALLAS, TEXAS"),
                getPreviewLine("M/N XC14-030-230-01"),
                getPreviewLine("S/N 5807H14681"),
                getPreviewLine("CONTAINS HFC-410A"),
                getPreviewLine("FACTORY CHARGE"),
                getPreviewLine("8 LBS 0 0zS"),
                getPreviewLine("ELECTRICAL RATING NOMINAL VOLTS: 208/230"),
                getPreviewLine("1 PH"),
                getPreviewLine("COMPRESSOR"),
                getPreviewLine("RLA"),
                getPreviewLine("LRA"),
                getPreviewLine("60 HZ"),
                getPreviewLine("MIN. CKT. AMPACITY"),
                getPreviewLine("AMPERAGE MINIMUM"),
                getPreviewLine("DESIGN PRESSURE)")
            )
        )
    }
    // The preview starts with no field mappings and a single default template mapping.
    val sampleState = OCRScanState(
        ocrScanResult = OCRScanResult(textLines = sampleResults),
        scanTemplateForCurrentForm = OCRScanMappings(scanMappings = mutableListOf(OCRScanMapping())),
    )

    // The no-op callback means taps in the preview change nothing, since all changes come from
    // state.
    OCRFieldMapperScreen(
        state = sampleState, // Pass the sample data
        onAction = {},
        snackbarHostState = remember { SnackbarHostState() }
    )
}

@Preview(showBackground = true)
@Composable
fun OCRTemplateMenuOverlayPreview() {
    // Only a current mapping name is set, so the four template actions show. The template rows
    // depend on the default scanMappings of the state.
    val sampleState = OCRScanState(
        currentScanMapping = OCRScanMapping(name = "Sample Template")
    )
    OCRTemplateMenuOverlay(
        state = sampleState,
        onAction = {},
        buttonOffsetY = 50.dp
    )
}

@Preview
@Composable
fun OCRTemplateMenuTemplateRowPreview() {
    // isSelected = true, so the preview shows the check icon and the unindented name.
    OCRTemplateMenuTemplateRow(
        mappingIndex = 0,
        templateName = "Sample Template",
        isSelected = true,
        onAction = {
        },
    )
}

@Preview
@Composable
private fun OCRMappingRowPreview(
    @PreviewParameter(LoremIpsum1Word::class)
    text: String
) {
    // The mapping has a fieldKey and a numeric field type, so the preview shows the mapped field
    // button and the numeric-only hint.
    OCRMappingRow(
        itemIndex = 0,
        state = OCRScanState(),
        mappedField = OCRFieldMapping(
            fieldKey = "sample_key",
            fieldName = "Sample Field",
            fieldType = FieldType.SINGLE_LINE_ENTRY_NUMERIC,
            sectionUniqueId = "section_1",
            boundingBox = listOf(1.0f, 2.0f, 3.0f, 4.0f),
        ),
        scanResultLine = OCRScanResultLine(
            text = text,
            boundingBox = listOf(1.0f, 2.0f, 3.0f, 4.0f),
            confidence = 1.0f,
            language = "en",
        ),
        editOptions = OCRFieldEditOptions(),
        isMapped = true,
        modifier = Modifier.padding(horizontal = 2.dp, vertical = 1.dp),
        onAction = {
        },
    )
}

@Preview
@Composable
fun ScanResultBottomSheetPreview() {
    val previewLine = getPreviewLine("Sample Text")
    // showBottomSheet is true because the sheet returns early without it. The 0.7 height fraction
    // only sizes the preview.
    ScanResultBottomSheet(
        state = OCRScanState(
            selectedScanLine = previewLine,
            currentFieldMapping = OCRFieldMapping(
                fieldKey = "sample_key",
                fieldName = "Sample Field",
                sectionUniqueId = "section_1",
                boundingBox = listOf(1.0f, 2.0f, 3.0f, 4.0f),
            ),
            showBottomSheet = true,
        ),
        onAction = {
        },
        modifier = Modifier.fillMaxHeight(0.7f)
    )
}

@Preview
@Composable
fun OCRScanAlertDialogPreview() {
    // The preview uses the same strings and actions as the screen's clear-mappings confirmation.
    OCRScanAlertDialog(
        titleText = stringResource(R.string.are_you_sure),
        mainText = stringResource(R.string.all_mappings_will_be_unmapped),
        iconPainter = painterResource(R.drawable.warning),
        iconContentDescription = stringResource(R.string.warning_uc),
        confirmButtonText = stringResource(R.string.clear),
        dismissButtonText = stringResource(R.string.cancel),
        confirmButtonAction = OCRScanResultAction.OnClearMappingsConfirmationClick,
        dismissButtonAction = OCRScanResultAction.OnDismissClearMappingAlert,
        onAction = {
        },
    )
}

/**
 * Gives the line an empty bounding box and a confidence of 1.0, so a preview only has to supply the text.
 */
private fun getPreviewLine(text: String) : OCRScanResultLine {
    return OCRScanResultLine(text = text, boundingBox = emptyList(), confidence = 1.0f, language = "en")
}
