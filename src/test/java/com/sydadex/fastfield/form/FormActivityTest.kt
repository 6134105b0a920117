/*
 * Exercises FormActivity on forms opened from the stub server's library. The tests cover paging,
 * inline entry, pickers, required fields, Rhino calculations and rules, number limits, barcode
 * lookups, capture screens, repeatable sections, the summary screen, kiosk mode and display masks.
 * Each test starts a fresh server and logs in, and the server is stopped afterwards. Field state
 * is read through GlobalState's current form and current field views. Dialogs are found as the
 * latest shadow dialog, so the main looper is idled after each click that opens or answers one.
 */
package com.sydadex.fastfield.form

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.content.Intent
import android.widget.ImageButton
import android.widget.ImageView
import com.sydadex.fastfield.BarCodeScanActivity
import com.sydadex.fastfield.utility.Constants
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sydadex.fastfield.FormActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.SummaryActivity
import com.sydadex.fastfield.AudioCaptureViewActivity
import com.sydadex.fastfield.DocumentViewerActivity
import com.sydadex.fastfield.NFCCaptureActivity
import com.sydadex.fastfield.PhotoSingleCaptureActivity
import com.sydadex.fastfield.VideoCaptureViewActivity
import com.sydadex.fastfield.WebLinkActivity
import com.sydadex.fastfield.data.DBAdapter
import com.sydadex.fastfield.fieldmodels.DataSource
import com.sydadex.fastfield.fields.FormSection
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.FieldUtils
import com.sydadex.fastfield.utility.FormStatus
import com.sydadex.fastfield.utility.GlobalState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The form screen (FormActivity) on forms opened from the stand-in's library. */
@RunWith(RobolectricTestRunner::class)
class FormActivityTest {

    private lateinit var server: StubServer

    @Before
    fun start() {
        server = StubServer.start()
        logIn(server)
    }

    @After
    fun stop() = server.stop()

    /**
     * Only fields on the page being shown have views, which is how the paging test tells which
     * page is open.
     */
    private fun views() = GlobalState.getInstance().currentFormFieldViews.keys

    /**
     * Setting the bottom bar's selected item fires its listener as a tap would; idling then runs
     * the page change.
     */
    private fun navigate(form: ActivityScenario<FormActivity>, item: Int) = form.onActivity {
        it.findViewById<BottomNavigationView>(R.id.activity_form_bottom_navigation).selectedItemId = item
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun pagesNavigateWithNextAndPreviousAndTheInstanceIsSaved() {
        openFromLibrary(SITE_INSPECTION).use { form ->
            assertTrue(views().contains("site_name"))
            assertFalse(views().contains("reading_in"))
            navigate(form, R.id.menu_form_activity_item_next)
            assertTrue(views().contains("reading_in"))
            assertFalse(views().contains("site_name"))
            navigate(form, R.id.menu_form_activity_item_previous)
            assertTrue(views().contains("site_name"))
            // Gives the background save up to 10 s to put the instance in the IN_PROGRESS list.
            waitFor { DBAdapter().formInstanceSimpleListByStatus(FormStatus.IN_PROGRESS, false).any { it.formId == SITE_INSPECTION } }
        }
    }

    @Test
    fun inlineFieldsTakeValues() {
        openFromLibrary(SITE_INSPECTION).use { form ->
            typeInto("site_name", "North pump station")
            assertEquals("North pump station", formField("site_name").value)
            typeInto("notes", "Gate left open")
            assertEquals("Gate left open", formField("notes").value)
            // The date field's first ImageView opens its picker; with time allowed it ends on the
            // time dialog, answered with 14:05.
            firstOf(fieldView("visit_date"), ImageView::class.java)!!.performClick()
            ShadowLooper.idleMainLooper()
            val time = ShadowDialog.getLatestDialog() as TimePickerDialog
            time.updateTime(14, 5)
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            // The stored value is a date-time string, so 14:05 shows up as "T14:05:00".
            assertTrue(formField("visit_date").value.toString().contains("T14:05:00"))

            navigate(form, R.id.menu_form_activity_item_next)
            typeInto("reading_in", "12.5")
            assertEquals("12.5", formField("reading_in").value.toString())
            typeInto("contact_phone", "5551234567")
            // Ten plain digits are stored in masked form, "(555) 123-4567".
            assertEquals("(555) 123-4567", formField("contact_phone").value)
            firstOf(fieldView("needs_repair"), SwitchCompat::class.java)!!.performClick()
            assertEquals(true, formField("needs_repair").value)
            firstOf(fieldView("valve_state"), ImageButton::class.java)!!.performClick()
            assertNotNull(formField("valve_state").value)
            // The last ImageButton is the top rating; the value is parsed through Double because
            // it may be stored as text such as "5.0".
            allOf(fieldView("site_rating"), ImageButton::class.java).last().performClick()
            assertEquals(5, formField("site_rating").value.toString().toDouble().toInt())
            val weather = firstOf(fieldView("weather"), RecyclerView::class.java)!!
            val exactly = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY)
            // A RecyclerView creates no view holders until it is measured and laid out; an exact
            // 1000x1000 size makes position 0 exist.
            weather.measure(exactly, exactly); weather.layout(0, 0, 1000, 1000)
            weather.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            ShadowLooper.idleMainLooper()
            @Suppress("UNCHECKED_CAST")
            assertEquals("dry", (formField("weather").value as List<DataSource>).single().value)
        }
    }

