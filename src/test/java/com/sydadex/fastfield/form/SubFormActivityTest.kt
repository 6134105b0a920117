/*
 * These Robolectric tests cover sub forms opened from the second page of the seeded site
 * inspection. Each test logs in, moves the form to its next page, then taps a sub form picker
 * through this file's own tapPicker, which clicks the field's subformPicker view and checks the
 * sub form request code. The test launches the started intent itself and types into sub form
 * fields. It finds each field by walking the view tree for a SingleLineEntryAlpha or
 * SingleLineEntryNumeric with the given fieldKey. Most assertions read the sub form pages held on
 * the parent field of GlobalState's current form. The Compose rule serves the label scan test,
 * whose scanner choice is a Compose node.
 */
package com.sydadex.fastfield.form

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import androidx.test.core.app.ActivityScenario
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sydadex.fastfield.FormActivity
import com.sydadex.fastfield.OCRLabelScannerActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.SubFormActivity
import com.sydadex.fastfield.SubFormMultiListActivity
import com.sydadex.fastfield.fields.RequiredAcknowledgment
import com.sydadex.fastfield.fields.SingleLineEntryAlpha
import com.sydadex.fastfield.fields.SingleLineEntryNumeric
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.Constants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Sub forms (SubFormActivity, SubFormMultiListActivity) opened from the form screen's sub form pickers. */
@RunWith(RobolectricTestRunner::class)
class SubFormActivityTest {

    /**
     * An empty Compose rule launches no activity of its own; it reaches Compose content in
     * activities the tests start themselves.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: StubServer

    @Before
    fun start() {
        server = StubServer.start()
        logIn(server)
    }

    @After
    fun stop() = server.stop()

    private fun openReadingsPage(): ActivityScenario<FormActivity> {
        // The caller owns the returned scenario and closes it with use.
        val form = openFromLibrary(SITE_INSPECTION)
        form.onActivity {
            // Choosing the "next" bottom navigation item moves the form to its next page, where
            // these tests expect the inspector and defects pickers.
            it.findViewById<BottomNavigationView>(R.id.activity_form_bottom_navigation).selectedItemId = R.id.menu_form_activity_item_next
        }
        ShadowLooper.idleMainLooper()
        return form
    }

    /** Taps a sub form picker and returns what it started. */
    private fun tapPicker(form: ActivityScenario<FormActivity>, key: String): android.content.Intent {
        // Sub form fields are opened through their subformPicker view and answer with a different
        // request code, so this version replaces the file-level tapPicker here.
        fieldView(key).findViewById<View>(R.id.subformPicker).performClick()
        var started: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        form.onActivity { started = shadowOf(it).nextStartedActivityForResult }
        assertEquals(Constants.FIELD_SUBFORMPICKER_REQUEST_CODE, started!!.requestCode)
        return started!!.intent
    }

    private fun entry(activity: Activity, key: String): EditText {
        val root = activity.findViewById<View>(android.R.id.content)
        // Walks the whole content tree; first() throws when no entry with that key is shown.
        val field = allOf(root, View::class.java).first {
            (it is SingleLineEntryAlpha && it.fieldKey == key) || (it is SingleLineEntryNumeric && it.fieldKey == key)
        }
        return firstOf(field, EditText::class.java)!!
    }

