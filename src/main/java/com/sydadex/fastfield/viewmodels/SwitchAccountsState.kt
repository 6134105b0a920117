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
)
