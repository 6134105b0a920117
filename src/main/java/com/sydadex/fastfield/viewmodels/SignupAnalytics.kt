package com.sydadex.fastfield.viewmodels

/** Analytics hook for the signup flow. Each callback receives whether the
 *  phone field was shown. */
interface SignupAnalytics {
    fun signupStarted(phoneFieldEnabled: Boolean)
    /** Fired when a signup step is completed. */
    fun stepCompleted(step: Int, phoneFieldEnabled: Boolean)
    fun signupCompleted(phoneFieldEnabled: Boolean)

    /** Default no-op implementation for callers that don't wire analytics. */
    object NoOp : SignupAnalytics {
        // Bodies are empty, so passing this object records nothing, and callers can invoke every
        // callback without checking whether analytics is wired.
        override fun signupStarted(phoneFieldEnabled: Boolean) {}
        override fun stepCompleted(step: Int, phoneFieldEnabled: Boolean) {}
        override fun signupCompleted(phoneFieldEnabled: Boolean) {}
    }
}
