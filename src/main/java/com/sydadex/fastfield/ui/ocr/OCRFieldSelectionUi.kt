/*
 * Shows a paged list of form fields, grouped into sections, from which the user picks the field
 * that a scanned OCR text line should fill. The root composable collects the view model's state
 * with lifecycle awareness and hands every user action back to the view model. The stateless
 * screen adds a top bar with the page number and a bottom bar with previous, clear selection and
 * next controls. The list marks the field whose key and section id match the current mapping.
 * Tapping a field sends that field's identity, the current line's bounding box and the mapping's
 * edit options as one click action.
 */
package com.sydadex.fastfield.ui.ocr

import android.app.Activity
import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sydadex.fastfield.R
import com.sydadex.fastfield.enums.FieldType
import com.sydadex.fastfield.model.ocr.OCRFieldEditOptions
import com.sydadex.fastfield.model.ocr.OCRFieldMapping
import com.sydadex.fastfield.model.ocr.OCRFieldSelectionAction
import com.sydadex.fastfield.model.ocr.OCRFieldSelectionField
import com.sydadex.fastfield.model.ocr.OCRFieldSelectionPage
import com.sydadex.fastfield.model.ocr.OCRFieldSelectionSection
import com.sydadex.fastfield.model.ocr.OCRFieldSelectionState
import com.sydadex.fastfield.model.ocr.OCRScanResultLine
import com.sydadex.fastfield.ui.theme.FastFieldTheme
import com.sydadex.fastfield.ui.theme.gray300
import com.sydadex.fastfield.viewmodels.OCRFieldSelectionViewModel

/**
 * Connects the view model to the stateless screen. Every action reaches viewModel.onAction, and
 * only a back click also closes the hosting Activity first. The composable must run inside an
 * Activity context, because it casts LocalContext to Activity so that it can call finish.
 */
@Composable
fun OCRFieldSelectionScreenRoot(
    viewModel: OCRFieldSelectionViewModel
) {
    // The screen recomposes on each new state, and collection pauses while the lifecycle is below
    // the started state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val activity = LocalContext.current as Activity

    OCRFieldSelectionScreen(
        state = state,
        onAction = { action ->
            when (action) {
                is OCRFieldSelectionAction.OnBackClick -> {
                    // Runs before the view model sees the same action, so the view model gets
                    // OnBackClick while the Activity is already finishing.
                    activity.finish()
                }
                else -> Unit
            }

            viewModel.onAction(action)
        }
    )
}

