package com.sydadex.fastfield.data.room

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.StatFs
import android.util.Log
import com.sydadex.fastfield.utility.Utilities
import java.io.File
import kotlin.io.use

/**
 * Utility class to check if there is sufficient storage space for database migrations
 * that require data copying (like v10 to v11)
 */
object MigrationSpaceChecker {

    private const val TAG = "MigrationSpaceChecker"

    // The version that requires significant storage space for data copying
    private const val MIGRATION_VERSION_REQUIRING_SPACE = 11

    // Minimum free space to keep as buffer (in bytes) - approximately 50MB
    private const val MIN_REQUIRED_SPACE_BYTES = 50 * 1024 * 1024L

    // Safety multiplier - room for the original table and the new table, plus margin
    private const val SPACE_SAFETY_MULTIPLIER = 2.5

    /**
     * Result of one check; the version fields let a caller report what was being migrated from and
     * to.
     */
    data class SpaceCheckResult(
        val hasSufficientSpace: Boolean,
        val availableSpaceBytes: Long,
        val requiredSpaceBytes: Long,
        val currentDbVersion: Int,
        val targetDbVersion: Int
    ) {
        /**
         * Integer division truncates, e.g. 52,428,799 bytes reports as 49 MB.
         */
        val availableSpaceMB: Long get() = availableSpaceBytes / (1024 * 1024)
        val requiredSpaceMB: Long get() = requiredSpaceBytes / (1024 * 1024)
    }

    /**
     * Check if there's sufficient space for the migration
     * @param context Application context
     * @return SpaceCheckResult with details about space requirements
     */
    fun checkMigrationSpace(context: Context): SpaceCheckResult {
        // Check if database exists and get its version
        val databasePath = getDatabasePath()
        val dbFile = File(databasePath)

        // With no database file there is nothing to copy, so the check passes with a requirement
        // of zero.
        if (!dbFile.exists()) {
            Log.d(TAG, "Database does not exist yet, no migration space check needed")
            return SpaceCheckResult(
                hasSufficientSpace = true,
                availableSpaceBytes = getAvailableSpace(context),
                requiredSpaceBytes = 0,
                currentDbVersion = 0,
                targetDbVersion = MIGRATION_VERSION_REQUIRING_SPACE
            )
        }

        // Get current database version from the database file
        val actualCurrentVersion = getCurrentDatabaseVersion(databasePath)
        Log.d(TAG, "Current database version: $actualCurrentVersion, target: $MIGRATION_VERSION_REQUIRING_SPACE")

        // If we're not actually migrating to the significant version, no need for space check
        if (actualCurrentVersion >= MIGRATION_VERSION_REQUIRING_SPACE) {
            Log.d(TAG, "Database already at or past version $MIGRATION_VERSION_REQUIRING_SPACE, no space check needed")
            return SpaceCheckResult(
                hasSufficientSpace = true,
                availableSpaceBytes = getAvailableSpace(context),
                requiredSpaceBytes = 0,
                currentDbVersion = actualCurrentVersion,
                targetDbVersion = MIGRATION_VERSION_REQUIRING_SPACE
            )
        }

        // Estimate required space based on row count and average row size
        val requiredSpace = estimateRequiredSpace(databasePath)
        val availableSpace = getAvailableSpace(context)

        // Equal amounts count as enough.
        val hasSufficientSpace = availableSpace >= requiredSpace

        Log.d(TAG, "Space check: available=${availableSpace/1024/1024}MB, " +
                   "required=${requiredSpace/1024/1024}MB, sufficient=$hasSufficientSpace")

        return SpaceCheckResult(
            hasSufficientSpace = hasSufficientSpace,
            availableSpaceBytes = availableSpace,
            requiredSpaceBytes = requiredSpace,
            currentDbVersion = actualCurrentVersion,
            targetDbVersion = MIGRATION_VERSION_REQUIRING_SPACE
        )
    }

