/*
 * Builds an offline PDF report by redrawing each page of a fillable PDF template as a raster image
 * and painting the form's answers over the field rectangles. generate reads the template's fields
 * and maps the form to values keyed by field name. renderTemplate then walks the pages: each
 * source page becomes an output page of the same size, drawRenderedTemplatePage lays down the
 * background, and FieldValueDrawer paints the matched values and returns DrawMetrics, which are
 * summed across pages. The finished PdfDocument is written through OfflinePdfOutputFileWriter and
 * closed on every path. The top-level functions decide which value a field gets and whether a text
 * value ticks a checkbox.
 */
package com.sydadex.fastfield.utility

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.sydadex.fastfield.fieldmodels.Form
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.max
import kotlin.math.min

private const val TAG = "OfflinePdfAcroForm"
private const val MAX_TEMPLATE_RENDER_PIXELS = 8_000_000L

class NativePdfAcroFormOfflinePdfReportGenerator {

    /**
     * Returns the file at the path LibraryUtils resolves for the form. It throws
     * OfflinePdfGenerationException when that path is null or when rendering or writing fails.
     */
    @Throws(OfflinePdfGenerationException::class)
    fun generate(form: Form, templateFile: File): File {
        val template = PdfAcroFormTemplateReader.read(templateFile)
        val outputPath = LibraryUtils.getPdfReportFilePath(form)
            ?: throw OfflinePdfGenerationException("Unable to resolve PDF report output path.")
        val outputFile = File(outputPath)
        outputFile.parentFile?.mkdirs()

        val values = OfflinePdfTemplateValueMapper.build(form)
        val outputDocument = PdfDocument()

        try {
            renderTemplate(
                templateFile = templateFile,
                template = template,
                values = values,
                outputDocument = outputDocument
            )
            OfflinePdfOutputFileWriter.write(outputFile) { tempFile ->
                FileOutputStream(tempFile).use { stream ->
                    outputDocument.writeTo(stream)
                }
            }
        } catch (exception: OfflinePdfGenerationException) {
            // Rethrown unchanged, so the generic Exception branch below does not wrap it a second
            // time.
            throw exception
        } catch (exception: OutOfMemoryError) {
            // Running out of memory while rasterizing large pages is reported as a too-large
            // template instead of escaping as an Error.
            throw OfflinePdfTemplateTooLargeException(exception)
        } catch (exception: Exception) {
            throw OfflinePdfGenerationException("Native PDF AcroForm generation failed.", exception)
        } finally {
            // Runs on success and on failure. The bytes are written inside the try, before this
            // close.
            outputDocument.close()
        }

        return outputFile
    }

    @Throws(IOException::class)
    private fun renderTemplate(
        templateFile: File,
        template: PdfAcroFormTemplate,
        values: Map<String, OfflinePdfTemplateValue>,
        outputDocument: PdfDocument
    ) {
        val fieldDrawer = FieldValueDrawer()
        // Reassigned once per page, because plus returns a new instance that holds the sums.
        var metrics = DrawMetrics()
        ParcelFileDescriptor.open(templateFile, ParcelFileDescriptor.MODE_READ_ONLY).use { parcelFileDescriptor ->
            PdfRenderer(parcelFileDescriptor).use { renderer ->
                for (index in 0 until renderer.pageCount) {
                    // use closes each page before the loop opens the next one, since PdfRenderer
                    // allows only one open page at a time.
                    renderer.openPage(index).use { sourcePage ->
                        val pageInfo = PdfDocument.PageInfo.Builder(
                            sourcePage.width,
                            sourcePage.height,
                            index + 1
                        ).create()
                        // finishPage sits in the finally below, so a started page is never left
                        // open when drawing throws.
                        val outputPage = outputDocument.startPage(pageInfo)
                        try {
                            drawRenderedTemplatePage(sourcePage, outputPage.canvas)
                            // Fields are looked up by zero-based page index. A page with no fields
                            // still gets its background copied.
                            val fields = template.fieldsByPage[index].orEmpty()
                            metrics = metrics.plus(fieldDrawer.drawValues(outputPage.canvas, fields, values))
                        } finally {
                            outputDocument.finishPage(outputPage)
                        }
                    }
                }
            }
        }
        logZeroDrawResult(template, values, metrics)
    }

