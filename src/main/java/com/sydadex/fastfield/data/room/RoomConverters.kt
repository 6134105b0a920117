/*
 * Room converters storing an Instant as epoch milliseconds in a Long column, with null mapping to
 * null both ways.
 */
package com.sydadex.fastfield.data.room

import androidx.room.TypeConverter
import java.time.Instant

class RoomConverters {
    @TypeConverter
    fun fromTimestamp(value: Long?): Instant? {
        return if (value != null) Instant.ofEpochMilli(value) else null
    }

    @TypeConverter
    fun dateToTimestamp(timestamp: Instant?): Long? {
        return timestamp?.toEpochMilli()
    }
}
