package com.sydadex.fastfield.ui.ocr

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import com.sydadex.fastfield.R
import com.sydadex.fastfield.enums.FieldType
import com.sydadex.fastfield.model.ocr.OCRFieldEditOptions
import com.sydadex.fastfield.model.ocr.OCRFieldMapping
import com.sydadex.fastfield.model.ocr.OCRScanResultAction
import com.sydadex.fastfield.model.ocr.OCRScanResultLine
import com.sydadex.fastfield.model.ocr.OCRScanState
import com.sydadex.fastfield.ui.LoremIpsum1Word

/**
 * The action lambdas in these previews are empty, so taps in the preview change nothing.
 */
@Preview
@Composable
fun OCRTemplateMenuTemplateRowPreview() {
    OCRTemplateMenuTemplateRow(
        index = 0,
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
    OCRMappingRow(
        index = 0,
        state = OCRScanState(),
        mapping = OCRFieldMapping(
            key = "sample_key",
            label = "Sample Field",
            type = FieldType.SINGLE_LINE_ENTRY_NUMERIC,
            section = "section_1",
            confidences = listOf(1.0f, 2.0f, 3.0f, 4.0f),
        ),
        line = OCRScanResultLine(
            text = text,
            points = listOf(1.0f, 2.0f, 3.0f, 4.0f),
            confidence = 1.0f,
            language = "en",
        ),
        options = OCRFieldEditOptions(),
        isActive = true,
        modifier = Modifier.padding(horizontal = 2.dp, vertical = 1.dp),
        onAction = {
        },
    )
}

@Preview
@Composable
fun ScanResultBottomSheetPreview() {
    val previewLine = getPreviewLine("Sample Text")
    ScanResultBottomSheet(
        state = OCRScanState(
            selectedLine = previewLine,
            selectedMapping = OCRFieldMapping(
                key = "sample_key",
                label = "Sample Field",
                section = "section_1",
                confidences = listOf(1.0f, 2.0f, 3.0f, 4.0f),
            ),
            showResults = true,
        ),
        onAction = {
        },
        modifier = Modifier.fillMaxHeight(0.7f)
    )
}

@Preview
@Composable
fun OCRScanAlertDialogPreview() {
    // The strings and the icon come from app resources, so this preview needs the R resources to
    // resolve.
    OCRScanAlertDialog(
        title = stringResource(R.string.are_you_sure),
        message = stringResource(R.string.all_mappings_will_be_unmapped),
        icon = painterResource(R.drawable.warning),
        warningLabel = stringResource(R.string.warning_uc),
        confirmLabel = stringResource(R.string.clear),
        cancelLabel = stringResource(R.string.cancel),
        confirmAction = OCRScanResultAction.OnClearMappingsConfirmationClick,
        dismissAction = OCRScanResultAction.OnDismissClearMappingAlert,
        onAction = {
        },
    )
}

/**
 * Gives the line empty points and a confidence of 1.0, so a preview only has to supply the text.
 */
private fun getPreviewLine(text: String) : OCRScanResultLine {
    return OCRScanResultLine(text = text, points = emptyList(), confidence = 1.0f, language = "en")
}
