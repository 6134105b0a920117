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

    private lateinit var server: StubServer

    @Before
    fun login() {
        server = StubServer.start()
        GlobalState.getInstance().setProdUrl(server.baseUrl())
        LibraryUtils().authenticate(StubServer.SEED_USER, StubServer.SEED_PASSWORD, "")
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun savedInstanceReloadsWithItsValuesAndMovesBetweenLists() {
        val utils = LibraryUtils(GlobalState.getInstance())
        assertEquals(0, utils.syncAndReturnFormLibrary(null))
        val form = utils.retrieveLibraryForm(2001)
        LibraryUtils.startFormInstance(form, null)
        form.setFieldValue("site_name", "North Station")
        // The location picker's value as the capture screen hands it back in the form JSON.
        form.setFieldValue("site_location", FastFieldLocation(JSONObject(
            """{"latitude": 51.5, "longitude": -0.12, "horizontal_accuracy": 4.0, "formatted_address": "1 Main St", "isUserDefinedLocation": true}""")))
        utils.saveFormInstanceToLocalDb(form, FormStatus.IN_PROGRESS)

        val inProgress = LibraryUtils.retrieveFormInstancesByStatus(FormStatus.IN_PROGRESS, false)
        assertEquals(1, inProgress.size)
        assertEquals(form.submissionId, inProgress[0].instanceId)
        assertEquals(2001, inProgress[0].formId)

        val reloaded = LibraryUtils.retrieveFormInstanceForm(form.submissionId)
        assertEquals("North Station", reloaded.getField("site_name").value)
        val location = reloaded.getField("site_location").value as FastFieldLocation
        assertEquals(51.5, location.latitude, 1e-9)
        assertEquals(-0.12, location.longitude, 1e-9)
        assertEquals("1 Main St", location.formattedAddress)
        assertTrue(location.isUserDefinedLocation)

        // Saving again updates the same instance: it moves to the sync queue, no copy is left.
        utils.saveFormInstanceToLocalDb(reloaded, FormStatus.SYNC)
        assertEquals(0, LibraryUtils.retrieveFormInstancesByStatus(FormStatus.IN_PROGRESS, false).size)
        assertEquals(listOf(form.submissionId), LibraryUtils.retrieveFormInstancesByStatus(FormStatus.SYNC, false).map { it.instanceId })
    }

    @Test
    fun savedInstanceIsSubmittedWithItsMedia() {
        val utils = LibraryUtils(GlobalState.getInstance())
        utils.syncAndReturnFormLibrary(null)
        val form = utils.retrieveLibraryForm(2001)
        LibraryUtils.startFormInstance(form, null)
        form.setFieldValue("site_name", "North Station")
        File(form.mediaDirectory(), "photo1.jpg").writeBytes(byteArrayOf(1, 2, 3))
        utils.saveFormInstanceToLocalDb(form, FormStatus.SYNC)

        // As the sync and resubmit tasks send it: media first, then the data.
        val gs = GlobalState.getInstance()
        val auth = GatekeeperApiClient.getInstance().mediaAmazonUploadAuthParamsAll()
        utils.saveFormMedia(gs.currentAccountId, auth, form, "photo1.jpg", 1, 1)
        assertTrue(LibraryUtils.saveFormDataResult(auth, form, true, gs.currentAccountId, gs.currentUserId))

        val submission = server.submissions().single()
        assertEquals(form.submissionId, submission.get("submissionId").asString)
        assertEquals(2001, submission.get("formId").asInt)
        assertEquals("North Station", submission.getAsJsonObject("submission").get("site_name").asString)
        assertTrue(server.storedKeys("media").any { it.endsWith("photo1.jpg") })
        assertEquals(listOf(form.submissionId), LibraryUtils.retrieveFormInstancesByStatus(FormStatus.SUBMITTED, false).map { it.instanceId })
        assertEquals(1, gs.sharedPreferences.getInt(Constants.TOTAL_SUBMISSIONS_KEY, 0))
    }
}
