/*
 * Launches the OCR field settings screen with one scanned line and its field mapping passed as
 * parcelable extras, then drives its Compose UI. The test switches trimming on, enters a count and
 * checks the preview. It then saves and reads the mapping back from the activity result, which
 * must keep the id it was sent with.
 */
package com.sydadex.fastfield.datatables

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.isEditable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.os.BundleCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.OCRFieldSettingsConfigActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.enums.FieldType
import com.sydadex.fastfield.model.ocr.OCRFieldMapping
import com.sydadex.fastfield.model.ocr.OCRScanResultLine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A mapped line's trim setting, previewed and handed back to the label scanner. */
@RunWith(RobolectricTestRunner::class)
class OcrFieldSettingsTest {

    /**
     * createEmptyComposeRule has no activity of its own; it attaches to the Compose content of
     * whatever ActivityScenario launches, which is why the test launches the screen itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun trimmingTheFirstCharactersIsPreviewedAndReturned() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val line = OCRScanResultLine(text = "SN-4471", boundingBox = listOf(0.1f, 0.1f, 0.5f, 0.15f), confidence = 0.9f, language = "en")
        val mapping = OCRFieldMapping(fieldKey = "serial", fieldName = "Serial number", fieldType = FieldType.SINGLE_LINE_ENTRY_ALPHA, boundingBox = line.boundingBox)
        // These extra keys must be the ones the activity reads; the mapping key is read back from
        // the result below.
        val intent = Intent(app, OCRFieldSettingsConfigActivity::class.java)
            .putExtra("currentOcrScanLine", line).putExtra("currentOcrFieldMapping", mapping)
        ActivityScenario.launchActivityForResult<OCRFieldSettingsConfigActivity>(intent).use { scenario ->
            compose.onAllNodes(isToggleable())[0].performClick()
            compose.onAllNodes(isEditable())[0].performTextInput("3")
            // "SN-4471" with its first 3 characters trimmed is "4471", so finding this node proves
            // the preview applied the trim.
            compose.onNodeWithText("4471").assertExists()
            compose.onNodeWithText(app.getString(R.string.save)).performClick()
            // Lets the save click finish and the activity set its result before scenario.result is
            // read.
            compose.waitForIdle()
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
            val saved = BundleCompat.getParcelable(scenario.result.resultData.extras!!, "currentOcrFieldMapping", OCRFieldMapping::class.java)!!
            assertEquals(3, saved.editOptions?.trimOptions?.trimFirst)
            // Only trimming was changed, so find-and-replace options must stay unset.
            assertNull(saved.editOptions?.findAndReplaceOptions)
            assertEquals(mapping.id, saved.id)
        }
    }
}
