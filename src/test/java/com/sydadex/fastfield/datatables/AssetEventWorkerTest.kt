/*
 * Drives AssetEventWorker.doWork directly with hand-built WorkerParameters against a StubServer
 * that is started and logged into before each test. Each test builds events through enqueue, which
 * serializes an event into the worker's input and asserts the Result, then checks what the stub
 * received and what AssetTrackingRepository still holds. Offline mode in the GlobalState singleton
 * is switched between calls, so the order of calls matters: an event kept while offline is
 * expected to go out in the batch with the next event sent online. Tests that leave events on the
 * device run inside leavingNoEvents.
 */
package com.sydadex.fastfield.datatables

import android.app.Application
import android.location.Location
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import kotlinx.coroutines.Dispatchers
import java.util.UUID
import java.util.concurrent.Executor
import androidx.work.Data
import com.sydadex.fastfield.data.AssetTrackingRepository
import com.sydadex.fastfield.data.DBAdapter
import com.sydadex.fastfield.data.room.AppDatabase
import com.sydadex.fastfield.fieldmodels.Form
import com.sydadex.fastfield.model.assettracker.AssetEvent
import com.sydadex.fastfield.model.assettracker.AssetEventType
import com.sydadex.fastfield.model.assettracker.AssetLocation
import com.sydadex.fastfield.model.assettracker.AssetType
import com.sydadex.fastfield.model.assettracker.FormActionType
import com.sydadex.fastfield.model.assettracker.FormInformation
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.AssetTrackingUtils
import com.sydadex.fastfield.utility.FormStatus
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.workmanager.AssetEventWorker
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Check-in and check-out as the main menu's buttons queue them: through the worker, kept while offline, re-sent once online. */
@RunWith(RobolectricTestRunner::class)
class AssetEventWorkerTest {

