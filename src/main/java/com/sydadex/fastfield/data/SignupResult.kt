package com.sydadex.fastfield.data

sealed interface SignupResult {
    /**
     * Both fields are nullable; a success may return neither.
     */
    data class Success(val orgId: String?, val antiforgeryToken: String?) : SignupResult
    data object AccountExists : SignupResult
    data object Failed : SignupResult
    /** The signup was rejected with a [message] describing why. */
    data class Validation(val message: String) : SignupResult
}
