package com.sydadex.fastfield.data.room

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AssetEventDao_Impl(
    __db: RoomDatabase,
) : AssetEventDao {
  private val db: RoomDatabase

  private val __upsertAdapterOfAssetEventEntity: EntityUpsertAdapter<AssetEventEntity> =
      EntityUpsertAdapter<AssetEventEntity>(
      object : EntityInsertAdapter<AssetEventEntity>() {
        protected override fun createQuery(): String =
            "INSERT INTO `AssetEvent` (`EventGuid`,`UserGuid`,`AssetType`,`EventType`,`EventDate`,`EventJson`,`EventCorrelationId`,`Synced`,`Unprocessable`,`SyncedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: AssetEventEntity) {
          statement.bindText(1, entity.eventGuid)
          statement.bindText(2, entity.userGuid)
          statement.bindText(3, entity.assetType)
          statement.bindText(4, entity.eventType)
          statement.bindLong(5, entity.eventDate)
          statement.bindText(6, entity.eventJson)
          statement.bindText(7, entity.eventCorrelationId)
          val _tmp: Int = if (entity.synced) 1 else 0
          statement.bindLong(8, _tmp.toLong())
          val _tmp_1: Int = if (entity.unprocessable) 1 else 0
          statement.bindLong(9, _tmp_1.toLong())
          val _tmpSyncedAt: Long? = entity.syncedAt
          if (_tmpSyncedAt == null) {
            statement.bindNull(10)
          } else {
            statement.bindLong(10, _tmpSyncedAt)
          }
        }
      },
      object : EntityDeleteOrUpdateAdapter<AssetEventEntity>() {
        protected override fun createQuery(): String =
            "UPDATE `AssetEvent` SET `EventGuid` = ?,`UserGuid` = ?,`AssetType` = ?,`EventType` = ?,`EventDate` = ?,`EventJson` = ?,`EventCorrelationId` = ?,`Synced` = ?,`Unprocessable` = ?,`SyncedAt` = ? WHERE `EventGuid` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: AssetEventEntity) {
          statement.bindText(1, entity.eventGuid)
          statement.bindText(2, entity.userGuid)
          statement.bindText(3, entity.assetType)
          statement.bindText(4, entity.eventType)
          statement.bindLong(5, entity.eventDate)
          statement.bindText(6, entity.eventJson)
          statement.bindText(7, entity.eventCorrelationId)
          val _tmp: Int = if (entity.synced) 1 else 0
          statement.bindLong(8, _tmp.toLong())
          val _tmp_1: Int = if (entity.unprocessable) 1 else 0
          statement.bindLong(9, _tmp_1.toLong())
          val _tmpSyncedAt: Long? = entity.syncedAt
          if (_tmpSyncedAt == null) {
            statement.bindNull(10)
          } else {
            statement.bindLong(10, _tmpSyncedAt)
          }
          statement.bindText(11, entity.eventGuid)
        }
      }
  )

  init {
    this.db = __db
  }

  // Runs the interface's default implementation inside a write transaction.
  public override fun deleteOldSyncedFormActionEvents(formAction: String, submittedStatus: Int):
      Int = performBlocking(db, false, true) { _ ->
    super@AssetEventDao_Impl.deleteOldSyncedFormActionEvents(formAction, submittedStatus)
  }

  public override fun upsert(event: AssetEventEntity): Unit = performBlocking(db, false, true) {
      _connection ->
    __upsertAdapterOfAssetEventEntity.upsert(_connection, event)
  }

  public override fun getUnsyncedEvents(): List<AssetEventEntity> {
    val _sql: String = "SELECT * FROM AssetEvent WHERE Synced = 0"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfEventGuid: Int = getColumnIndexOrThrow(_stmt, "EventGuid")
        val _columnIndexOfUserGuid: Int = getColumnIndexOrThrow(_stmt, "UserGuid")
        val _columnIndexOfAssetType: Int = getColumnIndexOrThrow(_stmt, "AssetType")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "EventType")
        val _columnIndexOfEventDate: Int = getColumnIndexOrThrow(_stmt, "EventDate")
        val _columnIndexOfEventJson: Int = getColumnIndexOrThrow(_stmt, "EventJson")
        val _columnIndexOfEventCorrelationId: Int = getColumnIndexOrThrow(_stmt,
            "EventCorrelationId")
        val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "Synced")
        val _columnIndexOfUnprocessable: Int = getColumnIndexOrThrow(_stmt, "Unprocessable")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "SyncedAt")
        val _result: MutableList<AssetEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AssetEventEntity
          val _tmpEventGuid: String
          _tmpEventGuid = _stmt.getText(_columnIndexOfEventGuid)
          val _tmpUserGuid: String
          _tmpUserGuid = _stmt.getText(_columnIndexOfUserGuid)
          val _tmpAssetType: String
          _tmpAssetType = _stmt.getText(_columnIndexOfAssetType)
          val _tmpEventType: String
          _tmpEventType = _stmt.getText(_columnIndexOfEventType)
          val _tmpEventDate: Long
          _tmpEventDate = _stmt.getLong(_columnIndexOfEventDate)
          val _tmpEventJson: String
          _tmpEventJson = _stmt.getText(_columnIndexOfEventJson)
          val _tmpEventCorrelationId: String
          _tmpEventCorrelationId = _stmt.getText(_columnIndexOfEventCorrelationId)
          val _tmpSynced: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSynced).toInt()
          _tmpSynced = _tmp != 0
          val _tmpUnprocessable: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfUnprocessable).toInt()
          _tmpUnprocessable = _tmp_1 != 0
          val _tmpSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          }
          _item =
              AssetEventEntity(_tmpEventGuid,_tmpUserGuid,_tmpAssetType,_tmpEventType,_tmpEventDate,_tmpEventJson,_tmpEventCorrelationId,_tmpSynced,_tmpUnprocessable,_tmpSyncedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getUnprocessableEvents(): List<AssetEventEntity> {
    val _sql: String = "SELECT * FROM AssetEvent WHERE Unprocessable = 1"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfEventGuid: Int = getColumnIndexOrThrow(_stmt, "EventGuid")
        val _columnIndexOfUserGuid: Int = getColumnIndexOrThrow(_stmt, "UserGuid")
        val _columnIndexOfAssetType: Int = getColumnIndexOrThrow(_stmt, "AssetType")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "EventType")
        val _columnIndexOfEventDate: Int = getColumnIndexOrThrow(_stmt, "EventDate")
        val _columnIndexOfEventJson: Int = getColumnIndexOrThrow(_stmt, "EventJson")
        val _columnIndexOfEventCorrelationId: Int = getColumnIndexOrThrow(_stmt,
            "EventCorrelationId")
        val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "Synced")
        val _columnIndexOfUnprocessable: Int = getColumnIndexOrThrow(_stmt, "Unprocessable")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "SyncedAt")
        val _result: MutableList<AssetEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AssetEventEntity
          val _tmpEventGuid: String
          _tmpEventGuid = _stmt.getText(_columnIndexOfEventGuid)
          val _tmpUserGuid: String
          _tmpUserGuid = _stmt.getText(_columnIndexOfUserGuid)
          val _tmpAssetType: String
          _tmpAssetType = _stmt.getText(_columnIndexOfAssetType)
          val _tmpEventType: String
          _tmpEventType = _stmt.getText(_columnIndexOfEventType)
          val _tmpEventDate: Long
          _tmpEventDate = _stmt.getLong(_columnIndexOfEventDate)
          val _tmpEventJson: String
          _tmpEventJson = _stmt.getText(_columnIndexOfEventJson)
          val _tmpEventCorrelationId: String
          _tmpEventCorrelationId = _stmt.getText(_columnIndexOfEventCorrelationId)
          val _tmpSynced: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSynced).toInt()
          _tmpSynced = _tmp != 0
          val _tmpUnprocessable: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfUnprocessable).toInt()
          _tmpUnprocessable = _tmp_1 != 0
          val _tmpSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          }
          _item =
              AssetEventEntity(_tmpEventGuid,_tmpUserGuid,_tmpAssetType,_tmpEventType,_tmpEventDate,_tmpEventJson,_tmpEventCorrelationId,_tmpSynced,_tmpUnprocessable,_tmpSyncedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getMostRecentCheckInOutEvent(
    userGuid: String,
    checkIn: String,
    checkOut: String,
  ): AssetEventEntity? {
    val _sql: String =
        "SELECT * FROM AssetEvent WHERE UserGuid = ? AND EventType IN (?, ?) ORDER BY EventDate DESC LIMIT 1"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userGuid)
        _argIndex = 2
        _stmt.bindText(_argIndex, checkIn)
        _argIndex = 3
        _stmt.bindText(_argIndex, checkOut)
        val _columnIndexOfEventGuid: Int = getColumnIndexOrThrow(_stmt, "EventGuid")
        val _columnIndexOfUserGuid: Int = getColumnIndexOrThrow(_stmt, "UserGuid")
        val _columnIndexOfAssetType: Int = getColumnIndexOrThrow(_stmt, "AssetType")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "EventType")
        val _columnIndexOfEventDate: Int = getColumnIndexOrThrow(_stmt, "EventDate")
        val _columnIndexOfEventJson: Int = getColumnIndexOrThrow(_stmt, "EventJson")
        val _columnIndexOfEventCorrelationId: Int = getColumnIndexOrThrow(_stmt,
            "EventCorrelationId")
        val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "Synced")
        val _columnIndexOfUnprocessable: Int = getColumnIndexOrThrow(_stmt, "Unprocessable")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "SyncedAt")
        val _result: AssetEventEntity?
        if (_stmt.step()) {
          val _tmpEventGuid: String
          _tmpEventGuid = _stmt.getText(_columnIndexOfEventGuid)
          val _tmpUserGuid: String
          _tmpUserGuid = _stmt.getText(_columnIndexOfUserGuid)
          val _tmpAssetType: String
          _tmpAssetType = _stmt.getText(_columnIndexOfAssetType)
          val _tmpEventType: String
          _tmpEventType = _stmt.getText(_columnIndexOfEventType)
          val _tmpEventDate: Long
          _tmpEventDate = _stmt.getLong(_columnIndexOfEventDate)
          val _tmpEventJson: String
          _tmpEventJson = _stmt.getText(_columnIndexOfEventJson)
          val _tmpEventCorrelationId: String
          _tmpEventCorrelationId = _stmt.getText(_columnIndexOfEventCorrelationId)
          val _tmpSynced: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSynced).toInt()
          _tmpSynced = _tmp != 0
          val _tmpUnprocessable: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfUnprocessable).toInt()
          _tmpUnprocessable = _tmp_1 != 0
          val _tmpSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          }
          _result =
              AssetEventEntity(_tmpEventGuid,_tmpUserGuid,_tmpAssetType,_tmpEventType,_tmpEventDate,_tmpEventJson,_tmpEventCorrelationId,_tmpSynced,_tmpUnprocessable,_tmpSyncedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getMostRecentBreakEvent(
    userGuid: String,
    breakStart: String,
    breakEnd: String,
  ): AssetEventEntity? {
    val _sql: String =
        "SELECT * FROM AssetEvent WHERE UserGuid = ? AND EventType IN (?, ?) ORDER BY EventDate DESC LIMIT 1"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userGuid)
        _argIndex = 2
        _stmt.bindText(_argIndex, breakStart)
        _argIndex = 3
        _stmt.bindText(_argIndex, breakEnd)
        val _columnIndexOfEventGuid: Int = getColumnIndexOrThrow(_stmt, "EventGuid")
        val _columnIndexOfUserGuid: Int = getColumnIndexOrThrow(_stmt, "UserGuid")
        val _columnIndexOfAssetType: Int = getColumnIndexOrThrow(_stmt, "AssetType")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "EventType")
        val _columnIndexOfEventDate: Int = getColumnIndexOrThrow(_stmt, "EventDate")
        val _columnIndexOfEventJson: Int = getColumnIndexOrThrow(_stmt, "EventJson")
        val _columnIndexOfEventCorrelationId: Int = getColumnIndexOrThrow(_stmt,
            "EventCorrelationId")
        val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "Synced")
        val _columnIndexOfUnprocessable: Int = getColumnIndexOrThrow(_stmt, "Unprocessable")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "SyncedAt")
        val _result: AssetEventEntity?
        if (_stmt.step()) {
          val _tmpEventGuid: String
          _tmpEventGuid = _stmt.getText(_columnIndexOfEventGuid)
          val _tmpUserGuid: String
          _tmpUserGuid = _stmt.getText(_columnIndexOfUserGuid)
          val _tmpAssetType: String
          _tmpAssetType = _stmt.getText(_columnIndexOfAssetType)
          val _tmpEventType: String
          _tmpEventType = _stmt.getText(_columnIndexOfEventType)
          val _tmpEventDate: Long
          _tmpEventDate = _stmt.getLong(_columnIndexOfEventDate)
          val _tmpEventJson: String
          _tmpEventJson = _stmt.getText(_columnIndexOfEventJson)
          val _tmpEventCorrelationId: String
          _tmpEventCorrelationId = _stmt.getText(_columnIndexOfEventCorrelationId)
          val _tmpSynced: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSynced).toInt()
          _tmpSynced = _tmp != 0
          val _tmpUnprocessable: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfUnprocessable).toInt()
          _tmpUnprocessable = _tmp_1 != 0
          val _tmpSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          }
          _result =
              AssetEventEntity(_tmpEventGuid,_tmpUserGuid,_tmpAssetType,_tmpEventType,_tmpEventDate,_tmpEventJson,_tmpEventCorrelationId,_tmpSynced,_tmpUnprocessable,_tmpSyncedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getFormActionCorrelationIdsToDelete(formAction: String, submittedStatus: Int):
      List<String> {
    val _sql: String = """
        |
        |        SELECT DISTINCT ae.EventCorrelationId
        |        FROM AssetEvent ae
        |        INNER JOIN FormInstanceAssetEvent fiae ON ae.EventCorrelationId = fiae.EventGuid
        |        LEFT JOIN FormInstance fi ON fiae.SubmissionId = fi.InstanceId
        |        WHERE ae.Synced = 1
        |        AND ae.EventType = ?
        |        AND (
        |            fi.FormStatus = ?
        |            OR fiae.SubmissionId IS NULL
        |        )
        |    
        """.trimMargin()
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, formAction)
        _argIndex = 2
        _stmt.bindLong(_argIndex, submittedStatus.toLong())
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun markAsSynced(eventGuid: String, timestamp: Long) {
    val _sql: String = "UPDATE AssetEvent SET Synced = 1, SyncedAt = ? WHERE EventGuid = ?"
    performBlocking(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 2
        _stmt.bindText(_argIndex, eventGuid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun markAsUnprocessable(eventGuid: String) {
    val _sql: String = "UPDATE AssetEvent SET Unprocessable = 1 WHERE EventGuid = ?"
    performBlocking(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, eventGuid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteOldSyncedCheckInOutAndBreakEvents(
    checkIn: String,
    checkOut: String,
    breakStart: String,
    breakEnd: String,
  ): Int {
    val _sql: String = """
        |
        |        DELETE FROM AssetEvent
        |        WHERE Synced = 1
        |        AND EventType IN (?, ?, ?, ?)
        |        AND NOT EXISTS (
        |            SELECT 1 FROM AssetEvent ci
        |            WHERE ci.EventType = ?
        |            AND ci.EventCorrelationId = AssetEvent.EventCorrelationId
        |            AND NOT EXISTS (
        |                SELECT 1 FROM AssetEvent co
        |                WHERE co.EventType = ?
        |                AND co.EventCorrelationId = ci.EventCorrelationId
        |            )
        |        )
        |    
        """.trimMargin()
    return performBlocking(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, checkIn)
        _argIndex = 2
        _stmt.bindText(_argIndex, checkOut)
        _argIndex = 3
        _stmt.bindText(_argIndex, breakStart)
        _argIndex = 4
        _stmt.bindText(_argIndex, breakEnd)
        _argIndex = 5
        _stmt.bindText(_argIndex, checkIn)
        _argIndex = 6
        _stmt.bindText(_argIndex, checkOut)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteAssetEventsByCorrelationIds(correlationIds: List<String>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM AssetEvent WHERE EventCorrelationId IN (")
    val _inputSize: Int = correlationIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND Synced = 1 AND Unprocessable = 0")
    val _sql: String = _stringBuilder.toString()
    return performBlocking(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in correlationIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
