/*
 * Follows multi-photo capture through three screens by hand: the form's photo button asks for the
 * capture screen, which in turn asks for the in-app camera. Each started intent is taken from
 * Robolectric's record with nextStarted and launched as its own scenario. Each result is then fed
 * back with receiveResult to the screen that asked, innermost first. The stub server runs for the
 * whole test inside try/finally, and the final check polls the stored form instance until both
 * photos appear, then decodes each file from the form's media directory.
 */
package com.sydadex.fastfield.capture

import android.Manifest
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import com.sydadex.fastfield.CameraCaptureKtActivity
import com.sydadex.fastfield.PhotoMultiCaptureActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.fieldmodels.MultiPhoto
import com.sydadex.fastfield.form.app
import com.sydadex.fastfield.form.fieldView
import com.sydadex.fastfield.form.firstOf
import com.sydadex.fastfield.form.openFromLibrary
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.LibraryUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** J8/J9: the multi-photo field's in-app camera takes two shots; they come back to the field and the form is saved with them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MultiPhotoCaptureTest {

    @Test
    fun twoCameraShotsAreAddedToTheFieldAndSaved() {
        // Started outside the use blocks; the finally block stops it even when an assertion fails.
        val server = StubServer.start()
        try {
            com.sydadex.fastfield.form.logIn(server)
            // Camera permission is granted up front so no permission request interrupts the
            // capture.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            openFromLibrary(2003 /* Asset check-in */).use { form ->
                form.onActivity { firstOf(fieldView("asset_photos"), ImageButton::class.java)!!.performClick() }
                // The capture screen is only recorded as started, not run; it is launched by hand
                // next.
                val capture = nextStarted(form)
                ActivityScenario.launchActivityForResult<PhotoMultiCaptureActivity>(capture).use { sc ->
                    val camera = nextStarted(sc)
                    // The capture screen must ask for the in-app camera activity, not a system
                    // camera intent.
                    assertEquals(CameraCaptureKtActivity::class.java.name, camera.component!!.className)
                    ActivityScenario.launchActivityForResult<CameraCaptureKtActivity>(camera).use { cam ->
                        for (count in listOf("1", "2")) {
                            cam.onActivity { it.findViewById<View>(R.id.btn_camera_capture).performClick() }
                            // Waits for the counter to show "1" and then "2" so each shot is
                            // confirmed before the next tap.
                            waitFor { var shown = ""; cam.onActivity { shown = it.findViewById<TextView>(R.id.txt_photo_count).text.toString() }; shown == count }
                        }
                        cam.onActivity { it.findViewById<View>(R.id.btn_camera_done).performClick() }
                        // The camera's result goes back to the capture screen under the same
                        // intent that screen started.
                        sc.onActivity { shadowOf(it).receiveResult(camera, cam.result.resultCode, cam.result.resultData) }
                    }
                    // The capture screen finishes itself once it has the camera's result; its own
                    // result can only be read after that.
                    waitFor { var done = false; sc.onActivity { done = it.isFinishing }; done }
                    form.onActivity { shadowOf(it).receiveResult(capture, sc.result.resultCode, sc.result.resultData) }
                }
                // currentForm is the form the form screen edits, whose submissionId keys the copy
                // saved on the device.
                val formState = GlobalState.getInstance().currentForm
                var saved: List<MultiPhoto>? = null
                // Saving to the device finishes later, so the stored instance is polled until it
                // holds two photos.
                waitFor {
                    @Suppress("UNCHECKED_CAST")
                    saved = LibraryUtils.retrieveFormInstanceForm(formState.submissionId)?.getField("asset_photos")?.value as List<MultiPhoto>?
                    saved?.size == 2
                }
                assertEquals(2, saved?.size)
                // A width above 0 shows each file decodes as a real image; the failure message
                // names the photo.
                for (photo in saved!!) assertTrue(photo.photo, BitmapFactory.decodeFile(File(formState.mediaDirectory(), photo.photo).path).width > 0)
            }
        } finally {
            server.stop()
        }
    }

    /**
     * Takes the latest intent that the scenario's activity started for a result; the !! throws if
     * none was started.
     */
    private fun nextStarted(scenario: ActivityScenario<*>): android.content.Intent {
        var intent: android.content.Intent? = null
        scenario.onActivity { intent = shadowOf(it).nextStartedActivityForResult.intent }
        return intent!!
    }
}
