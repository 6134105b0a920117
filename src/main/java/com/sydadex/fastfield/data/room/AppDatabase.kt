/*
 * Defines the app's Room database at schema version 11 and the chain of migrations that bring an
 * older SQLite file on disk up to that version. Room reads the version stored in the file and runs
 * each registered Migration in order from there to 11, so a file at version 4 passes through
 * MIGRATION_4_5 and every later step up to MIGRATION_10_11. Most steps look the table up in
 * sqlite_master first. They then either alter the existing table or create it with the full column
 * set for that step, so both paths leave the same shape for the next step's ALTER statements.
 * getDatabase lazily builds one shared instance, seeds it from a bundled asset, registers all ten
 * migrations and allows queries on the main thread.
 */
package com.sydadex.fastfield.data.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.sydadex.fastfield.utility.Utilities

/**
 * The version number has to equal the end version of the last migration registered in getDatabase.
 * If it is raised without a matching Migration, Room has no upgrade path, and because no
 * destructive fallback is configured, opening the database then fails. After migrating, Room
 * checks only the tables of the three listed entities against their classes, so the other tables
 * created below are not validated.
 */
@Database(
    entities = [AssetEventEntity::class,
        FormInstanceAssetEventEntity::class,
        FormInstanceEntity::class], version = 11

)
/**
 * Room generates the concrete subclass at build time, so callers never construct this class
 * themselves and get the shared instance through getDatabase.
 */
