package com.sydadex.fastfield.utility

import com.sydadex.fastfield.data.room.AppDatabase
import com.sydadex.fastfield.data.room.DispatchMediaFileDao
import com.sydadex.fastfield.data.room.DispatchMediaFileEntity
import com.sydadex.fastfield.data.room.DispatchMediaKind
import com.sydadex.fastfield.data.room.pruneTo
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient

import java.io.File

/**
 * Tracks photo/video files that a dispatch references and whether each has been
 * downloaded to this device.
 *
 * Each file is identified by its file name and kind (photo vs video) within a
 * dispatch. A file is recorded as not downloaded the first time it is seen and only
 * flipped to downloaded once the download succeeds or a non-empty file is already
 * on disk. A dispatch is ready once none of its files are missing.
 */
object DispatchMediaStore {

    /** Receives download progress, per completed file. */
    fun interface ProgressListener {
        fun onProgress(completed: Int, total: Int)
    }

    /**
     * Fired once a single dispatch's download pass has finished (whether or not it
     * completed).
     */
    fun interface DispatchCompleteListener {
        fun onDispatchComplete(outcome: DownloadOutcome)
    }

    /**
     * A file a dispatch references, identified by name + kind. [storagePath] is the
     * local directory the file is stored in.
     */
    data class ExpectedMediaFile(
        val fileName: String,
        val kind: DispatchMediaKind,
        val storagePath: String
    )

    data class DownloadOutcome(
        val dispatchId: Int,
        /** Files recorded as downloaded by this call. */
        val downloaded: Int,
        /** Files still missing after this call; 0 means the dispatch is ready. */
        val missing: Int
    ) {
        val isComplete: Boolean get() = missing == 0
    }

    data class BlockedSummary(
        /** Dispatches with at least one media file not yet downloaded. */
        val blockedDispatchCount: Int,
        /** Total media files not yet downloaded across all blocked dispatches. */
        val missingFileCount: Int
    ) {
        val hasBlockedDispatches: Boolean get() = blockedDispatchCount > 0
    }

    private const val TAG = "DispatchMediaStore"

    /**
     * The DAO is fetched again through the application context on every access, never held in a
     * field.
     */
    private val dao: DispatchMediaFileDao
        get() {
            val context = GlobalState.getInstance().applicationContext
            return AppDatabase.getDatabase(context).dispatchMediaFileDao()
        }

    /**
     * The key is the file name, a pipe, then the kind's enum name. The set lookup in
     * registerExpected only matches if trackedKeysForDispatch returns strings in this exact form.
     * A name that itself contains a pipe could make two different files produce the same key.
     */
    private fun key(file: ExpectedMediaFile) = "${file.fileName}|${file.kind.name}"

    /**
     * Create `downloaded = false` records for any of [expected]'s files not already
     * tracked for [dispatchId], and return exactly the files that were newly added
     * here.
     *
     * Existing records -- whether still pending or already downloaded -- are left
     * untouched. The match is on file name and media kind together, never on name
     * alone.
     */
    @JvmStatic
    fun registerExpected(
        dispatchId: Int,
        expected: List<ExpectedMediaFile>
    ): List<ExpectedMediaFile> {
        if (expected.isEmpty()) return emptyList()
        return try {
            // Every call re-reads the existing keys from the store, so a file passed again on a
            // later call is not inserted twice.
            val alreadyTracked = dao.trackedKeysForDispatch(dispatchId).toHashSet()
            val deduped = expected
                // The same file referenced twice in one dispatch's data is one file.
                .distinctBy(::key)
            val newlyDiscovered = deduped.filter { key(it) !in alreadyTracked }
            if (newlyDiscovered.isNotEmpty()) {
                dao.insertIgnoringExisting(newlyDiscovered.map {
                    DispatchMediaFileEntity(
                        dispatchId = dispatchId,
                        fileName = it.fileName,
                        mediaKind = it.kind.name,
                        storagePath = it.storagePath,
                        downloaded = false
                    )
                })
            }
            // This list is computed before the insert, so it reports what this call set out to
            // add. If the insert throws, the catch returns an empty list instead.
            newlyDiscovered
        } catch (e: Exception) {
            Utilities.logError(TAG, "registerExpected(), dispatchId: $dispatchId; Error: ${e.message}")
            emptyList()
        }
    }

