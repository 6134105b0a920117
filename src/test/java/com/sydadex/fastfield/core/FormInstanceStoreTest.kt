/*
 * Checks that form instances saved on the device come back intact and sit in the right status
 * list. Each test logs in to a fresh stub server, syncs the form library, starts an instance of
 * library form 2001, fills it and saves it with a status. It then reads the instance back through
 * the status lists or by id. The status given to saveFormInstanceToLocalDb decides the list that
 * holds the row, and statusesOf confirms the row is in exactly one list. Every later lookup,
 * submission and media check is keyed on the submissionId the started instance carries.
 */
package com.sydadex.fastfield.core

import com.sydadex.fastfield.fieldmodels.FastFieldLocation
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient
import com.sydadex.fastfield.utility.Constants
import java.io.File
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.FormStatus
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.LibraryUtils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A library form filled in and saved as the form screen saves it (LibraryUtils), then read back
 * from the device's database the way the in-progress list and the form screen read it.
 */
@RunWith(RobolectricTestRunner::class)
class FormInstanceStoreTest {

    /**
     * A new server is started for each test in login and stopped in stopServer, so the submissions
     * and stored keys read later come only from the current test.
     */
    private lateinit var server: StubServer

    @Before
    fun login() {
        server = StubServer.start()
        // The production URL must point at the stub before authenticate, so the login and every
        // later call in the test reach the stub.
        GlobalState.getInstance().setProdUrl(server.baseUrl())
        // Passes an empty two-factor code, as a plain first login does.
        LibraryUtils().authenticate(StubServer.SEED_USER, StubServer.SEED_PASSWORD, "")
    }

    @After
    fun stopServer() = server.stop()

    /** The lists an instance is in (the device's database outlives a test, as it outlives a screen). */
    private fun statusesOf(instanceId: String) =
        FormStatus.values().filter { status -> LibraryUtils.retrieveFormInstancesByStatus(status, false).any { it.instanceId == instanceId } }

    @Test
    fun savedInstanceReloadsWithItsValuesAndMovesBetweenLists() {
        val utils = LibraryUtils(GlobalState.getInstance())
        // Zero is the success result of the library sync, and form 2001 is fetched from that
        // synced library on the next line.
        assertEquals(0, utils.syncAndReturnFormLibrary(null))
        val form = utils.retrieveLibraryForm(2001)
        LibraryUtils.startFormInstance(form, null)
        form.setFieldValue("site_name", "North Station")
        // The location picker's value as the capture screen hands it back in the form JSON.
        form.setFieldValue("site_location", FastFieldLocation(JSONObject(
            """{"latitude": 51.5, "longitude": -0.12, "horizontal_accuracy": 4.0, "formatted_address": "1 Main St", "isUserDefinedLocation": true}""")))
        utils.saveFormInstanceToLocalDb(form, FormStatus.IN_PROGRESS)

        // single fails if the save left no row, or two rows, for this instance id in the
        // in-progress list.
        val listed = LibraryUtils.retrieveFormInstancesByStatus(FormStatus.IN_PROGRESS, false).single { it.instanceId == form.submissionId }
        assertEquals(2001, listed.formId)

        // Reloads the saved form JSON by instance id, so the checks below see what was stored
        // rather than the in-memory form.
        val reloaded = LibraryUtils.retrieveFormInstanceForm(form.submissionId)
        assertEquals("North Station", reloaded.getField("site_name").value)
        val location = reloaded.getField("site_location").value as FastFieldLocation
        // The tolerance allows for the doubles going through a JSON round trip.
        assertEquals(51.5, location.latitude, 1e-9)
        assertEquals(-0.12, location.longitude, 1e-9)
        assertEquals("1 Main St", location.formattedAddress)
        assertTrue(location.isUserDefinedLocation)

        // Saving again updates the same instance: it moves to the sync queue, no copy is left.
        utils.saveFormInstanceToLocalDb(reloaded, FormStatus.SYNC)
        // A one-element list proves both halves at once: the row is now in the sync list, and it
        // is no longer in the in-progress list.
        assertEquals(listOf(FormStatus.SYNC), statusesOf(form.submissionId))
    }