    @Test
    fun aPickerOpenedOnAnEmptyFieldShowsTheValueItFillsIn() {
        openFromLibrary(SITE_INSPECTION).use {
            // Runs once with time allowed and once for date only, clearing the value first so that
            // the picker opens on an empty field.
            for (allowTime in listOf(true, false)) {
                formField("visit_date").value = null
                formField("visit_date").allowTime = allowTime
                firstOf(fieldView("visit_date"), ImageView::class.java)!!.performClick()
                ShadowLooper.idleMainLooper()
                // Cancelling rather than confirming shows that opening the picker alone fills the
                // value the field then displays.
                ShadowDialog.getLatestDialog().cancel()
                ShadowLooper.idleMainLooper()
                val shown = FieldUtils.getDatePickerDisplayString(formField("visit_date"), GlobalState.getInstance().defaultDateFormat)
                assertTrue(allOf(fieldView("visit_date"), TextView::class.java).any { it.text.toString() == shown })
            }
        }
    }

    @Test
    fun requiredFieldBlocksSubmitUntilFilled() {
        openFromLibrary(SITE_INSPECTION).use { form ->
            form.onActivity { it.findViewById<View>(R.id.fab_form_submit).performClick() }
            ShadowLooper.idleMainLooper()
            // The first submit press only asks for confirmation; confirming on an incomplete form
            // lists the failing sections by title.
            assertEquals("Form Submit", dialogTitle())
            clickDialogButton(DialogInterface.BUTTON_POSITIVE)
            val errors = ShadowDialog.getLatestDialog() as AlertDialog
            val list = errors.listView
            // The rows are built through the list's adapter, so each one is inflated to read its
            // text.
            val texts = (0 until list.adapter.count).map { (list.adapter.getView(it, null, list) as TextView).text.toString() }
            assertTrue(texts.toString(), texts.contains("Site details"))
            errors.dismiss()

            typeInto("site_name", "North pump station")
            // condition holds a list of DataSource choices; setting its first choice fills the
            // second required field.
            formField("condition").value = arrayListOf(formField("condition").dataSource[0])
            form.onActivity { it.findViewById<View>(R.id.fab_form_submit).performClick() }
            ShadowLooper.idleMainLooper()
            assertEquals("Submit?", dialogTitle())
            // With everything filled, the press only reaches the "Submit?" confirmation, so
            // nothing has been sent to the server.
            assertTrue(server.submissions().isEmpty())
        }
    }

