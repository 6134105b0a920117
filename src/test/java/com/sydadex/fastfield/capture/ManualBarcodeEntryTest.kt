/*
 * Exercises manual barcode entry inside a form opened from the library. A stub server is started
 * and logged into before each test and stopped after it. Both tests find the clickable TextView of
 * the asset_tag field, open the entry dialog from it and press OK; the second test also recreates
 * the activity while the dialog is up. Success is checked both in the field's view and in the form
 * field's value.
 */
package com.sydadex.fastfield.capture

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.sydadex.fastfield.R
import com.sydadex.fastfield.form.allOf
import com.sydadex.fastfield.form.fieldView
import com.sydadex.fastfield.form.formField
import com.sydadex.fastfield.form.openFromLibrary
import com.sydadex.fastfield.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** J16: a tap on the barcode field's value opens the manual entry dialog; OK puts the typed code in the field. */
@RunWith(RobolectricTestRunner::class)
class ManualBarcodeEntryTest {

    /**
     * A new server is started for each test and stopped in stop().
     */
    private lateinit var server: StubServer

    @Before
    fun start() {
        server = StubServer.start()
        com.sydadex.fastfield.form.logIn(server)
    }

    @After
    fun stop() = server.stop()

    @Test
    fun typedCodeFillsTheField() {
        openFromLibrary(2003 /* Asset check-in */).use { form ->
            val entry = allOf(fieldView("asset_tag"), TextView::class.java).first { it.hasOnClickListeners() }
            form.onActivity { entry.performClick() }
            // Idling lets the dialog show before it is fetched as the latest dialog.
            ShadowLooper.idleMainLooper()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // The text is set on the EditText inside the TextInputLayout, as typing would set it.
            dialog.findViewById<TextInputLayout>(R.id.barcode_manual_entry)!!.editText!!.setText("TAG-0077")
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            // The view and the model must both hold the code, so the dialog updates the view and
            // the field together.
            assertEquals("TAG-0077", entry.text.toString())
            assertEquals("TAG-0077", formField("asset_tag").value)
        }
    }

    @Test
    fun typedCodeIsKeptWhenTheScreenTurns() {
        openFromLibrary(2003 /* Asset check-in */).use { form ->
            val entry = allOf(fieldView("asset_tag"), TextView::class.java).first { it.hasOnClickListeners() }
            form.onActivity { entry.performClick() }
            ShadowLooper.idleMainLooper()
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextInputLayout>(R.id.barcode_manual_entry)!!.editText!!.setText("TAG-0078")
            // Recreating destroys the activity together with its dialog; the dialog shown
            // afterwards is a new one.
            form.recreate()
            ShadowLooper.idleMainLooper()
            // Fetched again because the earlier dialog belonged to the destroyed activity.
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // The typed text must come back in the new dialog, not the field's old value.
            assertEquals("TAG-0078", dialog.findViewById<TextInputLayout>(R.id.barcode_manual_entry)!!.editText!!.text.toString())
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            assertEquals("TAG-0078", formField("asset_tag").value)
        }
    }
}
