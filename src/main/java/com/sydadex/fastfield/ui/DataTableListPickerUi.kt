/*
 * Builds the Compose screen for picking one or more records from a paged data table list, with
 * search, optional record editing and adding. DataTableListPickerScreen reads state from
 * DataTablesListViewModel and, by screen orientation, hands it to a portrait layout (Scaffold with
 * a bottom NavigationBar) or a landscape layout (side NavigationRail). Both layouts share
 * DataTableListPickerContent, which stacks a progress bar, the search box and the paged list.
 * Selection lives in the view model's SnapshotStateList; rows only read it to show their checked
 * state and report taps through onCheckedItem, so the caller decides how the list changes.
 * Previews feed a fixed in-memory PagingData instead of the view model.
 */
package com.sydadex.fastfield.ui

import android.content.res.Configuration
import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.paging.LoadState
import androidx.paging.PagingData
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.collectAsLazyPagingItems
import com.sydadex.fastfield.R
import com.sydadex.fastfield.model.DataTableDataSource
import com.sydadex.fastfield.ui.theme.FastFieldTheme
import com.sydadex.fastfield.ui.theme.editAction
import com.sydadex.fastfield.utility.getTAG
import com.sydadex.fastfield.viewmodels.DataTablesListViewModel
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * One stateless picker row. Both the row click and the Checkbox or RadioButton report through the
 * same two callbacks, so the caller keeps the selection state. The modifier goes on the inner Row,
 * not on the Surface, so padding from the caller falls inside the rounded background.
 */
@Composable
fun DataTableListItem(
    displayText: String,
    isMultiSelect: Boolean,
    isSelected: Boolean,
    onRadioSelectChange: () -> Unit,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {
        Row(
            modifier = modifier
                .padding(start = 14.dp, end = 4.dp)
                .clickable {
                    // A tap anywhere on the row does what tapping the control would: in
                    // multi-select mode it sends the inverse of isSelected (a selected row reports
                    // false), and in single mode it calls onRadioSelectChange without a value.
                    if (isMultiSelect) onCheckedChange(!isSelected)
                    else onRadioSelectChange()
                },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text all space left over after the control, so the Checkbox or
            // RadioButton stays pinned at the end even for long names.
            Text(
                text = displayText,
                modifier = Modifier.weight(1f),
            )

            if (isMultiSelect) {
                Checkbox(
                    checked = isSelected,
                    onCheckedChange = onCheckedChange
                )
            } else {
                RadioButton(
                    selected = isSelected,
                    onClick = onRadioSelectChange
                )
            }
        }
    }
}

/**
 * Renders the paged rows. A row's checked state is worked out on every composition by searching
 * selectedItemsList for a matching id, not from the record's own isSelected, so the display
 * follows whatever the caller keeps in that list. Rows whose record has isEditing set are wrapped
 * in a swipe container that reveals an edit action.
 */
