/*
 * Runs account-switching and re-authentication calls on the injected IO dispatcher.
 * getAvailableAccounts fetches the server's account rows, fills in blank org ids from the stored
 * login org or the per-user GUID-to-org map, then prunes that stored map against the resulting
 * list. The three switch methods all call the same api.switchAccount and differ only in which
 * argument slots they fill. Each re-authentication method creates a fresh LibraryUtils instance.
 */
package com.sydadex.fastfield.data

import com.sydadex.fastfield.gatekeeper.AuthenticateResult
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient
import com.sydadex.fastfield.gatekeeper.GatekeeperException
import com.sydadex.fastfield.gatekeeper.GatekeeperResult
import com.sydadex.fastfield.model.AvailableAccount
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.LibraryUtils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Account switching: server APIs from [GatekeeperApiClient] plus re-authentication via [LibraryUtils].
 */
class SwitchAccountsRepository(
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val api: GatekeeperApiClient = GatekeeperApiClient.getInstance(),
) {

    /**
     * Org id precedence is the row's own non-blank org id, then the login org for the current
     * account, then the stored map for password or SSO rows. For example, a current-account row
     * with a blank org id and a stored login org "A" comes back as a copy with orgId "A".
     */
    suspend fun getAvailableAccounts(): List<AvailableAccount> = withContext(io) {
        val raw = api.getAvailableAccounts()
        val state = GlobalState.getInstance()
        val uname = state.currentUserName
        // A stored blank value counts as absent, so the current-account branch never copies in an
        // empty org id.
        val loginOrg = state.sharedPreferences.getString("loginOrgId", null)
            ?.takeIf { it.isNotBlank() }
        val guidToOrg = if (!uname.isNullOrBlank()) {
            // The map is read only when a user name is known. The !! throws if the utility returns
            // null.
            LibraryUtils.getMultiAccountGuidToOrgIdMap(uname)!!
        } else {
            emptyMap()
        }
        // Fill in missing org ids from the login org (current account) or the stored multi-account map
        raw!!.map { row ->
            when {
                // A row that already has an org id is returned unchanged, even if it is the
                // current account.
                !row.orgId.isNullOrBlank() -> row
                row.isCurrentAccount && !loginOrg.isNullOrBlank() -> row.copy(orgId = loginOrg)
                // Only the switch types recognised by isPasswordOrSsoRow use the map. A missing or
                // blank entry leaves the row unchanged.
                isPasswordOrSsoRow(row.switchType) ->
                    guidToOrg[row.accountGuid]?.takeIf { it.isNotBlank() }?.let { row.copy(orgId = it) } ?: row
                else -> row
            }
        }.also { enriched ->
            if (!uname.isNullOrBlank()) {
                // Pruning is given the enriched list rather than the raw one, so it sees the org
                // ids that were just filled in.
                LibraryUtils.pruneMultiAccountOrgsAgainstAvailable(uname, enriched)
            }
        }
    }

    private fun isPasswordOrSsoRow(switchType: String?): Boolean {
        // Matching ignores case. A null type returns false before any comparison.
        val n = switchType?.lowercase() ?: return false
        return n == "credentials" || n == "password" || n == "qb-sso" || n == "saml-sso"
    }

    suspend fun switchAccountPassword(
        accountGuid: String?,
        switchType: String?,
        password: String?,
        authCode: String? = null,
        deviceId: String? = null,
    ): GatekeeperResult = withContext(io) {
        // The last slot carries the social token, so it is null on the password path.
        api.switchAccount(
            accountGuid,
            switchType,
            password,
            authCode,
            deviceId,
            null,
        )
    }

    suspend fun switchAccountSocial(
        accountGuid: String?,
        firebaseIdToken: String?,
        authCode: String? = null,
        deviceId: String? = null,
    ): GatekeeperResult = withContext(io) {
        // A social switch sends type "credentials" with no password, and puts the Firebase token
        // in the last slot.
        api.switchAccount(
            accountGuid,
            "credentials",
            null,
            authCode,
            deviceId,
            firebaseIdToken,
        )
    }

    suspend fun switchAccountSso(accountGuid: String?, switchType: String?): GatekeeperResult = withContext(io) {
        // Only the GUID and switch type are sent. The password, code, device and token slots are
        // all null.
        api.switchAccount(
            accountGuid,
            switchType,
            null,
            null,
            null,
            null,
        )
    }

    suspend fun setFloatingUser(userId: Int, accountId: Int, isActivateFloat: Boolean): Boolean = withContext(io) {
        api.setFloatingUserAccount(userId, accountId, isActivateFloat)
    }

    @Throws(GatekeeperException::class)
    suspend fun reAuthenticateWithSessionToken(
        sessionToken: String?,
        passwordToPersist: String? = null,
    ): AuthenticateResult = withContext(io) {
        // An empty string is passed in the second argument position.
        LibraryUtils().authenticateWithSessionToken(
            sessionToken,
            "",
            passwordToPersist,
        )
    }

    @Throws(GatekeeperException::class)
    suspend fun reAuthenticate(username: String?, password: String?): AuthenticateResult = withContext(io) {
        LibraryUtils().authenticate(
            username,
            password,
            "",
        )
    }

    suspend fun authenticateLocally(
        username: String?,
        password: String?,
        orgId: String?,
    ): AuthenticateResult? = withContext(io) {
        LibraryUtils().authenticateLocal(
            username,
            password,
            orgId,
        )
    }

    /**
     * After QB-SSO switch: re-authenticate with the cookie user name and no password.
     */
    @Throws(GatekeeperException::class)
    suspend fun reAuthenticateAfterSso(cookieUserName: String?): AuthenticateResult = withContext(io) {
        // Authenticates with the cookie user name and an empty password.
        LibraryUtils().authenticate(
            cookieUserName,
            "",
            "",
        )
    }
}
