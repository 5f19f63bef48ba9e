package com.cyvador.bubbook.data.babies

import androidx.room.TypeConverter
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Room type conversions for [BabyDatabase]. Every id column is a BLOB in the migrations, so a UUID
 * is stored as its 16 bytes, most significant half first.
 */
class Converters {
    @TypeConverter
    fun fromUuid(value: UUID?): ByteArray? = value?.let {
        ByteBuffer.allocate(16).putLong(it.mostSignificantBits).putLong(it.leastSignificantBits).array()
    }

    @TypeConverter
    fun toUuid(bytes: ByteArray?): UUID? = bytes?.let {
        val buffer = ByteBuffer.wrap(it)
        UUID(buffer.long, buffer.long)
    }
}
