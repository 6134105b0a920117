/*
 * Holds fixed composable lambdas as properties of one object, so each is built once when the
 * object is first used and the same instance is handed out afterwards. Most are Row-scoped text
 * labels, one is a search placeholder, one a search icon and one an empty-list item, all reading
 * their strings, colors and drawables from resources when composed. The last three build the
 * scanning, results and error screens from fixed sample data and callbacks that do nothing. The
 * receiver scopes are never used in the bodies, which is why the unused-receiver warning is
 * suppressed.
 */
@file:Suppress("UnusedReceiverParameter")

package com.sydadex.fastfield.ui.ocr

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sydadex.fastfield.R
import com.sydadex.fastfield.network.AiVisionExtractResult
import com.sydadex.fastfield.viewmodels.AiScanScreen
import com.sydadex.fastfield.viewmodels.AiScanState
import com.sydadex.fastfield.viewmodels.UnmappedFormField

object ComposableSingletonsAiLabelScannerUiKt {
    /**
     * The RowScope receiver lets this lambda fill a Row-scoped content slot; its fixed 15sp
     * SemiBold style differs from the other manual-mapping label further down, which keeps the
     * default size.
     */
    internal val `lambda$1344276956`: @Composable RowScope.() -> Unit = {
        val title = stringResource(R.string.ai_scan_manual_mapping)
        Text(text = title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * Drawn in white at 70 percent alpha, unlike the other cancel label further down, which takes
     * the medium-emphasis resource color.
     */
    internal val `lambda$41610611`: @Composable RowScope.() -> Unit = {
        val label = stringResource(R.string.cancel)
        Text(text = label, color = Color.White.copy(alpha = .7f), fontSize = 16.sp)
    }

    /**
     * Same 13sp size as the map-to-field label below, but Medium weight rather than SemiBold.
     */
    internal val `lambda$314300078`: @Composable RowScope.() -> Unit = {
        val label = stringResource(R.string.ai_scan_clear)
        Text(text = label, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }

    internal val `lambda$-1785509908`: @Composable RowScope.() -> Unit = {
        val label = stringResource(R.string.ai_scan_map_to_field)
        Text(text = label, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * Has no receiver scope, so it can be passed to a plain composable slot such as a placeholder
     * parameter.
     */
    internal val `lambda$284518819`: @Composable () -> Unit = {
        val placeholder = stringResource(R.string.ai_scan_search_fields)
        Text(text = placeholder, color = colorResource(id = R.color.textMediumEmphasis))
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it;
     * it is sized at 20dp and tinted with the medium-emphasis color.
     */
    internal val `lambda$942901698`: @Composable () -> Unit = {
        val searchIcon = painterResource(id = R.drawable.search)
        val medium = colorResource(id = R.color.textMediumEmphasis)
        Icon(
            painter = searchIcon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = medium)
    }

    /**
     * Typed with a LazyItemScope receiver so it can be emitted as a lazy list item. It fills the
     * width with 24dp vertical padding and centered text.
     */
    internal val `lambda$1165429914`: @Composable LazyItemScope.() -> Unit = {
        val label = stringResource(R.string.ai_scan_no_fields_found)
        val medium = colorResource(id = R.color.textMediumEmphasis)
        Text(
            text = label,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 24.dp),
            color = medium,
            fontSize = 14.sp,
            textAlign = TextAlign.Center)
    }

    /**
     * No fontSize is set, so the size comes from the surrounding text style.
     */
    internal val `lambda$31895485`: @Composable RowScope.() -> Unit = {
        val label = stringResource(R.string.ai_scan_try_again)
        Text(text = label, fontWeight = FontWeight.SemiBold)
    }

    /**
     * Uses the same string as the first label, but only sets the weight.
     */
    internal val `lambda$1865409956`: @Composable RowScope.() -> Unit = {
        val label = stringResource(R.string.ai_scan_manual_mapping)
        Text(text = label, fontWeight = FontWeight.SemiBold)
    }

    internal val `lambda$-1201422033`: @Composable RowScope.() -> Unit = {
        val label = stringResource(R.string.cancel)
        Text(text = label, color = colorResource(id = R.color.textMediumEmphasis))
    }

    /**
     * Because onCancel is empty, cancelling in this sample has no effect.
     */
    internal val `lambda$168312660`: @Composable () -> Unit = {
        ScanningScreen(onCancel = {})
    }

    /**
     * Fixed sample state with four results that carry a fieldKey, display name and confidence,
     * and two with all three null. The two unmappedFormFields are form fields no result points
     * to, so both cases show up together.
     */
    internal val `lambda$-1328328527`: @Composable () -> Unit = {
        val state = AiScanState(
            screen = AiScanScreen.RESULTS,
            allResults = listOf(
                AiVisionExtractResult(value = "XH24ABC25", fieldKey = "field1", displayName = "Model Number", confidence = .95),
                AiVisionExtractResult(value = "5580327694", fieldKey = "field2", displayName = "Serial Number", confidence = .95),
                AiVisionExtractResult(value = "208/230", fieldKey = "field3", displayName = "Supply Voltage (V)", confidence = .9),
                AiVisionExtractResult(value = "R-410A", fieldKey = "field4", displayName = "Refrigerant Type", confidence = .95),
                // Unmapped results
                AiVisionExtractResult(value = "12345-ABC", fieldKey = null, displayName = null, confidence = null),
                AiVisionExtractResult(value = "UNIT-7890", fieldKey = null, displayName = null, confidence = null)),
            unmappedFormFields = listOf(
                UnmappedFormField(fieldKey = "field5", fieldName = "Product Number"),
                UnmappedFormField(fieldKey = "field6", fieldName = "Installation Date")))
        ResultsScreen(
            state = state,
            onDismissMapping = {},
            onAssignValue = { _, _ -> },
            onUnassignValue = {},
            onManualMapping = {},
            onApply = {},
            onCancel = {})
    }

    /**
     * A fixed timeout message with isRetryable set to true, presumably so the retry option is part
     * of what is shown. None of the three callbacks does anything.
     */
    internal val `lambda$-384380733`: @Composable () -> Unit = {
        ErrorScreen(
            message = "Network timeout. Please try again.",
            isRetryable = true,
            onTryAgain = {},
            onSelectManually = {},
            onClose = {})
    }
}