abstract class AppDatabase: RoomDatabase() {
    /**
     * Each abstract accessor is implemented by the generated subclass and returns a DAO bound to
     * this database instance.
     */
    abstract fun assetEventDao(): AssetEventDao
    abstract fun formInstanceAssetEventDao(): FormInstanceAssetEventDao
    abstract fun dispatchMediaFileDao(): DispatchMediaFileDao
    /**
     * Holds the migration objects and the singleton together so that getDatabase can register
     * every migration when it builds the instance.
     */
    companion object {
        /**
         * Upgrades a version 1 file by adding location, scheduling and display columns to
         * FormDispatch and FormInstance, or by creating either table with those columns already
         * present when the file lacks it.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            // Queries sqlite_master for a row of type 'table' with exactly this name and returns
            // true when at least one row comes back. The '=' comparison is case-sensitive, so
            // 'formdispatch' would not match 'FormDispatch'. Because use is inline, the early
            // return still closes the cursor before leaving.
            private fun tableExists(db: SupportSQLiteDatabase, tableName: String): Boolean {
                db.query("SELECT name FROM sqlite_master WHERE type='table' AND name='$tableName'").use { cursor ->
                    return cursor.count > 0
                }
            }

            // The two tables are handled independently, so a file that has FormDispatch but not
            // FormInstance gets the first one altered and the second one created.
            override fun migrate(db: SupportSQLiteDatabase) {
                if (tableExists(db, "FormDispatch")) {
                    // SQLite's ALTER TABLE ADD COLUMN adds one column per statement and fails with
                    // a duplicate-column error if the column already exists. This branch therefore
                    // assumes FormDispatch still has exactly the version 1 shape.
                    db.execSQL("ALTER TABLE `FormDispatch` ADD COLUMN `DisplayMask` VARCHAR")
                    db.execSQL("ALTER TABLE `FormDispatch` ADD COLUMN `DispatchTitle` VARCHAR")
                    db.execSQL("ALTER TABLE `FormDispatch` ADD COLUMN `DueDate` DATETIME")
                    db.execSQL("ALTER TABLE `FormDispatch` ADD COLUMN `FormGuid` VARCHAR")
                    db.execSQL("ALTER TABLE `FormDispatch` ADD COLUMN `Latitude` DOUBLE")
                    db.execSQL("ALTER TABLE `FormDispatch` ADD COLUMN `Longitude` DOUBLE")
                    db.execSQL("ALTER TABLE `FormDispatch` ADD COLUMN `LocationAddress` VARCHAR")
                    db.execSQL("ALTER TABLE `FormDispatch` ADD COLUMN `Priority` VARCHAR")
                    db.execSQL("ALTER TABLE `FormDispatch` ADD COLUMN `Project` VARCHAR")
                } else {
                    // Creates the table with the version 1 columns plus the nine added above, so
                    // both branches end with the same column set. A plain CREATE TABLE without IF
                    // NOT EXISTS is enough here because this branch runs only when the lookup
                    // found no table.
                    db.execSQL(
                        """
                        CREATE TABLE `FormDispatch` (
                            `DispatchId` INTEGER DEFAULT NULL,
                            `FormId` INTEGER DEFAULT NULL,
                            `UserId` INTEGER DEFAULT NULL,
                            `FormName` VARCHAR DEFAULT NULL,
                            `DispatchMessage` VARCHAR DEFAULT NULL,
                            `FormDef` VARCHAR DEFAULT NULL,
                            `RefName` VARCHAR,
                            `Version` INTEGER,
                            `DatePublished` DATETIME DEFAULT NULL,
                            `FormThumbnailFileName` VARCHAR,
                            `AccountId` INTEGER DEFAULT 0,
                            `DisplayMask` VARCHAR,
                            `DispatchTitle` VARCHAR,
                            `DueDate` DATETIME,
                            `FormGuid` VARCHAR,
                            `Latitude` DOUBLE,
                            `Longitude` DOUBLE,
                            `LocationAddress` VARCHAR,
                            `Priority` VARCHAR,
                            `Project` VARCHAR
                        )
                    """
                    )
                }

                // FormInstance
                if (tableExists(db, "FormInstance")) {
                    // FormInstance receives eight of the nine columns added to FormDispatch;
                    // DispatchTitle is not added to it.
                    db.execSQL("ALTER TABLE `FormInstance` ADD COLUMN `DisplayMask` VARCHAR")
                    db.execSQL("ALTER TABLE `FormInstance` ADD COLUMN `DueDate` DATETIME")
                    db.execSQL("ALTER TABLE `FormInstance` ADD COLUMN `FormGuid` VARCHAR")
                    db.execSQL("ALTER TABLE `FormInstance` ADD COLUMN `Latitude` DOUBLE")
                    db.execSQL("ALTER TABLE `FormInstance` ADD COLUMN `Longitude` DOUBLE")
                    db.execSQL("ALTER TABLE `FormInstance` ADD COLUMN `LocationAddress` VARCHAR")
                    db.execSQL("ALTER TABLE `FormInstance` ADD COLUMN `Priority` VARCHAR")
                    db.execSQL("ALTER TABLE `FormInstance` ADD COLUMN `Project` VARCHAR")
                } else {
                    // Matches the altered shape column for column, so MIGRATION_5_6 can later add
                    // SequenceNumber whichever branch ran here.
                    db.execSQL(
                        """
                        CREATE TABLE `FormInstance` (
                            `InstanceId` VARCHAR,
                            `RefId` VARCHAR,
                            `RefName` VARCHAR,
                            `UserId` INTEGER,
                            `FormId` INTEGER,
                            `FormName` VARCHAR,
                            `FormDef` VARCHAR,
                            `Version` INTEGER,
                            `FormStatus` INTEGER,
                            `DateCreated` DATETIME,
                            `DateUpdated` DATETIME,
                            `PDFReportAvail` VARCHAR,
                            `FormThumbnailFileName` VARCHAR,
                            `DispatchId` INTEGER,
                            `AccountId` INTEGER DEFAULT 0,
                            `DisplayMask` VARCHAR,
                            `DueDate` DATETIME,
                            `FormGuid` VARCHAR,
                            `Latitude` DOUBLE,
                            `Longitude` DOUBLE,
                            `LocationAddress` VARCHAR,
                            `Priority` VARCHAR,
                            `Project` VARCHAR
                        )
                    """
                    )
                }
            }
        }

        /**
         * Adds the UserGroupUsers and DataCache tables and the DispatchAttachments column on
         * FormDispatch.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            // This is the same sqlite_master lookup as in MIGRATION_1_2. Each anonymous Migration
            // object keeps its own private copy of the helper.
            private fun tableExists(db: SupportSQLiteDatabase, tableName: String): Boolean {
                db.query("SELECT name FROM sqlite_master WHERE type='table' AND name='$tableName'")
                    .use { cursor ->
                        return cursor.count > 0
                    }
            }

            override fun migrate(db: SupportSQLiteDatabase) {
                // IF NOT EXISTS lets this statement run on a file that already holds the table.
                // The table has no primary key or unique constraint, so nothing stops duplicate
                // rows for the same user and group.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `UserGroupUsers` (
                        `AccountId`   INTEGER NOT NULL,
                        `UserId`      INTEGER NOT NULL,
                        `GroupName`   VARCHAR NULL,
                        `FirstName`   VARCHAR NULL,
                        `LastName`    VARCHAR NULL,
                        `UserName`    VARCHAR NOT NULL
                    )
                """)
                // The composite key (UserId, AccountId, Key) allows one Value per key for each
                // user and account pair. A second plain insert of the same triple fails unless the
                // caller supplies a conflict clause.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `DataCache` (
                        `AccountId`   INTEGER NOT NULL,
                        `UserId`      INTEGER NOT NULL,
                        `Key`         VARCHAR NOT NULL,
                        `Value`       VARCHAR NULL,
                        PRIMARY KEY(`UserId`,`AccountId`,`Key`)
                    )
                """)

                // FormDispatch
                if (tableExists(db, "FormDispatch")) {
                    // Assumes FormDispatch has the version 2 shape produced by MIGRATION_1_2 and
                    // does not yet have DispatchAttachments.
                    db.execSQL("ALTER TABLE `FormDispatch` ADD COLUMN `DispatchAttachments` VARCHAR")
                } else {
                    // Creates the full version 3 shape, which is the version 2 columns plus
                    // DispatchAttachments, matching the altered table.
                    db.execSQL("""
                        CREATE TABLE `FormDispatch` (
                            `DispatchId` INTEGER DEFAULT NULL,
                            `FormId` INTEGER DEFAULT NULL,
                            `UserId` INTEGER DEFAULT NULL,
                            `FormName` VARCHAR DEFAULT NULL,
                            `DispatchMessage` VARCHAR DEFAULT NULL,
                            `FormDef` VARCHAR DEFAULT NULL,
                            `RefName` VARCHAR,
                            `Version` INTEGER,
                            `DatePublished` DATETIME DEFAULT NULL,
                            `FormThumbnailFileName` VARCHAR,
                            `AccountId` INTEGER DEFAULT 0,
                            `DisplayMask` VARCHAR,
                            `DispatchTitle` VARCHAR,
                            `DueDate` DATETIME,
                            `FormGuid` VARCHAR,
                            `Latitude` DOUBLE,
                            `Longitude` DOUBLE,
                            `LocationAddress` VARCHAR,
                            `Priority` VARCHAR,
                            `Project` VARCHAR,
                            `DispatchAttachments` VARCHAR
                        )
                    """)
                }

            }
        }

        /**
         * Adds WorkflowStatus to FormDispatch, or creates the table at the version 4 shape when it
         * is missing.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            private fun tableExists(db: SupportSQLiteDatabase, tableName: String): Boolean {
                db.query("SELECT name FROM sqlite_master WHERE type='table' AND name='$tableName'")
                    .use { cursor ->
                        return cursor.count > 0
                    }
            }

            override fun migrate(db: SupportSQLiteDatabase) {
                // FormDispatch
                if (tableExists(db, "FormDispatch")) {
                    db.execSQL("ALTER TABLE `FormDispatch` ADD COLUMN `WorkflowStatus` VARCHAR")
                } else {
                    // Includes both DispatchAttachments and WorkflowStatus so that a created table
                    // matches one that earlier steps altered.
                    db.execSQL("""
                        CREATE TABLE `FormDispatch` (
                            `DispatchId` INTEGER DEFAULT NULL,
                            `FormId` INTEGER DEFAULT NULL,
                            `UserId` INTEGER DEFAULT NULL,
                            `FormName` VARCHAR DEFAULT NULL,
                            `DispatchMessage` VARCHAR DEFAULT NULL,
                            `FormDef` VARCHAR DEFAULT NULL,
                            `RefName` VARCHAR,
                            `Version` INTEGER,
                            `DatePublished` DATETIME DEFAULT NULL,
                            `FormThumbnailFileName` VARCHAR,
                            `AccountId` INTEGER DEFAULT 0,
                            `DisplayMask` VARCHAR,
                            `DispatchTitle` VARCHAR,
                            `DueDate` DATETIME,
                            `FormGuid` VARCHAR,
                            `Latitude` DOUBLE,
                            `Longitude` DOUBLE,
                            `LocationAddress` VARCHAR,
                            `Priority` VARCHAR,
                            `Project` VARCHAR,
                            `DispatchAttachments` VARCHAR,
                            `WorkflowStatus` VARCHAR
                        )
                    """)
                }
            }
        }

        /**
         * Adds the group dispatch columns UserGroupUniqueId and IsGroupDispatch to FormDispatch.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            private fun tableExists(db: SupportSQLiteDatabase, tableName: String): Boolean {
                db.query("SELECT name FROM sqlite_master WHERE type='table' AND name='$tableName'")
                    .use { cursor ->
                        return cursor.count > 0
                    }
            }

            override fun migrate(db: SupportSQLiteDatabase) {
                // FormDispatch
                if (tableExists(db, "FormDispatch")) {
                    db.execSQL("ALTER TABLE `FormDispatch` ADD COLUMN `UserGroupUniqueId` VARCHAR")
                    // SQLite rejects ADD COLUMN with NOT NULL unless a non-null default is given.
                    // DEFAULT 0 satisfies that rule and also fills every existing row with
                    // IsGroupDispatch = 0.
                    db.execSQL("ALTER TABLE `FormDispatch` ADD COLUMN `IsGroupDispatch` INTEGER DEFAULT 0 NOT NULL")
                } else {
                    // Uses the same DEFAULT 0 NOT NULL clause, so an insert that omits
                    // IsGroupDispatch stores 0 in a created table just as it does in an altered
                    // one.
                    db.execSQL("""
                        CREATE TABLE `FormDispatch` (
                            `DispatchId` INTEGER DEFAULT NULL,
                            `FormId` INTEGER DEFAULT NULL,
                            `UserId` INTEGER DEFAULT NULL,
                            `FormName` VARCHAR DEFAULT NULL,
                            `DispatchMessage` VARCHAR DEFAULT NULL,
                            `FormDef` VARCHAR DEFAULT NULL,
                            `RefName` VARCHAR,
                            `Version` INTEGER,
                            `DatePublished` DATETIME DEFAULT NULL,
                            `FormThumbnailFileName` VARCHAR,
                            `AccountId` INTEGER DEFAULT 0,
                            `DisplayMask` VARCHAR,
                            `DispatchTitle` VARCHAR,
                            `DueDate` DATETIME,
                            `FormGuid` VARCHAR,
                            `Latitude` DOUBLE,
                            `Longitude` DOUBLE,
                            `LocationAddress` VARCHAR,
                            `Priority` VARCHAR,
                            `Project` VARCHAR,
                            `DispatchAttachments` VARCHAR,
                            `WorkflowStatus` VARCHAR,
                            `UserGroupUniqueId` VARCHAR,
                            `IsGroupDispatch` INTEGER DEFAULT 0 NOT NULL
                        )
                    """)
                }
            }
        }

        /**
         * Adds a nullable SequenceNumber to both FormDispatch and FormInstance, handling each
         * table independently.
         */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            private fun tableExists(db: SupportSQLiteDatabase, tableName: String): Boolean {
                db.query("SELECT name FROM sqlite_master WHERE type='table' AND name='$tableName'")
                    .use { cursor ->
                        return cursor.count > 0
                    }
            }

            override fun migrate(db: SupportSQLiteDatabase) {
                // FormDispatch
                if (tableExists(db, "FormDispatch")) {
                    // The column has no default, so every existing dispatch row gets NULL for
                    // SequenceNumber.
                    db.execSQL("ALTER TABLE `FormDispatch` ADD COLUMN `SequenceNumber` INTEGER")
                } else {
                    db.execSQL("""
                        CREATE TABLE `FormDispatch` (
                            `DispatchId` INTEGER DEFAULT NULL,
                            `FormId` INTEGER DEFAULT NULL,
                            `UserId` INTEGER DEFAULT NULL,
                            `FormName` VARCHAR DEFAULT NULL,
                            `DispatchMessage` VARCHAR DEFAULT NULL,
                            `FormDef` VARCHAR DEFAULT NULL,
                            `RefName` VARCHAR,
                            `Version` INTEGER,
                            `DatePublished` DATETIME DEFAULT NULL,
                            `FormThumbnailFileName` VARCHAR,
                            `AccountId` INTEGER DEFAULT 0,
                            `DisplayMask` VARCHAR,
                            `DispatchTitle` VARCHAR,
                            `DueDate` DATETIME,
                            `FormGuid` VARCHAR,
                            `Latitude` DOUBLE,
                            `Longitude` DOUBLE,
                            `LocationAddress` VARCHAR,
                            `Priority` VARCHAR,
                            `Project` VARCHAR,
                            `DispatchAttachments` VARCHAR,
                            `WorkflowStatus` VARCHAR,
                            `UserGroupUniqueId` VARCHAR,
                            `IsGroupDispatch` INTEGER DEFAULT 0 NOT NULL,
                            `SequenceNumber` INTEGER
                        )
                    """)
                }

                // FormInstance
                if (tableExists(db, "FormInstance")) {
                    // As with FormDispatch, existing FormInstance rows get NULL in the new column.
                    db.execSQL("ALTER TABLE `FormInstance` ADD COLUMN `SequenceNumber` INTEGER")
                } else {
                    db.execSQL("""
                        CREATE TABLE `FormInstance` (
                            `InstanceId` VARCHAR,
                            `RefId` VARCHAR,
                            `RefName` VARCHAR,
                            `UserId` INTEGER,
                            `FormId` INTEGER,
                            `FormName` VARCHAR,
                            `FormDef` VARCHAR,
                            `Version` INTEGER,
                            `FormStatus` INTEGER,
                            `DateCreated` DATETIME,
                            `DateUpdated` DATETIME,
                            `PDFReportAvail` VARCHAR,
                            `FormThumbnailFileName` VARCHAR,
                            `DispatchId` INTEGER,
                            `AccountId` INTEGER DEFAULT 0,
                            `DisplayMask` VARCHAR,
                            `DueDate` DATETIME,
                            `FormGuid` VARCHAR,
                            `Latitude` DOUBLE,
                            `Longitude` DOUBLE,
                            `LocationAddress` VARCHAR,
                            `Priority` VARCHAR,
                            `Project` VARCHAR,
                            `SequenceNumber` INTEGER
                        )
                    """)
                }
            }
        }
        /**
         * Adds GroupUniqueId to UserGroupUsers. The create branch covers a file that reaches
         * version 6 without that table.
         */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            private fun tableExists(db: SupportSQLiteDatabase, tableName: String): Boolean {
                db.query("SELECT name FROM sqlite_master WHERE type='table' AND name='$tableName'")
                    .use { cursor ->
                        return cursor.count > 0
                    }
            }