    /**
     * Download whichever of [dispatchId]'s tracked files are still missing,
     * recording each as downloaded as it succeeds (or is found already present on
     * disk). Stops at the first failure and returns an outcome reporting how much
     * is still missing.
     *
     * Call this off the main thread.
     */
    @JvmStatic
    @JvmOverloads
    fun downloadPending(dispatchId: Int, onProgress: ProgressListener? = null): DownloadOutcome {
        return try {
            // Heal any file that was recorded as downloaded but has since gone
            // missing or empty on disk -- otherwise it would be treated as done forever.
            requeueVanishedFiles(dispatchId)
            // Pending is read after the requeue step, so files demoted there are fetched in this
            // same pass.
            val pending = dao.pendingForDispatch(dispatchId)
            if (pending.isEmpty()) return DownloadOutcome(dispatchId, 0, 0)
            var downloaded = 0
            val total = pending.size
            for (pendingFile in pending) {
                val existingFile = File(pendingFile.storagePath, pendingFile.fileName)
                // A zero-length file counts as absent, the same test requeueVanishedFiles uses. If
                // the two tests differ, a file could keep flipping between states.
                val alreadyPresent = existingFile.exists() && existingFile.length() > 0
                // When the file is already present, the || short-circuits and no download is made.
                val gotIt = alreadyPresent ||
                    GatekeeperApiClient.getInstance().downloadS3FileResult(
                        pendingFile.fileName,
                        pendingFile.storagePath
                    )
                if (!gotIt) {
                    Utilities.logError(
                        TAG,
                        "downloadPending(), stopping dispatch $dispatchId after failure on ${pendingFile.fileName} ($downloaded of $total complete)"
                    )
                    // Files after the failure stay pending and are attempted again by retryAll or
                    // a later downloadPending call.
                    break
                }
                // Each file is marked only after it succeeds, so an interruption mid-loop leaves
                // just the finished files recorded as downloaded.
                dao.markDownloaded(dispatchId, pendingFile.fileName, pendingFile.mediaKind)
                downloaded++
                onProgress?.onProgress(downloaded, total)
            }
            // Missing is read back from the store rather than derived. For example, if 5 are
            // pending and the 3rd fails, downloaded is 2 and missing is 3, unless other rows
            // changed meanwhile.
            val missing = dao.missingCountForDispatch(dispatchId)
            Utilities.logInfo(
                TAG,
                "downloadPending(), dispatchId: $dispatchId; downloaded: $downloaded of $total; still missing: $missing"
            )
            DownloadOutcome(dispatchId, downloaded, missing)
        } catch (e: Exception) {
            Utilities.logError(TAG, "downloadPending(), dispatchId: $dispatchId; Error: ${e.message}")
            // Files marked before the exception are still reported as 0 downloaded. Missing is
            // queried again, and that query itself reads as -1 if it fails.
            DownloadOutcome(dispatchId, 0, missingCount(dispatchId))
        }
    }

    /** True when none of [dispatchId]'s tracked files are missing. */
    @JvmStatic
    fun isReady(dispatchId: Int): Boolean = missingCount(dispatchId) == 0

    /** How many of this dispatch's files are still missing, for messaging/counts. */
    @JvmStatic
    fun missingCount(dispatchId: Int): Int = try {
        dao.missingCountForDispatch(dispatchId)
    } catch (e: Exception) {
        Utilities.logError(TAG, "missingCount(), dispatchId: $dispatchId; Error: ${e.message}")
        // A failed query reads as -1 (unknown), so isReady returns false.
        -1
    }

