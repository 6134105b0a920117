/*
 * Exercises the Compose screens DataTableListPickerActivity and DataTableRecordEditActivity
 * against a stub whose data tables are synced in setUp. A form with a single data-table list field
 * keyed asset, bound to the assets table, is set as GlobalState's current form before each test.
 * The tests cover picking a record from a form opened from the library, adding, editing, a
 * duplicate lookup key, and adding offline then syncing. Screens are started as Robolectric
 * records them and launched with ActivityScenario, and the empty compose rule finds whatever
 * Compose content they show.
 */
package com.sydadex.fastfield.datatables

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.DataTableListPickerActivity
import com.sydadex.fastfield.DataTableRecordEditActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.fieldmodels.DataSource
import com.sydadex.fastfield.fieldmodels.Form
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.Constants
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.form.fieldView
import com.sydadex.fastfield.form.firstOf
import com.sydadex.fastfield.form.openFromLibrary
import android.widget.ImageButton
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A form's data-table list field: picking a record, and adding one that goes to the portal. */
@RunWith(RobolectricTestRunner::class)
class DataTablePickerTest {

    /**
     * Launches no activity of its own; each test starts its screens through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: StubServer
    private lateinit var form: Form
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * The pick test expects the record shown as Booster pump to store PMP-002 as the field's
     * value.
     */
    private val formJson = """
        {"formId": 2003, "formName": "Asset Check-in", "version": 2, "page": [{"pageName": "Asset", "section": [
          {"sectionKey": "sec_asset", "sectionHeader": "Asset", "field": [
            {"fieldType": "LookupListPicker", "fieldKey": "asset", "fieldName": "Asset", "datasourceType": "DataTable",
             "lookupListId": "$ASSETS_TABLE", "nameColumn": "col_b", "valueColumn": "col_a"}]}]}]}"""

    @Before
    fun setUp() {
        server = StubServer.start()
        logIn(server)
        syncDataTables()
        form = Form(JSONObject(formJson))
        // Set after the tables are synced, so the picker and edit screens start with this form
        // current.
        GlobalState.getInstance().currentForm = form
    }

    @After
    fun tearDown() {
        // The offline flag is a process-wide setting; it is reset so the offline test does not
        // carry over.
        GlobalState.getInstance().setWorkOffline(false)
        server.stop()
    }

    /** As fields/ListPicker starts it. */
    private fun pickerIntent() = Intent(app, DataTableListPickerActivity::class.java)
        .putExtra("fieldKey", "asset")
        .putExtra("currentSectionKey", form.page[0].section[0].guid)

    @Test
    fun pickingARecordOnTheSeededFormSetsTheFieldAndItsSectionMetadata() {
        // Granted before the form screen is opened.
        shadowOf(app).grantPermissions(android.Manifest.permission.HIDE_OVERLAY_WINDOWS)
        openFromLibrary(2003 /* Asset check-in */).use { formScreen ->
            firstOf(fieldView("asset"), ImageButton::class.java)!!.performClick()
            lateinit var picker: Intent
            // The list picker is recorded by Robolectric rather than launched; the test launches
            // it from the captured intent.
            formScreen.onActivity { picker = shadowOf(it).nextStartedActivityForResult.intent }
            ActivityScenario.launchActivityForResult<DataTableListPickerActivity>(picker).use { scenario ->
                assertTrue(waitFor { compose.onAllNodesWithTextCount("Booster pump") > 0 })
                compose.onNodeWithText("Booster pump").performClick()
                compose.waitForIdle()
                // The picker reports its pick with this request-code constant as the result code.
                assertEquals(Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE, scenario.result.resultCode)
            }
        }
        // Read again from GlobalState, shadowing the property set in setUp, so the check sees
        // whatever form the picker wrote into.
        val form = GlobalState.getInstance().currentForm
        @Suppress("UNCHECKED_CAST")
        val value = form.getField("asset").value as List<DataSource>
        assertEquals(listOf("PMP-002"), value.map { it.value })
        val meta = form.page[0].section[0].fieldsMetaData["asset"]?.dataTableMeta
        assertNotNull(meta)
        // The section metadata records the picked record's id, not its value.
        assertEquals("a0000000-0000-4000-8000-000000000002", meta!!.selectedItems[0].itemId)
    }