    /**
     * Get the current database version from the database file
     */
    private fun getCurrentDatabaseVersion(dbPath: String): Int {
        // Stays 0 if the file cannot be opened or read, which counts as below 11 and so still runs
        // the space estimate.
        var version = 0
        try {
            val db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY)
            db.use { database ->
                val cursor = database.rawQuery("PRAGMA user_version", null)
                cursor.use { c ->
                    if (c.moveToFirst()) {
                        version = c.getInt(0)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting database version: ${e.message}")
            Utilities.logException(e)
        }
        return version
    }

    /**
     * Estimate the space required for migration based on the FormInstance data
     */
    private fun estimateRequiredSpace(dbPath: String): Long {
        // Stays 0 if the count query fails or the table is empty, so the result falls back to the
        // 50 MB floor.
        var formInstanceDataSize = 0L
        try {
            val db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY)
            db.use { database ->
                val dbFile = File(dbPath)
                val currentSize = dbFile.length()
                val cursor = database.rawQuery("SELECT COUNT(*) FROM FormInstance", null)
                cursor.use { c ->
                    if (c.moveToFirst()) {
                        val formInstanceRowCount = c.getLong(0)

                        Log.d(TAG, "FormInstance row count: $formInstanceRowCount")

                        // Estimate the size of FormInstance data that needs to be copied
                        if (formInstanceRowCount > 0) {
                            val averageRecordSize = estimateAverageRowSize(database)
                            // Example: 2,000 rows × 11,264 bytes = 22,528,000; × 2.5 = 56,320,000
                            // bytes, above the 52,428,800-byte floor.
                            formInstanceDataSize = formInstanceRowCount * averageRecordSize

                            Log.d(TAG, "Estimated FormInstance size: ${formInstanceDataSize/1024/1024}MB")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error estimating required space: ${e.message}")
            Utilities.logException(e)
        }

        // We need space for the original data + copy + some buffer
        val estimatedNeed = (formInstanceDataSize * SPACE_SAFETY_MULTIPLIER).toLong()

        // Never require less than the minimum buffer
        return maxOf(estimatedNeed, MIN_REQUIRED_SPACE_BYTES)
    }

    /**
     * Estimate average row size for FormInstance table
     */
    private fun estimateAverageRowSize(db: SQLiteDatabase): Long {
        // Kept when the sample query fails or gives an average of zero or less.
        var averageRowSize = 10240L // 10KB default
        try {
            // Get a sample of FormInstance records to estimate average size
            val cursor = db.rawQuery(
                "SELECT AVG(LENGTH(FormDef)) as avg_size FROM (SELECT FormDef FROM FormInstance LIMIT 100)",
                null
            )
            cursor.use { c ->
                if (c.moveToFirst()) {
                    // AVG returns a real, so the fraction is dropped here.
                    val avgFormDefSize = c.getLong(0)
                    // FormDef is the largest field, add some overhead for other fields
                    if (avgFormDefSize > 0) {
                        // Example: a 10,240-character average gives 11,264 bytes per row.
                        averageRowSize = avgFormDefSize + 1024
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not estimate average row size: ${e.message}")
        }
        return averageRowSize
    }

    /**
     * Get available storage space in bytes
     */
    private fun getAvailableSpace(context: Context): Long {
        return try {
            val dataDir = context.filesDir
            val statFs = StatFs(dataDir.absolutePath)
            // Counts only blocks available to the app, not those reserved for root. Failure
            // returns 0, which is below any non-zero requirement, so the check then fails.
            statFs.availableBlocksLong * statFs.blockSizeLong
        } catch (e: Exception) {
            Log.e(TAG, "Error getting available space: ${e.message}")
            0L
        }
    }

    /**
     * Get the database path
     */
    private fun getDatabasePath(): String {
        return "${Utilities.getInternalStorageDirectory()}/databases/FastField.sqlite"
    }
}
