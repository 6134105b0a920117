/*
 * Drives the single-photo screens through the camera, the photo library, annotation and deletion,
 * checking the media directory and the form field after each. No outside app runs: installHandler
 * gives the intent an answer, and the test reads the request Robolectric recorded, writes the
 * picture itself with takePhoto and hands the result back with receiveResult. returnedUpright
 * waits for PhotoCaptureViewOnlyActivity to close and checks that a 400x200 image tagged rotate-90
 * was stored as 200x400. DupOs is registered through @Config only for the library test.
 */
package com.sydadex.fastfield.capture

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.DrawingActivity
import com.sydadex.fastfield.PhotoCaptureViewOnlyActivity
import com.sydadex.fastfield.PhotoSingleCaptureActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.fieldmodels.Form
import com.sydadex.fastfield.utility.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileDescriptor

/** J7/J11 and J6/J1: the photo field's screens keep the camera's photo in the form and return its name. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoCaptureTest {

    /**
     * The application context builds the launch intents and gives the cache directory for the
     * library picture.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Polls until the activity is finishing, after which the scenario's result can be read.
     */
    private fun finished(sc: ActivityScenario<*>) { var done = false; waitFor { sc.onActivity { done = it.isFinishing }; done } }

    /** Waits for the screen to close, checks the 400x200 rotate-90 photo came back to the field upright, and gives its name. */
    private fun returnedUpright(sc: ActivityScenario<PhotoCaptureViewOnlyActivity>, form: Form): String {
        finished(sc)
        // The name is read with !!, so a missing fieldValueString fails here.
        assertEquals(Activity.RESULT_OK, sc.result.resultCode)
        val name = sc.result.resultData.getStringExtra("fieldValueString")!!
        // The field must hold the same name the screen returned.
        assertEquals(name, form.getField("photo").value)
        val saved = BitmapFactory.decodeFile(File(form.mediaDirectory(), name).path)
        // Width 200 and height 400 are the 400x200 source turned a quarter, so the rotate-90 tag
        // was applied to the pixels.
        assertEquals(200, saved.width)
        assertEquals(400, saved.height)
        return name
    }

    @Test
    fun cameraPhotoIsUprightAndReturned() {
        installHandler(MediaStore.ACTION_IMAGE_CAPTURE)
        val form = openForm("""{"fieldType":"PhotoPicker","fieldKey":"photo","fieldName":"Photo","cameraEnabled":true,"photoQuality":"jpgmed"}""")
        val start = Intent(app, PhotoCaptureViewOnlyActivity::class.java)
            .putExtra("fieldKey", "photo").putExtra("parentFieldKey", null as String?).putExtra("fieldValueString", null as String?)
        ActivityScenario.launchActivityForResult<PhotoCaptureViewOnlyActivity>(start).use { sc ->
            sc.onActivity { a ->
                val asked = shadowOf(a).nextStartedActivityForResult
                // A landscape sensor image of a photo taken upright (EXIF: rotate 90).
                takePhoto(asked.intent, form.mediaDirectory(), 400, 200, ExifInterface.ORIENTATION_ROTATE_90)
                // RESULT_OK with null data, as a camera given EXTRA_OUTPUT writes to that file and
                // returns no data.
                shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null)
            }
            val name = returnedUpright(sc, form)
            // A capture_ PNG sits beside the JPEG with the same base name, e.g. capture_abc.png
            // for abc.jpg.
            assertTrue(File(form.mediaDirectory(), "capture_${name.removeSuffix(".jpg")}.png").exists())
        }
    }

    /** A device's Os.dup, which Robolectric leaves unimplemented (null): the descriptor stands in for its copy (this test only). */
    @Implements(android.system.Os::class)
    class DupOs {
        companion object {
            /**
             * Returns the same descriptor, so closing the "copy" also closes the original.
             */
            @JvmStatic @Implementation
            fun dup(fd: FileDescriptor): FileDescriptor = fd
        }
    }

    @Test
    @Config(shadows = [DupOs::class])
    fun libraryPhotoIsUprightAndReturned() {
        installHandler(Intent.ACTION_OPEN_DOCUMENT, Intent.CATEGORY_OPENABLE, type = "image/*")
        // The seed form has a "photo" field, which returnedUpright reads.
        val form = openSeedForm("site-inspection")
        val start = Intent(app, PhotoCaptureViewOnlyActivity::class.java)
            .putExtra("fieldKey", "photo").putExtra("parentFieldKey", null as String?).putExtra("fieldValueString", null as String?)
        ActivityScenario.launchActivityForResult<PhotoCaptureViewOnlyActivity>(start).use { sc ->
            sc.onActivity { a ->
                (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1) // "Photo library"
                val asked = shadowOf(a).nextStartedActivityForResult
                assertEquals(3, asked.requestCode)
                // A photo in the device's library, taken upright on a landscape sensor (EXIF: rotate 90).
                val library = Uri.fromFile(File(app.cacheDir, "library.jpg"))
                // takePhoto gets an intent carrying EXTRA_OUTPUT, as a camera request would, so it
                // writes to the library file.
                takePhoto(Intent().putExtra(MediaStore.EXTRA_OUTPUT, library), app.cacheDir.path, 400, 200, ExifInterface.ORIENTATION_ROTATE_90)
                // The result data carries the file's Uri, as a document pick returns it.
                shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(library))
            }
            returnedUpright(sc, form)
        }
    }

    @Test
    fun annotatedPhotoKeepsItsOverlayAndIsReturned() {
        installHandler(MediaStore.ACTION_IMAGE_CAPTURE)
        // allowAnnotation makes the screen go on to the drawing screen after the capture.
        val form = openForm("""{"fieldType":"PhotoPicker","fieldKey":"photo","fieldName":"Photo","cameraEnabled":true,"allowAnnotation":true}""")
        val start = Intent(app, PhotoSingleCaptureActivity::class.java)
            .putExtra("fieldKey", "photo").putExtra("parentFieldKey", null as String?).putExtra("fieldValueString", null as String?)
        ActivityScenario.launchActivityForResult<PhotoSingleCaptureActivity>(start).use { single ->
            var next: Intent? = null
            single.onActivity { a ->
                val asked = shadowOf(a).nextStartedActivityForResult
                // A 320x240 picture with no orientation tag.
                takePhoto(asked.intent, form.mediaDirectory(), 320, 240)
                shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null)
            }
            // Peeking leaves the request recorded; the poll waits until the drawing screen has
            // been asked for.
            waitFor { single.onActivity { a -> shadowOf(a).peekNextStartedActivityForResult()?.let { next = it.intent } }; next != null }
            val drawing = next!!
            assertEquals(DrawingActivity::class.java.name, drawing.component!!.className)
            // The photo extra names the captured file; the same name must come back as the field's
            // value.
            val photo = drawing.getStringExtra("photo")!!
            ActivityScenario.launchActivityForResult<DrawingActivity>(drawing).use { draw ->
                draw.onActivity { a ->
                    val pad = a.findViewById<View>(R.id.draw_view)
                    // All events share the down time t; the event times step by 10 ms.
                    val t = SystemClock.uptimeMillis()
                    pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
                    // Ten moves of (10, 6) px take the stroke from (20, 20) to (120, 80), where
                    // the UP event ends it.
                    for (i in 1..10) pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 20f + i * 10, 20f + i * 6, 0))
                    pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 120f, 80f, 0))
                }
                // The done menu item ends the drawing screen with its result.
                draw.menu(R.id.menu_drawing_action_done)
                finished(draw)
                assertEquals(Activity.RESULT_OK, draw.result.resultCode)
                // The drawing result goes back to the capture screen under the same intent it
                // started.
                single.onActivity { a -> shadowOf(a).receiveResult(drawing, draw.result.resultCode, draw.result.resultData) }
            }
            finished(single)
            assertEquals(Activity.RESULT_OK, single.result.resultCode)
            assertEquals(photo, single.result.resultData.getStringExtra("fieldValueString"))
            val base = photo.removeSuffix(".jpg")
            // Each base needs four files, e.g. for a.jpg: a.jpg, thumb_a.jpg, overlay_a.png and
            // capture_a.png.
            for (f in listOf(photo, "thumb_$base.jpg", "overlay_$base.png", "capture_$base.png"))
                assertTrue(f, File(form.mediaDirectory(), f).exists())
            // The field is flagged as modified after the annotation is saved.
            assertTrue(form.getField("photo").modified)
        }
    }

    @Test
    fun deletingThePhotoRemovesItsFilesAndReturnsNoValue() {
        val form = openForm("""{"fieldType":"PhotoPicker","fieldKey":"photo","fieldName":"Photo","cameraEnabled":true}""")
        // Each file holds one byte; only whether it exists is checked.
        val files = listOf("gate.jpg", "thumb_gate.jpg", "capture_gate.png", "overlay_gate.png").map { File(form.mediaDirectory(), it).apply { writeBytes(byteArrayOf(1)) } }
        // The field is preset so the screen has a photo to delete.
        form.getField("photo").value = "gate.jpg"
        val start = Intent(app, PhotoCaptureViewOnlyActivity::class.java)
            .putExtra("fieldKey", "photo").putExtra("parentFieldKey", null as String?).putExtra("fieldValueString", "gate.jpg")
        ActivityScenario.launchActivityForResult<PhotoCaptureViewOnlyActivity>(start).use { sc ->
            sc.menu(R.id.item_photo_capture_delete)
            (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            // Idling runs the confirm handler so the screen sets its result.
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
            assertEquals(Activity.RESULT_OK, sc.result.resultCode)
            assertEquals("photo", sc.result.resultData.getStringExtra("fieldKey"))
            // A deleted photo returns a null value, and the field is cleared to match.
            assertEquals(null, sc.result.resultData.getStringExtra("fieldValueString"))
            assertEquals(null, form.getField("photo").value)
            // All four related files must be gone, not only the JPEG.
            files.forEach { assertTrue("$it is removed", !it.exists()) }
        }
    }
}