    @Test
    fun calculationAndFieldRuleRunThroughRhino() {
        openFromLibrary(SITE_INSPECTION).use { form ->
            navigate(form, R.id.menu_form_activity_item_next)
            // repair_notes starts hidden, and the field rule shows it once needs_repair is
            // switched on.
            assertEquals(View.GONE, fieldView("repair_notes").visibility)
            typeInto("reading_in", "50")
            typeInto("reading_out", "42.5")
            // The calculation is reading_in minus reading_out: 50 - 42.5 = 7.5.
            assertEquals("7.5", formField("pressure_drop").value.toString())
            firstOf(fieldView("needs_repair"), SwitchCompat::class.java)!!.performClick()
            ShadowLooper.idleMainLooper()
            assertEquals(View.VISIBLE, fieldView("repair_notes").visibility)
        }
    }

    @Test
    fun numberFieldShowsItsEntryAndRefusesValuesOutsideItsLimits() {
        openFromLibrary(SITE_INSPECTION).use {
            val edit = firstOf(fieldView("pressure_psi"), android.widget.EditText::class.java)!!
            // Requires a real layout with nonzero sizes, not just views that exist.
            assertTrue(fieldView("pressure_psi").height > 0 && edit.width > 0 && edit.height > 0)
            typeInto("pressure_psi", "48.5")
            assertEquals("48.5", formField("pressure_psi").value.toString())
            // After entry the number is shown in a separate visible TextView, and tapping that
            // TextView reopens editing.
            val shown = allOf(fieldView("pressure_psi"), TextView::class.java).single { it.isShown && it.text.toString() == "48.5" }
            assertTrue(shown.width > 0 && shown.height > 0)
            // Both values are refused with the same dialog, after which 48.5 is back in the edit
            // box and kept in the field.
            for (refused in listOf("612", "48.25")) {
                shown.performClick()
                edit.setText(refused)
                ShadowLooper.idleMainLooper()
                assertEquals("Pressure (psi) - Invalid number entered", dialogTitle())
                clickDialogButton(DialogInterface.BUTTON_POSITIVE)
                assertEquals("48.5", edit.text.toString())
                assertEquals("48.5", formField("pressure_psi").value.toString())
            }
        }
    }

