/*
 * Holds whether validation is running; it starts out as not validating.
 */
package com.sydadex.fastfield.model

data class ValidationState(
    val isValidating: Boolean = false
)
