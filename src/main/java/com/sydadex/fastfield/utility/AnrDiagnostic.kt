package com.sydadex.fastfield.utility

/**
 * Exception that carries a synthetic ANR stack trace; it does not capture
 * the stack of the thread that creates it.
 */
class AnrDiagnostic(message: String) : Exception(message) {
    override fun fillInStackTrace(): Throwable = this
}
