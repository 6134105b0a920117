package com.sydadex.fastfield.store

import android.content.Intent
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import com.sydadex.fastfield.PDFReportActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.ReportDefaultActivity
import com.sydadex.fastfield.fieldmodels.Form
import com.sydadex.fastfield.utility.LibraryUtils
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.widget.TextView
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** A form's PDF report (kept in its media folder) opened in the inline viewer or an outside one. */
@RunWith(RobolectricTestRunner::class)
class ReportScreensTest {

    /** FileProvider keeps its paths per authority for the process; a new test has a new files folder. */
    @Before
    fun forgetFileProviderPaths() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun reportFile(): File {
        val form = Form(JSONObject().put("formId", SITE_INSPECTION).put("formName", "Site Inspection").put("version", 3)
            .put("submissionId", "report-1").put("page", JSONArray()))
        return File(LibraryUtils.getPdfReportFilePath(form)).apply { parentFile!!.mkdirs(); writeBytes("%PDF-1.4\n%%EOF\n".toByteArray()) }
    }

    /** (Robolectric cannot render a PDF: PdfRenderer fails on its file descriptor, so only the missing-file path runs here.) */
    @Test
    fun inlineViewerSaysWhenTheReportIsGone() {
        val pdf = reportFile().apply { delete() }
        ActivityScenario.launch<ReportDefaultActivity>(Intent(app, ReportDefaultActivity::class.java).putExtra("pdfFilePath", pdf.path)).use { s ->
            ShadowLooper.idleMainLooper()
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            assertTrue(dialog.findViewById<TextView>(android.R.id.message).text.startsWith("Error opening PDF report."))
            s.onActivity { assertFalse(it.isFinishing) }
        }
    }

    @Test
    fun outsideViewerGetsThePdfOrTheUserIsToldThereIsNone() {
        val pdf = reportFile()
        val intent = Intent(app, PDFReportActivity::class.java).putExtra("pdfFilePath", pdf.path)
        ActivityScenario.launch<PDFReportActivity>(intent).use {
            val view = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals("application/pdf", view.type)
            assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
        // No PDF viewer installed.
        shadowOf(app).checkActivities(true)
        ActivityScenario.launch<PDFReportActivity>(intent).use {
            ShadowLooper.idleMainLooper()
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            assertEquals(app.getString(R.string.pdf_viewer_unavailable_msg), dialog.findViewById<TextView>(android.R.id.message).text.toString())
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }
}