    /**
     * A new stub is started for every test; the tests that stop it early still leave tearDown's
     * stop call to run.
     */
    private lateinit var server: StubServer
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // logIn is given the running server, so the stub must be started first.
        server = StubServer.start()
        logIn(server)
    }

    @After
    fun tearDown() {
        // The offline flag lives in a process-wide singleton, so it is reset here or an offline
        // test would leave the next test offline.
        GlobalState.getInstance().setWorkOffline(false)
        server.stop()
    }

    /**
     * LibraryListActivity.doAssetTrackingUserEvent: the event as JSON in the worker's input. The
     * worker runs as WorkManager runs it (work-testing is not on the class path).
     */
    private fun enqueue(type: AssetEventType, correlating: AssetEvent?, lat: Double = 47.61,
                        expected: ListenableWorker.Result = ListenableWorker.Result.success(), form: FormInformation? = null): AssetEvent {
        // Only the latitude varies between calls; 95.0 is past the 90-degree limit for a latitude,
        // which is how the refusal tests make the portal answer 400.
        val location = Location("gps").apply { latitude = lat; longitude = -122.33; accuracy = 5f }
        // The correlating event, when given, links the new event to it, as the check-out and
        // form-submitted cases rely on.
        val event = AssetTrackingUtils.createAssetEvent(type, AssetType.USER, AssetLocation.fromAndroidLocation(location), form, correlating, null)!!
        // The worker reads this string from the input Data under the key "assetEventJson".
        val json = GlobalState.getInstance().moshi.adapter(AssetEvent::class.java).toJson(event)
        // Runs each task at once on the calling thread, so nothing scheduled through these
        // parameters waits on a background thread.
        val direct = Executor { it.run() }
        // The arguments are a random work id, the input data, no tags, default runtime extras, run
        // attempt 1 and generation 0, with the direct executor doubling as task executor; the two
        // trailing lambdas answer progress and foreground updates with futures that are never
        // completed.
        val params = WorkerParameters(UUID.randomUUID(), Data.Builder().putString("assetEventJson", json).build(), emptyList(),
            WorkerParameters.RuntimeExtras(), 1, 0, direct, Dispatchers.Default, WorkManagerTaskExecutor(direct), object : WorkerFactory() {
                // The worker is built directly below, so this factory returns no worker.
                override fun createWorker(appContext: android.content.Context, workerClassName: String, workerParameters: WorkerParameters) = null
            }, { _, _, _ -> SettableFuture.create<Void>() }, { _, _, _ -> SettableFuture.create<Void>() })
        // doWork suspends, hence runBlocking; Result.success() compares equal only to a success
        // with empty output data, so the worker must return no output for the default expectation
        // to hold.
        assertEquals(expected, runBlocking { AssetEventWorker(app, params).doWork() })
        // Returned so callers can correlate later events to it and compare guids.
        return event
    }

    @Test
    fun checkInOfflineIsKeptAndSentWithTheCheckOut() {
        val repo = AssetTrackingRepository.getInstance(app)
        GlobalState.getInstance().setWorkOffline(true)
        val checkIn = enqueue(AssetEventType.CHECK_IN, null)
        // Exactly one event, the check-in, is waiting to be sent.
        assertEquals(listOf(checkIn.eventGuid), runBlocking { repo.getUnsyncedEvents() }.map { it.eventGuid })
        assertTrue(server.assetEvents().isEmpty())

        GlobalState.getInstance().setWorkOffline(false)
        // Correlated to the check-in, so both events carry the same correlation id (checked
        // below).
        val checkOut = enqueue(AssetEventType.CHECK_OUT, checkIn)
        val sent = server.assetEvents()
        // The kept check-in goes out before the check-out, in that order.
        assertEquals(listOf(checkIn.eventGuid.toString(), checkOut.eventGuid.toString()), sent.map { it.get("eventGuid").asString })
        assertEquals(listOf("CheckIn", "CheckOut"), sent.map { it.get("eventType").asString })
        assertEquals(sent[0].get("eventCorrelationId"), sent[1].get("eventCorrelationId"))
        assertTrue(server.requestLog().contains("POST /fffapi/locations/user-events/batch"))
        // Both events are marked synced after the batch succeeds.
        assertTrue(runBlocking { repo.getUnsyncedEvents() }.isEmpty())
        // The main menu shows the user as checked out.
        assertEquals(checkOut.eventGuid, runBlocking { repo.getMostRecentCheckInOutEvent(checkIn.userGuid.toString()) }?.eventGuid)
    }

    @Test
    fun anEventThePortalRefusesFailsTheWorkAndIsNotKeptForResending() {
        val repo = AssetTrackingRepository.getInstance(app)
        // A location outside the valid range: the portal answers 400.
        enqueue(AssetEventType.CHECK_IN, null, lat = 95.0, expected = ListenableWorker.Result.failure())
        // Nothing is recorded by the stub, and the repository keeps nothing to retry.
        assertTrue(server.assetEvents().isEmpty())
        assertTrue(runBlocking { repo.getUnsyncedEvents() }.isEmpty())
    }

    /** The Room database outlives a test in this JVM: events a test leaves unsent are removed after it. */
    private fun leavingNoEvents(block: () -> Unit) = try { block() } finally { AppDatabase.getDatabase(app).clearAllTables() }

    @Test
    fun anEventSentWhileThePortalCannotBeReachedIsKeptForResending() = leavingNoEvents {
        val repo = AssetTrackingRepository.getInstance(app)
        // The device is online but the portal does not answer.
        server.stop()
        // The default expectation is success: an unreachable portal still ends the work
        // successfully, with the event left unsynced.
        val checkIn = enqueue(AssetEventType.CHECK_IN, null)
        assertEquals(listOf(checkIn.eventGuid), runBlocking { repo.getUnsyncedEvents() }.map { it.eventGuid })
    }

    @Test
    fun anEventTheBatchRefusesIsMarkedUnprocessableNotSynced() = leavingNoEvents {
        val repo = AssetTrackingRepository.getInstance(app)
        GlobalState.getInstance().setWorkOffline(true)
        // Kept offline; once sent in the batch, the portal refuses its location with 400 inside the 207.
        val refused = enqueue(AssetEventType.CHECK_IN, null, lat = 95.0)
        GlobalState.getInstance().setWorkOffline(false)
        // Sending online also flushes the kept check-in, which goes in the same batch.
        enqueue(AssetEventType.CHECK_OUT, refused)
        assertTrue(server.assetEvents().none { it.get("eventGuid").asString == refused.eventGuid.toString() })
        // The refused event moves to the unprocessable list instead of staying unsynced.
        assertEquals(listOf(refused.eventGuid), runBlocking { repo.getUnprocessableEvents() }.map { it.eventGuid })
    }

    @Test
    fun cleanupAfterASubmittedFormKeepsItsEventNotSentYet() = leavingNoEvents {
        val repo = AssetTrackingRepository.getInstance(app)
        // Shared by the stored form instance and every FormInformation below, which ties the
        // events to that submission.
        val submissionId = UUID.randomUUID()
        val form = Form(JSONObject().put("formId", 7).put("formName", "Site Inspection").put("version", 3)
            .put("submissionId", submissionId.toString()).put("page", JSONArray()))
        // The form is stored as SUBMITTED before any event refers to it.
        assertTrue(DBAdapter().formInstanceAdd(form, FormStatus.SUBMITTED, 1001, 501))
        // Id 7, name and version 3 match the form JSON above; only the action differs between the
        // two events.
        fun info(action: FormActionType) = FormInformation(null, 7, "Site Inspection", action, submissionId, null, null, 3)
        // Started online: sent, and linked to the form.
        val started = enqueue(AssetEventType.FORM_ACTION, null, form = info(FormActionType.STARTED))
        // Submitted offline: kept on the device under the same correlation id.
        GlobalState.getInstance().setWorkOffline(true)
        val submitted = enqueue(AssetEventType.FORM_ACTION, started, form = info(FormActionType.SUBMITTED))
        // Correlating to the started event copies its correlation id.
        assertEquals(started.eventCorrelationId, submitted.eventCorrelationId)

        // The submitted event is still unsynced, so the cleanup must leave it: it is the only
        // unsynced event afterwards.
        runBlocking { repo.cleanupOldSyncedEvents() }
        assertEquals(listOf(submitted.eventGuid), runBlocking { repo.getUnsyncedEvents() }.map { it.eventGuid })
    }
}
