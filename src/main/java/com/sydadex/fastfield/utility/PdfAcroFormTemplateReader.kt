/*
 * Reads an AcroForm PDF page by page with the platform PdfRenderer into a list of named widget
 * fields. read checks the SDK level and turns failures into OfflinePdfGenerationException, or
 * OfflinePdfTemplateTooLargeException on OutOfMemoryError. Field names and on-values come from
 * PdfAcroFormFieldNameResolver. Its widget count for each page must match the renderer's before
 * any widget on that page is used.
 */
package com.sydadex.fastfield.utility

import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.ParcelFileDescriptor
import java.io.File

internal object PdfAcroFormTemplateReader {
    fun read(templateFile: File): PdfAcroFormTemplate {
        // This check runs before the file is opened, so older devices fail without touching it.
        if (Build.VERSION.SDK_INT < PDF_FORM_MIN_API) {
            throw OfflinePdfGenerationException("PDF offline report templates require Android 15 or newer with native Android PDF support.")
        }

        return try {
            readWithNativePdfApis(templateFile)
        } catch (throwable: OfflinePdfGenerationException) {
            throw throwable
        } catch (throwable: OutOfMemoryError) {
            throw OfflinePdfTemplateTooLargeException(throwable)
        } catch (throwable: Exception) {
            throw OfflinePdfGenerationException("PDF template could not be read by native Android PDF support.", throwable)
        }
    }

    private fun readWithNativePdfApis(templateFile: File): PdfAcroFormTemplate =
        ParcelFileDescriptor.open(templateFile, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                if (renderer.pdfFormType != PdfRenderer.PDF_FORM_TYPE_ACRO_FORM) {
                    throw OfflinePdfGenerationException(
                        "PDF template is not a supported AcroForm PDF. XFA, LiveCycle, and static PDF templates are not supported by native Android generation."
                    )
                }

                // Opens the file again by path; its results are joined to native widgets by page
                // and widget index.
                val fieldNamesByWidget = PdfAcroFormFieldNameResolver.read(templateFile)
                val fields = mutableListOf<PdfAcroFormField>()
                for (pageIndex in 0 until renderer.pageCount) {
                    renderer.openPage(pageIndex).use { page ->
                        val widgets = page.formWidgetInfos
                        // Guards the index-based joins below: for example, 3 native widgets
                        // against 2 resolved ones fails the whole read rather than mislabeling
                        // fields.
                        val resolvedWidgetCount = fieldNamesByWidget.widgetCountForPage(pageIndex)
                        if (resolvedWidgetCount != widgets.size) {
                            throw OfflinePdfGenerationException(
                                "PDF AcroForm widget metadata mismatch on page ${pageIndex + 1}. " +
                                    "Native widget count=${widgets.size}, resolved widget count=$resolvedWidgetCount."
                            )
                        }
                        widgets.forEach { widget ->
                            // Prefer the resolved field name, fall back to the accessibility label, skip unnamed widgets.
                            val name = fieldNamesByWidget.nameFor(pageIndex, widget.widgetIndex)?.trim()?.takeIf { it.isNotBlank() }
                                ?: widget.accessibilityLabel?.trim()?.takeIf { it.isNotBlank() }
                                ?: return@forEach

                            val onValues = fieldNamesByWidget.onValuesFor(pageIndex, widget.widgetIndex)
                            // Widgets that share a name stay separate fields here; only fieldKeys
                            // collapses them.
                            fields.add(
                                PdfAcroFormField(
                                    name = name,
                                    pageIndex = pageIndex,
                                    widgetIndex = widget.widgetIndex,
                                    widgetType = widget.widgetType,
                                    rect = Rect(widget.widgetRect),
                                    fontSize = widget.fontSize,
                                    multiLine = widget.isMultiLineText,
                                    onValues = onValues
                                )
                            )
                        }
                    }
                }
                // Fields are in page order, then in the order formWidgetInfos returned them.
                PdfAcroFormTemplate(fields)
            }
        }
}
