/*
 * Tracks each expected media file per dispatch under the key DispatchId, FileName and MediaKind,
 * with a Downloaded flag that marks whether the file is on hand. Callers seed rows with
 * insertIgnoringExisting, so seeding again keeps earlier progress. They then flip the flag per
 * file with markDownloaded or markNotDownloaded and read progress through the pending lists and
 * the count queries. Rows leave the table by dispatch, all at once, or through pruneTo, which
 * calls deleteAll for an empty live list and deleteForDispatchesNotIn otherwise.
 */
package com.sydadex.fastfield.data.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert

/**
 * DAO for [DispatchMediaFileEntity] — rows with `Downloaded = 0` are the files still missing.
 */
@Dao
interface DispatchMediaFileDao {
    /** Inserts rows that aren't already known; existing rows (and their `Downloaded`) are preserved. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertIgnoringExisting(files: List<DispatchMediaFileEntity>)

    /** Upserts, replacing existing rows. */
    @Upsert
    fun upsert(file: DispatchMediaFileEntity)

    /** Tracked-row keys (`FileName|MediaKind`) for a dispatch. */
    @Query("SELECT FileName || '|' || MediaKind FROM DispatchMediaFile WHERE DispatchId = :dispatchId")
    fun trackedKeysForDispatch(dispatchId: Int): List<String>

    /**
     * Complement of pendingForDispatch; there is no ORDER BY, so rows come back in whatever order
     * SQLite returns them.
     */
    @Query("SELECT * FROM DispatchMediaFile WHERE DispatchId = :dispatchId AND Downloaded = 1")
    fun downloadedForDispatch(dispatchId: Int): List<DispatchMediaFileEntity>

    /** Not-yet-downloaded rows for a dispatch, in a stable order. */
    @Query(
        """
        SELECT * FROM DispatchMediaFile
        WHERE DispatchId = :dispatchId AND Downloaded = 0
        ORDER BY MediaKind, FileName
        """,
    )
    fun pendingForDispatch(dispatchId: Int): List<DispatchMediaFileEntity>

    /**
     * Equals pendingForDispatch(id).size; it is 0 once every row of the dispatch is downloaded,
     * and also when the dispatch has no rows.
     */
    @Query("SELECT COUNT(*) FROM DispatchMediaFile WHERE DispatchId = :dispatchId AND Downloaded = 0")
    fun missingCountForDispatch(dispatchId: Int): Int

    @Query("SELECT COUNT(*) FROM DispatchMediaFile WHERE DispatchId = :dispatchId")
    fun totalCountForDispatch(dispatchId: Int): Int

    @Query(
        """
        SELECT DispatchId AS dispatchId, COUNT(*) AS missingCount
        FROM DispatchMediaFile WHERE Downloaded = 0
        GROUP BY DispatchId
        """,
    )
    /**
     * A dispatch whose files are all downloaded does not appear at all, rather than appearing with
     * a count of 0.
     */
    fun missingCountsByDispatch(): List<DispatchMissingMediaCount>

    @Query("SELECT COUNT(*) FROM DispatchMediaFile WHERE Downloaded = 0")
    fun totalMissingCount(): Int

    /**
     * Same number as blockedDispatchIds().size, without building the list.
     */
    @Query("SELECT COUNT(DISTINCT DispatchId) FROM DispatchMediaFile WHERE Downloaded = 0")
    fun blockedDispatchCount(): Int

    @Query("SELECT DISTINCT DispatchId FROM DispatchMediaFile WHERE Downloaded = 0 ORDER BY DispatchId")
    fun blockedDispatchIds(): List<Int>

    @Query(
        """
        UPDATE DispatchMediaFile SET Downloaded = 1
        WHERE DispatchId = :dispatchId AND FileName = :fileName AND MediaKind = :mediaKind
        """,
    )
    /**
     * Matches one row by its full key; an unknown key changes nothing and inserts nothing.
     */
    fun markDownloaded(
        dispatchId: Int,
        fileName: String,
        mediaKind: String,
    )

    @Query(
        """
        UPDATE DispatchMediaFile SET Downloaded = 0
        WHERE DispatchId = :dispatchId AND FileName = :fileName AND MediaKind = :mediaKind
        """,
    )
    fun markNotDownloaded(
        dispatchId: Int,
        fileName: String,
        mediaKind: String,
    )

    @Query("DELETE FROM DispatchMediaFile WHERE DispatchId = :dispatchId")
    fun deleteForDispatch(dispatchId: Int)

    /** Deletes tracking rows for dispatches not in [liveDispatchIds]. */
    @Query("DELETE FROM DispatchMediaFile WHERE DispatchId NOT IN (:liveDispatchIds)")
    fun deleteForDispatchesNotIn(liveDispatchIds: List<Int>)

    @Query("DELETE FROM DispatchMediaFile")
    fun deleteAll()
}