@Composable
fun DataTableListItems(
    dataSourceList: LazyPagingItems<DataTableDataSource>,
    selectedItemsList : SnapshotStateList<DataTableDataSource>,
    isMultiSelect: Boolean,
    onCheckedItem: (DataTableDataSource, Boolean) -> Unit,
    onEditRecordClicked: (String) -> Unit,
) {

    val configuration = LocalConfiguration.current

    // Apply insets for landscape mode
    val modifier = if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        Modifier.windowInsetsPadding(
            WindowInsets.navigationBars.only(WindowInsetsSides.End)
                .union(WindowInsets.displayCutout.only(WindowInsetsSides.End))
        )
    } else {
        Modifier
    }

    LazyColumn(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(1.dp)
    ) {
        // key = null keys items by position, so the remembered showEdit state below belongs to an
        // index, not to a record. Reading dataSourceList[index] also tells the paging library
        // which position is being shown; a null placeholder returns from the item block early and
        // draws nothing.
        items(
            count = dataSourceList.itemCount,
            key = null,
        ) { index ->
            // Check if the item is null
            val dataTableDataSource = dataSourceList[index] ?: return@items

            val rowEditable = dataTableDataSource.isEditing

            // Whether the swipe action is showing. onExpanded sets it to true, and it is set back
            // to false just before onEditRecordClicked so the row closes when the user comes back.
            val showEdit = remember { mutableStateOf(false) }

            if (!rowEditable) {
                val displayText = dataTableDataSource.name ?: ""
                // Marked checked when any selected entry has the same id, e.g. selected ids "2"
                // and "5" against a row with id "5" gives true. Matching by id still works when
                // paging reloads and creates new record objects.
                val isChecked = selectedItemsList.any {
                    it.id == dataSourceList[index]?.id
                }

                // The radio callback sends the negation of the record's own isSelected field,
                // while the shown state comes from selectedItemsList. A record whose isSelected is
                // true therefore reports false even if it is not in the list.
                DataTableListItem(
                    displayText = displayText,
                    isMultiSelect = isMultiSelect,
                    isSelected = isChecked,
                    onRadioSelectChange = { onCheckedItem(dataTableDataSource, !dataTableDataSource.isSelected) },
                    onCheckedChange = { newValue ->
                        onCheckedItem(dataTableDataSource, newValue)
                    }
                )
            } else {
                // For editable records the same row content is the card of the swipe container.
                // isRevealed is driven by showEdit, and the actions slot holds a single edit
                // button that passes the record id to onEditRecordClicked.
                SwipeableItemWithActions(
                    isRevealed = showEdit.value,
                    actions = {
                        ActionIconWithText(
                            onClick = {
                                showEdit.value = false
                                onEditRecordClicked(dataTableDataSource.id)
                            },
                            backgroundColor = editAction,
                            icon = ImageVector.vectorResource(id = R.drawable.edit),
                            modifier = Modifier.fillMaxHeight(),
                            contentDescription = stringResource(id = R.string.edit),
                            tint = Color.White,
                            iconText = stringResource(id = R.string.edit),
                            iconTextColor = Color.White
                        )
                    },
                    onExpanded = { showEdit.value = true },
                    card = {
                        DataTableListItem(
                            displayText = dataTableDataSource.name ?: "",
                            isMultiSelect = isMultiSelect,
                            isSelected = selectedItemsList.any {
                                it.id == dataSourceList[index]?.id
                            },
                            onRadioSelectChange = { onCheckedItem(dataTableDataSource, !dataTableDataSource.isSelected) },
                            onCheckedChange = { newValue ->
                                onCheckedItem(dataTableDataSource, newValue)
                            }
                        )
                    }
                )
            }
        }

        when {
            // These branches are checked in order, and only the first match runs. Loading in any
            // of refresh, append or prepend wins over an error elsewhere: a refresh Error with an
            // append still Loading logs only the Loading message.
            dataSourceList.loadState.refresh is LoadState.Loading ||
                dataSourceList.loadState.append is LoadState.Loading ||
                dataSourceList.loadState.prepend is LoadState.Loading -> {
                Log.i(dataSourceList.getTAG(), "DataTableListItems: LoadState.Loading")
            }
            dataSourceList.loadState.refresh is LoadState.Error ||
                dataSourceList.loadState.append is LoadState.Error -> {
                Log.i(dataSourceList.getTAG(), "DataTableListItems: LoadState.Error")
                // The error branch adds one empty item to the end of the list.
                item { }
            }
            dataSourceList.loadState.refresh is LoadState.NotLoading -> {
                Log.i(dataSourceList.getTAG(), "DataTableListItems: LoadState.NotLoading")
            }
        }
    }
}

/**
 * Stacks the optional progress bar, the search box, a 3dp gap and the list. The caller's modifier
 * goes on the outer Column; the portrait layout passes the Scaffold's inner padding through it.
 */
