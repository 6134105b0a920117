package com.sydadex.fastfield.data

/**
 * Token source kept behind an interface so implementations can be swapped.
 */
interface RecaptchaTokenProvider {
    /**
     * Returns a reCAPTCHA Enterprise token for the given action name,
     * or null if the token could not be fetched.
     */
    suspend fun fetchToken(action: String): String?
}
