package com.sydadex.fastfield.store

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
import org.robolectric.annotation.GraphicsMode
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The offline PDF report is written from the form's cached DOCX template into the form's media folder. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OfflinePdfReportTest {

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

        val report = OfflinePdfReportGenerator.create().generate(app, form)

        assertEquals(LibraryUtils.getPdfReportFilePath(form), report.absolutePath)
        assertTrue(String(report.readBytes().copyOf(5)) == "%PDF-")
        assertEquals(report.absolutePath, LibraryUtils.getPdfReportFilePathIfExists(form))
    }
}