@Composable
fun DataTableListPickerContent(
    modifier: Modifier = Modifier,
    onCheckedItem: (DataTableDataSource, Boolean) -> Unit,
    dataSourceList: LazyPagingItems<DataTableDataSource>,
    selectedItemsList : SnapshotStateList<DataTableDataSource>,
    isMultiSelect: Boolean,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    onEditRecordClicked: (String) -> Unit,
    showProgress: Boolean
) {
    Column(modifier = modifier) {

        // The progress bar is part of the Column, so when shown it pushes the search box and list
        // down instead of lying over them.
        if (showProgress) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        SearchBox(searchQuery, onSearchQueryChange)

        Spacer(modifier = Modifier.height(3.dp))

        DataTableListItems(
            dataSourceList = dataSourceList,
            selectedItemsList = selectedItemsList,
            isMultiSelect = isMultiSelect,
            onCheckedItem = onCheckedItem,
            onEditRecordClicked = onEditRecordClicked
        )
    }
}

/**
 * Portrait layout: the app bar sits on top, add and clear-selection actions sit at the bottom, and
 * the shared content goes between. The title is buttonAlias, a space and the localized list
 * string, so an empty alias makes the title start with a space.
 */
@Composable
fun DataTableListPickerPortrait(
    modifier: Modifier = Modifier,
    buttonAlias: String,
    isAddRecordAllowed: Boolean,
    onCheckedItem: (DataTableDataSource, Boolean) -> Unit,
    dataSourceList: LazyPagingItems<DataTableDataSource>,
    selectedItemsList : SnapshotStateList<DataTableDataSource>,
    isMultiSelect: Boolean,
    onBackClicked: () -> Unit,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    onClearSelection: () -> Unit,
    onEditRecordClicked: (String) -> Unit,
    onAddRecordClicked: () -> Unit,
    syncToRemoteEnabled: Boolean,
    onSyncListToRemoteClicked: () -> Unit,
    showProgress: Boolean
) {
    // Each layout wraps itself in FastFieldTheme; DataTableListPickerScreen adds no theme of its
    // own.
    FastFieldTheme {
        // Scaffold passes the space taken by the top and bottom bars as padding, which is added to
        // the caller's modifier so the list does not run under either bar.
        Scaffold(
            topBar = {
                AppBar(
                    title = "$buttonAlias " + stringResource(R.string.list),
                    onBackClick = onBackClicked,
                    appBarActionEnabled = syncToRemoteEnabled,
                    appBarActionIcon = ImageVector.vectorResource(R.drawable.cloud_download_outline),
                    appBarContentDescription = stringResource(R.string.refresh_remote_list),
                    onAppBarActionClick = onSyncListToRemoteClicked
                )
            },
            bottomBar = {
                DataTableListPickerBottomNav(
                    buttonAlias = buttonAlias,
                    isAddRecordAllowed = isAddRecordAllowed,
                    onClearSelection = onClearSelection,
                    onAddRecordClicked = onAddRecordClicked
                )
            },
            content = { padding ->
                DataTableListPickerContent(
                    modifier = modifier.padding(padding),
                    onCheckedItem = onCheckedItem,
                    dataSourceList = dataSourceList,
                    selectedItemsList = selectedItemsList,
                    isMultiSelect = isMultiSelect,
                    searchQuery = searchQuery,
                    onSearchQueryChange = onSearchQueryChange,
                    onEditRecordClicked = onEditRecordClicked,
                    showProgress = showProgress
                )
            }
        )
    }
}

/**
 * Landscape layout without a Scaffold: a Column holds the app bar above a Row of the navigation
 * rail and the content. No inset padding is passed to the content; the list pads the end side
 * itself, and the rail pads the start side.
 */
