/*
 * Checks that a form's PDF is downloaded from StubServer and passed, through FileViewActivity, to
 * a device viewer as a content URI with read permission. It checks that a web link loads with an
 * http scheme and that closing it cancels. It also checks that a .docx is refused with a dialog
 * that finishes the screen, and that a link to a PNG is shown as an img tag in loaded HTML. The
 * document tests put a form with a DocumentViewer field in GlobalState before launching the viewer
 * screen.
 */
package com.sydadex.fastfield.capture

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.DocumentViewerActivity
import com.sydadex.fastfield.FileViewActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.WebLinkActivity
import com.sydadex.fastfield.stubserver.StubServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** J24/J25: a form's document is fetched from the server and handed to the device's viewer; J26: a web link opens in the link screen. */
@RunWith(RobolectricTestRunner::class)
class DocumentAndLinkTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun documentIsDownloadedAndOpenedInAViewer() {
        val server = StubServer.start()
        try {
            logIn(server)
            // A few bytes starting with a PDF header are enough, since the test only compares the
            // bytes and checks the MIME type.
            val pdf = "%PDF-1.4\n% pump manual\n".toByteArray()
            server.putFile("media", "pump-manual.pdf", pdf, "application/pdf")
            openForm("""{"fieldType":"DocumentViewer","fieldKey":"manual","fieldName":"Manual","defaultValue":"pump-manual.pdf"}""")

            // allowDeviceUpload is passed as the string "false", not as a boolean.
            val start = Intent(app, DocumentViewerActivity::class.java).putExtra("mediaKey", "pump-manual.pdf").putExtra("allowDeviceUpload", "false")
            var viewer: Intent? = null
            ActivityScenario.launch<DocumentViewerActivity>(start).use { sc ->
                waitFor { viewer = shadowOf(app).nextStartedActivity; viewer != null }
            }
            assertEquals(FileViewActivity::class.java.name, viewer!!.component!!.className)
            // The downloaded file's path travels as a string extra, and its content must equal the
            // uploaded bytes.
            val path = viewer!!.getStringExtra("fileDirectoryPath")!!
            assertArrayEquals(pdf, File(path).readBytes())

            ActivityScenario.launch<FileViewActivity>(viewer).use {
                // FileViewActivity starts the viewer during launch, so its intent is already there
                // without waiting.
                val view = shadowOf(app).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, view.action)
                assertEquals("application/pdf", view.type)
                // The URI's authority is the package name followed by .provider, and the
                // read-grant flag must be set for the viewer app to open it.
                assertEquals("${app.packageName}.provider", view.data!!.authority)
                assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            }
        } finally {
            server.stop()
        }
    }

    @Test
    fun webLinkOpensThePageAndCloseCancels() {
        online()
        val start = Intent(app, WebLinkActivity::class.java).putExtra("url", "localhost/manuals/pump.html")
        ActivityScenario.launchActivityForResult<WebLinkActivity>(start).use { sc ->
            sc.onActivity { a ->
                val web = a.findViewById<WebView>(R.id.weblinkViewer)
                assertEquals("http://localhost/manuals/pump.html", shadowOf(web).lastLoadedUrl)
                assertTrue(web.settings.javaScriptEnabled)
                a.findViewById<Button>(R.id.closeWebLink).performClick()
            }
            // Closing with the close button finishes the screen with RESULT_CANCELED.
            assertEquals(Activity.RESULT_CANCELED, sc.result.resultCode)
        }
    }

    @Test
    fun unsupportedDocumentIsRefusedAndImageLinkShownAsImage() {
        // This field has no defaultValue, and the screen is asked for a .docx key.
        openForm("""{"fieldType":"DocumentViewer","fieldKey":"manual","fieldName":"Manual"}""")
        val doc = Intent(app, DocumentViewerActivity::class.java).putExtra("mediaKey", "pump-manual.docx").putExtra("allowDeviceUpload", "false")
        ActivityScenario.launch<DocumentViewerActivity>(doc).use { sc ->
            val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
            assertEquals(app.getString(R.string.only_specified_files_can_be_previewed), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
            sc.onActivity { assertTrue(it.isFinishing) }
        }

        online()
        val link = Intent(app, WebLinkActivity::class.java).putExtra("url", "localhost/site/plan.png")
        ActivityScenario.launch<WebLinkActivity>(link).use { sc ->
            sc.onActivity { a ->
                val web = shadowOf(a.findViewById<WebView>(R.id.weblinkViewer))
                assertEquals(null, web.lastLoadedUrl)
                assertTrue(web.lastLoadData.data.contains("<img src=\"http://localhost/site/plan.png\""))
            }
        }
    }
}
