/*
 * Checks that the label-scan button on an open form offers a photo-library choice and a
 * legacy-scanner choice, and starts the matching activity. setUp writes an edited copy of the
 * server seed with OCR scanning turned on for the first account. It passes the copy's path through
 * the stubserver.seed property, which must be set before StubServer.start and is cleared right
 * after so that other tests keep the default seed. The test loops over both choices, captures each
 * started intent and checks the gallery flag.
 */
package com.sydadex.fastfield.datatables

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.AiLabelScannerActivity
import com.sydadex.fastfield.OCRLabelScannerActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.form.SITE_INSPECTION
import com.sydadex.fastfield.form.openFromLibrary
import com.sydadex.fastfield.stubserver.StubServer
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

/** The form's label-scan button offers the scan sources and starts the scanner picked. */
@RunWith(RobolectricTestRunner::class)
class ScanSourcePickerTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: StubServer
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun setUp() {
        // The seeded account with label scanning turned on as well as AI scanning.
        val to = editedSeed { it.getAsJsonArray("accounts")[0].asJsonObject.getAsJsonObject("features").addProperty("ocrScanningEnabled", true) }
        System.setProperty("stubserver.seed", to.toString())
        server = StubServer.start()
        System.clearProperty("stubserver.seed")
        // This is the form package's logIn, not the one declared in this package.
        com.sydadex.fastfield.form.logIn(server)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun photoLibraryOpensTheAiScannerOnTheGalleryAndLegacyTheOcrScanner() {
        openFromLibrary(SITE_INSPECTION).use { form ->
            // The sources are offered when the device is online.
            deviceOnline()
            for ((choice, expected) in listOf(R.string.scan_label_photo_library to AiLabelScannerActivity::class.java,
                    R.string.scan_label_use_legacy_scanner to OCRLabelScannerActivity::class.java)) {
                // The button is a classic View, so it is clicked inside onActivity; idling the
                // main looper lets the sheet of choices appear before it is searched.
                form.onActivity { it.findViewById<android.view.View>(R.id.fab_ocr_label_scan).performClick() }
                org.robolectric.shadows.ShadowLooper.idleMainLooper()
                compose.onNodeWithText(app.getString(choice)).performClick()
                compose.waitForIdle()
                lateinit var started: Intent
                // nextStartedActivityForResult removes the recorded start, so each pass of the
                // loop sees only the intent its own tap produced.
                form.onActivity { started = shadowOf(it).nextStartedActivityForResult.intent }
                assertEquals(expected.name, started.component?.className)
                // The legacy scanner must get no gallery extra at all, not merely a false one.
                if (expected == AiLabelScannerActivity::class.java) assertTrue(started.getBooleanExtra("aiScannerOpenGallery", false))
                else assertFalse(started.hasExtra("aiScannerOpenGallery"))
            }
        }
    }
}
