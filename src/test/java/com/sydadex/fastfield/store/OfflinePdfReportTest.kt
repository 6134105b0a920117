package com.sydadex.fastfield.store

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import com.sydadex.fastfield.fieldmodels.Form
import com.sydadex.fastfield.utility.LibraryUtils
import com.sydadex.fastfield.utility.OfflinePdfReportGenerator
import com.sydadex.fastfield.utility.OfflineReportTemplateStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The offline PDF report is written from the form's cached DOCX template into the form's media
 * folder. Robolectric has no PdfDocument (its native document reads as closed), so pages are drawn
 * on bitmap canvases here and the test reads the text drawn on them.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = [OfflinePdfReportTest.BitmapPdfDocument::class])
class OfflinePdfReportTest {

    @Implements(PdfDocument::class)
    class BitmapPdfDocument {
        companion object { val pages = mutableListOf<Canvas>() }

        @Implementation
        fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
            val canvas = Canvas(Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)).also { pages += it }
            return PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
                .apply { isAccessible = true }.newInstance(canvas, pageInfo)
        }

        @Implementation
        fun finishPage(page: PdfDocument.Page) {}

        @Implementation
        fun writeTo(out: OutputStream) = out.write("%PDF-1.4\n${pages.size} pages\n%%EOF\n".toByteArray())

        @Implementation
        fun close() {}
    }

    @Test
    fun reportIsWrittenForAForm() {
        val field = JSONObject().put("fieldType", "SingleLineEntryAlpha").put("fieldKey", "site_name").put("fieldName", "Site name").put("value", "Station 4")
        val page = JSONObject().put("pageName", "Site").put("section", JSONArray().put(JSONObject().put("sectionKey", "sec_site").put("field", JSONArray().put(field))))
        val form = Form(JSONObject().put("formId", SITE_INSPECTION).put("formName", "Site Inspection").put("version", 3)
            .put("submissionId", "offline-1").put("reportTemplatePdf", "reports/site-inspection.docx").put("page", JSONArray().put(page)))
        val w = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"
        fun cell(text: String) = "<w:tc><w:p><w:r><w:t>$text</w:t></w:r></w:p></w:tc>"
        val document = "<w:document xmlns:w=\"$w\"><w:body><w:p><w:r><w:t>Site Inspection</w:t></w:r></w:p>" +
            "<w:tbl><w:tr>${cell("Site name")}${cell("\$site_name\$")}</w:tr></w:tbl></w:body></w:document>"
        // The template as the template store caches it for this form.
        val template = OfflineReportTemplateStore.resolveTemplateFile(form).apply { parentFile!!.mkdirs() }
        ZipOutputStream(template.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("word/document.xml")); zip.write(document.toByteArray()); zip.closeEntry()
        }
        BitmapPdfDocument.pages.clear()

        val report = OfflinePdfReportGenerator.create().generate(app, form)

        assertEquals(LibraryUtils.getPdfReportFilePath(form), report.absolutePath)
        assertEquals(report.absolutePath, LibraryUtils.getPdfReportFilePathIfExists(form))
        assertTrue(report.readText().startsWith("%PDF-1.4\n1 pages"))
        val canvas = shadowOf(BitmapPdfDocument.pages.single())
        val drawn = (0 until canvas.textHistoryCount).map { canvas.getDrawnTextEvent(it).text }
        assertTrue(drawn.toString(), drawn.contains("Site name") && drawn.contains("Station 4"))
    }
}