            override fun migrate(db: SupportSQLiteDatabase) {
                if (tableExists(db, "UserGroupUsers")) {
                    db.execSQL("ALTER TABLE `UserGroupUsers` ADD COLUMN `GroupUniqueId` VARCHAR")
                } else {
                    // Uses the same columns MIGRATION_2_3 creates, plus GroupUniqueId.
                    db.execSQL("""
                        CREATE TABLE `UserGroupUsers` (
                            `AccountId`   INTEGER NOT NULL,
                            `UserId`      INTEGER NOT NULL,
                            `GroupName`   VARCHAR NULL,
                            `FirstName`   VARCHAR NULL,
                            `LastName`    VARCHAR NULL,
                            `UserName`    VARCHAR NOT NULL,
                            `GroupUniqueId` VARCHAR
                        )
                    """)
                }
            }
        }
        /**
         * Only creates DataTable, and the statement is guarded by IF NOT EXISTS, so this step
         * needs no table lookup helper.
         */
        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // DataTableId is a non-null primary key. BOOLEAN and DATETIME are not SQLite
                // storage classes, so those columns get numeric affinity and hold whatever values
                // callers write to them.
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS `DataTable` (
    `DataTableId`        TEXT PRIMARY KEY NOT NULL,  
    `AccountUniqueId`    TEXT NOT NULL, 
    `Name`               TEXT NOT NULL, 
    `SchemaVersion`      INTEGER NOT NULL, 
    `LastConfigUpdate`   DATETIME NOT NULL, 
    `RemoteTableDate`    DATETIME NULL, 
    `LastSyncWithRemote` DATETIME NULL, 
    `HasButtonAlias`     BOOLEAN NOT NULL,  
    `ButtonAlias`        TEXT NULL, 
    `ColumnNames`        TEXT NOT NULL, 
    `DbColumnNames`      TEXT NOT NULL, 
    `Config`             TEXT NOT NULL, 
    `HasLocalUpdates`    BOOLEAN NULL, 
    `PendingDataPage`    TEXT NULL,  
    `PendingDataType`    TEXT NULL
)"""
                )
            }
        }

        /**
         * Creates DataTableRecordSubmission and adds two unique-id columns to User, or creates
         * User with them.
         */
        val MIGRATION_8_9 = object : Migration(8, 9) {
            private fun tableExists(db: SupportSQLiteDatabase, tableName: String): Boolean {
                db.query("SELECT name FROM sqlite_master WHERE type='table' AND name='$tableName'").use { cursor ->
                    return cursor.count > 0
                }
            }

            override fun migrate(db: SupportSQLiteDatabase) {
                // The three-column key allows one row per (DataTableId, RecordId,
                // OriginSubmissionId) combination. One record can therefore be linked to several
                // submissions, but the same link cannot be stored twice.
                db.execSQL("CREATE TABLE  IF NOT EXISTS `DataTableRecordSubmission` (\n" +
                        "    `DataTableId`        TEXT NOT NULL,\n" +
                        "    `RecordId`           TEXT NOT NULL,\n" +
                        "    `OriginSubmissionId` TEXT NOT NULL,\n" +
                        "    PRIMARY KEY (`DataTableId`, `RecordId`, `OriginSubmissionId`)\n" +
                        ")")
                // User
                if (tableExists(db, "User")) {
                    // Assumes User lacks both columns; if either one is already present, the
                    // statement throws and the migration fails.
                    db.execSQL("ALTER TABLE `User` ADD COLUMN `AccountUniqueId` VARCHAR")
                    db.execSQL("ALTER TABLE `User` ADD COLUMN `UserUniqueId` VARCHAR")
                } else {
                    // Creates User with AccountUniqueId and UserUniqueId already included,
                    // matching the altered shape.
                    db.execSQL(
                        """
                        CREATE TABLE `User` (
                            `UserId` INTEGER,
                            `UserName` VARCHAR,
                            `FirstName` VARCHAR,
                            `LastName` VARCHAR,
                            `Password` VARCHAR DEFAULT NULL,
                            `LastServerLoginDate` DATETIME,
                            `LastLoginDate` DATETIME,
                            `SessionToken` VARCHAR,
                            `SessionExpiration` VARCHAR,
                            `AccountId` INTEGER DEFAULT 0,
                            `AccountUniqueId` VARCHAR,
                            `UserUniqueId` VARCHAR
                        )
                    """
                    )
                }
            }
        }

        /**
         * Adds no columns. It makes sure FormDispatch and FormInstance exist at their version 9
         * shapes and then adds query indexes to both.
         */
        val MIGRATION_9_10 = object : Migration(9, 10) {
            private fun tableExists(db: SupportSQLiteDatabase, tableName: String): Boolean {
                db.query("SELECT name FROM sqlite_master WHERE type='table' AND name='$tableName'").use { cursor ->
                    return cursor.count > 0
                }
            }

            override fun migrate(db: SupportSQLiteDatabase) {
                // FormDispatch: create table if it doesn't exist
                if (!tableExists(db, "FormDispatch")) {
                    // Runs only when the table is missing, and an existing table is left
                    // untouched. The index statement after this block runs in either case, and IF
                    // NOT EXISTS keeps it from failing when the index is already there.
                    db.execSQL(
                        """
                        CREATE TABLE `FormDispatch` (
                            `DispatchId` INTEGER DEFAULT NULL,
                            `FormId` INTEGER DEFAULT NULL,
                            `UserId` INTEGER DEFAULT NULL,
                            `FormName` VARCHAR DEFAULT NULL,
                            `DispatchMessage` VARCHAR DEFAULT NULL,
                            `FormDef` VARCHAR DEFAULT NULL,
                            `RefName` VARCHAR,
                            `Version` INTEGER,
                            `DatePublished` DATETIME DEFAULT NULL,
                            `FormThumbnailFileName` VARCHAR,
                            `AccountId` INTEGER DEFAULT 0,
                            `DisplayMask` VARCHAR,
                            `DispatchTitle` VARCHAR,
                            `DueDate` DATETIME,
                            `FormGuid` VARCHAR,
                            `Latitude` DOUBLE,
                            `Longitude` DOUBLE,
                            `LocationAddress` VARCHAR,
                            `Priority` VARCHAR,
                            `Project` VARCHAR,
                            `DispatchAttachments` VARCHAR,
                            `WorkflowStatus` VARCHAR,
                            `UserGroupUniqueId` VARCHAR,
                            `IsGroupDispatch` INTEGER DEFAULT 0 NOT NULL,
                            `SequenceNumber` INTEGER
                        )
                    """
                    )
                }
                // FormDispatch: index on (UserId, AccountId, IsGroupDispatch)
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `FormDispatch_UserId_AccountId_IsGroupDispatch_index` " +
                    "on `FormDispatch` (`UserId`, `AccountId`, `IsGroupDispatch`)"
                )

                // FormInstance: create table if it doesn't exist
                if (!tableExists(db, "FormInstance")) {
                    // Creates the version 9 FormInstance shape, including SequenceNumber, so the
                    // indexes below always have their columns.
                    db.execSQL(
                        """
                        CREATE TABLE `FormInstance` (
                            `InstanceId` VARCHAR,
                            `RefId` VARCHAR,
                            `RefName` VARCHAR,
                            `UserId` INTEGER,
                            `FormId` INTEGER,
                            `FormName` VARCHAR,
                            `FormDef` VARCHAR,
                            `Version` INTEGER,
                            `FormStatus` INTEGER,
                            `DateCreated` DATETIME,
                            `DateUpdated` DATETIME,
                            `PDFReportAvail` VARCHAR,
                            `FormThumbnailFileName` VARCHAR,
                            `DispatchId` INTEGER,
                            `AccountId` INTEGER DEFAULT 0,
                            `DisplayMask` VARCHAR,
                            `DueDate` DATETIME,
                            `FormGuid` VARCHAR,
                            `Latitude` DOUBLE,
                            `Longitude` DOUBLE,
                            `LocationAddress` VARCHAR,
                            `Priority` VARCHAR,
                            `Project` VARCHAR,
                            `SequenceNumber` INTEGER
                        )
                    """
                    )
                }
                // FormInstance: indexes
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `FormInstance_InstanceId_UserId_index` " +
                    "on `FormInstance` (`InstanceId`, `UserId`)"
                )
                // Both FormInstance indexes use IF NOT EXISTS, so running this on a file that
                // already has them does nothing. MIGRATION_10_11 drops the table, which removes
                // these indexes, and then builds them again.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `FormInstance_FormStatus_UserId_AccountId_index` " +
                    "on `FormInstance` (`FormStatus`, `UserId`, `AccountId`)"
                )
            }
        }

        /**
         * Adds the AssetEvent and FormInstanceAssetEvent tables, adds FormGuid to FormLibrary, and
         * rebuilds FormInstance so that InstanceId becomes a non-null primary key.
         */
        val MIGRATION_10_11 = object : Migration(10, 11) {
            private fun tableExists(db: SupportSQLiteDatabase, tableName: String): Boolean {
                db.query("SELECT name FROM sqlite_master WHERE type='table' AND name='$tableName'").use { cursor ->
                    return cursor.count > 0
                }
            }

            // FormInstanceAssetEvent is created last. By then AssetEvent exists and FormInstance
            // carries its final name and primary key, and these are the two targets of its foreign
            // keys. Room later compares AssetEvent, FormInstance and FormInstanceAssetEvent with
            // their entity classes, so the shapes built here have to agree with those classes.
            override fun migrate(db: SupportSQLiteDatabase) {
                // EventGuid is the primary key. Synced and Unprocessable default to 0 and SyncedAt
                // stays NULL until set, so an insert that gives only the required columns stores
                // Synced = 0, Unprocessable = 0 and SyncedAt = NULL.
                db.execSQL("CREATE TABLE IF NOT EXISTS `AssetEvent` (\n" +
                    "    `EventGuid`          TEXT PRIMARY KEY NOT NULL,\n" +
                    "    `UserGuid`           TEXT NOT NULL,\n" +
                    "    `AssetType`          TEXT NOT NULL,\n" +
                    "    `EventType`          TEXT NOT NULL,\n" +
                    "    `EventDate`          INTEGER NOT NULL,\n" +
                    "    `EventJson`          TEXT NOT NULL,\n" +
                    "\t`EventCorrelationId` TEXT NOT NULL,\n" +
                    "    `Synced`             INTEGER DEFAULT 0 NOT NULL,\n" +
                    "    `SyncedAt`           INTEGER NULL,\n" +
                    "    `Unprocessable`      INTEGER DEFAULT 0 NOT NULL\n" +
                    ")")
                // FormLibrary is not among the listed entities, so Room does not check its shape.
                // The column is either added as nullable TEXT or included when the table is
                // created.
                if (tableExists(db, "FormLibrary")) {
                    db.execSQL("ALTER TABLE `FormLibrary` ADD COLUMN `FormGuid` TEXT NULL")
                } else {
                    // Creates FormLibrary when it is missing, with FormGuid already present so it
                    // matches the altered shape.
                    db.execSQL(
                        """
                        CREATE TABLE `FormLibrary` (
                            `FormId` INTEGER DEFAULT NULL,
                            `UserId` INTEGER DEFAULT NULL,
                            `FormName` VARCHAR DEFAULT NULL,
                            `FormDef` VARCHAR DEFAULT NULL,
                            `RefName` VARCHAR,
                            `Version` INTEGER,
                            `DatePublished` DATETIME DEFAULT NULL,
                            `FormThumbnailFileName` VARCHAR,
                            `AccountId` INTEGER DEFAULT 0,
                            `FormGuid` TEXT NULL
                        )
                    """
                    )
                }
                // FormInstance: rebuild the table with InstanceId as its primary key
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `FormInstance_New` (
                        `InstanceId` TEXT NOT NULL,
                        `RefId` TEXT,
                        `RefName` TEXT,
                        `UserId` INTEGER,
                        `FormId` INTEGER,
                        `FormName` TEXT,
                        `FormDef` TEXT,
                        `Version` INTEGER,
                        `FormStatus` INTEGER,
                        `DateCreated` TEXT,
                        `DateUpdated` TEXT,
                        `PDFReportAvail` INTEGER,
                        `FormThumbnailFileName` TEXT,
                        `DispatchId` INTEGER,
                        `AccountId` INTEGER,
                        `DueDate` TEXT,
                        `FormGuid` TEXT,
                        `Latitude` REAL,
                        `Longitude` REAL,
                        `LocationAddress` TEXT,
                        `Priority` TEXT,
                        `Project` TEXT,
                        `DisplayMask` TEXT,
                        `SequenceNumber` INTEGER,
                        PRIMARY KEY(`InstanceId`)
                    )
                """
                )

                // Copy only rows with a non-blank InstanceId; duplicate ids are skipped
                if (tableExists(db, "FormInstance")) {
                    // Because InstanceId is now the primary key, INSERT OR IGNORE keeps whichever
                    // row for an id is copied first and drops the rest instead of aborting the
                    // statement. For example, ids 'A', 'A', '  ' and NULL yield a single row 'A'.
                    // TRIM without a second argument strips spaces only. CAST converts
                    // PDFReportAvail text to an integer: '1' becomes 1, while text with no leading
                    // number, such as 'yes', becomes 0.
                    db.execSQL(
                        """
                        INSERT OR IGNORE INTO `FormInstance_New` (
                            InstanceId, RefId, RefName, UserId, FormId, FormName, FormDef, Version,
                            FormStatus, DateCreated, DateUpdated, PDFReportAvail, FormThumbnailFileName,
                            DispatchId, AccountId, DueDate, FormGuid, Latitude, Longitude, LocationAddress,
                            Priority, Project, DisplayMask, SequenceNumber
                        )
                        SELECT
                            InstanceId, RefId, RefName, UserId, FormId, FormName, FormDef, Version,
                            FormStatus, DateCreated, DateUpdated, CAST(PDFReportAvail AS INTEGER), FormThumbnailFileName,
                            DispatchId, AccountId, DueDate, FormGuid, Latitude, Longitude, LocationAddress,
                            Priority, Project, DisplayMask, SequenceNumber
                        FROM `FormInstance`
                        WHERE InstanceId IS NOT NULL AND TRIM(InstanceId) != ''
                    """
                    )
                    // The old table has to be dropped before the rename, because FormInstance_New
                    // cannot take a name that is still in use. Dropping it also removes the
                    // indexes that MIGRATION_9_10 created on it.
                    db.execSQL("DROP TABLE `FormInstance`")
                }
                // This runs even when no old table existed, so a file without FormInstance ends up
                // with an empty table in the new shape.
                db.execSQL("ALTER TABLE `FormInstance_New` RENAME TO `FormInstance`")
                // Rebuilds, on the renamed table, the indexes that were dropped with the old one,
                // using the same names MIGRATION_9_10 used.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `FormInstance_FormStatus_UserId_AccountId_index` " +
                        "ON `FormInstance` (`FormStatus`, `UserId`, `AccountId`)"
                )
                // This second index leads with InstanceId, the same column as the new primary key,
                // and adds UserId after it.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `FormInstance_InstanceId_UserId_index` " +
                        "ON `FormInstance` (`InstanceId`, `UserId`)"
                )

                // ON DELETE CASCADE removes link rows when their AssetEvent row is deleted. ON
                // DELETE SET NULL clears SubmissionId when the referenced FormInstance row is
                // deleted. Both actions take effect only while SQLite foreign key enforcement is
                // on for the connection. SubmissionId may be NULL, so a link row need not point at
                // any form instance.
                db.execSQL("CREATE TABLE IF NOT EXISTS `FormInstanceAssetEvent` (\n" +
                    "    `Id`                 TEXT PRIMARY KEY NOT NULL,\n" +
                    "    `EventGuid`          TEXT NOT NULL,\n" +
                    "    `FormActionType`     TEXT NULL,\n" +
                    "    `SubmissionId`       TEXT NULL,\n" +
                    "    FOREIGN KEY(`EventGuid`) REFERENCES `AssetEvent`(`EventGuid`) ON DELETE CASCADE,\n" +
                    "    FOREIGN KEY(`SubmissionId`) REFERENCES `FormInstance`(`InstanceId`) ON DELETE SET NULL\n" +
                    ")")
            }
        }

        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Uses double-checked locking. The first read skips the lock once an instance exists, and
         * the second check inside synchronized stops two threads that both saw null from building
         * two databases.
         */
        fun getDatabase(context: Context): AppDatabase {
            // Reads the volatile field once into a local, so the null check and the return act on
            // the same value.
            val tempInstance = INSTANCE
            if (tempInstance != null) {
                return tempInstance
            }
            // Locks on the companion object, so every caller of getDatabase shares one lock.
            synchronized(this) {
                // A thread that was waiting on the lock returns the instance the first thread
                // built instead of making a second one.
                INSTANCE?.let { return it }
                // applicationContext is passed so the database does not keep the caller's Activity
                // or another short-lived context alive. The name is a full path under
                // Utilities.getInternalStorageDirectory() rather than a bare file name, so the
                // file lives there. Room copies the asset only when no file exists at that path,
                // and if the asset's stored version is below 11 the registered migrations then run
                // on the copy. allowMainThreadQueries turns off Room's check that throws on
                // queries made on the main thread.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    Utilities.getInternalStorageDirectory() + "/databases/FastField.sqlite"
                )
                    .addMigrations(
                        MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5,
                        MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9,
                        MIGRATION_9_10, MIGRATION_10_11
                    )
                    .allowMainThreadQueries()
                    // On a fresh install the starter file is copied in first (as DBAdapter's helper
                    // does), so Room opening before any DBAdapter still gets the legacy tables.
                    .createFromAsset("FastField.sqlite")
                    .build()
                // build() does not open the file: Room opens it and runs any needed migrations on
                // the first database access. The field is set only after build() returns, so the
                // unlocked fast path never sees a half-built object.
                INSTANCE = instance
                return instance
            }
        }
    }
}
