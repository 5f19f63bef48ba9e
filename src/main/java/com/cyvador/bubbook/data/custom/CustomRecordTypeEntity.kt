/*
 * A Room row for one custom record type, keyed by UUID and owned by a baby through baby_id. Tag
 * options are kept as a single JSON string column and turned back into a list on demand by
 * tagOptions. The deleted and dirty flags back the filters used by the DAO queries.
 */
package com.cyvador.bubbook.data.custom

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/** custom_record_types：自定义记录类型。 */
@Entity(tableName = "custom_record_types")
data class CustomRecordTypeEntity(
    @PrimaryKey val id: UUID,
    @ColumnInfo(name = "baby_id") val babyId: UUID,
    val name: String,
    val icon: String,
    val color: String,
    val measure: String,
    @ColumnInfo(name = "number_title") val numberTitle: String?,
    @ColumnInfo(name = "number_unit") val numberUnit: String?,
    @ColumnInfo(name = "tag_title") val tagTitle: String?,
    @ColumnInfo(name = "tag_options_json") val tagOptionsJson: String,
    @ColumnInfo(name = "has_note") val hasNote: Boolean,
    @ColumnInfo(name = "sort_order") val sortOrder: Int,
    val deleted: Boolean,
    val dirty: Boolean,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "updated_at") val updatedAt: Long,
) {
    /**
     * The JSON is decoded again on every call and the result is not cached.
     */
    fun tagOptions(): List<String> = decodeTagOptions(tagOptionsJson)
}
