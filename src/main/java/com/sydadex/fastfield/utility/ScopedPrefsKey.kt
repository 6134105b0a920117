package com.sydadex.fastfield.utility

/**
 * A preference key kept apart per id: "<prefix>_<id>", or "<prefix>_default" when there is no id.
 */
fun scopedPrefsKey(prefix: String, id: String?): String =
    "${prefix}_${if (id.isNullOrBlank()) "default" else id}"
