/*
 * Tests photo analysis against StubServer after logging in. Each test opens a form with one
 * multi-photo field and writes real JPEG files into that form's media directory. It then reads the
 * outcome through AiPhotoInsightsManager snapshots, which are looked up by field key and photo
 * index. The first test drives the photo list screen. The other two call analyzePhotos directly,
 * one with the quota spent and one with a delete during the run. Each test uses its own field key,
 * and the server is stopped in finally.
 */
package com.sydadex.fastfield.capture

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.PhotoMultiListingActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.fieldmodels.MultiPhoto
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.viewmodels.AiPhotoInsightsManager
import com.sydadex.fastfield.viewmodels.AiPhotoInsightsManager.PhotoStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** J38/J39: photos of a multi-photo field chosen on its list screen are analysed by the portal's insights call. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AiPhotoInsightsTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun selectedPhotoIsAnalysedByThePortal() {
        val server = StubServer.start()
        try {
            logIn(server)
            online()
            val form = openForm("""{"fieldType":"MultiPhotoPicker","fieldKey":"asset_photos","fieldName":"Photos","cameraEnabled":true}""")
            // The field value holds only the file name, so the image must exist under that name in
            // the form's media directory; here it is a grey 120×90 JPEG.
            File(form.mediaDirectory(), "pump.jpg").outputStream().use {
                Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
            // One MultiPhoto puts a single photo at index 0, which the snapshot lookups below
            // read.
            form.getField("asset_photos").value = arrayListOf(MultiPhoto().apply { photo = "pump.jpg" })

            val start = Intent(app, PhotoMultiListingActivity::class.java).putExtra("fieldKey", "asset_photos").putExtra("isEnabled", true)
            ActivityScenario.launch<PhotoMultiListingActivity>(start).use {
                // Enters selection mode, selects all, then presses the analyse button. Its label
                // carries the count, so finding it with 1 also checks that exactly one photo was
                // selected.
                compose.onNodeWithText(app.getString(R.string.ai_insights_select_photos)).performClick()
                compose.onNodeWithText(app.getString(R.string.ai_insights_select_all)).performClick()
                compose.onNodeWithText(app.getString(R.string.ai_insights_analyze_count, 1)).performClick()
                // Stops on either final status, so a failure ends the wait early and the assertion
                // below reports it. A missing snapshot gives a null status and keeps waiting.
                waitFor { AiPhotoInsightsManager.getPhotoStateSnapshot("asset_photos", 0)?.status.let { it == PhotoStatus.INSIGHTS_READY || it == PhotoStatus.FAILED } }
            }
            val state = AiPhotoInsightsManager.getPhotoStateSnapshot("asset_photos", 0)!!
            // errorMessage is the assertion message, so a FAILED run shows why.
            assertEquals(state.errorMessage, PhotoStatus.INSIGHTS_READY, state.status)
            // single() fails unless there is exactly one finding; the reply text begins with "JPEG
            // image", and the third test shows it also carries the image size.
            assertTrue(state.findings.single().plainTextResult!!.startsWith("JPEG image"))
            // Proves the insights endpoint was actually called.
            assertTrue(server.requestLog().any { it.startsWith("POST /fffapi/intelligence/vision/insights") })
        } finally {
            server.stop()
        }
    }

    @Test
    fun aSpentQuotaFailsThePhotoUntilItIsReset() {
        val server = StubServer.start()
        try {
            logIn(server)
            // The quota is set to 0 before analysis, so the first request is refused.
            server.setAiQuota(0)
            val form = openForm("""{"fieldType":"MultiPhotoPicker","fieldKey":"site_photos","fieldName":"Photos"}""")
            val photo = File(form.mediaDirectory(), "site.jpg").apply {
                // A blank bitmap is used because only the quota outcome is checked, not the image
                // content.
                outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            }
            // Indices and paths pair by position: index 0 goes with this file's path.
            AiPhotoInsightsManager.analyzePhotos("site_photos", listOf(0), listOf(photo.path), "", "")
            waitFor { AiPhotoInsightsManager.getPhotoStateSnapshot("site_photos", 0)?.status == PhotoStatus.FAILED }
            val state = AiPhotoInsightsManager.getPhotoStateSnapshot("site_photos", 0)!!
            // Both the reason and the localized message are checked, so the quota failure is not
            // mistaken for another error.
            assertEquals(AiPhotoInsightsManager.FailureReason.QUOTA_EXCEEDED, state.failureReason)
            assertEquals(app.getString(R.string.ai_photo_quota_exceeded), state.errorMessage)
            // After the reset the photo has no state at all, so it reads as never analysed.
            AiPhotoInsightsManager.resetIfQuotaExceeded("site_photos", 0)
            assertEquals(null, AiPhotoInsightsManager.getPhotoStateSnapshot("site_photos", 0))
        } finally {
            server.stop()
        }
    }

    @Test
    fun findingsStayWithTheirPhotoWhenAnEarlierPhotoIsDeletedDuringTheRun() {
        val server = StubServer.start()
        try {
            logIn(server)
            val form = openForm("""{"fieldType":"MultiPhotoPicker","fieldKey":"yard_photos","fieldName":"Photos"}""")
            // The photos differ in size, 120×90 and 60×40, so each finding can be traced to its
            // image by the size in its text.
            val paths = listOf(120 to 90, 60 to 40).mapIndexed { i, (w, h) ->
                File(form.mediaDirectory(), "yard$i.jpg").apply {
                    outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                }.path
            }
            AiPhotoInsightsManager.analyzePhotos("yard_photos", listOf(0, 1), paths, "", "")
            // The first photo is deleted while the run goes on: the second one is photo 0 now.
            AiPhotoInsightsManager.onPhotoDeleted("yard_photos", 0)
            val finding = { AiPhotoInsightsManager.getPhotoStateSnapshot("yard_photos", 0)?.findings?.singleOrNull()?.plainTextResult }
            // Index 0 must end up with the 60×40 result, so the second photo's finding moved down
            // with it; the deleted photo's 120×90 result must not land there.
            waitFor { finding()?.startsWith("JPEG image 60x40") == true }
            assertTrue(finding(), finding()!!.startsWith("JPEG image 60x40"))
            // Nothing is left at index 1 after the shift.
            assertEquals(null, AiPhotoInsightsManager.getPhotoStateSnapshot("yard_photos", 1))
        } finally {
            server.stop()
        }
    }
}
