package com.sydadex.fastfield.viewmodels

import com.sydadex.fastfield.model.AvailableAccount

/**
 * Defaults describe the first render: loading, no accounts, nothing switching, no error. Errors
 * may be text or resource id.
 */
data class SwitchAccountsState(
    val screen: SwitchAccountsScreen = SwitchAccountsScreen.LOADING,
    val accounts: List<AvailableAccount> = emptyList(),
    val switchingGuid: String? = null,           // which account is currently switching
    val isFinalizingSwitch: Boolean = false,
    val passwordPromptFor: AvailableAccount? = null,
    val isOffline: Boolean = false,
    val errorMessage: String? = null,
    val errorMessageRes: Int? = null             // string resource id
) {
    /** True while any account switch is in progress. */
    val isSwitching: Boolean get() = switchingGuid != null

    /** The account being switched to, when it is in the list. */
    val switchingTarget: AvailableAccount? get() = accounts.firstOrNull { it.accountGuid == switchingGuid }
}
