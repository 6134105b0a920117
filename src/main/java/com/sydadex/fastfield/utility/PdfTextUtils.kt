package com.sydadex.fastfield.utility

import android.graphics.Paint

/**
 * Text wrapping and fitting logic.
 *
 * These are pure functions with no Android framework dependencies beyond
 * [Paint] measurement.
 */
internal object PdfTextUtils {

    private val whitespaceRegex = "\\s+".toRegex()

    /**
     * Wrap [text] into lines that fit within [maxWidth] pixels.
     *
     * Algorithm:
     * 1. Split [text] on explicit line breaks (`\n`).
     * 2. For each line, greedy-wrap words against [maxWidth].
     * 3. If a single word is wider than [maxWidth], apply [fitToWidth] with [overflow].
     *
     * Blank/whitespace-only input text returns a single empty line if [preserveBlankLines] is true,
     * or an empty list if false.
     *
     * @param text            the input text to wrap
     * @param paint           Paint with font/size/style set for measurement
     * @param maxWidth        maximum pixel width per line
     * @param preserveBlankLines if true, blank text produces [""]; if false, produces [] (caller skips drawing)
     * @param overflow        how to handle words wider than [maxWidth]
     */
    fun wrapText(
        text: String,
        paint: Paint,
        maxWidth: Float,
        preserveBlankLines: Boolean,
        overflow: PdfTextOverflow
    ): List<String> {
        if (text.isBlank()) {
            return if (preserveBlankLines) listOf("") else emptyList()
        }

        val lines = mutableListOf<String>()
        for (rawLine in text.split('\n')) {
            // Splitting on whitespace runs and dropping blanks collapses repeated, leading and
            // trailing spaces, so a whitespace-only line yields no words.
            val words = rawLine.split(whitespaceRegex).filter { it.isNotBlank() }
            val current = StringBuilder()

            for (word in words) {
                // The first word on a line gets no leading space.
                val candidate = if (current.isBlank()) word else "$current $word"
                if (paint.measureText(candidate) <= maxWidth) {
                    current.clear()
                    current.append(candidate)
                } else {
                    if (current.isNotBlank()) {
                        lines.add(current.toString())
                    }
                    current.clear()
                    // An overlong word is truncated and starts a new line. The next word is still
                    // tried against it, so it may share that line if room remains.
                    current.append(fitToWidth(word, paint, maxWidth, overflow))
                }
            }

            // With preserveBlankLines, empty source lines survive, so "a\n\nb" gives ["a", "",
            // "b"]. Without it they are dropped.
            if (current.isNotBlank() || preserveBlankLines) {
                lines.add(current.toString())
            }
        }

        return lines
    }

    /**
     * Truncate [text] so it fits within [maxWidth] pixels, using the given [overflow] strategy.
     *
     * @param text     the text to fit (typically a single word)
     * @param paint    Paint with font/size/style set for measurement
     * @param maxWidth maximum pixel width
     * @param overflow CLIP (hard truncate) or ELLIPSIZE (truncate + "...")
     */
    fun fitToWidth(text: String, paint: Paint, maxWidth: Float, overflow: PdfTextOverflow): String {
        return when (overflow) {
            PdfTextOverflow.CLIP -> clipToWidth(text, paint, maxWidth)
            PdfTextOverflow.ELLIPSIZE -> ellipsizeToWidth(text, paint, maxWidth)
        }
    }

    private fun clipToWidth(text: String, paint: Paint, maxWidth: Float): String {
        if (paint.measureText(text) <= maxWidth) return text
        
        var charCount = text.length
        // This scans back from the full length with one measureText per step, so cost grows with
        // word length.
        while (charCount > 0 && paint.measureText(text.substring(0, charCount)) > maxWidth) {
            charCount--
        }
        // At least one character is always kept, even when that character alone is wider than
        // maxWidth, so the result can overflow.
        return text.substring(0, charCount.coerceAtLeast(1))
    }

    private fun ellipsizeToWidth(text: String, paint: Paint, maxWidth: Float): String {
        if (paint.measureText(text) <= maxWidth) return text

        val ellipsis = "..."
        val ellipsisWidth = paint.measureText(ellipsis)

        // Guard: if "..." itself doesn't fit, return empty rather than invalid substring
        if (ellipsisWidth >= maxWidth) return ""

        var charCount = text.length
        // The prefix plus the ellipsis must fit. For example, with maxWidth 50 and "..." measuring
        // 12, the prefix may be at most 38 wide. charCount can reach 0, giving just "...".
        while (charCount > 0 &&
            paint.measureText(text.substring(0, charCount)) + ellipsisWidth > maxWidth
        ) {
            charCount--
        }
        // trimEnd keeps a space from sitting before the ellipsis.
        return text.substring(0, charCount).trimEnd() + ellipsis
    }
}
