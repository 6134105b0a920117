/*
 * Runs the account-switch screen: it loads the accounts the user can move to, then carries a
 * tapped account through a switch flow chosen by its switch type. Online lists come from the
 * repository; offline lists are built from the org logins stored on the device. Screen data lives
 * in one StateFlow and one-off outcomes go out on a SharedFlow. Password and social switches share
 * performSwitchAccountCall, which can store a PendingSwitch so that onTfaCodeSubmitted can repeat
 * the call with a two-factor code. start must be called first, and a status of 301 anywhere
 * becomes a forced-logout event.
 */
package com.sydadex.fastfield.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sydadex.fastfield.R
import com.sydadex.fastfield.data.SwitchAccountsRepository
import com.sydadex.fastfield.gatekeeper.AuthenticateResult
import com.sydadex.fastfield.gatekeeper.GatekeeperException
import com.sydadex.fastfield.model.AvailableAccount
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.LibraryUtils
import com.sydadex.fastfield.utility.PendoManager
import com.sydadex.fastfield.utility.Utilities
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Each dependency has a default and can be replaced. hasEverLoggedInWithOrgId is true when the
 * stored map of account GUIDs to org ids for the current user name has any entry.
 */
class SwitchAccountsViewModel(
    private val repo: SwitchAccountsRepository = SwitchAccountsRepository(),
    private val isNetworkAvailable: () -> Boolean = { Utilities.isNetworkAvailable() },
    private val hasEverLoggedInWithOrgId: () -> Boolean = {
        LibraryUtils
            .getMultiAccountGuidToOrgIdMap(GlobalState.getInstance().currentUserName)
            .isNotEmpty()
    },
) : ViewModel() {

    companion object {
        private const val TAG = "SwitchAccountsVM"
    }

    // Holds what the UI renders: which screen to show, the account list, the account awaiting a
    // password (passwordPromptFor), the GUID being switched (switchingGuid) and the SSO finalizing
    // flag. Every change is a copy of the whole value.
    private val _state: MutableStateFlow<SwitchAccountsState> =
        MutableStateFlow(SwitchAccountsState())
    val state: StateFlow<SwitchAccountsState> = _state.asStateFlow()

    // There is no replay, so an event emitted while nothing collects is dropped. With a collector
    // present, up to 4 events can wait in the buffer. When the buffer is full, tryEmit returns
    // false and the event is lost rather than suspending the caller.
    private val _events: MutableSharedFlow<SwitchAccountsEvent> =
        MutableSharedFlow(extraBufferCapacity = 4)
    val events: SharedFlow<SwitchAccountsEvent> = _events.asSharedFlow()

    // Makes start run only once, so later calls do not reload the list or change the offline flag.
    private var started = false
    // Set only when the first switch call answers ACCOUNT_NEED_TWOFACTOR. It survives a wrong-code
    // retry so the user can try again. It is cleared on success, on any other answer, on an
    // exception and by onTfaCancel.
    private var pendingSwitch: PendingSwitch? = null

    // The isOffline value saved here decides, for the rest of the ViewModel's life, whether reload
    // and password switches go online or authenticate locally.
    fun start(isOffline: Boolean) {
        if (started) return
        started = true
        _state.value = _state.value.copy(isOffline = isOffline)
        if (isOffline) {
            loadAccountsOffline()
        } else {
            loadAccounts()
        }
    }

    fun reload() {
        if (_state.value.isOffline) loadAccountsOffline() else loadAccounts()
    }

    fun loadAccounts() {
        // Connectivity is checked before the screen goes to LOADING, so without a network the
        // error screen shows straight away and no request is made.
        if (!isNetworkAvailable()) {
            Utilities.logInfo(TAG, "loadAccounts: no connectivity")
            // errorMessageRes and errorMessage are used one at a time: the resource for known cases, the
            // server or exception text otherwise.
            _state.value = _state.value.copy(
                screen = SwitchAccountsScreen.ERROR,
                errorMessageRes = R.string.account_switch_needs_connection_msg,
                errorMessage = null,
            )
            return
        }
        _state.value = _state.value.copy(
            screen = SwitchAccountsScreen.LOADING,
            errorMessageRes = null,
            errorMessage = null,
        )
        // Each call launches its own coroutine, so overlapping calls both write state and the one
        // that finishes last wins.
        viewModelScope.launch {
            try {
                val accounts = repo.getAvailableAccounts()
                _state.value = _state.value.copy(
                    accounts = accounts,
                    screen = SwitchAccountsScreen.LIST,
                )
            } catch (e: GatekeeperException) {
                Utilities.logError(TAG, "loadAccounts: ${e.message}")
                // A 301 emits the logout event instead of setting the error screen.
                if (!emitSessionInvalidLogoutIfApplicable(e.statusCode)) {
                    _state.value = _state.value.copy(
                        screen = SwitchAccountsScreen.ERROR,
                        errorMessage = e.errorMessage ?: e.message,
                        errorMessageRes = null,
                    )
                }
            } catch (e: Exception) {
                Utilities.logException(e)
                _state.value = _state.value.copy(
                    screen = SwitchAccountsScreen.ERROR,
                    errorMessage = e.message,
                    errorMessageRes = null,
                )
            }
        }
    }

    // Reads the stored org suggestions instead of calling the server. Every entry gets switchType
    // "password", so tapping it opens the password prompt and leads to performOfflineSwitch.
    private fun loadAccountsOffline() {
        _state.value = _state.value.copy(
            screen = SwitchAccountsScreen.LOADING,
            errorMessageRes = null,
            errorMessage = null,
        )
        viewModelScope.launch {
            val gs = GlobalState.getInstance()
            val userName = gs.currentUserName ?: ""
            val loginOrgId = gs.sharedPreferences.getString("loginOrgId", "") ?: ""
            val orgs = LibraryUtils.getMultiAccountOrgSuggestions(userName)
            // For example, an org with alias "Field West", orgId "ORG1" and a stored loginOrgId of
            // "org1" becomes an account named "Field West" that is marked as current, because the
            // id comparison ignores case. A blank alias falls back to the orgId.
            val accounts = orgs.map { org ->
                AvailableAccount(
                    accountName = if (!Utilities.stringIsBlank(org.orgAlias)) org.orgAlias!! else org.orgId,
                    accountGuid = org.orgId,
                    accountId = 0,
                    switchType = "password",
                    isCurrentAccount = org.orgId.equals(loginOrgId, ignoreCase = true),
                    isHomeAccount = false,
                    orgId = org.orgId,
                )
            }
            _state.value = _state.value.copy(
                accounts = accounts,
                screen = SwitchAccountsScreen.LIST,
            )
        }
    }

    // Taps on the current account are ignored. Each switch type ends in exactly one of four
    // outcomes: a password prompt, an SSO URL request, a guest switch, or an error event.
    fun onAccountTapped(account: AvailableAccount) {
        if (account.isCurrentAccount) return
        when (SwitchType.fromWire(account.switchType)) {
            SwitchType.PASSWORD -> {
                // When offline, the prompt opens without a network check because the password is
                // checked locally. When online without a network, hasConnectivity has already
                // emitted the error, so the second return leaves the prompt closed.
                if (_state.value.isOffline || hasConnectivity("onAccountTapped")) {
                    _state.value = _state.value.copy(passwordPromptFor = account)
                    return
                }
                return
            }
            SwitchType.QB_SSO, SwitchType.SAML_SSO -> {
                switchSso(account)
                return
            }
            SwitchType.GUEST -> {
                // A guest switch is refused once the user has any org-id login on record. The
                // message depends on whether the tapped entry is the home account.
                if (hasEverLoggedInWithOrgId()) {
                    emitError(if (account.isHomeAccount) R.string.sign_out_to_return_home_msg else R.string.switch_to_guest_not_supported_msg)
                    return
                }
                switchGuest(account)
                return
            }
            SwitchType.UNKNOWN -> {
                Utilities.logError(TAG, "onAccountTapped: unsupported switchType '${account.switchType}'")
                emitError(R.string.error_switching_account_msg)
                return
            }
        }
    }

    fun onPasswordPromptDismissed() {
        _state.value = _state.value.copy(passwordPromptFor = null)
    }

    // Closing the prompt and setting switchingGuid happen before the coroutine starts, so the UI
    // shows progress at once. If the network check below fails, hasConnectivity clears
    // switchingGuid again.
    fun submitPasswordSwitch(account: AvailableAccount, password: String) {
        _state.value = _state.value.copy(
            passwordPromptFor = null,
            switchingGuid = account.accountGuid,
        )
        viewModelScope.launch {
            if (_state.value.isOffline) {
                performOfflineSwitch(account, password)
            } else {
                if (!hasConnectivity("submitPasswordSwitch")) return@launch
                performSwitchAccountCall(
                    accountGuid = account.accountGuid,
                    switchType = account.switchType,
                    credential = PendingCredential.Password(password),
                    authCode = null,
                    isRetry = false,
                )
            }
        }
    }

    // Returns false when there is no network; the error has already been emitted. On true, the
    // caller runs the external sign-in and then calls submitSocialSwitch, onSocialSwitchCancelled
    // or onSocialSwitchFailed.
    fun onSocialSwitchInitiated(account: AvailableAccount): Boolean {
        if (!hasConnectivity("onSocialSwitchInitiated")) return false
        _state.value = _state.value.copy(
            passwordPromptFor = null,
            switchingGuid = account.accountGuid,
        )
        return true
    }

    fun onSocialSwitchCancelled() {
        clearSwitching()
    }

    fun onSocialSwitchFailed() {
        clearSwitching()
        emitError(R.string.error_switching_account_msg)
    }

    // Does not set switchingGuid itself; it relies on onSocialSwitchInitiated having done so for
    // the same account.
    fun submitSocialSwitch(account: AvailableAccount, firebaseIdToken: String) {
        viewModelScope.launch {
            if (!hasConnectivity("submitSocialSwitch")) return@launch
            performSwitchAccountCall(
                accountGuid = account.accountGuid,
                switchType = account.switchType,
                credential = PendingCredential.Social(firebaseIdToken),
                authCode = null,
                isRetry = false,
            )
        }
    }

    // Checks the password against locally stored credentials. A null result counts as failure. The
    // finally block clears switchingGuid on success, on failure and on exceptions alike.
    private suspend fun performOfflineSwitch(account: AvailableAccount, password: String) {
        try {
            val userName = GlobalState.getInstance().currentUserName ?: ""
            // For accounts built by loadAccountsOffline, orgId and accountGuid hold the same
            // value, so the fallback gives the same id either way.
            val orgId = if (account.orgId.isNullOrEmpty()) account.accountGuid else account.orgId
            val authResult = repo.authenticateLocally(userName, password, orgId)
            if (authResult != null) {
                LibraryUtils.applyCurrentSessionFromAuthResult(authResult, password)
                if (!Utilities.stringIsBlank(orgId)) {
                    val multiOrgUserName =
                        (authResult.userName ?: "").ifEmpty { GlobalState.getInstance().currentUserName ?: "" }
                    LibraryUtils.recordMultiAccountOrgLogin(
                        multiOrgUserName,
                        orgId,
                        authResult.orgAlias,
                        authResult.accountUniqueId,
                    )
                }
                Utilities.clearSsoStateForAccountSwitch()
                PendoManager.startSession(authResult, account.accountName)
                _events.tryEmit(SwitchAccountsEvent.SwitchComplete)
            } else {
                Utilities.logError(TAG, "performOfflineSwitch: local auth failed for orgId=$orgId")
                emitError(R.string.error_switching_account_msg)
            }
        } catch (e: Exception) {
            Utilities.logException(e)
            emitError(R.string.error_switching_account_msg)
        } finally {
            clearSwitching()
        }
    }

    // Repeats the stored call with the code attached. With isRetry set, a second
    // ACCOUNT_NEED_TWOFACTOR becomes TwoFactorInvalidCode instead of a new dialog.
    fun onTfaCodeSubmitted(code: String) {
        val pending = pendingSwitch ?: run {
            Utilities.logError(TAG, "onTfaCodeSubmitted: no pending account switch")
            emitError(R.string.error_switching_account_msg)
            return
        }
        if (!hasConnectivity("onTfaCodeSubmitted")) return

        viewModelScope.launch {
            performSwitchAccountCall(
                accountGuid = pending.accountGuid,
                switchType = pending.switchType,
                credential = pending.credential,
                authCode = code,
                isRetry = true,
            )
        }
    }

    // Drops the stored credential, so a later code submission reports that no switch is pending.
    fun onTfaCancel() {
        pendingSwitch = null
        clearSwitching()
    }

    // Re-authenticates once the SSO flow has returned and finishes the switch.
    fun onSsoCompleted() {
        // The network check comes before isFinalizingSwitch is set, so the no-network path never
        // raises that flag.
        if (!hasConnectivity("onSsoCompleted")) return
        _state.value = _state.value.copy(isFinalizingSwitch = true)
        viewModelScope.launch {
            try {
                val currentSession = GlobalState.getInstance().currentUserName ?: ""
                if (currentSession.isEmpty()) {
                    Utilities.logError(
                        TAG,
                        "onSsoCompleted: currentUserName empty after SSO; cookie missing",
                    )
                    emitError(R.string.error_switching_account_msg)
                    return@launch
                }
                val result = repo.reAuthenticateAfterSso(currentSession)
                // Both two-factor codes count as failure here, because this path stores no
                // PendingSwitch that a code could be retried against.
                if (result.code == LibraryUtils.ACCOUNT_NEED_TWOFACTOR ||
                    result.code == LibraryUtils.ACCOUNT_NEED_TWOFACTOR_SETUP
                ) {
                    Utilities.logError(TAG, "onSsoCompleted: post-SSO re-auth returned code ${result.code}")
                    emitError(R.string.error_switching_account_msg)
                } else {
                    // No password is passed, because an SSO login supplies none.
                    LibraryUtils.applyCurrentSessionFromAuthResult(result, null)
                    PendoManager.startSession(result, null)
                    _events.tryEmit(SwitchAccountsEvent.SwitchComplete)
                }
            } catch (e: GatekeeperException) {
                Utilities.logError(TAG, "onSsoCompleted: ${e.errorMessage ?: e.message}")
                if (!emitSessionInvalidLogoutIfApplicable(e.statusCode)) {
                    emitError(R.string.error_switching_account_msg)
                }
            } catch (e: Exception) {
                Utilities.logException(e)
                emitError(R.string.error_switching_account_msg)
            } finally {
                // isFinalizingSwitch is reset on every outcome, including the early return for an
                // empty user name.
                _state.value = _state.value.copy(isFinalizingSwitch = false)
                clearSwitching()
            }
        }
    }

    // Called when SSO returned a non-OK result; aborts the switch quietly.
    fun onSsoCancelled() {
        Utilities.logInfo(TAG, "onSsoCancelled: SSO returned non-OK; aborting switch")
        clearSwitching()
    }

    // Shared by the first password or social attempt and by the two-factor retry. Every branch
    // ends by clearing switchingGuid, either directly or through
    // finishPostAuthBookkeepingViaSessionToken.
    private suspend fun performSwitchAccountCall(
        accountGuid: String,
        switchType: String,
        credential: PendingCredential,
        authCode: String?,
        isRetry: Boolean,
    ) {
        try {
            // The device id is sent only with an auth code, and a stored empty id is treated as
            // absent.
            val deviceId = if (authCode == null) {
                null
            } else {
                GlobalState.getInstance().sharedPreferences
                    .getString("deviceId", null)
                    ?.takeIf { it.isNotEmpty() }
            }
            val response = when (credential) {
                is PendingCredential.Password -> repo.switchAccountPassword(
                    accountGuid = accountGuid,
                    switchType = switchType,
                    password = credential.password,
                    authCode = authCode,
                    deviceId = deviceId,
                )
                is PendingCredential.Social -> repo.switchAccountSocial(
                    accountGuid = accountGuid,
                    firebaseIdToken = credential.firebaseIdToken,
                    authCode = authCode,
                    deviceId = deviceId,
                )
            }

            when (response.code) {
                200 -> {
                    // optString returns an empty string for a missing key, so missing data and a
                    // missing token both fail the blank check below.
                    val sessionToken = response.data?.optString("sessionToken") ?: ""
                    if (Utilities.stringIsBlank(sessionToken)) {
                        Utilities.logError(TAG, "switchAccount 200 returned no sessionToken")
                        emitError(R.string.error_switching_account_msg)
                        clearSwitching()
                        pendingSwitch = null
                        return
                    }
                    pendingSwitch = null
                    // Only a password credential is passed on, so after a social switch the
                    // session is applied with a null password.
                    val enteredPassword = (credential as? PendingCredential.Password)?.password
                    finishPostAuthBookkeepingViaSessionToken(sessionToken, enteredPassword)
                }
                // Two-factor setup cannot be done from this screen, so the switch is dropped
                // rather than stored for a retry.
                LibraryUtils.ACCOUNT_NEED_TWOFACTOR_SETUP -> {
                    emitError(R.string.two_factor_setup_required_for_account_msg)
                    pendingSwitch = null
                    clearSwitching()
                }
                LibraryUtils.ACCOUNT_NEED_TWOFACTOR -> {
                    if (isRetry) {
                        // Wrong code on retry.
                        _events.tryEmit(SwitchAccountsEvent.TwoFactorInvalidCode)
                    } else {
                        // Stores the credential so the code can be submitted later. hasGA, hasSMS
                        // and hasBU default to false when the response has no data.
                        pendingSwitch = PendingSwitch(
                            accountGuid = accountGuid,
                            switchType = switchType,
                            credential = credential,
                        )
                        val data = response.data
                        _events.tryEmit(
                            SwitchAccountsEvent.ShowTwoFactorDialog(
                                hasGA = data?.optBoolean("hasGA") ?: false,
                                hasSMS = data?.optBoolean("hasSMS") ?: false,
                                hasBU = data?.optBoolean("hasBU") ?: false,
                            ),
                        )
                    }
                    // Clears the spinner in both branches, since the two-factor dialog takes over
                    // from here.
                    clearSwitching()
                }
                else -> {
                    Utilities.logError(TAG, "switchAccount unexpected code ${response.code}")
                    if (!emitSessionInvalidLogoutIfApplicable(response.code)) {
                        emitError(R.string.error_switching_account_msg)
                    }
                    pendingSwitch = null
                    clearSwitching()
                }
            }
        } catch (e: GatekeeperException) {
            Utilities.logError(TAG, "switchAccount: ${e.errorMessage ?: e.message}")
            if (!emitSessionInvalidLogoutIfApplicable(e.statusCode)) {
                emitError(R.string.error_switching_account_msg)
            }
            pendingSwitch = null
            clearSwitching()
        } catch (e: Exception) {
            Utilities.logException(e)
            emitError(R.string.error_switching_account_msg)
            pendingSwitch = null
            clearSwitching()
        }
    }

    // Asks the server for an SSO URL and emits OpenSsoUrl along with the switch type. The UI opens
    // the URL and later calls onSsoCompleted or onSsoCancelled.
    private fun switchSso(account: AvailableAccount) {
        if (!hasConnectivity("switchSso")) return
        _state.value = _state.value.copy(switchingGuid = account.accountGuid)
        viewModelScope.launch {
            try {
                val response = repo.switchAccountSso(account.accountGuid, account.switchType)
                val url = response.data?.optString("url") ?: ""
                if (response.code == 200 && !Utilities.stringIsBlank(url)) {
                    _events.tryEmit(SwitchAccountsEvent.OpenSsoUrl(url, account.switchType))
                } else if (response.code == 200) {
                    Utilities.logError(
                        TAG,
                        "switchSso: 200 OK but Portal returned no SSO url " +
                            "(switchType=${account.switchType}, accountGuid=${account.accountGuid})",
                    )
                    if (!emitSessionInvalidLogoutIfApplicable(response.code)) {
                        emitError(R.string.error_switching_account_msg)
                    }
                } else {
                    Utilities.logError(TAG, "switchSso unexpected code ${response.code}")
                    if (!emitSessionInvalidLogoutIfApplicable(response.code)) {
                        emitError(R.string.error_switching_account_msg)
                    }
                }
            } catch (e: GatekeeperException) {
                Utilities.logError(TAG, "switchSso: ${e.errorMessage ?: e.message}")
                if (!emitSessionInvalidLogoutIfApplicable(e.statusCode)) {
                    emitError(R.string.error_switching_account_msg)
                }
            } catch (e: Exception) {
                Utilities.logException(e)
                emitError(R.string.error_switching_account_msg)
            } finally {
                // Switching is cleared as soon as the URL request finishes, before the browser
                // flow returns. onSsoCompleted tracks its own phase with isFinalizingSwitch.
                clearSwitching()
            }
        }
    }

    // Sets switchingGuid before launching so progress shows while setFloatingUser runs.
    private fun switchGuest(account: AvailableAccount) {
        if (!hasConnectivity("switchGuest")) return
        _state.value = _state.value.copy(switchingGuid = account.accountGuid)
        viewModelScope.launch {
            switchGuestAccount(account)
        }
    }

    /**
     * Guest switch: setFloatingUser → if true, reAuth + session → emit SwitchComplete.
     * If setFloatingUser is false, finish with something_went_wrong only (no reAuth).
     */
    private suspend fun switchGuestAccount(account: AvailableAccount) {
        try {
            val userId = GlobalState.getInstance().currentUserId
            // For example, the home account calls setFloatingUser(userId, 0, false), while an
            // account with accountId 42 calls setFloatingUser(userId, 42, true).
            val target = if (account.isHomeAccount) 0 else account.accountId
            val setOk: Boolean = repo.setFloatingUser(userId, target, !account.isHomeAccount)
            if (setOk) {
                val global = GlobalState.getInstance()
                val user: String = global.currentUserName
                val password: String = global.currentPassword
                // Logs in again with the credentials stored for the current session, so the new
                // session reflects the floating-user change.
                val reAuth: AuthenticateResult = repo.reAuthenticate(user, password)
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
            if (!emitSessionInvalidLogoutIfApplicable(e.statusCode)) {
                emitError(R.string.switch_failed_sign_in_again_msg)
            }
        } catch (e: Exception) {
            Utilities.logException(e)
            emitError(R.string.switch_failed_sign_in_again_msg)
        } finally {
            clearSwitching()
        }
    }

    // Exchanges the session token from a 200 switch response for a full auth result. It then
    // applies the session, records the org login when an orgId is present, clears SSO state,
    // starts the analytics session and emits SwitchComplete. If two-factor is still required, it
    // reports an error and applies nothing.
    private suspend fun finishPostAuthBookkeepingViaSessionToken(
        sessionToken: String,
        enteredPassword: String?,
    ) {
        try {
            val authResult = repo.reAuthenticateWithSessionToken(sessionToken, enteredPassword)
            if (authResult.code == LibraryUtils.ACCOUNT_NEED_TWOFACTOR) {
                emitError(R.string.two_factor_still_required_after_switch_msg)
            } else {
                LibraryUtils.applyCurrentSessionFromAuthResult(authResult, enteredPassword)
                val orgId = authResult.orgId
                if (!Utilities.stringIsBlank(orgId)) {
                    LibraryUtils.recordMultiAccountOrgLogin(
                        authResult.userName,
                        orgId,
                        authResult.orgAlias,
                        authResult.accountUniqueId,
                    )
                }
                Utilities.clearSsoStateForAccountSwitch()
                PendoManager.startSession(authResult, null)
                _events.tryEmit(SwitchAccountsEvent.SwitchComplete)
            }
        } catch (e: GatekeeperException) {
            Utilities.logError(TAG, "post-switch re-auth: ${e.errorMessage ?: e.message}")
            if (!emitSessionInvalidLogoutIfApplicable(e.statusCode)) {
                emitError(R.string.error_switching_account_msg)
            }
        } catch (e: Exception) {
            Utilities.logException(e)
            emitError(R.string.error_switching_account_msg)
        } finally {
            clearSwitching()
        }
    }

    // A null switchingGuid means no switch is in progress. Every path that ends a switch calls
    // this.
    internal fun clearSwitching() {
        _state.value = _state.value.copy(switchingGuid = null)
    }

    // On failure it also clears switchingGuid and emits the connection error, so callers only need
    // to return.
    private fun hasConnectivity(action: String): Boolean {
        if (isNetworkAvailable()) return true
        Utilities.logInfo(TAG, "$action: blocked, no network connectivity")
        clearSwitching()
        emitError(R.string.account_switch_needs_connection_msg)
        return false
    }

    // Uses tryEmit so it can be called from code that cannot suspend, subject to the buffer rules
    // on _events.
    internal fun emitError(messageRes: Int) {
        _events.tryEmit(SwitchAccountsEvent.ShowError(messageRes))
    }

    // Only status 301 counts as a session invalidated by the server. Returning true tells the
    // caller to skip its own error event, so the user sees a single outcome.
    internal fun emitSessionInvalidLogoutIfApplicable(statusCode: Int): Boolean {
        if (statusCode != 301) return false
        Utilities.logError(TAG, "Session invalidated server-side (HTTP 301) — forcing logout")
        _events.tryEmit(SwitchAccountsEvent.SessionInvalidLogout)
        return true
    }

    // Holds the typed credential captured at credential-entry time so the
    // retry call can re-supply it with the authCode appended.
    private sealed interface PendingCredential {
        data class Password(val password: String) : PendingCredential
        data class Social(val firebaseIdToken: String) : PendingCredential
    }

    // Holds everything needed to repeat the switch call with an auth code. switchType is the raw
    // string from the account, passed through unchanged.
    private data class PendingSwitch(
        val accountGuid: String,
        val switchType: String,
        val credential: PendingCredential,
    )
}
