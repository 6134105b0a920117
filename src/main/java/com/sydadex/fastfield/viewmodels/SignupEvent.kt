package com.sydadex.fastfield.viewmodels

/**
 * One-shot outputs the host observes to drive navigation out of the signup
 * screen.
 */
sealed interface SignupEvent {
    /** Continue into the authenticated app. */
    data object LaunchAuthenticatedApp : SignupEvent

    /** Close the signup screen. */
    data object Exit : SignupEvent

    /** Navigate to login. */
    data object GoToLogin : SignupEvent
}
