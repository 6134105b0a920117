/*
 * Renders one lazy-list row by choosing a card from the result at the given index: an active
 * mapped field, a value the user assigned by hand, or a plain unassigned value. Each callback is
 * wrapped in an action object held by remember and keyed on its inputs, so recomposition reuses it
 * until one of them changes. The constructor inputs are only read here.
 */
package com.sydadex.fastfield.ui.ocr

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.sydadex.fastfield.network.AiVisionExtractResult
import com.sydadex.fastfield.viewmodels.AiScanState
import com.sydadex.fastfield.viewmodels.UnmappedFormField

class ResultsItemContent(
    private val items: List<AiVisionExtractResult>,
    private val dismissed: Set<String>,
    private val onDismissMapping: (String) -> Unit,
    private val availableFields: List<UnmappedFormField>,
    private val onAssignValue: (String, Int) -> Unit,
    /** index → assigned fieldKey for unmapped cards the user has manually assigned. */
    private val reverseAssignments: Map<Int, String>,
    private val onUnassignValue: (String) -> Unit,
    private val state: AiScanState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val result = items[index]
        val activeFieldKey = result.fieldKey
        val value = result.value
        when {
            // A fieldKey counts as mapped only while it is not in dismissed. Once dismissed, the
            // row falls through to the value-based branches below, so its value can then appear as
            // manually assigned or unassigned.
            activeFieldKey != null && activeFieldKey !in dismissed ->
                MappedFieldCard(
                    result = result,
                    onDismiss = remember(onDismissMapping, activeFieldKey) {
                        ResultsDismissMappingAction(onDismissMapping, activeFieldKey)
                    },
                    availableFields = availableFields,
                    onAssignField = remember(onDismissMapping, activeFieldKey, onAssignValue, index) {
                        ResultsReassignAction(onDismissMapping, activeFieldKey, onAssignValue, index)
                    },
                )

            value != null && index in reverseAssignments -> {
                val assignedKey = reverseAssignments[index]
                // The name comes from state.unmappedFormFields. If no field has that key, field is
                // null and the card gets a null field name.
                val field = assignedKey?.let { k -> state.unmappedFormFields.find { it.fieldKey == k } }
                MappedFieldCard(
                    result = AiVisionExtractResult(
                        value,
                        assignedKey,
                        field?.fieldName,
                        null,
                    ),
                    onDismiss = remember(assignedKey, onUnassignValue) {
                        ResultsUnassignAction(assignedKey, onUnassignValue)
                    },
                    availableFields = availableFields,
                    onAssignField = remember(onAssignValue, index) {
                        ResultsAssignAction(onAssignValue, index)
                    },
                )
            }

            // If there is no active mapping and the value is null, no branch matches and the row
            // renders nothing. For example, a dismissed key whose value is null shows no card.
            value != null ->
                UnmappedValueCard(
                    value = value,
                    availableFields = availableFields,
                    onAssignField = remember(onAssignValue, index) {
                        UnmappedAssignAction(onAssignValue, index)
                    },
                )
        }
    }
}