    @Test
    fun savedInstanceIsSubmittedWithItsMedia() {
        val utils = LibraryUtils(GlobalState.getInstance())
        utils.syncAndReturnFormLibrary(null)
        val form = utils.retrieveLibraryForm(2001)
        LibraryUtils.startFormInstance(form, null)
        form.setFieldValue("site_name", "North Station")
        // The file is written into the instance's own media directory, where saveFormMedia below
        // picks it up by file name.
        File(form.mediaDirectory(), "photo1.jpg").writeBytes(byteArrayOf(1, 2, 3))
        utils.saveFormInstanceToLocalDb(form, FormStatus.SYNC)

        // As the sync and resubmit tasks send it: media first, then the data.
        val gs = GlobalState.getInstance()
        // A single set of upload auth params serves both the media upload and the data submission,
        // in that order.
        val auth = GatekeeperApiClient.getInstance().mediaAmazonUploadAuthParamsAll()
        utils.saveFormMedia(gs.currentAccountId, auth, form, "photo1.jpg", 1, 1)
        assertTrue(LibraryUtils.saveFormDataResult(auth, form, true, gs.currentAccountId, gs.currentUserId))

        // single holds only because the server is fresh for each test, so this test's submission
        // is the only one.
        val submission = server.submissions().single()
        assertEquals(form.submissionId, submission.get("submissionId").asString)
        assertEquals(2001, submission.get("formId").asInt)
        assertEquals("North Station", submission.getAsJsonObject("submission").get("site_name").asString)
        assertTrue(server.storedKeys("media").any { it.endsWith("photo1.jpg") })
        // A successful submission moves the row from the sync list to the submitted list.
        assertEquals(listOf(FormStatus.SUBMITTED), statusesOf(form.submissionId))
        // Reads with a default of 0, so the value 1 shows the counter was written once by this
        // submission.
        assertEquals(1, gs.sharedPreferences.getInt(Constants.TOTAL_SUBMISSIONS_KEY, 0))
    }

    @Test
    fun submittedFormIsCopiedForEditingWithOrWithoutItsMedia() {
        val utils = LibraryUtils(GlobalState.getInstance())
        utils.syncAndReturnFormLibrary(null)
        val form = utils.retrieveLibraryForm(2001)
        LibraryUtils.startFormInstance(form, null)
        form.setFieldValue("site_name", "North Station")
        File(form.mediaDirectory(), "photo1.jpg").writeBytes(byteArrayOf(1, 2, 3))
        utils.saveFormInstanceToLocalDb(form, FormStatus.SUBMITTED)
        val submitted = LibraryUtils.retrieveFormInstancesByStatus(FormStatus.SUBMITTED, false).single { it.instanceId == form.submissionId }
        // The device database outlives a test, so the ids already in progress are noted first and
        // only the two new copies are counted below.
        val before = LibraryUtils.retrieveFormInstancesByStatus(FormStatus.IN_PROGRESS, false).map { it.instanceId }.toSet()

        // The submitted list's "copy & edit", with media and then without.
        LibraryUtils.copySubmittedForm(submitted, true, null, null)
        LibraryUtils.copySubmittedForm(submitted, false, null, null)

        val copies = LibraryUtils.retrieveFormInstancesByStatus(FormStatus.IN_PROGRESS, false).filter { it.instanceId !in before }
        assertEquals(2, copies.size)
        val forms = copies.map { LibraryUtils.retrieveFormInstanceForm(it.instanceId) }
        forms.forEach {
            assertEquals(2001, it.formId)
            assertEquals("North Station", it.getField("site_name").value)
        }
        // Sorting descending makes the check independent of the order in which the list returns
        // the copies: one copy has the photo and the other has none.
        assertEquals(listOf(true, false), forms.map { File(it.mediaDirectory(), "photo1.jpg").exists() }.sortedDescending())
        // Copying leaves the source instance where it was, in the submitted list only.
        assertEquals(listOf(FormStatus.SUBMITTED), statusesOf(form.submissionId))
    }
}
