package com.sydadex.fastfield.utility

import android.content.Context
import com.sydadex.fastfield.fieldmodels.Form
import java.io.File
import java.io.IOException
import javax.xml.parsers.ParserConfigurationException
import org.xml.sax.SAXException

/**
 * Generates the offline PDF report from form data.
 */
interface OfflinePdfReportGenerator {
    /**
     * Generates the offline report for [form].
     */
    @Throws(OfflinePdfGenerationException::class, IOException::class, ParserConfigurationException::class, SAXException::class)
    fun generate(context: Context, form: Form): File

    /**
     * Callers depend only on the interface; create always returns the native implementation.
     */
    companion object {
        @JvmStatic
        fun create(): OfflinePdfReportGenerator {
            return NativePdfDocumentOfflinePdfReportGenerator()
        }
    }
}
