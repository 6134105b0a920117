/*
 * Requests a new portal API token on the IO dispatcher with session-grant form data, then stores
 * the returned access token in GlobalState under the given token type. Every failure is logged and
 * rethrown as GatekeeperException, so callers handle that one type.
 */
package com.sydadex.fastfield.data

import android.util.Log

import com.sydadex.fastfield.enums.AuthTokenType
import com.sydadex.fastfield.gatekeeper.GatekeeperException
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.Utilities
import com.sydadex.fastfield.utility.TAG

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PortalRepository.refreshPortalApiToken(scope: String, tokenType: AuthTokenType) = withContext(Dispatchers.IO)
{
    val formData = mutableMapOf<String, String>(
        Pair("grant_type", "Session"),
        Pair("client_id", "YOUR_CLIENT_ID"),
        Pair("scope", scope))

    try {
        Log.i(this.TAG, "====== calling refreshPortalApiToken ======")

        val response = network.fetchPortalApiToken("Android", formData)

        Log.i(this.TAG, "====== refreshPortalApiToken done, response code: ${response.code()} ======")

        // Only HTTP 200 counts as success; a missing body passes a null token to GlobalState.
        if (response.code() == 200) {
            GlobalState.getInstance().setPortalApiToken(tokenType, response.body()?.accessToken)
        } else {
            val message = "refreshPortalApiToken invalid response ${response.code()}"
            Log.e(this.TAG, message)
            // This exception is caught just below, so the caller receives it wrapped in
            // GatekeeperException.
            throw Exception(message)
        }
    } catch (e: Throwable) {
        Utilities.logException(e)
        Utilities.logError(this.TAG, "getPortalApiToken error: ${e.message}")
        throw GatekeeperException(e)
    }

    Log.i(this.TAG, "========= Done with refreshPortalApiToken")
}