@Composable
fun DataTableListPickerLandscape(
    buttonAlias: String,
    isAddRecordAllowed: Boolean,
    onCheckedItem: (DataTableDataSource, Boolean) -> Unit,
    dataSourceList: LazyPagingItems<DataTableDataSource>,
    selectedItemsList : SnapshotStateList<DataTableDataSource>,
    isMultiSelect: Boolean,
    onBackClicked: () -> Unit,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    onClearSelection: () -> Unit,
    onEditRecordClicked: (String) -> Unit,
    onAddRecordClicked: () -> Unit,
    syncToRemoteEnabled: Boolean,
    onSyncListToRemoteClicked: () -> Unit,
    showProgress: Boolean
) {
    FastFieldTheme {
        Surface(color = MaterialTheme.colorScheme.background) {
            Column {
                AppBar(
                    title = "$buttonAlias " + stringResource(R.string.list),
                    onBackClick = onBackClicked,
                    appBarActionEnabled = syncToRemoteEnabled,
                    appBarActionIcon = ImageVector.vectorResource(R.drawable.cloud_download_outline),
                    appBarContentDescription = stringResource(R.string.refresh_remote_list),
                    onAppBarActionClick = onSyncListToRemoteClicked
                )

                Row {
                    // zIndex(1f) draws the rail above the content wherever the two overlap inside
                    // the Row.
                    DataTableListPickerNavRail(
                        buttonAlias = buttonAlias,
                        isAddRecordAllowed = isAddRecordAllowed,
                        onClearSelection = onClearSelection,
                        onAddRecordClicked = onAddRecordClicked,
                        modifier = Modifier.zIndex(1f)
                    )

                    DataTableListPickerContent(
                        onCheckedItem = onCheckedItem,
                        dataSourceList = dataSourceList,
                        selectedItemsList = selectedItemsList,
                        isMultiSelect = isMultiSelect,
                        searchQuery = searchQuery,
                        onSearchQueryChange = onSearchQueryChange,
                        onEditRecordClicked = onEditRecordClicked,
                        showProgress = showProgress
                    )
                }
            }
        }
    }
}

// Screens

@Composable
fun DataTableListPickerScreen(
    viewModel: DataTablesListViewModel,
    onCheckedItem: (DataTableDataSource, Boolean) -> Unit,
    onBackClicked: () -> Unit,
    onClearSelection: () -> Unit,
    onEditRecordClicked: (String) -> Unit,
    onAddRecordClicked: () -> Unit
) {
    // Reading LocalConfiguration makes this composable run again on rotation, which switches the
    // layout.
    val configuration = LocalConfiguration.current

    // With no table definition the alias is empty, and the add action then uses the add_item label
    // instead of add_new plus the alias.
    val buttonAlias = viewModel.tableDefinition?.buttonAlias ?: ""
    // Collects the view model's paging flow within this composition. The resulting LazyPagingItems
    // is given to whichever layout is chosen below.
    val dataSourceList = viewModel.dataSourceDisplayList.collectAsLazyPagingItems()
    val selectedItemsList = viewModel.selectedFieldListValues
    val isMultiSelect = viewModel.isMultiSelect
    // Called on every recomposition rather than read from state, so a change here shows up only
    // when something else triggers recomposition.
    val isAddRecordAllowed = viewModel.isAddRecordAllowed()
    // searchQuery and showProgress are read by delegation from Compose State, so a change in the
    // view model recomposes this screen.
    val searchQuery: String by viewModel.searchQuery
    val syncToRemoteEnabled = viewModel.syncToRemoteEnabled
    val showProgress by viewModel.showProgress

    // Only an exact portrait orientation gets the portrait layout; landscape and any other value
    // fall through to the landscape layout.
    if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
    {
            DataTableListPickerPortrait(
                buttonAlias = buttonAlias,
                isAddRecordAllowed = isAddRecordAllowed,
                onCheckedItem = onCheckedItem,
                dataSourceList = dataSourceList,
                selectedItemsList = selectedItemsList,
                isMultiSelect = isMultiSelect,
                onBackClicked = onBackClicked,
                searchQuery = searchQuery,
                onSearchQueryChange = { viewModel.onSearchQueryChange(it) },
                onClearSelection = onClearSelection,
                onEditRecordClicked = onEditRecordClicked,
                onAddRecordClicked = onAddRecordClicked,
                syncToRemoteEnabled = syncToRemoteEnabled,
                onSyncListToRemoteClicked = { viewModel.syncListToPortal() },
                showProgress = showProgress
            )
    } else {
        DataTableListPickerLandscape(
            buttonAlias = buttonAlias,
            isAddRecordAllowed = isAddRecordAllowed,
            onCheckedItem = onCheckedItem,
            dataSourceList = dataSourceList,
            selectedItemsList = selectedItemsList,
            isMultiSelect = isMultiSelect,
            onBackClicked = onBackClicked,
            searchQuery = searchQuery,
            onSearchQueryChange = { viewModel.onSearchQueryChange(it) },
            onClearSelection = onClearSelection,
            onEditRecordClicked = onEditRecordClicked,
            onAddRecordClicked = onAddRecordClicked,
            syncToRemoteEnabled = syncToRemoteEnabled,
            onSyncListToRemoteClicked = { viewModel.syncListToPortal() },
            showProgress = showProgress
        )
    }
}