    private fun logZeroDrawResult(
        template: PdfAcroFormTemplate,
        values: Map<String, OfflinePdfTemplateValue>,
        metrics: DrawMetrics
    ) {
        // Logs only when the template has fields and values exist, yet no field was drawn, for
        // example because no field name found a value.
        if (template.fields.isEmpty() || values.isEmpty() || metrics.drawnFields > 0) return

        // Up to eight names from each side go into the log so that template names and value keys
        // can be compared.
        val templateSample = template.fields
            .take(8)
            .joinToString(", ") { field -> field.name }
        val valueSample = values.keys
            .take(8)
            .joinToString(", ")

        Utilities.logError(
            TAG,
            "Offline PDF AcroForm generated with no populated fields. " +
                "templateFields=${template.fields.size}, values=${values.size}, " +
                "matched=${metrics.matchedFields}, missing=${metrics.missingFields}, " +
                "skipped=${metrics.skippedFields}, " +
                "templateSample=[$templateSample], valueSample=[$valueSample]"
        )
    }

    private fun drawRenderedTemplatePage(
        sourcePage: PdfRenderer.Page,
        canvas: Canvas
    ) {
        // A 612 x 792 page gives 1224 * 1584 = 1,938,816 pixels, which is within the budget, so
        // the scale is 2.
        val scale = renderScale(sourcePage.width, sourcePage.height)
        val bitmap = Bitmap.createBitmap(
            sourcePage.width * scale,
            sourcePage.height * scale,
            Bitmap.Config.ARGB_8888
        )

        try {
            // Filled white first, so transparent areas of the page come out white, not black, once
            // the RGB_565 copy drops the alpha channel.
            Canvas(bitmap).drawColor(Color.WHITE)
            // The matrix maps page units onto the enlarged bitmap, so the page fills it at the
            // chosen scale.
            sourcePage.render(
                bitmap,
                null,
                Matrix().apply { setScale(scale.toFloat(), scale.toFloat()) },
                PdfRenderer.Page.RENDER_MODE_FOR_PRINT
            )
            // The RGB_565 copy uses half the bytes per pixel of ARGB_8888. If copy returns null,
            // the ARGB bitmap itself is drawn.
            val directBackgroundBitmap = bitmap.copy(Bitmap.Config.RGB_565, false)
            val backgroundBitmap = directBackgroundBitmap ?: bitmap
            try {
                // The destination rect has the page's own size, so the scaled bitmap is drawn back
                // down to the page and keeps its extra pixel density.
                canvas.drawBitmap(
                    backgroundBitmap,
                    null,
                    RectF(0f, 0f, sourcePage.width.toFloat(), sourcePage.height.toFloat()),
                    null
                )
            } finally {
                // Only the copy is recycled here. The original bitmap is recycled by the outer
                // finally.
                directBackgroundBitmap?.recycle()
            }
        } finally {
            bitmap.recycle()
        }
    }

    // Renders at double resolution unless the page would exceed the pixel budget.
    private fun renderScale(width: Int, height: Int): Int {
        val desiredScale = 2
        val pixelCount = width.toLong() * desiredScale * height.toLong() * desiredScale
        return if (pixelCount <= 8_000_000L) desiredScale else 1
    }

    /**
     * Each field adds to missing when it has no value, or else to matched. Each matched field then
     * adds one to either drawn or skipped.
     */
    private data class DrawMetrics(
        val matchedFields: Int = 0,
        val drawnFields: Int = 0,
        val missingFields: Int = 0,
        val skippedFields: Int = 0
    ) {
        operator fun plus(other: DrawMetrics): DrawMetrics {
            return DrawMetrics(
                matchedFields = matchedFields + other.matchedFields,
                drawnFields = drawnFields + other.drawnFields,
                missingFields = missingFields + other.missingFields,
                skippedFields = skippedFields + other.skippedFields
            )
        }
    }

