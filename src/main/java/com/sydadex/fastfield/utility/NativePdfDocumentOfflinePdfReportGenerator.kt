/*
 * Produces an offline PDF report for a form. PDF templates go to the AcroForm generator, and any
 * other template is parsed and drawn onto pages with the platform PdfDocument. On the drawing
 * path, form values are mapped by field key. A private renderer then walks the template's headings
 * and rows from top to bottom, keeping a running y position and opening a new US Letter page
 * whenever the next block would cross the bottom margin. Pages must be started before drawing and
 * finished before the document is written through OfflinePdfOutputFileWriter, and the document is
 * closed whether or not that succeeds.
 */
package com.sydadex.fastfield.utility

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.sydadex.fastfield.fieldmodels.Form
import java.io.File

class NativePdfDocumentOfflinePdfReportGenerator : OfflinePdfReportGenerator {
    override fun generate(context: Context, form: Form): File {
        val templateFile = OfflineReportTemplateStore.resolveTemplateFile(form)
        // Before Android 15 (API 35) a PDF template is rejected here with its own message; other
        // template types still render below.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM && OfflineReportTemplateParser.isPdfTemplate(templateFile)) {
            throw OfflinePdfGenerationException("PDF AcroForm generation requires Android API ${android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM} or higher.")
        }
        if (OfflineReportTemplateParser.isPdfTemplate(templateFile)) {
            return NativePdfAcroFormOfflinePdfReportGenerator().generate(form, templateFile)
        }

        val template = OfflineReportTemplateParser.parse(templateFile)
        // A null path stops generation before any directory or document is created.
        val outputPath = LibraryUtils.getPdfReportFilePath(form)
            ?: throw OfflinePdfGenerationException("Unable to resolve PDF report output path.")

        val outputFile = File(outputPath)
        // Creates the report directory if it is missing; a path with no parent skips this.
        outputFile.parentFile?.mkdirs()

        val values = OfflinePdfTemplateValueMapper.build(form)
        val pdfDocument = PdfDocument()

        try {
            PdfCanvasRenderer(pdfDocument).renderTemplate(form, template, values)

            OfflinePdfOutputFileWriter.write(outputFile) { tempFile ->
                tempFile.outputStream().use { outputStream ->
                    pdfDocument.writeTo(outputStream)
                }
            }
        } catch (throwable: Exception) {
            // Any failure while drawing or writing is rethrown as OfflinePdfGenerationException
            // with the original as its cause, so callers handle one type.
            throw OfflinePdfGenerationException(
                message = "Native PDF generation failed.",
                cause = throwable,
            )
        } finally {
            // Runs on success and on failure alike, so the document is always closed.
            pdfDocument.close()
        }

