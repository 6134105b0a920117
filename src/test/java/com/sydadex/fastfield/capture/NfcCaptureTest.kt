/*
 * Checks both ways the NFC reader screen returns a value: a text tag delivered to onNewIntent, and
 * typing into a dialog when the device has no NFC hardware. textTag builds a Tag through the
 * platform's hidden createMockTag, with the NDEF technology and the message carried in its extras.
 * Each test opens a one-field form first and launches the screen for a result. The result carries
 * FIELD_NFC_CODE, the field key and the text under fieldValueString.
 */
package com.sydadex.fastfield.capture

import android.app.Activity
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.content.DialogInterface
import android.widget.EditText
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNfcAdapter
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.NFCCaptureActivity
import com.sydadex.fastfield.utility.Constants
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** J13: the NFC field's reader screen returns the text record of the tag put near the device. */
@RunWith(RobolectricTestRunner::class)
class NfcCaptureTest {

    /** A tag carrying one NDEF text record, as the NFC service hands it over. */
    private fun textTag(text: String): Tag {
        // These extras are what the Ndef technology reads its message and state from.
        val extras = Bundle().apply {
            // createTextRecord puts the language code ahead of the text in the payload, so the
            // reader has to skip it to return PUMP-0042 alone.
            putParcelable(Ndef.EXTRA_NDEF_MSG, NdefMessage(NdefRecord.createTextRecord("en", text)))
            putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 512)
            // Marks the tag as read-only.
            putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY)
            putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2)
        }
        // createMockTag is not public, so it is called by reflection; each ClassParameter must
        // match the declared parameter types exactly, including the primitive long.
        return ReflectionHelpers.callStaticMethod(Tag::class.java, "createMockTag",
            ClassParameter.from(ByteArray::class.java, byteArrayOf(1, 2, 3, 4)),
            ClassParameter.from(IntArray::class.java, intArrayOf(6 /* TagTechnology.NDEF */)),
            ClassParameter.from(Array<Bundle>::class.java, arrayOf(extras)),
            ClassParameter.from(Long::class.javaPrimitiveType, 0L))
    }

    @Test
    fun tagTextIsReturnedToTheField() {
        // The form must exist so the screen can find the field "tag".
        openForm("""{"fieldType":"NFCReader","fieldKey":"tag","fieldName":"Tag"}""")
        val start = Intent(ApplicationProvider.getApplicationContext(), NFCCaptureActivity::class.java)
            .putExtra("fieldKey", "tag").putExtra("fieldValueString", null as String?)
        ActivityScenario.launchActivityForResult<NFCCaptureActivity>(start).use { sc ->
            sc.onActivity { a ->
                a.onNewIntent(Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(NFCCaptureActivity.MIME_TEXT_PLAIN)
                    .putExtra(NfcAdapter.EXTRA_TAG, textTag("PUMP-0042")))
            }
            // The screen finishes itself after reading the tag; the result is only read once it is
            // finishing.
            var done = false
            waitFor { sc.onActivity { done = it.isFinishing }; done }
            // The screen uses its own result code instead of RESULT_OK.
            assertEquals(Constants.FIELD_NFC_CODE, sc.result.resultCode)
            assertEquals("tag", sc.result.resultData.getStringExtra("fieldKey"))
            assertEquals("PUMP-0042", sc.result.resultData.getStringExtra("fieldValueString"))
        }
    }

    /**
     * Searches the view tree depth-first and returns the first EditText, or null when the tree has
     * none.
     */
    private fun View.editText(): EditText? = this as? EditText
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).editText() } }

    @Test
    fun withoutAReaderTheValueIsTypedIn() {
        // Set before launch so the screen finds no hardware and falls back to the typing dialog.
        ShadowNfcAdapter.setNfcHardwareExists(false)
        openForm("""{"fieldType":"NFCReader","fieldKey":"tag","fieldName":"Tag"}""")
        val start = Intent(ApplicationProvider.getApplicationContext(), NFCCaptureActivity::class.java)
            .putExtra("fieldKey", "tag").putExtra("fieldValueString", "PUMP-0001")
        ActivityScenario.launchActivityForResult<NFCCaptureActivity>(start).use { sc ->
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val input = dialog.window!!.decorView.editText()!!
            // The dialog starts with the value passed in fieldValueString.
            assertEquals("PUMP-0001", input.text.toString())
            input.setText("PUMP-0002")
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Idling runs the OK handler so the screen sets its result.
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
            assertEquals(Constants.FIELD_NFC_CODE, sc.result.resultCode)
            // The edited text, not the starting value, is returned.
            assertEquals("PUMP-0002", sc.result.resultData.getStringExtra("fieldValueString"))
        }
    }
}
