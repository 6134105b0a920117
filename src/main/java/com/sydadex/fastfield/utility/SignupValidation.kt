/*
 * Checks sign-up form input. passwordRequirements scores a password against four separate rules,
 * and isValidPassword passes only when all four hold. E-mail gets two checks: a lenient
 * completeness check and a full check handed to Utilities.isValidEmailAddress. Null input is
 * treated as an empty string.
 */
package com.sydadex.fastfield.utility

/**
 * Sign-up form validation rules.
 */
object SignupValidation {

    const val MIN_PASSWORD_LENGTH = 8

    /** Which password requirements are met. */
    data class PasswordRequirements(
        val hasMinLength: Boolean,
        val hasUppercase: Boolean,
        val hasLowercase: Boolean,
        val hasDigit: Boolean
    ) {
        val allMet: Boolean get() = hasMinLength && hasUppercase && hasLowercase && hasDigit
    }

    @JvmStatic
    fun passwordRequirements(password: String?): PasswordRequirements {
        val p = password ?: ""
        // Only ASCII letters and digits count, so "abcdefg1" meets length and digit but not
        // uppercase, and allMet is false.
        return PasswordRequirements(
            hasMinLength = p.length >= MIN_PASSWORD_LENGTH,
            hasUppercase = p.any { it in 'A'..'Z' },
            hasLowercase = p.any { it in 'a'..'z' },
            hasDigit = p.any { it in '0'..'9' }
        )
    }

    /** Lenient "looks complete" check: the trimmed e-mail contains '@' and '.'. */
    @JvmStatic
    fun emailLooksComplete(email: String?): Boolean {
        val e = email?.trim() ?: ""
        // The order of the characters is not checked, so "a.b@" passes while "a@b" fails because
        // it has no '.'.
        return e.contains('@') && e.contains('.')
    }

    @JvmStatic
    fun isValidEmail(email: String?): Boolean = Utilities.isValidEmailAddress(email?.trim() ?: "")

    @JvmStatic
    fun isValidPassword(password: String?): Boolean = passwordRequirements(password).allMet
}