// Bottom Navigation Bar / Side Navigation Bar

@Composable
fun DataTableListPickerBottomNav(
    buttonAlias: String,
    isAddRecordAllowed: Boolean,
    onClearSelection: () -> Unit,
    onAddRecordClicked: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Bottom bar with at most two text-only items. selected is always false and icon is empty, so
    // the items work as plain buttons. Clear selection is always shown; add appears only when
    // allowed. With alias "Customer" the add label is the add_new string, a space and "Customer".
    NavigationBar(
        modifier = modifier,
        containerColor = MaterialTheme.colorScheme.background
    ) {
        val addItemLabel: String = if (buttonAlias.isNotEmpty()) {
            stringResource(R.string.add_new) + " " + buttonAlias
        } else {
            stringResource(R.string.add_item)
        }

        if (isAddRecordAllowed) {
            NavigationBarItem(
                selected = false,
                onClick = onAddRecordClicked,
                icon = { },
                label = { Text(addItemLabel) }
            )
        }

        NavigationBarItem(
            selected = false,
            onClick = onClearSelection,
            icon = { },
            label = { Text(stringResource(R.string.clear_selection)) }
        )
    }
}

/**
 * Side rail with the same two actions as the bottom bar, centered vertically. The add label puts
 * the alias on a second line via "\n", and the text is centered to suit the narrow rail. The same
 * modifier is applied to both the NavigationRail and its inner Column.
 */
