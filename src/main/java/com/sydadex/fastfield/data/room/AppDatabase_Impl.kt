/*
 * Implements the Room database over three tables, AssetEvent, FormInstance and the
 * FormInstanceAssetEvent link table that points at both, and hands out DAO instances that are
 * built once and then reused. When Room opens the file it uses the delegate from
 * createOpenDelegate. The delegate creates tables and indexes on a fresh file, turns on foreign
 * keys on every open, and compares the on-disk schema with the expected one. The same three table
 * names appear in createAllTables, dropAllTables, onValidateSchema, the invalidation tracker and
 * clearAllTables. A schema change has to be made in each of these places and in the CREATE
 * statements and expected TableInfo together.
 */
package com.sydadex.fastfield.data.room

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("KotlinRedundantDiagnosticSuppress")
class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first call to assetEventDao and reused after that; Kotlin's default lazy is
   * synchronized, so concurrent first calls still share one instance.
   */
  private val _assetEventDao: Lazy<AssetEventDao> = lazy {
    AssetEventDao_Impl(this)
  }

  private val _formInstanceAssetEventDao: Lazy<FormInstanceAssetEventDao> = lazy {
    FormInstanceAssetEventDao_Impl(this)
  }

  private val _dispatchMediaFileDao: Lazy<DispatchMediaFileDao> = lazy {
    DispatchMediaFileDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    // 11 is the schema version Room compares with the version stored in the file to decide whether
    // migrations run; the first string is the identity hash also written into room_master_table
    // below.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(11, "c6f1b7e847e3b465b2c21f208cb42bd3", "9bb7d064a55c417c978ba38fb2ca48fd") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // SyncedAt is the only nullable column here; Synced and Unprocessable hold the 0/1 flags
        // that every query in AssetEventDao filters on.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `AssetEvent` (`EventGuid` TEXT NOT NULL, `UserGuid` TEXT NOT NULL, `AssetType` TEXT NOT NULL, `EventType` TEXT NOT NULL, `EventDate` INTEGER NOT NULL, `EventJson` TEXT NOT NULL, `EventCorrelationId` TEXT NOT NULL, `Synced` INTEGER NOT NULL, `Unprocessable` INTEGER NOT NULL, `SyncedAt` INTEGER, PRIMARY KEY(`EventGuid`))")
        // Deleting an AssetEvent row deletes its link rows (CASCADE), and deleting a FormInstance
        // sets SubmissionId to null (SET NULL). FormInstance is referenced before it is created,
        // which SQLite accepts because foreign-key targets are not checked at CREATE time.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `FormInstanceAssetEvent` (`Id` TEXT NOT NULL, `EventGuid` TEXT NOT NULL, `FormActionType` TEXT, `SubmissionId` TEXT, PRIMARY KEY(`Id`), FOREIGN KEY(`EventGuid`) REFERENCES `AssetEvent`(`EventGuid`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`SubmissionId`) REFERENCES `FormInstance`(`InstanceId`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `FormInstance` (`InstanceId` TEXT NOT NULL, `RefId` TEXT, `RefName` TEXT, `UserId` INTEGER, `FormId` INTEGER, `FormName` TEXT, `FormDef` TEXT, `Version` INTEGER, `FormStatus` INTEGER, `DateCreated` TEXT, `DateUpdated` TEXT, `PDFReportAvail` INTEGER, `FormThumbnailFileName` TEXT, `DispatchId` INTEGER, `AccountId` INTEGER, `DueDate` TEXT, `FormGuid` TEXT, `Latitude` REAL, `Longitude` REAL, `LocationAddress` TEXT, `Priority` TEXT, `Project` TEXT, `DisplayMask` TEXT, `SequenceNumber` INTEGER, PRIMARY KEY(`InstanceId`))")
        // The index leads with FormStatus, so lookups that filter on FormStatus first, like the
        // DAO join on fi.FormStatus, can use it.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `FormInstance_FormStatus_UserId_AccountId_index` ON `FormInstance` (`FormStatus`, `UserId`, `AccountId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `FormInstance_InstanceId_UserId_index` ON `FormInstance` (`InstanceId`, `UserId`)")
        // room_master_table holds a single row with the identity hash; INSERT OR REPLACE on the
        // fixed id keeps it at one row if this runs again.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c6f1b7e847e3b465b2c21f208cb42bd3')")
      }

      // Only the three entity tables are dropped; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `AssetEvent`")
        connection.execSQL("DROP TABLE IF EXISTS `FormInstanceAssetEvent`")
        connection.execSQL("DROP TABLE IF EXISTS `FormInstance`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // SQLite keeps foreign_keys off per connection unless set, so it is set on every open.
        // Without it the CASCADE and SET NULL actions never fire, and the DAO delete that relies
        // on CASCADE would leave link rows behind.
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any migration step; this schema declares no FTS tables, and the tracker's
        // shadow-table map is empty.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table in turn, reads the real one from the file and
      // compares them. The first mismatch ends the check with a message holding both versions, and
      // the later tables are not checked.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsAssetEvent: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Column arguments are name, declared type, NOT NULL flag, primary-key position (1 for the
        // only key column, 0 when not in the key), default value (none) and source; EventGuid is
        // TEXT, NOT NULL and key position 1.
        _columnsAssetEvent.put("EventGuid", TableInfo.Column("EventGuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAssetEvent.put("UserGuid", TableInfo.Column("UserGuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAssetEvent.put("AssetType", TableInfo.Column("AssetType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAssetEvent.put("EventType", TableInfo.Column("EventType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAssetEvent.put("EventDate", TableInfo.Column("EventDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAssetEvent.put("EventJson", TableInfo.Column("EventJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAssetEvent.put("EventCorrelationId", TableInfo.Column("EventCorrelationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAssetEvent.put("Synced", TableInfo.Column("Synced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAssetEvent.put("Unprocessable", TableInfo.Column("Unprocessable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // false matches the missing NOT NULL on SyncedAt in the CREATE statement; if either side
        // changes alone, validation fails.
        _columnsAssetEvent.put("SyncedAt", TableInfo.Column("SyncedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAssetEvent: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAssetEvent: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAssetEvent: TableInfo = TableInfo("AssetEvent", _columnsAssetEvent, _foreignKeysAssetEvent, _indicesAssetEvent)
        // read queries the file's actual columns, foreign keys and indexes for this table, which
        // are then compared with the expected values.
        val _existingAssetEvent: TableInfo = read(connection, "AssetEvent")
        if (!_infoAssetEvent.equals(_existingAssetEvent)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |AssetEvent(com.sydadex.fastfield.data.room.AssetEventEntity).
              | Expected:
              |""".trimMargin() + _infoAssetEvent + """
              |
              | Found:
              |""".trimMargin() + _existingAssetEvent)
        }
        val _columnsFormInstanceAssetEvent: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsFormInstanceAssetEvent.put("Id", TableInfo.Column("Id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFormInstanceAssetEvent.put("EventGuid", TableInfo.Column("EventGuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFormInstanceAssetEvent.put("FormActionType", TableInfo.Column("FormActionType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFormInstanceAssetEvent.put("SubmissionId", TableInfo.Column("SubmissionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFormInstanceAssetEvent: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // ForeignKey arguments are parent table, ON DELETE action, ON UPDATE action, child columns
        // and parent columns; they must agree with the clauses in the CREATE statement for
        // FormInstanceAssetEvent.
        _foreignKeysFormInstanceAssetEvent.add(TableInfo.ForeignKey("AssetEvent", "CASCADE", "NO ACTION", listOf("EventGuid"), listOf("EventGuid")))
        _foreignKeysFormInstanceAssetEvent.add(TableInfo.ForeignKey("FormInstance", "SET NULL", "NO ACTION", listOf("SubmissionId"), listOf("InstanceId")))
        val _indicesFormInstanceAssetEvent: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFormInstanceAssetEvent: TableInfo = TableInfo("FormInstanceAssetEvent", _columnsFormInstanceAssetEvent, _foreignKeysFormInstanceAssetEvent, _indicesFormInstanceAssetEvent)
        val _existingFormInstanceAssetEvent: TableInfo = read(connection, "FormInstanceAssetEvent")
        if (!_infoFormInstanceAssetEvent.equals(_existingFormInstanceAssetEvent)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |FormInstanceAssetEvent(com.sydadex.fastfield.data.room.FormInstanceAssetEventEntity).
              | Expected:
              |""".trimMargin() + _infoFormInstanceAssetEvent + """
              |
              | Found:
              |""".trimMargin() + _existingFormInstanceAssetEvent)
        }
        val _columnsFormInstance: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsFormInstance.put("InstanceId", TableInfo.Column("InstanceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFormInstance.put("RefId", TableInfo.Column("RefId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFormInstance.put("RefName", TableInfo.Column("RefName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFormInstance.put("UserId", TableInfo.Column("UserId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFormInstance.put("FormId", TableInfo.Column("FormId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFormInstance.put("FormName", TableInfo.Column("FormName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFormInstance.put("FormDef", TableInfo.Column("FormDef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFormInstance.put("Version", TableInfo.Column("Version", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFormInstance.put("FormStatus", TableInfo.Column("FormStatus", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFormInstance.put("DateCreated", TableInfo.Column("DateCreated", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFormInstance.put("DateUpdated", TableInfo.Column("DateUpdated", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFormInstance.put("PDFReportAvail", TableInfo.Column("PDFReportAvail", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFormInstance.put("FormThumbnailFileName", TableInfo.Column("FormThumbnailFileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFormInstance.put("DispatchId", TableInfo.Column("DispatchId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFormInstance.put("AccountId", TableInfo.Column("AccountId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFormInstance.put("DueDate", TableInfo.Column("DueDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFormInstance.put("FormGuid", TableInfo.Column("FormGuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFormInstance.put("Latitude", TableInfo.Column("Latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFormInstance.put("Longitude", TableInfo.Column("Longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFormInstance.put("LocationAddress", TableInfo.Column("LocationAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFormInstance.put("Priority", TableInfo.Column("Priority", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFormInstance.put("Project", TableInfo.Column("Project", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFormInstance.put("DisplayMask", TableInfo.Column("DisplayMask", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFormInstance.put("SequenceNumber", TableInfo.Column("SequenceNumber", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFormInstance: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFormInstance: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique flag (false), columns and sort orders; names and column
        // order must equal the CREATE INDEX statements or the comparison fails.
        _indicesFormInstance.add(TableInfo.Index("FormInstance_FormStatus_UserId_AccountId_index", false, listOf("FormStatus", "UserId", "AccountId"), listOf("ASC", "ASC", "ASC")))
        _indicesFormInstance.add(TableInfo.Index("FormInstance_InstanceId_UserId_index", false, listOf("InstanceId", "UserId"), listOf("ASC", "ASC")))
        val _infoFormInstance: TableInfo = TableInfo("FormInstance", _columnsFormInstance, _foreignKeysFormInstance, _indicesFormInstance)
        val _existingFormInstance: TableInfo = read(connection, "FormInstance")
        if (!_infoFormInstance.equals(_existingFormInstance)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |FormInstance(com.sydadex.fastfield.data.room.FormInstanceEntity).
              | Expected:
              |""".trimMargin() + _infoFormInstance + """
              |
              | Found:
              |""".trimMargin() + _existingFormInstance)
        }
        // Reached only when all three tables matched.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // The three names are the tables whose changes notify observers; both maps are empty because
    // the schema has no FTS shadow tables or views.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "AssetEvent", "FormInstanceAssetEvent", "FormInstance")
  }

  public override fun clearAllTables() {
    // true tells the base class that these tables have foreign keys between them, so the clear
    // must account for them.
    super.performClear(true, "AssetEvent", "FormInstanceAssetEvent", "FormInstance")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Each DAO interface is paired with the converter classes its implementation lists.
    _typeConvertersMap.put(AssetEventDao::class, AssetEventDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FormInstanceAssetEventDao::class, FormInstanceAssetEventDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DispatchMediaFileDao::class, DispatchMediaFileDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // No auto-migration specs are declared.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    // No automatic migrations are declared, so this list stays empty.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same lazily built instance.
   */
  public override fun assetEventDao(): AssetEventDao = _assetEventDao.value

  public override fun formInstanceAssetEventDao(): FormInstanceAssetEventDao = _formInstanceAssetEventDao.value

  public override fun dispatchMediaFileDao(): DispatchMediaFileDao = _dispatchMediaFileDao.value
}
