/*
 * Holds the whole signup form as one parcelable value and derives from it which buttons are
 * enabled and which step number to show.
 */
package com.sydadex.fastfield.viewmodels

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

import com.sydadex.fastfield.utility.SignupValidation

/**
 * Every field has a default, so SignupUiState() starts on the email step with an empty form.
 */
@Parcelize
data class SignupUiState(
    val step: SignupStep = SignupStep.EMAIL,
    val email: String = "",
    val name: String = "",
    val phone: String = "",
    val phoneRegion: String = "US",
    val password: String = "",
    val showPassword: Boolean = false,
    val companyName: String = "",
    val teamSize: TeamSize? = null,
    val phoneFieldEnabled: Boolean = true,
    val isSubmitting: Boolean = false,
    val signupUnavailable: Boolean = false,
    val error: SignupError? = null,
) : Parcelable {
    val continueEnabled: Boolean
        get() = !isSubmitting && SignupValidation.emailLooksComplete(email)

    /**
     * Phone is required only while phoneFieldEnabled is true; when it is false, a blank phone
     * still passes.
     */
    val createAccountEnabled: Boolean
        get() = !isSubmitting &&
            name.isNotBlank() &&
            (!phoneFieldEnabled || phone.isNotBlank()) &&
            SignupValidation.isValidPassword(password)

    val finishEnabled: Boolean
        get() = !isSubmitting && companyName.isNotBlank() && teamSize != null

    val stepNumber: Int
        get() = when (step) {
            SignupStep.EMAIL -> 1
            SignupStep.DETAILS -> 2
            // LOADING shares number 3 with TEAM, so entering LOADING leaves the shown step at 3.
            SignupStep.TEAM, SignupStep.LOADING -> 3
        }
}
