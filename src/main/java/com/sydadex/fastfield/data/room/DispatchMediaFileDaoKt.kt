@file:JvmName("DispatchMediaFileDaoKt")

package com.sydadex.fastfield.data.room

/** Keeps only rows for [liveDispatchIds]; an empty list clears the table. */
fun DispatchMediaFileDao.pruneTo(liveDispatchIds: List<Int>) {
    // An empty list goes to deleteAll instead of building a `NOT IN` with no placeholders.
    if (liveDispatchIds.isEmpty()) {
        deleteAll()
    } else {
        deleteForDispatchesNotIn(liveDispatchIds)
    }
}
