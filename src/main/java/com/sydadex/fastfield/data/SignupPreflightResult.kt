/*
 * Outcome of the signup preflight: Ready and SignupDisabled both carry the trial environment,
 * while Error carries only an optional message.
 */
package com.sydadex.fastfield.data

import com.sydadex.fastfield.model.TrialEnvironment

sealed interface SignupPreflightResult {
    data class Ready(val environment: TrialEnvironment) : SignupPreflightResult
    data class SignupDisabled(val environment: TrialEnvironment) : SignupPreflightResult
    data class Error(val message: String?) : SignupPreflightResult
}
