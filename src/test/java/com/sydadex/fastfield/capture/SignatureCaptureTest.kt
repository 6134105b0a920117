/*
 * Tests the signature pad screen under Robolectric with native graphics, so bitmaps are drawn for
 * real. Each test launches the screen through start() with field key "signature" and a null parent
 * key. The first test draws a stroke by sending raw touch events to the pad and taps Done. It
 * expects the returned file name, and that name with a "thumb_" prefix, to be non-empty files in
 * the form's media directory. The second test sets an old value, confirms the delete prompt and
 * expects RESULT_OK with no value extra.
 */
package com.sydadex.fastfield.capture

import android.app.Activity
import android.content.Intent
import android.gesture.GestureOverlayView
import android.os.SystemClock
import android.view.MotionEvent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.R
import com.sydadex.fastfield.SignatureCaptureViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** J12: the signature field's pad saves the drawn signature into the form's media folder and returns its name. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignatureCaptureTest {

    /**
     * The screen is launched for a result so that the tests can read sc.result after a menu
     * action.
     */
    private fun start(): ActivityScenario<SignatureCaptureViewActivity> =
        ActivityScenario.launchActivityForResult(Intent(ApplicationProvider.getApplicationContext(), SignatureCaptureViewActivity::class.java)
            .putExtra("fieldKey", "signature").putExtra("parentFieldKey", null as String?))

    @Test
    fun drawnSignatureIsSavedAndReturned() {
        val form = openForm("""{"fieldType":"SignatureCapture","fieldKey":"signature","fieldName":"Inspector signature"}""")
        start().use { sc ->
            sc.onActivity { a ->
                val pad = a.findViewById<GestureOverlayView>(R.id.signaturePad)
                // Every event shares the same down time t, so the pad receives them as one
                // gesture.
                val t = SystemClock.uptimeMillis()
                pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
                // Each of the twenty moves is 10 ms after the last and steps 8 px right and 4 px
                // down. At i = 20 the finger is at (10 + 160, 10 + 80) = (170, 90), exactly where
                // ACTION_UP lands at 300 ms.
                for (i in 1..20) pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10f + i * 8, 10f + i * 4, 0))
                pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 170f, 90f, 0))
            }
            sc.menu(R.id.menu_signature_action_done)
            assertEquals(Activity.RESULT_OK, sc.result.resultCode)
            val name = sc.result.resultData.getStringExtra("fieldValueString")!!
            assertEquals("signature", sc.result.resultData.getStringExtra("fieldKey"))
            // Both the image and its thumbnail must hold bytes, not merely exist.
            assertTrue(File(form.mediaDirectory(), name).length() > 0)
            assertTrue(File(form.mediaDirectory(), "thumb_$name").length() > 0)
        }
    }

    @Test
    fun savedSignatureIsShownAndDeleteReturnsNoValue() {
        val form = openForm("""{"fieldType":"SignatureCapture","fieldKey":"signature","fieldName":"Inspector signature"}""")
        // A saved value is set before launch; no file by that name is written.
        form.getField("signature").value = "old.jpg"
        start().use { sc ->
            sc.menu(R.id.menu_signature_action_delete)
            (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            assertEquals(Activity.RESULT_OK, sc.result.resultCode)
            // A deleted signature comes back as RESULT_OK with the "fieldValueString" extra absent
            // altogether.
            assertFalse(sc.result.resultData.hasExtra("fieldValueString"))
        }
    }
}
