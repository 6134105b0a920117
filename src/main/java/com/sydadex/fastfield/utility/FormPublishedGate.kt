/*
 * Keeps a per-account "seen" flag in a private preferences file. shouldShow returns true until
 * markSeen stores the flag, and always returns false when Utilities.isWhiteLabel() is true. The
 * key is the prefix plus the current account id, falling back to the user id and then "default",
 * so each account gets its own flag.
 */
package com.sydadex.fastfield.utility

import android.content.Context

object FormPublishedGate {

    private const val PREFS_NAME = "ff_form_published"
    private const val KEY_SEEN_PREFIX = "form_published_seen"

    @JvmStatic
    fun shouldShow(context: Context): Boolean {
        if (Utilities.isWhiteLabel()) return false
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return !prefs.getBoolean(seenKey(), false)
    }

    @JvmStatic
    fun markSeen(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(seenKey(), true)
            .apply()
    }

    @JvmStatic
    fun clearSeenState(context: Context, accountUniqueId: String?, userUniqueId: String?) {
        // Uses the same fallback order as seenKey, but takes the ids as arguments, so the flag of
        // an account that is not current can be removed.
        val accountKey = accountUniqueId?.takeIf { it.isNotBlank() }
            ?: userUniqueId?.takeIf { it.isNotBlank() }
            ?: "default"
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove("${KEY_SEEN_PREFIX}_$accountKey")
            .apply()
    }

    private fun seenKey(): String {
        val state = GlobalState.getInstance()
        val accountKey = state.currentAccountUniqueId.takeIf { !it.isNullOrBlank() }
        val userKey = state.currentUserUniqueId.takeIf { !it.isNullOrBlank() }
        return "${KEY_SEEN_PREFIX}_${accountKey ?: userKey ?: "default"}"
    }
}
