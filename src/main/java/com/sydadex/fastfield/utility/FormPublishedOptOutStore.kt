/*
 * Reads and writes one boolean flag in a private preferences file, under a key built by
 * scopedPrefsKey from a prefix and the current user's unique id; a key never written reads as
 * false.
 */
package com.sydadex.fastfield.utility

import android.content.Context
import kotlin.jvm.JvmStatic

/**
 * Stores the "don't show again" flag for the form-published notice per signed-in user (SharedPreferences).
 */
object FormPublishedOptOutStore {
    private const val PREFS_NAME = "ff_form_published"
    private const val KEY_PREFIX = "form_published_dont_show_again"

    /**
     * Recomputed on every call, so each read or write uses whichever user GlobalState holds at
     * that moment.
     */
    private fun userKey(): String =
        scopedPrefsKey(KEY_PREFIX, GlobalState.getInstance().currentUserUniqueId)

    @JvmStatic
    fun isOptedOut(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(userKey(), false)

    @JvmStatic
    fun setOptedOut(context: Context, optedOut: Boolean = true) {
        // apply() updates the in-memory preferences at once and saves to disk in the background.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(userKey(), optedOut)
            .apply()
    }
}
