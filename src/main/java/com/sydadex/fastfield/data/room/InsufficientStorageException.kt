package com.sydadex.fastfield.data.room

/**
 * Signals that there is not enough free storage space for a database migration.
 *
 * Available/required space recorded for diagnostics.
 */
class InsufficientStorageException(
    val availableSpaceMB: Long,
    val requiredSpaceMB: Long
) : RuntimeException(
    "Insufficient storage space for database migration. " +
        "Available: ${availableSpaceMB}MB, Required: ${requiredSpaceMB}MB"
)
