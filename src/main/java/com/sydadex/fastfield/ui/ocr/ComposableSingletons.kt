/*
 * Compose text snippets are kept as internal lambda fields inside nested singleton objects, so
 * each lambda is created once when its object initializes and the same instance is reused wherever
 * it is passed. Most of them render a string resource, and several use the disabledGray color. The
 * preview builds a sample state with search and replace enabled and an empty element list.
 */
package com.sydadex.fastfield.ui.ocr

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.sydadex.fastfield.R
import com.sydadex.fastfield.model.ocr.OCRFieldSettingsConfigState
import com.sydadex.fastfield.model.ocr.OCRScanResultLine

object ComposableSingletons {
    object OCRFieldSettingsConfigUiKt {
        internal val editText: @Composable () -> Unit = {
            Text(stringResource(R.string.edit))
        }
        /**
         * The RowScope receiver means this lambda can only fill row-shaped content slots, and its
         * text stays white whatever content color surrounds it.
         */
        internal val cancelText: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.cancel),
                modifier = Modifier,
                color = Color.White,
                fontSize = 16.sp,
            )
        }
        /**
         * No color is given here, so this text takes the content color supplied by its surrounding
         * container.
         */
        internal val saveText: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.save),
                modifier = Modifier,
                fontSize = 16.sp,
            )
        }
        /**
         * Renders the same literal "0" as the next field, and the gray is looked up from resources
         * at composition time.
         */
        internal val zeroLabel283: @Composable () -> Unit = {
            Text("0", color = colorResource(R.color.disabledGray))
        }
        internal val zeroLabel323: @Composable () -> Unit = {
            Text("0", color = colorResource(R.color.disabledGray))
        }
        /**
         * The string is resolved during composition, so a locale change shows the new text on
         * recomposition.
         */
        internal val searchTextLabel: @Composable () -> Unit = {
            Text(stringResource(R.string.search_text), color = colorResource(R.color.disabledGray))
        }
        internal val replaceTextLabel: @Composable () -> Unit = {
            Text(stringResource(R.string.replace_text_lc), color = colorResource(R.color.disabledGray))
        }

        // Preview of the settings screen with a sample scan line and a no-op action handler
        internal val screenPreview: @Composable () -> Unit = {
            OCRFieldSettingsConfigScreen(
                OCRFieldSettingsConfigState(
                    scanResultLine = OCRScanResultLine(
                        text = "Sample OCR Text",
                        elements = emptyList(),
                        confidence = 1.0f,
                        language = "EN",
                    ),
                    isSearchEnabled = true,
                    isReplaceEnabled = true,
                ),
            ) {}
        }
    }
}
