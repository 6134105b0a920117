/*
 * Reduces typed numeric text to digits, a leading minus sign and at most one locale decimal
 * separator, so grouping separators and any other characters fall away.
 */
package com.sydadex.fastfield.utility

import java.text.DecimalFormatSymbols

class DecimalFormatter(symbols: DecimalFormatSymbols = DecimalFormatSymbols.getInstance()) {

    private val thousandsSeparator = symbols.groupingSeparator
    private val decimalSeparator = symbols.decimalSeparator

    fun cleanup(input: String): String {
        // Handle special cases
        if (input == "-") {
            return input
        }
        // The match covers the whole string, so only a single non-digit character is blanked here;
        // longer text goes through the loop below.
        if (input.matches("\\D".toRegex())) {
            return ""
        }
        if (input.matches("0+".toRegex())) {
            return "0"
        }

        // Build the string without thousand separators
        var decimalAdded = false

        var finalString = ""

        for ((i, character) in input.withIndex()) {
            if (character.isDigit()) {
                finalString += character
            } else if (character == '-' && i == 0) {
                finalString += character
            } else if (character == decimalSeparator && !decimalAdded) {
                // A separator with nothing before it is dropped, so with a dot separator ".5"
                // becomes "5", while "-.5" keeps it because the minus counts.
                if (finalString.isNotEmpty()) {
                    finalString += character
                    decimalAdded = true
                }
            }
        }

        return finalString
    }
}
