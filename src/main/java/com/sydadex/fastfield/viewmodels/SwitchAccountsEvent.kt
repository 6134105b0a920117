/*
 * Closed set of one-off events for the account-switch flow; because the interface is sealed, a
 * `when` over these events can be exhaustive.
 */
package com.sydadex.fastfield.viewmodels

sealed interface SwitchAccountsEvent {
    data class OpenSsoUrl(
        val url: String,
        val switchType: String
    ) : SwitchAccountsEvent

    data class ShowTwoFactorDialog(
        val hasGA: Boolean,
        val hasSMS: Boolean,
        val hasBU: Boolean
    ) : SwitchAccountsEvent

    data object SwitchComplete : SwitchAccountsEvent

    /**
     * Holds a string resource id rather than text, so the receiver resolves the message.
     */
    data class ShowError(val messageRes: Int) : SwitchAccountsEvent

    data object TwoFactorInvalidCode : SwitchAccountsEvent

    data object SessionInvalidLogout : SwitchAccountsEvent
}
