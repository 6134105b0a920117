/*
 * Deletes a photo from the multi-photo list screen and checks the result three ways: the files on
 * disk, the in-memory field value, and the form saved on the device. The test writes small JPEGs
 * and their thumb_ copies into the form's media directory, sets the field to two MultiPhoto
 * entries, then long-presses the first row and confirms the dialog. The stub server stays up until
 * the end inside try/finally.
 */
package com.sydadex.fastfield.capture

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.PhotoMultiListingActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.fieldmodels.MultiPhoto
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.Constants
import com.sydadex.fastfield.utility.LibraryUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** J10: deleting a photo from the multi-photo list removes its files, updates the field and saves the form on the device. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MultiPhotoListTest {

    /**
     * The application context builds the launch intent.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun deletedPhotoLeavesTheFieldAndTheSavedForm() {
        val server = StubServer.start()
        try {
            logIn(server)
            // cameraEnabled is set so the field accepts camera photos.
            val form = openForm("""{"fieldType":"MultiPhotoPicker","fieldKey":"asset_photos","fieldName":"Photos","cameraEnabled":true}""")
            // Writes four files: front.jpg, thumb_front.jpg, back.jpg and thumb_back.jpg.
            for (name in listOf("front", "back")) for (file in listOf("$name.jpg", "thumb_$name.jpg"))
                File(form.mediaDirectory(), file).outputStream().use {
                    // A 40x30 cyan bitmap compressed at quality 90 gives each file real JPEG
                    // content the list can decode.
                    Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.CYAN) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
                }
            // Only the main file names go in the value; the thumb_ files match them by name. The
            // comment on back.jpg lets the saved form show that the kept entry still has its
            // comment.
            form.getField("asset_photos").value = arrayListOf(MultiPhoto().apply { photo = "front.jpg" }, MultiPhoto().apply { photo = "back.jpg"; comment = "rear panel" })

            // isEnabled is true so the list allows deleting.
            val start = Intent(app, PhotoMultiListingActivity::class.java).putExtra("fieldKey", "asset_photos").putExtra("isEnabled", true)
            ActivityScenario.launch<PhotoMultiListingActivity>(start).use { sc ->
                sc.onActivity { a ->
                    val list = a.findViewById<ListView>(R.id.listPhotoMultiItems)
                    // A long-press on row 0, front.jpg, brings up the confirmation dialog.
                    list.onItemLongClickListener.onItemLongClick(list, list.getChildAt(0), 0, 0)
                    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                    // Idling runs the work posted by the confirm button before the result is read.
                    ShadowLooper.idleMainLooper()
                    // The screen reports the edit request code as its result code, not RESULT_OK.
                    assertEquals(Constants.FIELD_PHOTOPICKER_MULTI_EDIT_REQUEST_CODE, shadowOf(a).resultCode)
                    assertEquals("asset_photos", shadowOf(a).resultIntent.getStringExtra("fieldKey"))
                }
                assertFalse(File(form.mediaDirectory(), "front.jpg").exists())
                assertFalse(File(form.mediaDirectory(), "thumb_front.jpg").exists())
                // The other photo must survive; only the entry that was long-pressed goes.
                assertTrue(File(form.mediaDirectory(), "back.jpg").exists())
                @Suppress("UNCHECKED_CAST")
                val value = form.getField("asset_photos").value as List<MultiPhoto>
                assertEquals(listOf("back.jpg"), value.map { it.photo })

                var saved: List<MultiPhoto>? = null
                // The device copy is saved later, so it is polled until it holds one photo.
                waitFor {
                    @Suppress("UNCHECKED_CAST")
                    saved = LibraryUtils.retrieveFormInstanceForm(form.submissionId)?.getField("asset_photos")?.value as List<MultiPhoto>?
                    saved?.size == 1
                }
                // The surviving saved entry keeps the comment set on back.jpg.
                assertEquals("rear panel", saved!!.single().comment)
            }
        } finally {
            server.stop()
        }
    }
}
