package com.sydadex.fastfield.data.room

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FormInstanceAssetEventDao_Impl(
  __db: RoomDatabase,
) : FormInstanceAssetEventDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfFormInstanceAssetEventEntity: EntityUpsertAdapter<FormInstanceAssetEventEntity>

  init {
    this.__db = __db
    this.__upsertAdapterOfFormInstanceAssetEventEntity = EntityUpsertAdapter<FormInstanceAssetEventEntity>(
        object : EntityInsertAdapter<FormInstanceAssetEventEntity>() {
          protected override fun createQuery(): String =
              "INSERT INTO `FormInstanceAssetEvent` (`Id`,`EventGuid`,`FormActionType`,`SubmissionId`) VALUES (?,?,?,?)"

          protected override fun bind(statement: SQLiteStatement, entity: FormInstanceAssetEventEntity) {
            statement.bindText(1, entity.id)
            statement.bindText(2, entity.eventGuid)
            val _tmpFormActionType: String? = entity.formActionType
            if (_tmpFormActionType == null) {
              statement.bindNull(3)
            } else {
              statement.bindText(3, _tmpFormActionType)
            }
            val _tmpSubmissionId: String? = entity.submissionId
            if (_tmpSubmissionId == null) {
              statement.bindNull(4)
            } else {
              statement.bindText(4, _tmpSubmissionId)
            }
          }
        }, object : EntityDeleteOrUpdateAdapter<FormInstanceAssetEventEntity>() {
          protected override fun createQuery(): String =
              "UPDATE `FormInstanceAssetEvent` SET `Id` = ?,`EventGuid` = ?,`FormActionType` = ?,`SubmissionId` = ? WHERE `Id` = ?"

          protected override fun bind(statement: SQLiteStatement, entity: FormInstanceAssetEventEntity) {
            statement.bindText(1, entity.id)
            statement.bindText(2, entity.eventGuid)
            val _tmpFormActionType: String? = entity.formActionType
            if (_tmpFormActionType == null) {
              statement.bindNull(3)
            } else {
              statement.bindText(3, _tmpFormActionType)
            }
            val _tmpSubmissionId: String? = entity.submissionId
            if (_tmpSubmissionId == null) {
              statement.bindNull(4)
            } else {
              statement.bindText(4, _tmpSubmissionId)
            }
            statement.bindText(5, entity.id)
          }
        })
  }

  public override fun upsert(formInstanceEvent: FormInstanceAssetEventEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __upsertAdapterOfFormInstanceAssetEventEntity.upsert(_connection, formInstanceEvent)
  }

  public override fun getEventCorrelationIdForFormInstance(started: String, submissionGuid: String): String? {
    val _sql: String = "SELECT EventGuid FROM FormInstanceAssetEvent WHERE FormActionType = ? AND SubmissionId = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, started)
        _argIndex = 2
        _stmt.bindText(_argIndex, submissionGuid)
        val _result: String?
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getText(0)
          }
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
