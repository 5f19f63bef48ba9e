/*
 * A Room row for one custom record type, keyed by UUID and owned by a baby through baby_id. Tag
 * options are kept as a single JSON string column and turned back into a list on demand by
 * tagOptions. The deleted and dirty flags back the filters used by the DAO queries.
 */
package com.cyvador.bubbook.data.custom

import androidx.room.Index
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** custom_record_types：自定义记录类型。 */
@Entity(
    tableName = "custom_record_types",
    indices = [Index("babyId", "updatedAt"), Index("updatedAt")],
)
data class CustomRecordTypeEntity(
    @PrimaryKey val id: UUID,
    val babyId: UUID,
    val name: String,
    val icon: String,
    val color: String,
    val measure: String,
    val numberTitle: String?,
    val numberUnit: String?,
    val tagTitle: String?,
    val tagOptionsJson: String,
    val hasNote: Boolean,
    val sortOrder: Int,
    val deleted: Boolean,
    val dirty: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
) {
    /**
     * The JSON is decoded again on every call and the result is not cached.
     */
    fun tagOptions(): List<String> = decodeTagOptions(tagOptionsJson)
}

/*
 * Serializes tag options as a JSON string array and parses them back, rejecting repeated options
 * when parsing.
 */
/** 标签选项以 JSON 字符串数组存储。 */
private val tagOptionsFormat = Json { encodeDefaults = false }

fun encodeTagOptions(options: List<String>): String =
    tagOptionsFormat.encodeToString(ListSerializer(String.serializer()), options)

/** 解析时顺带校验"标签选项不得重复"。 */
fun decodeTagOptions(raw: String): List<String> {
    val options = tagOptionsFormat.decodeFromString(ListSerializer(String.serializer()), raw)
    // The list size is compared with its set size: ["a","a"] gives 2 versus 1 and throws
    // IllegalStateException, while an empty array passes.
    check(options.size == options.toSet().size) { "标签选项不能重复" }
    return options
}