/**
 * Lays out the scaffold around the field list. It reads flags and the page index from state and
 * turns each control into an OCRFieldSelectionAction for onAction, so it holds no state of its
 * own.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun OCRFieldSelectionScreen(
    state: OCRFieldSelectionState,
    onAction: (OCRFieldSelectionAction) -> Unit
) {
    // Applies the app theme here, so the screen and its previews share the same colours.
    FastFieldTheme {
        // The inner padding that the scaffold gives after measuring the top and bottom bars goes
        // to the list as its contentPadding, so the first and last rows are not hidden under
        // either bar.
        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    title = {
                        Text(
                            text = stringResource(R.string.fields) + " - " + stringResource(R.string.page_x, state.currentPage + 1),
                            fontSize = 16.sp
                        )
                    },
                    navigationIcon = {
                        Row(
                            modifier = Modifier.clickable { onAction(OCRFieldSelectionAction.OnFinish) },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The chevron and its label share one clickable row that sends
                            // OnFinish, not OnBackClick, so this tap does not finish the Activity
                            // from the root. Handling it is left to the view model.
                            Icon(
                                painter = painterResource(R.drawable.ic_chevron_left),
                                tint = Color.White,
                                contentDescription = stringResource(R.string.go_back)
                            )
                            // Label beside the chevron, drawn white to match the icon on the
                            // navigation_bar colour.
                            Text(
                                modifier = Modifier,
                                text = stringResource(R.string.field_mappings),
                                fontSize = 12.sp,
                                color = Color.White
                            )
                        }
                    },
                    actions = { },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = colorResource(R.color.navigation_bar),
                        titleContentColor = Color.White
                    )
                )
            },
            bottomBar = {
                val navBarHeight = 65.dp
                val bottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

                NavigationBar(
                    modifier = Modifier
                        .height(navBarHeight + bottomPadding),
                    containerColor = MaterialTheme.colorScheme.background
                ) {
                    // The items run left to right as previous, clear selection, next. Each enabled
                    // flag comes straight from state.
                    NavigationBarItem(
                        selected = false,
                        onClick = { onAction(OCRFieldSelectionAction.OnPreviousPageClick) },
                        icon = ComposableSingletonsOCRFieldSelectionUiKt.lambda988237782,
                        enabled = state.isPagePreviousButtonEnabled,
                        label = ComposableSingletonsOCRFieldSelectionUiKt.lambda914659245
                    )

                    // Red selected and unselected colours with a gray disabled state. Only the
                    // clear selection item uses these. The previous and next items keep the
                    // default colours.
                    val itemColors = NavigationBarItemColors(
                        selectedIconColor = colorResource(R.color.buttonRedSelected),
                        unselectedIconColor = colorResource(R.color.buttonRed),
                        selectedTextColor = colorResource(R.color.buttonRedSelected),
                        unselectedTextColor = colorResource(R.color.buttonRed),
                        selectedIndicatorColor = colorResource(R.color.buttonRedSelected),
                        disabledIconColor = colorResource(R.color.disabledGray),
                        disabledTextColor = colorResource(R.color.disabledGray)
                    )

                    // Sits between the page buttons. It is enabled only while
                    // state.isClearSelectionButtonEnabled holds.
                    NavigationBarItem(
                        selected = false,
                        onClick = { onAction(OCRFieldSelectionAction.OnClearSelectionClick) },
                        icon = ComposableSingletonsOCRFieldSelectionUiKt.lambda107101779,
                        enabled = state.isClearSelectionButtonEnabled,
                        label = ComposableSingletonsOCRFieldSelectionUiKt.lambda864923370,
                        colors = itemColors
                    )
                    // Enabled only while state.isPageNextButtonEnabled holds.
                    NavigationBarItem(
                        selected = false,
                        onClick = { onAction(OCRFieldSelectionAction.OnNextPageClick) },
                        icon = ComposableSingletonsOCRFieldSelectionUiKt.lambda942270222,
                        enabled = state.isPageNextButtonEnabled,
                        label = ComposableSingletonsOCRFieldSelectionUiKt.lambda1914295371
                    )
                }
            },
            containerColor = gray300
        ) { paddingValues ->
            OCRFieldSelectionList(
                state = state,
                onAction = onAction,
                contentPadding = paddingValues
            )
        }
    }
}

/**
 * Design time preview of the whole screen. Its actions do nothing.
 */
@Preview
@Composable
private fun OCRFieldSelectionScreenPreview() {
    // Takes the sample sections from getPreviewPage. Only those sections and no other page data
    // reach the state.
    val page = getPreviewPage()
    // A field key and section id are not set here, so in this preview no row can show the selected
    // check icon.
    val mapping = OCRFieldMapping(
        boundingBox = listOf()
    )
    // The preview uses a mapping with an empty bounding box, fed with the sections built below.
    val state = OCRFieldSelectionState(false, false, false, 0, page.sections, ocrFieldMapping = mapping)

    // An empty action lambda means taps in the preview change nothing.
    OCRFieldSelectionScreen(
        state = state,
        onAction = {}
    )
}

/**
 * Builds a fixed sample page with two sections of two fields each, using three different field
 * types, for previews only.
 */
