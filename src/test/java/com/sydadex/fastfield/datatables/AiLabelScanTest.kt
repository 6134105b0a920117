package com.sydadex.fastfield.datatables

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.camera.camera2.Camera2Config
import androidx.camera.lifecycle.ProcessCameraProvider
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A label picked from the gallery is read by the portal's extract call and its values fill the form. */
@RunWith(RobolectricTestRunner::class)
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
        // What the camera library's manifest entry supplies on a device (the merged manifest is not built here).
        runCatching { ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig()) }
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun galleryImageIsExtractedAndAppliedToTheForm() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val image = File(app.cacheDir, "label.txt").apply { writeText("Serial number: SN-4471\nRun hours: 1,250\n") }
        val intent = Intent(app, AiLabelScannerActivity::class.java).putExtra("aiScannerOpenGallery", true)
        ActivityScenario.launchActivityForResult<AiLabelScannerActivity>(intent).use { scenario ->
            lateinit var vm: AiLabelScannerViewModel
            scenario.onActivity {
                vm = ViewModelProvider(it)[AiLabelScannerViewModel::class.java]
                val picker = shadowOf(it).nextStartedActivityForResult.intent
                assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
                shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
            }
            assertTrue(waitFor { vm.state.value.screen == AiScanScreen.RESULTS })
            assertTrue(server.requestLog().contains("POST /fffapi/intelligence/vision/extract"))
            vm.onApplyResults()
            compose.waitForIdle()
            assertTrue(waitFor { scenario.state == androidx.lifecycle.Lifecycle.State.DESTROYED })
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        }
        assertEquals("SN-4471", form.getField("serial").value)
        assertEquals(1250.0, form.getField("hours").value)
    }
}