    @Test
    fun addingARecordStoresItAndSendsItToThePortal() {
        ActivityScenario.launchActivityForResult<DataTableListPickerActivity>(pickerIntent()).use {
            // Waits up to ten seconds for the synced records to be listed.
            compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("Booster pump") > 0 }
            // The add button's label is the add_new string, a space, then Asset.
            compose.onNodeWithText(app.getString(R.string.add_new) + " Asset").performClick()
        }
        // Started with startActivity from the picker, so it is taken from the application's
        // shadow.
        val edit = shadowOf(app).nextStartedActivity
        assertEquals(DataTableRecordEditActivity::class.java.name, edit.component?.className)
        ActivityScenario.launchActivityForResult<DataTableRecordEditActivity>(edit).use { scenario ->
            compose.onNodeWithText("Asset Tag *").performTextInput("CMP-900")
            compose.onNodeWithText("Description").performTextInput("Air compressor")
            compose.onNodeWithText(app.getString(R.string.save)).performClick()
            assertTrue(waitFor { server.dataTableItems(ASSETS_TABLE).any { it.getAsJsonObject("data").get("A")?.asString == "CMP-900" } })
            // Not asserted; this only waits for the screen to close before reading its result.
            waitFor { scenario.state == androidx.lifecycle.Lifecycle.State.DESTROYED }
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
            val recordId = scenario.result.resultData.getStringExtra("dataTableRecordId")
            // The returned id finds the new record in the device database, with its description.
            val stored = com.sydadex.fastfield.data.DBAdapter().dataTablesGetListRecord(ASSETS_TABLE, recordId)
            assertEquals("Air compressor", stored.data["B"])
        }
        // single also proves the record was sent exactly once.
        val sent = server.dataTableItems(ASSETS_TABLE).single { it.getAsJsonObject("data").get("A")?.asString == "CMP-900" }
        assertEquals("Air compressor", sent.getAsJsonObject("data").get("B").asString)
    }

    @Test
    fun theBottomBarShowsTheClearSelectionItem() {
        ActivityScenario.launchActivityForResult<DataTableListPickerActivity>(pickerIntent()).use {
            compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("Booster pump") > 0 }
            compose.onNodeWithText(app.getString(R.string.clear_selection)).assertExists()
        }
    }

    @Test
    fun editingARecordSendsTheChangeToThePortal() {
        // The seeded Booster pump record from the device store; its id makes this an edit.
        val pump = com.sydadex.fastfield.DataTableRecordStore.getRecord(ASSETS_TABLE, "a0000000-0000-4000-8000-000000000002")!!
        // As the list's edit action starts it.
        val edit = Intent(app, DataTableRecordEditActivity::class.java)
            .putExtra("fieldKey", "asset").putExtra("dataTableRecordId", pump.id).putExtra("buttonAlias", "Asset")
        ActivityScenario.launchActivityForResult<DataTableRecordEditActivity>(edit).use { scenario ->
            compose.onNodeWithText("Booster pump").performTextReplacement("Backup booster pump")
            compose.onNodeWithText(app.getString(R.string.save)).performClick()
            assertTrue(waitFor { server.requestLog().contains("PUT /fffapi/datatables/$ASSETS_TABLE/items") })
            compose.waitForIdle()
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        }
        val sent = server.dataTableItems(ASSETS_TABLE).single { it.get("id").asString == "a0000000-0000-4000-8000-000000000002" }
        assertEquals("Backup booster pump", sent.getAsJsonObject("data").get("B").asString)
        // The unedited asset tag is sent unchanged alongside the new description.
        assertEquals("PMP-002", sent.getAsJsonObject("data").get("A").asString)
    }

    @Test
    fun aRecordWhoseLookupKeyIsTakenIsRefusedWithTheDuplicateAlert() {
        val edit = Intent(app, DataTableRecordEditActivity::class.java)
            .putExtra("fieldKey", "asset").putExtra("dataTableRecordId", null as String?).putExtra("buttonAlias", "Asset")
        ActivityScenario.launchActivityForResult<DataTableRecordEditActivity>(edit).use {
            // PMP-001 is already the asset tag of a seeded record.
            compose.onNodeWithText("Asset Tag *").performTextInput("PMP-001")
            compose.onNodeWithText(app.getString(R.string.save)).performClick()
            assertTrue(waitFor { compose.onAllNodesWithTextCount(app.getString(R.string.data_table_record_duplicate_title)) > 0 })
        }
        // Still one record with that tag: the duplicate was not sent.
        assertEquals(1, server.dataTableItems(ASSETS_TABLE).count { it.getAsJsonObject("data").get("A")?.asString == "PMP-001" })
    }

    @Test
    fun aRecordAddedOfflineIsKeptOnTheDeviceAndSentByTheNextSync() {
        GlobalState.getInstance().setWorkOffline(true)
        val edit = Intent(app, DataTableRecordEditActivity::class.java)
            .putExtra("fieldKey", "asset").putExtra("dataTableRecordId", null as String?).putExtra("buttonAlias", "Asset")
        lateinit var recordId: String
        ActivityScenario.launchActivityForResult<DataTableRecordEditActivity>(edit).use { scenario ->
            compose.onNodeWithText("Asset Tag *").performTextInput("HOS-512")
            compose.onNodeWithText(app.getString(R.string.save)).performClick()
            compose.waitForIdle()
            // The save succeeds offline and returns the new record's local id.
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
            recordId = scenario.result.resultData.getStringExtra("dataTableRecordId")!!
        }
        val db = com.sydadex.fastfield.data.DBAdapter()
        assertEquals("HOS-512", db.dataTablesGetListRecord(ASSETS_TABLE, recordId).data["A"])
        // The table definition is flagged as having local changes to send.
        assertTrue(db.dataTableGetDefinition(ASSETS_TABLE).hasLocalUpdates)
        assertTrue(server.dataTableItems(ASSETS_TABLE).none { it.getAsJsonObject("data").get("A")?.asString == "HOS-512" })

        GlobalState.getInstance().setWorkOffline(false)
        // The next sync with the portal sends the kept record.
        syncDataTables()
        val sent = server.dataTableItems(ASSETS_TABLE).single { it.getAsJsonObject("data").get("A")?.asString == "HOS-512" }
        // The local record now holds the id the portal gave it.
        assertEquals(sent.get("id").asString, db.dataTablesGetListRecord(ASSETS_TABLE, recordId).remoteId)
    }

    /**
     * Returns a count instead of asserting, so polling loops can see zero without onNodeWithText
     * throwing.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
}
