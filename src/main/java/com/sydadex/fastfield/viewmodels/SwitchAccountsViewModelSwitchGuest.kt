package com.sydadex.fastfield.viewmodels

import com.sydadex.fastfield.R
import com.sydadex.fastfield.gatekeeper.AuthenticateResult
import com.sydadex.fastfield.gatekeeper.GatekeeperException
import com.sydadex.fastfield.model.AvailableAccount
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.LibraryUtils
import com.sydadex.fastfield.utility.PendoManager
import com.sydadex.fastfield.utility.Utilities

/**
 * Guest switch: setFloatingUser → if true, reAuth + session → emit SwitchComplete.
 * If setFloatingUser is false, finish with something_went_wrong only (no reAuth).
 */
private suspend fun SwitchAccountsViewModel.switchGuest(account: AvailableAccount) {
    try {
        val userId = GlobalState.getInstance().currentUserId
        // The home account is sent as target 0, and the third flag is true only for non-home
        // accounts.
        val target = if (account.isHomeAccount) 0 else account.accountId
        val setOk: Boolean = repo.setFloatingUser(userId, target, !account.isHomeAccount)
        if (setOk) {
            val global = GlobalState.getInstance()
            val user: String = global.currentUserName
            val password: String = global.currentPassword
            val reAuth: AuthenticateResult = repo.reAuthenticate(user, password)
            // The new session is applied before the Pendo session and SwitchComplete, so anything
            // reacting to the event sees the switched account.
            LibraryUtils.applyCurrentSessionFromAuthResult(reAuth, null)
            PendoManager.startSession(reAuth, account.accountName)
            _events.tryEmit(SwitchAccountsEvent.SwitchComplete)
        } else {
            Utilities.logError("SwitchAccountsVM", "switchGuest: setFloatingUser returned false")
            emitError(R.string.something_went_wrong)
            clearSwitching()
            return
        }
    } catch (e: GatekeeperException) {
        Utilities.logError("SwitchAccountsVM", "switchGuest: ${e.errorMessage ?: e.message}")
        // A session-invalid status triggers the logout event instead of the generic switch-failed
        // message.
        if (!emitSessionInvalidLogoutIfApplicable(e.statusCode)) {
            emitError(R.string.switch_failed_sign_in_again_msg)
        }
    } catch (e: Exception) {
        Utilities.logException(e)
        emitError(R.string.switch_failed_sign_in_again_msg)
    } finally {
        // Runs on every path, including the early return after setFloatingUser fails.
        clearSwitching()
    }
}
