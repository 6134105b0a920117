package com.sydadex.fastfield.viewmodels

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

sealed interface SignupError : Parcelable {
    /** Email already has an account. */
    @Parcelize
    data object AccountExists : SignupError

    /** Catch-all failure. */
    @Parcelize
    data object Generic : SignupError

    /** Email format check failed. */
    @Parcelize
    data object InvalidEmail : SignupError

    /** Phone number check failed. */
    @Parcelize
    data object InvalidPhone : SignupError

    /** Error carrying a message to show to the user. */
    @Parcelize
    data class Server(val message: String) : SignupError
}
