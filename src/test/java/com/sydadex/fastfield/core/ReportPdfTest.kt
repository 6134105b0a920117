/*
 * Submits one form in setup through the same calls the sync task uses. Then one test checks that
 * the submitted form's PDF report is downloaded and opened, and another checks how the offline PDF
 * mapper writes a date. The download runs on a background task, so the test pumps the main looper
 * until the file viewer is started or ten seconds pass. It then checks that the file the viewer is
 * given is a PDF stored at the path the report lookup returns.
 */
package com.sydadex.fastfield.core

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.FileViewActivity
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.Constants
import com.sydadex.fastfield.utility.FormStatus
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.LibraryUtils
import com.sydadex.fastfield.utility.OfflinePdfFieldMapper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The PDF report of a submitted form: downloaded from the server the way the submitted list does
 * when no local copy exists (LibraryUtils.DownloadAndViewPDFTask), then handed to the file viewer.
 */
@RunWith(RobolectricTestRunner::class)
class ReportPdfTest {

    private lateinit var server: StubServer
    /**
     * Set in submitAForm and used by the tests to reload the submitted instance.
     */
    private lateinit var instanceId: String
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun submitAForm() {
        server = StubServer.start()
        GlobalState.getInstance().setProdUrl(server.baseUrl())
        LibraryUtils().authenticate(StubServer.SEED_USER, StubServer.SEED_PASSWORD, "")
        val utils = LibraryUtils(app)
        utils.syncAndReturnFormLibrary(null)
        val form = utils.retrieveLibraryForm(2001)
        LibraryUtils.startFormInstance(form, null)
        form.setFieldValue("site_name", "North Station")
        utils.saveFormInstanceToLocalDb(form, FormStatus.SYNC)
        val gs = GlobalState.getInstance()
        val auth = GatekeeperApiClient.getInstance().mediaAmazonUploadAuthParamsAll()
        // Setup fails right here if the submission does not succeed, since the report test needs a
        // submitted form.
        assertTrue(LibraryUtils.saveFormDataResult(auth, form, true, gs.currentAccountId, gs.currentUserId))
        instanceId = form.submissionId
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun submittedFormReportIsDownloadedAndOpened() {
        // Reloads the instance from the database, as the submitted list hands it to the task.
        val submitted = LibraryUtils.retrieveFormInstanceForm(instanceId)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        LibraryUtils.DownloadAndViewPDFTask(activity, null).execute(submitted)
        var started: Intent? = null
        // Ten-second limit. After it, started stays null and the !! below fails the test.
        val end = System.currentTimeMillis() + 10_000
        while (started == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            // Runs whatever the task posted to the main thread, which is where the viewer activity
            // gets started.
            ShadowLooper.idleMainLooper()
            started = shadowOf(app).nextStartedActivity
        }

        assertEquals(FileViewActivity::class.java.name, started!!.component!!.className)
        val path = started.getStringExtra(Constants.FILE_DIRECTORY_PATH_KEY)!!
        // The viewer's path equals the one getPdfReportFilePathIfExists finds, so the downloaded
        // file is kept where a later open looks for a local copy.
        assertEquals(path, LibraryUtils.getPdfReportFilePathIfExists(submitted))
        // Reads the first five bytes and checks for the PDF header.
        assertTrue(String(File(path).readBytes().copyOf(5)).startsWith("%PDF"))
    }

    @Test
    fun offlineReportDateKeepsAMonthFirstAccountFormat() {
        // 3 April under the account's MM/dd/yyyy is written as entered, not with day and month swapped.
        assertEquals("04/03/2024", OfflinePdfFieldMapper.formatDateValue("04/03/2024", false, false, "MM/dd/yyyy"))
    }
}
