package com.sydadex.fastfield.ui.ocr

import android.util.Log
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.sydadex.fastfield.R
import com.sydadex.fastfield.model.ocr.OCRFieldMapping
import com.sydadex.fastfield.model.ocr.OCRScanMapping
import com.sydadex.fastfield.model.ocr.OCRScanMappings
import com.sydadex.fastfield.model.ocr.OCRScanResult
import com.sydadex.fastfield.model.ocr.OCRScanResultLine
import com.sydadex.fastfield.model.ocr.OCRScanState
import com.sydadex.fastfield.utility.Constants
import com.sydadex.fastfield.utility.OcrUtils

@Composable
fun BlinkingRedStatusDotIcon(contentDescription: String? = null) {
    // Create looping animation that never stops
    val alpha = remember { Animatable(1f) }

    // Keyed on Unit, so the loop starts once and is not restarted by recomposition. It is
    // cancelled when the icon leaves composition, which is what ends the endless loop.
    LaunchedEffect(Unit) {
        while (true) {
            // One blink lasts 2000 ms: a 1000 ms fade to invisible, then a 1000 ms fade back to
            // full opacity.
            alpha.animateTo(0f, animationSpec = tween(1000))
            alpha.animateTo(1f, animationSpec = tween(1000))
        }
    }

    Icon(
        modifier = Modifier
            .size(8.dp)
            .alpha(alpha.value),
        painter = painterResource(R.drawable.circle),
        contentDescription = contentDescription,
        tint = colorResource(R.color.red),
    )
}

private fun findFieldMappingByBoundingBox(
    fieldMappings: List<OCRFieldMapping>,
    targetBoundingBox: List<Float>,
    tolerances: List<Float> = Constants.OCR_BOUNDING_BOX_TOLERANCES,
    scanText: String
): OCRFieldMapping? {
    // Each mapping is compared by its own boundingBox, within the given tolerances.
    val result = OcrUtils.findByBoundingBox(
        fieldMappings,
        targetBoundingBox,
        tolerances
    ) { it.boundingBox }

    // If not found, print all boundingBoxes for error diagnosis
    return result ?: run {
        // The warning is skipped when there are no mappings, since the list of available boxes
        // would be empty and tell nothing.
        if (fieldMappings.isNotEmpty()) {
            val available = fieldMappings.map { "box=${it.boundingBox}, key=${it.fieldName}" }
            Log.w(
                "OCRLabelScanningUi",
                "BoundingBox not found for: $targetBoundingBox on scanText: $scanText. Available boundingBoxes: $available"
            )
        }
        null
    }
}

@Preview(showBackground = true)
@Composable
private fun OCRFieldMapperScreenPreview() {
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
    // The preview starts with no scan values and a single default mapping, flagged as a preview.
    val sampleState = OCRScanState(
        scanResult = OCRScanResult(texts = sampleResults),
        scanValues = linkedMapOf(),
        scanMappings = OCRScanMappings(mappings = mutableListOf(OCRScanMapping())),
        isPreview = true
    )

    OCRFieldMapperScreen(
        state = sampleState, // Pass the sample data
        onAction = {},
        snackbarHostState = remember { SnackbarHostState() }
    )
}

@Preview(showBackground = true)
@Composable
fun OCRTemplateMenuOverlayPreview() {
    val sampleState = OCRScanState(
        scanTemplate = OCRScanMapping(templateName = "Sample Template")
    )
    OCRTemplateMenuOverlay(
        state = sampleState,
        onAction = {},
        topPadding = 50.dp
    )
}
