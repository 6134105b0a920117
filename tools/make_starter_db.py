#!/usr/bin/env python3
"""Builds src/main/assets/FastField.sqlite, the starter database DBAdapter.DatabaseHelper copies
when <internal>/databases/FastField.sqlite is absent. Tables are the version-11 shapes from
AppDatabase's migrations (legacy tables) and AppDatabase_Impl.createAllTables (Room tables);
user_version 11 and the room_master_table identity hash let both openers accept the file."""
import sqlite3, sys, os
out = sys.argv[1]
if os.path.exists(out): os.remove(out)
db = sqlite3.connect(out)
stmts = [
# Room (AppDatabase_Impl.createAllTables)
"CREATE TABLE IF NOT EXISTS `AssetEvent` (`EventGuid` TEXT NOT NULL, `UserGuid` TEXT NOT NULL, `AssetType` TEXT NOT NULL, `EventType` TEXT NOT NULL, `EventDate` INTEGER NOT NULL, `EventJson` TEXT NOT NULL, `EventCorrelationId` TEXT NOT NULL, `Synced` INTEGER NOT NULL, `Unprocessable` INTEGER NOT NULL, `SyncedAt` INTEGER, PRIMARY KEY(`EventGuid`))",
"CREATE TABLE IF NOT EXISTS `FormInstanceAssetEvent` (`Id` TEXT NOT NULL, `EventGuid` TEXT NOT NULL, `FormActionType` TEXT, `SubmissionId` TEXT, PRIMARY KEY(`Id`), FOREIGN KEY(`EventGuid`) REFERENCES `AssetEvent`(`EventGuid`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`SubmissionId`) REFERENCES `FormInstance`(`InstanceId`) ON UPDATE NO ACTION ON DELETE SET NULL )",
"CREATE TABLE IF NOT EXISTS `FormInstance` (`InstanceId` TEXT NOT NULL, `RefId` TEXT, `RefName` TEXT, `UserId` INTEGER, `FormId` INTEGER, `FormName` TEXT, `FormDef` TEXT, `Version` INTEGER, `FormStatus` INTEGER, `DateCreated` TEXT, `DateUpdated` TEXT, `PDFReportAvail` INTEGER, `FormThumbnailFileName` TEXT, `DispatchId` INTEGER, `AccountId` INTEGER, `DueDate` TEXT, `FormGuid` TEXT, `Latitude` REAL, `Longitude` REAL, `LocationAddress` TEXT, `Priority` TEXT, `Project` TEXT, `DisplayMask` TEXT, `SequenceNumber` INTEGER, PRIMARY KEY(`InstanceId`))",
"CREATE INDEX IF NOT EXISTS `FormInstance_FormStatus_UserId_AccountId_index` ON `FormInstance` (`FormStatus`, `UserId`, `AccountId`)",
"CREATE INDEX IF NOT EXISTS `FormInstance_InstanceId_UserId_index` ON `FormInstance` (`InstanceId`, `UserId`)",
"CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)",
"INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c6f1b7e847e3b465b2c21f208cb42bd3')",
# Legacy tables (AppDatabase migrations, version-11 shapes)
"""CREATE TABLE `FormDispatch` (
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
)""",
"CREATE INDEX IF NOT EXISTS `FormDispatch_UserId_AccountId_IsGroupDispatch_index` on `FormDispatch` (`UserId`, `AccountId`, `IsGroupDispatch`)",
"""CREATE TABLE `FormLibrary` (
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
)""",
"""CREATE TABLE `User` (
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
)""",
"""CREATE TABLE `UserGroupUsers` (
    `AccountId`   INTEGER NOT NULL,
    `UserId`      INTEGER NOT NULL,
    `GroupName`   VARCHAR NULL,
    `FirstName`   VARCHAR NULL,
    `LastName`    VARCHAR NULL,
    `UserName`    VARCHAR NOT NULL,
    `GroupUniqueId` VARCHAR
)""",
"""CREATE TABLE IF NOT EXISTS `DataCache` (
    `AccountId`   INTEGER NOT NULL,
    `UserId`      INTEGER NOT NULL,
    `Key`         VARCHAR NOT NULL,
    `Value`       VARCHAR NULL,
    PRIMARY KEY(`UserId`,`AccountId`,`Key`)
)""",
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
)""",
"""CREATE TABLE  IF NOT EXISTS `DataTableRecordSubmission` (
    `DataTableId`        TEXT NOT NULL,
    `RecordId`           TEXT NOT NULL,
    `OriginSubmissionId` TEXT NOT NULL,
    PRIMARY KEY (`DataTableId`, `RecordId`, `OriginSubmissionId`)
)""",
# DispatchMediaFile (DispatchMediaFileEntity / DispatchMediaFileDao_Impl)
# List definition tables (DBAdapter.createGlobalListTables, createLookupListTable): settings can
# delete the lists before any list load has made them.
"CREATE TABLE [GlobalList] ([AccountId]\t    INTEGER NOT NULL, [Id]\t\t    VARCHAR\tNOT NULL, [ListName] \t    VARCHAR NOT NULL, [Path] \t\t    VARCHAR NOT NULL, [Version] \t    INTEGER NOT NULL, [CreateDate]    VARCHAR NULL, [UpdateDate]    VARCHAR NULL);",
"CREATE INDEX [accountid_index] on GlobalList ([AccountId]);",
"CREATE INDEX [list_id_index] on GlobalList ([Id]);",
"CREATE TABLE [GlobalListValues] ([Id]\t\t VARCHAR NOT NULL, [Name] \t\t VARCHAR NOT NULL, [Value] \t VARCHAR NOT NULL, [FilterValue]  VARCHAR NULL, [Score]\t\t REAL NULL);",
"CREATE INDEX [id_index] on GlobalListValues ([Id]);",
"CREATE TABLE [LookupList] ([AccountId]\tINTEGER NOT NULL, [ListId]\tVARCHAR\tNOT NULL, [Name]\t\tVARCHAR NOT NULL, [Path] \t\tVARCHAR NOT NULL, [Version] \tINTEGER NOT NULL, [CreateDate]\tVARCHAR NULL, [UpdateDate] \tVARCHAR NULL);",
"CREATE INDEX [accntid_index] on LookupList ([AccountId]);",
"CREATE INDEX [lookup_id_index] on LookupList ([ListId]);",
# Library group tables (DBAdapter.createLibraryGroupTables): the main menu counts groups
# before any group sync has made them.
"CREATE TABLE [FormLibraryGroup] ([FormLibraryId] \tINTEGER NOT NULL, [LibraryName]    \tVARCHAR\tNOT NULL, [FormCount] \t\tINTEGER NOT NULL, [UserId] \t\t\tINTEGER NOT NULL, [AccountId] \t\tINTEGER NOT NULL)",
"CREATE INDEX IF NOT EXISTS [formLibraryGroup_id_index] on FormLibraryGroup ([FormLibraryId]);",
"CREATE TABLE [FormLibraryForms] ([FormLibraryId] \tINTEGER NOT NULL, [FormId] \t\t\tINTEGER NOT NULL, PRIMARY KEY ([FormLibraryId], [FormId]));",
"CREATE TABLE IF NOT EXISTS `DispatchMediaFile` (`DispatchId` INTEGER NOT NULL, `FileName` TEXT NOT NULL, `MediaKind` TEXT NOT NULL, `StoragePath` TEXT NOT NULL, `Downloaded` INTEGER NOT NULL, PRIMARY KEY(`DispatchId`, `FileName`, `MediaKind`))",
]
for s in stmts: db.execute(s)
db.execute("PRAGMA user_version = 11")
db.commit()
db.execute("VACUUM")
db.close()
