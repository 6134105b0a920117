/*
 * Implements DispatchMediaFileDao on Room's SQLite driver API: each query method prepares its SQL
 * on the connection that performBlocking hands it, binds arguments by 1-based position, steps the
 * statement and closes it in a finally block, so a failing bind or read still releases it. Reads
 * pass the read-only flag with no transaction, and every write runs with the read-only flag
 * cleared inside a transaction. The two entity adapters built in init hold the only insert and
 * upsert SQL, and they share one column order with the five-column mapping used when rows are read
 * back.
 */
package com.sydadex.fastfield.data.room

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import kotlin.reflect.KClass

/**
 * All three fields are assigned once in init and never reassigned afterwards.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
class DispatchMediaFileDao_Impl(
    __db: RoomDatabase,
) : DispatchMediaFileDao {
    private val __db: RoomDatabase

    /**
     * Plain INSERT OR IGNORE path, used only by insertIgnoringExisting.
     */
    private val __insertAdapterOfDispatchMediaFileEntity: EntityInsertAdapter<DispatchMediaFileEntity>

    /**
     * Insert-then-update pair used by upsert: Room runs the insert and, on a uniqueness conflict,
     * falls back to the update built below.
     */
    private val __upsertAdapterOfDispatchMediaFileEntity: EntityUpsertAdapter<DispatchMediaFileEntity>
    init {
        this.__db = __db
        this.__insertAdapterOfDispatchMediaFileEntity = object : EntityInsertAdapter<DispatchMediaFileEntity>() {
            // OR IGNORE turns a row whose key already exists into a silent no-op, so an entity
            // carrying downloaded = false cannot reset a row already marked 1.
            protected override fun createQuery(): String = "INSERT OR IGNORE INTO `DispatchMediaFile` (`DispatchId`,`FileName`,`MediaKind`,`StoragePath`,`Downloaded`) VALUES (?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: DispatchMediaFileEntity) {
                // Parameter order 1 to 5 follows the column list in createQuery; changing one
                // without the other binds values into the wrong columns.
                statement.bindLong(1, entity.dispatchId.toLong())
                statement.bindText(2, entity.fileName)
                statement.bindText(3, entity.mediaKind)
                statement.bindText(4, entity.storagePath)
                // Boolean is stored as INTEGER: true binds 1 and false binds 0, matching the
                // Downloaded = 0 and Downloaded = 1 filters in the queries.
                val _tmp: Int = if (entity.downloaded) 1 else 0
                statement.bindLong(5, _tmp.toLong())
            }
        }
        this.__upsertAdapterOfDispatchMediaFileEntity = EntityUpsertAdapter<DispatchMediaFileEntity>(object : EntityInsertAdapter<DispatchMediaFileEntity>() {
            // No conflict clause here: the conflict error on an existing key is what sends the
            // upsert to the update branch.
            protected override fun createQuery(): String = "INSERT INTO `DispatchMediaFile` (`DispatchId`,`FileName`,`MediaKind`,`StoragePath`,`Downloaded`) VALUES (?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: DispatchMediaFileEntity) {
                statement.bindLong(1, entity.dispatchId.toLong())
                statement.bindText(2, entity.fileName)
                statement.bindText(3, entity.mediaKind)
                statement.bindText(4, entity.storagePath)
                val _tmp: Int = if (entity.downloaded) 1 else 0
                statement.bindLong(5, _tmp.toLong())
            }
        }, object : EntityDeleteOrUpdateAdapter<DispatchMediaFileEntity>() {
            // The WHERE clause keys on DispatchId, FileName and MediaKind, so those three identify
            // a row; the SET rewrites StoragePath and Downloaded from the entity and sets the key
            // columns to their existing values.
            protected override fun createQuery(): String = "UPDATE `DispatchMediaFile` SET `DispatchId` = ?,`FileName` = ?,`MediaKind` = ?,`StoragePath` = ?,`Downloaded` = ? WHERE `DispatchId` = ? AND `FileName` = ? AND `MediaKind` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: DispatchMediaFileEntity) {
                statement.bindLong(1, entity.dispatchId.toLong())
                statement.bindText(2, entity.fileName)
                statement.bindText(3, entity.mediaKind)
                statement.bindText(4, entity.storagePath)
                val _tmp: Int = if (entity.downloaded) 1 else 0
                statement.bindLong(5, _tmp.toLong())
                // Parameters 6 to 8 repeat the key for the WHERE clause; e.g. an entity with
                // dispatchId 4, fileName a.jpg and mediaKind photo binds 4, a.jpg, photo at both 1
                // to 3 and 6 to 8.
                statement.bindLong(6, entity.dispatchId.toLong())
                statement.bindText(7, entity.fileName)
                statement.bindText(8, entity.mediaKind)
            }
        })
    }

    public override fun insertIgnoringExisting(files: List<DispatchMediaFileEntity>) {
        // One writable transaction wraps the whole list, so the batch commits together, and rows
        // already present are skipped by OR IGNORE rather than failing the batch.
        performBlocking(this.__db, false, true, { _connection ->
            __insertAdapterOfDispatchMediaFileEntity.insert(_connection, files)
        })
    }

    public override fun upsert(file: DispatchMediaFileEntity) {
        // Unlike insertIgnoringExisting, an existing row takes the entity's StoragePath and
        // Downloaded values.
        performBlocking(this.__db, false, true, { _connection ->
            __upsertAdapterOfDispatchMediaFileEntity.upsert(_connection, file)
        })
    }

    public override fun trackedKeysForDispatch(dispatchId: Int): List<String> {
        // Builds each key in SQL; e.g. FileName a.jpg with MediaKind photo gives the string
        // a.jpg|photo, which is read back from column 0.
        val _sql: String = "SELECT FileName || '|' || MediaKind FROM DispatchMediaFile WHERE DispatchId = ?"
        return performBlocking(this.__db, true, false, { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, dispatchId.toLong())
                val _result: MutableList<String> = mutableListOf<String>()
                // One string per tracked row; a dispatch with no rows yields an empty list.
                while (_stmt.step()) {
                    val _item: String
                    _item = _stmt.getText(0)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        })
    }

    public override fun downloadedForDispatch(dispatchId: Int): List<DispatchMediaFileEntity> {
        val _sql: String = "SELECT * FROM DispatchMediaFile WHERE DispatchId = ? AND Downloaded = 1"
        return performBlocking(this.__db, true, false, { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, dispatchId.toLong())
                // Positions are resolved by name once, before stepping, and reused for every row;
                // getColumnIndexOrThrow throws if a column is absent.
                val _columnIndexOfDispatchId: Int = getColumnIndexOrThrow(_stmt, "DispatchId")
                val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "FileName")
                val _columnIndexOfMediaKind: Int = getColumnIndexOrThrow(_stmt, "MediaKind")
                val _columnIndexOfStoragePath: Int = getColumnIndexOrThrow(_stmt, "StoragePath")
                val _columnIndexOfDownloaded: Int = getColumnIndexOrThrow(_stmt, "Downloaded")
                val _result: MutableList<DispatchMediaFileEntity> = mutableListOf<DispatchMediaFileEntity>()
                while (_stmt.step()) {
                    val _item: DispatchMediaFileEntity
                    val _tmpDispatchId: Int
                    _tmpDispatchId = _stmt.getLong(_columnIndexOfDispatchId).toInt()
                    val _tmpFileName: String
                    _tmpFileName = _stmt.getText(_columnIndexOfFileName)
                    val _tmpMediaKind: String
                    _tmpMediaKind = _stmt.getText(_columnIndexOfMediaKind)
                    val _tmpStoragePath: String
                    _tmpStoragePath = _stmt.getText(_columnIndexOfStoragePath)
                    val _tmpDownloaded: Boolean
                    val _tmp: Int
                    // Any non-zero stored value reads back as true, so 1 round-trips to true and 0
                    // to false.
                    _tmp = _stmt.getLong(_columnIndexOfDownloaded).toInt()
                    _tmpDownloaded = _tmp != 0
                    _item = DispatchMediaFileEntity(_tmpDispatchId,_tmpFileName,_tmpMediaKind,_tmpStoragePath,_tmpDownloaded)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        })
    }

    public override fun pendingForDispatch(dispatchId: Int): List<DispatchMediaFileEntity> {
        // trimMargin strips the | margins, leaving the annotation's statement with a leading
        // newline; the extra whitespace does not change how SQLite parses it.
        val _sql: String = """
        |
        |        SELECT * FROM DispatchMediaFile
        |        WHERE DispatchId = ? AND Downloaded = 0
        |        ORDER BY MediaKind, FileName
        |        
        """.trimMargin()
        return performBlocking(this.__db, true, false, { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, dispatchId.toLong())
                val _columnIndexOfDispatchId: Int = getColumnIndexOrThrow(_stmt, "DispatchId")
                val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "FileName")
                val _columnIndexOfMediaKind: Int = getColumnIndexOrThrow(_stmt, "MediaKind")
                val _columnIndexOfStoragePath: Int = getColumnIndexOrThrow(_stmt, "StoragePath")
                val _columnIndexOfDownloaded: Int = getColumnIndexOrThrow(_stmt, "Downloaded")
                val _result: MutableList<DispatchMediaFileEntity> = mutableListOf<DispatchMediaFileEntity>()
                // Rows arrive sorted by MediaKind, then FileName, so repeated calls on unchanged
                // data list pending files in the same order.
                while (_stmt.step()) {
                    val _item: DispatchMediaFileEntity
                    val _tmpDispatchId: Int
                    _tmpDispatchId = _stmt.getLong(_columnIndexOfDispatchId).toInt()
                    val _tmpFileName: String
                    _tmpFileName = _stmt.getText(_columnIndexOfFileName)
                    val _tmpMediaKind: String
                    _tmpMediaKind = _stmt.getText(_columnIndexOfMediaKind)
                    val _tmpStoragePath: String
                    _tmpStoragePath = _stmt.getText(_columnIndexOfStoragePath)
                    val _tmpDownloaded: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfDownloaded).toInt()
                    _tmpDownloaded = _tmp != 0
                    _item = DispatchMediaFileEntity(_tmpDispatchId,_tmpFileName,_tmpMediaKind,_tmpStoragePath,_tmpDownloaded)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        })
    }

    public override fun missingCountForDispatch(dispatchId: Int): Int {
        val _sql: String = "SELECT COUNT(*) FROM DispatchMediaFile WHERE DispatchId = ? AND Downloaded = 0"
        return performBlocking(this.__db, true, false, { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, dispatchId.toLong())
                val _result: Int
                // COUNT(*) without GROUP BY returns exactly one row even when nothing matches, so
                // the count comes from this branch and is 0 for an unknown dispatch.
                if (_stmt.step()) {
                    val _tmp: Int
                    // SQLite returns the count as a 64-bit integer, which is narrowed to Int here.
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        })
    }

    public override fun totalCountForDispatch(dispatchId: Int): Int {
        val _sql: String = "SELECT COUNT(*) FROM DispatchMediaFile WHERE DispatchId = ?"
        return performBlocking(this.__db, true, false, { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, dispatchId.toLong())
                val _result: Int
                // Counts downloaded and pending rows alike; paired with missingCountForDispatch it
                // gives progress, e.g. a total of 5 and missing 2 means 3 files are on hand.
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        })
    }

    public override fun missingCountsByDispatch(): List<DispatchMissingMediaCount> {
        val _sql: String = """
        |
        |        SELECT DispatchId AS dispatchId, COUNT(*) AS missingCount
        |        FROM DispatchMediaFile WHERE Downloaded = 0
        |        GROUP BY DispatchId
        |        
        """.trimMargin()
        return performBlocking(this.__db, true, false, { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: MutableList<DispatchMissingMediaCount> = mutableListOf<DispatchMissingMediaCount>()
                while (_stmt.step()) {
                    val _item: DispatchMissingMediaCount
                    val _tmpDispatchId: Int
                    // Values are read by position, column 0 being the dispatchId alias and column
                    // 1 the missingCount alias; e.g. two pending rows for dispatch 7 and one for
                    // dispatch 9 give (7, 2) and (9, 1), in no guaranteed order since the SQL has
                    // no ORDER BY.
                    _tmpDispatchId = _stmt.getLong(0).toInt()
                    val _tmpMissingCount: Int
                    _tmpMissingCount = _stmt.getLong(1).toInt()
                    _item = DispatchMissingMediaCount(_tmpDispatchId,_tmpMissingCount)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        })
    }

    public override fun totalMissingCount(): Int {
        val _sql: String = "SELECT COUNT(*) FROM DispatchMediaFile WHERE Downloaded = 0"
        return performBlocking(this.__db, true, false, { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: Int
                // Counts pending rows across all dispatches, so it equals the sum of the counts
                // from missingCountsByDispatch.
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        })
    }

    public override fun blockedDispatchCount(): Int {
        // Counts each dispatch once however many of its files are pending; e.g. pending rows for
        // dispatches 7, 7 and 9 give 2.
        val _sql: String = "SELECT COUNT(DISTINCT DispatchId) FROM DispatchMediaFile WHERE Downloaded = 0"
        return performBlocking(this.__db, true, false, { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: Int
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        })
    }

    public override fun blockedDispatchIds(): List<Int> {
        // Ascending ids with no repeats, one per dispatch that still has at least one pending row.
        val _sql: String = "SELECT DISTINCT DispatchId FROM DispatchMediaFile WHERE Downloaded = 0 ORDER BY DispatchId"
        return performBlocking(this.__db, true, false, { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: MutableList<Int> = mutableListOf<Int>()
                while (_stmt.step()) {
                    val _item: Int
                    _item = _stmt.getLong(0).toInt()
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        })
    }

    public override fun markDownloaded(
        dispatchId: Int,
        fileName: String,
        mediaKind: String,
    ) {
        val _sql: String = """
        |
        |        UPDATE DispatchMediaFile SET Downloaded = 1
        |        WHERE DispatchId = ? AND FileName = ? AND MediaKind = ?
        |        
        """.trimMargin()
        performBlocking(this.__db, false, true, { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, dispatchId.toLong())
                _argIndex = 2
                _stmt.bindText(_argIndex, fileName)
                _argIndex = 3
                _stmt.bindText(_argIndex, mediaKind)
                // A single step executes the UPDATE; matching zero rows is not an error, so
                // marking an untracked file leaves the table unchanged.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        })
    }

    public override fun markNotDownloaded(
        dispatchId: Int,
        fileName: String,
        mediaKind: String,
    ) {
        val _sql: String = """
        |
        |        UPDATE DispatchMediaFile SET Downloaded = 0
        |        WHERE DispatchId = ? AND FileName = ? AND MediaKind = ?
        |        
        """.trimMargin()
        performBlocking(this.__db, false, true, { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, dispatchId.toLong())
                _argIndex = 2
                _stmt.bindText(_argIndex, fileName)
                _argIndex = 3
                _stmt.bindText(_argIndex, mediaKind)
                // Same row match as markDownloaded; resetting the flag to 0 puts the file back
                // into pendingForDispatch and into every missing count.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        })
    }

    public override fun deleteForDispatch(dispatchId: Int) {
        val _sql: String = "DELETE FROM DispatchMediaFile WHERE DispatchId = ?"
        performBlocking(this.__db, false, true, { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, dispatchId.toLong())
                // Removes every row of the dispatch, downloaded or not; a dispatch with no rows is
                // a no-op.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        })
    }

    public override fun deleteForDispatchesNotIn(liveDispatchIds: List<Int>) {
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("DELETE FROM DispatchMediaFile WHERE DispatchId NOT IN (")
        // pruneTo sends an empty list to deleteAll instead, so calls through pruneTo reach this
        // with at least one id.
        val _inputSize: Int = liveDispatchIds.size
        // appendPlaceholders writes one comma-separated ? per id; e.g. ids [3, 5] produce NOT IN
        // (?,?) and bind 3 at index 1 and 5 at index 2. The SQL is built on each call because its
        // length depends on the list size.
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        performBlocking(this.__db, false, true, { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                for (_item: Int in liveDispatchIds) {
                    _stmt.bindLong(_argIndex, _item.toLong())
                    _argIndex++
                }
                _stmt.step()
            } finally {
                _stmt.close()
            }
        })
    }

    public override fun deleteAll() {
        val _sql: String = "DELETE FROM DispatchMediaFile"
        performBlocking(this.__db, false, true, { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Deletes every tracking row unconditionally; pruneTo uses it for an empty live
                // list.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        })
    }

    public companion object {
        /**
         * Empty because the only non-primitive mapping, Boolean to 0 or 1, is written inline in
         * the adapters and readers rather than through a type converter.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
