package com.sydadex.fastfield.ui.ocr

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sydadex.fastfield.R
import com.sydadex.fastfield.model.ocr.OCRFieldEditOptions
import com.sydadex.fastfield.model.ocr.OCRFieldMapping
import com.sydadex.fastfield.model.ocr.OCRScanResultAction
import com.sydadex.fastfield.model.ocr.OCRScanResultLine
import com.sydadex.fastfield.model.ocr.OCRScanState

@Composable
fun OCRFieldMapperList(
    state: OCRScanState,
    onAction: (OCRScanResultAction) -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp)
) {
    val textLines = state.ocrScanResult?.textLines

    // Only the mapping values are kept; lookup below matches each line by bounding box and text,
    // not by map key.
    val fieldMappingsByBoundingBox = state.fieldMappingsMapByBoundingBox.values.toList()

    // Keys are compared with equals, so a freshly built list with the same mappings keeps the
    // cached lambda; any change in lines, mappings, handler or state rebuilds it.
    val content = remember<LazyListScope.() -> Unit>(textLines, fieldMappingsByBoundingBox, onAction, state) {
        {
            // A null or empty result adds no items; the bottom sheet below is still composed.
            if ( ! textLines.isNullOrEmpty() ) {
                items( textLines.size ) { index ->
                    val scanResultLine = textLines[ index ]

                    // A line with no stored mapping gets a new one holding only its box, so
                    // fieldKey is null and the row renders as unmapped.
                    val fieldMapping =
                        findFieldMappingByBoundingBox(  // Check if scanResultLine has already been mapped
                            fieldMappingsByBoundingBox, // fieldMappingsByBoundingBox
                            scanResultLine.boundingBox, // boundingBox
                            text = scanResultLine.text, // text
                        ) ?: OCRFieldMapping(   // No existing fieldMapping found for this line; build empty/new one
                            boundingBoxOfBlockOrLine = scanResultLine.boundingBox,
                        )

                    // Mapped means a field key is set; fieldName may still be null, which gives an
                    // empty button label.
                    var isMapped = fieldMapping.fieldKey != null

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

                    // The match is reported to the handler whenever this item is composed, not
                    // once per scan.
                    if ( isMapped ) {
                        onAction(
                            OCRScanResultAction.OnFieldMappingMatched(
                                mappedField = fieldMapping,
                            )
                        )
                        Log.i("OCRLabelScanningUi","OcrRenderMapMatch: scanResultLine: $scanResultLine matched to fieldMapping: ${fieldMapping}")
                    }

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

    LazyColumn(
        modifier = modifier,
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(1.dp),
        content = content
    )

    ScanResultBottomSheet(
        state = state,
        onAction = onAction,
    )
}

/**
 * The default label and color are the same unmapped look the list uses for lines without a field
 * key.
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
        OCRMappingRowLambda0(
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
