package com.sydadex.fastfield.gatekeeper

import android.content.Context
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.Utilities
import java.net.HttpURLConnection

/**
 * Single source of the `X-Gatekeeper-*` HTTP headers attached to outbound
 * requests.
 *
 * X-Gatekeeper-Client is sent as "android-<build>-<ver>";
 * X-Gatekeeper-Client-Compatibility is a ";"-separated list of capability
 * tokens.
 */
object GatekeeperClientHeaders {

    private const val CLIENT_TYPE = "android"

    /** Capability tokens sent in X-Gatekeeper-Client-Compatibility. */
    private val CLIENT_COMPATIBILITIES = listOf("multi-account")

    const val HEADER_CLIENT = "X-Gatekeeper-Client"
    const val HEADER_CLIENT_TYPE = "X-Gatekeeper-Client-Type"
    const val HEADER_CLIENT_VERSION = "X-Gatekeeper-Client-Version"
    const val HEADER_CLIENT_PACKAGE = "X-Gatekeeper-Client-Package"
    const val HEADER_CLIENT_COMPATIBILITY = "X-Gatekeeper-Client-Compatibility"

    @JvmStatic
    fun asMap(): Map<String, String> {
        // With no GlobalState or context, headers are still sent: version code -1, and empty
        // version name and package.
        val ctx: Context? = GlobalState.getInstance()?.applicationContext
        val versionCode = if (ctx != null) Utilities.getVersionCode(ctx) else -1
        val versionName = if (ctx != null) Utilities.getVersionName(ctx) ?: "" else ""
        val packageName = ctx?.packageName ?: ""
        // Example: version code 120 and name 4.2.0 give "android-120-4.2.0"; with no context the
        // value is "android--1-".
        return mapOf(
            HEADER_CLIENT to "android-$versionCode-$versionName",
            HEADER_CLIENT_TYPE to CLIENT_TYPE,
            HEADER_CLIENT_VERSION to versionName,
            HEADER_CLIENT_PACKAGE to packageName,
            HEADER_CLIENT_COMPATIBILITY to CLIENT_COMPATIBILITIES.joinToString(";"),
        )
    }

    /** Convenience: apply all five X-Gatekeeper-* headers to a connection. */
    @JvmStatic
    fun applyTo(conn: HttpURLConnection) {
        for ((name, value) in asMap()) {
            // setRequestProperty replaces any value already set under the same name, so repeat
            // calls don't duplicate headers; it must run before the connection is opened.
            conn.setRequestProperty(name, value)
        }
    }
}
