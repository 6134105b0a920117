/*
 * Checks that, with copying of new photos to the gallery turned on, a photo taken through the
 * camera for a photo field is also inserted into MediaStore under DCIM. A handler for the capture
 * action is installed so a camera app resolves. The test plays that app by writing a JPEG where
 * the request's EXTRA_OUTPUT points and returning RESULT_OK. It then checks the screen's result
 * and the insert statements made on the content resolver.
 */
package com.sydadex.fastfield.capture

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Environment
import android.provider.MediaStore
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.PhotoCaptureViewOnlyActivity
import com.sydadex.fastfield.utility.GlobalState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** J42 (ImageUtils2): with "copy new photos to gallery" on, the camera's photo is also put in DCIM. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryCopyTest {

    @Test
    fun cameraPhotoIsCopiedToTheGallery() {
        val app: Application = ApplicationProvider.getApplicationContext()
        // The gallery-copy setting is turned on globally before the photo screen opens.
        GlobalState.getInstance().setCopyNewPhotosToGallery(true)
        // Without a handler for ACTION_IMAGE_CAPTURE, no camera app would resolve on the device.
        installHandler(MediaStore.ACTION_IMAGE_CAPTURE)
        val form = openForm("""{"fieldType":"PhotoPicker","fieldKey":"photo","fieldName":"Photo","cameraEnabled":true,"photoQuality":"jpgmed"}""")
        val start = Intent(app, PhotoCaptureViewOnlyActivity::class.java)
            .putExtra("fieldKey", "photo").putExtra("parentFieldKey", null as String?).putExtra("fieldValueString", null as String?)
        var taken = ""
        ActivityScenario.launchActivityForResult<PhotoCaptureViewOnlyActivity>(start).use { sc ->
            sc.onActivity { a ->
                val asked = shadowOf(a).nextStartedActivityForResult
                taken = takePhoto(asked.intent, form.mediaDirectory(), 200, 100).name
                // Returning RESULT_OK with no data matches a camera app that wrote its photo to
                // EXTRA_OUTPUT.
                shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null)
            }
            var done = false
            // The screen finishes after its background work, so the test waits for isFinishing
            // before reading the result.
            waitFor { sc.onActivity { done = it.isFinishing }; done }
            assertEquals(Activity.RESULT_OK, sc.result.resultCode)
        }
        val inserts = shadowOf(app.contentResolver).insertStatements
            .filter { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI }
        // Exactly one insert goes to the external images table, named after the taken file and
        // placed under the DCIM relative path.
        assertEquals(listOf(taken), inserts.map { it.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) })
        assertEquals(Environment.DIRECTORY_DCIM, inserts[0].contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    }
}