    /** Taps the field's scan button and hands the scanner's answer back, as its activity returns it. */
    private fun scan(form: ActivityScenario<FormActivity>, fieldKey: String, code: String) {
        // Granting the camera up front lets the scan button start the scanner instead of asking
        // for permission.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        firstOf(fieldView(fieldKey), ImageView::class.java)!!.performClick()
        form.onActivity { a ->
            val scan = shadowOf(a).nextStartedActivityForResult
            assertEquals(BarCodeScanActivity::class.java.name, scan.intent.component!!.className)
            // The result code is FIELD_BARCODE_CODE rather than RESULT_OK, and the extras carry
            // the field key and the scanned text.
            shadowOf(a).receiveResult(scan.intent, Constants.FIELD_BARCODE_CODE,
                Intent().putExtra("fieldKey", fieldKey).putExtra("fieldValueString", code))
        }
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun localLookupFillsFieldsFromTheDownloadedList() {
        openFromLibrary(SITE_INSPECTION).use { form ->
            navigate(form, R.id.menu_form_activity_item_next)
            // PMP-002 is found in the downloaded lookup list, which fills the description and
            // location fields.
            scan(form, "equipment_id", "PMP-002")
            assertEquals("Booster pump", formField("equipment_description").value)
            assertEquals("Station 4", formField("equipment_location").value)
        }
    }

    @Test
    fun remoteLookupFillsFieldsFromTheServersAnswer() {
        // Forms kept from an earlier test name that test's server in the lookup's URL.
        com.sydadex.fastfield.store.freshInstall()
        // freshInstall clears stored state, so the session is logged in again against this test's
        // server.
        logIn(server)
        openFromLibrary(ASSET_CHECK_IN).use { form ->
            scan(form, "asset_tag", "PMP-002")
            assertEquals("Booster pump", formField("asset_description").value)
            assertEquals("Repair", formField("asset_status").value)
        }
    }

    @Test
    fun captureFieldsOpenTheirScreens() {
        // Permissions and the microphone feature are set before the form opens, so that the
        // capture buttons can start their screens.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO)
        shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_MICROPHONE, true)
        openFromLibrary(EQUIPMENT_SURVEY).use { form ->
            val screens = mapOf("marked_photo" to PhotoSingleCaptureActivity::class.java, "voice_note" to AudioCaptureViewActivity::class.java,
                "walkthrough" to VideoCaptureViewActivity::class.java, "nfc_tag" to NFCCaptureActivity::class.java,
                "safety_manual" to DocumentViewerActivity::class.java, "site_rules" to WebLinkActivity::class.java)
            for ((key, screen) in screens) {
                // The visible ImageButton that has a click listener and an icon is taken as the
                // field's capture button.
                allOf(fieldView(key), ImageButton::class.java).first { it.isShown && it.hasOnClickListeners() && it.drawable != null }.performClick()
                // The field key is the assertion message, so a failure names the field.
                form.onActivity { assertEquals(key, screen.name, shadowOf(it).nextStartedActivity.component?.className) }
            }
            // The permit field's button starts the system document picker rather than an app
            // screen.
            allOf(fieldView("permit"), android.widget.Button::class.java).first { it.isShown }.performClick()
            form.onActivity { assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(it).nextStartedActivity.action) }
        }
    }

    @Test
    fun repeatableSectionIsAddedAndRemoved() {
        openFromLibrary(CREW_TIMESHEET).use { form ->
            val section = GlobalState.getInstance().currentForm.getPage()[0].section[0]
            form.onActivity { a ->
                firstOf(a.findViewById(R.id.layoutFormActivity), FormSection::class.java)!!.findViewById<View>(R.id.btn_section_add).performClick()
            }
            ShadowLooper.idleMainLooper()
            assertEquals(1, (section.repeatingSections?.size ?: 0))
            // Each added copy has its own appended suffix, which is added to the keys of its
            // fields.
            val copyKey = section.repeatingSections!![0].appended
            assertTrue(views().contains("member_name$copyKey"))
            typeInto("member_name$copyKey", "Second member")
            assertEquals("Second member", formField("member_name$copyKey").value)
            form.onActivity { a ->
                val sections = mutableListOf<FormSection>()
                collect(a.findViewById(R.id.layoutFormActivity), sections)
                // collect walks the views in layout order, so the last FormSection is the copy
                // that was just added.
                sections.last().findViewById<View>(R.id.imgBtnSectionDelete).performClick()
            }
            ShadowLooper.idleMainLooper()
            // Confirms the deletion only if a dialog asks for it.
            if (ShadowDialog.getLatestDialog()?.isShowing == true) clickDialogButton(DialogInterface.BUTTON_POSITIVE)
            assertEquals(0, (section.repeatingSections?.size ?: 0))
            assertFalse(views().contains("member_name$copyKey"))
        }
    }

    /**
     * Depth-first walk of the view tree that collects every FormSection in layout order.
     */
    private fun collect(view: View, out: MutableList<FormSection>) {
        if (view is FormSection) out.add(view)
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), out)
    }

    @Test
    fun summaryListsTheFiredTriggerWithItsIncludedField() {
        openFromLibrary(SITE_INSPECTION).use { form ->
            navigate(form, R.id.menu_form_activity_item_next)
            firstOf(fieldView("needs_repair"), SwitchCompat::class.java)!!.performClick()
            typeInto("repair_notes", "Replace gasket")
            var summaryIntent: android.content.Intent? = null
            form.onActivity { summaryIntent = android.content.Intent(it, SummaryActivity::class.java) }
            // The intent is built inside onActivity so that the activity is its context; the
            // summary then runs as its own scenario.
            ActivityScenario.launch<SummaryActivity>(summaryIntent!!).use { summary ->
                summary.onActivity { a ->
                    val rv = a.findViewById<RecyclerView>(R.id.rvSummary)
                    // Only the fired trigger, needs_repair, is listed, with repair_notes as its
                    // one included field.
                    assertEquals(1, rv.adapter!!.itemCount)
                    val item = rv.findViewHolderForAdapterPosition(0)!!.itemView
                    assertEquals("Needs repair", item.findViewById<TextView>(R.id.txtFieldName).text.toString())
                    val included = item.findViewById<RecyclerView>(R.id.rvIncludeItems)
                    assertEquals(1, included.adapter!!.itemCount)
                    val includedRow = included.findViewHolderForAdapterPosition(0)!!.itemView
                    assertEquals("Repair notes", includedRow.findViewById<TextView>(R.id.txtIncludesFieldName).text.toString())
                    val value = firstOf(includedRow.findViewById(R.id.lytSummaryIncludeFieldValue), TextView::class.java)!!
                    assertEquals("Replace gasket", value.text.toString())
                    assertTrue(value.isShown && value.height > 0)
                }
            }
        }
    }

    @Test
    fun kioskModeLeavesOnlyWithTheAdminPassword() {
        // Kiosk mode and the kiosk form id are set before opening, so the form opens locked to
        // SITE_INSPECTION.
        GlobalState.getInstance().setKioskMode(true)
        GlobalState.getInstance().setKioskFormId(SITE_INSPECTION)
        openFromLibrary(SITE_INSPECTION).use { form ->
            form.onActivity { it.onBackPressed() }
            ShadowLooper.idleMainLooper()
            var dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<android.widget.EditText>(R.id.kioskPassword)!!.setText("wrong")
            clickDialogButton(DialogInterface.BUTTON_POSITIVE)
            // A wrong password gives the "Error" dialog and kiosk mode stays on; its positive
            // button reopens the password prompt.
            assertEquals("Error", dialogTitle())
            assertTrue(GlobalState.getInstance().isKioskMode)
            clickDialogButton(DialogInterface.BUTTON_POSITIVE) // RETRY
            dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // The admin password accepted here is the seeded user's password.
            dialog.findViewById<android.widget.EditText>(R.id.kioskPassword)!!.setText(StubServer.SEED_PASSWORD)
            clickDialogButton(DialogInterface.BUTTON_POSITIVE)
            assertFalse(GlobalState.getInstance().isKioskMode)
            // Leaving kiosk mode resets the kiosk form id to 0 and finishes the activity.
            assertEquals(0, GlobalState.getInstance().kioskFormId)
            form.onActivity { assertTrue(it.isFinishing) }
        }
    }

    @Test
    fun kioskClearFormRestartsWithAFreshInstanceOfTheKioskForm() {
        GlobalState.getInstance().setKioskMode(true)
        GlobalState.getInstance().setKioskFormId(SITE_INSPECTION)
        openFromLibrary(SITE_INSPECTION).use { form ->
            val firstId = GlobalState.getInstance().currentForm.submissionId
            typeInto("site_name", "North pump station")
            form.onActivity { a ->
                val menu = org.robolectric.fakes.RoboMenuItem(R.id.action_formclear)
                a.onOptionsItemSelected(menu)
                ShadowLooper.idleMainLooper()
                assertEquals("Clear Form", dialogTitle())
                clickDialogButton(DialogInterface.BUTTON_POSITIVE)
                assertTrue(a.isFinishing)
                // Clearing starts a new FormActivity and finishes the current one.
                assertEquals(FormActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
            }
            val fresh = GlobalState.getInstance().currentForm
            // The restarted form has a new submission id and an empty site_name.
            assertTrue(fresh.submissionId != firstId)
            assertEquals(SITE_INSPECTION, fresh.formId)
            assertTrue(fresh.getField("site_name").value.let { it == null || it == "" })
        }
    }

    @Test
    fun maskWithAFixedCountryCodeKeepsTheDigitsTypedKeyByKey() {
        openFromLibrary(SITE_INSPECTION).use { form ->
            navigate(form, R.id.menu_form_activity_item_next)
            // The mask is changed on the field model at run time, and the digits are appended one
            // at a time as key presses would be.
            formField("contact_phone").displayMask = "+1 (###) ###-####"
            val edit = firstOf(fieldView("contact_phone"), android.widget.EditText::class.java)!!
            edit.requestFocus()
            for (key in "5551234567") edit.append(key.toString())
            ShadowLooper.idleMainLooper()
            // The "+1" is fixed by the mask, so all ten typed digits fill the # slots and none is
            // lost to it.
            assertEquals("+1 (555) 123-4567", edit.text.toString())
            assertEquals("+1 (555) 123-4567", formField("contact_phone").value)
        }
    }
}