    private fun type(activity: Activity, key: String, text: String) {
        // Unlike typeInto this sets the text without moving focus. Idling 1100 ms lets the text
        // box report its value, which it does up to a second after the last key.
        entry(activity, key).setText(text)
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    @Test
    fun singleSubFormIsFilledInAndKeptOnTheForm() {
        openReadingsPage().use { form ->
            val intent = tapPicker(form, "inspector")
            assertEquals(SubFormActivity::class.java.name, intent.component!!.className)
            assertEquals("inspector", intent.getStringExtra("fieldKey"))
            ActivityScenario.launchActivityForResult<SubFormActivity>(intent).use { sub ->
                sub.onActivity { a ->
                    type(a, "inspector_name", "Dana Reyes")
                    // single() fails unless the sub form shows exactly one acknowledgment.
                    val ack = allOf(a.findViewById(android.R.id.content), RequiredAcknowledgment::class.java).single()
                    // Tapping the acknowledgment's button sets it, which later reads as true on
                    // safety_ack.
                    firstOf(ack, com.google.android.material.button.MaterialButton::class.java)!!.performClick()
                    // With both required fields filled, back closes the sub form with its result
                    // set.
                    a.onBackPressed()
                }
                ShadowLooper.idleMainLooper()
                // The sub form was started by the test, not by the form, so its result is routed
                // by hand with the picker's intent as the request.
                form.onActivity { f -> shadowOf(f).receiveResult(intent, sub.result.resultCode, sub.result.resultData) }
            }
            // A single sub form keeps exactly one page on its field.
            val page = formField("inspector").subformPages!!.single()
            assertEquals("Dana Reyes", page.getField("inspector_name").value)
            assertEquals(true, page.getField("safety_ack").value)
        }
    }

    @Test
    fun subFormWithARequiredFieldAsksBeforeClosing() {
        openReadingsPage().use { form ->
            val intent = tapPicker(form, "inspector")
            ActivityScenario.launchActivityForResult<SubFormActivity>(intent).use { sub ->
                sub.onActivity { a ->
                    a.onBackPressed()
                    ShadowLooper.idleMainLooper()
                    assertEquals(a.getString(R.string.close_subform), dialogTitle())
                    // The negative button keeps the sub form open and shows the list of missing
                    // fields.
                    clickDialogButton(DialogInterface.BUTTON_NEGATIVE)
                    // Cancel lists the errors: the section once, then the name and the acknowledgment.
                    val errors = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
                    val rows = (0 until errors.adapter.count).map { (errors.adapter.getView(it, null, errors) as android.widget.TextView).text.toString() }
                    // The section title comes first, then one bullet row for each missing required
                    // field.
                    assertEquals(listOf("Inspector", "• Name is required", "• Safety briefing is required"), rows)
                    assertTrue(!a.isFinishing)
                    // Dismissed so the dialog from the next back press becomes the latest one.
                    ShadowDialog.getLatestDialog().dismiss()
                    a.onBackPressed()
                    ShadowLooper.idleMainLooper()
                    // Confirming closes the sub form even with the required fields still empty.
                    clickDialogButton(DialogInterface.BUTTON_POSITIVE)
                    assertTrue(a.isFinishing)
                }
            }
        }
    }

    @Test
    fun multiSubFormItemIsAddedFromTheListAndCalculated() {
        openReadingsPage().use { form ->
            val listIntent = tapPicker(form, "defects")
            assertEquals(SubFormMultiListActivity::class.java.name, listIntent.component!!.className)
            ActivityScenario.launchActivityForResult<SubFormMultiListActivity>(listIntent).use { list ->
                var addIntent: android.content.Intent? = null
                list.onActivity { l ->
                    l.findViewById<View>(R.id.fab_sub_form_multi_list_add_instance).performClick()
                    ShadowLooper.idleMainLooper()
                    addIntent = shadowOf(l).nextStartedActivityForResult.intent
                }
                assertEquals(SubFormActivity::class.java.name, addIntent!!.component!!.className)
                ActivityScenario.launchActivityForResult<SubFormActivity>(addIntent!!).use { sub ->
                    sub.onActivity { a ->
                        type(a, "defect_desc", "Cracked flange")
                        type(a, "defect_qty", "3")
                        type(a, "defect_unit_cost", "12.5")
                        // No result is routed by hand in this test; the checks below depend on the
                        // item reaching the field through the back presses alone.
                        a.onBackPressed()
                    }
                }
                list.onActivity { l -> l.onBackPressed() }
            }
            val items = formField("defects").subformPages!!
            assertEquals(1, items.size)
            assertEquals("Cracked flange", items[0].getField("defect_desc").value)
            // The cost is derived from the two numbers typed: 3 × 12.5 = 37.5, compared as text.
            assertEquals("37.5", items[0].getField("defect_cost").value.toString())
        }
    }

    @Test
    fun eachMultiSubFormItemIsSentWithItsOwnInstanceGuid() {
        openReadingsPage().use { form ->
            val listIntent = tapPicker(form, "defects")
            ActivityScenario.launchActivityForResult<SubFormMultiListActivity>(listIntent).use { list ->
                for (desc in listOf("Cracked flange", "Loose bolt")) {
                    var addIntent: android.content.Intent? = null
                    list.onActivity { l ->
                        l.findViewById<View>(R.id.fab_sub_form_multi_list_add_instance).performClick()
                        ShadowLooper.idleMainLooper()
                        addIntent = shadowOf(l).nextStartedActivityForResult.intent
                    }
                    ActivityScenario.launchActivityForResult<SubFormActivity>(addIntent!!).use { sub ->
                        sub.onActivity { a ->
                            type(a, "defect_desc", desc)
                            a.onBackPressed()
                        }
                    }
                }
                list.onActivity { l -> l.onBackPressed() }
            }
            val current = com.sydadex.fastfield.utility.GlobalState.getInstance().currentForm
            val pages = formField("defects").subformPages!!
            assertEquals(2, pages.size)
            // formValuesToJSONObject builds the form's values; "defects" becomes an array with one
            // object per item.
            val sent = current.formValuesToJSONObject(current).getJSONArray("defects")
            // Each object's reserved_instanceGuid must equal its page's first-section guid in the
            // same order, so two items with one shared guid would fail.
            assertEquals(pages.map { it.section[0].guid }, (0 until sent.length()).map { sent.getJSONObject(it).getString("reserved_instanceGuid") })
        }
    }

    @Test
    fun labelScanInASubFormOpensTheChosenScannerForThatItem() {
        openReadingsPage().use { form ->
            val intent = tapPicker(form, "inspector")
            ActivityScenario.launchActivityForResult<SubFormActivity>(intent).use { sub ->
                sub.onActivity { a ->
                    val fab = a.findViewById<View>(R.id.fab_sub_ocr_label_scan)
                    assertEquals(View.VISIBLE, fab.visibility)
                    fab.performClick()
                }
                // Chooses the legacy scanner option by its text in the Compose content shown after
                // the tap.
                compose.onNodeWithText(app.getString(R.string.scan_label_use_legacy_scanner)).performClick()
                // Waits for Compose to settle, so the click has started the scanner before its
                // intent is read.
                compose.waitForIdle()
                sub.onActivity { a ->
                    val scan = shadowOf(a).nextStartedActivityForResult.intent
                    assertEquals(OCRLabelScannerActivity::class.java.name, scan.component!!.className)
                    assertEquals("inspector", scan.getStringExtra("fieldKeyOfSubForm"))
                    assertEquals(2101, scan.getIntExtra("subFormId", 0))
                    // The default of -1 makes a missing extra fail instead of matching 0 for the
                    // first item.
                    assertEquals(0, scan.getIntExtra("subFormInstanceNumber", -1))
                }
            }
        }
    }

    @Test
    fun subFormWhoseFormCouldNotBeRecoveredSavesItsStateWithoutCrashing() {
        openReadingsPage().use { form ->
            val intent = tapPicker(form, "inspector")
            // As after the process was recreated with no form to recover.
            com.sydadex.fastfield.utility.GlobalState.getInstance().currentForm = null
            // Launched with no current form, as after recreation with nothing to recover.
            ActivityScenario.launch<SubFormActivity>(intent).use { sub ->
                ShadowLooper.idleMainLooper()
                // The session_state dialog is shown instead of the sub form's fields.
                assertEquals(app.getString(R.string.session_state), dialogTitle())
                // Its state is saved when it goes to the background (here: on recreation).
                sub.recreate()
                // After recreation the same dialog is back and the activity has not crashed.
                ShadowLooper.idleMainLooper()
                assertEquals(app.getString(R.string.session_state), dialogTitle())
            }
        }
    }
}