    /**
     * One instance serves every page, so its paints are reused. textSize and strokeWidth are
     * overwritten for each field before it is drawn.
     */
    private class FieldValueDrawer {
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(30, 30, 30)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
        private val checkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(30, 30, 30)
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        private val fieldFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }

        fun drawValues(
            canvas: Canvas,
            fields: List<PdfAcroFormField>,
            values: Map<String, OfflinePdfTemplateValue>
        ): DrawMetrics {
            var metrics = DrawMetrics()
            fields.forEach { field ->
                val isCheckWidget = field.isCheckWidget
                // Looks up the field name, with the underscore fallback for check widgets
                // described in matchingOfflinePdfValue.
                val value = matchingOfflinePdfValue(field.name, isCheckWidget, values)
                if (value == null) {
                    metrics = metrics.copy(missingFields = metrics.missingFields + 1)
                    return@forEach
                }

                metrics = metrics.copy(matchedFields = metrics.matchedFields + 1)
                val bounds = RectF(field.rect)
                // A field with zero or negative size still counts as matched, but is tallied as
                // skipped because there is nowhere to draw.
                if (bounds.width() <= 0f || bounds.height() <= 0f) {
                    metrics = metrics.copy(skippedFields = metrics.skippedFields + 1)
                    return@forEach
                }

                val drawn = when {
                    isCheckWidget -> {
                        // A check widget whose value does not select it draws nothing and counts
                        // as skipped.
                        if (shouldDrawCheckWidgetValue(value, field.onValues)) {
                            drawCheckMark(canvas, bounds)
                        } else {
                            false
                        }
                    }
                    // A Checked value on a widget that is not a check widget falls to else and
                    // counts as skipped.
                    value is OfflinePdfTemplateValue.Image -> drawImage(canvas, value.file, bounds)
                    value is OfflinePdfTemplateValue.Text -> drawText(canvas, value.value, field, bounds)
                    else -> false
                }
                metrics = if (drawn) {
                    metrics.copy(drawnFields = metrics.drawnFields + 1)
                } else {
                    metrics.copy(skippedFields = metrics.skippedFields + 1)
                }
            }
            return metrics
        }

        private fun drawText(
            canvas: Canvas,
            value: String,
            field: PdfAcroFormField,
            rect: RectF
        ): Boolean {
            // Blank text returns false, so the caller counts the field as skipped.
            if (value.isBlank()) return false

            val bounds = rect.insetCopy(horizontalPadding = 2.5f, verticalPadding = 1.5f)
            if (bounds.width() <= 0f || bounds.height() <= 0f) return false

            // Size is set before drawing, because the line helpers read the font metrics of this
            // shared paint.
            textPaint.textSize = textSizeFor(field, bounds)
            canvas.save()
            try {
                // The clip is the full field rect, while the white fill covers only the padded
                // area, hiding what the template rendered there before the value is drawn.
                canvas.clipRect(rect)
                canvas.drawRect(bounds, fieldFillPaint)
                if (field.multiLine) {
                    drawMultiLineText(canvas, value, bounds)
                } else {
                    drawSingleLineText(canvas, value, bounds)
                }
            } finally {
                canvas.restore()
            }
            return true
        }

        private fun drawSingleLineText(canvas: Canvas, value: String, bounds: RectF) {
            // Newlines become spaces so that the whole value fits on one baseline and is
            // ellipsized to the padded width.
            val text = PdfTextUtils.fitToWidth(
                value.replace('\n', ' '),
                textPaint,
                bounds.width(),
                PdfTextOverflow.ELLIPSIZE
            )
            val metrics = textPaint.fontMetrics
            // ascent is negative. With ascent -10, descent 3 and centerY 20, the baseline is 20 +
            // 3.5 = 23.5, which centers the glyph box vertically.
            val baseline = bounds.centerY() - (metrics.ascent + metrics.descent) / 2f
            canvas.drawText(text, bounds.left, baseline, textPaint)
        }

