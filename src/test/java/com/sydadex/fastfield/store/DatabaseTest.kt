/*
 * Checks that on a fresh install the starter database file serves both Room and DBAdapter,
 * whichever of them opens first. Each test begins with freshInstall, sets the current user and
 * account in GlobalState, and opens the two stores in its own order. Both tests run the same
 * DBAdapter checks.
 */
package com.sydadex.fastfield.store

import com.sydadex.fastfield.data.DBAdapter
import com.sydadex.fastfield.data.room.AppDatabase
import com.sydadex.fastfield.fieldmodels.Form
import com.sydadex.fastfield.utility.DispatchMediaStore
import com.sydadex.fastfield.utility.FormStatus
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.Utilities
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The local database on a fresh install: the starter file serves Room and DBAdapter together. */
@RunWith(RobolectricTestRunner::class)
class DatabaseTest {

    @Before
    fun start() = freshInstall()

    /**
     * A persisted user logs in with the right password only, and a saved form is counted under its
     * status. The count of exactly 1 holds only because each test starts with no earlier forms.
     */
    private fun dbAdapterWorks() {
        val db = DBAdapter()
        assertTrue(db.userPersist(501, 1001, "field.user@sample.test", "FieldPass#1", "Fiona", "Fielding", "acc-guid", "user-guid"))
        assertNotNull(db.userLogin("field.user@sample.test", "FieldPass#1"))
        assertNull(db.userLogin("field.user@sample.test", "wrong"))
        val form = Form(JSONObject().put("formId", SITE_INSPECTION).put("formName", "Site Inspection").put("version", 3)
            .put("submissionId", "db-1").put("page", JSONArray()))
        assertTrue(db.formInstanceAdd(form, FormStatus.SYNC, 1001, 501))
        assertEquals(1L, db.formInstanceCountByStatus(FormStatus.SYNC))
    }

    @Test
    fun dbAdapterFirstCopiesTheStarterAndRoomSharesIt() {
        GlobalState.getInstance().setCurrentUserId(501); GlobalState.getInstance().setCurrentAccountId(1001)
        dbAdapterWorks()
        // Room is opened after DBAdapter created the database. Querying its tables shows Room can
        // use that file.
        val room = AppDatabase.getDatabase(app)
        assertTrue(room.assetEventDao().getUnsyncedEvents().isEmpty())
        // Through DispatchMediaStore, dispatch 1 has 0 missing media on a new database.
        assertEquals(0, DispatchMediaStore.missingCount(1))
    }

    @Test
    fun roomFirstStillGetsTheStarterTables() {
        GlobalState.getInstance().setCurrentUserId(501); GlobalState.getInstance().setCurrentAccountId(1001)
        // The dispatch media store opens Room before any DBAdapter, as on a first dispatch sync.
        assertEquals(0, DispatchMediaStore.missingCount(1))
        // DBAdapter, opened after Room, must still find its user and form tables.
        dbAdapterWorks()
    }
}