private fun getPreviewPage() = OCRFieldSelectionPage(
    currentPage = 0,
    sections = mutableListOf<OCRFieldSelectionSection>().apply {
        // The first sample section.
        add(
            OCRFieldSelectionSection(
                sectionUniqueId = "section1",
                sectionName = "Section 1",
                fields = mutableListOf<OCRFieldSelectionField>().apply {
                    // The fields of this section carry the section id "0001".
                    add(
                        OCRFieldSelectionField(
                            fieldKey = "field1",
                            sectionUniqueId = "0001",
                            fieldName = "Field 1",
                            fieldType = FieldType.SINGLE_LINE_ENTRY_ALPHA
                        )
                    )
                    // A numeric entry field, so the preview also shows a second type label.
                    add(
                        OCRFieldSelectionField(
                            fieldKey = "field2",
                            sectionUniqueId = "0001",
                            fieldName = "Field 2",
                            fieldType = FieldType.SINGLE_LINE_ENTRY_NUMERIC
                        )
                    )
                }
            )
        )
        // The second sample section. Its section id matches the id its fields carry.
        add(
            OCRFieldSelectionSection(
                sectionUniqueId = "0002",
                sectionName = "Section 2",
                fields = mutableListOf<OCRFieldSelectionField>().apply {
                    // A formatted input field.
                    add(
                        OCRFieldSelectionField(
                            fieldKey = "field3",
                            sectionUniqueId = "0002",
                            fieldName = "Field 3",
                            fieldType = FieldType.FORMATTED_INPUT
                        )
                    )
                    // The last sample field.
                    add(
                        OCRFieldSelectionField(
                            fieldKey = "field4",
                            sectionUniqueId = "0002",
                            fieldName = "Field 4",
                            fieldType = FieldType.SINGLE_LINE_ENTRY_ALPHA
                        )
                    )
                }
            )
        )
    }
)

/**
 * Draws the sections of the current page as one scrolling list. It marks the field whose key and
 * section id match state.ocrFieldMapping, and it sends item clicks straight to onAction.
 */
@Composable
fun OCRFieldSelectionList(
    state: OCRFieldSelectionState,
    onAction: (OCRFieldSelectionAction) -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp)
) {
    // Read from the current configuration, so rotating the device recomposes the list and updates
    // the modifier below.
    val orientation = LocalConfiguration.current.orientation

    LazyColumn(
        // In landscape, keep the list clear of the display cutout
        modifier = if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Keeps rows out from under a camera notch at the side of the screen, where a
            // landscape cutout usually sits.
            Modifier.windowInsetsPadding(WindowInsets.displayCutout)
        } else {
            // In portrait no cutout inset is applied, and the scaffold padding alone positions the
            // list.
            Modifier
        },
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(1.dp)
    ) {
        // With no sections the LazyColumn stays empty, and only the scaffold's bars are shown.
        if (state.currentPageSections.isNotEmpty()) {
            // For each section the list adds a sticky header followed by one item per field. The
            // header stays pinned at the top while its fields scroll past, and the next section's
            // header pushes it away.
            state.currentPageSections.forEach { section ->
                stickyHeader {
                    OCRFieldSelectionHeader(sectionName = section.sectionName)
                }

                // Items are built by index from section.fields, so the list must not change length
                // while this content is being built.
                items(section.fields.size) { fieldIndex ->
                    val field = section.fields[fieldIndex]
                    // A row counts as selected only when both its field key and its section id
                    // match the mapping. A field "field1" in section "0002" is not marked when the
                    // mapping points to "field1" in "0001".
                    val isCurrentFieldSelected =
                        (state.ocrFieldMapping.fieldKey == field.fieldKey
                                && state.ocrFieldMapping.sectionUniqueId == field.sectionUniqueId)

                    // Every row gets the same currentScanResultLine, because a click maps that
                    // single line onto whichever field is tapped.
                    OCRFieldSelectionItem(
                        field = field,
                        scanResultLine = state.currentScanResultLine,
                        ocrFieldMapping = state.ocrFieldMapping,
                        isCurrentFieldSelected = isCurrentFieldSelected,
                        onAction = onAction
                    )
                }
            }
        }
    }
}

/**
 * Full width section header in bold gray text on a light background. It takes only the section's
 * name.
 */
