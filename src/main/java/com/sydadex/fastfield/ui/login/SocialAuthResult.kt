package com.sydadex.fastfield.ui.login

/** Result of a social sign-in attempt. */
internal sealed interface SocialAuthResult {
    /**
     * email is nullable; only idToken is always present in a Token.
     */
    data class Token(val idToken: String, val email: String?) : SocialAuthResult
    data object Cancelled : SocialAuthResult
    data class Error(val message: String?) : SocialAuthResult
}
