package com.sydadex.fastfield.ui.login

/** What a provider launcher delivers back. */
internal fun interface SocialAuthCallback {
    /**
     * Each call carries one SocialAuthResult: a token, a cancellation or an error.
     */
    fun onResult(result: SocialAuthResult)
}
