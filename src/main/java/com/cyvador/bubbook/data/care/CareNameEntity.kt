package com.cyvador.bubbook.data.care

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/** 宝宝某一种类下的常用名行。 */
@Entity(tableName = "care_names", indices = [Index("babyId", "updatedAt"), Index("updatedAt")])
data class CareNameEntity(
    @PrimaryKey val id: UUID,
    val babyId: UUID,
    val kind: String,
    val name: String,
    val unit: String,
    val sortOrder: Int,
    val deleted: Boolean,
    val dirty: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
)

/*
 * Builds a deterministic name-based UUID, so identical baby, kind and name always give the same
 * id.
 */
internal fun careNameId(babyId: UUID, kind: String, name: String): UUID =
    UUID.nameUUIDFromBytes("$babyId:$kind:$name".toByteArray(Charsets.UTF_8))
