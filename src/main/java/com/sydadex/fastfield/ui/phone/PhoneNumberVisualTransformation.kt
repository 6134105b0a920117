package com.sydadex.fastfield.ui.phone

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import com.sydadex.fastfield.utility.PhoneNumberSupport

/**
 * Renders the phone text as the user types (e.g. `(555) 123-4567`) via
 * [PhoneNumberSupport.formatAsYouType], while keeping the underlying, stored
 * value as the raw digit string. The offset mapping translates caret and
 * selection positions between the formatted display text and the raw
 * `nationalNumber` state.
 *
 * Falls back to identity (un-styled) when the formatted text does not carry
 * the same number of digits as the raw text.
 */
internal class PhoneNumberVisualTransformation(
    private val region: String,
    private val support: PhoneNumberSupport
) : VisualTransformation {

    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        // Empty input skips the formatter and is shown as is.
        if (raw.isEmpty()) return TransformedText(text, OffsetMapping.Identity)

        val formatted = support.formatAsYouType(region, raw)

        // Only style when the formatted string carries exactly one digit per raw
        // digit. Otherwise the digits would map to shifted positions, so show the
        // user's digits untouched instead.
        var digits = 0
        for (ch in formatted) if (ch.isDigit()) digits++
        if (digits != raw.length) return TransformedText(text, OffsetMapping.Identity)

        // Position of each raw digit within the formatted string, in order.
        val digitOffsets = ArrayList<Int>(raw.length)
        for (i in formatted.indices) if (formatted[i].isDigit()) digitOffsets.add(i)

        val mapping = object : OffsetMapping {
            // raw offset -> formatted offset: just past the (raw-1)-th digit.
            override fun originalToTransformed(offset: Int): Int {
                if (offset <= 0) return 0
                // A caret at the raw end stays past any trailing formatting.
                if (offset >= raw.length) return formatted.length
                // The caret lands just after the matching digit, so separators before the next
                // digit stay to its right. Example: raw 5551234567 shown as (555) 123-4567 maps
                // offset 3 to 4.
                return digitOffsets[offset - 1] + 1
            }

            // formatted offset -> raw offset: count digits before it.
            override fun transformedToOriginal(offset: Int): Int {
                val end = offset.coerceIn(0, formatted.length)
                var count = 0
                // Separators count for nothing. In (555) 123-4567, offsets 4 and 5 both map back
                // to raw offset 3.
                for (i in 0 until end) if (formatted[i].isDigit()) count++
                return count
            }
        }

        return TransformedText(AnnotatedString(formatted), mapping)
    }
}