        private fun drawMultiLineText(canvas: Canvas, value: String, bounds: RectF) {
            val metrics = textPaint.fontMetrics
            // Lines are spaced at 1.15 times the font's height from ascent to descent.
            val lineHeight = (metrics.descent - metrics.ascent) * 1.15f
            // Subtracting the negative ascent puts the tops of the first line's glyphs at
            // bounds.top.
            var baseline = bounds.top - metrics.ascent
            val bottom = bounds.bottom
            val lines = PdfTextUtils.wrapText(
                value,
                textPaint,
                bounds.width(),
                false,
                PdfTextOverflow.ELLIPSIZE
            )
            lines.forEach { line ->
                if (metrics.descent + baseline > bottom) return
                canvas.drawText(line, bounds.left, baseline, textPaint)
                baseline += lineHeight
            }
        }

        private fun drawImage(canvas: Canvas, file: File, rect: RectF): Boolean {
            val bounds = rect.insetCopy(horizontalPadding = 1f, verticalPadding = 1f)
            if (bounds.width() <= 0f || bounds.height() <= 0f) return false

            // The decode size comes from the padded bounds. If decoding returns null, the field
            // counts as skipped.
            val bitmap = ImageUtils.decodeSampledBitmapFromPath(
                file.absolutePath,
                pointsToImagePixelBudget(bounds.width()),
                pointsToImagePixelBudget(bounds.height())
            ) ?: return false
            try {
                canvas.save()
                try {
                    canvas.clipRect(rect)
                    canvas.drawRect(bounds, fieldFillPaint)
                    canvas.drawBitmap(bitmap, null, fitRect(bitmap, bounds), null)
                } finally {
                    canvas.restore()
                }
                return true
            } finally {
                // The bitmap is recycled after return true has been evaluated, and also when
                // drawing throws.
                bitmap.recycle()
            }
        }

        private fun drawCheckMark(canvas: Canvas, rect: RectF): Boolean {
            // The mark is drawn in the largest centered square. For a 20 x 10 rect, size is 10,
            // the square starts 5 in from the left, the inset is 1.8 and the stroke is max(1.4,
            // 0.9) = 1.4.
            val size = min(rect.width(), rect.height())
            if (size <= 0f) return false

            val left = rect.left + (rect.width() - size) / 2f
            val top = rect.top + (rect.height() - size) / 2f
            val bounds = RectF(left, top, left + size, top + size)
            val inset = size * 0.18f
            val paddedBounds = bounds.insetCopy(horizontalPadding = inset, verticalPadding = inset)
            checkPaint.strokeWidth = max(1.4f, size * 0.09f)
            // The first stroke runs from the left middle down to 38% of the width at the bottom.
            // The second runs from there up to the top right corner.
            canvas.drawLine(
                paddedBounds.left,
                paddedBounds.centerY(),
                paddedBounds.left + paddedBounds.width() * 0.38f,
                paddedBounds.bottom,
                checkPaint
            )
            canvas.drawLine(
                paddedBounds.left + paddedBounds.width() * 0.38f,
                paddedBounds.bottom,
                paddedBounds.right,
                paddedBounds.top,
                checkPaint
            )
            return true
        }

        private fun textSizeFor(field: PdfAcroFormField, bounds: RectF): Float {
            // A size from the field is used only within 4 to 72. Otherwise, for example, a
            // fontSize of 0 with a height of 20 gives min(12, max(8, 11)) = 11.
            val fieldSize = field.fontSize.takeIf { it in 4f..72f }
            if (fieldSize != null) return fieldSize
            return min(12f, max(8f, bounds.height() * 0.55f))
        }

