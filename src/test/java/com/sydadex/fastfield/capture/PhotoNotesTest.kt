/*
 * Runs the multi-photo view screen under Robolectric through one notes edit. A form holds one
 * photo item. The screen is launched for a result with that photo's name, position and comment as
 * extras. The notes menu item opens a dialog that must be prefilled with the comment. The text
 * typed there must come back in the result's "comment" extra once the home item closes the screen.
 * The main looper is idled after each tap so the dialog and its button handler have run before the
 * next check.
 */
package com.sydadex.fastfield.capture

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.textfield.TextInputLayout
import com.sydadex.fastfield.PhotoCaptureViewOnlyActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.fieldmodels.MultiPhoto
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** J2: the notes dialog of a multi-photo item edits the comment the photo screen returns. */
@RunWith(RobolectricTestRunner::class)
class PhotoNotesTest {

    @Test
    fun notesTypedInTheDialogGoBackAsTheComment() {
        val app: Application = ApplicationProvider.getApplicationContext()
        val form = openForm("""{"fieldType":"MultiPhotoPicker","fieldKey":"asset_photos","fieldName":"Photos","cameraEnabled":true}""")
        // A 40 by 30 JPEG is written under the form's media directory with the name that both the
        // field value and the "photo" extra use, so both point at an existing file.
        File(form.mediaDirectory(), "pump.jpg").outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The stored MultiPhoto's comment equals the "comment" extra, so the prefilled text
        // checked below matches either source.
        form.getField("asset_photos").value = arrayListOf(MultiPhoto().apply { photo = "pump.jpg"; comment = "old note" })
        val start = Intent(app, PhotoCaptureViewOnlyActivity::class.java)
            .putExtra("fieldKey", "asset_photos").putExtra("parentFieldKey", null as String?)
            .putExtra("photo", "pump.jpg").putExtra("position", 0).putExtra("comment", "old note").putExtra("isEnabled", true)
        ActivityScenario.launchActivityForResult<PhotoCaptureViewOnlyActivity>(start).use { sc ->
            sc.menu(R.id.menu_photo_capture_notes)
            ShadowLooper.idleMainLooper()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val notes = dialog.findViewById<TextInputLayout>(R.id.drawing_notes)!!.editText!!
            assertEquals("old note", notes.text.toString())
            notes.setText("valve cracked")
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            // The result is read only after leaving through the home item, so the note has to last
            // from the dialog's positive button until the screen closes.
            sc.menu(android.R.id.home)
            assertEquals(Activity.RESULT_OK, sc.result.resultCode)
            assertEquals("valve cracked", sc.result.resultData.getStringExtra("comment"))
        }
    }
}