@Composable
fun OCRFieldSelectionHeader(
    sectionName: String,
    modifier: Modifier = Modifier
) {
    // The start padding of 10 dp matches the item rows, so the header text lines up with the field
    // names.
    Text(
        text = sectionName,
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.barelyGray2))
            .padding(start = 10.dp, top = 3.dp, end = 8.dp, bottom = 3.dp),
        color = colorResource(R.color.textDisabled),
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * One selectable field row. A tap builds an OnOCRFieldClick from the field's own identity and from
 * the scan line and mapping passed in, and a check icon appears when isCurrentFieldSelected is
 * true.
 */
@Composable
fun OCRFieldSelectionItem(
    modifier: Modifier = Modifier,
    field: OCRFieldSelectionField,
    scanResultLine: OCRScanResultLine?,
    ocrFieldMapping: OCRFieldMapping? = null,
    isCurrentFieldSelected: Boolean,
    onAction: (OCRFieldSelectionAction) -> Unit
) {
    // A medium shape and a light gray fill separate each row from the 1 dp gaps between list
    // items.
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = colorResource(R.color.barelyGray)
    ) {
        // The whole row is clickable, so a tap on the text or the icon area sends the same action.
        Row(
            modifier = modifier
                .clickable(enabled = true) {
                    // With no scan line the action carries an empty list instead of null.
                    val boundingBox: List<Float> = scanResultLine?.boundingBox ?: listOf()
                    // Taken from the current mapping, not from the tapped field. It is null when
                    // no mapping is passed, as in the item preview.
                    val editOptions: OCRFieldEditOptions? = ocrFieldMapping?.editOptions

                    onAction(
                        OCRFieldSelectionAction.OnOCRFieldClick(
                            sectionUniqueId = field.sectionUniqueId,
                            fieldKey = field.fieldKey,
                            fieldName = field.fieldName,
                            fieldType = field.fieldType,
                            boundingBox = boundingBox,
                            editOptions = editOptions
                        )
                    )
                },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With weights 1 and 0.1, the text column takes 1/1.1, about 91 percent, of the row's
            // width, and the icon box takes the rest.
            Column(
                modifier = Modifier.Companion.weight(1f)
            ) {
                // Field name on the first line, with the field type label stacked under it in
                // smaller text.
                Text(
                    modifier = modifier
                        .fillMaxWidth()
                        .padding(start = 10.dp, top = 4.dp, end = 8.dp, bottom = 0.dp),
                    text = field.fieldName,
                    fontSize = 15.sp
                )
                // Shows field.displayFieldType, not the FieldType value itself.
                Text(
                    modifier = modifier.padding(start = 10.dp, top = 0.dp, end = 8.dp, bottom = 4.dp),
                    text = field.displayFieldType,
                    fontSize = 11.sp
                )
            }
            // The box keeps its width even when it is empty, so the text columns of selected and
            // unselected rows stay the same width.
            Box(
                modifier = Modifier
                    .padding(end = 8.dp)
                    .weight(0.1f),
                contentAlignment = Alignment.CenterEnd
            ) {
                // Only the row that matches the mapping shows the check icon.
                if (isCurrentFieldSelected) {
                    // The icon is tinted with the navigation bar colour and carries a "selected"
                    // content description for accessibility services.
                    Icon(
                        painter = painterResource(R.drawable.check_circle_outline),
                        tint = colorResource(R.color.navigation_bar),
                        contentDescription = stringResource(R.string.selected),
                    )
                }
            }
        }
    }
}

/**
 * Item preview in the selected state with a sample scan line. No mapping is passed, so it defaults
 * to null.
 */
@Preview
@Composable
private fun OCRFieldSelectionItemPreview() {
    // The field is built from positional arguments: key, section id, name, then type.
    OCRFieldSelectionItem(
        field = OCRFieldSelectionField(
            "field1",
            "section1",
            "Field 1",
            FieldType.SINGLE_LINE_ENTRY_ALPHA
        ),
        scanResultLine = OCRScanResultLine(
            text = "Sample Text",
            boundingBox = listOf(0.0f, 0.0f, 100.0f, 50.0f),
            confidence = 0.9f,
            language = "en"
        ),
        isCurrentFieldSelected = true,
        onAction = {}
    )
}