@Composable
fun DataTableListPickerNavRail(
    buttonAlias: String,
    isAddRecordAllowed: Boolean,
    onClearSelection: () -> Unit,
    onAddRecordClicked: () -> Unit,
    modifier: Modifier = Modifier
) {
    NavigationRail(
        modifier = modifier
            .padding(start = 8.dp)  // Add extra padding to nudge away from edge
            .windowInsetsPadding(
                WindowInsets.navigationBars.only(WindowInsetsSides.Start)
                    .union(WindowInsets.displayCutout.only(WindowInsetsSides.Start))
            ),
        containerColor = MaterialTheme.colorScheme.background
    ) {
        val addItemLabel: String = if (buttonAlias.isNotEmpty()) {
            stringResource(R.string.add_new) + "\n" + buttonAlias
        } else {
            stringResource(R.string.add_item)
        }

        Column(
            modifier = modifier
                .fillMaxHeight()
                .padding(end = 5.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (isAddRecordAllowed) {
                NavigationRailItem(
                    selected = false,
                    onClick = onAddRecordClicked,
                    icon = { },
                    label = { Text(addItemLabel, textAlign = TextAlign.Center) }
                )

                // The 8dp gap is added only after the add item, so clear selection is not offset
                // when it stands alone.
                Spacer(modifier = Modifier.height(8.dp))
            }

            NavigationRailItem(
                selected = false,
                onClick = onClearSelection,
                icon = { },
                label = { Text(stringResource(R.string.clear_selection), textAlign = TextAlign.Center) }
            )
        }
    }
}

/**
 * Shows a single-select, unselected row with preview text supplied by the LoremIpsum5Words
 * parameter provider.
 */
@Preview(showBackground = true)
@Composable
private fun DataTableListItemPreview(@PreviewParameter(LoremIpsum5Words::class) placeholderText: String) {
    DataTableListItem(
        displayText = placeholderText,
        isMultiSelect = false,
        isSelected = false,
        onRadioSelectChange = { },
        onCheckedChange = { },
        modifier = Modifier.padding(2.dp,1.dp)
    )
}

/**
 * Shows the bottom bar with the add action enabled and alias "Customer", so the combined add label
 * is visible.
 */
@Preview(showBackground = true)
@Composable
private fun DataTableListPickerBottomNavPreview() {
    DataTableListPickerBottomNav(
        buttonAlias = "Customer",
        isAddRecordAllowed = true,
        onClearSelection = {},
        onAddRecordClicked = {}
    )
}

/**
 * Shows the rail with the same inputs as the bottom bar preview, so the two-line add label can be
 * compared.
 */
@Preview(showBackground = true)
@Composable
private fun DataTableListPickerNavRailPreview() {
    DataTableListPickerNavRail(
        buttonAlias = "Customer",
        isAddRecordAllowed = true,
        onClearSelection = {},
        onAddRecordClicked = {}
    )
}

/**
 * Portrait preview on a 411x891dp device with the progress bar showing. The selection list is
 * empty, so no row is checked even though the test records have isSelected set.
 */
@Preview(showBackground = true, device = "spec:width=411dp,height=891dp,orientation=portrait,dpi=480")
@Composable
private fun DataTableListPickerPortraitPreview() {
    val dataSourceList = getTestDataTableLookupList()

    DataTableListPickerPortrait(
        buttonAlias = "Customer",
        isAddRecordAllowed = true,
        onCheckedItem = { _, _ -> },
        dataSourceList = dataSourceList,
        selectedItemsList = mutableStateListOf(),
        isMultiSelect = false,
        onBackClicked = {},
        searchQuery = "",
        onSearchQueryChange = {},
        onClearSelection = {},
        onEditRecordClicked = {},
        onAddRecordClicked = {},
        syncToRemoteEnabled = true,
        onSyncListToRemoteClicked = {},
        showProgress = true
    )
}

/**
 * The same inputs as the portrait preview on a 891x411dp landscape device, showing the rail and
 * the end-side list padding.
 */
@Preview(showBackground = true, device = "spec:width=891dp,height=411dp,orientation=landscape,dpi=480")
@Composable
private fun DataTableListPickerLandscapePreview() {
    val dataSourceList = getTestDataTableLookupList()

    DataTableListPickerLandscape(
        buttonAlias = "Customer",
        isAddRecordAllowed = true,
        onCheckedItem = { _, _ -> },
        dataSourceList = dataSourceList,
        selectedItemsList = mutableStateListOf(),
        isMultiSelect = false,
        onBackClicked = {},
        searchQuery = "",
        onSearchQueryChange = {},
        onClearSelection = {},
        onEditRecordClicked = {},
        onAddRecordClicked = {},
        syncToRemoteEnabled = true,
        onSyncListToRemoteClicked = {},
        showProgress = true
    )
}

/**
 * Builds LazyPagingItems from three fixed records with PagingData.from inside a MutableStateFlow,
 * so previews need no view model, database or network. All three records have isEditing false, so
 * only the plain row path is shown, not the swipe path.
 */
@Composable
private fun getTestDataTableLookupList(): LazyPagingItems<DataTableDataSource> {
    val testDataList = mutableListOf<DataTableDataSource>()

    testDataList.addAll(
        listOf(
        DataTableDataSource(id = "1", remoteId = null, valueColumnId = "111", isSelected = true, isEditing = false, name = "11", value = "ItemOne", filterValue = null, numberValue = null),
        DataTableDataSource(id = "2", remoteId = null, valueColumnId = "222", isSelected = true, isEditing = false, name = "22", value = "ItemTwo", filterValue = null, numberValue = null),
        DataTableDataSource(id = "3", remoteId = null, valueColumnId = "333", isSelected = true, isEditing = false, name = "33", value = "ItemThree", filterValue = null, numberValue = null)
        )
    )

    // Create the paging source from the test data
    val pagingSource = MutableStateFlow(PagingData.from(testDataList))

    // Collect the paging flow as LazyPagingItems
    return pagingSource.collectAsLazyPagingItems()
}