    /** Missing-file count per dispatch. */
    @JvmStatic
    fun missingCountsByDispatch(): Map<Int, Int> = try {
        dao.missingCountsByDispatch().associate { it.dispatchId to it.missingCount }
    } catch (e: Exception) {
        Utilities.logError(TAG, "missingCountsByDispatch(), Error: ${e.message}")
        emptyMap()
    }

    /** How many stored dispatches still have missing media, and how much. */
    @JvmStatic
    fun blockedSummary(): BlockedSummary = try {
        BlockedSummary(
            blockedDispatchCount = dao.blockedDispatchCount(),
            missingFileCount = dao.totalMissingCount()
        )
    } catch (e: Exception) {
        Utilities.logError(TAG, "blockedSummary(), Error: ${e.message}")
        BlockedSummary(0, 0)
    }

    /**
     * Re-run [downloadPending] for every dispatch that still has missing media.
     * Already-downloaded files are skipped, so it only attempts what is actually
     * outstanding. Call off the main thread.
     *
     * [onDispatchComplete], when provided, fires as each individual dispatch's pass
     * finishes -- see [DispatchCompleteListener].
     */
    @JvmStatic
    @JvmOverloads
    fun retryAll(onDispatchComplete: DispatchCompleteListener? = null): List<DownloadOutcome> {
        // If the lookup fails, nothing is retried and an empty list is returned.
        val blocked = try {
            dao.blockedDispatchIds()
        } catch (e: Exception) {
            Utilities.logError(TAG, "retryAll(), Error: ${e.message}")
            emptyList()
        }
        // Dispatches run one after another on the calling thread. Each downloadPending catches its
        // own errors, so one failing dispatch does not stop the rest. No per-file progress is
        // reported here.
        return blocked.map { dispatchId ->
            downloadPending(dispatchId).also { onDispatchComplete?.onDispatchComplete(it) }
        }
    }

    /** Forget a single dispatch's file records. */
    @JvmStatic
    fun clearDispatch(dispatchId: Int) {
        try {
            dao.deleteForDispatch(dispatchId)
        } catch (e: Exception) {
            Utilities.logError(TAG, "clearDispatch(), dispatchId: $dispatchId; Error: ${e.message}")
        }
    }

    /** Reset all tracking back to empty. */
    @JvmStatic
    fun clearAll() {
        try {
            dao.deleteAll()
        } catch (e: Exception) {
            Utilities.logError(TAG, "clearAll(), Error: ${e.message}")
        }
    }

    /**
     * Forget tracking for dispatches not in [liveDispatchIds]. Call with every
     * currently-stored dispatch id.
     */
    @JvmStatic
    fun pruneToLiveDispatches(liveDispatchIds: List<Int>) {
        try {
            dao.pruneTo(liveDispatchIds)
        } catch (e: Exception) {
            Utilities.logError(TAG, "pruneToLiveDispatches(), Error: ${e.message}")
        }
    }

    /**
     * Demote any of [dispatchId]'s files that are recorded as downloaded but are
     * gone or empty on disk back to pending, so the download step re-fetches them.
     * A present, non-empty file is left exactly as-is.
     */
    private fun requeueVanishedFiles(dispatchId: Int) {
        try {
            for (downloadedFile in dao.downloadedForDispatch(dispatchId)) {
                val localFile = File(downloadedFile.storagePath, downloadedFile.fileName)
                val stillThere = localFile.exists() && localFile.length() > 0
                if (!stillThere) {
                    Utilities.logError(
                        TAG,
                        "requeueVanishedFiles(), dispatchId: $dispatchId; file recorded as downloaded is missing or empty, re-queueing: ${downloadedFile.storagePath}/${downloadedFile.fileName}"
                    )
                    // A throw here ends the scan early. downloadPending still goes on with
                    // whatever is pending at that point.
                    dao.markNotDownloaded(dispatchId, downloadedFile.fileName, downloadedFile.mediaKind)
                }
            }
        } catch (e: Exception) {
            Utilities.logError(TAG, "requeueVanishedFiles(), dispatchId: $dispatchId; Error: ${e.message}")
        }
    }
}
