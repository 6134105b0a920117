/*
 * Adapts submitLoginScreen to a no-argument function object by capturing the sign-in callback, the
 * flags and the form's state holders when it is built.
 */
package com.sydadex.fastfield.ui.login

import androidx.compose.runtime.MutableState

internal class LoginSubmitAction(
    private val onSignIn: (String, String, String, Boolean, Boolean) -> Unit,
    private val usingStoredPassword: Boolean,
    private val orgId: MutableState<String>,
    private val showOrgId: Boolean,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val saveCredentials: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The MutableState holders are passed on as they are, not their current values.
     */
    override fun invoke() = submitLoginScreen(
        onSignIn = onSignIn,
        usingStoredPassword = usingStoredPassword,
        orgId = orgId,
        showOrgId = showOrgId,
        email = email,
        password = password,
        saveCredentials = saveCredentials,
    )
}
