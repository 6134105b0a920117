/*
 * Drives the label scanner activity end to end against a stub server. Setup logs in and installs a
 * two-field form as the current form. Each test launches the scanner in gallery mode, and
 * pickImage draws a label bitmap, answers the gallery request with it, and waits until the view
 * model has left the camera and scanning screens. The first test checks that the extract call was
 * made, that both values appear as results, and that applying them fills the serial and hours
 * fields. The second sets the AI quota to zero and expects an error that cannot be retried.
 */
package com.sydadex.fastfield.datatables

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.AiLabelScannerActivity
import com.sydadex.fastfield.fieldmodels.Form
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.viewmodels.AiLabelScannerViewModel
import com.sydadex.fastfield.viewmodels.AiScanScreen
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import org.robolectric.annotation.GraphicsMode

/** A label photo picked from the gallery goes to the portal's extract call; the values printed on it fill the form. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AiLabelScanTest {

    /**
     * An empty compose rule hosts no content of its own and is used here only for waitForIdle on
     * the activity's UI.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: StubServer
    private lateinit var form: Form

    @Before
    fun setUp() {
        server = StubServer.start()
        logIn(server)
        // The field keys serial and hours are the ones the applied results are read from at the
        // end of the first test.
        form = Form(JSONObject("""
            {"formId": 2001, "formName": "Pump inspection", "version": 1, "page": [{"pageName": "Label", "section": [
              {"sectionKey": "sec_label", "sectionHeader": "Label", "field": [
                {"fieldType": "SingleLineEntryAlpha", "fieldKey": "serial", "fieldName": "Serial number"},
                {"fieldType": "SingleLineEntryNumeric", "fieldKey": "hours", "fieldName": "Run hours"}]}]}]}"""))
        // The scanner applies results to this current form, which is why the test can read them
        // back from form afterwards.
        GlobalState.getInstance().currentForm = form
    }

    @After
    fun tearDown() = server.stop()

    /** Starts the scanner for a gallery pick and hands it a picked PNG of a label printed with [lines]; returns its view model once the scan is over. */
    private fun pickImage(scenario: ActivityScenario<AiLabelScannerActivity>, vararg lines: String): AiLabelScannerViewModel {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val image = File(app.cacheDir, "label.png")
        // A white 1200 by 400 canvas. Black text is drawn on it so the label has printed lines to
        // read.
        val label = Bitmap.createBitmap(1200, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val ink = Paint().apply { color = Color.BLACK; textSize = 64f; isAntiAlias = true }
        // Baselines start at 140 and step by 120, so two lines sit at 140 and 260, both within the
        // 400-pixel height.
        lines.forEachIndexed { i, line -> Canvas(label).drawText(line, 60f, 140f + i * 120f, ink) }
        image.outputStream().use { label.compress(Bitmap.CompressFormat.PNG, 100, it) }
        lateinit var vm: AiLabelScannerViewModel
        scenario.onActivity {
            vm = ViewModelProvider(it)[AiLabelScannerViewModel::class.java]
            // In gallery mode the activity first starts a get-content picker, and that request is
            // answered here.
            val picker = shadowOf(it).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
            // Returns the PNG as a file URI, as a gallery pick would.
            shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        }
        // The assertion fails if the view model is still on the camera or scanning screen when the
        // wait gives up.
        assertTrue(waitFor { vm.state.value.screen != AiScanScreen.CAMERA && vm.state.value.screen != AiScanScreen.SCANNING })
        return vm
    }

    /**
     * The gallery extra makes the activity open the picker instead of the camera.
     */
    private fun galleryScan() = ActivityScenario.launchActivityForResult<AiLabelScannerActivity>(
        Intent(ApplicationProvider.getApplicationContext(), AiLabelScannerActivity::class.java).putExtra("aiScannerOpenGallery", true))

    @Test
    fun galleryImageIsExtractedAndAppliedToTheForm() {
        galleryScan().use { scenario ->
            val vm = pickImage(scenario, "Serial number: PX-2231", "Run hours: 1250")
            // errorMessage is passed as the failure message, so a scan that ended in error shows
            // why.
            assertEquals(vm.state.value.errorMessage, AiScanScreen.RESULTS, vm.state.value.screen)
            assertTrue(server.requestLog().contains("POST /fffapi/intelligence/vision/extract"))
            assertEquals(listOf("PX-2231", "1250"), vm.state.value.allResults.map { it.value })
            // Applying the results ends the activity, and waitForIdle lets that finish before its
            // result is read.
            vm.onApplyResults()
            compose.waitForIdle()
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        }
        assertEquals("PX-2231", form.getField("serial").value)
        // The numeric field holds the extracted value 1250 as the Double 1250.0.
        assertEquals(1250.0, form.getField("hours").value)
    }

    @Test
    fun aSpentQuotaShowsAnErrorThatATryAgainCannotMend() {
        // With no quota left, the extract call is refused, whatever the image holds.
        server.setAiQuota(0)
        galleryScan().use { scenario ->
            val vm = pickImage(scenario)
            assertEquals(AiScanScreen.ERROR, vm.state.value.screen)
            // A spent quota is reported as not retryable, so the error screen offers no way
            // through by trying again.
            assertFalse(vm.state.value.isRetryable)
        }
    }
}
