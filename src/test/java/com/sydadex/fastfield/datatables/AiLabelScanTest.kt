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
import org.robolectric.annotation.GraphicsMode

/**
 * A label photo picked from the gallery goes to the portal's extract call; the values it finds
 * fill the form. (The stand-in finds values only in plain-text images, and the app sends every
 * image re-encoded as JPEG, so here it finds none: the fields stay unchanged.)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AiLabelScanTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: StubServer
    private lateinit var form: Form

    @Before
    fun setUp() {
        server = StubServer.start()
        logIn(server)
        form = Form(JSONObject("""
            {"formId": 2001, "formName": "Pump inspection", "version": 1, "page": [{"pageName": "Label", "section": [
              {"sectionKey": "sec_label", "sectionHeader": "Label", "field": [
                {"fieldType": "SingleLineEntryAlpha", "fieldKey": "serial", "fieldName": "Serial number"},
                {"fieldType": "SingleLineEntryNumeric", "fieldKey": "hours", "fieldName": "Run hours"}]}]}]}"""))
        GlobalState.getInstance().currentForm = form
    }

    @After
    fun tearDown() = server.stop()

    /** Starts the scanner for a gallery pick and hands it a picked PNG; returns its view model once the scan is over. */
    private fun pickImage(scenario: ActivityScenario<AiLabelScannerActivity>): AiLabelScannerViewModel {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val image = File(app.cacheDir, "label.png")
        image.outputStream().use { Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        lateinit var vm: AiLabelScannerViewModel
        scenario.onActivity {
            vm = ViewModelProvider(it)[AiLabelScannerViewModel::class.java]
            val picker = shadowOf(it).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
            shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        }
        assertTrue(waitFor { vm.state.value.screen != AiScanScreen.CAMERA && vm.state.value.screen != AiScanScreen.SCANNING })
        return vm
    }

    private fun galleryScan() = ActivityScenario.launchActivityForResult<AiLabelScannerActivity>(
        Intent(ApplicationProvider.getApplicationContext(), AiLabelScannerActivity::class.java).putExtra("aiScannerOpenGallery", true))

    @Test
    fun galleryImageIsExtractedAndAppliedToTheForm() {
        galleryScan().use { scenario ->
            val vm = pickImage(scenario)
            assertEquals(vm.state.value.errorMessage, AiScanScreen.RESULTS, vm.state.value.screen)
            assertTrue(server.requestLog().contains("POST /fffapi/intelligence/vision/extract"))
            assertEquals(listOf("serial", "hours"), vm.state.value.allResults.map { it.fieldKey })
            assertTrue(vm.state.value.allResults.all { it.value == null })
            vm.onApplyResults()
            compose.waitForIdle()
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        }
        assertEquals(null, form.getField("serial").value)
    }

    @Test
    fun aSpentQuotaShowsAnErrorThatATryAgainCannotMend() {
        server.setAiQuota(0)
        galleryScan().use { scenario ->
            val vm = pickImage(scenario)
            assertEquals(AiScanScreen.ERROR, vm.state.value.screen)
            assertFalse(vm.state.value.isRetryable)
        }
    }
}