        return outputFile
    }

    /**
     * Draws a template as a two-column table, with a shaded label cell on the left and a value
     * cell on the right. It holds state for the page being drawn (page, canvas, pageNumber and y).
     * renderTemplate starts the first page before any draw call, which sets page and canvas.
     */
    private class PdfCanvasRenderer(
        private val document: PdfDocument,
    ) {
        /**
         * Page size in PDF points, which is US Letter at 72 points per inch; content stays inside
         * the margin on every side, so the lowest usable y is 748.
         */
        private val pageWidth = 612
        private val pageHeight = 792
        private val margin = 44f
        private val labelWidth = 190f
        private var rowGap = 0f
        private val cellPadding = 7f
        private lateinit var page: PdfDocument.Page
        private lateinit var canvas: Canvas
        private var pageNumber = 0
        /**
         * Top of the next block on the current page; each draw advances it, and startPage resets
         * it to the margin.
         */
        private var y = margin

        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(45, 45, 45)
            textSize = 11f
        }
        private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(35, 35, 35)
            textSize = 11f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        private val headingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(27, 140, 215)
            textSize = 18f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(27, 140, 215)
            textSize = 22f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(210, 210, 210)
            style = Paint.Style.STROKE
            strokeWidth = 0.8f
        }
        private val labelFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(245, 245, 245)
            style = Paint.Style.FILL
        }

        fun renderTemplate(
            form: Form,
            template: OfflineReportTemplate,
            values: Map<String, OfflinePdfTemplateValue>,
        ) {
            startPage()
            drawDocumentTitle(form.formName ?: "Form Report")

            template.elements.forEach { element ->
                when (element) {
                    is OfflineReportTemplateElement.Heading -> drawHeading(element.text)
                    is OfflineReportTemplateElement.Row -> drawRow(element, values[element.fieldKey])
                }
            }

            // Finishes the last page, because PdfDocument needs every started page finished before
            // writeTo.
            finishPage()
        }

        private fun startPage() {
            // Page numbers start at 1 and go up by one with each new page.
            pageNumber += 1
            page = document.startPage(
                PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
            )
            canvas = page.canvas
            y = margin
        }

        private fun finishPage() {
            document.finishPage(page)
        }

        private fun newPage() {
            finishPage()
            startPage()
        }

        private fun drawDocumentTitle(title: String) {
            // Reserves 36 points but advances 48, which leaves a gap below the 22-point title
            // whose baseline sits 22 below y.
            ensureSpace(36f)
            canvas.drawText(title, margin, y + 22f, titlePaint)
            y += 48f
        }

        private fun drawHeading(text: String) {
            ensureSpace(34f)
            canvas.drawText(text, margin, y + 20f, headingPaint)
            y += 38f
        }

        private fun drawRow(
            row: OfflineReportTemplateElement.Row,
            value: OfflinePdfTemplateValue?,
        ) {
            // With a 44 margin and a 190 label column, the value cell starts at x 234 and is 334
            // wide; wrapping subtracts both paddings, so labels wrap at 176 and text values at
            // 320.
            val valueLeft = margin + labelWidth
            val valueWidth = pageWidth - margin - valueLeft
            val labelLines = wrapText(row.label, labelPaint, labelWidth - (cellPadding * 2))
            // Only Text and Checked values produce text lines, and a checked value prints Yes; an
            // image or a missing value gives no lines.
            val valueLines = when (value) {
                is OfflinePdfTemplateValue.Text -> wrapText(value.value, textPaint, valueWidth - (cellPadding * 2))
                is OfflinePdfTemplateValue.Checked -> listOf("Yes")
                else -> emptyList()
            }
            val isImageValue = value is OfflinePdfTemplateValue.Image
            val textLineHeight = 15f
            // The most text lines that fit on one page inside the margins and the cell padding.
            val maxLinesPerPage = ((pageHeight - (margin * 2) - (cellPadding * 2)) / textLineHeight).toInt()
            // (792 − 88 − 14) / 15 gives 46 lines per page. firstLine is the index of the first
            // line drawn in the current chunk, and both columns advance by the same amount.
            var firstLine = 0
            do {
                val labelChunk = labelLines.drop(firstLine).take(maxLinesPerPage)
                val valueChunk = valueLines.drop(firstLine).take(maxLinesPerPage)
                // Image rows have a fixed height of 130. Text rows fit the taller column and are
                // at least one line high: three lines give 3 × 15 + 14 = 59, and an empty row
                // gives 29.
                val rowHeight = if (isImageValue) {
                    130f
                } else {
                    maxOf(
                        labelChunk.size,
                        valueChunk.size,
                        1,
                    ) * textLineHeight + (cellPadding * 2)
                }

                // A row that fits on one page is never split. If it does not fit in the remaining
                // space, it moves whole to a new page; a taller text row continues on the next pages.
                ensureSpace(rowHeight + rowGap)

                val labelRect = RectF(margin, y, margin + labelWidth, y + rowHeight)
                val valueRect = RectF(
                    margin + labelWidth,
                    y,
                    pageWidth - margin,
                    y + rowHeight,
                )
                // The fill is drawn before the border so the outline stays visible on the label
                // cell.
                canvas.drawRect(labelRect, labelFillPaint)
                canvas.drawRect(labelRect, borderPaint)
                canvas.drawRect(valueRect, borderPaint)

                // Baselines start 11 below the padded top, matching the 11-point text size, and
                // each later line is 15 lower.
                drawTextLines(labelChunk, labelPaint, labelRect.left + cellPadding, labelRect.top + cellPadding + 11f)
                when (value) {
                    is OfflinePdfTemplateValue.Text, is OfflinePdfTemplateValue.Checked -> {
                        drawTextLines(valueChunk, textPaint, valueRect.left + cellPadding, valueRect.top + cellPadding + 11f)
                    }
                    is OfflinePdfTemplateValue.Image -> drawImage(value.file, valueRect)
                    // A missing value leaves an empty bordered cell.
                    null -> Unit
                }

                y += rowHeight + rowGap
                // The loop runs at least once, so every row is drawn even when both columns are
                // empty. Image rows stop after one pass, while text rows repeat until the longer
                // column runs out; for example, 60 value lines are drawn as 46 and then 14.
                firstLine += maxLinesPerPage
            } while (!isImageValue && firstLine < maxOf(labelLines.size, valueLines.size))
        }

        private fun drawImage(file: File, rect: RectF) {
            val drawRect = rect.insetCopy(cellPadding, cellPadding)
            // Draws nothing when the padding leaves no room.
            if (drawRect.width() <= 0f || drawRect.height() <= 0f) return

            // Requests a size near 200 dpi for the cell, so a 320 by 116 point area asks for 888
            // by 322 pixels. A file that cannot be decoded leaves the cell empty.
            val bitmap = ImageUtils.decodeSampledBitmapFromPath(
                file.absolutePath,
                pointsToImagePixelBudget(drawRect.width()),
                pointsToImagePixelBudget(drawRect.height()),
            ) ?: return
            try {
                val fitRect = fitRect(bitmap, drawRect)
                canvas.drawBitmap(bitmap, null, fitRect, null)
            } finally {
                // The bitmap is recycled right after drawing, even when drawing throws.
                bitmap.recycle()
            }
        }

        /**
         * Scales the bitmap evenly to the largest size that fits and centres it. A 1000 by 500
         * image in a 320 by 116 area scales by 0.232 to 232 by 116 and is placed 44 from the left.
         */
        private fun fitRect(bitmap: Bitmap, rect: RectF): RectF {
            val scale = minOf(
                rect.width() / bitmap.width.toFloat(),
                rect.height() / bitmap.height.toFloat(),
            )
            val width = bitmap.width * scale
            val height = bitmap.height * scale
            val left = rect.left + ((rect.width() - width) / 2f)
            val top = rect.top + ((rect.height() - height) / 2f)
            return RectF(left, top, left + width, top + height)
        }

        private fun ensureSpace(requiredHeight: Float) {
            // Starts a new page when the block would end below 748; a block that ends exactly at
            // 748 still fits.
            if (y + requiredHeight > pageHeight - margin) {
                newPage()
            }
        }

        private fun wrapText(text: String, paint: Paint, maxWidth: Float): List<String> {
            // Wraps with blank lines kept, so they count toward row height, and with the CLIP
            // overflow mode.
            return PdfTextUtils.wrapText(
                text = text,
                paint = paint,
                maxWidth = maxWidth,
                preserveBlankLines = true,
                overflow = PdfTextOverflow.CLIP,
            )
        }

        private fun drawTextLines(lines: List<String>, paint: Paint, x: Float, startY: Float) {
            var lineY = startY
            lines.forEach { line ->
                canvas.drawText(line, x, lineY, paint)
                // 15 matches the textLineHeight in drawRow, so the drawn lines fill the measured
                // row height.
                lineY += 15f
            }
        }

        private fun RectF.insetCopy(dx: Float, dy: Float): RectF {
            return RectF(left + dx, top + dy, right - dx, bottom - dy)
        }
    }

}
