package com.sydadex.fastfield.utility

import kotlin.jvm.JvmStatic

/**
 * Invisible markers that let an AI Insights result block be replaced in place within a text field value.
 */
object AiInsightsResultFieldText {

    /**
     * Zero-width characters keep the markers invisible in the field. Start and end use different
     * characters, so one is never read as the other.
     */
    private val MARKER_START = "\u200B".repeat(3)

    private val MARKER_END = "\u200C".repeat(3)

    private
    fun findBlock(value: String): IntRange? {
        val start = value.indexOf(MARKER_START)
        if (start < 0) return null
        // The end marker is searched for only after the start marker. Only the first marked block
        // is found.
        val end = value.indexOf(MARKER_END, start + MARKER_START.length)
        if (end < 0) return null
        // The range includes both markers, so cutting around it removes the whole block.
        return start until end + MARKER_END.length
    }

    /**
     * Wraps [newAiText] in markers and replaces an existing marked block, or appends it when none is present.
     */
    @JvmStatic
    fun insertOrReplace(currentValue: String?, newAiText: String): String {
        val block = MARKER_START + newAiText + MARKER_END
        if (currentValue.isNullOrEmpty()) return block
        val range = findBlock(currentValue)
        if (range != null) {
            val before = currentValue.substring(0, range.first).trim()
            val after = currentValue.substring(range.last + 1).trim()
            return listOf(before, block, after)
                .filter { it.isNotEmpty() }
                .joinToString("\n\n")
        }
        return listOf(currentValue.trim(), block)
            .filter { it.isNotEmpty() }
            .joinToString("\n\n")
    }

    @JvmStatic
    fun removeIfPresent(currentValue: String?): String? {
        if (currentValue.isNullOrEmpty()) return null
        val range = findBlock(currentValue) ?: return null
        val before = currentValue.substring(0, range.first).trim()
        val after = currentValue.substring(range.last + 1).trim()
        // Returns null, not the input, when there is no block. Returns an empty string when the
        // block was the entire value.
        return listOf(before, after)
            .filter { it.isNotEmpty() }
            .joinToString("\n\n")
    }
}
