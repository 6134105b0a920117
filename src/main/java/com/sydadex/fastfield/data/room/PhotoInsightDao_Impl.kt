/*
 * Implements PhotoInsightDao on a RoomDatabase, running every method through performBlocking. That
 * call hands a connection to a lambda: get runs read-only without a transaction, while upsert and
 * delete run writable inside a transaction. Upsert goes through one adapter built in init from an
 * insert statement and an update statement. get and delete each prepare their own statement, bind
 * the three key values at positions 1 to 3, and close the statement in finally.
 */
package com.sydadex.fastfield.data.room

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(
    names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"],
)
public class PhotoInsightDao_Impl(
  __db: RoomDatabase,
) : PhotoInsightDao {
  private val __db: RoomDatabase

  /**
   * Pairs insert with update so that upsert inserts first and falls back to the update statement
   * when the insert hits a primary key conflict.
   */
  private val __upsertAdapterOfPhotoInsightEntity: EntityUpsertAdapter<PhotoInsightEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfPhotoInsightEntity = EntityUpsertAdapter<PhotoInsightEntity>(
        object : EntityInsertAdapter<PhotoInsightEntity>() {
          protected override fun createQuery(): String =
              "INSERT INTO `PhotoInsight` (`SubmissionId`,`FieldKey`,`PhotoFilename`,`FindingsJson`,`AddedToNotesCount`,`AnalyzedAt`) VALUES (?,?,?,?,?,?)"

          // Binding positions must match the column order in createQuery. addedToNotesCount is
          // widened to Long because integers are bound as 64-bit values.
          protected override fun bind(statement: SQLiteStatement, entity: PhotoInsightEntity) {
            statement.bindText(1, entity.submissionId)
            statement.bindText(2, entity.fieldKey)
            statement.bindText(3, entity.photoFilename)
            statement.bindText(4, entity.findingsJson)
            statement.bindLong(5, entity.addedToNotesCount.toLong())
            statement.bindLong(6, entity.analyzedAt)
          }
        }, object : EntityDeleteOrUpdateAdapter<PhotoInsightEntity>() {
          protected override fun createQuery(): String =
              "UPDATE `PhotoInsight` SET `SubmissionId` = ?,`FieldKey` = ?,`PhotoFilename` = ?,`FindingsJson` = ?,`AddedToNotesCount` = ?,`AnalyzedAt` = ? WHERE `SubmissionId` = ? AND `FieldKey` = ? AND `PhotoFilename` = ?"

          protected override fun bind(statement: SQLiteStatement, entity: PhotoInsightEntity) {
            statement.bindText(1, entity.submissionId)
            statement.bindText(2, entity.fieldKey)
            statement.bindText(3, entity.photoFilename)
            statement.bindText(4, entity.findingsJson)
            statement.bindLong(5, entity.addedToNotesCount.toLong())
            statement.bindLong(6, entity.analyzedAt)
            // Positions 7 to 9 repeat the key values for the WHERE clause, so the update targets
            // the row with the entity's own key. Setting the key columns to those same values
            // leaves the key unchanged.
            statement.bindText(7, entity.submissionId)
            statement.bindText(8, entity.fieldKey)
            statement.bindText(9, entity.photoFilename)
          }
        })
  }

  /**
   * A write transaction makes the insert attempt and any update fallback succeed or fail together.
   */
  public override fun upsert(entity: PhotoInsightEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __upsertAdapterOfPhotoInsightEntity.upsert(_connection, entity)
  }

  public override fun get(
    submissionId: String,
    fieldKey: String,
    photoFilename: String,
  ): PhotoInsightEntity? {
    // trimMargin strips the pipe margins, leaving only whitespace around the query, which SQLite
    // ignores.
    val _sql: String = """
        |
        |        SELECT * FROM PhotoInsight
        |        WHERE SubmissionId = ? AND FieldKey = ? AND PhotoFilename = ?
        |        
        """.trimMargin()
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, submissionId)
        _argIndex = 2
        _stmt.bindText(_argIndex, fieldKey)
        _argIndex = 3
        _stmt.bindText(_argIndex, photoFilename)
        // Looks up column positions by name instead of assuming the order of SELECT *, so a
        // missing column throws rather than reading the wrong value.
        val _columnIndexOfSubmissionId: Int = getColumnIndexOrThrow(_stmt, "SubmissionId")
        val _columnIndexOfFieldKey: Int = getColumnIndexOrThrow(_stmt, "FieldKey")
        val _columnIndexOfPhotoFilename: Int = getColumnIndexOrThrow(_stmt, "PhotoFilename")
        val _columnIndexOfFindingsJson: Int = getColumnIndexOrThrow(_stmt, "FindingsJson")
        val _columnIndexOfAddedToNotesCount: Int = getColumnIndexOrThrow(_stmt, "AddedToNotesCount")
        val _columnIndexOfAnalyzedAt: Int = getColumnIndexOrThrow(_stmt, "AnalyzedAt")
        val _result: PhotoInsightEntity?
        if (_stmt.step()) {
          val _tmpSubmissionId: String
          _tmpSubmissionId = _stmt.getText(_columnIndexOfSubmissionId)
          val _tmpFieldKey: String
          _tmpFieldKey = _stmt.getText(_columnIndexOfFieldKey)
          val _tmpPhotoFilename: String
          _tmpPhotoFilename = _stmt.getText(_columnIndexOfPhotoFilename)
          val _tmpFindingsJson: String
          _tmpFindingsJson = _stmt.getText(_columnIndexOfFindingsJson)
          val _tmpAddedToNotesCount: Int
          // The count is stored as a 64-bit integer and narrowed with toInt, which keeps its low
          // 32 bits, so 5 reads back as 5.
          _tmpAddedToNotesCount = _stmt.getLong(_columnIndexOfAddedToNotesCount).toInt()
          val _tmpAnalyzedAt: Long
          _tmpAnalyzedAt = _stmt.getLong(_columnIndexOfAnalyzedAt)
          _result =
              PhotoInsightEntity(_tmpSubmissionId,_tmpFieldKey,_tmpPhotoFilename,_tmpFindingsJson,_tmpAddedToNotesCount,_tmpAnalyzedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  public override fun delete(
    submissionId: String,
    fieldKey: String,
    photoFilename: String,
  ): Unit {
    val _sql: String = """
        |
        |        DELETE FROM PhotoInsight
        |        WHERE SubmissionId = ? AND FieldKey = ? AND PhotoFilename = ?
        |        
        """.trimMargin()
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, submissionId)
        _argIndex = 2
        _stmt.bindText(_argIndex, fieldKey)
        _argIndex = 3
        _stmt.bindText(_argIndex, photoFilename)
        // A single step runs the delete. A key with no matching row is not an error and changes
        // nothing.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to String, Int or Long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
