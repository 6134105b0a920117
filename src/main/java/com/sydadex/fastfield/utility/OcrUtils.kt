package com.sydadex.fastfield.utility

import android.graphics.Rect
import android.graphics.RectF
import com.sydadex.fastfield.model.ocr.OCRFieldEditOptions
import kotlin.math.abs

/**
 * Helpers shared by the OCR label scanner: bounding boxes as fractions of the scanned image, the
 * lookup of a mapping or scan line by such a box, and the trim / find-and-replace text edits.
 */
object OcrUtils {

    /**
     * Turns a pixel rectangle into fractions (0..1) of the image width and height, so boxes from
     * images of different sizes can be compared.
     */
    @JvmStatic
    fun rectToPercent(rect: Rect, width: Int, height: Int): RectF {
        return RectF(
            rect.left.toFloat() / width,
            rect.top.toFloat() / height,
            rect.right.toFloat() / width,
            rect.bottom.toFloat() / height
        )
    }

    /**
     * Returns the first item whose box (left, top, right, bottom) lies within the tolerances of the
     * target box, edge by edge. Boxes without four values never match.
     */
    @JvmStatic
    fun <T> findByBoundingBox(
        list: List<T>,
        target: List<Float>,
        tolerances: List<Float> = Constants.OCR_BOUNDING_BOX_TOLERANCES,
        selector: (T) -> List<Float>
    ): T? {
        if (target.size < 4) return null
        return list.firstOrNull { item ->
            val box = selector(item)
            box.size >= 4 && (0 until 4).all { i -> abs(box[i] - target[i]) <= tolerances[i] }
        }
    }

    /**
     * Applies the field's edit options to the scanned text: first the trim of the first / last
     * characters, then the find and replace ("all" replaces every match, otherwise only the
     * first).
     */
    @JvmStatic
    fun getOcrSettingsReplacementText(
        ocrText: String,
        options: OCRFieldEditOptions?,
        includeTrimCharacters: Boolean,
        includeFindandReplace: Boolean
    ): String {
        var text = ocrText

        val trimOptions = options?.trimOptions
        if (includeTrimCharacters && trimOptions != null) {
            text = text.drop(trimOptions.trimFirst ?: 0).dropLast(trimOptions.trimLast ?: 0)
        }

        val findAndReplace = options?.findAndReplaceOptions
        if (includeFindandReplace && findAndReplace != null && !findAndReplace.findText.isNullOrEmpty()) {
            val replaceText = findAndReplace.replaceText ?: ""
            text = if (findAndReplace.mode == "all") {
                text.replace(findAndReplace.findText, replaceText)
            } else {
                text.replaceFirst(findAndReplace.findText, replaceText)
            }
        }

        return text
    }
}

/**
 * True when the whole string is an integer number (an optional sign, then digits).
 */
fun String.stringIsInteger(): Boolean = this.toIntOrNull() != null
