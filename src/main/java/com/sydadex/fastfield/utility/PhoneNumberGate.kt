package com.sydadex.fastfield.utility

/**
 * Abstraction over phone-number validation + E.164 conversion.
 *
 * `PhoneNumberSupport` (libphonenumber) is the concrete implementation.
 */
interface PhoneNumberGate {
    fun isValid(regionCode: String, nationalNumber: String): Boolean
    fun toE164(regionCode: String, nationalNumber: String): String?

    /** Accepts any non-blank number and returns it unchanged. */
    object Permissive : PhoneNumberGate {
        // Ignores regionCode, so any non-blank string passes, letters included.
        override fun isValid(regionCode: String, nationalNumber: String): Boolean =
            nationalNumber.isNotBlank()
        // Adds no '+' or dial code; the result is E.164 only if the input already was.
        override fun toE164(regionCode: String, nationalNumber: String): String? =
            if (nationalNumber.isBlank()) null else nationalNumber
    }
}
