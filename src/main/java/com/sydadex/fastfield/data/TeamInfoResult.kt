package com.sydadex.fastfield.data

/** Result of the team info update. */
sealed interface TeamInfoResult {
    data object Success : TeamInfoResult
    /** The input was rejected; [message] describes why. */
    data class Validation(val message: String) : TeamInfoResult
    /**
     * Failure with no message, unlike Validation.
     */
    data object Failed : TeamInfoResult
}