        private fun fitRect(bitmap: Bitmap, bounds: RectF): RectF {
            // Scales the bitmap to fit inside the bounds and centers it. A 200 x 100 bitmap in 50
            // x 50 bounds gets scale 0.25, so it is 50 x 25 with 12.5 above it.
            val scale = min(bounds.width() / bitmap.width, bounds.height() / bitmap.height)
            val width = bitmap.width * scale
            val height = bitmap.height * scale
            val left = bounds.left + (bounds.width() - width) / 2f
            val top = bounds.top + (bounds.height() - height) / 2f
            return RectF(left, top, left + width, top + height)
        }

        /**
         * Does not clamp, so padding larger than half the size gives an inverted rect. Callers
         * check width and height afterwards.
         */
        private fun RectF.insetCopy(horizontalPadding: Float, verticalPadding: Float): RectF {
            return RectF(
                left + horizontalPadding,
                top + verticalPadding,
                right - horizontalPadding,
                bottom - verticalPadding
            )
        }

        /**
         * Widgets with widgetType 2 or 3 get a check mark instead of text or an image.
         */
        private val PdfAcroFormField.isCheckWidget: Boolean
            get() = widgetType == 2 || widgetType == 3
    }
}

/**
 * An exact name match wins. For check widgets only, dots are replaced with underscores as a second
 * try, so "group.opt" can match the key "group_opt".
 */
internal fun matchingOfflinePdfValue(
    fieldName: String,
    isCheckWidget: Boolean,
    values: Map<String, OfflinePdfTemplateValue>,
): OfflinePdfTemplateValue? {
    values[fieldName]?.let { return it }
    if (isCheckWidget && fieldName.contains('.')) {
        values[fieldName.replace('.', '_')]?.let { return it }
    }
    return null
}

/**
 * Checked always draws and Image never does. Text draws only when textSelectsCheckWidget accepts
 * it.
 */
internal fun shouldDrawCheckWidgetValue(
    value: OfflinePdfTemplateValue,
    onValues: Set<String>,
): Boolean =
    when (value) {
        is OfflinePdfTemplateValue.Checked -> true
        is OfflinePdfTemplateValue.Text -> textSelectsCheckWidget(value.value, onValues)
        is OfflinePdfTemplateValue.Image -> false
    }

/**
 * With onValues {"b"}, the value "A, B" gives the candidates ["A, B", "A", "B"], and "B" matches
 * regardless of case.
 */
private fun textSelectsCheckWidget(value: String, onValues: Set<String>): Boolean {
    val rawValue = value.trim()
    if (rawValue.isEmpty()) return false

    if (onValues.isNotEmpty()) {
        // The whole value first, then each comma-separated part.
        val candidates = buildList {
            add(rawValue)
            addAll(rawValue.split(',').map { it.trim() }.filter { it.isNotEmpty() })
        }
        if (onValues.any { onValue -> candidates.any { candidate -> pdfOptionEquals(onValue, candidate) } }) {
            return true
        }

        // With onValues {"On"}, "yes" matches no option, but it parses as true and "On" is a
        // common checked value, so it returns true. With onValues {"Choice1"}, "yes" returns
        // false.
        val parsedBoolean = booleanValue(rawValue)
        if (parsedBoolean == true && onValues.any { it.isCommonCheckedOnValue() }) return true
        return false
    }

    // When the widget has no on values, only text that parses as true ticks it.
    return booleanValue(rawValue) == true
}

private fun pdfOptionEquals(left: String, right: String): Boolean =
    left.trim().equals(right.trim(), ignoreCase = true)

/**
 * Returns null for anything outside both lists, such as "maybe". Callers treat null like false.
 */
private fun booleanValue(value: String): Boolean? =
    when (value.trim().lowercase()) {
        "0", "no", "false", "off", "n", "unchecked" -> false
        "1", "yes", "true", "on", "y", "checked" -> true
        else -> null
    }

/**
 * This set also accepts "x", which booleanValue does not recognize.
 */
private fun String.isCommonCheckedOnValue(): Boolean =
    trim().lowercase() in setOf("yes", "on", "true", "1", "x", "checked")
