/*
 * Runs the legacy OCR label scanner from end to end, with native graphics so that a PNG drawn at
 * test time can be recognised. setUp starts the stub server, logs in and puts a two-page form in
 * GlobalState. The test feeds the image back as the photo picker's answer and waits for
 * recognition. It maps each line to a field through the field selection screen, saves the mappings
 * as a named template in the data cache, then imports them. The form's values are checked only
 * after the scanner scenario has closed.
 */
package com.sydadex.fastfield.datatables

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import com.sydadex.fastfield.R
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.OCRFieldSelectionActivity
import com.sydadex.fastfield.OCRLabelScannerActivity
import com.sydadex.fastfield.data.DBAdapter
import com.sydadex.fastfield.fieldmodels.Form
import com.sydadex.fastfield.model.ocr.OCRScanResultAction
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.viewmodels.OCRLabelScannerViewModel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** A picked photo of a label is recognised; its lines are mapped to form fields, saved as a template and imported into the form. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OcrLabelScanTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: StubServer
    private lateinit var form: Form
    /**
     * A getter rather than a stored value, so each use reads the GlobalState instance current at
     * that moment.
     */
    private val gs get() = GlobalState.getInstance()

    @Before
    fun setUp() {
        server = StubServer.start()
        logIn(server)
        // The serial field sits on page 1 and the run hours field on page 2, which is why the
        // second mapLine call passes onPage2.
        form = Form(JSONObject("""
            {"formId": 2001, "formName": "Pump inspection", "version": 1, "page": [{"pageName": "Label", "section": [
              {"sectionKey": "sec_label", "sectionHeader": "Label", "field": [
                {"fieldType": "SingleLineEntryAlpha", "fieldKey": "serial", "fieldName": "Serial number"}]}]},
              {"pageName": "Readings", "section": [{"sectionKey": "sec_readings", "sectionHeader": "Readings", "field": [
                {"fieldType": "SingleLineEntryNumeric", "fieldKey": "hours", "fieldName": "Run hours"}]}]}]}"""))
        // The scanner and the field selection screen read the form from GlobalState, so it must be
        // set before either is launched.
        gs.currentForm = form
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun linesMappedToFieldsAreSavedAsATemplateAndImported() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val label = File(app.cacheDir, "label.png")
        // A white 900x420 canvas with 72 px black text drawn at y 150 and y 320, far enough apart
        // to come out as two separate lines.
        val page = Bitmap.createBitmap(900, 420, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val ink = Paint().apply { color = Color.BLACK; textSize = 72f; isAntiAlias = true }
        Canvas(page).apply { drawText("SN-4471", 60f, 150f, ink); drawText("1,250 h", 60f, 320f, ink) }
        // PNG is lossless, so the quality argument of 100 has no effect.
        label.outputStream().use { page.compress(Bitmap.CompressFormat.PNG, 100, it) }
        ActivityScenario.launchActivityForResult<OCRLabelScannerActivity>(
            android.content.Intent(app, OCRLabelScannerActivity::class.java)).use { scenario ->
            lateinit var vm: OCRLabelScannerViewModel
            // Lets the activity start the image picker before its request is inspected.
            compose.waitForIdle()
            scenario.onActivity {
                vm = ViewModelProvider(it)[OCRLabelScannerViewModel::class.java]
                // The registered request's code is needed so that the faked picker answer is
                // routed back to the launcher that asked for it.
                val scan = shadowOf(it).lastIntentSenderRequest
                assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(app).nextStartedActivity.action)
                // The system's image picker answers with the photo picked.
                it.activityResultRegistry.dispatchResult(scan.requestCode, Activity.RESULT_OK, android.content.Intent().setData(Uri.fromFile(label)))
            }
            // Recognition runs off the main thread; waitFor sleeps and idles the main looper until
            // the view model holds a result or 10 s have passed.
            assertTrue(waitFor { vm.state.value.ocrScanResult != null })

            mapLine(scenario, "SN-4471", "Serial number")
            mapLine(scenario, "1,250 h", "Run hours", onPage2 = true)

            // The template is saved through view model actions rather than clicks: open the sheet,
            // set the name, then save, and the name must be set before the save.
            vm.onAction(OCRScanResultAction.OnScanResultSaveTemplateClick)
            vm.onAction(OCRScanResultAction.OnBottomSheetTemplateNameChange(TextFieldValue("Pump label")))
            vm.onAction(OCRScanResultAction.OnBottomSheetTemplateSaveClick)
            compose.waitForIdle()
            // The key is "ocrScanMapping_" plus the form id, 2001 here, stored under the current
            // user and account.
            val template = DBAdapter().dataCacheRetrieveValue(gs.currentUserId, gs.currentAccountId, "ocrScanMapping_2001")
            assertNotNull(template)
            // The template text is passed as the message so a failing check shows it; the check
            // requires the template name and both field keys.
            assertTrue(template, template.contains("Pump label") && template.contains("serial") && template.contains("hours"))

            vm.onAction(OCRScanResultAction.OnImportClick)
            compose.waitForIdle()
            // Importing finishes the scanner with RESULT_OK.
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        }
        // The imported values are written into the same Form object that setUp created, so they
        // are read straight from it.
        assertEquals("SN-4471", form.getField("serial").value)
        // "1,250 h" arrives in the numeric field as 1250.0, without the comma or the unit.
        assertEquals(1250.0, form.getField("hours").value)
    }

    /** Taps the line's "unmapped" button, picks the field on the field selection screen (after Next for page 2) and hands its result back. */
    private fun mapLine(scenario: ActivityScenario<OCRLabelScannerActivity>, line: String, fieldName: String, onPage2: Boolean = false) {
        compose.onNodeWithText(line).assertExists()
        // Index 0 takes the first "unmapped" button on screen, which relies on the lines being
        // mapped in the order they appear.
        compose.onAllNodesWithText(ApplicationProvider.getApplicationContext<android.app.Application>().getString(R.string.unmapped))[0].performClick()
        compose.waitForIdle()
        lateinit var started: android.content.Intent
        // Robolectric records the start instead of running it, so the intent is captured here and
        // launched by hand below.
        scenario.onActivity { started = shadowOf(it).nextStartedActivityForResult.intent }
        assertEquals(OCRFieldSelectionActivity::class.java.name, started.component?.className)
        // The selection screen is launched with the captured intent so that it gets exactly the
        // extras the scanner sent.
        ActivityScenario.launchActivityForResult<OCRFieldSelectionActivity>(started).use { selection ->
            if (onPage2) compose.onNodeWithText(ApplicationProvider.getApplicationContext<android.app.Application>().getString(R.string.next)).performClick()
            compose.onNodeWithText(fieldName).performClick()
            compose.waitForIdle()
            assertEquals(Activity.RESULT_OK, selection.result.resultCode)
        }
        // Only RESULT_OK is passed back to the scanner, with null data rather than the selection
        // screen's own result intent.
        scenario.onActivity { shadowOf(it).receiveResult(started, Activity.RESULT_OK, null) }
        compose.waitForIdle()
    }
}
